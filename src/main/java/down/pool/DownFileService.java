/*
 * Singleton that starts and stops download tasks with one shared SqlRunner. initThreadPool
 * registers pool "1" for SQL-sourced tasks with concurrentNum threads and pool "2" for JSON tasks
 * with 3 threads. startDownFileThread marks the task in-queue, loads its parameters and resolves
 * the output directory. It then wraps the parameters in a DownFileGenerateThread and submits it to
 * the pool named by dataType. stopDownFileThread marks the task cancelled, then asks ThreadExcuter
 * to stop it. Every method reports failure as false rather than throwing.
 */
package down.pool;

import cn.com.easy.core.EasyContext;
import cn.com.easy.core.sql.SqlRunner;

import down.export.DownFileTaskParameter;
import down.log.DownFileLog;
import down.util.Constants;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DownFileService {

	private SqlRunner runner = new SqlRunner();

	// 声明一个单例对象（内部私有静态，外部公开get方法）
	private static final DownFileService downFileService = new DownFileService();

	// 私有构造函数
	private DownFileService() {

	}

	public static DownFileService getInstance() {
		return downFileService;
	}

	/**
	 * 功能：初始化几个线程池
	 * @param concurrentNum 并发个数
	 */
	public boolean initThreadPool(int concurrentNum) {
		boolean resultFlag = true;
		try {

			Map<String, Object> sqlPoolParamMap = new HashMap<String, Object>();
			// 存放sql存贮的线程池
			sqlPoolParamMap.put("threadPoolName", "1");
			sqlPoolParamMap.put("concurrentNum", concurrentNum);
			sqlPoolParamMap.put("closeAfterTimeMinu", -1);
			// If the first initPool throws, the JSON pool is not created, and the method returns
			// false.
			ThreadExcuter.getInstance().initPool(sqlPoolParamMap);

			// 存放json存贮的线程池(给JSON预留3个线程)
			Map<String, Object> jsonPoolParamMap = new HashMap<String, Object>();
			jsonPoolParamMap.put("threadPoolName", "2");
			jsonPoolParamMap.put("concurrentNum", 3);
			jsonPoolParamMap.put("closeAfterTimeMinu", -1);
			ThreadExcuter.getInstance().initPool(jsonPoolParamMap);

		} catch (Exception e) {
			resultFlag = false;
			e.printStackTrace();
		}
		return resultFlag;
	}

	/**
	 * 
	 * @param dataType
	 *            数据来源 1:sql 2:页面展示数据JSON
	 * @param uuid
	 */
	public boolean startDownFileThread(String dataType, String uuid) {
		boolean resultFlag = true;
		try {
			System.out.println("执行id为" + uuid + "的任务；");
			// 修改任务的状态：5
			DownFileLog.getInstance(runner).updateState(uuid, Constants.DOWN_STATUS.INQUEUE.getValue());
			// 获得任务参数
			Map<String, Object> downFileTaskParamMap = DownFileTaskParameter.getDownFileTaskParameter(uuid, runner);
			// The state was already set to in-queue, so a task without parameters is left in that
			// state with no thread started.
			if (downFileTaskParamMap == null) {
				System.err.println("调用DownFileTaskParameter.getDownFileTaskParameter返加内容为null");
				resultFlag = false;
				return resultFlag;
			}
			// The task thread reuses this service's runner through the parameter map.
			downFileTaskParamMap.put("runner", runner);

			// 创建文件地址(中间文件+最终文件）
			// 获取项目路径
			String downFileDirStr = this.getClass().getClassLoader().getResource("/").getPath()
					.replace("WEB-INF/classes/", "pages/");
			// 获取共享盘的地址
			String sharePath = String.valueOf(EasyContext.getContext().get("sharePath"));
			// A missing sharePath becomes the text "null" through String.valueOf, so that literal
			// is rejected along with blank values. A configured path needs a trailing separator,
			// because "download/" is appended directly.
			if (!sharePath.trim().equals("") && !(sharePath.toLowerCase().trim().equals("null"))) {
				downFileDirStr = String.valueOf(EasyContext.getContext().get("sharePath"));
			}

			File tempDownFileDirFile = null;
			// 1:存放文件夹
			tempDownFileDirFile = new File(downFileDirStr);
			if (!tempDownFileDirFile.exists()) {
				System.err.println("create dir1：" + tempDownFileDirFile.getAbsolutePath());
				// mkdir creates only the last directory level, and its result is not checked.
				tempDownFileDirFile.mkdir();
			}
			// 2：存放DOWNLOAD
			downFileDirStr += "download/";
			tempDownFileDirFile = new File(downFileDirStr);
			if (!tempDownFileDirFile.exists()) {
				System.err.println("create dir2：" + tempDownFileDirFile.getAbsolutePath());
				tempDownFileDirFile.mkdir();
			}

			// The task receives the download folder as downPath, and TxtTableBySql prefixes it to
			// the output file name.
			downFileTaskParamMap.put("downPath", downFileDirStr);

			// 启动一个子线程去写文件
			AbsSupRunnableClass runnableClassObj = new DownFileGenerateThread(downFileTaskParamMap);

			// 设置uuid
			runnableClassObj.setUuid(uuid);
			// The trimmed dataType is the pool name, so "1" routes to the SQL pool and "2" to the
			// JSON pool.
			ThreadExcuter.getInstance().startThread(String.valueOf(dataType).trim(),
					runnableClassObj);

		} catch (SQLException e) {
			// A SQLException is reported with the task's uuid. Any other exception only prints its
			// stack trace, and both cases return false.
			resultFlag = false;
			System.err.println("执行任务（" + uuid + "）失败");
			e.printStackTrace();
		} catch (Exception e) {
			resultFlag = false;
			e.printStackTrace();
		}
		return resultFlag;
	}

	/**
	 * 功能：停止线程
	 * @param dataType
	 * @param uuid
	 */
	public boolean stopDownFileThread(String dataType, String uuid) {
		System.out.println("停止id为" + uuid + "的任务；");
		// 修改任务的状态：35
		DownFileLog.getInstance(runner).updateState(uuid, Constants.DOWN_STATUS.CANCEL.getValue());
		try {
			return ThreadExcuter.getInstance().stopThread(dataType,
					uuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

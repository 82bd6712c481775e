/*
 * Runs one download task. It checks the task's state, marks it generating, picks an exporter from
 * fileType and dataType, and exports the data. It may then watermark an xlsx result, and finally
 * records the path and the final state through DownFileLog. The state is read a second time after
 * exporting, so a cancel or delete that arrives during generation is not overwritten with done or
 * error. excute returns true only when a file was produced and the task was not stopped.
 */
package down.pool;

import cn.com.easy.core.sql.SqlRunner;

import down.export.ArgsBean;
import down.export.CsvTableByJson;
import down.export.CsvTableBySQL;
import down.export.ExcelTableBigDataByJson;
import down.export.ExcelTableBigDataBySQL;
import down.export.Strategy;
import down.export.TxtTableByJson;
import down.export.TxtTableBySql;
import down.log.DownFileLog;
import down.util.Constants;
import down.watermark.WaterFacade;

import java.io.File;
import java.util.Map;

/**
 * 生成下载文件的线程：按文件类型(fileType)和数据来源(dataType 1:sql 2:json)选择下载引擎
 */
public class DownFileGenerateThread extends AbsSupRunnableClass {

	private Map<String, Object> downFileTaskParamMap = null;
	private SqlRunner runner = null;

	public DownFileGenerateThread(Map<String, Object> downFileTaskParamMap) {
		this.downFileTaskParamMap = downFileTaskParamMap;
		// The same runner serves the state checks and DownFileLog.
		this.runner = (SqlRunner) downFileTaskParamMap.get("runner");
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected boolean excute() {
		String uuid = String.valueOf(downFileTaskParamMap.get("uuid"));
		DownFileLog downFileLog = DownFileLog.getInstance(runner);
		// 已取消或删除的任务保持其状态
		if (isStop(uuid)) {
			return false;
		}
		downFileLog.updateState(uuid, Constants.DOWN_STATUS.GENERATING.getValue());
		String filePath = null;
		try {
			// A type with no exporter, such as pdf, leaves filePath null, and the task then ends
			// as ERROR below.
			Strategy strategy = getStrategy(String.valueOf(downFileTaskParamMap.get("fileType")),
					String.valueOf(downFileTaskParamMap.get("dataType")));
			if (strategy != null) {
				filePath = strategy.export(new ArgsBean(downFileTaskParamMap));
			}
			// 水印
			Map markInfo = (Map) downFileTaskParamMap.get("markInfo");
			// Only xlsx files are watermarked. The flag is compared as text, so both Boolean true
			// and the string true turn it on.
			if (filePath != null && filePath.endsWith(".xlsx") && markInfo != null
					&& "true".equals(String.valueOf(markInfo.get("WaterMarkFlag")))
					&& !new WaterFacade().getExcelTmpl(String.valueOf(markInfo.get("WaterMarkText")), filePath)) {
				// 加不上水印的文件不发布
				new File(filePath).delete();
				filePath = null;
			}
		} catch (Exception e) {
			// filePath stays as it was: null if the export threw, or the produced path if only the
			// watermark step threw.
			e.printStackTrace();
			System.err.println("生成文件出错，任务id为" + uuid);
		}
		if (filePath != null) {
			// Stored before the second stop check, so a task cancelled during export still has its
			// file recorded.
			downFileLog.updateFilePath(uuid, filePath);
		}
		// A cancelling, cancelled or deleting state set during export wins over both DONE and
		// ERROR.
		if (isStop(uuid)) {
			return false;
		}
		if (filePath == null) {
			downFileLog.updateState(uuid, Constants.DOWN_STATUS.ERROR.getValue());
			return false;
		}
		downFileLog.updateState(uuid, Constants.DOWN_STATUS.DONE.getValue());
		return true;
	}

	/**
	 * 下载引擎，没有对应引擎(如pdf、image/jpeg)时为null
	 */
	private Strategy getStrategy(String fileType, String dataType) {
		// Any dataType other than 1 picks the JSON exporter. excel and xlsx share one exporter.
		boolean isSql = "1".equals(dataType);
		if ("csv".equals(fileType)) {
			return isSql ? new CsvTableBySQL() : new CsvTableByJson();
		} else if ("txt".equals(fileType)) {
			return isSql ? new TxtTableBySql() : new TxtTableByJson();
		} else if ("xlsx".equals(fileType) || "excel".equals(fileType)) {
			return isSql ? new ExcelTableBigDataBySQL() : new ExcelTableBigDataByJson();
		}
		return null;
	}

	/**
	 * 任务是否已取消或删除(状态取自 X_DOWNLOAD_HISTORY)
	 */
	@SuppressWarnings("rawtypes")
	private boolean isStop(String uuid) {
		try {
			// Single quotes in the id are doubled so it forms one SQL string literal. A missing
			// row gives a null state, which counts as not stopped.
			Map map = runner.queryForMap("select state as \"STATE\" from x_download_history where id='" + uuid.replace("'", "''") + "'");
			String state = map == null ? null : String.valueOf(map.get("STATE"));
			return Constants.DOWN_STATUS.CANCELING.getValue().equals(state)
					|| Constants.DOWN_STATUS.CANCEL.getValue().equals(state)
					|| Constants.DOWN_STATUS.DELING.getValue().equals(state);
		} catch (Exception e) {
			e.printStackTrace();
			// A failing query counts as not stopped, so generation goes on.
			return false;
		}
	}
}

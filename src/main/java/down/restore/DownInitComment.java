/*
 * On startup, loads this download server's row from X_DOWNLOAD_CLUSTER and adds the server id to
 * it. It resets the server's INQUEUE and GENERATING list and history rows to WAITING, schedules
 * TaskComponent with that map and sizes the download thread pool from CONCURRENT_. Any failure is
 * printed and swallowed, so startup goes on.
 */
package down.restore;

import cn.com.easy.annotation.Component;
import cn.com.easy.core.EasyContext;
import cn.com.easy.core.sql.SqlRunner;

import down.pool.DownFileService;
import down.timer.QuartzManager;
import down.timer.TaskComponent;
import down.util.Constants;

import java.util.Map;

@Component
public class DownInitComment {
	/**
	 * No line here assigns this field, and init calls it directly, so it must be populated before
	 * init runs.
	 */
	private SqlRunner runner;
	
	public void init(){
		//获取当前定时器方法，如果表内有配置的情况下
		try {
			String  downServerId= EasyContext.getContext().get("DownServerId").toString();
			String sql = "SELECT CONCURRENT_ AS \"CONCURRENT_\",INTERVAL_ AS \"INTERVAL_\",PUSH_TASK AS \"PUSH_TASK\",HOLD_DAY AS \"HOLD_DAY\" FROM X_DOWNLOAD_CLUSTER WHERE ID='"+downServerId+"'";
			Map<String,Object> clusterMap = runner.queryForMap(sql);
			// Stored so each TaskComponent run can read DownServerId from the job data map.
			clusterMap.put("DownServerId", downServerId);
			
			//重启后,任务压入队列,线程池状态复位
			runner.execute("UPDATE X_DOWNLOAD_LIST SET STATE='"+Constants.DOWN_STATUS.WAITING.getValue()+"' WHERE SERVER_ID='"+downServerId+"' and (STATE='"+Constants.DOWN_STATUS.INQUEUE.getValue()+"' or STATE='"+Constants.DOWN_STATUS.GENERATING.getValue()+"') ");
			// After a restart no thread holds these rows any more, so setting them back to WAITING
			// lets the timer queue them again.
			runner.execute("UPDATE X_DOWNLOAD_HISTORY SET STATE='"+Constants.DOWN_STATUS.WAITING.getValue()+"' WHERE SERVER_ID='"+downServerId+"' and (STATE='"+Constants.DOWN_STATUS.INQUEUE.getValue()+"' or STATE='"+Constants.DOWN_STATUS.GENERATING.getValue()+"') ");
			TaskComponent taskComponent = (TaskComponent) EasyContext.getContext().getComponent("TaskComponent");
			//初始化定时任务
			QuartzManager.addJob("fileTask1", "fileTaskGroup1", "triggerName1", "triggerGroupName1",taskComponent,  clusterMap,runner);
			//初始化队列
			callInitQueue(clusterMap,runner);
		} catch (Exception e1) {
			e1.printStackTrace();
			System.err.println("Exception,下载服务器初始化方法出错（DownServerInitComment.init）");
		}
		
	}
	/**
	 * 调用初始化队列接口
	 */
	private void callInitQueue(Map<String, Object> clusterMap,SqlRunner runner) {
		try {
			// CONCURRENT_ must be a numeric string. A null or non-numeric value throws before
			// initThreadPool is called, and only the map is printed.
			DownFileService.getInstance().initThreadPool(Integer.valueOf(clusterMap.get("CONCURRENT_").toString()));
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("调用初始化队列接口****clusterMap="+clusterMap+"！");
		}
	}
	
          	
}

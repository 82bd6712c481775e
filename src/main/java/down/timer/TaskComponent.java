/*
 * Quartz job run on each firing: it reads the server's settings from the job data map and hands up
 * to PUSH_TASK due WAITING downloads, oldest first, to DownFileService. It then sweeps the history
 * table to delete, stop or expire records and files. The static IS_EXECUTE flag makes an
 * overlapping run skip the queueing step. delOvertimeFile runs on every firing; when queueing is
 * skipped, holdDay keeps its default of 3.
 */
package down.timer;

import cn.com.easy.annotation.Component;
import cn.com.easy.core.EasyContext;
import cn.com.easy.core.sql.SqlRunner;

import down.pool.DownFileService;
import down.util.Constants;
import down.util.DateUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Component("TaskComponent")
public class TaskComponent implements Job {
	/**
	 * A new instance is made per firing, so this is a new SqlRunner each run, used only by
	 * delOvertimeFile.
	 */
	private SqlRunner runner =  new SqlRunner();
	/**
	 * Static so the gate is shared across the per-firing instances Quartz creates.
	 */
	public static boolean IS_EXECUTE = true;
	public static String lastDelDateStr = null;
	/**
	 * 定时器（检测数据库内的待办任务）
	 */
	public void execute(JobExecutionContext jobContext) throws JobExecutionException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Map<String,Object> clusterMap = (Map<String,Object>)jobContext.getJobDetail().getJobDataMap().get("clusterMap");
		String downServerId = clusterMap.get("DownServerId").toString();
		String pushTask = "5";//每次循环后压入队列任务数量（默认5个）
		String holdDay =  "3";//文件保存有效期(默认3天)
		Date nowDate = new Date();
		// Only the run that took the gate reopens it, so a skipped overlapping run cannot release
		// it early.
		boolean isExecute = false;// 本次是否执行了检测(未执行时不复位标识)
		try {
			if(IS_EXECUTE){
				IS_EXECUTE  = false;
				isExecute = true;
				// A missing PUSH_TASK or HOLD_DAY throws here and is handled by the catch below.
				pushTask = clusterMap.get("PUSH_TASK").toString();
				holdDay =  clusterMap.get("HOLD_DAY").toString(); 
					int count = 0;
					//按创建时间遍历等待中的任务，最多压入pushTask个
					String sql = "SELECT ID AS \"ID\",DATA_TYPE AS \"DATA_TYPE\",DOWN_TYPE AS \"DOWN_TYPE\",TIMING AS \"TIMING\" FROM X_DOWNLOAD_LIST  WHERE SERVER_ID='"+downServerId+"' AND STATE='"+Constants.DOWN_STATUS.WAITING.getValue()+"' ORDER BY CREATE_TIME ASC";
					conn = EasyContext.getContext().getDataSource().getConnection();
					pstmt = conn.prepareStatement(sql);
					rs = pstmt.executeQuery();
					while(rs.next()){
						// With PUSH_TASK "5", the sixth counted row breaks the loop. Rows that are
						// skipped, such as a future TIMING or a blank type, are not counted, so
						// more than five rows may be read.
						if(count>=Integer.valueOf(pushTask)){
							break;
						}else{
							String id = rs.getString("ID");//下载历史表id
							String dataType = rs.getString("DATA_TYPE");//文件类型（用于判断实现的接口）
							String downType = rs.getString("DOWN_TYPE");//下载类型（定时下载/即时下载）
							// A SQL NULL DOWN_TYPE matches none of the branches and is passed over
							// without a message. Only an empty or literal "null" string is
							// reported.
							if("".equals(downType) || "null".equals(downType)){
								System.err.println("定时任务id="+id+"DOWN_TYPE为空！");
							}else if (Constants.DOWN_TYPE.TIMING.getValue().equals(downType)) {
								// String.valueOf turns a SQL NULL into "null", which the check
								// below catches.
								String timing = String.valueOf(rs.getString("TIMING"));
								/**
								 * 校验下载任务开始时间：
								 * TIMING(yyyyMMddHHmm)为空则只记录错误；
								 * 不晚于当前系统时间则将任务压入队列并count++，否则不处理。
								 */
								String nowTiming = DateUtils.dateToStr(new Date(), "yyyyMMddHHmm").substring(0, 12);
								if("".equals(timing) || "null".equals(timing)){
									System.err.println("定时任务id="+id+"TIMING为空！");
								}else if(Double.valueOf(timing)<=Double.valueOf(nowTiming)){
									count++;
									callIncomingQueue(id,dataType);
								}
							}else if (Constants.DOWN_TYPE.TIMELY.getValue().equals(downType)) {
								count++;
								callIncomingQueue(id,dataType);
							}
						}
					}
					
				}
		} catch (Exception e) {
			// Every exception in this block comes after the gate was taken, so reopening here
			// matches the finally below.
			IS_EXECUTE = true;
			e.printStackTrace();
			System.err.println("定时任务信息时发生异常。");
		}finally{
			if(isExecute){
				IS_EXECUTE = true;
			}
			try{
				if(pstmt!=null){
					pstmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			}catch(Exception e){
				System.out.println("关闭数据库链接出错！");
				e.printStackTrace();
			}
        }
		//清理过期下载记录及文件
			this.delOvertimeFile(nowDate, Integer.valueOf(holdDay), downServerId);
	}
	
	/**
	 * 调用队列接口
	 * @param id  下载列表id
	 * @param dataType 下载数据的类型
	 */
	private void callIncomingQueue(String id, String dataType) {
		try {
			// Failures are printed per task, so the loop continues; that task has already been
			// counted toward PUSH_TASK.
			DownFileService.getInstance().startDownFileThread(dataType,id);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("调用队列接口****id="+id+",dataType="+dataType+"失败！");
		}
	}
	
	/**删除DELING状态的记录及文件，停止CANCELING状态的任务，删除超过dayNum天的其他记录及文件.
	 */
	private void delOvertimeFile(Date nowDate,int dayNum,String downServerId) {
		Connection con = null;
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			StringBuilder deleteSqlStrBuil = new StringBuilder();
			StringBuilder querySqlStrBuil = new StringBuilder();
			// Only DONE, ERROR, CANCEL, CANCELING and DELING rows of this server are read.
			// WAITING, INQUEUE and GENERATING rows are left alone.
			querySqlStrBuil.append("SELECT ID AS \"ID\",STATE AS \"STATE\",DATA_TYPE AS \"DATA_TYPE\",FILE_PATH AS \"FILE_PATH\",FILE_NAME AS \"FILE_NAME\",CREATE_TIME AS \"CREATE_TIME\" FROM X_DOWNLOAD_HISTORY "
					+ "WHERE STATE IN('");
			querySqlStrBuil.append(Constants.DOWN_STATUS.DONE.getValue());
			querySqlStrBuil.append("','");
			querySqlStrBuil.append(Constants.DOWN_STATUS.ERROR.getValue());
			querySqlStrBuil.append("','");
			querySqlStrBuil.append(Constants.DOWN_STATUS.CANCEL.getValue());
			querySqlStrBuil.append("','");
			querySqlStrBuil.append(Constants.DOWN_STATUS.CANCELING.getValue());
			querySqlStrBuil.append("','");
			querySqlStrBuil.append(Constants.DOWN_STATUS.DELING.getValue());
			querySqlStrBuil.append("') AND SERVER_ID='");
			querySqlStrBuil.append(downServerId);
			querySqlStrBuil.append("' ");
			con = EasyContext.getContext().getDataSource().getConnection();
			psmt = con.prepareStatement(querySqlStrBuil.toString());
			rs = psmt.executeQuery();
			while (rs.next()) {
				String createTime = String.valueOf(rs.getString("CREATE_TIME"));
				String state = String.valueOf(rs.getString("STATE"));
				// Blank or "null" CREATE_TIME rows are skipped, as are values shorter than 8
				// characters, since substring(0, 8) needs a yyyyMMdd prefix.
				if(null == createTime || "".endsWith(createTime) || "null".endsWith(createTime)){//创建时间为空的,不做任何变化,防止非人为因素的数据不正常
				}else if(createTime.length()<8){
				}else{
					// Compared with dayNum below; with HOLD_DAY 3, a row whose value is 3 or more
					// is expired.
					int day = Integer.valueOf(DateUtils.getTwoDay(DateUtils.dateToStr(nowDate, "yyyyMMdd"), createTime.substring(0, 8)));//当前日期与记录时间比较
					if(Constants.DOWN_STATUS.DELING.getValue().equals(state)){//状态：DELING
						// The builder is shared by the whole loop and never cleared, so each
						// executet call sends every DELETE appended so far, including earlier
						// rows'.
						deleteSqlStrBuil.append("DELETE FROM X_DOWNLOAD_HISTORY WHERE ID='" + String.valueOf(rs.getString("ID")) + "';");
						deleteSqlStrBuil.append("DELETE FROM X_DOWNLOAD_LIST WHERE ID='" + String.valueOf(rs.getString("ID")) + "';");
						if (deleteSqlStrBuil.length() > 0) {
							runner.executet(deleteSqlStrBuil.toString());
						}
						// The file is removed only when the path names an existing regular file.
						// The result of delete is not checked.
						if(rs.getString("FILE_PATH")!=null && !"".equals(rs.getString("FILE_PATH")) && !"null".equals(rs.getString("FILE_PATH"))){
							File tempFile = new File(rs.getString("FILE_PATH"));
							if(tempFile!=null && tempFile.isFile() && tempFile.exists()){
								tempFile.delete();
							}
						}
					}else if(Constants.DOWN_STATUS.CANCELING.getValue().equals(state)){//状态：CANCELING
						// CANCELING rows are only handed to stopDownFileThread; the record stays
						// and is not aged out in this pass.
						DownFileService.getInstance().stopDownFileThread(String.valueOf(rs.getString("DATA_TYPE")),String.valueOf(rs.getString("ID")));
					}else if(day>=dayNum){
						// Expired DONE, ERROR or CANCEL rows lose only their history row; unlike
						// DELING, the list row is kept.
						deleteSqlStrBuil.append("DELETE FROM X_DOWNLOAD_HISTORY WHERE ID='" + String.valueOf(rs.getString("ID")) + "';");
						if (deleteSqlStrBuil.length() > 0) {
							runner.executet(deleteSqlStrBuil.toString());
						}
						//删除文件
						if(rs.getString("FILE_PATH")!=null && !"".equals(rs.getString("FILE_PATH")) && !"null".equals(rs.getString("FILE_PATH"))){
							File tempFile = new File(rs.getString("FILE_PATH"));
							if(tempFile!=null && tempFile.isFile() && tempFile.exists()){
								tempFile.delete();
							}
						}
					}
				}
		    }
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("删除过期文件失败！");
		}finally{
			try{
				if(psmt!=null){
					psmt.close();
				}
				if(con!=null){
					con.close();
				}
			}catch(Exception e){
				System.out.println("关闭数据库链接出错！");
				e.printStackTrace();
			}
        }
		
	}

	public SqlRunner getRunner() {
		return runner;
	}

	/**
	 * Lets the component framework replace the per-instance runner.
	 */
	public void setRunner(SqlRunner runner) {
		this.runner = runner;
	}
}

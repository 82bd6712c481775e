/*
 * Calls TaskComponent the way the scheduler would, with a mocked context, and checks its effects.
 * It covers which waiting tasks get queued, a queued task written through the pool, removal of
 * deleting and expired tasks, cancelling becoming cancelled, and DownInitComment's reset and
 * scheduling. Tables are emptied before each test, and insert writes identical rows to list and
 * history.
 */
package down.timer;

import static cn.com.easy.core.EasyTestSupport.login;
import static cn.com.easy.core.EasyTestSupport.query;
import static cn.com.easy.core.EasyTestSupport.runner;
import static cn.com.easy.core.EasyTestSupport.state;
import static cn.com.easy.core.EasyTestSupport.submit;
import static cn.com.easy.core.EasyTestSupport.webappLoader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cn.com.easy.core.EasyContext;

import down.pool.DownFileService;
import down.restore.DownInitComment;
import down.util.DateUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class TaskComponentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void clean() throws Exception {
		runner.execute("delete from x_download_list;delete from x_download_history");
	}

	// 像 Quartz 一样调用 TaskComponent
	private void fire(ClassLoader loader, String pushTask) throws Exception {
		// Server 1 is used. PUSH_TASK limits how many tasks one run queues, and HOLD_DAY is 3.
		Map<String, Object> clusterMap = new HashMap<String, Object>();
		clusterMap.put("DownServerId", "1");
		clusterMap.put("PUSH_TASK", pushTask);
		clusterMap.put("HOLD_DAY", "3");
		JobDetail jobDetail = new JobDetail("fileTask", "fileTaskGroup", TaskComponent.class);
		jobDetail.getJobDataMap().put("clusterMap", clusterMap);
		JobExecutionContext context = mock(JobExecutionContext.class);
		// Only getJobDetail is stubbed. The job is instantiated through loader, so with
		// webappLoader it runs on that loader's own copy of the down classes.
		when(context.getJobDetail()).thenReturn(jobDetail);
		((Job) loader.loadClass(TaskComponent.class.getName()).newInstance()).execute(context);
	}

	// 任务在列表和历史中各一行
	private void insert(String id, String state, String downType, String timing, String createTime, String filePath) throws Exception {
		for (String table : new String[] { "x_download_list", "x_download_history" }) {
			runner.execute("insert into " + table + " (id, server_id, data_type, down_type, timing, state, create_time, file_path) values ('"
					+ id + "', '1', '1', '" + downType + "', '" + timing + "', '" + state + "', '" + createTime + "', '" + filePath + "')");
		}
	}

	private String states() throws Exception {
		// Ids with their states in id order, e.g. t0:0,t1:0, so all tasks compare as one string.
		return query("select string_agg(id || ':' || state, ',' order by id) from x_download_history");
	}

	@Test
	public void queuesTimelyAndDueTimedTasksUpToPushTask() throws Exception {
		// t1's timing is not yet due and t3's is; t2 and t4 are immediate downloads.
		insert("t1", "0", "2", DateUtils.getDate(60, "yyyyMMddHHmm"), "20261201000001", "");
		insert("t2", "0", "1", "", "20261201000002", "");
		insert("t3", "0", "2", DateUtils.getDate(-1, "yyyyMMddHHmm"), "20261201000003", "");
		insert("t4", "0", "1", "", "20261201000004", "");
		insert("t0", "0", "2", "", "20261201000000", "");
		// t0 is a timed task whose timing is null in the list.
		runner.execute("update x_download_list set timing = null where id = 't0'");
		// 上次检测未结束：本次跳过，也不复位标识
		TaskComponent.IS_EXECUTE = false;
		fire(getClass().getClassLoader(), "2");
		assertFalse(TaskComponent.IS_EXECUTE);
		TaskComponent.IS_EXECUTE = true;
		fire(getClass().getClassLoader(), "2");
		// With PUSH_TASK 2, only t2 and t3 are queued (5), in create_time order. t4 waits although
		// it is immediate, t1 is not due, and t0 has no timing.
		assertEquals("t0:0,t1:0,t2:5,t3:5,t4:0", states());
		// 启动失败(此类加载器没有 webapp 目录)时答 false
		assertFalse(DownFileService.getInstance().startDownFileThread("1", "t4"));
	}

	@Test
	public void queuedTaskIsWrittenThroughPool() throws Exception {
		String id = submit(login("u1"), "fileType", "csv");
		// webappLoader gives the job a webapp root in the temporary folder, so the file lands
		// under pages/download there.
		fire(webappLoader(folder.getRoot()), "5");
		// Generation runs on a pool thread, so the test polls for up to ten seconds for done (25).
		for (int i = 0; i < 100 && !"25".equals(state(id)); i++) {
			Thread.sleep(100);
		}
		assertEquals("25", state(id));
		String path = query("select file_path from x_download_history where id = '" + id + "'");
		assertEquals(new File(folder.getRoot(), "pages/download/" + id + "_0.csv").getPath(), path);
	}

	@Test
	public void removesDelingStopsCancelingAndExpires() throws Exception {
		File deling = folder.newFile();
		File expired = folder.newFile();
		File recent = folder.newFile();
		String now = DateUtils.dateToStr(new Date(), "yyyyMMddHHmmss");
		// c1 is deleting (37), c2 cancelling (36), c3 done and three days old, and c4 a recent
		// error.
		insert("c1", "37", "1", "", now, deling.getPath());
		insert("c2", "36", "1", "", now, "");
		insert("c3", "25", "1", "", DateUtils.getDate(-3, "yyyyMMdd") + "000000", expired.getPath());
		insert("c4", "30", "1", "", now, recent.getPath());
		fire(getClass().getClassLoader(), "5");
		// Deleting and expired rows are removed along with their files. Cancelling becomes
		// cancelled (35), and the recent error row keeps its file.
		assertEquals("c2:35,c4:30", states());
		assertFalse(deling.exists());
		assertFalse(expired.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void initResetsQueuedTasksAndSchedulesJob() throws Exception {
		// Queued (5) and generating (10) tasks go back to waiting (0); done (25) stays.
		insert("i1", "5", "", "", "20261201000001", "");
		insert("i2", "10", "", "", "20261201000002", "");
		insert("i3", "25", "", "", "20261201000003", "");
		// With interval_ null, the job is scheduled every 5 seconds, as the cron expression shows.
		runner.execute("update x_download_cluster set interval_ = null");
		((DownInitComment) EasyContext.getContext().getComponent("DownInitComment")).init();
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		try {
			assertEquals("i1:0,i2:0,i3:25", states());
			assertEquals("0/5 * * * * ?", ((CronTrigger) scheduler.getTrigger("triggerName1", "triggerGroupName1")).getCronExpression());
			QuartzManager.modifyJobTime("triggerName1", "triggerGroupName1", "0/30 * * * * ?");
			assertEquals("0/30 * * * * ?", ((CronTrigger) scheduler.getTrigger("triggerName1", "triggerGroupName1")).getCronExpression());
		} finally {
			// Restores interval 5 and removes the job, so later tests have no live trigger.
			runner.execute("update x_download_cluster set interval_ = 5");
			QuartzManager.removeJob("fileTask1", "fileTaskGroup1", "triggerName1", "triggerGroupName1", null);
		}
		assertNull(scheduler.getTrigger("triggerName1", "triggerGroupName1"));
	}
}

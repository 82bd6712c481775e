/*
 * Wraps the scheduler from one static StdSchedulerFactory to add, reschedule and remove
 * cron-triggered jobs by name and group. addJob registers only the job's class and puts the
 * SqlRunner and settings map in its job data map, so each firing reads them from its execution
 * context. main prints sample date conversions and a numeric comparison of 12-digit timestamp
 * strings.
 */
package down.timer;

import cn.com.easy.core.sql.SqlRunner;

import down.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.helper.StringUtil;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Quartz定时器管理器
 *
 */
public class QuartzManager {
    /**
     * getScheduler returns the same default scheduler on each call, so all three methods act on
     * one scheduler.
     */
    private static SchedulerFactory sf = new StdSchedulerFactory();

    /**
     * 添加一个定时任务
     * @param jobName 任务名
     * @param jobGroupName 任务组名
     * @param triggerName 触发器名
     * @param triggerGroupName 触发器组名
     * @param job 任务
     * @param clusterMap 下载服务器配置（INTERVAL_为执行间隔秒数）
     * @param runner sql管理类
     */
   @SuppressWarnings({"rawtypes","unchecked"})
   public static void addJob(String jobName, String jobGroupName,
           String triggerName, String triggerGroupName, Job job,Map<String,Object> clusterMap, SqlRunner runner) throws SchedulerException, ParseException,Exception{
       Scheduler sched = sf.getScheduler();
       // Quartz builds a fresh instance of this class for every firing, so state on the passed job
       // object is not carried over. Data travels through the data map instead.
       JobDetail jobDetail = new JobDetail(jobName, jobGroupName, job.getClass());
       jobDetail.getJobDataMap().put("runner", runner);
       jobDetail.getJobDataMap().put("clusterMap", clusterMap);
       // Default Quartz cron: fires at every second divisible by 5.
       String interval = "0/5 * * * * ?";
       if(clusterMap.get("INTERVAL_") != null && !StringUtil.isBlank(clusterMap.get("INTERVAL_").toString())){
    	   // INTERVAL_ is used as a seconds step: "10" gives "0/10 * * * * ?", firing at seconds
    	   // 0, 10 and so on up to 50. A step that does not divide 60 restarts at each minute; for
    	   // example, 7 fires at 0, 7, … 56, then 0 again after 4 seconds.
    	   interval = "0/"+clusterMap.get("INTERVAL_").toString()+" * * * * ?";
       }
       CronTrigger trigger = new CronTrigger(triggerName, triggerGroupName);
       trigger.setCronExpression(interval);

       // Quartz rejects a second job with the same name and group, so addJob can succeed only once
       // per name on this scheduler.
       sched.scheduleJob(jobDetail,trigger);
       // 启动
       if (!sched.isShutdown()) {
           sched.start();
       }
   }
   
   
   /**
    * 修改一个任务的触发时间
    * @param triggerName
    * @param triggerGroupName
    * @param time
 * @throws Exception 
    */
   public static void modifyJobTime(String triggerName, String triggerGroupName, String time) throws SchedulerException, ParseException,Exception{
       Scheduler sched = sf.getScheduler();
       Trigger trigger = sched.getTrigger(triggerName, triggerGroupName);
       // A missing trigger is ignored. An existing one must be a CronTrigger, and time must be a
       // valid cron expression or ParseException is thrown before rescheduling.
       if(trigger !=null)
	   {
		   CronTrigger ct =  (CronTrigger)trigger;
		   ct.setCronExpression(time);
		   sched.rescheduleJob(triggerName, triggerGroupName, ct);
	   }
   }


   /**
    * 移除一个任务
    * @param jobName
    * @param jobGroupName
    * @param triggerName
    * @param triggerGroupName
 * @throws Exception 
    */
   public static void removeJob(String jobName, String jobGroupName, String triggerName,
           String triggerGroupName,HttpServletRequest request) throws SchedulerException,Exception{
       Scheduler sched = sf.getScheduler();
       // Pausing first stops further firings while the trigger and then the job are removed.
       sched.pauseTrigger(triggerName,triggerGroupName);// 停止触发器
	   sched.unscheduleJob(triggerName, triggerGroupName);// 移除触发器
	   sched.deleteJob(jobName, jobGroupName);// 删除任务
   }

    public static void main(String[] args) throws Throwable{
    	//测试代码
    	SimpleDateFormat dateToStr = new SimpleDateFormat("yyyyMMdd");
    	System.out.println(dateToStr.format(new Date()));
    	System.out.println("201709160818".substring(0, 8));
    	System.out.println(DateUtils.getTwoDay("201709160818".substring(0, 8), dateToStr.format(new Date())));
    	System.out.println(DateUtils.strToDate("20170918152016", "yyyyMMddhhmmss"));
    	String timing = "201709160818";
    	String nowTiming = DateUtils.dateToStr(new Date(), "yyyyMMddhhmmss").substring(0,12);
    	System.out.println(Double.valueOf(timing)<Double.valueOf(nowTiming));
	}

}

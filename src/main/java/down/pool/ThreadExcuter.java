/*
 * Keeps named fixed-size thread pools, and the tasks submitted to them, in two static maps behind
 * one process-wide instance, and can shut a pool down once it has had no tasks for a set time.
 * initPool creates a pool and an unscheduled Timer for each name; startThread gives each
 * AbsSupRunnableClass a uuid, records it and submits it; stopThread and closeThreadPoolNow act on
 * those records. removeMapObjAndCloseThreadPool drops one task record and, the first time for a
 * pool, schedules the Timer check that closes that pool after its idle period. Every public method
 * except getInstance is synchronized on the instance, and the Timer task takes the same lock.
 */
package down.pool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @see 说明：一个多线程处理单例类
 */
public class ThreadExcuter {
    /**
     * Pool name to a per-pool map holding "threadPool", "timer", "threadPool.closeAfterTimeMinu"
     * (in milliseconds despite the key), "timer.isExcuteCloseThreadPoolFlag" and
     * "timer.isExcuteCloseValidateTimeString" (the moment the pool was first seen empty, or ""
     * when not counting).
     */
    private static final ConcurrentMap<String, ConcurrentMap<String, Object>> threadPoolInfoMap = new ConcurrentHashMap<>();
    /**
     * Task uuid to a per-task map holding "runnableObj", "thread" and "threadFuture"; a uuid stays
     * here until removeMapObjAndCloseThreadPool or closeThreadPoolNow removes it, and while
     * present startThread refuses that uuid.
     */
    private static final ConcurrentMap<String, ConcurrentMap<String, Object>> excuteThreadInfoMap = new ConcurrentHashMap<>();
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ThreadExcuter threadExcuter = new ThreadExcuter();

    private ThreadExcuter() {
    }

    public static ThreadExcuter getInstance() {
        return threadExcuter;
    }

    /**
     * @see 方法描述：初始化线程池
     */
    public synchronized boolean initPool(String threadPoolName, int concurrentNum, long closeAfterTimeMinu) throws Exception {
        boolean resultFlag = true;
        try {
            // Values are boxed here, so the other overload checks their string forms; for example,
            // concurrentNum 0 fails its positive-integer pattern and falls back to 2.
            Map<String, Object> poolParamMap = new HashMap<>();
            poolParamMap.put("threadPoolName", threadPoolName);
            poolParamMap.put("concurrentNum", concurrentNum);
            poolParamMap.put("closeAfterTimeMinu", closeAfterTimeMinu);

            initPool(poolParamMap);
        } catch (Exception e) {
            resultFlag = false;
            throw e;
        }
        return resultFlag;
    }

    /**
     * @see 方法描述：初始化线程池
     */
    public synchronized boolean initPool(Map<String, Object> poolParam) throws Exception {
        boolean resultFlag = true;
        try {
            if (poolParam == null) {
                resultFlag = false;
                System.err.println("参数poolParam为null！");
                return resultFlag;
            }

            // String.valueOf turns a missing name into the key "null" rather than failing.
            String threadPoolName = String.valueOf(poolParam.get("threadPoolName"));

            ExecutorService threadPool = null;
            ConcurrentMap<String, Object> threadPoolInfoMapItemMap = threadPoolInfoMap.get(threadPoolName);
            // The per-pool map is registered before the pool exists, so a later call can reuse it
            // and only fill in the missing pool.
            if (threadPoolInfoMapItemMap == null) {
                threadPoolInfoMapItemMap = new ConcurrentHashMap<>();
                threadPoolInfoMap.put(threadPoolName, threadPoolInfoMapItemMap);
            }
            if (threadPoolInfoMapItemMap.get("threadPool") != null) {
                threadPool = (ExecutorService) threadPoolInfoMapItemMap.get("threadPool");
            }
            // An existing pool that is not shut down is kept as is, and the parameters of this
            // call are then ignored.
            if (threadPool == null || threadPool.isShutdown()) {
                System.out.println(new Date() + " intit pool：" + threadPoolName);

                // 线程池并发处理数
                int concurrentNum = 2;
                Object concurrentNumObj = poolParam.get("concurrentNum");
                if (concurrentNumObj != null) {
                    // Only digit strings without a leading zero pass; one too large for int makes
                    // parseInt throw NumberFormatException, which is rethrown to the caller.
                    if (String.valueOf(concurrentNumObj).trim().matches("^[1-9][0-9]*$")) {
                        concurrentNum = Integer.parseInt(String.valueOf(concurrentNumObj));
                    } else {
                        System.err.println("poolParam参数中的concurrentNum参数不是正整数，默认为：" + concurrentNum);
                    }
                }

                // 创建线程池
                threadPool = new ThreadPoolExecutor(concurrentNum,
                        concurrentNum,
                        0L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>());
                // Core and maximum sizes are equal and the queue is unbounded, so at most
                // concurrentNum tasks run at once and the rest wait in the queue.
                threadPoolInfoMapItemMap.put("threadPool", threadPool);

                // 线程池无线程处理后多长时间内关闭线程池
                long closeAfterTimeMinuLong = 5 * 60 * 1000;
                Object closeAfterTimeMinuObj = poolParam.get("closeAfterTimeMinu");
                if (closeAfterTimeMinuObj != null) {
                    // Negative whole numbers are accepted on purpose: a negative delay later stops
                    // removeMapObjAndCloseThreadPool from scheduling any close check. Example: 5
                    // becomes 5 * 60000 = 300000 ms.
                    if (String.valueOf(closeAfterTimeMinuObj).trim().matches("^-?\\d+$")) {
                        closeAfterTimeMinuLong = 1 * 60 * 1000 * Integer.parseInt(String.valueOf(closeAfterTimeMinuObj));
                    } else {
                        System.err.println("poolParam参数中的closeAfterTimeMinu参数不是整数，默认为：" + (closeAfterTimeMinuLong / (1 * 60 * 1000)));
                    }
                }
                threadPoolInfoMapItemMap.put("threadPool.closeAfterTimeMinu", closeAfterTimeMinuLong);

                // 创建定时器判断是否关闭线程池
                Timer timer = new Timer();
                threadPoolInfoMapItemMap.put("timer", timer);
                // Resetting the flag lets a re-created pool get its own close check again.
                threadPoolInfoMapItemMap.put("timer.isExcuteCloseThreadPoolFlag", false);
                threadPoolInfoMapItemMap.put("timer.isExcuteCloseValidateTimeString", "");
                threadPoolInfoMap.put(threadPoolName, threadPoolInfoMapItemMap);
            }
        } catch (Exception e) {
            resultFlag = false;
            throw e;
        }
        return resultFlag;
    }

    /**
     * @see 方法描述：开启线程
     */
    public synchronized boolean startThread(String threadPoolName, AbsSupRunnableClass runnableClassObj) throws Exception {
        boolean resultFlag = true;
        try {
            if (runnableClassObj == null) {
                resultFlag = false;
                System.err.println("参数runnableClassObj为null！");
                return resultFlag;
            }

            // A uuid that is "" or null (which String.valueOf makes "null") is replaced by a
            // random 32-character hex id without dashes.
            if ("".equals(runnableClassObj.getUuid()) || "null".equals(String.valueOf(runnableClassObj.getUuid()).trim())) {
                String uuid = String.valueOf(UUID.randomUUID()).replaceAll("-", "");
                runnableClassObj.setUuid(uuid);
            }

            if (excuteThreadInfoMap.get(runnableClassObj.getUuid()) == null) {
                ConcurrentMap<String, Object> threadPoolInfoMapItemMap = threadPoolInfoMap.get(threadPoolName);

                // A pool not yet known, or already removed by closeThreadPoolNow or the idle
                // check, is created with 2 threads and a 5-minute idle delay.
                if (threadPoolInfoMapItemMap == null) {
                    initPool(threadPoolName, 2, 5);
                    threadPoolInfoMapItemMap = threadPoolInfoMap.get(threadPoolName);
                }
                ExecutorService threadPool = (ExecutorService) threadPoolInfoMapItemMap.get("threadPool");

                runnableClassObj.setThreadPoolName(threadPoolName);
                // The runnable is wrapped in a Thread that is never started itself; the pool calls
                // its run method, which delegates to runnableClassObj.
                Thread thread = new Thread(runnableClassObj);

                ConcurrentMap<String, Object> excuteThreadInfoItemMap = excuteThreadInfoMap.get(runnableClassObj.getUuid());
                if (excuteThreadInfoItemMap == null) {
                    excuteThreadInfoItemMap = new ConcurrentHashMap<>();
                    excuteThreadInfoMap.put(runnableClassObj.getUuid(), excuteThreadInfoItemMap);
                }
                excuteThreadInfoItemMap.put("runnableObj", runnableClassObj);
                excuteThreadInfoItemMap.put("thread", thread);

                // The Future is kept in the task record alongside the runnable and the wrapper.
                Future<?> future = threadPool.submit(thread);
                excuteThreadInfoItemMap.put("threadFuture", future);
            } else {
                resultFlag = false;
                System.err.println("任务" + runnableClassObj.getUuid() + "已存在，不能重复执行！");
            }
        } catch (Exception e) {
            resultFlag = false;
            throw e;
        }
        return resultFlag;
    }

    /**
     * @see 方法描述：初始化（如果未初始化）线程池，并启动新线程
     */
    public synchronized boolean startThreadAndInitThreadPool(Map<String, Object> poolParam, AbsSupRunnableClass runnableClassObj) throws Exception {
        boolean resultFlag = true;
        // Both arguments are checked before initPool, so a null runnable does not create a pool.
        if (poolParam == null) {
            resultFlag = false;
            System.err.println("参数poolParam为null！");
            return resultFlag;
        }
        if (runnableClassObj == null) {
            resultFlag = false;
            System.err.println("参数runnableClassObj为null！");
            return resultFlag;
        }

        try {
            // 初始化（如果未初始化）线程池
            initPool(poolParam);

            String threadPoolName = String.valueOf(poolParam.get("threadPoolName"));

            // The result and any exception of startThread pass straight to the caller.
            return startThread(threadPoolName, runnableClassObj);
        } catch (Exception e) {
            resultFlag = false;
            throw e;
        }
    }

    /**
     * @see 方法描述：停止线程
     */
    public synchronized boolean stopThread(String threadPoolName, String uuid) throws Exception {
        boolean resultFlag = true;

        try {
            ConcurrentMap<String, Object> excuteThreadInfoItemMap = excuteThreadInfoMap.get(uuid);

            // A uuid with no record counts as success and returns true.
            if (excuteThreadInfoItemMap == null) {
                System.err.println("未取到excuteThreadInfoItemMap");
                return resultFlag;
            }

            AbsSupRunnableClass runnableClassObj = null;
            if (excuteThreadInfoItemMap.get("runnableObj") != null) {
                runnableClassObj = (AbsSupRunnableClass) excuteThreadInfoItemMap.get("runnableObj");
            }

            if (runnableClassObj == null) {
                System.err.println("未取到runnableClassObj");
                return resultFlag;
            }

            // cancel is called only when the task reports it is not executing; a task already
            // running is left alone and the method still returns true.
            if (!runnableClassObj.isExcute()) {
                runnableClassObj.cancel();
            }
        } catch (Exception e) {
            resultFlag = false;
            throw e;
        }
        return resultFlag;
    }

    /**
     * @see 方法描述：立马关闭线程池
     */
    public synchronized boolean closeThreadPoolNow(String threadPoolName) throws Exception {
        boolean resultFlag = true;
        try {
            Map<String, Object> threadPoolInfoMapItemMap = threadPoolInfoMap.get(threadPoolName);
            if (threadPoolInfoMapItemMap == null) {
                threadPoolInfoMapItemMap = new HashMap<>();
            }

            ExecutorService threadPool = null;
            if (threadPoolInfoMapItemMap.get("threadPool") != null) {
                threadPool = (ExecutorService) threadPoolInfoMapItemMap.get("threadPool");
                // shutdownNow also drops queued tasks and interrupts the ones running.
                threadPool.shutdownNow();
            }
            if (threadPoolInfoMapItemMap.get("timer") != null) {
                ((Timer) threadPoolInfoMapItemMap.get("timer")).cancel();
            }

            // Removing the entry makes any scheduled idle check cancel its timer on its next run,
            // and lets startThread build a fresh pool under this name.
            threadPoolInfoMap.remove(threadPoolName);

            ConcurrentMap<String, Object> tempExcuteThreadInfoItemMap = null;
            AbsSupRunnableClass tempRunnableClassObj = null;
            // Removing from a ConcurrentHashMap while iterating over its key set is allowed; every
            // task whose runnable names this pool loses its record, so its uuid can be submitted
            // again.
            for (String tempUuid : excuteThreadInfoMap.keySet()) {
                tempExcuteThreadInfoItemMap = excuteThreadInfoMap.get(tempUuid);
                if (tempExcuteThreadInfoItemMap.get("runnableObj") != null) {
                    tempRunnableClassObj = (AbsSupRunnableClass) tempExcuteThreadInfoItemMap.get("runnableObj");
                }
                if (threadPoolName.equals(tempRunnableClassObj.getThreadPoolName())) {
                    excuteThreadInfoMap.remove(tempUuid);
                }
            }
        } catch (Exception e) {
            resultFlag = false;
            throw e;
        }
        return resultFlag;
    }

    /**
     * @see 方法描述：删除Map对象及关闭线程池，Map对象有uuid和threadPoolName
     */
    public synchronized boolean removeMapObjAndCloseThreadPool(String threadPoolName, String uuid) throws Exception {
        boolean resultFlag = true;
        try {
            // The task record goes first so the emptiness check below no longer counts this task
            // for its pool.
            if (excuteThreadInfoMap.get(uuid) != null) {
                excuteThreadInfoMap.remove(uuid);
            }

            final String tempThreadPoolName = threadPoolName;

            final ConcurrentMap<String, Object> threadPoolInfoMapItemMap = threadPoolInfoMap.get(tempThreadPoolName);
            if (threadPoolInfoMapItemMap == null) {
                return resultFlag;
            }

            // Both values are unboxed from entries that initPool always stores, as Boolean and
            // Long.
            boolean isExcuteCloseThreadPoolFlag = (Boolean) threadPoolInfoMapItemMap.get("timer.isExcuteCloseThreadPoolFlag");
            final long closeAfterTimeMinu = (Long) threadPoolInfoMapItemMap.get("threadPool.closeAfterTimeMinu");

            // 判断线程池是否已执行关闭任务，没有执行的话才新增任务，若closeAfterTimeMinu为负数，则不关闭
            if (!isExcuteCloseThreadPoolFlag && closeAfterTimeMinu >= 0) {
                // Setting the flag before scheduling means later calls for this pool add no second
                // timer task until initPool re-creates the pool.
                threadPoolInfoMapItemMap.put("timer.isExcuteCloseThreadPoolFlag", true);
                if (threadPoolInfoMapItemMap.get("timer") != null) {
                    final Timer timer = (Timer) threadPoolInfoMapItemMap.get("timer");

                    // The stored timestamp keeps whole seconds only, so the elapsed time compared
                    // below is measured from the start of that second.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                    timer.schedule(new TimerTask() {
                        public void run() {
                            // 与 startThread 等方法同一把锁，不在提交任务时关闭线程池
                            synchronized (ThreadExcuter.this) {
                                ConcurrentMap<String, Object> threadPoolInfoMapItemMap = threadPoolInfoMap.get(tempThreadPoolName);
                                if (threadPoolInfoMapItemMap == null) {// 线程池已关闭，停止定时器
                                    timer.cancel();
                                    return;
                                }

                                boolean isEmptyFlag = true;
                                // The pool counts as busy while any task record still names it,
                                // whether or not that task has finished.
                                for (String excuteThreadInfoMapKey : excuteThreadInfoMap.keySet()) {
                                    if (excuteThreadInfoMap.get(excuteThreadInfoMapKey) != null) {
                                        if (excuteThreadInfoMap.get(excuteThreadInfoMapKey).get("runnableObj") != null) {
                                            if (String.valueOf(tempThreadPoolName).equals(
                                                    ((AbsSupRunnableClass) excuteThreadInfoMap.get(excuteThreadInfoMapKey).get("runnableObj")).getThreadPoolName())) {
                                                isEmptyFlag = false;

                                                break;
                                            }
                                        }
                                    }
                                }

                                if (isEmptyFlag) {
                                    // The first empty check only records the time; the pool can be
                                    // closed on a later run.
                                    if ("".equals(String.valueOf(threadPoolInfoMapItemMap.get("timer.isExcuteCloseValidateTimeString")))) {
                                        threadPoolInfoMapItemMap.put("timer.isExcuteCloseValidateTimeString", sdf.format(new Date()));
                                    } else {
                                        long val = 0;
                                        try {
                                            // If parsing fails, val stays 0, which closes the pool
                                            // only when the delay is 0.
                                            val = new Date().getTime() - sdf.parse(String.valueOf(threadPoolInfoMapItemMap.get("timer.isExcuteCloseValidateTimeString"))).getTime();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // Example with the default 300000 ms: the task runs every
                                        // 150000 ms, stamps at the first empty run, finds about
                                        // 150000 on the next and typically closes on the run after
                                        // that.
                                        if (val >= closeAfterTimeMinu) {
                                            ExecutorService threadPool = (ExecutorService) threadPoolInfoMapItemMap.get("threadPool");

                                            if (!threadPool.isShutdown()) {
                                                System.out.println(new Date() + " shutdown pool：" + tempThreadPoolName);

                                                // shutdown lets queued tasks finish but accepts no
                                                // new ones; cancelling the timer and removing the
                                                // entry end the checks and let startThread build a
                                                // new pool under this name.
                                                threadPool.shutdown();
                                                timer.cancel();

                                                threadPoolInfoMap.remove(tempThreadPoolName);
                                            }
                                        }
                                    }
                                } else {
                                    // A pool that has tasks again restarts its idle countdown from
                                    // the next empty check.
                                    threadPoolInfoMapItemMap.put("timer.isExcuteCloseValidateTimeString", "");
                                }
                            }
                        }
                    }, 0, closeAfterTimeMinu == 0 ? 1000 : closeAfterTimeMinu / 2L);
                }
            }
        } catch (Exception e) {
            resultFlag = false;
            throw e;
        }
        return resultFlag;
    }
}

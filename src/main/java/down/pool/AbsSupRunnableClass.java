/*
 * Base for pooled tasks that can be cancelled only before they start. run marks the task as
 * executing and skips excute if cancel was already called. Otherwise, after excute, it asks
 * ThreadExcuter to remove the task by threadPoolName and uuid.
 */
package down.pool;

/**
 * 父线程类 功能：1：停止该线程（在线程池中的工作队列中不执行，但是如果已经开始执行，则无法停止）
 *
 */
public abstract class AbsSupRunnableClass implements Runnable {

	private String uuid;
	// 存在同一个线程池中有多个线程类，看是哪个线程
	private String threadPoolName;
	// 是否取消执行
	private boolean isCancelFlag = false;
	// 是否已经在执行
	private boolean isExcuteFlag = false;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getThreadPoolName() {
		return threadPoolName;
	}

	public void setThreadPoolName(String threadPoolName) {
		this.threadPoolName = threadPoolName;
	}

	// 判断任务是否已经要求取消
	public boolean isCancel() {
		return isCancelFlag;
	}

	public void cancel() {
		isCancelFlag = true;
	}

	// 判断是否已经在执行
	public boolean isExcute() {
		return isExcuteFlag;
	}

	@Override
	public void run() {
		isExcuteFlag = true;
		// A cancel requested after this check does not stop excute. A task cancelled beforehand
		// also skips the removal below, because the finally sits inside this branch.
		if (!this.isCancel()) {
			try {
				this.excute();
			} catch (Exception e) {
				// Exceptions from excute are only printed, so the removal still runs.
				e.printStackTrace();
			} finally {
				try {
					ThreadExcuter.getInstance().removeMapObjAndCloseThreadPool(threadPoolName, uuid);// 删除map对象
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 功能：执行线程内的任务
	 */
	protected abstract boolean excute();
}

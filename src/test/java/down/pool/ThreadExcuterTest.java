/*
 * Checks ThreadExcuter pools using tasks that record their uuid in ran and then wait on a latch. A
 * task stopped while queued behind a busy task never runs, and a pool shut down at once can accept
 * tasks again.
 */
package down.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadExcuterTest {

	/**
	 * Pool threads add to this list while the test reads it.
	 */
	private final List<String> ran = new CopyOnWriteArrayList<String>();

	private AbsSupRunnableClass task(String uuid, final CountDownLatch release) {
		AbsSupRunnableClass task = new AbsSupRunnableClass() {
			@Override
			protected boolean excute() {
				ran.add(getUuid());
				try {
					// Waits for the test to release the latch, for at most five seconds. A
					// zero-count latch returns at once.
					return release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return false;
				}
			}
		};
		task.setUuid(uuid);
		return task;
	}

	@Test
	public void taskStoppedBeforeItStartsDoesNotRun() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		ThreadExcuter excuter = ThreadExcuter.getInstance();
		excuter.initPool("test", 1, -1);
		excuter.startThread("test", task("first", release));
		excuter.startThread("test", task("second", release));
		excuter.startThread("test", task("third", release));
		// second is stopped while first still holds the latch.
		excuter.stopThread("test", "second");
		release.countDown();
		// Polls for up to five seconds until two tasks have run.
		for (int i = 0; i < 50 && ran.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("first", "third"), ran);
	}

	// 立即关闭后，定时器不留下没有线程池的记录
	@Test
	public void poolClosedNowStartsAgain() throws Exception {
		ThreadExcuter excuter = ThreadExcuter.getInstance();
		excuter.initPool("now", 1, 0);
		excuter.startThread("now", task("a", new CountDownLatch(0)));
		Thread.sleep(300);
		excuter.closeThreadPoolNow("now");
		Thread.sleep(1500);
		assertTrue(excuter.startThread("now", task("b", new CountDownLatch(0))));
	}
}

/*
 * Exercises ResourceLock: acquiring and releasing named locks, nested handles in one thread,
 * failing at once or after a timeout when another thread holds a name, and breaking a two-thread
 * deadlock when striped locks are on. ResourceLock state outlives each test, so every test uses
 * its own resource names.
 */
package com.meldaria.util;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;

import org.junit.Assume;
import org.junit.Test;

/**
 * Runs in both lock modes: surefire runs it again with skw.use.striped.locks=false.
 */
public class ResourceLockTest {

	static {
		// Read when ResourceLock loads; the default scans every 10 s.
		System.setProperty("skw.deadlock.scanning.interval", "200");
	}

	@Test
	public void lockAndRelease() {
		// The first acquisition of a name in a thread returns a handle marked as new.
		ResourceLock.LockHandle h = ResourceLock.getLock("res.a");
		assertTrue(h.isNew());
		assertTrue(ResourceLock.isLocked("res.a"));
		h.release();
		assertFalse(ResourceLock.isLocked("res.a"));
	}

	@Test
	public void nestedHandleReleasesNothing() {
		ResourceLock.LockHandle outer = ResourceLock.getLock("res.b");
		// Reacquiring in the same thread succeeds with a handle that is not new; releasing it
		// keeps the lock, and only the outer release frees it.
		ResourceLock.LockHandle inner = ResourceLock.getLock("res.b");
		assertFalse(inner.isNew());
		inner.release();
		assertTrue(ResourceLock.isLocked("res.b"));
		outer.release();
		assertFalse(ResourceLock.isLocked("res.b"));
	}

	@Test
	public void heldElsewhereNoWaitAndTimeout() throws Exception {
		Object mutex = new Object();
		CountDownLatch done = new CountDownLatch(1);
		// The helper thread holds res.c plus the id built from the mutex's identity hash, which
		// getLockOnObjectReference(mutex) is expected to contend for.
		Thread holder = holdInOtherThread(new String[] { "res.c", "__objeticid:" + System.identityHashCode(mutex) }, done);

		// false means do not wait, so null comes back at once.
		assertNull(ResourceLock.getLock("res.c", false));
		long start = System.currentTimeMillis();
		assertNull(ResourceLock.getLock("res.c", 200));
		// Allows 10 ms slack against the 200 ms wait for timer granularity.
		assertTrue(System.currentTimeMillis() - start >= 190);
		try {
			// The object-reference variant throws instead of returning null, and its message
			// states the timeout.
			ResourceLock.getLockOnObjectReference(mutex, 100);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("100 ms"));
		}

		// Lets the holder release both locks; join ensures they are released before they are
		// reacquired.
		done.countDown();
		holder.join();
		ResourceLock.LockHandle h = ResourceLock.getLock("res.c", 1000);
		assertNotNull(h);
		h.release();
		ResourceLock.getLockOnObjectReference(mutex, 1000).release();
	}

	@Test
	public void stripedDeadlockIsBroken() throws Exception {
		// Skipped when the class runs with striped locks turned off.
		Assume.assumeTrue(ResourceLock.USE_STRIPED_LOCKS);
		final CyclicBarrier bothLocked = new CyclicBarrier(2);
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			// Thread 0 takes res.d0 then res.d1 and thread 1 the reverse; the barrier makes both
			// hold their first lock before either asks for the second, forming a cycle.
			final String first = "res.d" + i, second = "res.d" + (1 - i);
			threads[i] = new Thread() {
				public void run() {
					ResourceLock.getLock(first);
					try {
						bothLocked.await();
						// For the thread to finish, this call must be ended by the deadlock scan
						// set to 200 ms above; anything it throws is swallowed.
						ResourceLock.getLock(second);
					} catch (Exception e) {
					}
				}
			};
			// Daemon threads keep an unbroken deadlock from holding the JVM open.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		for (Thread t : threads) {
			// Each thread gets up to 30 s; still alive afterwards means the cycle was not broken.
			t.join(30000);
			assertFalse(t.isAlive());
		}
	}

	/**
	 * Acquires every id in a new thread, blocks until done counts down, then releases them; the
	 * locked latch makes this return only once all ids are held.
	 */
	private Thread holdInOtherThread(final String[] ids, final CountDownLatch done) throws Exception {
		final CountDownLatch locked = new CountDownLatch(1);
		Thread t = new Thread() {
			public void run() {
				ResourceLock.LockHandle[] handles = new ResourceLock.LockHandle[ids.length];
				for (int i = 0; i < ids.length; i++) {
					handles[i] = ResourceLock.getLock(ids[i]);
				}
				locked.countDown();
				try {
					done.await();
				} catch (InterruptedException e) {
				}
				for (ResourceLock.LockHandle h : handles) {
					h.release();
				}
			}
		};
		t.start();
		locked.await();
		return t;
	}
}

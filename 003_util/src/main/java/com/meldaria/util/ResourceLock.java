/*
 * Grants mutual exclusion over string resource ids through LockHandle objects, which the caller
 * must release. The skw.use.striped.locks property, read once at class load, picks one of two
 * modes. Striped mode keeps one ReentrantLock per id in a concurrent map, and two daemon threads
 * evict idle unlocked entries and interrupt deadlocked threads. Non-striped mode records the
 * owning handle per id in a HashMap and parks waiters on that map's monitor. A thread that asks
 * again for an id it already holds gets a handle with isNew false, whose release does nothing, so
 * only the outermost handle frees the lock.
 */
package com.meldaria.util;

import br.com.meldaria.util.concurrent.LazyReference;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock implements Serializable {
	
	/**
	 * The default is true. Boolean.valueOf accepts only "true", in any case, so any other text
	 * selects the HashMap mode.
	 */
	public static final boolean USE_STRIPED_LOCKS = Boolean.valueOf(
                                                        System.getProperty("skw.use.striped.locks", "true")
                                                    ).booleanValue();
    
    /**
     * Raw map from resource id to the owning LockHandle, used only in non-striped mode. Its own
     * monitor guards every access and is what waiters wait on.
     */
    private final static Map lockedRes = new HashMap();

    /**
     * Each id maps to a reference whose create() builds the LockEntry. When two threads race on
     * putIfAbsent, the losing candidate is dropped and both use the winner's entry.
     */
    private final static ConcurrentMap<String, LazyReference<LockEntry>> locks = new ConcurrentHashMap<String, LazyReference<LockEntry>>(64, 0.75f, 128);
    /**
     * Milliseconds, default 300000. The cleaner runs every half of this, which is 150000 ms with
     * the default.
     */
    private final static long STALE_LOCK_MAX_AGE = Long.parseLong(System.getProperty("skw.stale.lock.max.age", "300000"));
    private final static long DEAD_LOCK_SCANNING_INTERVAL = Long.parseLong(System.getProperty("skw.deadlock.scanning.interval", "10000"));
    private final static long STALE_LOCK_CLEANER_INTERVAL = STALE_LOCK_MAX_AGE / 2;

    static {
        // Both background threads start only in striped mode. As daemons, they do not keep the JVM
        // alive.
        if (USE_STRIPED_LOCKS) {
            Thread t = new Thread(new StaleLockCleaner(), "StaleLockCleaner task");
            t.setDaemon(true);
            t.start();

            Thread t2 = new Thread(new StripedLockDeadlockScanner(), "StripedLockDeadlockScanner task");
            t2.setDaemon(true);
            t2.start();
        }
    }

    /**
     * First climbs to the root thread group so that enumerate can see every thread. Then, every
     * DEAD_LOCK_SCANNING_INTERVAL, it interrupts each thread that ThreadMXBean reports as
     * deadlocked. A thread blocked in getStripedLock's lockInterruptibly or timed tryLock reacts
     * with InterruptedException, which getStripedLock wraps in a RuntimeException.
     */
    public static class StripedLockDeadlockScanner implements Runnable {
        @Override
        public void run() {
            try {
                ThreadGroup tGroup = Thread.currentThread().getThreadGroup();
                ThreadGroup rootTGroup = tGroup;
                while ((tGroup = tGroup.getParent()) != null) {
                    rootTGroup = tGroup;
                }

                ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(DEAD_LOCK_SCANNING_INTERVAL);

                        // Reports threads deadlocked on object monitors and on ReentrantLocks, such
                        // as the striped locks.
                        long[] ids = threadMXBean.findDeadlockedThreads();
                        if (ids != null && ids.length > 0) {
                            System.out.println("[StripedLockDeadlockScanner] Deadlock encontrado. Enviando o sinal de interrupção para " + ids.length + " Threads...");

                            // activeCount is only an estimate, and enumerate drops threads that do
                            // not fit, so the array is sized 20% larger. For example, 50 active
                            // threads give 60 slots.
                            Thread[] vt = new Thread[(int) (rootTGroup.activeCount() * 1.2)];
                            rootTGroup.enumerate(vt);
                            for (long id : ids) {
                                for (Thread t : vt) {
                                    if (t.getId() == id) {
                                        t.interrupt();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every STALE_LOCK_CLEANER_INTERVAL, removes entries that have been untouched for longer than
     * STALE_LOCK_MAX_AGE and are not currently locked.
     */
    public static class StaleLockCleaner implements Runnable {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(STALE_LOCK_CLEANER_INTERVAL);

                    // Iterates over a snapshot, so removals from locks do not affect the loop.
                    Collection<LazyReference<LockEntry>> localCopy = new ArrayList<LazyReference<LockEntry>>(locks.values());

                    long now = System.currentTimeMillis();

                    for (LazyReference<LockEntry> lle : localCopy) {
                        LockEntry le = lle.get();
                        // The unsynchronized test is a cheap filter, and the test is repeated
                        // under the entry's monitor because getStripedLock refreshes lastTouchTime
                        // under that same monitor. For example, an entry last touched at t
                        // qualifies once now is past t + 300000. Setting valid to false before
                        // removal makes any thread still holding this entry retry with a fresh
                        // one.
                        if (le.lastTouchTime.get() + STALE_LOCK_MAX_AGE < now && !le.lockRef.isLocked()) {
                            synchronized (le) {
                                if (le.lastTouchTime.get() + STALE_LOCK_MAX_AGE < now && !le.lockRef.isLocked()) {
                                    le.valid = false;
                                    locks.remove(le.lockKey);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exposes the protected getOwner so a timed-out waiter can print the owner's stack.
     */
    private static class SnkReentrantLock extends ReentrantLock {
        public Thread getThreadOwner() {
            return this.getOwner();
        }
    }

    /**
     * valid is read and written under this entry's monitor. lockKey is the map key the cleaner
     * removes.
     */
    private static class LockEntry {
        AtomicLong lastTouchTime = new AtomicLong(System.currentTimeMillis());
        ReentrantLock lockRef = new SnkReentrantLock();
        boolean valid = true;

        private String lockKey;
    }

    /**
     * stripedLock is null for handles from non-striped mode. isNew is false for handles that were
     * returned to a thread already holding the lock.
     */
    public static class LockHandle implements Serializable {
        String resourceId;
        String callerStackTrace;
        Exception exceptionOnCallerContext;
        Map<String, Object> properties;
        ReentrantLock stripedLock;
        boolean isNew = true;
        Thread owner;

        LockHandle(String resourceId) {
            this(resourceId, null);
        }

        public boolean isNew(){
        	return isNew;
        }
        
        public Thread getOwner() {
        	return owner;
        }
        
        /**
         * Needs a striped handle, because stripedLock is null in non-striped mode.
         */
        public boolean isHoldByThisThread() {
        	return stripedLock.isHeldByCurrentThread();
        }

        LockHandle(String resourceId, ReentrantLock stripedLock) {
            this.resourceId = resourceId;
            this.stripedLock = stripedLock;
            // The exception is never thrown; it only records the acquiring call stack, which
            // toString renders.
            this.exceptionOnCallerContext = new Exception();
            this.owner = Thread.currentThread();
        }

        public void release() {
            if (stripedLock != null) {
                // Only the handle that took the lock frees it. Nested handles release nothing.
                if (isNew) {
                    stripedLock.unlock();
                }
            } else {
            	// In non-striped mode, removing the id and calling notifyAll wakes threads waiting
            	// in getNonStripedLock so they can recheck the map.
            	if (isNew){
	                synchronized (ResourceLock.lockedRes) {
	                    ResourceLock.lockedRes.remove(resourceId);
	                    ResourceLock.lockedRes.notifyAll();
	                }
            	}
            }
        }

        /**
         * The stack text is rendered on the first call and cached in callerStackTrace.
         */
        public String toString() {
            if (callerStackTrace == null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
                PrintStream ps = new PrintStream(bout);
                exceptionOnCallerContext.printStackTrace(ps);
                ps.flush();
                callerStackTrace = bout.toString();
            }

            StringBuffer buf = new StringBuffer();
            buf.append("ResourceLock id = ").append(resourceId).append("\n");
            buf.append("Calling Stack:").append("\n").append(callerStackTrace);
            return buf.toString();
        }

        /**
         * The property map is created on the first put, and getProperty returns null until then.
         */
        public void putProperty(String name, Object value) {
            if (properties == null)
            	properties = new HashMap<String, Object>();
            properties.put(name, value);
        }

        public Object getProperty(String name) {
            return (properties == null) ? null : properties.get(name);
        }
    }

    public ResourceLock() {
        super();
    }

    /**
     * Timeout 0 with waitFor true means waiting without limit in both modes.
     */
    public static LockHandle getLock(String resourceId) {
        return getLock(resourceId, 0, true);
    }

    /**
     * The key is derived from the identity hash code, so two distinct objects with the same hash
     * share one lock. Unlike getLock, this method throws instead of returning null when the wait
     * times out.
     */
    public static LockHandle getLockOnObjectReference(Object o, long timeout) {
        if (o == null) {
            throw new NullPointerException("Null mutex on getLockOnObjectReference()");
        }
        LockHandle hnd = ResourceLock.getLock("__objeticid:" + System.identityHashCode(o), timeout);
        if (hnd == null) {
            throw new IllegalStateException("Could not lock object in " + timeout + " ms.");
        }

        return hnd;
    }

    public static LockHandle getLock(String resourceId, boolean waitFor) {
        return getLock(resourceId, 0, waitFor);
    }

    public static LockHandle getLock(String resourceId, long timeout) {
        return getLock(resourceId, timeout, true);
    }

    public static LockHandle getLock(String resourceId, long timeout, boolean waitFor) {
        return (USE_STRIPED_LOCKS) ? getStripedLock(resourceId, timeout, waitFor) : getNonStripedLock(resourceId, timeout, waitFor);
    }

    /**
     * A thread already holding the id gets a non-owning handle at once. Otherwise it loops on the
     * map's monitor: it returns null if waitFor is false, or once a positive timeout has passed.
     * wait(0) waits until notified. For example, with timeout 500, a waiter that wakes past its
     * deadline while the id is still held gets null. InterruptedException and any other failure
     * are rethrown as IllegalStateException.
     */
    private static LockHandle getNonStripedLock(String resourceId, long timeout, boolean waitFor) {
        try {
        	LockHandle lk = null;
            synchronized (lockedRes) {
                lk = (LockHandle) lockedRes.get(resourceId);
                if (lk != null && lk.owner != null && lk.owner.getId() == Thread.currentThread().getId()) {
                    lk = new LockHandle(resourceId);
                    lk.isNew = false;
                    return lk;
                }
                long doUntil = System.currentTimeMillis() + timeout;
                while (lockedRes.containsKey(resourceId)) {
                    if (!waitFor || (timeout > 0 && System.currentTimeMillis() > doUntil)) {
                        return null;
                    }
                    lockedRes.wait(timeout);
                }

                lk = new LockHandle(resourceId);
                lockedRes.put(resourceId, lk);
            }

            return lk;
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Loops only when the entry it found has just been invalidated by the cleaner. It then retries
     * after 10 ms with whatever entry the map holds by then.
     */
    private static LockHandle getStripedLock(String resourceId, long timeout, boolean waitFor) {
        try {
            while (true) {
                LazyReference<LockEntry> newLrle = new LazyReference<LockEntry>(LockEntry.class) {
                    @Override
                    protected LockEntry create() throws Exception {
                        LockEntry le = new LockEntry();
                        le.lockKey = resourceId;
                        return le;
                    }
                };
                LazyReference<LockEntry> oldLrle = locks.putIfAbsent(resourceId, newLrle);
                if (oldLrle != null) {
                    newLrle = oldLrle;
                }

                LockEntry le = newLrle.get();
                // Reentry returns a handle without locking again, so that handle's release will
                // not unlock.
                if (le.lockRef.isHeldByCurrentThread()) {
                    LockHandle lh = new LockHandle(resourceId, le.lockRef);
                    lh.isNew = false;
                    return lh;
                }

                synchronized (le) {
                    // entry discarded by the cleaner: retry with a fresh one
                    if (!le.valid) {
                        Thread.sleep(10);
                        continue;
                    }
                    // Refreshing the touch time under the monitor keeps the cleaner from evicting
                    // this entry while this thread goes on to lock it.
                    le.lastTouchTime.set(System.currentTimeMillis());
                }

                // Without waiting, tryLock either takes the free lock or returns null at once.
                if (!waitFor) {
                    if (le.lockRef.tryLock()) {
                        return new LockHandle(resourceId, le.lockRef);
                    }
                    return null;
                } else {
                    if (timeout <= 0) {
                        // A timeout of zero or less blocks until the lock is taken or the thread
                        // is interrupted.
                        le.lockRef.lockInterruptibly();
                    } else {
                        if (le.lockRef.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                            return new LockHandle(resourceId, le.lockRef);
                        }

                        // After a timed-out wait, prints the current owner's name, id, state and
                        // stack to standard output, then returns null.
                        if (le.lockRef instanceof SnkReentrantLock) {
                            Thread tOwner = ((SnkReentrantLock) le.lockRef).getThreadOwner();
                            if (tOwner != null) {
                                StackTraceElement[] ste = tOwner.getStackTrace();
                                StringBuffer stackBuf = new StringBuffer();

                                for (int i = 0; i < ste.length; i++) {
                                    stackBuf.append("\n").append(ste[i].toString());
                                }

                                System.out.println("****lock timeout " + resourceId);
                                System.out.println(tOwner.getName() + " id: " + tOwner.getId() + " state: " + tOwner.getState());
                                System.out.println(stackBuf.toString());
                                System.out.println("****");
                            }
                        }

                        return null;
                    }
                }

                // Reached only after lockInterruptibly has taken the lock.
                return new LockHandle(resourceId, le.lockRef);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Non-striped mode only. The result maps every held id to null and is built from a copy taken
     * under the monitor.
     */
    public static Map getLockedResourceskeys() {
        if (USE_STRIPED_LOCKS) {
            throw new RuntimeException("Operação não suportada para StripedLocks");
        }

        Map res = new HashMap();
        Map iterateMap = new HashMap();
        synchronized (lockedRes) {
            iterateMap.putAll(lockedRes);
            lockedRes.notifyAll();
        }

        Iterator iterator = iterateMap.keySet().iterator();
        String key;

        while (iterator.hasNext()) {
            key = (String) iterator.next();
            res.put(key, null);
        }

        return res;
    }

    /**
     * In striped mode, true only when an entry exists, is still valid and its lock is held by any
     * thread, not only the caller.
     */
    public static boolean isLocked(String resourceName) {
        if (USE_STRIPED_LOCKS) {
            LazyReference<LockEntry> lockLr = locks.get(resourceName);
            LockEntry le = null;
            return (lockLr != null && (le = lockLr.get()).valid && le.lockRef.isLocked());
        }

        synchronized (lockedRes) {
            try {
                return (lockedRes.containsKey(resourceName));
            } finally {
                lockedRes.notifyAll();
            }
        }
    }

    /**
     * Non-striped mode only. Returns the owning handle, or null when the id is free.
     */
    public static LockHandle getCurretLockHandle(String resourceName) {
        if (USE_STRIPED_LOCKS) {
            throw new RuntimeException("Operação não suportada para StripedLocks");
        }

        synchronized (lockedRes) {
            return (LockHandle) lockedRes.get(resourceName);
        }
    }

    /**
     * Accepts null, so a failed getLock result can be passed without checking.
     */
    public static void release(LockHandle lk) {
        if (lk != null) {
            lk.release();
        }
    }
}

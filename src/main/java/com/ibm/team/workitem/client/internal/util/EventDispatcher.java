/*
 * Delivers listener runnables either at once on the caller's thread or through a single background
 * job that drains a shared queue. In direct mode, an atomic count of notifications in progress
 * across all threads, plus a per-thread nesting depth, tracks work under way, and join blocks
 * until that count reaches zero. In forked mode, add appends to fQueue and schedules a job only
 * when fJob is null. The job clears fJob under the queue lock when it stops, and that is what join
 * waits for.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.foundation.client.util.FoundationJob;
import com.ibm.team.repository.client.util.ThreadCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Handles sending events to listeners, optionally, in a forked background manner. When necessary, a handler of
 * this class will wait for all pending listeners to finish handling events.
 */
public class EventDispatcher {

    private static final boolean LOG_REENTRANT_NOTIFICATION = false;

    /**
     * Background job that drains fQueue. add creates it only while fJob is null, and runQueue sets
     * fJob back to null when the job ends.
     */
    private class InternalJob extends FoundationJob {

        public InternalJob() {
            super(fName);
            setPriority(Job.SHORT);
            setSystem(true);
        }

        @Override
        protected IStatus runProtected(final IProgressMonitor monitor) {
            // With a responsive dispatcher, the whole drain, every queued runnable included, runs
            // under ThreadCheck's long-operation prohibition.
            if (!fResponsive)
                // long operations need not be prohibited
                internalRun(monitor);
            else
                // The core loop here is prohibiting long ops
                ThreadCheck.runProhibitingLongOps(new Runnable() {
                    public void run() {
                        internalRun(monitor);
                    }
                });
            return Status.OK_STATUS;
        }

        private void internalRun(final IProgressMonitor monitor) {
            // set again when running the queue failed, so that it is retried
            final boolean[] run = new boolean[] { true };
            while (run[0]) {
                run[0] = false;
                ISafeRunnable safeRunnable = new ISafeRunnable() {
                    public void run() throws Exception {
                        runQueue(monitor);
                    }

                    public void handleException(Throwable exception) {
                        run[0] = true;
                    }
                };
                SafeRunner.run(safeRunnable);
            }
        }

        /**
         * Takes one runnable at a time under the queue lock but runs it outside the lock, so add
         * can enqueue while a listener runs. The empty-or-cancelled check, clearing fJob and the
         * notify happen in one locked block. An add racing with exit either lands before the check
         * or sees fJob null and schedules a new job. After a cancel, leftover items stay queued
         * until a later add starts a job.
         */
        private void runQueue(IProgressMonitor monitor) {
            ISafeRunnable runnable;
            while (true) {
                synchronized (fQueue) {
                    if (monitor.isCanceled() || fQueue.isEmpty()) {
                        fJob = null;
                        fQueue.notifyAll();
                        break;
                    }
                    runnable = fQueue.remove(0);
                }
                // Exposed through getProgressMonitor only while a queued runnable is running.
                fProgressMonitor = monitor;
                SafeRunner.run(runnable);
                fProgressMonitor = null;
            }
        }
    }

    private String fName;
    private boolean fFork;
    private boolean fResponsive;
    /**
     * Direct-mode notifications in progress on all threads; also the monitor object join waits on.
     */
    private AtomicInteger fEntranceCount = new AtomicInteger();
    /**
     * Pending runnables in arrival order; also the lock guarding fJob.
     */
    private List<ISafeRunnable> fQueue = new ArrayList<ISafeRunnable>();
    /**
     * Non-null from scheduling until the job finds the queue empty or cancelled.
     */
    private Job fJob = null;

    private IProgressMonitor fProgressMonitor = null;

    public EventDispatcher(boolean responsive) {
        this("", false, responsive); //$NON-NLS-1$
    }

    public EventDispatcher(String name, boolean fork, boolean responsive) {
        fName = name;
        fFork = fork;
        fResponsive = responsive;
    }

    public void add(final ISafeRunnable runnable) {
        if (!fFork) {
            enterNotification();
            try {
                // If long ops are already prohibited on this thread, nesting another prohibition
                // is skipped and the runnable is called directly.
                if (fResponsive && !ThreadCheck.longOpsProhibited())
                    // Normal case; use thread check
                    ThreadCheck.runProhibitingLongOps(new Runnable() {
                        public void run() {
                            SafeRunner.run(runnable);
                        }
                    });
                else
                    // We're already in long-op prohibited; keep going to invoke the
                    // listeners directly (or this is just a non-performance-critical path)
                    SafeRunner.run(runnable);
            } finally {
                leaveNotification();
            }
        } else {
            synchronized (fQueue) {
                fQueue.add(runnable);
                if (fJob == null) {
                    fJob = new InternalJob();
                    fJob.schedule();
                }
            }
        }
    }

    /**
     * Per-thread nesting depth of direct notifications; e.g. a listener that calls add on the same
     * thread raises it from 1 to 2.
     */
    private static final ThreadLocal<Integer> REENTRANCE_COUNT = new ThreadLocal<Integer>();

    private void enterNotification() {
        fEntranceCount.incrementAndGet();
        Integer reentranceCount = REENTRANCE_COUNT.get();
        if (reentranceCount == null) {
            REENTRANCE_COUNT.set(Integer.valueOf(1));
        } else {
            REENTRANCE_COUNT.set(Integer.valueOf(reentranceCount.intValue() + 1));
        }
    }

    private void leaveNotification() {
        Integer reentranceCount = REENTRANCE_COUNT.get();
        // At depth 1 the entry is removed rather than set to 0, so the thread keeps no stale
        // value.
        if (reentranceCount.intValue() <= 1) {
            REENTRANCE_COUNT.remove();
        } else {
            REENTRANCE_COUNT.set(Integer.valueOf(reentranceCount.intValue()-1));
        }
        int entranceCount = fEntranceCount.decrementAndGet();
        // Waiters are woken only when the last notification on any thread finishes.
        if (entranceCount == 0) {
            synchronized (fEntranceCount) {
                fEntranceCount.notifyAll();
            }
        }
    }

    /**
     * Blocks until in-flight work is done: direct notifications in progress, or the forked job. An
     * interrupt does not end the wait.
     */
    public void join() {
        if (!fFork) {
            synchronized (fEntranceCount) {
                while (fEntranceCount.get() > 0) {
                    try {
                        fEntranceCount.wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            }
        } else {
            synchronized (fQueue) {
                while (fJob != null) {
                    try {
                        fQueue.wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Null in direct mode and whenever no queued runnable is running.
     */
    public IProgressMonitor getProgressMonitor() {
        return fProgressMonitor;
    }
}

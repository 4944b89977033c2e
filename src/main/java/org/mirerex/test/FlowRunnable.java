/*
 * Runs a test body inside a MireRex flow and blocks the calling thread until that flow finishes.
 * The static run starts a TestFlow, whose process calls the instance run; that executes the body
 * and then registers a processing-context handler. When the context is applied or reverted,
 * complete runs the journal callback, sets the flag and signals the caller waiting on the shared
 * lock and condition.
 */
package org.mirerex.test;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendExecution;
import org.mirerex.util.BatchAction;
import org.mirerex.util.UnexpectedException;

class FlowRunnable implements Serializable {

    /**
     * These fields are transient, so they are not written when the instance is serialized.
     */
    private transient Runnable runnable;
    private transient Runnable setWaitingJournalRecord;

    private transient ReentrantLock lock = new ReentrantLock();
    private transient Condition condition = lock.newCondition();
    private transient boolean completed;

    public FlowRunnable(Runnable runnable, Runnable setWaitingJournalRecord) {
        this.runnable = runnable;
        this.setWaitingJournalRecord = setWaitingJournalRecord;
    }

    public static void run(Runnable runnable, Runnable setWaitingJournalRecord) {
        FlowRunnable flowRunnable = new FlowRunnable(runnable, setWaitingJournalRecord);
        MireRex.getInstance().startFlow(TestFlow.class, flowRunnable);

        ReentrantLock lock = flowRunnable.lock;
        lock.lock();
        try {
            // The timeout comes from the tests.timeout system property in milliseconds, defaulting
            // to 120000 (two minutes).
            final long timeoutMs = Long.getLong("tests.timeout", 120000L);
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);

            while (!flowRunnable.completed) {
                if (nanos <= 0L) {
                    throw new TestTimedOutException();
                }
                // awaitNanos returns the time left, so the loop re-checks completed after each
                // wakeup and throws once the budget reaches zero.
                nanos = flowRunnable.condition.awaitNanos(nanos);
            }
        } catch (InterruptedException e) {
            throw new UnexpectedException(e);
        } finally {
            lock.unlock();
        }
    }

    public void run() throws Exception, SuspendExecution {
        try {
            run0();
        } finally {
            // signal completion once the flow's processing context is applied or reverted
            ProcessingContext.getCurrent().addHandler(new ProcessingContext.Handler() {
                @Override
                public BatchAction apply() {
                    complete();
                    // Applying returns no follow-up action, while revert passes the next action
                    // through unchanged.
                    return null;
                }

                @Override
                public BatchAction revert(BatchAction next) {
                    complete();
                    return next;
                }
            });
        }
    }

    private void complete() {
        setWaitingJournalRecord.run();
        // The flag is set before signalAll, so a woken waiter that re-checks it sees true and
        // leaves its loop.
        completed = true;
        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void run0() throws SuspendExecution, Exception {
        runnable.run();
    }

    /**
     * The flow class that run starts; its process hands control to the given instance.
     */
    public static class TestFlow extends Flow<FlowRunnable> {
        public void process(FlowRunnable flowRunnable) throws SuspendExecution, Exception {
            flowRunnable.run();
        }
    }
}

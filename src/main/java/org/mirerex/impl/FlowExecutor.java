/*
 * Runs queued flow contexts on a pool of CPU workers. Each worker takes a batch from the shared
 * queue and resumes or finishes each flow under a time limit. It collects the action each step
 * returns into its own batcher and processes that batcher once per batch. While a step runs, its
 * context is published through a thread-local so flow code can reach it. A step that throws is not
 * dropped: the throwable is handed to the suspension and the step is run again until it returns an
 * action.
 */
package org.mirerex.impl;

import org.mirerex.Event;
import org.mirerex.EventType;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.CpuWorkerPool;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FlowExecutor extends CpuWorkerPool {
    private static final Logger log = LoggerFactory.getLogger(FlowExecutor.class);
    private static final ThreadLocal<ProcessingContextImpl> threadLocalProcessingContext = new ThreadLocal<>();
    /**
     * Time limit passed to callWithTimeout for each resume or completion step.
     */
    private static final int EXECUTION_TIMEOUT = 10_000;

    private BatchQueue<ProcessingContextImpl> queue = new ArrayBatchQueue<>(ProcessingContextImpl.class);

    public FlowExecutor(WorkerGroup workerGroup) {
        super(workerGroup);
        registerMBean("FLOW", queue);
    }

    /**
     * Throws rather than returning null outside a running step. The thread-local is set only
     * around each callWithTimeout in processContext.
     */
    static ProcessingContextImpl getThreadLocalProcessingContext() {
        ProcessingContextImpl context = threadLocalProcessingContext.get();

        if (context == null)
            throw new IllegalStateException("There is no active Flow");

        return context;
    }

    public BatchQueue<ProcessingContextImpl> getQueue() {
        return queue;
    }

    @Override
    protected Worker newWorker() {
        return new WorkerImpl();
    }

    private class WorkerImpl extends Worker {
        private Batcher<BatchAction> batcher = BatchAction.newBatcher();

        @Override
        public void run() throws InterruptedException {
            for (ProcessingContextImpl context : queue.take())
                processContext(context);

            batcher.process();
        }

        private void processContext(ProcessingContextImpl context) {
            SuspensionImpl suspension = context.getSuspension();
            BatchAction action; // null means the call failed and is retried

            // The loop ends only when a step returns a non-null action. A throwing step stores its
            // throwable via setExceptionOnResume and runs again.
            do {
                try {
                    threadLocalProcessingContext.set(context);

                    action = callWithTimeout(() -> {
                        if (suspension.isCompleted())
                            return completeAndGetAction(context, suspension);
                        else
                            return continueAndGetAction(context, suspension);
                    }, EXECUTION_TIMEOUT);
                } catch (Throwable e) {
                    suspension.setExceptionOnResume(e);
                    action = null;
                } finally {
                    // Removed in finally so the worker thread never carries a stale context into
                    // the next flow.
                    threadLocalProcessingContext.remove();
                }
            } while (action == null);

            batcher.add(action);
        }

        /**
         * Resumes the flow. If it then completes, its commit action is returned; otherwise the
         * suspend handler chooses the action. Handler failures are wrapped so they reach
         * processContext's catch and are retried with that error.
         */
        private BatchAction continueAndGetAction(ProcessingContext context, SuspensionImpl suspension) throws Exception {
            suspension.continueExecution(context);

            BatchAction action;
            if (suspension.isCompleted()) {
                action = context.commit();
            } else {
                try {
                    SuspendHandler suspendHandler = suspension.getSuspendHandler();
                    action = suspendHandler.onSuspend(context, suspension);
                } catch (Throwable e) {
                    throw new RuntimeException("SuspendHandler failed", e);
                }
            }
            return action;
        }

        /**
         * Exceptions recorded in the suspension are handled first. If that throws, an
         * UnhandledExceptionEvent is logged into this worker's batcher under the flow's id and the
         * context is committed anyway.
         */
        private BatchAction completeAndGetAction(ProcessingContext context, SuspensionImpl suspension) {
            BatchAction action;

            try {
                suspension.handleException();
                action = context.commit();
            } catch (Throwable e) {
                Event.log(new UnhandledExceptionEvent(e), batcher, suspension.getFlowId());
                log.error("Unhandled exception from: " + suspension, e);
                action = context.commit();
            }
            return action;
        }
    }

    /**
     * EventCommitProcessor reads this annotation id to register the type in fr_event_type.
     */
    @EventType(id = 943162268, title = "UnhandledExceptionEvent")
    private static class UnhandledExceptionEvent extends Event {
        private UnhandledExceptionEvent(Throwable e) {
            super(Level.ERROR, e);
        }
    }
}

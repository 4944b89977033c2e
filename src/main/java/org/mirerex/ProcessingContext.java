/*
 * Declares the context a flow runs in, which can be committed, resumed or both, collects post-flow
 * handlers and forks batch actions or suspensions. Static helpers build a new implementation, wrap
 * the current context and resume many contexts at once through BatchAction.processAll.
 */
package org.mirerex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

import org.mirerex.impl.ProcessingContextImpl;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchActionEx;

public interface ProcessingContext {

    static ProcessingContext newInstance() {
        return new ProcessingContextImpl();
    }

    /**
     * Each call builds a new Current object.
     */
    static Current getCurrent() {
        return new ProcessingContextImpl.Current();
    }

    /**
     * Passes resume as the per-context step to BatchAction.processAll. The array overload below
     * does the same.
     */
    static void resumeAll(Iterable<ProcessingContext> processingContexts) {
        BatchAction.processAll(processingContexts, ProcessingContext::resume);
    }

    static void resumeAll(ProcessingContext... processingContexts) {
        BatchAction.processAll(processingContexts, ProcessingContext::resume);
    }

    BatchAction commit();

    Flow.Id getFlowId();

    <T extends SuspendHandler> T getSuspendHandler();

    /**
     * Resumes flow by throwing exception
     */
    void setExceptionOnResume(Throwable throwable);


    BatchAction resume();

    /**
     * Commits processing context and then resumes
     */
    BatchAction commitThenResume();

    void addHandler(Handler handler);

    <T extends Handler> T getPostFlowHandler(Class<T> handlerClass);

    <T extends Handler> Collection<T> getPostFlowHandlers(Class<T> handlerClass);

    void fork(BatchAction batchAction);

    void fork(Suspension suspension);

    /**
     *
     * @param suspension Suspension to be forked
     * @param justStarted true if the flow of the suspension has just been started, so that its state is snapshotted
     *                    as created
     */
    void fork(Suspension suspension, boolean justStarted);

    /**
     * Each hook's default does nothing: commit, apply and revert return null and
     * collectAppStateItems adds no items. Subclasses therefore override only the hooks they need.
     */
    abstract class Handler {

        public BatchActionEx<?, CommitContext, SQLException> commit() { return null; }

        public BatchAction apply() { return null; }

        public BatchAction revert(BatchAction next) { return null; }

        public void collectAppStateItems(Consumer<AppStateItem.Snapshot> collector) throws IOException {
        }
    }

    interface Current {
        void addHandler(Handler handler);

        <T extends Handler> T getPostFlowHandler(Class<T> handlerClass);

        <T extends Handler> Collection<T> getPostFlowHandlers(Class<T> handlerClass);

        /**
         * The factory gets the forked ProcessingContext and returns the action to run in it.
         * Flow.send uses it to put a FlowMessage built with that context onto a resource queue.
         */
        void fork(Function<ProcessingContext, BatchAction> actionFactory);
    }

    interface CommitContext {
        Connection getConnection();
    }

}

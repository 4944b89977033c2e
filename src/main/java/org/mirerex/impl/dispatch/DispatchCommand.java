/*
 * Collects the side effects of one dispatch (handlers, batch actions, suspensions to resume and
 * dispatch map revisions), then commits or reverts them as a unit. Callers run init, then execute,
 * which records work through startFlow, continueFlowWithResponse, sendMessage and addHandler.
 * commit first snapshots any pending revisions on the protocol instance's snapshot queue, then
 * forks everything into the processing context and adds the context's commit. revert instead runs
 * the handlers' undo actions and discards the pending forks.
 */
package org.mirerex.impl.dispatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.Suspension;
import org.mirerex.impl.SendAndReceiveSuspendHandler;
import org.mirerex.impl.protocol.ProtocolInstance;
import org.mirerex.impl.protocol.ProtocolMessage;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.util.BatchAction;
import org.mirerex.util.Batcher;
import org.mirerex.util.UnexpectedException;

abstract class DispatchCommand {
    Dispatcher dispatcher;
    ProtocolInstance protocolInstance;
    private ProcessingContext context;
    private List<ProcessingContext.Handler> processingContextHandlers = new ArrayList<>();
    private List<BatchAction> actionForks = new ArrayList<>();
    private List<Suspension> suspensionForks = new ArrayList<>();
    private List<DispatchMapInstance.Revision> dispatchMapEntryRevisions = new ArrayList<>();
    /**
     * Revisions below this index are kept by revert; it is set by markIrreversibleRevisions.
     */
    private int irreversibleRevisionCount;

    DispatchCommand(ProcessingContext context) {
        this.context = context;
    }

    void init(ProtocolInstance protocolInstance, Dispatcher dispatcher) {
        this.protocolInstance = protocolInstance;
        this.dispatcher = dispatcher;
    }

    public abstract void execute() throws InterruptedException;

    public ProcessingContext getContext() {
        return context;
    }

    void startFlow(Flow.Id flowId, Class<? extends Flow> flowClass, Object message) {
        actionForks.add(MireRex.getInstance().startFlowBatchAction(flowId, flowClass, message, context));
    }

    void continueFlowWithResponse(Suspension suspension, Object response) throws InterruptedException {
        // An Exception response is raised in the flow when it resumes; any other value becomes the
        // reply of the send-and-receive handler the suspension was made with.
        if (response instanceof Exception) {
            suspension.setExceptionOnResume((Throwable) response);
        } else {
            //noinspection unchecked
            SendAndReceiveSuspendHandler<Object, ?> handler = (SendAndReceiveSuspendHandler) suspension.getSuspendHandler();
            handler.setResponse(response);
        }
        // The suspension only resumes once commit forks it into the context.
        suspensionForks.add(suspension);
    }

    void sendMessage(ProtocolInstance protocolInstance, Correlation correlation, Flow.Id flowId, Object message,
            Resource resource) throws InterruptedException
    {
        ProtocolMessage pm = new ProtocolMessage(protocolInstance, context, false);
        pm.setFlowId(flowId);
        pm.setMessage(message);
        pm.setResource(resource);
        pm.setCorrelation(correlation);
        pm.setTimestamp(System.currentTimeMillis());

        actionForks.add(protocolInstance.sendMessageBatchAction(pm));
    }

    void sendResponse(Correlation correlation, Flow.Id flowId, Object responseMessage) throws InterruptedException,
            ProtocolException
    {
        // Replies on this command's own protocol instance, with no resource.
        sendMessage(protocolInstance, correlation, flowId, responseMessage, null);
    }

    void addHandler(ProcessingContext.Handler handler) {
        processingContextHandlers.add(handler);
    }

    void addDispatchMapEntryRevision(DispatchMapInstance.Revision revision) {
        dispatchMapEntryRevisions.add(revision);
    }

    void commit(Batcher<BatchAction> batcher) {
        // With revisions pending, nothing is forked yet: processRevisions runs later on the
        // snapshot queue and calls commit again with an emptied list, which then takes the else
        // branch.
        if (!dispatchMapEntryRevisions.isEmpty()) {
            batcher.add(BatchAction.putNow(protocolInstance.getSnapshotProcessingQueue(),
                    (Batcher.Runnable<BatchAction>) this::processRevisions));
        } else {
            processingContextHandlers.forEach(context::addHandler);
            actionForks.forEach(context::fork);
            suspensionForks.forEach(context::fork);
            // The lists are emptied once their items have been handed to the context.
            processingContextHandlers.clear();
            actionForks.clear();
            suspensionForks.clear();
            batcher.add(getContext().commit());
        }
    }

    void revert(Batcher<BatchAction> batcher, BatchAction next) {
        // Walks from newest to oldest, turning each reversible revision into an undo handler and
        // removing it; removing from the end keeps the lower indices valid. With 5 revisions and
        // irreversibleRevisionCount 2, indices 4, 3 and 2 are undone and 0 and 1 stay.
        for (int i = dispatchMapEntryRevisions.size() - 1; i >= irreversibleRevisionCount; i--) {
            DispatchMapInstance.Revision r = dispatchMapEntryRevisions.get(i);
            processingContextHandlers.add(r.newHandler());
            //noinspection SuspiciousListRemoveInLoop
            dispatchMapEntryRevisions.remove(i);
        }
        // Each handler's revert receives the current next action and may replace it, while null
        // keeps it, so the action finally queued reflects every handler in list order.
        for (ProcessingContext.Handler handler : processingContextHandlers) {
            BatchAction action = handler.revert(next);
            if (action != null) {
                next = action;
            }
        }
        batcher.add(next);
        processingContextHandlers.clear();
        actionForks.clear();
        suspensionForks.clear();
    }

    void markIrreversibleRevisions() {
        // Freezes the revisions recorded so far so that revert leaves them in place.
        irreversibleRevisionCount = dispatchMapEntryRevisions.size();
    }

    /**
     * Only revisions still in the list appear here; processRevisions removes them as snapshots
     * succeed and revert removes them as it undoes them.
     */
    Collection<DispatchMapInstance.Entry> getDirtyEntries() {
        List<DispatchMapInstance.Entry> entries = new ArrayList<>(dispatchMapEntryRevisions.size());
        for (DispatchMapInstance.Revision revision : dispatchMapEntryRevisions) {
            entries.add(revision.getEntry());
        }
        return entries;
    }

    private void processRevisions(Batcher<BatchAction> batcher) {
        try {
            // Each revision is removed only after its snapshot succeeds, so on IOException the
            // remaining ones are still listed for revert to undo.
            for (Iterator<DispatchMapInstance.Revision> it = dispatchMapEntryRevisions.iterator(); it.hasNext(); ) {
                DispatchMapInstance.Revision revision = it.next();
                revision.takeSnapshot(this, batcher);
                it.remove();
            }
            commit(batcher);
        } catch (IOException e) {
            // The failure is set before resume so that the flow sees it, and the resume action
            // becomes the base of the revert chain.
            context.setExceptionOnResume(new UnexpectedException(e));
            revert(batcher, context.resume());
        }
    }
}

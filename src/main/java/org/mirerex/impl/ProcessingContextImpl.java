/*
 * Tracks the state of one processing run across one or more suspended flows, keeping a current
 * suspension context, a queue of forked batch actions and a queue of forked suspensions. Each
 * commit call returns the next step: queued actions come first, then the next forked suspension
 * becomes current and is resumed, and once both queues are empty the context puts itself on the
 * commit queue. Handlers added before any suspension is current go to a pre-flow list, and later
 * ones go to the current suspension's post-flow list. The nested Current class forwards calls to
 * the context bound to the calling thread.
 */
package org.mirerex.impl;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.persistence.JournalRecord;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingContextImpl implements ProcessingContext {

	private static final Logger log = LoggerFactory.getLogger(ProcessingContextImpl.class);

	/**
	 * Null until a forked suspension is polled in commit, or for a context built with no
	 * suspension; most accessors below depend on this.
	 */
	private SuspensionContext suspensionContext;

	private List<Handler> preFlowHandlers = new ArrayList<>();
	private Queue<BatchAction> forks = new ArrayDeque<>();
	private Queue<SuspensionContext> suspensionForks = new ArrayDeque<>();
	/**
	 * Keys are compared by reference, so two equal-but-distinct suspensions get separate contexts;
	 * entries are added only when a suspension becomes current in commit.
	 */
	private Map<SuspensionImpl, SuspensionContext> suspensionContexts = new IdentityHashMap<>();

	public ProcessingContextImpl() {
	}
	
	public ProcessingContextImpl(Suspension suspension) {
		fork(suspension);
	}

	@Override
	public Flow.Id getFlowId() {
		return suspensionContext == null ? null : suspensionContext.getSuspension().getFlowId();
	}

	@Override
	public <T extends SuspendHandler> T getSuspendHandler() {
		if (suspensionContext == null) {
			throw new IllegalStateException();
		}
		T result = suspensionContext.getSuspension().getSuspendHandler();
		if (result == null) {
			throw new IllegalStateException();
		}
		return result;
	}

	@Override
	public void addHandler(Handler handler) {
		if (suspensionContext == null) {
			preFlowHandlers.add(handler);
		} else {
			suspensionContext.getPostFlowHandlers().add(handler);
		}
	}

	@Override
	public void fork(BatchAction batchAction) {
		forks.add(batchAction);
	}

	@Override
	public void fork(Suspension suspension) {
		fork(suspension, false);
	}
	
	@Override
	public void fork(Suspension suspension, boolean justStarted) {
		SuspensionContext suspensionContext = suspensionContexts.get(suspension);
		// A context is created here but only stored in the map when commit polls it, so forking
		// the same new suspension twice before commit queues two separate contexts.
		if (suspensionContext == null) {
			suspensionContext = new SuspensionContext(suspension, justStarted);
		}
		suspensionForks.add(suspensionContext);
	}

	@Override
	public BatchAction commit() {
		return commit(false);
	}

	@Override
	public BatchAction commitThenResume() {
		return commit(true);
	}

	/**
	 * Called repeatedly, one step at a time: with action A in forks and suspension S1 forked, the
	 * first call returns A, the second makes S1 current and returns its resume action, and the
	 * third returns a put of this context onto the commit queue.
	 */
	private BatchAction commit(boolean continueAfterCommit) {
		if (continueAfterCommit) {
			// Flags the suspension that is current at this call, before commit may switch to the
			// next one, so a current suspension context is required here.
			this.suspensionContext.setContinueAfterCommit(true);
		}
		BatchAction batchAction = forks.poll();
		if (batchAction == null) {
			// no pending forked actions: resume the next forked suspension, or hand over to the commit queue
			SuspensionContext suspensionContext = suspensionForks.poll();
			if (suspensionContext != null) {
				this.suspensionContext = suspensionContext;
				suspensionContexts.put(suspensionContext.getSuspension(), suspensionContext);
				batchAction = MireRexImpl.getInstance().resumeFlowBatchAction(this);
			} else {
				BatchQueue<ProcessingContextImpl> completeQueue = MireRexImpl.getInstance().getCommitQueue();
				batchAction = BatchAction.putNow(completeQueue, this);
			}
		}
		return batchAction;
	}
	
	@Override
	public void setExceptionOnResume(Throwable e) {
		SuspensionImpl suspension = getSuspension();
		if (suspension != null) {
			suspension.setExceptionOnResume(e);
		} else {
			log.warn("setExceptionOnResume() called, but ProcessingContext has no Suspension", e);
		}
	}

	@Override
	public BatchAction resume() {
		if (getSuspension() == null) {
			log.warn("No suspension to resume, return NOP action instead", new Exception());
			return BatchAction.nop();
		}
		return MireRexImpl.getInstance().resumeFlowBatchAction(this);
	}

	@Override
	public <T extends Handler> T getPostFlowHandler(Class<T> handlerClass) {
		// Matches only the exact runtime class, not subclasses, and returns the first such handler
		// or null; a current suspension context is required.
		return (T) suspensionContext.getPostFlowHandlers().stream().filter(h -> h.getClass().equals(handlerClass)).findFirst().orElse(null);
	}

	@Override
	public <T extends Handler> Collection<T> getPostFlowHandlers(Class<T> handlerClass) {
		//noinspection unchecked
		return (Collection<T>) suspensionContext.getPostFlowHandlers().stream().filter(h -> h.getClass().equals(handlerClass)).collect(Collectors.toList());
	}

	public List<Handler> getPreFlowHandlers() {
		return preFlowHandlers;
	}

	public Map<SuspensionImpl, SuspensionContext> getSuspensionContexts() {
		return suspensionContexts;
	}

	public boolean isCommitFailed() {
		// Covers every suspension that has been made current during this run, not just the current
		// one.
		for (SuspensionImpl suspension : suspensionContexts.keySet()) {
			if (suspension.isCommitFailed()) {
				return true;
			}
		}
		return false;
	}

	SuspensionImpl getSuspension() {
		return suspensionContext == null ? null : suspensionContext.getSuspension();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ProcessingContext @").append(Integer.toHexString(hashCode()));
		Flow.Id flowId = getFlowId();
		if (flowId != null) {
			sb.append(", flowId ").append(flowId.getFlowId());
		}
		return sb.toString();
	}


	public static class CommitContext implements ProcessingContext.CommitContext {

		private JournalRecord journalRecord;
		private Connection connection;

		public CommitContext(JournalRecord journalRecord, Connection connection) {
			this.journalRecord = journalRecord;
			this.connection = connection;
		}

		public JournalRecord getJournalRecord() {
			return journalRecord;
		}

		@Override
		public Connection getConnection() {
			return connection;
		}
	}

	public static class Current implements ProcessingContext.Current {

		/**
		 * Captured once when the instance is created, so the instance keeps using the context of
		 * the thread that created it.
		 */
		private ProcessingContext context = FlowExecutor.getThreadLocalProcessingContext();

		@Override
		public void addHandler(Handler handler) {
			context.addHandler(handler);
		}

		@Override
		public <T extends Handler> T getPostFlowHandler(Class<T> handlerClass) {
			return context.getPostFlowHandler(handlerClass);
		}

		@Override
		public <T extends Handler> Collection<T> getPostFlowHandlers(Class<T> handlerClass) {
			return context.getPostFlowHandlers(handlerClass);
		}

		@Override
		public void fork(Function<ProcessingContext, BatchAction> batchActionSupplier) {
			// The supplier runs immediately against the bound context, and its resulting action
			// joins that context's fork queue.
			context.fork(batchActionSupplier.apply(context));
		}

	}

}

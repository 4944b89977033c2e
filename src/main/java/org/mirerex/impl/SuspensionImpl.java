/*
 * Represents a flow run that can suspend and resume, through a continuation that runs the flow
 * body. continueExecution clears the handler, runs the continuation, and drops it when it
 * completes or throws, which marks the flow completed. A failure stored by setExceptionOnResume is
 * later rethrown by throwExceptionOnResume, or handed once to the flow's handleException. Custom
 * serialization writes the entity manager alongside the state, omits handler and flow once
 * completed, and finishes the entity manager after reading.
 */
package org.mirerex.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;

import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.continuation.Continuation;
import org.mirerex.impl.persistence.EntityManagerImpl;
import org.mirerex.impl.persistence.EntitySnapshot;
import org.mirerex.persistence.PersistenceError;

public class SuspensionImpl implements Suspension {

	private Flow.Id flowId;
	private Continuation continuation;
	private SuspendHandler suspendHandler;
	private Flow flow;
	private Serializable trackingObject;
	
	private transient Throwable exceptionOnResume;
	private transient boolean exceptionHandled;
	
	public SuspensionImpl(Flow.Id flowId, Flow flow, Object startArg, Serializable trackingObject) {
		this.flowId = flowId;
		this.flow = flow;
		// A snapshot start argument is turned into an entity bound to the flow's entity manager
		// before the continuation is built.
		if (startArg instanceof EntitySnapshot) {
			startArg = ((EntitySnapshot) startArg).newEntity(flow.getEntityManager());
		}
		continuation = new Continuation(flow, startArg);
		this.trackingObject = trackingObject;
	}

	public Flow getFlow() {
		return flow;
	}

	@Override
	public Flow.Id getFlowId() {
		return flowId;
	}
	
	public static SuspensionImpl getCurrent() {
		return FlowExecutor.getThreadLocalProcessingContext().getSuspension();
	}

	@Override
	public <T extends SuspendHandler> T getSuspendHandler() {
		return (T) suspendHandler;
	}

	public void setSuspendHandler(SuspendHandler handler) {
		suspendHandler = handler;
	}

	@Override
	public boolean isCompleted() {
		return continuation == null;
	}
	
	public void continueExecution(ProcessingContext context) throws Exception {
		try {
			// The handler belongs to the previous suspension, so a stale one is not kept once the
			// flow resumes.
			suspendHandler = null;
			continuation.execute(context);
			if (continuation.isCompleted()) {
				continuation = null;
			}
		} catch (Throwable e) {
			// Any failure also discards the continuation, so the flow then counts as completed.
			continuation = null;
			throw e;
		}
	}
	
	public EntityManagerImpl getEntityManager() {
		return (EntityManagerImpl) flow.getEntityManager();
	}
	
	public void handleException() throws Throwable {
		Throwable e = exceptionOnResume;
		exceptionOnResume = null;
		// After one hand-off to the flow, or without a flow or a stored exception, the exception
		// is rethrown rather than passed to the flow.
		if (exceptionHandled || flow == null || e == null) {
			throw e;
		}
		exceptionHandled = true;
		flow.handleException(e);
	}
	
	@Override
	public void setExceptionOnResume(Throwable e) {
		// Persistence errors roll back pending entity changes before they are stored for resume.
		if (e instanceof PersistenceError) {
			getEntityManager().revertChanges();
		}
		exceptionOnResume = e;
	}

	public <E extends Exception> void throwExceptionOnResume(Class<E> declaredExceptionClass) throws E {
		if (exceptionOnResume != null) {
			Throwable e = exceptionOnResume;
			exceptionOnResume = null;
			// Refilling the stack trace makes it point at the resume site instead of the place
			// where the failure was recorded.
			e.fillInStackTrace();
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			if (e instanceof Error) {
				throw (Error) e;
			}
			// Checked exceptions outside the declared type are wrapped. For example, an
			// IOException with E as SQLException becomes an UndeclaredThrowableException.
			if (declaredExceptionClass.isAssignableFrom(e.getClass())) {
				throw (E) e;
			}
			throw new UndeclaredThrowableException(e);
		}
	}
	
	public boolean isCommitFailed() {
		// Any stored resume exception counts as a failed commit, not only a persistence error.
		return exceptionOnResume != null;
	}

	public void setCommitFailed(PersistenceError e) {
		setExceptionOnResume(e);
	}

	@Override
	public String toString() {
		return "Flow(id=" + flowId + ", " + (flow == null ? null : flow.getClass()) + ")";
	}

	@Override
	public boolean isApplicationStateItemRemoved() {
		return isCompleted();
	}

	@Override
	public Serializable getApplicationStateItemKey() {
		return new KeyImpl(flowId);
	}

	public Serializable getTrackingObject() {
		return trackingObject;
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeObject(flowId);
		s.writeObject(trackingObject);
		s.writeObject(flow.getEntityManager());
		s.writeObject(continuation);
		// handler and flow are written only for a flow that has not completed
		if (continuation != null) {
			s.writeObject(suspendHandler);
			s.writeObject(flow);
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		flowId = (Flow.Id) s.readObject();
		trackingObject = (Serializable) s.readObject();
		EntityManagerImpl em = (EntityManagerImpl) s.readObject();
		continuation = (Continuation) s.readObject();
		if (continuation != null) {
			suspendHandler = (SuspendHandler) s.readObject();
			flow = (Flow) s.readObject();
		}
		// This runs only after the continuation, handler and flow have been read from the stream.
		em.completeDeserialization();
	}

	private static class KeyImpl implements Serializable {
		private long flowId;

		public KeyImpl(Flow.Id flowId) {
			this.flowId = flowId.getFlowId();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			KeyImpl key = (KeyImpl) o;

			return flowId == key.flowId;
		}

		@Override
		public int hashCode() {
			// Folds the 64-bit id into an int by XOR of its high and low halves, the same result
			// as Long.hashCode.
			return (int) (flowId ^ (flowId >>> 32));
		}
	}

}

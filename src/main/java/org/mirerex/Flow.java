package org.mirerex;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import org.atteo.classindex.IndexSubclasses;
import org.mirerex.impl.DeferredFlow;
import org.mirerex.impl.FlowMessage;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.Locker;
import org.mirerex.impl.SendAndReceiveSuspendHandler;
import org.mirerex.impl.SuspensionImpl;
import org.mirerex.impl.continuation.Continuation;
import org.mirerex.impl.continuation.ContinuationStack;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.dispatch.ResourceQueue;
import org.mirerex.impl.persistence.EntityManagerImpl;
import org.mirerex.persistence.EntityManager;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.util.BatchAction;
import org.mirerex.util.Flake;
import org.mirerex.util.UnexpectedException;

/**
 * A Flow is a piece of logic that process arrived messages, but at any point it can
 * delay it's execution, execute other code or send and receive synchronous messages.
 * Flows are persistable and they will be resumed after an application restart - they'll be
 * resumed from the point they got suspended.
 */
@IndexSubclasses
public abstract class Flow<T> implements Serializable, Instrumented {

    protected final EntityManager em = new EntityManagerImpl();

    public abstract void process(T message) throws SuspendExecution, Exception;

    /**
     * Exceptions and Errors are rethrown unchanged; any other Throwable is wrapped in
     * UnexpectedException so it fits the declared "throws Exception". Subclasses may override
     * this.
     */
    public void handleException(Throwable throwable) throws Exception {
        try {
            throw throwable;
        } catch (Exception | Error ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new UnexpectedException(ex);
        }
    }

    public EntityManager getEntityManager() {
        return em;
    }

    /**
     * Flows uses the same thread they're executed for efficiency reasons. The Flow
     * may switch threads, but it's really important that:
     *   - Flow do not switch threads using the suspension API when it already has a reentrant lock locked.
     *     This may dead-lock the process.
     *   - There should be no TreadLocal variables used inside the Flow, since then it may
     *     be possible to interfere other Flows.
     *
     * If those constraints are met, the flow is correctly executed on different threads.
     */
    public static Flow getCurrent() {
        return SuspensionImpl.getCurrent().getFlow();
    }

    public static Id getId() {
        return SuspensionImpl.getCurrent().getFlowId();
    }

    public static boolean hasTrxId() {
        return getId().hasTrxId();
    }

    public static long getTrxId() {
        return getId().getTrxId();
    }

    public static void setTrxId(long trxId) {
        getId().setTrxId(trxId);
    }

    /**
     * This uses the same fork mechanism as processing flows from the processing context.
     */
    public static <I,O> void send(Class<? extends Protocol<I, O, ?, ?, ?>> protocolClass, O message)
            throws ProtocolException {
        send(new Resource<>(protocolClass), message);
    }

    /**
     * This uses the same fork mechanism as processing flows from the processing context.
     */
    public static <I,O> void send(Resource<I, O> resource, O message) throws ProtocolException {
        // Availability is checked before anything is forked. The null check on message and the
        // getId() call run only when the fork factory is invoked, not at this call.
        require(resource);
        ResourceQueue resourceQueue = MireRexImpl.getInstance().getResourceQueue(resource);
        ProcessingContext.getCurrent().fork(context ->
                BatchAction.putNow(resourceQueue,
                        new FlowMessage(Objects.requireNonNull(message), resource, getId(), null, context)));
    }

    public static <I, O, CI extends I> CI sendAndReceive(Class<? extends Protocol<I, O, ?, ?, ?>> protocolClass,
                                                         O message) throws SuspendExecution, ProtocolException {
        return sendAndReceive(new Resource<>(protocolClass), message);
    }

    // suspends the flow until the response arrives, then returns it
    public static <I, O, CI extends I> CI sendAndReceive(Resource<I, O> resource, O message) throws SuspendExecution, ProtocolException {
        require(resource);
        // The message is null-checked here, before the flow suspends, unlike in send.
        SendAndReceiveSuspendHandler<CI, O> handler =
                new SendAndReceiveSuspendHandler<>(resource, Objects.requireNonNull(message));
        try {
            // ProtocolException is the declared type, so a protocol failure delivered on resume
            // surfaces here as a checked exception.
            suspend0(handler, ProtocolException.class);
        } catch (ProtocolException ex) {
            // The event is flushed before rethrowing, so the caller always sees it flushed.
            ex.flushEvent();
            throw ex;
        }
        // This is read only after resume, once the handler has been given the response.
        return handler.getResponse();
    }

    public static <I, O> void require(Resource<I, O> resource) throws ProtocolException {
        Objects.requireNonNull(resource);
        MireRexImpl.getInstance().checkResourceAvailability(resource);
    }

    public static void delay(long millis) throws SuspendExecution {
        DeferredFlow.delay(millis);
    }

    public static void delay(long millis, Object flowId) throws SuspendExecution, CanceledException {
        DeferredFlow.delay(millis, flowId);
    }

    public static <T> void start(Class<? extends Flow<T>> flowClass, T message) {
        // Starts with no trxId, no delay and no delayed-flow id.
        start(flowClass, message, null, 0, null);
    }

    public static <T> void start(Class<? extends Flow<T>> flowClass, T message, Long trxId,
                                 long delayTimeMillis, Object delayedFlowId) {
        DeferredFlow.start(delayedFlowId, delayTimeMillis, flowClass, message, trxId);
    }

    public static void cancel(Object flowId) throws SuspendExecution {
        DeferredFlow.cancel(flowId);
    }

    public static class CanceledException extends Exception {}

    public static class Id implements Serializable {

        private long flowId;
        private Long trxId;

        public Id() {
            this.flowId = Flake.staticNextLong();
        }

        public Id(Long trxId) {
            this.flowId = Flake.staticNextLong();
            this.trxId = trxId;
        }

        public long getFlowId() {
            return flowId;
        }

        public boolean hasTrxId() {
            return trxId != null;
        }

        /**
         * This is lazy. The first read with no trxId adopts flowId, so afterwards hasTrxId()
         * returns true, e.g. flowId 42 gives trxId 42.
         */
        public long getTrxId() {
            if (trxId == null) {
                trxId = flowId;
            }
            return trxId;
        }

        /**
         * Setting is allowed once, or again with the same value. A different value throws. The
         * comparison unboxes the Long, so it compares values, not references.
         */
        public void setTrxId(long trxId) {
            if (this.trxId != null) {
                if (this.trxId != trxId) {
                    throw new IllegalStateException("TrxId already initialized");
                }
            }
            this.trxId = trxId;
        }

        /**
         * Identity is flowId only; trxId is ignored by both equals and hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Id id = (Id) o;
            return flowId == id.flowId;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits the same way as Long.hashCode.
            return (int) (flowId ^ (flowId >>> 32));
        }

        @Override
        public String toString() {
            // An unset trxId prints as "null".
            return String.format("{flowId=%d, trxId=%d}", flowId, trxId);
        }
    }

    public enum UnlockType {
        ON_COMMIT,
        EXPLICIT
    }

    public static void lock(Flow.UnlockType unlockType, long timeout, String lockId) throws SuspendExecution, TimeoutException {
        Locker.lock(unlockType, timeout, lockId);
    }

    public static String lockAny(Flow.UnlockType unlockType, long timeout, String... lockIds) throws SuspendExecution, TimeoutException {
        return Locker.lock(unlockType, timeout, lockIds);
    }

    public static void unlock(String lockId) throws SuspendExecution {
        Locker.unlock(lockId);
    }

    /**
     * This is the low level suspend method: the given handler is set on the current suspension
     * and the flow is suspended until it gets resumed.
     */
    public static void suspend(SuspendHandler suspendHandler) throws SuspendExecution {
        // Passing RuntimeException.class declares no checked exception to callers.
        suspend0(suspendHandler, RuntimeException.class);
    }

    /**
     * This is the low level suspend method: the given handler is set on the current suspension
     * and the flow is suspended until it gets resumed.
     */
    public static <E extends Exception> void suspend(SuspendHandler suspendHandler, Class<E> declaredExceptionClass)
            throws SuspendExecution, E {

        suspend0(suspendHandler, declaredExceptionClass);
    }

    private static <E extends Exception> void suspend0(SuspendHandler suspendHandler, Class<E> declaredExceptionClass)
            throws SuspendExecution, E {
        // The suspension is fetched before suspending. The same reference is then used after
        // resume, even if the flow is running on another thread.
        SuspensionImpl suspension = SuspensionImpl.getCurrent();
        // The handler must be set before Continuation.suspend, since nothing after that line runs
        // until the flow is resumed.
        suspension.setSuspendHandler(suspendHandler);
        Continuation.suspend();
        // After resume, this may throw an exception typed as declaredExceptionClass instead of
        // returning normally.
        suspension.throwExceptionOnResume(declaredExceptionClass);
    }

}

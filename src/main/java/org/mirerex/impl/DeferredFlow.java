package org.mirerex.impl;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.function.Consumer;

import org.mirerex.AppStateItem;
import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendExecution;
import org.mirerex.Suspension;
import org.mirerex.impl.continuation.ContinuationStack;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.util.BatchAction;
import org.mirerex.util.Flake;
import org.mirerex.util.SystemTime;

/**
 * A delayed flow resumption or a deferred flow start, kept as application state.
 * Keeps track of the time at which it is due. Its handler passes this item
 * to the scheduler queue.
 */
public class DeferredFlow implements AppStateItem, Instrumented {
    private final boolean explicitKey;
    final Object key;
    final long ts;
    final Suspension delaySuspension;
    final String startClassName;
    final Object startArg;
    final Long startTrxId;

    private DeferredFlow(Object key, long delay, Suspension delaySuspension,
                         Class<? extends Flow> startClass, Object startArg,
                         Long startTrxId) {
        // An item without a key gets a generated Flake id, so it cannot collide with other items.
        // Only an explicit key can be canceled or shown in toString.
        this.explicitKey = key != null;
        this.key = explicitKey ? key : Flake.staticNextLong();
        // ts is an absolute time: with the clock at 1000 and a delay of 500, ts is 1500.
        this.ts = SystemTime.getMilliseconds() + delay;
        this.delaySuspension = delaySuspension;
        this.startClassName = startClass != null ? startClass.getName() : null;
        this.startArg = startArg;
        this.startTrxId = startTrxId;
    }

    /**
     * Registers a new DeferredFlow item.
     */
    public static <T> void start(Object key, long delay, Class<? extends Flow<T>> flowClass, T message, Long trxId) {
        // The scheduler request is made only when the context applies this handler. Until then,
        // cancel with the same key in this context can stop it.
        ProcessingContext.getCurrent().addHandler(
                new DeferredFlow(key, delay, null, flowClass, message, trxId).new HandlerImpl());
    }

    /**
     * Cancels the delayed DeferredFlow with the specified key.
     */
    public static void cancel(Object key) throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        CancelSuspendHandler handler = null;

        // when restoring, the handler stays null and the flow resumes at the suspend call
        if (stack == null || !stack.restore || stack.popInt() != 0) {
            // A start or delay with this key that is still pending in this context is canceled in
            // place, without suspending.
            for (HandlerImpl existing : ProcessingContext.getCurrent()
                    .getPostFlowHandlers(HandlerImpl.class)) {
                if (existing.cancel(key)) {
                    return;
                }
            }
            handler = new CancelSuspendHandler(key);
        }

        Flow.suspend(handler);
        // The pushed marker must be the value the matching popInt reads back on restore. Changing
        // it, or the order in which it is pushed, breaks resumption.
        if (stack != null && stack.suspend) {
            // put dummy data to the stack that represents current state
            // so we can distinguish case when flow was suspended by this
            // method but now restored
            stack.pushInt(0);
        }
    }

    /**
     * Suspends current flow, creating a delay suspension.
     */
    public static void delay(long delay) throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        DelaySuspendHandler handler = null;

        // when restoring, the handler stays null and the flow resumes at the suspend call
        if (stack == null || !stack.restore || stack.popInt() != 0) {
            // A delay of zero or less returns at once without suspending. This is checked only on
            // the first pass, never on restore.
            if (delay <= 0) {
                return;
            }
            handler = new DelaySuspendHandler(null, delay);
        }

        Flow.suspend(handler);
        if (stack != null && stack.suspend) {
            // put dummy data to the stack that represents current state
            // so we can distinguish case when flow was suspended by this
            // method but now restored after the delay expired
            stack.pushInt(0);
        }
    }

    /**
     * Suspends current flow, marking it with the specified key, for the
     * requested time period.
     */
    public static void delay(long delay, Object key) throws Flow.CanceledException, SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        DelaySuspendHandler handler = null;
        Class exceptionClass = null;

        // when restoring, the handler stays null and the flow resumes at the suspend call
        if (stack == null || !stack.restore || stack.popInt() != 0) {
            if (delay <= 0) {
                return;
            }
            handler = new DelaySuspendHandler(key, delay);
            // The CanceledException class is passed along only on the first pass. On restore it
            // stays null, like the handler.
            exceptionClass = Flow.CanceledException.class;
        }

        Flow.suspend(handler, exceptionClass);
        if (stack != null && stack.suspend) {
            // put dummy data to the stack that represents current state
            // so we can distinguish case when flow was suspended by this
            // method but now restored after the delay expired
            stack.pushInt(0);
        }
    }

    static ProcessingContext.Handler getDelayHandler(Object key, long delay, Suspension suspension) {
        return new DeferredFlow(key, delay, suspension, null, null, null)
                .new HandlerImpl();
    }

    static ProcessingContext.Handler getRemoveHandler(Object key) {
        // With no suspension and no start class, this item reports itself removed. Its handler
        // sends nothing to the scheduler but still emits a snapshot under the given key.
        return new DeferredFlow(key, 0, null, null, null, null)
                .new HandlerImpl();
    }

    @Override
    public boolean isApplicationStateItemRemoved() {
        return delaySuspension == null && startClassName == null;
    }

    @Override
    public Serializable getApplicationStateItemKey() {
        // Items with equal keys have equal KeyImpl values, so a start or delay and a later remove
        // share one state key. The key must be serializable for the snapshot to be written.
        return new KeyImpl(key);
    }

    /**
     * This works only for start items. For other items startClassName is null and Class.forName
     * throws.
     */
    Class<? extends Flow> getStartClass() throws ClassNotFoundException {
        //noinspection unchecked
        return (Class<? extends Flow>) Class.forName(startClassName);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (delaySuspension != null) {
            sb.append("Flow.delay(").append(delaySuspension);
        }
        if (startClassName != null) {
            sb.append("Flow.start(").append(startClassName);
        }
        sb.append(", ts: ").append(new Date(ts));
        if (explicitKey) {
            sb.append(", key: ").append(key);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Handler class associated with a specific deferred flow item.
     */
    private class HandlerImpl extends ProcessingContext.Handler {
        private boolean canceled;

        @Override
        public BatchAction apply() {
            // Canceled and removed items never reach the scheduler queue.
            if (canceled || DeferredFlow.this.isApplicationStateItemRemoved()) {
                return null;
            }

            MireRexImpl mireRex = MireRexImpl.getInstance();
            return BatchAction.putNow(mireRex.getSchedulerQueue(),
                    new FlowScheduler.Request(DeferredFlow.this));
        }

        @Override
        public void collectAppStateItems(Consumer<AppStateItem.Snapshot> consumer) throws IOException {
            // A canceled item emits no snapshot, so it is not saved as state.
            if (!canceled) {
                consumer.accept(new AppStateItem.Snapshot(DeferredFlow.this));
            }
        }

        private boolean cancel(Object key) {
            // Matching uses equals, so an Integer key never matches a stored Long key.
            if (DeferredFlow.this.key.equals(key)) {
                canceled = true;
                return true;
            }
            return false;
        }
    }

    private static class KeyImpl implements Serializable {
        private Object key;

        private KeyImpl(Object key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            // key is never null, because the constructor always supplies one, so equals and
            // hashCode cannot throw on it.
            return this == o ||
                    o != null && getClass() == o.getClass()
                            && key.equals(((KeyImpl) o).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}

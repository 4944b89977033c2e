/*
 * Routes protocol traffic to flows. Subclasses map each incoming message or incoming error, with
 * its correlation, to an InAction, and each outgoing message from a flow to an OutAction.
 * DispatchMap timeout handlers return a TimeoutAction. The three action families are closed
 * hierarchies, because their private constructors allow subclasses only inside the enclosing
 * class, and each family has a Multiple variant for returning several actions at once.
 */
package org.mirerex.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.mirerex.Flow;
import org.mirerex.Suspension;
import org.mirerex.impl.dispatch.CorrelationBase;
import org.mirerex.impl.dispatch.DispatcherBase;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;

public abstract class Dispatcher<I, O> extends DispatcherBase {
    public void setConfig(Config config) {}

    /**
     * Called for each incoming message. The returned action either starts a flow, resumes a
     * suspended one, sends a message, or returns a BindOnly carrying just a flow id.
     */
    public abstract InAction dispatchIn(I message, Correlation correlation);

    /**
     * Counterpart for an incoming error in place of a message, so errors are routed by correlation
     * just as messages are.
     */
    public abstract InAction dispatchIn(ProtocolException error, Correlation correlation);

    /**
     * Suspension may be null, so implementations handle both cases when choosing an OutAction.
     */
    public abstract OutAction dispatchOut(O message, Flow.Id flowId,
                                          @Nullable Suspension suspension);

    /**
     * Correlations made here get a Flake id and no front id and are marked outgoing in
     * CorrelationBase. Those from Correlation.Supplier carry a front id and no such mark.
     */
    protected Correlation newCorrelation() {
        final Correlation correlation = new Correlation(Flake.staticNextLong(), null);
        CorrelationBase.markOutgoing(correlation);
        return correlation;
    }

    /**
     * Only calls the base implementation. Redeclaring it here makes the protected method reachable
     * from other classes in this package.
     */
    @Override
    protected void logInnerMessage(@Nonnull Flow.Id flowId, Object outerMessage,
                                   Object innerMessage) {
        super.logInnerMessage(flowId, outerMessage, innerMessage);
    }

    /**
     * Result of dispatchIn; every variant names the flow it concerns through flowId.
     */
    public static abstract class InAction {
        private Flow.Id flowId;

        /**
         * The private constructor limits subclasses to the nested classes below.
         */
        private InAction(Flow.Id flowId) {
            this.flowId = flowId;
        }

        public Flow.Id getFlowId() {
            return flowId;
        }

        /**
         * Starts a new flow of flowClass under flowId with message as its input; only flowClass
         * and message go through requireNonNull.
         */
        public static class StartFlow extends InAction {
            private Class  flowClass;
            private Object message;

            public StartFlow(@Nonnull Flow.Id flowId, @Nonnull Class flowClass,
                             @Nonnull Object message) {
                super(flowId);
                this.flowClass = Objects.requireNonNull(flowClass);
                this.message = Objects.requireNonNull(message);
            }

            public Class getFlowClass() {
                return flowClass;
            }

            public Object getMessage() {
                return message;
            }
        }

        /**
         * Resumes a suspended flow, passing continueArg to it.
         */
        public static class ContinueFlow extends InAction {
            private Suspension suspension;
            private Object     continueArg;

            public ContinueFlow(@Nonnull Suspension suspension, @Nonnull Object continueArg) {
                // The flow id is read from the suspension, so a null suspension throws
                // NullPointerException here, before the requireNonNull below runs.
                super(suspension.getFlowId());
                this.suspension = Objects.requireNonNull(suspension);
                this.continueArg = Objects.requireNonNull(continueArg);
            }

            public Suspension getSuspension() {
                return suspension;
            }

            public Object getContinueArg() {
                return continueArg;
            }
        }

        /**
         * Sends message under correlation on behalf of the flow flowId.
         */
        public static class SendMessage extends InAction {
            private Correlation correlation;
            private Object      message;

            public SendMessage(@Nonnull Flow.Id flowId, @Nonnull Correlation correlation,
                               @Nonnull Object message) {
                super(flowId);
                this.correlation = Objects.requireNonNull(correlation);
                this.message = Objects.requireNonNull(message);
            }

            public Correlation getCorrelation() {
                return correlation;
            }

            public Object getMessage() {
                return message;
            }
        }

        /**
         * Carries only a flow id, with no message, correlation or resumption.
         */
        public static class BindOnly extends InAction {
            public BindOnly(@Nonnull Flow.Id flowId) {
                super(flowId);
            }
        }

        /**
         * Groups several actions under one flow id. The list starts empty, grows in add order, and
         * getActions returns the live list, not a copy.
         */
        public static class Multiple extends InAction {
            private List<InAction> actions;

            public Multiple(@Nonnull Flow.Id flowId) {
                super(flowId);
                actions = new ArrayList<>();
            }

            public void add(InAction action) {
                actions.add(action);
            }

            public List<InAction> getActions() {
                return actions;
            }
        }
    }

    /**
     * Result of dispatchOut; the base has no flow id, and of the variants only SendMessage stores
     * one.
     */
    public static abstract class OutAction {
        private OutAction() {}

        public static class SendMessage extends OutAction {
            private Flow.Id     flowId;
            private Correlation correlation;
            private Object      message;

            public SendMessage(@Nonnull Flow.Id flowId, @Nonnull Correlation correlation,
                               @Nonnull Object message) {
                // flowId is stored as given, while correlation and message are null-checked.
                this.flowId = flowId;
                this.correlation = Objects.requireNonNull(correlation);
                this.message = Objects.requireNonNull(message);
            }

            public Flow.Id getFlowId() {
                return flowId;
            }

            public Correlation getCorrelation() {
                return correlation;
            }

            public Object getMessage() {
                return message;
            }
        }

        /**
         * Holds only continueArg, which may be null since no check is made. It names no flow,
         * suspension or correlation.
         */
        public static class ContinueFlow extends OutAction {
            private Object continueArg;

            public ContinueFlow(Object continueArg) {
                this.continueArg = continueArg;
            }

            public Object getContinueArg() {
                return continueArg;
            }
        }

        /**
         * Same list behaviour as InAction.Multiple, but without a flow id of its own.
         */
        public static class Multiple extends OutAction {
            private List<OutAction> actions;

            public Multiple() {
                actions = new ArrayList<>();
            }

            public void add(OutAction action) {
                actions.add(action);
            }

            public List<OutAction> getActions() {
                return actions;
            }
        }
    }

    /**
     * Result of a DispatchMap timeout handler. The variants mirror InAction, each storing its own
     * ids, and every argument of the non-Multiple constructors is null-checked.
     */
    public static abstract class TimeoutAction {
        private TimeoutAction() {}

        public static class StartFlow extends TimeoutAction {
            private Flow.Id flowId;
            private Class   flowClass;
            private Object  message;

            public StartFlow(@Nonnull Flow.Id flowId, @Nonnull Class flowClass,
                             @Nonnull Object message) {
                this.flowId = Objects.requireNonNull(flowId);
                this.flowClass = Objects.requireNonNull(flowClass);
                this.message = Objects.requireNonNull(message);
            }

            public Flow.Id getFlowId() {
                return flowId;
            }

            public Class getFlowClass() {
                return flowClass;
            }

            public Object getMessage() {
                return message;
            }
        }

        /**
         * Unlike InAction.ContinueFlow, no flow id is stored; it stays reachable only through the
         * suspension.
         */
        public static class ContinueFlow extends TimeoutAction {
            private Suspension suspension;
            private Object     continueArg;

            public ContinueFlow(@Nonnull Suspension suspension, @Nonnull Object continueArg) {
                this.suspension = Objects.requireNonNull(suspension);
                this.continueArg = Objects.requireNonNull(continueArg);
            }

            public Suspension getSuspension() {
                return suspension;
            }

            public Object getContinueArg() {
                return continueArg;
            }
        }

        public static class SendMessage extends TimeoutAction {
            private Flow.Id     flowId;
            private Correlation correlation;
            private Object      message;

            public SendMessage(@Nonnull Flow.Id flowId, @Nonnull Correlation correlation,
                               @Nonnull Object message) {
                this.flowId = Objects.requireNonNull(flowId);
                this.correlation = Objects.requireNonNull(correlation);
                this.message = Objects.requireNonNull(message);
            }

            public Flow.Id getFlowId() {
                return flowId;
            }

            public Correlation getCorrelation() {
                return correlation;
            }

            public Object getMessage() {
                return message;
            }
        }

        /**
         * Timeout counterpart of Multiple; getActions returns the live list.
         */
        public static class Multiple extends TimeoutAction {
            private List<TimeoutAction> actions;

            public Multiple() {
                actions = new ArrayList<>();
            }

            public void add(TimeoutAction action) {
                actions.add(action);
            }

            public List<TimeoutAction> getActions() {
                return actions;
            }
        }
    }
}

/*
 * Declares the contract between the runtime and a transport. The runtime starts a connector with a
 * worker group and a source of fresh correlations, and gives it a Callback for incoming traffic.
 * Outgoing batches are pushed through send. Messages travel in MessageContext wrappers that pair
 * the payload with its Correlation and an expiry time, and batch methods take an array plus a
 * length that marks how many slots hold the batch.
 */
package org.mirerex.protocol;

import java.util.function.Supplier;

import org.mirerex.util.Config;
import org.mirerex.util.Expirable;
import org.mirerex.util.WorkerGroup;

public interface Connector<I, O> {
    void start(WorkerGroup workerGroup, Supplier<Correlation> correlationSupplier);

    void stopIncoming();

    boolean canStopOutgoing();

    void stop();

    void setCallback(Callback<I> callback);

    void setConfig(Config config);

    void send(MessageContext<O>[] messages, int length);

    interface Callback<M> {
        boolean receive(MessageContext<M>[] messages, int length) throws InterruptedException;

        void acknowledge(Correlation[] correlations, int length);

        void handle(ProtocolException[] errors, Correlation[] correlations, int length)
            throws InterruptedException;
    }

    class MessageContext<M> implements Expirable {
        private M message;
        private Correlation correlation;
        private long expiresAt;

        public MessageContext(M message, Correlation correlation, long expiresAt) {
            this.message = message;
            this.correlation = correlation;
            this.expiresAt = expiresAt;
        }

        public MessageContext(M message, Correlation correlation) {
            // Long.MAX_VALUE as the expiry means the context never expires in practice.
            this(message, correlation, Long.MAX_VALUE);
        }

        public M getMessage() {
            return message;
        }

        public Correlation getCorrelation() {
            return correlation;
        }

        @Override public long getExpiresAt() {
            return expiresAt;
        }

        /**
         * Generic arrays cannot be created directly, so a raw MessageContext array is allocated
         * and cast unchecked.
         */
        public static <M> MessageContext<M>[] newArray(int size) {
            return (MessageContext<M>[])new MessageContext[size];
        }

        /**
         * The double cast through raw Class yields a Class typed with the generic parameter, which
         * a plain class literal cannot express.
         */
        public static <M> Class<MessageContext<M>> getParameterizedClass() {
            return (Class<MessageContext<M>>)(Class)MessageContext.class;
        }
    }
}

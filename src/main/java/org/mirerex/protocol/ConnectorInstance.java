/*
 * Defines the runtime-facing side of a connector. A consumer blocks in takeIncoming for batches of
 * Incoming records and hands replies back through putOutgoingNow as Outgoing records. Each
 * Incoming carries either a message or a ProtocolException, with its correlation, id and
 * timestamp. Each Outgoing carries a message, its correlation and a completion Callback that turns
 * an Event into a ProcessingContext.
 */
package org.mirerex.protocol;

import javax.annotation.Nonnull;

import org.mirerex.Event;
import org.mirerex.ProcessingContext;
import org.mirerex.util.Config;
import org.mirerex.util.WorkerGroup;

public interface ConnectorInstance<I, O> {
    /**
     * The result is declared non-null, so callers iterate it without a null check.
     */
    @Nonnull Incoming<I>[] takeIncoming() throws InterruptedException;

    void putOutgoingNow(Outgoing<O>[] outgoings);

    void start(WorkerGroup workerGroup);

    void setConfig(Config config);

    class Incoming<M> {
        private long    id;
        private Correlation correlation;
        private M             message;
        private ProtocolException error;
        private long timestamp;

        public Incoming(long id, Correlation correlation, M message, ProtocolException error,
                        long timestamp) {
            this.id = id;
            this.correlation = correlation;
            this.message = message;
            this.error = error;
            this.timestamp = timestamp;
        }

        public long getId() {
            return id;
        }

        public Correlation getCorrelation() {
            return correlation;
        }

        public M getMessage() {
            return message;
        }

        public ProtocolException getError() {
            return error;
        }

        /**
         * An Incoming counts as an error exactly when error is set, whatever message holds.
         */
        public boolean isError() {
            return error != null;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    class Outgoing<M> {
        /**
         * 15 * 1000 * 60 milliseconds is fifteen minutes.
         */
        private static final long LIFETIME = 15 * 1000 * 60;

        private long      id;
        private Correlation correlation;
        private M             message;
        private Callback      callback;
        private long          expiresAt;

        public Outgoing(long id, Correlation correlation, M message, Callback callback) {
            this.id = id;
            this.correlation = correlation;
            this.message = message;
            this.callback = callback;
            // The expiry is fixed from the wall clock at construction, so an Outgoing created at
            // time T expires at T + 900000 ms.
            expiresAt = System.currentTimeMillis() + LIFETIME;
        }

        public long getId() {
            return id;
        }

        public Correlation getCorrelation() {
            return correlation;
        }

        public M getMessage() {
            return message;
        }

        public Callback getCallback() {
            return callback;
        }

        public long getExpiresAt() {
            return expiresAt;
        }

        public interface Callback {
            ProcessingContext complete(Event event);
        }
    }
}

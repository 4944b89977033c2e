/*
 * Runs a pool of CPU workers that turn queued protocol messages into wire-ready form. Each worker
 * gets its own Builder from the protocol's supplier and repeatedly takes a batch from buildQueue.
 * It builds every message under a time limit and forwards the successes to sendQueue. Outgoing
 * messages that fail carry their error to dispatchQueue, while incoming failures are logged and
 * answered with the builder's error result. The config is shared through a volatile field set by
 * setConfig, and each worker passes a new one to its builder the next time it handles a message.
 */
package org.mirerex.impl.protocol;

import org.mirerex.Event;
import org.mirerex.protocol.BuildResult;
import org.mirerex.protocol.Builder;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Config;
import org.mirerex.util.CpuWorkerPool;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;

class BuildWorkerPool extends CpuWorkerPool {
    /**
     * Limit passed to callWithTimeout for each single build call.
     */
    private static final long EXECUTION_TIMEOUT = 10_000L;
    private Protocol<?, ?, ?, ?, ?> protocol;
    private BatchQueue<ProtocolMessage> buildQueue;
    private BatchQueue<ProtocolMessage> sendQueue;
    private BatchQueue<ProtocolMessage> dispatchQueue;
    /**
     * Volatile so workers see a config replaced by setConfig from another thread without locking.
     */
    private volatile Config config;

    BuildWorkerPool(WorkerGroup workerGroup, Protocol protocol, BatchQueue<ProtocolMessage> buildQueue, BatchQueue<ProtocolMessage> sendQueue,
                    BatchQueue<ProtocolMessage> dispatchQueue) {
        super(workerGroup, "BUILDER");
        this.protocol = protocol;
        this.buildQueue = buildQueue;
        this.sendQueue = sendQueue;
        this.dispatchQueue = dispatchQueue;
    }

    void setConfig(Config config) {
        this.config = config;
    }

    @Override
    protected Worker newWorker() throws Exception {
        return new BuildWorker(protocol.getBuilderSupplier().get());
    }

    private class BuildWorker extends Worker {
        private Builder builder;
        /**
         * Last config handed to this worker's builder, compared by reference to detect a
         * replacement.
         */
        private Config activeConfig;

        private BuildWorker(Builder builder) {
            this.builder = builder;
        }

        @Override
        public void run() throws InterruptedException {
            ProtocolMessage pms[] = buildQueue.take();
            // Both arrays are sized to the whole batch because, in the worst case, every message
            // lands in one of them; built and failed count the filled prefix.
            ProtocolMessage builtMessages[] = new ProtocolMessage[pms.length];
            ProtocolMessage failedMessages[] = new ProtocolMessage[pms.length];
            int built = 0, failed = 0;
            for (ProtocolMessage pm : pms) {
                Correlation c = pm.getCorrelation();
                Object requestContext = c.getRequestContext();
                try {
                    // Checked per message, so a config set mid-batch takes effect on the next
                    // message; while config is still null, the check is false and the null test
                    // below fails every message.
                    if (config != activeConfig) {
                        activeConfig = config;
                        builder.setConfig(activeConfig);
                    }
                    if (activeConfig == null) {
                        throw new IllegalStateException("Protocol is not configured: " + protocol.getClass().getName());
                    }
                    BuildResult br = callWithTimeout(() -> builder.build(pm.getMessage(), pm.getResource(), requestContext), EXECUTION_TIMEOUT);
                    pm.setText(br.getText());
                    pm.setBody(br.getBody());
                    pm.setConnectorMessage(br.getConnectorMessage());
                    pm.setRemoteAddress(br.getRemoteAddress());
                    builtMessages[built++] = pm;

                } catch (Throwable e) {
                    // Outgoing messages keep their error and go to dispatch, while incoming ones
                    // still get a built error reply so the requester receives an answer.
                    if (pm.getCorrelation().isOutgoing()) {
                        pm.setError(new ProtocolException(true, e), false);
                        failedMessages[failed++] = pm;
                    } else {
                        Event.log(new BuildFailedEvent(e), pm.getContext(), pm.getFlowId());
                        BuildResult br = builder.buildError(requestContext);
                        pm.setBody(br.getBody());
                        pm.setConnectorMessage(br.getConnectorMessage());
                        builtMessages[built++] = pm;
                    }
                }
            }
            // Only the first built or failed entries are queued, so the unused null slots are
            // ignored.
            sendQueue.putNow(builtMessages, built);
            dispatchQueue.putNow(failedMessages, failed);
        }
    }
}

/*
 * Runs parser workers that each take a batch from the parse queue, parse every message not already
 * in error, and put the whole batch on the dispatch queue. Each worker owns its own parser from
 * the protocol's supplier and picks up the config set through setConfig before parsing its next
 * message.
 */
package org.mirerex.impl.protocol;

import org.mirerex.protocol.ParseResult;
import org.mirerex.protocol.Parser;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Config;
import org.mirerex.util.CpuWorkerPool;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ParseWorkerPool extends CpuWorkerPool {
    /**
     * 10 * 1000 = 10000, the limit passed for each single parse call.
     */
    private static final int EXECUTION_TIMEOUT = 10 * 1000;
    private static final Logger log = LoggerFactory.getLogger(ParseWorkerPool.class);
    private Protocol<?, ?, ?, ?, ?> protocol;
    private BatchQueue<ProtocolMessage> parseQueue;
    private BatchQueue<ProtocolMessage> dispatchQueue;

    /**
     * Volatile so workers see a config set from another thread.
     */
    private volatile Config config;

    void setConfig(Config config) {
        this.config = config;
    }

    ParseWorkerPool(WorkerGroup workerGroup, Protocol protocol, BatchQueue<ProtocolMessage> parseQueue, BatchQueue<ProtocolMessage> dispatchQueue) {
        super(workerGroup, "PARSER");
        this.protocol = protocol;
        this.parseQueue = parseQueue;
        this.dispatchQueue = dispatchQueue;
    }

    @Override
    protected Worker newWorker() throws Exception {
        return new ParseWorker(protocol.getParserSupplier().get());
    }

    private class ParseWorker extends Worker {
        private Parser parser;
        private Config activeConfig;

        private ParseWorker(Parser parser) {
            this.parser = parser;
        }

        @Override
        public void run() throws InterruptedException {
            ProtocolMessage[] pms = parseQueue.take();
            for (ProtocolMessage pm : pms) {
                if (!pm.isError()) {
                    try {
                        // Comparison is by reference, so the parser is reconfigured only when a
                        // different Config object is set, not on every message.
                        if (config != activeConfig) {
                            activeConfig = config;
                            parser.setConfig(activeConfig);
                        }
                        // An unset config turns each message into an error instead of reaching the
                        // parser.
                        if (activeConfig == null) {
                            throw new IllegalStateException("Protocol is not configured: " + protocol.getClass().getName());
                        }
                        ParseResult parseResult = callWithTimeout(() -> parser.parse(pm.getConnectorMessage()), EXECUTION_TIMEOUT);
                        pm.setMessage(parseResult.getMessage());
                        pm.getCorrelation().setRequestContext(parseResult.getRequestContext());
                        pm.setRemoteAddress(parseResult.getRemoteAddress());
                        pm.setText(parseResult.getText());
                        pm.setBody(parseResult.getBody());
                    } catch (Throwable e) {
                        log.trace("Parser failed: " + parser.getClass().getName(), e);
                        // Only this message is marked failed and given its raw data; the rest of
                        // the batch still parses.
                        pm.setError(new ProtocolException(e), true);
                        pm.setBody(parser.getRawData(pm.getConnectorMessage()));
                    }
                }
            }
            // Errors included, the whole batch moves on in its original order.
            dispatchQueue.putNow(pms);
        }

    }
}

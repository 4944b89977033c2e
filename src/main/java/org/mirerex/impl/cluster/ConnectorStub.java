/*
 * Connects one protocol connector to the front's route worker. Connector callbacks push received
 * messages, acknowledgements and errors into three batch queues that the route worker drains.
 * Outgoing records released by the route worker go through sendBatcher into send, which parses
 * each payload back into the connector's message class and hands the batch to the connector. When
 * incoming is restrained, the connector is refused new messages while the incoming queue reports
 * overload.
 */
package org.mirerex.impl.cluster;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.proto.InterconnectProtocol;
import org.mirerex.proto.InterconnectProtocol.Outgoing;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Connector.MessageContext;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.ExpirableQueue;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.Pair;
import org.mirerex.util.RestrainQueue;
import org.mirerex.util.SizeListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectorStub {

    protected static final Logger log = LoggerFactory.getLogger(ConnectorStub.class);

    private Connector connector;
    private String protocolClass;
    private BatchQueue<MessageContext> incomingMessageQueue;
    private BatchQueue<Correlation> acknowledgeQueue;
    private BatchQueue<Pair<ProtocolException, Correlation>> errorQueue;
    private Batcher<Outgoing> sendBatcher;
    /**
     * Protobuf parser for the connector's outgoing message class, fixed at construction.
     */
    private Parser parser;

    ConnectorStub(Connector connector,
                  String protocolClass,
                  String connectorOutgoingMessageClass,
                  boolean restrainsIncoming,
                  MultiQueueWorker routeWorker) {
        this.connector = connector;
        connector.setCallback(new ConnectorCallback());
        this.protocolClass = protocolClass;
        // A restraining stub uses an expirable internal queue that can refuse input when
        // overloaded and is released by acknowledge counts from PERSISTED.
        incomingMessageQueue = restrainsIncoming ? new IncomingRestrainQueue(routeWorker) :
                new ArrayBatchQueue<>(MessageContext.class, routeWorker);
        acknowledgeQueue = new ArrayBatchQueue<>(Correlation.class, routeWorker);
        errorQueue = new ArrayBatchQueue<>(Pair.getParameterizedClass(), routeWorker);
        // Each queue is registered under the protocol name with a suffix, so one protocol yields
        // three names.
        routeWorker.registerMBean(protocolClass + ".IN", incomingMessageQueue);
        routeWorker.registerMBean(protocolClass + ".ACK", acknowledgeQueue);
        routeWorker.registerMBean(protocolClass + ".ERR", errorQueue);
        sendBatcher = new Batcher<>(this::send, Outgoing.class);
        try {
            // Reads the static PARSER field of the generated message class; any failure aborts
            // construction with IllegalStateException.
            parser = (Parser) Class.forName(connectorOutgoingMessageClass, false, ConnectorStub.class.getClassLoader())
                    .asSubclass(MessageLite.class).getField("PARSER").get(null);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to initialize parser", e);
        }
    }

    Connector getConnector() {
        return connector;
    }

    String getProtocolClass() {
        return protocolClass;
    }

    BatchQueue<MessageContext> getIncomingMessageQueue() {
        return incomingMessageQueue;
    }

    BatchQueue<Correlation> getAcknowledgeQueue() {
        return acknowledgeQueue;
    }

    BatchQueue<Pair<ProtocolException, Correlation>> getErrorQueue() {
        return errorQueue;
    }

    Batcher<Outgoing> getSendBatcher() {
        return sendBatcher;
    }

    /**
     * Only the first count entries are used, and the array passed to the connector has exactly
     * that length.
     */
    private void send(Outgoing[] array, int count) {
        MessageContext[] ret = new MessageContext[count];
        for (int i = 0; i < count; i++) {
            Outgoing out = array[i];
            try {
                InterconnectProtocol.Correlation sc = out.getCorrelation();
                // A missing payload or correlation becomes null, and the correlation's front id is
                // null when unset.
                ret[i] = new MessageContext<>(
                        out.hasData() ? parser.parseFrom(out.getData()) : null,
                        out.hasCorrelation() ? new Correlation(sc.getId(), sc.hasFrontId() ? sc.getFrontId() : null) : null,
                        out.getExpiresAt());
            } catch (InvalidProtocolBufferException e) {
                // A parse failure is logged and leaves that slot null, while the batch is still
                // passed with the full count.
                log.error("Unable to parse protobuf message", e);
            }
        }
        connector.send(ret, count);
    }

    private class ConnectorCallback implements Connector.Callback {

        @Override
        public boolean receive(MessageContext[] messages, int count) throws InterruptedException {
            // Returning false queues nothing; the connector is expected to act on the refusal
            // itself.
            if (incomingMessageQueue instanceof RestrainQueue && ((RestrainQueue) incomingMessageQueue).isOverloaded()) {
                return false;
            }
            incomingMessageQueue.putNow(messages, count);
            return true;
        }

        @Override
        public void acknowledge(Correlation[] correlations, int count) {
            acknowledgeQueue.putNow(correlations, count);
        }

        @Override
        public void handle(ProtocolException[] exceptions, Correlation[] correlations, int count) throws InterruptedException {
            // Exceptions and correlations are paired position by position for the first count
            // entries.
            errorQueue.putNow(Pair.wrapArrays(exceptions, correlations, count));
        }

    }

    /**
     * Its internal queue is an ExpirableQueue that shares the lock and size listener given by
     * RestrainQueue.
     */
    private static class IncomingRestrainQueue extends RestrainQueue<MessageContext> {

        private IncomingRestrainQueue(MultiQueueWorker multiQueueWorker) {
            super(multiQueueWorker);
        }

        @Override
        protected BatchQueue<MessageContext> newInternalQueue(ReentrantLock lock, SizeListener sizeListener) {
            return new ExpirableQueue<>(MessageContext.class, lock, sizeListener);
        }

    }

}

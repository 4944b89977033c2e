/*
 * Adapts a protocol Connector to the Participant contract. The constructor installs a callback
 * that turns every received message or protocol error into a Message and pushes the batch onto the
 * queue given to start. send wraps one message in a single-element batch for the connector.
 * Message definitions for each direction are created reflectively from the two configured classes.
 */
package org.mirerex.test;

import java.util.function.Supplier;

import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantImpl<I, O> extends Participant {
    private static final Logger log = LoggerFactory.getLogger(ParticipantImpl.class);

    private Connector connector;
    private Class<? extends MessageDef> incomingMessageDefClass;
    private Class<? extends MessageDef> outgoingMessageDefClass;
    private BatchQueue<Message> incomingMessageQueue;
    private Supplier failMessageSupplier;
    private boolean syncClient;

    public ParticipantImpl(Class<? extends MessageDef<I, ?>> incomingMessageDefClass,
                           Class<? extends MessageDef<?, O>> outgoingMessageDefClass,
                           Supplier<O> failMessageSupplier,
                           boolean syncClient) {
        // Without an explicit connector, a FlowTestsRunner.SimpleTestConnector is used.
        this(new FlowTestsRunner.SimpleTestConnector(), incomingMessageDefClass, outgoingMessageDefClass, failMessageSupplier, syncClient);
    }

    public ParticipantImpl(Connector<I, O> connector,
                           Class<? extends MessageDef<I, ?>> incomingMessageDefClass,
                           Class<? extends MessageDef<?, O>> outgoingMessageDefClass,
                           Supplier<O> failMessageSupplier,
                           boolean syncClient) {
        this.connector = connector;
        this.incomingMessageDefClass = incomingMessageDefClass;
        this.outgoingMessageDefClass = outgoingMessageDefClass;
        this.failMessageSupplier = failMessageSupplier;
        this.syncClient = syncClient;
        // The callback is registered at construction but writes to incomingMessageQueue, which is
        // set only in start, so the connector must not deliver anything before start is called.
        connector.setCallback(new ConnectorCallbackImpl<>());
    }

    @Override
    public MessageDef newMessageDef(boolean incoming) {
        try {
            // Requires accessible no-argument constructors; the direction flag selects which class
            // is created.
            return incoming ? incomingMessageDefClass.newInstance() : outgoingMessageDefClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new UnexpectedException(e);
        }
    }

    @Override
    public void send(Object message, Correlation correlation) {
        // The connector API is batch-based; a one-element array with count 1 sends exactly this
        // message.
        Connector.MessageContext<Object>[] messageContexts = Connector.MessageContext.newArray(1);
        messageContexts[0] = new Connector.MessageContext<>(message, correlation);
        connector.send(messageContexts, 1);
    }

    @Override
    public void start(WorkerGroup workerGroup, BatchQueue<Message> incomingMessageQueue) {
        this.incomingMessageQueue = incomingMessageQueue;
        // The child WorkerGroup is named after the participant; the Correlation.Supplier is built
        // with a null argument.
        connector.start(new WorkerGroup(workerGroup, name), new Correlation.Supplier(null));
    }

    @Override
    public void stop() {
        connector.stop();
    }

    @Override
    public void fail(Correlation correlation) {
        // A null supplier, or a supplier that returns null, makes fail a no-op; otherwise the fail
        // message is sent under the failed exchange's correlation.
        Object message = failMessageSupplier == null ? null : failMessageSupplier.get();
        if (message != null) {
            send(message, correlation);
        }
    }

    @Override
    public boolean isSyncClient() {
        return syncClient;
    }

    public Connector getConnector() {
        return connector;
    }

    private class ConnectorCallbackImpl<I> implements Connector.Callback<I> {
        @Override
        public boolean receive(Connector.MessageContext<I>[] messages, int count) throws InterruptedException {
            Message[] testMessages = new Message[count];
            for (int i = 0; i < count; i++) {
                Connector.MessageContext<I> message = messages[i];
                testMessages[i] = new Message(ParticipantImpl.this, message.getMessage(), null, message.getCorrelation(), System.currentTimeMillis());
            }
            incomingMessageQueue.putNow(testMessages, count);
            return true;
        }

        @Override
        public void acknowledge(Correlation[] correlations, int count) {
        }

        @Override
        public void handle(ProtocolException[] errors, Correlation[] correlations, int count) throws InterruptedException {
            Message[] testMessages = new Message[count];
            for (int i = 0; i < count; i++) {
                ProtocolException error = errors[i];
                testMessages[i] = new Message(ParticipantImpl.this, null, error, correlations[i], System.currentTimeMillis());
                log.debug("Protocol error", error);
            }
            incomingMessageQueue.putNow(testMessages, count);
        }
    }
}

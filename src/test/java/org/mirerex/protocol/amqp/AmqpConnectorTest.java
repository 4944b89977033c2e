/*
 * Runs AmqpConnector against a live broker in both directions. A message sent through the
 * connector must reach a queue the test binds to the outgoing exchange, and a message the test
 * publishes to the incoming exchange must come back through the callback. A separate peer
 * connection plays the other side. Setup configures and starts the connector before each test;
 * teardown stops its workers and waits until the connector's incoming queue is gone before closing
 * the peer.
 */
package org.mirerex.protocol.amqp;

import com.google.protobuf.ByteString;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mirerex.proto.AmqpConnectorProtocol.Message;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.QueueCallback;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.WorkerGroup;

/** Needs the RabbitMQ broker that .ci/run starts on localhost:5672 (user guest) */
public class AmqpConnectorTest {
    /**
     * Each exchange name carries a Flake.staticNextLong value, which keeps this instance's
     * exchanges apart from those of instances that drew other values.
     */
    private final String outgoing = "mirerex-test-out-" + Flake.staticNextLong();
    private final String incoming = "mirerex-test-in-" + Flake.staticNextLong();
    private final QueueCallback<Message> callback = new QueueCallback<>();
    private final AmqpConnector connector = new AmqpConnector();
    private final WorkerGroup workerGroup = new WorkerGroup("TestAmqpConnector");
    private Connection peer;

    @Before
    public void start() throws IOException {
        peer = new ConnectionFactory().newConnection();
        Config config = new Config();
        config.put("outgoingExchange", outgoing);
        config.put("incomingExchange", incoming);
        connector.setConfig(config);
        connector.setCallback(callback);
        connector.start(workerGroup, new Correlation.Supplier(null));
    }

    @After
    public void stop() throws Exception {
        workerGroup.stop();
        // stopped workers close the connector's connection, and the auto-delete queue goes with its consumer
        awaitIncomingQueue(false);
        peer.close();
    }

    @Test
    public void publishToOutgoingExchange() throws Exception {
        Channel channel = peer.createChannel();
        // The test declares the fanout exchange itself, non-durable and auto-delete. It binds a
        // server-named queue before sending so the published message has a destination.
        channel.exchangeDeclare(outgoing, "fanout", false, true, false, null);
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, outgoing, "");

        Correlation correlation = new Correlation(Flake.staticNextLong(), 0);
        Connector.MessageContext<Message>[] messages = Connector.MessageContext.newArray(1);
        messages[0] = new Connector.MessageContext<>(
            Message.newBuilder().setData(ByteString.copyFromUtf8("to the broker")).build(), correlation);
        connector.send(messages, 1);

        // The test first waits for the acknowledgement carrying the very correlation it sent, and
        // only then looks at the queue.
        Assert.assertEquals(correlation, callback.next(Correlation.class));
        GetResponse delivery;
        // basicGet with auto-acknowledge is retried every 50 ms for up to 10 s, because the
        // message may not be in the queue yet when the acknowledgement arrives.
        for (long end = System.currentTimeMillis() + 10000; (delivery = channel.basicGet(queue, true)) == null; Thread.sleep(50)) {
            Assert.assertTrue("nothing published", System.currentTimeMillis() < end);
        }
        Assert.assertEquals("to the broker", new String(delivery.getBody()));
    }

    @Test
    public void consumeFromIncomingExchange() throws Exception {
        // the connector's queue is named like the exchange; publish once it is bound
        awaitIncomingQueue(true);
        Channel channel = peer.createChannel();
        channel.basicPublish(incoming, "", null, "from the broker".getBytes());
        Assert.assertEquals("from the broker", callback.next(Message.class).getData().toStringUtf8());
    }

    private void awaitIncomingQueue(boolean exists) throws Exception {
        // Polls every 50 ms for up to 10 s until the queue's presence matches exists. Teardown
        // waits for false, the consume test for true.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            boolean found;
            try {
                peer.createChannel().queueDeclarePassive(incoming); // a missing queue closes the channel
                found = true;
            } catch (IOException e) {
                found = false;
            }
            if (found == exists) {
                return;
            }
            Assert.assertTrue("queue " + incoming + (exists ? " not declared" : " not deleted"), System.currentTimeMillis() < end);
        }
    }
}

/*
 * Bridges the connector interface to a RabbitMQ broker through two fanout exchanges named in
 * config. Messages queued by send are published by ProduceWorker to the outgoing exchange.
 * ConsumeWorker reads from a queue bound to the incoming exchange and hands each body to the
 * callback as a new Message. Both workers extend AmqpWorker, which opens a connection and channel
 * on first use and rebuilds them when setConfig installs a new Config object. Results go back to
 * the callback as batched acknowledgements or error pairs, and six shared atomic counters are
 * exposed over JMX.
 */
package org.mirerex.protocol.amqp;

import com.google.protobuf.ByteString;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.mirerex.proto.AmqpConnectorProtocol.Message;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.Config;
import org.mirerex.util.DateUtil;
import org.mirerex.util.MBean;
import org.mirerex.util.Pair;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpConnector implements Connector<Message, Message>, MBean {

    private static final Logger log = LoggerFactory.getLogger(AmqpConnector.class);

    /**
     * Volatile because setConfig may run on another thread while the workers compare this field by
     * reference in refreshConfig; only replacing the object triggers a reconnect, so changing an
     * existing Config in place is not noticed.
     */
    private volatile Config config;
    private Callback<Message> callback;
    /**
     * Filled by send and drained in batches by ProduceWorker; it is the only hand-off between
     * callers and the publishing thread.
     */
    private BatchQueue<MessageContext<Message>> produceQueue = new ArrayBatchQueue<>(MessageContext.getParameterizedClass());
    private ProduceWorker produceWorker;
    private ConsumeWorker consumeWorker;

    //Stats
    private AtomicLong producedMessages = new AtomicLong();
    private AtomicLong producedBytes = new AtomicLong();
    private AtomicLong producerErrors = new AtomicLong();
    private AtomicLong consumedMessages = new AtomicLong();
    private AtomicLong consumedBytes = new AtomicLong();
    private AtomicLong consumerErrors = new AtomicLong();

    @Override
    public void start(WorkerGroup workerGroup, Supplier<Correlation> correlationSupplier) {
        // Must be checked before ProduceWorker is built, because callback::acknowledge evaluates
        // callback at that moment and a null receiver throws there.
        if (callback == null)
            throw new IllegalStateException("Connector callback is not set");
        workerGroup.registerMBean(null, this);
        workerGroup.registerMBean("REQ", produceQueue);
        produceWorker = new ProduceWorker(workerGroup);
        produceWorker.start();
        consumeWorker = new ConsumeWorker(workerGroup);
        consumeWorker.start();
        log.info("AMQP connector started");
    }

    @Override
    public void stopIncoming() {
    }

    @Override
    public boolean canStopOutgoing() {
        return true;
    }

    @Override
    public void stop() {
        // Either worker may be null if start never ran; each is stopped on its own, so an
        // interrupt while waiting for the producer still lets the consumer be stopped.
        if (produceWorker != null)
            try {
                produceWorker.stop();
            } catch (InterruptedException e) {
                log.warn("Interrupted while waiting for ProduceWorker to stop");
            }
        if (consumeWorker != null)
            try {
                consumeWorker.stop();
            } catch (InterruptedException e) {
                log.warn("Interrupted while waiting for ConsumeWorker to stop");
            }
        log.info("AMQP connector stopped");
    }

    @Override
    public void setCallback(Callback<Message> callback) {
        this.callback = callback;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void send(MessageContext<Message>[] messages, int length) {
        // Only enqueues; publishing happens later on the ProduceWorker thread, and each message's
        // outcome reaches the callback as an acknowledgement or an error.
        produceQueue.putNow(messages, length);
    }

    @Override
    public String getMBeanObjectName(String name) {
        return "org.mirerex:type=AmqpConnector,name=" + name;
    }

    @Override
    public Object getMBeanObject() {
        // A new view on each call, but all views read the same counters, so the values are live
        // rather than a snapshot.
        return new Statistics();
    }

    /**
     * Each worker owns its own connection and channel; exchange is filled by refreshConfig from
     * the property whose name the subclass passes in.
     */
    private abstract class AmqpWorker extends Worker {

        private ConnectionFactory factory;
        private Connection connection;
        private Channel channel;
        private Config activeConfig;
        private String exchangePropertyName;
        protected String exchange;

        protected AmqpWorker(WorkerGroup workerGroup, String name, String exchangePropertyName) {
            super(workerGroup, name);
            this.exchangePropertyName = exchangePropertyName;
        }

        /**
         * Connects on first use or after closeChannel; factory and exchange come from
         * refreshConfig, which must have returned true at least once. The exchange is declared
         * fanout, non-durable, auto-delete and not internal.
         */
        protected Channel getChannel() throws IOException {
            if (channel == null) {
                connection = factory.newConnection();
                channel = connection.createChannel();
                channel.exchangeDeclare(exchange, "fanout", false, true, false, null);
            }
            return channel;
        }

        /**
         * Both fields are nulled even when closing fails, so the next getChannel opens a fresh
         * connection; close errors are only logged.
         */
        protected void closeChannel() {
            if (channel != null) {
                if (channel.isOpen())
                    try {
                        channel.close();
                    } catch (Exception e) {
                        log.warn("Failed to close channel: {}", e.getMessage());
                    }
                channel = null;
            }
            if (connection != null) {
                if (connection.isOpen())
                    try {
                        connection.close();
                    } catch (Exception e) {
                        log.warn("Failed to close connection: {}", e.getMessage());
                    }
                connection = null;
            }
        }

        @Override
        protected void onStop() {
            closeChannel();
        }

        /**
         * Returns true only when setConfig has installed a different Config object since the last
         * call, after rebuilding the factory; callers then close the channel so the new settings
         * apply. Each key has its own default, e.g. a config with only host set connects to port
         * 5672 as guest on virtual host /.
         */
        protected boolean refreshConfig() {
            if (AmqpConnector.this.config != activeConfig) {
                activeConfig = AmqpConnector.this.config;
                factory = new ConnectionFactory();
                factory.setHost(activeConfig.getString("host", "localhost"));
                factory.setPort(activeConfig.getInteger("port", 5672));
                factory.setUsername(activeConfig.getString("username", "guest"));
                factory.setPassword(activeConfig.getString("password", "guest"));
                factory.setVirtualHost(activeConfig.getString("virtualHost", "/"));
                factory.setConnectionTimeout(activeConfig.getInteger("connectionTimeout", 30000));
                // No default is given here, so the exchange name has to be configured under
                // outgoingExchange or incomingExchange.
                exchange = activeConfig.getString(exchangePropertyName);
                return true;
            }
            return false;
        }

    }

    private class ProduceWorker extends AmqpWorker {

        private BatcherEx<Correlation, Void, InterruptedException> acknowledgeBatcher;
        private BatcherEx<Pair<ProtocolException, Correlation>, Void, InterruptedException> handleBatcher;
        /**
         * Text of the last logged error; consecutive failures with the same message are logged
         * once, and a successful publish resets it.
         */
        private String prevError;

        private ProduceWorker(WorkerGroup workerGroup) {
            super(workerGroup, ProduceWorker.class.getSimpleName(), "outgoingExchange");
            // callback::acknowledge captures the callback set at this point, while handle reads
            // the field on each call.
            acknowledgeBatcher = new BatcherEx<>(callback::acknowledge, Correlation.class);
            handleBatcher = new BatcherEx<>(this::handle, Pair.getParameterizedClass());
        }

        @Override
        protected void run() throws Exception {
            // An empty array means nothing arrived in the wait bounded by DateUtil.delay(100), and
            // the call returns without touching the broker.
            MessageContext<Message>[] contexts = produceQueue.take(DateUtil.delay(100));
            if (contexts.length == 0)
                return;
            // Checked only when there is work, so a new config takes effect with the next
            // non-empty batch.
            if (refreshConfig())
                closeChannel();
            for (MessageContext<Message> context : contexts)
                try {
                    byte[] body = context.getMessage().getData().toByteArray();
                    // Calling getChannel per message means a failure on one message makes the next
                    // one reconnect instead of failing the rest of the batch with it.
                    getChannel().basicPublish(exchange, "", null, body);
                    acknowledgeBatcher.add(context.getCorrelation());
                    producedMessages.incrementAndGet();
                    producedBytes.addAndGet(body.length);
                    prevError = null;
                } catch (Exception e) {
                    String message = String.valueOf(e.getMessage());
                    if (!message.equals(prevError)) {
                        log.error("Produce failed", e);
                        prevError = message;
                    }
                    // The failed message is not retried here; it is reported through handleBatcher
                    // with its correlation.
                    closeChannel();
                    handleBatcher.add(new Pair<>(new ProtocolException(e), context.getCorrelation()));
                    producerErrors.incrementAndGet();
                }
            // Processed only after the loop, so the results collected for the whole batch are
            // handed on together.
            acknowledgeBatcher.process();
            handleBatcher.process();
        }

        /**
         * Splits the pairs into parallel arrays of the same length for callback.handle, e.g. three
         * failures give errors[0..2] and correlations[0..2] with matching indexes.
         */
        private void handle(Pair<ProtocolException, Correlation>[] pairs, int length) throws InterruptedException {
            ProtocolException[] errors = new ProtocolException[length];
            Correlation[] correlations = new Correlation[length];
            Pair.unwrapArrays(pairs, errors, correlations, length);
            callback.handle(errors, correlations, length);
        }

    }

    private class ConsumeWorker extends AmqpWorker {

        private QueueingConsumer consumer;
        /**
         * Each received message gets a fresh correlation from this supplier.
         */
        private Supplier<Correlation> correlationSupplier = new Correlation.Supplier(null);
        private String prevError;

        private ConsumeWorker(WorkerGroup workerGroup) {
            super(workerGroup, ConsumeWorker.class.getSimpleName(), "incomingExchange");
        }

        @Override
        protected void run() throws Exception {
            if (getWorkerGroup().getStatus() != WorkerGroup.Status.ACTIVE) {
                // the client's blocking calls swallow the interrupt of a stop
                throw new InterruptedException();
            }
            // A new config invalidates both the channel and the consumer bound to it.
            if (refreshConfig()) {
                closeChannel();
                consumer = null;
            }
            try {
                // Waits up to 100 ms; a null delivery is a timeout, not an error, and still clears
                // prevError.
                QueueingConsumer.Delivery delivery = getConsumer().nextDelivery(100);
                if (delivery != null) {
                    byte[] body = delivery.getBody();
                    // Counted only after the callback returns; deliveries are auto-acknowledged,
                    // so a body whose callback fails is not redelivered by the broker.
                    receiveMessage(body);
                    consumedMessages.incrementAndGet();
                    consumedBytes.addAndGet(body.length);
                }
                prevError = null;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                String message = String.valueOf(e.getMessage());
                if (!message.equals(prevError)) {
                    log.error("Consume failed", e);
                    prevError = message;
                }
                closeChannel();
                consumer = null;
                consumerErrors.incrementAndGet();
                // Pauses before the next run reconnects, so an unreachable broker is retried about
                // once a second instead of in a tight loop.
                Thread.sleep(1000);
            }
        }

        /**
         * Declares a queue named after the exchange (non-durable, non-exclusive, auto-delete),
         * binds it with an empty key, which a fanout exchange ignores, and consumes with autoAck
         * true.
         */
        private QueueingConsumer getConsumer() throws IOException {
            if (consumer == null) {
                Channel channel = getChannel();
                String queue = exchange;
                channel.queueDeclare(queue, false, false, true, null);
                channel.queueBind(queue, exchange, "");
                consumer = new QueueingConsumer(channel);
                channel.basicConsume(queue, true, consumer);
            }
            return consumer;
        }

        /**
         * Wraps the raw body as the data of a new Message and delivers it as a one-element batch
         * with its own correlation.
         */
        private void receiveMessage(byte[] body) throws InterruptedException {
            Message message = Message.newBuilder()
                .setData(ByteString.copyFrom(body))
                .build();
            MessageContext<Message>[] contexts = MessageContext.newArray(1);
            contexts[0] = new MessageContext<>(message, correlationSupplier.get());
            callback.receive(contexts, 1);
        }

    }

    /**
     * Read-only JMX view whose getters each return one of the connector's counters.
     */
    private class Statistics implements StatisticsMBean {

        @Override
        public long getProducedMessages() {
            return producedMessages.get();
        }

        @Override
        public long getProducedBytes() {
            return producedBytes.get();
        }

        @Override
        public long getProducerErrors() {
            return producerErrors.get();
        }

        @Override
        public long getConsumedMessages() {
            return consumedMessages.get();
        }

        @Override
        public long getConsumedBytes() {
            return consumedBytes.get();
        }

        @Override
        public long getConsumerErrors() {
            return consumerErrors.get();
        }

    }

    public interface StatisticsMBean {

        long getProducedMessages();

        long getProducedBytes();

        long getProducerErrors();

        long getConsumedMessages();

        long getConsumedBytes();

        long getConsumerErrors();

    }

}

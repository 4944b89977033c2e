/*
 * Runs a non-blocking HTTP/1.1 server on one selector thread. It accepts sockets, reads raw
 * request bytes through per-connection state, passes each complete request to the callback in
 * batches, and writes back the responses that arrive through send. Each connection sits in one of
 * three insertion-ordered collections: reading, waiting (keyed by correlation) or writing. Its
 * key's interest ops match that collection. Every loop pass reapplies config, expires overdue
 * connections and selects with a timeout set by the nearest deadline. It then handles I/O events,
 * flushes the request batch and applies queued responses.
 */
package org.mirerex.protocol.http.server;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.proto.HttpServerConnectorProtocol.Request;
import org.mirerex.proto.HttpServerConnectorProtocol.Response;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.http.impl.ServerChannelState;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.Config;
import org.mirerex.util.MBean;
import org.mirerex.util.SystemTime;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http 1.1 connector.
 */
public class HttpServerConnector implements Connector<HttpServerConnectorProtocol.Request, HttpServerConnectorProtocol.Response>, MBean {
    /**
     * Accept backlog passed to bind, independent of connectionLimit.
     */
    private static final int MAX_PENDING_CONNECTIONS = 10000;
    /**
     * Upper bound on bytes taken from a socket per read event.
     */
    private static final int READ_BUFFER_CAPACITY = 8192;

    /**
     * Complete canned responses with Connection: close; they are always set with keepAlive false,
     * so the connection closes once one is fully written.
     */
    private static final byte[] BAD_REQUEST = error(400, "Bad Request");
    private static final byte[] INTERNAL_SERVER_ERROR = error(500, "Internal Server Error");
    private static final byte[] SERVICE_UNAVAILABLE = error(503, "Service Unavailable");
    private static final byte[] GATEWAY_TIMEOUT = error(504, "Gateway Timeout");

    private static final Logger log = LoggerFactory.getLogger(HttpServerConnector.class);

    /**
     * Volatile so the worker sees a replaced Config; refreshConfig compares references, so editing
     * the same Config object in place is never picked up.
     */
    private volatile Config config;

    private Callback<Request> callback;

    private ConnectorWorker worker;

    /**
     * Oldest activity sits at the head because channels are removed and re-added on activity;
     * handleTimeouts relies on this to stop at the first unexpired entry.
     */
    private Set<ServerChannelState> readingChannels = new LinkedHashSet<>();
    /**
     * Channels whose request went to the callback, found again by the correlation echoed on the
     * response.
     */
    private Map<Correlation, ServerChannelState> waitingChannels = new LinkedHashMap<>();
    private Set<ServerChannelState> writingChannels = new LinkedHashSet<>();

    /**
     * Collects request contexts during a loop pass; process() on the worker hands them to receive
     * in one call.
     */
    private BatcherEx<MessageContext<Request>, Void, InterruptedException> receiveBatcher;
    /**
     * Filled by send and drained by handleResponses on the worker loop.
     */
    private BatchQueue<MessageContext<Response>> responseQueue =
            new ArrayBatchQueue<>(MessageContext.getParameterizedClass(), false);

    private Supplier<Correlation> correlationSupplier;

    private volatile boolean stopIncoming;

    private AtomicLong acceptedConnections = new AtomicLong();
    private AtomicLong activeConnections = new AtomicLong();

    private AtomicLong messagesIn = new AtomicLong();
    private AtomicLong messagesOut = new AtomicLong();

    private AtomicLong bytesIn = new AtomicLong();
    private AtomicLong bytesOut = new AtomicLong();

    private AtomicLong parsingErrors = new AtomicLong();
    private AtomicLong networkErrors = new AtomicLong();

    private AtomicLong readTimeouts = new AtomicLong();
    private AtomicLong responseTimeouts = new AtomicLong();
    private AtomicLong writeTimeouts = new AtomicLong();

    private AtomicLong processedRequests = new AtomicLong();
    /**
     * Sum of milliseconds from a parsed request to its response being queued for writing; divided
     * by processedRequests it gives the mean.
     */
    private AtomicLong processingTime = new AtomicLong(); // in ms

    public HttpServerConnector() {
    }

    public HttpServerConnector(int port) {
        Config config =  getDefaultConfig();
        config.put("port", port);
        setConfig(config);
    }

    /**
     * Timeouts are milliseconds, e.g. a request still unanswered 120000 ms after it entered
     * waiting gets a 504.
     */
    public static Config getDefaultConfig() {
        Config config = new Config();
        config.put("port", 8080);
        config.put("connectionLimit", 10000);
        config.put("readTimeout", 30000);
        config.put("writeTimeout", 30000);
        config.put("responseTimeout", 120000);
        return config;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
        if (worker != null) {
            worker.selector.wakeup();
        }
    }

    @Override
    public void setCallback(Callback<Request> callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void start(WorkerGroup workerGroup, Supplier<Correlation> correlationSupplier) {
        this.correlationSupplier = correlationSupplier;
        if (callback == null)
            throw new IllegalStateException("Connector callback is not set");
        receiveBatcher = new BatcherEx<>(this::receive, MessageContext.getParameterizedClass());

        workerGroup.registerMBean(null, this);
        workerGroup.registerMBean("RES", responseQueue);

        worker = new ConnectorWorker(workerGroup);
        worker.start();
    }

    @Override
    public synchronized void stop() {
        try {
            worker.stop();
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for worker to stop");
        }
        try {
            worker.selector.close();
        } catch (IOException e) {
            log.error("Failed to close selector", e);
        }
    }

    @Override
    public synchronized void stopIncoming() {
        stopIncoming = true;
        worker.selector.wakeup();
    }

    @Override
    public boolean canStopOutgoing() {
        return waitingChannels.isEmpty();
    }

    @Override
    public void send(MessageContext<Response>[] messages, int count) {
        responseQueue.putNow(messages, count);
        worker.selector.wakeup();
    }

    /**
     * Runs on the worker inside receiveBatcher.process. If the callback refuses the batch, each
     * request's channel that is still waiting is answered 503 and switched to writing.
     */
    private void receive(MessageContext<Request>[] messages, int count) throws InterruptedException {
        boolean accepted = callback.receive(messages, count);
        if (!accepted) {
            for (int i = 0; i < count; i++) {
                ServerChannelState state = waitingChannels.remove(messages[i].getCorrelation());
                if (state != null) {
                    state.setResponse(SERVICE_UNAVAILABLE, false);
                    writingChannels.add(state);
                    state.getKey().interestOps(SelectionKey.OP_WRITE);
                }
            }
        }
    }

    @Override
    public String getMBeanObjectName(String name) {
        return "org.mirerex:type=HttpServerConnector,name=" + name;
    }

    @Override
    public Object getMBeanObject() {
        return new Statistics();
    }

    /**
     * Example: error(400, "Bad Request") gives body "<h1>400 Bad Request</h1>", 24 characters, so
     * Content-Length: 24; the text is ASCII, so characters equal bytes.
     */
    private static byte[] error(int status, String reason) {
        String body = String.format("<h1>%d %s</h1>", status, reason);
        return ("HTTP/1.1 " + status + " " + reason + "\r\n" +
                "Content-Type: text/html\r\n" +
                "Connection: close\r\n" +
                "Content-Length: " + body.length() + "\r\n" +
                "\r\n" + body).getBytes();
    }

    /**
     * Owns the selector and all channel I/O; each run call is one select iteration, and the
     * collections above are changed only from here.
     */
    private class ConnectorWorker extends Worker {
        /**
         * Last Config reference applied; refreshConfig compares it with config to detect a
         * replacement.
         */
        private Config activeConfig;
        private InetSocketAddress address;
        private int connectionLimit;
        private int readTimeout;
        private int writeTimeout;
        private int responseTimeout;

        private Selector selector;
        private ServerSocketChannel serverChannel;

        /**
         * One direct buffer shared by every connection; each read clears it, and state.read
         * consumes it before the next channel is read.
         */
        private ByteBuffer readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_CAPACITY);

        private ConnectorWorker(WorkerGroup workerGroup) {
            super(workerGroup, HttpServerConnector.class.getSimpleName());
            try {
                // Opened in the constructor so setConfig, send and stopIncoming can wake it before
                // onStart runs.
                selector = SelectorProvider.provider().openSelector();
            } catch (IOException e) {
                throw new RuntimeException("Failed to open selector", e);
            }
        }

        @Override
        protected void onStart() {
            // Config first, since openServerChannel binds to the address it derives.
            refreshConfig();
            openServerChannel();
        }

        @Override
        protected void onStop() {
            closeServerChannel();
            // a channel registered with a selector keeps its port until deregistered: close them all with the selector
            try {
                for (SelectionKey key : selector.keys()) {
                    key.channel().close();
                }
                selector.close();
            } catch (IOException | ClosedSelectorException e) {
                // ignore
            }
        }

        @Override
        public void run() {
            try {
                refreshConfig();

                // Checked every pass, so accept interest turned back on by close is cleared again
                // on the next pass.
                if (stopIncoming) {
                    SelectionKey sk = serverChannel.keyFor(selector);
                    if (sk.interestOps() != 0)
                        sk.interestOps(0);
                }

                // Milliseconds until the nearest deadline, at least 1, or Integer.MAX_VALUE when
                // nothing is pending, so select never gets 0 (block forever) or a negative value.
                long nextTimeout = handleTimeouts();
                selector.select(nextTimeout);

                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The selector never clears its selected set itself; a key left in it would be
                    // handled again next pass.
                    keys.remove();

                    // A key can be cancelled earlier in this same pass, e.g. by close during a
                    // timeout.
                    if (!key.isValid())
                        continue;

                    if (key.isAcceptable()) {
                        accept(key);
                    } else if (key.isReadable()) {
                        read(key);
                    } else if (key.isWritable()) {
                        write(key);
                    }
                }

                // Requests parsed this pass go to the callback first; then responses queued by
                // send are applied.
                receiveBatcher.process();
                handleResponses();
            } catch (ClosedSelectorException e) {
                // ignore after stop
            } catch (Exception e) {
                log.error("Unexpected error", e);
            }
        }

        private void refreshConfig() {
            // On the first call from onStart serverChannel is still null, so only a later port
            // change triggers a reopen.
            if (config != activeConfig) {
                activeConfig = config;

                Integer port = activeConfig.getInteger("port");
                if (port == null)
                    throw new IllegalStateException("Connector port is not configured");
                address = new InetSocketAddress(port);
                // Changing the port drops every open connection.
                if (serverChannel != null && serverChannel.socket().getLocalPort() != port)
                    reopenServerChannel();

                // These four keys must be present, as getDefaultConfig supplies; a null here fails
                // when unboxed into int.
                connectionLimit = activeConfig.getInteger("connectionLimit");
                readTimeout = activeConfig.getInteger("readTimeout");
                writeTimeout = activeConfig.getInteger("writeTimeout");
                responseTimeout = activeConfig.getInteger("responseTimeout");
            }
        }

        private void openServerChannel() {
            try {
                serverChannel = ServerSocketChannel.open();
                serverChannel.configureBlocking(false);
                serverChannel.bind(address, MAX_PENDING_CONNECTIONS);
                serverChannel.register(selector, SelectionKey.OP_ACCEPT);

                log.info("Accepting connections on port {}", address.getPort());
            } catch (IOException e) {
                throw new RuntimeException("Failed to open server socket channel on port " + address.getPort(), e);
            }
        }

        private void closeServerChannel() {
            if (serverChannel != null) {
                try {
                    serverChannel.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        /**
         * Closes and cancels every registered key, forgets all tracked channels and zeroes the
         * active count before binding the new address. Responses still due for the dropped
         * correlations then find no waiting channel and are ignored.
         */
        private void reopenServerChannel() {
            closeServerChannel();
            selector.keys().forEach(key -> {
                try {
                    key.channel().close();
                } catch (IOException e) {
                    // ignore
                }
                key.cancel();
            });
            readingChannels.clear();
            waitingChannels.clear();
            writingChannels.clear();
            activeConnections.set(0);

            openServerChannel();
        }

        /**
         * Drains every pending connection until accept returns null. Example: with connectionLimit
         * 2 and one active connection, the next accept brings the count to 2, clears accept
         * interest and returns; close turns it back on.
         */
        private void accept(SelectionKey key) throws IOException {
            ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
            for (SocketChannel channel = serverChannel.accept(); channel != null; channel = serverChannel.accept()) {
                acceptedConnections.incrementAndGet();

                channel.configureBlocking(false);
                // New channels start in reading with OP_READ; the state object rides on the key as
                // its attachment.
                SelectionKey sk = channel.register(selector, SelectionKey.OP_READ);

                ServerChannelState state = new ServerChannelState(sk, correlationSupplier);

                sk.attach(state);
                readingChannels.add(state);

                if (activeConnections.incrementAndGet() == connectionLimit) {
                    key.interestOps(0);
                    return;
                }
            }
        }

        /**
         * One read per readiness event; state.read returns a whole request or null when more bytes
         * are needed, and a ParseException answers 400.
         */
        private void read(SelectionKey key) throws IOException, InterruptedException {
            SocketChannel channel = (SocketChannel) key.channel();
            readBuffer.clear();

            int numRead;
            try {
                numRead = channel.read(readBuffer);
            } catch (IOException e) {
                networkErrors.incrementAndGet();
                close(key, true);
                return;
            }

            // -1 means the peer closed its side.
            if (numRead == -1) {
                close(key, true);
                return;
            }

            // After read, position equals the byte count just received.
            bytesIn.addAndGet(readBuffer.position());
            readBuffer.flip();

            ServerChannelState state = (ServerChannelState) key.attachment();
            byte[] bytes;
            try {
                bytes = state.read(readBuffer);
            } catch (ParseException e) {
                parsingErrors.incrementAndGet();
                state.setResponse(BAD_REQUEST, false);
                readingChannels.remove(state);
                writingChannels.add(state);
                state.getKey().interestOps(SelectionKey.OP_WRITE);
                return;
            }

            // Complete request: deadline is now + responseTimeout; interest ops 0 stop reads while
            // the callback works on it.
            if (bytes != null) {
                messagesIn.incrementAndGet();

                long now = SystemTime.getMilliseconds();
                state.setProcessingStartedAt(now);

                Request message = Request.newBuilder()
                        .setRemoteAddress(channel.socket().getInetAddress().getHostAddress())
                        .setData(ByteString.copyFrom(bytes))
                        .setTimestamp(now)
                        .build();

                Correlation correlation = state.getCorrelation();
                receiveBatcher.add(new MessageContext<>(message, correlation, now + responseTimeout));
                readingChannels.remove(state);
                waitingChannels.put(correlation, state);
                key.interestOps(0);
            } else {
                // Incomplete request: the refresh and move to the tail keep readingChannels
                // ordered oldest-first for handleTimeouts.
                state.updateTimestamp();
                readingChannels.remove(state);
                readingChannels.add(state);
            }
        }

        /**
         * Writes as much of the response as the socket accepts. When done, a keep-alive connection
         * is reset and returned to reading; otherwise it is closed.
         */
        private void write(SelectionKey key) throws IOException, InterruptedException {
            SocketChannel channel = (SocketChannel) key.channel();
            ServerChannelState state = (ServerChannelState) key.attachment();
            ByteBuffer writeBuffer = state.getResponseBuffer();

            try {
                bytesOut.addAndGet(channel.write(writeBuffer));
            } catch (IOException e) {
                networkErrors.incrementAndGet();
                close(key, true);
                return;
            }

            if (!writeBuffer.hasRemaining()) {
                messagesOut.incrementAndGet();

                if (state.getKeepAlive()) {
                    state.init();
                    key.interestOps(SelectionKey.OP_READ);
                    writingChannels.remove(state);
                    readingChannels.add(state);
                } else {
                    close(key, true);
                }
            } else {
                // Partial write: refresh and move to the tail so writingChannels stays ordered
                // oldest-first.
                state.updateTimestamp();
                writingChannels.remove(state);
                writingChannels.add(state);
            }
        }

        /**
         * Drains the queue until takeNow returns an empty array. A response with no data is
         * answered 500 with the connection closed.
         */
        private void handleResponses() {
            while (true) {
                @SuppressWarnings("unchecked")
                MessageContext<Response>[] responses = responseQueue.takeNow();
                if (responses.length == 0)
                    return;

                for (MessageContext<Response> response : responses) {
                    // Null when the channel already timed out, closed, was answered 503 or was
                    // dropped by a port change.
                    ServerChannelState state = waitingChannels.remove(response.getCorrelation());
                    if (state != null) {
                        Response message = response.getMessage();
                        if (message.hasData()) {
                            state.setResponse(message.getData().toByteArray(), message.getKeepAlive());
                        } else {
                            state.setResponse(INTERNAL_SERVER_ERROR, false);
                        }
                        writingChannels.add(state);
                        state.getKey().interestOps(SelectionKey.OP_WRITE);

                        processedRequests.incrementAndGet();
                        processingTime.addAndGet(SystemTime.getMilliseconds() - state.getProcessingStartedAt());
                    }
                }
            }
        }

        /**
         * removeState is false only from handleTimeouts, whose iterator has already removed the
         * entry. After the close, accept interest returns if the count falls below the limit and
         * accept was off.
         */
        private void close(SelectionKey key, boolean removeState) throws IOException {
            key.channel().close();
            key.cancel();

            if (removeState) {
                ServerChannelState state = (ServerChannelState) key.attachment();
                readingChannels.remove(state);
                waitingChannels.remove(state.getCorrelation());
                writingChannels.remove(state);
            }

            if (activeConnections.decrementAndGet() < connectionLimit) {
                SelectionKey sk = serverChannel.keyFor(selector);
                if (sk.interestOps() == 0)
                    sk.interestOps(SelectionKey.OP_ACCEPT);
            }
        }

        /**
         * Overdue waiting channels are answered 504, overdue reading and writing channels are
         * closed; the smallest remaining delay becomes the select timeout.
         */
        private long handleTimeouts() throws IOException {
            long readingDelay = handleTimeouts(readingChannels, readTimeout, readTimeouts, null);
            long waitingDelay = handleTimeouts(waitingChannels.values(), responseTimeout, responseTimeouts, GATEWAY_TIMEOUT);
            long writingDelay = handleTimeouts(writingChannels, writeTimeout, writeTimeouts, null);
            return Math.min(readingDelay, Math.min(waitingDelay, writingDelay));
        }

        /**
         * Scans from the head, expiring entries whose timestamp is at or before now - timeout, and
         * stops at the first newer one, since later entries are newer still.
         */
        private long handleTimeouts(Collection<ServerChannelState> states, long timeout, AtomicLong counter, byte[] response) throws IOException {
            long limit = SystemTime.getMilliseconds() - timeout;

            Iterator<ServerChannelState> iterator = states.iterator();
            while (iterator.hasNext()) {
                ServerChannelState state = iterator.next();
                if (state.getTimestamp() > limit) {
                    // Deadline rounded up to a 1024 ms boundary. Example: timestamp 10000, timeout
                    // 30000, now 20000: 41024 masked to 40960, so 20960 ms. The result is at least
                    // 1 because timestamp + timeout > now.
                    long coarseGrainedTs = (state.getTimestamp() + timeout + 1024) & 0xFFFFFC00; // 1 sec granularity
                    return coarseGrainedTs - SystemTime.getMilliseconds();
                }
                iterator.remove();

                if (response != null) {
                    state.setResponse(response, false);
                    writingChannels.add(state);
                    state.getKey().interestOps(SelectionKey.OP_WRITE);
                } else {
                    close(state.getKey(), false);
                }

                counter.incrementAndGet();
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Management interface; the Statistics implementation follows the standard MBean naming of
     * class name plus MBean.
     */
    public interface StatisticsMBean {
        long getAcceptedConnections();
        long getActiveConnections();

        long getChannelsReading();
        long getChannelsWriting();
        long getChannelsWaiting();

        long getMessagesIn();
        long getMessagesOut();

        long getBytesIn();
        long getBytesOut();

        long getParsingErrors();
        long getNetworkErrors();

        long getReadTimeouts();
        long getResponseTimeouts();
        long getWriteTimeouts();

        long getProcessedRequests();
        long getProcessingTime();
    }

    /**
     * Each getMBeanObject call returns a new instance, and each getter reads the live counter or
     * collection size at call time.
     */
    private class Statistics implements StatisticsMBean {
        @Override
        public long getAcceptedConnections() {
            return acceptedConnections.get();
        }
        @Override
        public long getActiveConnections() {
            return activeConnections.get();
        }
        @Override
        public long getChannelsReading() {
            return readingChannels.size();
        }
        @Override
        public long getChannelsWriting() {
            return writingChannels.size();
        }
        @Override
        public long getChannelsWaiting() {
            return waitingChannels.size();
        }
        @Override
        public long getMessagesIn() {
            return messagesIn.get();
        }
        @Override
        public long getMessagesOut() {
            return messagesOut.get();
        }
        @Override
        public long getBytesIn() {
            return bytesIn.get();
        }
        @Override
        public long getBytesOut() {
            return bytesOut.get();
        }
        @Override
        public long getParsingErrors() {
            return parsingErrors.get();
        }
        @Override
        public long getNetworkErrors() {
            return networkErrors.get();
        }
        @Override
        public long getReadTimeouts() {
            return readTimeouts.get();
        }
        @Override
        public long getResponseTimeouts() {
            return responseTimeouts.get();
        }
        @Override
        public long getWriteTimeouts() {
            return writeTimeouts.get();
        }
        @Override
        public long getProcessedRequests() {
            return processedRequests.get();
        }
        @Override
        public long getProcessingTime() {
            return processingTime.get();
        }
    }
}

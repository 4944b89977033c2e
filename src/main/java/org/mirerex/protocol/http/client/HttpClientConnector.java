/*
 * Sends HTTP requests over non-blocking sockets that a single selector loop drives, and reports
 * each response or failure to the callback. send() puts message contexts on a batch queue and
 * wakes the selector. Each worker pass refreshes timeouts, handles ready keys through connect,
 * write and read, then moves queued requests into per-resource-group queues and opens or reuses
 * connections up to each group's limit. It then closes idle pooled channels and fails requests
 * whose timeouts have run out. While a request is in flight, its ClientChannelState is attached to
 * the selection key and held in a connecting, writing or reading set used for timeouts. Responses
 * and errors collect in two batchers that are flushed to the callback at the end of each pass.
 */
package org.mirerex.protocol.http.client;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.net.ssl.SSLEngine;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.proto.HttpClientConnectorProtocol.Request;
import org.mirerex.proto.HttpClientConnectorProtocol.Response;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.http.impl.ClientChannelState;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.Config;
import org.mirerex.util.Pair;
import org.mirerex.util.SystemTime;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientConnector
        implements Connector<HttpClientConnectorProtocol.Response, HttpClientConnectorProtocol.Request> {
    /**
     * The value is 600000 ms (10 minutes). It is the longest a select may block, and also how long
     * a pooled channel queue may go without an add before cleanup closes it.
     */
    private static final int PERSISTENT_CHANNELS_CLEANUP_TIMEOUT = 10 * 60 * 1000;

    private static final Logger log = LoggerFactory.getLogger(HttpClientConnector.class);

    /**
     * Volatile because setConfig writes it while the worker thread reads it; refreshConfig detects
     * a change by comparing references.
     */
    private volatile Config config;
    private Callback<Response> callback;
    private ConnectorWorker worker;

    /**
     * Filled by send() from calling threads and drained only by the worker in processRequestQueue.
     */
    private BatchQueue<MessageContext<Request>>  requestQueue =
        new ArrayBatchQueue<>(MessageContext.getParameterizedClass(), false);

    /**
     * Collects complete responses on the worker thread; process() passes them to callback.receive.
     */
    private BatcherEx<MessageContext<Response>, Void, InterruptedException> receiveBatcher;

    /**
     * Collects failures paired with their request correlation; process() passes them through
     * handle().
     */
    private BatcherEx<Pair<ProtocolException, Correlation>, Void, InterruptedException> handleBatcher;

    private SSLEngineSupport sslEngineSupport = new SSLEngineSupport();

    /**
     * Insertion-ordered phase sets, one per timeout kind. handleTimeouts scans each set from its
     * oldest entry and stops at the first one that has not expired.
     */
    private Set<ClientChannelState> connectingChannels = new LinkedHashSet<>();
    private Set<ClientChannelState> writingChannels = new LinkedHashSet<>();
    private Set<ClientChannelState> readingChannels = new LinkedHashSet<>();

    private Statistics statistics;

    @Override
    public void setConfig(Config config) {
        this.config = config;

        // Waking the selector makes the worker start a new pass, so refreshConfig applies the new
        // timeouts without waiting for a select to end.
        if (worker != null) {
            worker.selector.wakeup();
        }
    }

    @Override
    public void setCallback(Callback<Response> callback) {
        this.callback = callback;
    }

    @Override
    public void start(WorkerGroup workerGroup, Supplier<Correlation> correlationSupplier) {
        // Both batchers and handle() call into the callback, so it must be set before start.
        if (callback == null) {
            throw new IllegalStateException("Connector callback is not set");
        }

        this.receiveBatcher = new BatcherEx<>(callback::receive, MessageContext.getParameterizedClass());
        this.handleBatcher = new BatcherEx<>(this::handle, Pair.getParameterizedClass());

        statistics = new Statistics(connectingChannels, writingChannels,
            readingChannels, workerGroup);
        workerGroup.registerMBean(null, statistics);
        workerGroup.registerMBean("REQ", requestQueue);

        worker = new ConnectorWorker(workerGroup);
        worker.start();
    }

    @Override
    public void stop() {
        try {
            // Closing the selector first makes a blocked select return, and the following
            // selectedKeys call throws ClosedSelectorException, which ends the current pass.
            worker.selector.close();
        } catch (IOException e) {
            log.error("Failed to close selector", e);
        }

        try {
            worker.stop();
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for worker to stop", e);
        }
    }

    @Override
    public void stopIncoming() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canStopOutgoing() {
        return true;
    }

    @Override
    public void send(MessageContext<Request>[] messages, int count) {
        // The wakeup matters because the worker may be blocked in select for up to 10 minutes; it
        // lets the new requests be picked up on the next pass.
        requestQueue.putNow(messages, count);
        worker.selector.wakeup();
    }

    /**
     * Splits the batched pairs into two parallel arrays of length count, because the callback
     * takes errors and correlations separately.
     */
    private void handle(Pair<ProtocolException, Correlation>[] pairs, int count) throws InterruptedException {
        ProtocolException[] errors = new ProtocolException[count];

        Correlation[] correlations = new Correlation[count];

        Pair.unwrapArrays(pairs, errors, correlations, count);

        callback.handle(errors, correlations, count);
    }

    /**
     * Owns the selector and all connection bookkeeping. Each call of run() performs one pass, and
     * the groups, pools and phase sets are touched only from here.
     */
    private class ConnectorWorker extends Worker {
        private Selector selector;
        private Map<String, GroupQueue> groupQueues = new HashMap<>();
        /**
         * The access-ordered map (third argument true) moves an entry to the end on get or
         * computeIfAbsent, so iteration starts at the least recently used key.
         */
        private Map<PersistentChannelKey, PersistentChannelQueue> persistentChannels =
            new LinkedHashMap<>(16, 0.75f, true);

        /**
         * The Config object whose timeouts are currently loaded.
         */
        private Config activeConfig;

        private int connectTimeout;
        private int writeTimeout;
        private int readTimeout;

        private ConnectorWorker(WorkerGroup workerGroup) {
            super(workerGroup, HttpClientConnector.class.getSimpleName());

            try {
                selector = SelectorProvider.provider().openSelector();
            } catch (IOException e) {
                throw new RuntimeException("Failed to open selector", e);
            }
        }

        @Override
        public void run() {
            try {
                refreshConfig();

                // Fails expired channels and returns the milliseconds until the next deadline, or
                // Integer.MAX_VALUE when nothing is pending. The select waits at most that long
                // and never more than 600000 ms.
                long nextTimeout = handleTimeouts();
                selector.select(Math.min(nextTimeout, PERSISTENT_CHANNELS_CLEANUP_TIMEOUT));

                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The selector never clears its selected-key set itself, so the key must be
                    // removed here or it would be seen again on the next pass.
                    keys.remove();

                    // A key cancelled earlier in this loop, for example by close() after another
                    // failure, may still be in the set.
                    if (!key.isValid()) {
                        continue;
                    }

                    ClientChannelState state = (ClientChannelState) key.attachment();

                    try {
                        // Only one phase is handled per key per pass, and each phase registers
                        // exactly one interest op, so the branch order does not hide events.
                        if (key.isConnectable()) {
                            connect(key);
                        } else if (key.isWritable()) {
                            write(key);
                        } else if (key.isReadable()) {
                            read(key);
                        }
                    } catch (ParseException e) {
                        handleException(key, e);
                        statistics.incrementMetric(ResourceGroupStatistics.MetricType.PARSING_ERROR,
                            state.getResourceGroup());
                    } catch (IOException e) {
                        handleException(key, e);
                        statistics.incrementMetric(ResourceGroupStatistics.MetricType.NETWORK_ERROR,
                            state.getResourceGroup());
                    }
                }

                // Queued requests are handled after the I/O work, so connections freed in this
                // pass can be reused at once. The second handleTimeouts call fails anything that
                // expired during the pass; its delay is not needed here.
                processRequestQueue();
                initiateConnections();
                cleanupPersistentChannels();
                handleTimeouts();

                // Callbacks run once per pass on the worker thread, after all channel work is
                // done.
                receiveBatcher.process();
                handleBatcher.process();
            } catch (ClosedSelectorException e) {
                return;
            } catch (Exception e) {
                log.error("Unexpected error", e);
            }
        }

        @Override
        protected void onStop() {
            // Closes every registered channel, including idle pooled ones, before closing the
            // selector itself.
            try {
                for (SelectionKey key : selector.keys()) {
                    key.channel().close();
                }
                selector.close();
            } catch (IOException | ClosedSelectorException e) {
                // closed already by stop()
            }
        }

        private void refreshConfig() {
            // Compared by reference, so the timeouts are re-read only when a new Config object has
            // been set. They are used as milliseconds against SystemTime.
            if (config != activeConfig) {
                activeConfig = config;

                connectTimeout = activeConfig.getInteger(HttpClientProtocol.CONNECT_TIMEOUT);
                writeTimeout = activeConfig.getInteger(HttpClientProtocol.WRITE_TIMEOUT);
                readTimeout = activeConfig.getInteger(HttpClientProtocol.READ_TIMEOUT);
            }
        }

        private void processRequestQueue() {
            // Drains the batch queue until takeNow returns an empty array.
            while (true) {
                @SuppressWarnings("unchecked")
                MessageContext<Request>[] buffer = requestQueue.takeNow();
                if (buffer.length == 0) {
                    break;
                }

                for (MessageContext<Request> context : buffer) {
                    Request request = context.getMessage();
                    String group = request.getResourceGroup();

                    GroupQueue queue = groupQueues.computeIfAbsent(group, k -> new GroupQueue());
                    queue.add(context);

                    // The latest request overwrites its group's limit, so that value then applies
                    // to every request still waiting in the group.
                    queue.connectionLimit = request.getResourceGroupConnectionLimit();
                }
            }
        }

        private void initiateConnections() {
            for (GroupQueue queue : groupQueues.values()) {
                // Starts requests in FIFO order while the group has free slots. For example, with
                // limit 2 and two connections already in use, nothing starts until read() or
                // close() lowers connectionCount.
                while (!queue.isEmpty() && queue.connectionCount < queue.connectionLimit) {
                    MessageContext<Request> context = queue.poll();
                    Request request = context.getMessage();

                    // A pooled channel is still registered with interest 0 and its SSLEngine
                    // attached. It goes straight to the writing phase with that engine and skips
                    // connect, and the connection counters are left alone because the socket is
                    // already counted.
                    SocketChannel channel = reusePersistentChannel(request);
                    if (channel != null) {
                        SelectionKey key = channel.keyFor(selector);
                        key.interestOps(SelectionKey.OP_WRITE);

                        ClientChannelState state = new ClientChannelState(key, context, (SSLEngine) key.attachment());
                        key.attach(state);

                        writingChannels.add(state);
                        queue.connectionCount++;

                        continue;
                    }

                    try {
                        // If building the engine throws, channel is still null, so the catch block
                        // has no socket to close.
                        SSLEngine sslEngine = request.getSecure() ? sslEngineSupport.initSSLEngine(request) : null;

                        channel = SocketChannel.open();
                        channel.configureBlocking(false);
                        // In non-blocking mode the connect normally returns before completing;
                        // connect() finishes it once OP_CONNECT fires.
                        channel.connect(new InetSocketAddress(request.getHost(), request.getPort()));

                        SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);

                        ClientChannelState state = new ClientChannelState(key, context, sslEngine);
                        key.attach(state);

                        connectingChannels.add(state);
                        queue.connectionCount++;

                        statistics.initiatedConnections.incrementAndGet();
                        statistics.activeConnections.incrementAndGet();
                    } catch (Exception e) {
                        if (channel != null) {
                            try {
                                channel.close();
                            } catch (IOException ce) {
                                // ignore
                            }
                        }
                        handleBatcher.add(Pair.wrap(new ProtocolException(true, e),
                            context.getCorrelation()));
                    }
                }
            }
        }

        private void connect(SelectionKey key) throws IOException {
            SocketChannel channel = (SocketChannel) key.channel();
            // Throws IOException if the connection was refused or failed. run() reports that as a
            // network error.
            channel.finishConnect();

            key.interestOps(SelectionKey.OP_WRITE);

            ClientChannelState state = (ClientChannelState) key.attachment();

            connectingChannels.remove(state);
            writingChannels.add(state);

            // Resetting the timestamp makes the write timeout count from the moment the connection
            // is established.
            state.resetTimestamp();
        }

        private void write(SelectionKey key) throws IOException {
            SocketChannel channel = (SocketChannel) key.channel();
            ClientChannelState state = (ClientChannelState) key.attachment();

            // write() returns true once the whole request has gone out. Only then does the key
            // switch to OP_READ, and the read timeout starts counting from now.
            if (state.write(channel, statistics.bytesOut)) {
                statistics.incrementMetric(ResourceGroupStatistics.MetricType.MESSAGE_OUT, state.getResourceGroup());

                key.interestOps(SelectionKey.OP_READ);
                state.resetTimestamp();

                writingChannels.remove(state);
                readingChannels.add(state);
            } else {
                // The request is only partly written, so the state sets the key's interest ops
                // itself and the next event continues the write.
                state.interestOps();
            }
        }

        private void read(SelectionKey key) throws IOException, ParseException {
            SocketChannel channel = (SocketChannel) key.channel();
            ClientChannelState state = (ClientChannelState) key.attachment();

            // Returns null until a complete response has been parsed, so partial reads leave the
            // state in the reading set.
            byte[] data = state.read(channel, statistics.bytesIn);
            state.interestOps();

            if (data != null) {
                statistics.incrementMetric(ResourceGroupStatistics.MetricType.MESSAGE_IN, state.getResourceGroup());

                // Processing time is measured from getStartedAt() to the moment the response is
                // complete.
                long processingTime = SystemTime.getMilliseconds() - state.getStartedAt();
                statistics.addMetric(ResourceGroupStatistics.MetricType.PROCESSING_TIME, processingTime,
                    state.getResourceGroup());

                receiveBatcher.add(new MessageContext<>(
                    Response.newBuilder().setData(ByteString.copyFrom(data)).build(),
                    state.getCorrelation()));

                readingChannels.remove(state);

                // To keep the connection alive, its interest is set to 0 so the selector ignores
                // it, and the bare SSLEngine (possibly null) replaces the state as the attachment.
                // That is how close() recognises a pooled channel. The group slot is released here
                // because close() will not see a state later; activeConnections stays unchanged
                // since the socket remains open.
                if (state.getKeepAlive() && channel.isConnected()) {
                    key.interestOps(0);
                    key.attach(state.getSslEngine());
                    keepPersistentChannel(state.getRequest(), channel);

                    groupQueues.get(state.getResourceGroup()).connectionCount--;
                } else {
                    close(key);
                }
            }
        }

        /**
         * Closes the socket, cancels the key and lowers activeConnections. Only an in-flight
         * channel, whose attachment is a ClientChannelState, also releases its group's slot.
         */
        private void close(SelectionKey key) {
            try {
                key.channel().close();
            } catch (IOException e) {
                // ignore
            }

            key.cancel();

            statistics.activeConnections.decrementAndGet();

            Object attachment = key.attachment();
            if (attachment instanceof ClientChannelState) {
                ClientChannelState state = (ClientChannelState) attachment;
                groupQueues.get(state.getResourceGroup()).connectionCount--;
            }
        }

        /**
         * Parks the channel in the pool for its request's endpoint. If the remote address is
         * unavailable, the channel is closed instead. Its attachment is already the SSLEngine, so
         * close() leaves the group count to read().
         */
        private void keepPersistentChannel(Request request, SocketChannel channel) {
            SocketAddress address;
            try {
                address = channel.getRemoteAddress();
            } catch (IOException e) {
                close(channel.keyFor(selector));
                return;
            }

            // code defense
            if (address == null) {
                close(channel.keyFor(selector));
                return;
            }

            PersistentChannelKey persistentChannelKey = new PersistentChannelKey(request);
            PersistentChannelQueue queue = persistentChannels.computeIfAbsent(persistentChannelKey,
                k -> new PersistentChannelQueue());

            queue.add(channel);
        }

        private SocketChannel reusePersistentChannel(Request request) {
            // The pooled channel queue is FIFO, so the channel parked longest is tried first. Dead
            // channels are closed and skipped, and an emptied queue stays in the map until cleanup
            // removes it.
            PersistentChannelQueue queue = persistentChannels.get(new PersistentChannelKey(request));
            if (queue == null) {
                return null;
            }

            while (!queue.isEmpty()) {
                SocketChannel channel = queue.poll();

                if (isAlive(channel)) {
                    return channel;
                }

                close(channel.keyFor(selector));
            }

            return null;
        }

        private boolean isAlive(SocketChannel channel) {
            try {
                // A non-blocking one-byte read returns 0 on an open, idle socket. A result of -1
                // (peer closed) or 1 (unexpected data) counts as dead, and the channel is then
                // closed.
                return channel.isConnected() && channel.read(ByteBuffer.allocate(1)) == 0;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Walks from the least recently used entry and stops at the first queue that has not
         * expired. For example, a queue whose last add was 11 minutes ago exceeds the 600000 ms
         * limit, so all its channels are closed and the entry is removed.
         */
        private void cleanupPersistentChannels() {
            Iterator<Map.Entry<PersistentChannelKey, PersistentChannelQueue>> iterator =
                persistentChannels.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<PersistentChannelKey, PersistentChannelQueue> entry = iterator.next();
                PersistentChannelQueue queue = entry.getValue();

                if (!queue.isExpired()) {
                    break;
                }

                for (SocketChannel channel : queue) {
                    close(channel.keyFor(selector));
                }

                iterator.remove();
            }
        }

        /**
         * Reports the failure with whether any data had been sent, closes the key, and drops the
         * state from its phase set. clearTimeout stops at the first set that contained it.
         */
        private void handleException(SelectionKey key, Exception e) {
            ClientChannelState state = (ClientChannelState) key.attachment();

            handleBatcher.add(Pair.wrap(new ProtocolException(state.beforeDataSent(), e),
                state.getCorrelation()));

            close(key);
            clearTimeout(state);
        }

        private boolean clearTimeout(ClientChannelState state) {
            return connectingChannels.remove(state) || writingChannels.remove(state) || readingChannels.remove(state);
        }

        /**
         * Returns the earliest of the three phase deadlines, or Integer.MAX_VALUE when all phase
         * sets are empty.
         */
        private long handleTimeouts() {
            long connectingDelay = handleTimeouts(connectingChannels, connectTimeout,
                ResourceGroupStatistics.MetricType.CONNECT_TIMEOUT, "Connection timeout");

            long writingDelay = handleTimeouts(writingChannels, writeTimeout,
                ResourceGroupStatistics.MetricType.WRITE_TIMEOUT, "Write timeout");

            long readingDelay = handleTimeouts(readingChannels, readTimeout,
                ResourceGroupStatistics.MetricType.READ_TIMEOUT, "Read timeout");

            return Math.min(connectingDelay, Math.min(writingDelay, readingDelay));
        }

        private long handleTimeouts(Set<ClientChannelState> states, int timeout,
                ResourceGroupStatistics.MetricType metricType, String message) {
            // A state has expired when its timestamp is at or before now minus the timeout. Each
            // expired state is removed, reported as a SocketTimeoutException, counted and closed.
            long limit = SystemTime.getMilliseconds() - timeout;
            Iterator<ClientChannelState> iterator = states.iterator();

            while (iterator.hasNext()) {
                ClientChannelState state = iterator.next();
                if (state.getTimestamp() > limit) {
                    // round the deadline up to a 1024 ms boundary
                    long coarseGrainedTs = (state.getTimestamp() + timeout + 1024) & ~1023;
                    // For example, with timestamp 10000 and timeout 5000, 16024 & ~1023 = 15360,
                    // so at now 12000 the delay is 3360. The result is always greater than zero
                    // because the boundary lies strictly after the deadline.
                    return coarseGrainedTs - SystemTime.getMilliseconds();
                }

                iterator.remove();

                handleBatcher.add(new Pair<>(
                    new ProtocolException(state.beforeDataSent(), new SocketTimeoutException(message)),
                    state.getCorrelation()));

                statistics.incrementMetric(metricType, state.getResourceGroup());
                close(state.getKey());
            }

            return Integer.MAX_VALUE;
        }
    }

    /**
     * Pooled connections are shared only between requests that match on security flag, host, port
     * and both certificate strings. The host must not be null, because equals and hashCode
     * dereference it.
     */
    private static class PersistentChannelKey {
        private boolean secure;
        private String host;
        private int port;
        private String sslServerCertificates;
        private String sslClientCertificate;

        private PersistentChannelKey(Request request) {
            secure = request.getSecure();
            host = request.getHost();
            port = request.getPort();
            sslServerCertificates = request.getSslServerCertificates();
            sslClientCertificate = request.getSslClientCertificate();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PersistentChannelKey that = (PersistentChannelKey) o;

            return secure == that.secure &&
                port == that.port &&
                host.equals(that.host) &&
                (sslServerCertificates != null ? sslServerCertificates.equals(that.sslServerCertificates) : that.sslServerCertificates == null) &&
                (sslClientCertificate != null ? sslClientCertificate.equals(that.sslClientCertificate) : that.sslClientCertificate == null);

        }

        @Override
        public int hashCode() {
            int result = (secure ? 1 : 0);
            result = 31 * result + host.hashCode();
            result = 31 * result + port;
            result = 31 * result + (sslServerCertificates != null ? sslServerCertificates.hashCode() : 0);
            result = 31 * result + (sslClientCertificate != null ? sslClientCertificate.hashCode() : 0);

            return result;
        }
    }

    /**
     * Holds the requests waiting in one resource group, together with its connection limit and the
     * number of connections currently in use.
     */
    private static class GroupQueue extends ArrayDeque<MessageContext<Request>> {
        private int connectionLimit;
        private int connectionCount;
    }

    /**
     * lastAddedAt is set at creation and on every add, but not when channels are polled.
     */
    private static class PersistentChannelQueue extends ArrayDeque<SocketChannel> {
        long lastAddedAt = SystemTime.getMilliseconds();

        @Override
        public boolean add(SocketChannel socketChannel) {
            lastAddedAt = SystemTime.getMilliseconds();
            return super.add(socketChannel);
        }

        public boolean isExpired() {
            // Expiry requires strictly more than 600000 ms since the last add.
            return SystemTime.getMilliseconds() - lastAddedAt > PERSISTENT_CHANNELS_CLEANUP_TIMEOUT;
        }
    }
}

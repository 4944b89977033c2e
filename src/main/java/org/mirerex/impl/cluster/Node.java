/*
 * Keeps one outgoing cluster link to a peer node. A connect worker dials the peer and exchanges
 * HELLO messages. After a good handshake, setupConnection starts a read worker and a write worker
 * on the same socket. The read worker parses length-delimited messages into the batched read
 * queue. The write worker drains the write queue and sends a keep-alive after 30 idle seconds. The
 * workers share the socket and the volatile connected flag: setupConnection sets it, and stopping
 * the read worker clears it. The write worker discards everything until the connection marker
 * object, placed here only in the read queue, shows up in the write queue.
 */
package org.mirerex.impl.cluster;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.mirerex.proto.InterconnectProtocol.Hello;
import org.mirerex.proto.InterconnectProtocol.MessageWrapper;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BBRInputStream;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.DateUtil;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.SystemTime;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class Node {
    private static final Logger log = LoggerFactory.getLogger(Node.class);

    private String name;
    /**
     * Only the read queue gets the MultiQueueWorker. Both queues are registered as MBeans in this
     * node's own child worker group, under READ and WRITE.
     */
    private ArrayBatchQueue<MessageWrapper> readQueue;
    private ArrayBatchQueue<MessageWrapper> writeQueue;
    private Batcher<MessageWrapper> writeBatcher;
    private WorkerGroup workerGroup;

    private Socket socket;
    private Worker connectWorker;
    private Worker readWorker;
    private Worker writeWorker;

    /**
     * Volatile because the read worker's thread clears it in onStop, while other threads read it
     * through isConnected and getWriteQueue.
     */
    private volatile boolean connected;

    protected Node(String name, MultiQueueWorker multiQueueWorker, WorkerGroup workerGroup) {
        this.name = name;
        this.workerGroup = new WorkerGroup(workerGroup, name);

        readQueue = new ArrayBatchQueue<>(MessageWrapper.class, multiQueueWorker);
        writeQueue = new ArrayBatchQueue<>(MessageWrapper.class);
        this.workerGroup.registerMBean("READ", readQueue);
        this.workerGroup.registerMBean("WRITE", writeQueue);
        // Batches collected here go to the write queue through putNow.
        writeBatcher = new Batcher<>(writeQueue::putNow, MessageWrapper.class);
    }

    BatchQueue<MessageWrapper> getReadQueue() {
        return readQueue;
    }

    BatchQueue<MessageWrapper> getWriteQueue() {
        // While disconnected, queued messages are dropped on every call, so stale writes are never
        // carried over into a later connection.
        if (!connected) {
            writeQueue.clear();
        }
        return writeQueue;
    }

    Batcher<MessageWrapper> getWriteBatcher() {
        return writeBatcher;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Expects a socket whose handshake has already passed. Workers from an earlier connection are
     * stopped and their socket closed first.
     */
    void setupConnection(Socket socket) throws InterruptedException, IOException {
        // stop previous connection
        if (readWorker != null && writeWorker != null) {
            readWorker.stop();
            writeWorker.stop();
            if (!this.socket.isClosed()) {
                log.warn("Closing previous connection from {}: {}", name, this.socket);
                try {
                    this.socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        this.socket = socket;
        connected = true;
        // Cleared again after connected is set, so nothing queued for an earlier link gets
        // through.
        writeQueue.clear();

        MessageWrapper marker = MessageWrapper.newBuilder()
                .setType(MessageWrapper.Type.CONNECTION_MARKER).build();
        // The same marker object is later compared by identity in WriteWorker. The write worker
        // sends nothing until this instance arrives in the write queue.
        readQueue.putNow(marker);
        // this.socket must be assigned before this point, because both worker constructors take
        // their streams from it.
        readWorker = new ReadWorker();
        writeWorker = new WriteWorker(marker);

        readWorker.start();
        writeWorker.start();
    }

    void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // ignore
        }
    }

    protected void connect(String configString, int ownIndex, int index, String host, int port, boolean front) {
        connectWorker = new ConnectWorker(configString, ownIndex, index, host, port, front);
        connectWorker.start();
    }

    private class ConnectWorker extends Worker {
        private String configString;
        private int ownIndex;
        private int index;
        private String host;
        private int port;
        private boolean front;

        /**
         * Last connect-failure text. A repeated identical failure is not logged again, so a peer
         * that stays down logs once, not once per retry.
         */
        private String prevConnectError;

        private ConnectWorker(String configString, int ownIndex, int index, String host, int port, boolean front) {
            super(Node.this.workerGroup);
            this.configString = configString;
            this.ownIndex = ownIndex;
            this.index = index;
            this.host = host;
            this.port = port;
            this.front = front;
        }

        @Override
        public void run() throws InterruptedException {
            // try-with-resources closes the socket when run returns, including after a finished
            // connection.
            try (Socket socket = new Socket()) {
                // The read timeout stays on the socket, so it covers both the handshake read and
                // later reads by ReadWorker.
                socket.setSoTimeout(ClusterBase.SO_TIMEOUT);
                socket.connect(new InetSocketAddress(host, port), ClusterBase.CONNECT_TIMEOUT);
                prevConnectError = null;

                if (handshake(socket)) {
                    setupConnection(socket);
                    // Blocks until the read worker ends, on EOF or an error. Then the writer is
                    // stopped so no thread uses the socket once it closes.
                    readWorker.join();
                    writeWorker.stop();
                } else {
                    socket.close();
                }
            } catch (ConnectException | SocketTimeoutException e) {
                // Concatenating with an empty string turns a null message into the text "null", so
                // the equals check below still works.
                String message = "" + e.getMessage();
                if (!message.equals(prevConnectError)) {
                    log.warn("Failed to connect to {}: {}", name, e.getMessage());
                    prevConnectError = message;
                }
            } catch (IOException e) {
                log.warn("Failed to connect to " + name, e);
            }

            // Waits one second before the next attempt, both after a failure and after a
            // connection ends.
            Thread.sleep(1000);
        }

        /**
         * Sends a HELLO that names this side as BACK with ownIndex, then reads exactly one reply.
         * The checks run in order, and only the first mismatch is logged. Any mismatch returns
         * false, and ConnectWorker closes the socket.
         */
        private boolean handshake(Socket socket) throws IOException, InterruptedException {
            SocketAddress remoteAddress = socket.getRemoteSocketAddress();

            MessageWrapper.newBuilder()
                    .setType(MessageWrapper.Type.HELLO)
                    .setHello(Hello.newBuilder()
                            .setSrcNodeType(Hello.NodeType.BACK)
                            .setSrcNodeIndex(ownIndex)
                            .setDstNodeType(front ? Hello.NodeType.FRONT : Hello.NodeType.BACK)
                            .setDstNodeIndex(index)
                            .setConfigString(configString)
                            .setSystemTime(SystemTime.getMilliseconds()))
                    .build()
                    .writeDelimitedTo(socket.getOutputStream());

            MessageWrapper wrapper = MessageWrapper.parseDelimitedFrom(socket.getInputStream());
            // Null means the stream ended before any message arrived.
            if (wrapper == null) {
                log.warn("Handshake with {} ({}) was aborted by peer", name, remoteAddress);
                return false;
            }

            if (wrapper.getType() != MessageWrapper.Type.HELLO) {
                log.warn("Unexpected message type '{}' received from {} ({})", wrapper.getType(), name, remoteAddress);
                return false;
            }

            Hello hello = wrapper.getHello();
            if (!hello.getConfigString().equals(configString)) {
                log.warn("Mismatching cluster configuration '{}' received from {} ({})",
                        hello.getConfigString(), name, remoteAddress);
            } else if (hello.getSrcNodeIndex() != index) {
                log.warn("Mismatching src node index '{}' received from {} ({})",
                        hello.getSrcNodeIndex() + 1, name, remoteAddress);
            } else if (hello.getDstNodeIndex() != ownIndex) {
                log.warn("Mismatching dst node index '{}' received from {} ({})",
                        hello.getDstNodeIndex() + 1, name, remoteAddress);
            } else if (hello.getDstNodeType() != Hello.NodeType.BACK) {
                log.warn("Invalid dst node type received from {} ({})", name, remoteAddress);
            } else if (front && hello.getSrcNodeType() != Hello.NodeType.FRONT
                    || !front && hello.getSrcNodeType() != Hello.NodeType.BACK) {
                log.warn("Invalid src node type received from {} ({})", name, remoteAddress);
            } else if (Math.abs(hello.getSystemTime() - SystemTime.getMilliseconds()) > ClusterBase.MAX_TIME_LAG) {
                log.warn("System time is not synchronized with {} ({})", name, remoteAddress);
            } else {
                log.info("Connection to {} established: {}", name, socket);
                return true;
            }

            return false;
        }
    }

    private abstract class SocketWorker extends Worker {

        protected SocketWorker() {
            super(Node.this.workerGroup);
        }

        @Override
        public boolean handleException(Throwable e) throws InterruptedException {
            log.warn("Error while communicating with " + name, e);
            try {
                socket.close();
            } catch (IOException e1) {
                // ignore
            }
            log.info("Connection with {} closed", name);
            return false;
        }
    }

    private class ReadWorker extends SocketWorker {
        private Batcher<MessageWrapper> batcher;
        private InputStream is;

        private ReadWorker() throws IOException {
            super();
            // Messages added to this batcher reach the read queue through putNow. The stream
            // receives batcher::process as a callback.
            batcher = new Batcher<>(readQueue::putNow, MessageWrapper.class);
            is = new BBRInputStream(socket.getInputStream(), batcher::process);
        }

        @Override
        public void run() throws IOException {
            // Each call reads a single message. A null return means end of stream and becomes an
            // EOFException, so handleException closes the socket and logs the closure.
            MessageWrapper message = MessageWrapper.parseDelimitedFrom(is);
            if (message == null) {
                throw new EOFException();
            }
            if (log.isTraceEnabled()) {
                log.trace("Read from {}:\n{}", name, toMaskedMessage(message));
            }
            // Keep-alives only keep the link busy, so they never reach the read queue.
            if (message.getType() != MessageWrapper.Type.KEEP_ALIVE) {
                batcher.add(message);
            }
        }

        @Override
        protected void onStop() {
            // Once reading stops, the link counts as down, and getWriteQueue starts discarding
            // queued messages.
            connected = false;
        }
    }

    private class WriteWorker extends SocketWorker {
        private OutputStream os;
        private MessageWrapper connectionMarker;
        /**
         * Starts false, so every message taken before the connection marker is dropped.
         */
        private boolean writeEnabled;
        private MessageWrapper[] keepAlive;

        private WriteWorker(MessageWrapper connectionMarker) throws IOException {
            super();
            this.connectionMarker = connectionMarker;
            os = socket.getOutputStream();
            // A one-element array, so an idle timeout can feed the same loop as a normal batch.
            keepAlive = new MessageWrapper[] {
                    MessageWrapper.newBuilder().setType(MessageWrapper.Type.KEEP_ALIVE).build()
            };
        }

        @Override
        public void run() throws InterruptedException, IOException {
            // Waits up to 30 seconds. An empty result sends one keep-alive, which is also dropped
            // while writeEnabled is still false.
            MessageWrapper[] messages = writeQueue.take(DateUtil.delay(30_000));
            if (messages.length == 0) {
                messages = keepAlive;
            }
            for (MessageWrapper message : messages) {
                if (writeEnabled) {
                    if (log.isTraceEnabled()) {
                        log.trace("Write to {}:\n{}", name, toMaskedMessage(message));
                    }
                    message.writeDelimitedTo(os);
                } else {
                    // Compared by identity, so only the exact marker object passed in enables
                    // writing. The marker itself is never written.
                    writeEnabled = message == connectionMarker;
                }
            }
        }
    }

    /**
     * Builds text for trace logging with INCOMING and OUTGOING data payloads and connector-setup
     * properties removed. Other message types are printed unchanged.
     */
    private static String toMaskedMessage(MessageWrapper message) {
        switch (message.getType()) {
            case INCOMING:
                message = message.toBuilder().setIncoming(message.getIncoming().toBuilder().clearData()).build();
                break;
            case OUTGOING:
                message = message.toBuilder().setOutgoing(message.getOutgoing().toBuilder().clearData()).build();
                break;
            case CONNECTOR_SETUP:
                message = message.toBuilder()
                        .setConnectorSetup(message.getConnectorSetup().toBuilder().clearProperty())
                        .build();
                break;
        }
        return message.toString();
    }
}

/*
 * Runs the front side of the cluster: it accepts sockets from back nodes, checks each HELLO, and
 * then moves traffic between protocol connectors and back nodes on one route worker thread.
 * Messages, acknowledgements and errors from connectors become Incoming records with ids and a
 * rising counter. They stay in unpersistedIncoming until a PERSISTED names them, and they are sent
 * only to subscribed back nodes. An Outgoing from a back node is acknowledged at once but reaches
 * its connector's send batcher only after a PERSISTED lists its id. The cluster configuration
 * string and this node's index are learned from the first accepted HELLO, and start must run
 * before stop.
 */
package org.mirerex.impl.cluster;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.mirerex.proto.InterconnectProtocol;
import org.mirerex.proto.InterconnectProtocol.ConnectorSetup;
import org.mirerex.proto.InterconnectProtocol.FrontHello;
import org.mirerex.proto.InterconnectProtocol.Hello;
import org.mirerex.proto.InterconnectProtocol.Incoming;
import org.mirerex.proto.InterconnectProtocol.MessageWrapper;
import org.mirerex.proto.InterconnectProtocol.Outgoing;
import org.mirerex.proto.InterconnectProtocol.OutgoingAck;
import org.mirerex.proto.InterconnectProtocol.Persisted;
import org.mirerex.proto.InterconnectProtocol.PersistedAck;
import org.mirerex.proto.InterconnectProtocol.Property;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Connector.MessageContext;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.Pair;
import org.mirerex.util.RestrainQueue;
import org.mirerex.util.SystemTime;
import org.mirerex.util.WorkerGroup;

public class ClusterFront extends ClusterBase {

    /**
     * Null until the first valid HELLO sets it; every later HELLO must carry the same string or
     * the connection is refused.
     */
    private String configString;
    /**
     * Zero-based index of this front, taken from the first HELLO's destination index; log lines
     * show it plus one.
     */
    private Integer ownIndex;
    /**
     * Keyed by zero-based back index; an entry is reused when the same back node reconnects.
     */
    private Map<Integer, BackNode> backNodes = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private RouteWorker routeWorker;
    private Properties config;
    /**
     * One stub per protocol class name, added by the route worker on CONNECTOR_SETUP and read by
     * stop and by the route loop.
     */
    private Map<String, ConnectorStub> connectorStubs = new ConcurrentHashMap<>();
    /**
     * Random upper bits with this node's index in the low 8 bits; see handshake.
     */
    private int frontId;
    /**
     * Null until the first PERSISTED arrives; while null, incoming records are only queued, and
     * FRONT_HELLO carries no unpersisted-index hint.
     */
    private Long lastSeenJournalRecordIndex;
    /**
     * Shared by messages, acknowledgements and errors; SUBSCRIBE_INCOMING compares against it to
     * decide what to resend.
     */
    private long incomingCounter;
    private Flake flake = Flake.newThreadLocalInstance();

    public ClusterFront(Properties config) {
        this.config = config;
    }

    @Override
    public void start() throws IOException {
        // Created before any connection is accepted because every BackNode built in handshake
        // passes routeWorker to its Node constructor.
        routeWorker = new RouteWorker();
        routeWorker.start();
        // A bad value such as "abc" is logged and the default port is kept rather than failing
        // start.
        int portNumber = DEFAULT_PORT;
        String portFromConfig = config.getProperty("cluster.front.port");
        if (portFromConfig != null) {
            try {
                portNumber = Integer.parseInt(portFromConfig);
            } catch (NumberFormatException e) {
                log.error("Invalid port number '{}' was specified. Use default port.", portFromConfig);
            }
        }
        serverSocket = new ServerSocket(portNumber);
        log.info("Front node started at {}", serverSocket.getLocalSocketAddress());
        acceptConnections(serverSocket);
    }

    @Override
    public void stop() throws InterruptedException, IOException {
        // The listening socket is closed first so no new back node can arrive; workerGroup.join is
        // last, so it waits only after nodes and connectors were told to stop.
        serverSocket.close();
        workerGroup.requestStop();
        backNodes.values().forEach(Node::close);
        for (ConnectorStub stub : connectorStubs.values()) {
            stub.getConnector().stop();
        }
        workerGroup.join();
    }

    @Override
    protected boolean handshake(Socket socket) throws IOException, InterruptedException {
        SocketAddress remoteAddress = socket.getRemoteSocketAddress();
        // A null result means the stream ended before any message, and the connection is refused.
        MessageWrapper wrapper = MessageWrapper.parseDelimitedFrom(socket.getInputStream());
        if (wrapper == null) {
            return false;
        }
        if (wrapper.getType() != MessageWrapper.Type.HELLO) {
            log.warn("Unexpected message type '{}' received from {}", wrapper.getType(), remoteAddress);
            return false;
        }
        Hello hello = wrapper.getHello();
        // Both this check and the index check below are skipped until the first accepted HELLO
        // fills in the value.
        if (configString != null && !hello.getConfigString().equals(configString)) {
            log.warn("Mismatching cluster configuration '{}' received from {}", hello.getConfigString(), remoteAddress);
            return false;
        }
        if (ownIndex != null && hello.getDstNodeIndex() != ownIndex) {
            log.warn("Mismatching dst node index '{}' received from {}", hello.getDstNodeIndex() + 1, remoteAddress);
            return false;
        }
        if (hello.getSrcNodeType() != Hello.NodeType.BACK) {
            log.warn("Invalid src node type received from {}", remoteAddress);
            return false;
        }
        if (hello.getDstNodeType() != Hello.NodeType.FRONT) {
            log.warn("Invalid dst node type received from {}", remoteAddress);
            return false;
        }
        // The clock difference is checked in both directions, so a back node running ahead is
        // refused just like one running behind.
        if (Math.abs(hello.getSystemTime() - SystemTime.getMilliseconds()) > MAX_TIME_LAG) {
            log.warn("System time is not synchronized with {}", remoteAddress);
            return false;
        }
        if (configString == null) {
            configString = hello.getConfigString();
            log.info("Cluster configuration: {}", configString);
        }
        if (ownIndex == null) {
            ownIndex = hello.getDstNodeIndex();
            // Clearing the low 8 bits and OR-ing in the index gives, for a random 0x12345678 and
            // ownIndex 2, frontId 0x12345602; the index stays intact only while it is below 256.
            frontId = (new SecureRandom().nextInt() & ~0xFF) | ownIndex;
            log.info("This node is Front{}, id = {}", ownIndex + 1, frontId);
        }
        int backIndex = hello.getSrcNodeIndex();
        log.info("Connection from Back{} accepted: {}", backIndex + 1, socket);
        // On a reconnect the existing BackNode is reused, and subscribed is reset so it gets no
        // live incoming traffic until it sends SUBSCRIBE_INCOMING again.
        BackNode backNode = backNodes.computeIfAbsent(backIndex, key -> new BackNode(key));
        backNode.subscribed = false;
        // The reply echoes the configuration and swaps source and destination roles; it is written
        // before setupConnection hands the socket to the node.
        MessageWrapper.newBuilder()
                .setType(MessageWrapper.Type.HELLO)
                .setHello(Hello.newBuilder()
                        .setConfigString(configString)
                        .setSrcNodeType(Hello.NodeType.FRONT)
                        .setSrcNodeIndex(ownIndex)
                        .setDstNodeType(Hello.NodeType.BACK)
                        .setDstNodeIndex(backIndex)
                        .setSystemTime(SystemTime.getMilliseconds()))
                .build()
                .writeDelimitedTo(socket.getOutputStream());
        backNode.setupConnection(socket);
        return true;
    }

    private class BackNode extends Node {

        /**
         * Volatile because handshake threads write it while the route worker reads it.
         */
        private volatile boolean subscribed;

        private BackNode(int index) {
            super("Back" + (index + 1), routeWorker, workerGroup);
        }

    }

    private class RouteWorker extends MultiQueueWorker {

        /**
         * Insertion order follows the counter, so resends after a subscription and the flush after
         * the first PERSISTED keep their original order; the RestrainQueue is null for
         * acknowledgements and errors.
         */
        private Map<Long, Pair<MessageWrapper, RestrainQueue>> unpersistedIncoming = new LinkedHashMap<>();
        /**
         * Insertion order lets removeExpiredOutgoing drop from the front.
         */
        private Map<Long, Outgoing> unpersistedOutgoing = new LinkedHashMap<>();

        private RouteWorker() {
            super(workerGroup);
        }

        @Override
        public void run() throws Exception {
            // Waits until a watched queue has data; false ends the worker.
            if (!awaitQueues()) {
                return;
            }
            for (ConnectorStub stub : connectorStubs.values()) {
                String protocolClass = stub.getProtocolClass();
                BatchQueue<MessageContext> incomingMessageQueue = stub.getIncomingMessageQueue();
                // Only a restraining queue is remembered per message, so a later PERSISTED can
                // return that capacity to it.
                RestrainQueue restrainQueue = incomingMessageQueue instanceof RestrainQueue ? (RestrainQueue) incomingMessageQueue : null;
                sendIncoming(buildMessages(incomingMessageQueue.takeNow(), protocolClass), restrainQueue);
                sendIncoming(buildAcknowledgements(stub.getAcknowledgeQueue().takeNow(), protocolClass), null);
                sendIncoming(buildErrors(stub.getErrorQueue().takeNow(), protocolClass), null);
            }
            // Back-node input is handled after all connector output for this round has been
            // queued.
            processOutgoing();
            removeExpiredOutgoing();
        }

        private Incoming[] buildMessages(MessageContext[] src, String protocolClass) throws IOException {
            if (src == null) {
                return null;
            }
            int count = src.length;
            Incoming[] dst = new Incoming[count];
            for (int i = 0; i < count; i++) {
                MessageContext context = src[i];
                // The connector's message is assumed to be a protobuf MessageLite and is stored as
                // its serialized bytes.
                MessageLite messageLite = (MessageLite) context.getMessage();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                messageLite.writeTo(baos);
                byte[] messageBytes = baos.toByteArray();
                // Every record gets a fresh id and the next counter value; with counter at 10,
                // three messages then two acknowledgements get counters 11 to 15.
                dst[i] = Incoming.newBuilder()
                        .setId(flake.nextLong())
                        .setCounter(++incomingCounter)
                        .setCorrelation(buildCorrelation(context.getCorrelation()))
                        .setProtocolClass(protocolClass)
                        .setData(ByteString.copyFrom(messageBytes))
                        .setExpiresAt(context.getExpiresAt())
                        .setTimestamp(System.currentTimeMillis())
                        .build();

            }
            return dst;
        }

        private Incoming[] buildAcknowledgements(Correlation[] src, String protocolClass) {
            if (src == null) {
                return null;
            }
            int count = src.length;
            Incoming[] dst = new Incoming[count];
            for (int i = 0; i < count; i++) {
                dst[i] = Incoming.newBuilder()
                        .setId(flake.nextLong())
                        .setCounter(++incomingCounter)
                        .setCorrelation(buildCorrelation(src[i]))
                        .setProtocolClass(protocolClass)
                        .setTimestamp(System.currentTimeMillis())
                        .build();
            }
            return dst;
        }

        private Incoming[] buildErrors(Pair<ProtocolException, Correlation>[] src, String protocolClass) throws IOException {
            if (src == null) {
                return null;
            }
            int count = src.length;
            Incoming[] dst = new Incoming[count];
            for (int i = 0; i < count; i++) {
                ProtocolException exception = src[i].getLeft();
                Correlation correlation = src[i].getRight();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The exception travels as Java-serialized bytes in the error field, not as
                // protobuf.
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(exception);
                byte[] exceptionBytes = baos.toByteArray();
                dst[i] = Incoming.newBuilder()
                        .setId(flake.nextLong())
                        .setCounter(++incomingCounter)
                        .setCorrelation(buildCorrelation(correlation))
                        .setProtocolClass(protocolClass)
                        .setError(ByteString.copyFrom(exceptionBytes))
                        .setTimestamp(System.currentTimeMillis())
                        .build();
            }
            return dst;
        }

        private void sendIncoming(Incoming[] messages, RestrainQueue restrainQueue) {
            if (messages == null) {
                return;
            }
            int count = messages.length;
            MessageWrapper[] wrappers = new MessageWrapper[count];
            for (int i = 0; i < count; i++) {
                Incoming message = messages[i];
                MessageWrapper wrapper = MessageWrapper.newBuilder()
                        .setType(MessageWrapper.Type.INCOMING)
                        .setIncoming(message)
                        .build();
                wrappers[i] = wrapper;
                // Recorded before any send, so a record is kept for later resend even when no back
                // node is subscribed.
                unpersistedIncoming.put(message.getId(), Pair.wrap(wrapper, restrainQueue));
            }
            // Before the first PERSISTED nothing goes out live; the PERSISTED handling flushes the
            // backlog instead.
            if (lastSeenJournalRecordIndex != null) {
                backNodes.values().stream().filter(b -> b.subscribed).forEach(b -> b.getWriteQueue().putNow(wrappers));
            }
        }

        private InterconnectProtocol.Correlation buildCorrelation(Correlation cor) {
            InterconnectProtocol.Correlation.Builder builder = InterconnectProtocol.Correlation.newBuilder()
                    .setId(cor.getId());
            // The front id is copied only when the correlation has one, leaving the protobuf field
            // unset otherwise.
            if (cor.getFrontId() != null) {
                builder.setFrontId(cor.getFrontId());
            }
            return builder.build();
        }

        private void processOutgoing() throws Exception {
            for (BackNode node : backNodes.values()) {
                MessageWrapper[] wrappers = node.getReadQueue().takeNow();
                // Batchers are flushed only after a node delivered something, once all of that
                // node's messages have been handled, so acknowledgements and sends go out in
                // batches.
                if (wrappers.length > 0) {
                    for (MessageWrapper wrapper : wrappers) {
                        processOutgoingMessage(wrapper, node);
                    }
                    for (ConnectorStub stub : connectorStubs.values()) {
                        stub.getSendBatcher().process();
                    }
                    node.getWriteBatcher().process();
                }
            }
        }

        private void processOutgoingMessage(MessageWrapper message, BackNode backNode) throws Exception {
            switch (message.getType()) {
                // The marker is echoed back, followed by a FRONT_HELLO; the unpersisted index is
                // set only when a journal index is known and something incoming or outgoing is
                // still pending.
                case CONNECTION_MARKER:
                    backNode.getWriteQueue().putNow(message);
                    FrontHello.Builder builder = FrontHello.newBuilder()
                            .setFrontId(frontId);
                    if (lastSeenJournalRecordIndex != null && (!unpersistedIncoming.isEmpty() || !unpersistedOutgoing.isEmpty())) {
                        builder.setUnpersistedMessagesAfterJournalIndex(lastSeenJournalRecordIndex);
                    }
                    backNode.getWriteQueue().putNow(MessageWrapper.newBuilder()
                            .setType(MessageWrapper.Type.FRONT_HELLO)
                            .setFrontHello(builder)
                            .build());
                    break;
                case CONNECTOR_SETUP:
                    ConnectorSetup setup = message.getConnectorSetup();
                    String protocolClassName = setup.getProtocolClass();
                    ConnectorStub stub = connectorStubs.get(protocolClassName);
                    // A known protocol only gets its configuration replaced; the running connector
                    // is neither recreated nor restarted.
                    if (stub != null) {
                        stub.getConnector().setConfig(readConfig(setup));
                        return;
                    }
                    // Loaded by name without initialization and built with its no-argument
                    // constructor; configuration is applied before the stub and start.
                    Connector connector = Class.forName(setup.getConnectorClass(), false, ClusterFront.class.getClassLoader())
                            .asSubclass(Connector.class).newInstance();
                    connector.setConfig(readConfig(setup));
                    stub = new ConnectorStub(connector, protocolClassName, setup.getConnectorOutgoingMessageClass(), setup.getRestrainsIncoming(), routeWorker);
                    connectorStubs.put(protocolClassName, stub);
                    // The connector runs in a child worker group named after its protocol, and its
                    // correlations carry this front's id.
                    connector.start(new WorkerGroup(workerGroup, protocolClassName),
                            new Correlation.Supplier(frontId));
                    break;
                case SUBSCRIBE_INCOMING:
                    // Only records newer than the node's last seen counter are resent: with last
                    // seen 7 and pending counters 6, 8 and 9, records 8 and 9 go out; subscribed
                    // is set afterwards so new records also flow live.
                    long lastSeenCounter = message.getSubscribeIncoming().getLastSeenCounter();
                    for (Pair<MessageWrapper, RestrainQueue> pair : unpersistedIncoming.values()) {
                        MessageWrapper wrapper = pair.getLeft();
                        if (wrapper.getIncoming().getCounter() > lastSeenCounter) {
                            backNode.getWriteBatcher().add(wrapper);
                        }
                    }
                    backNode.subscribed = true;
                    break;
                case OUTGOING:
                    Outgoing outgoing = message.getOutgoing();
                    // Kept until a PERSISTED lists the id; the OUTGOING_ACK only confirms receipt.
                    unpersistedOutgoing.put(outgoing.getId(), outgoing);
                    backNode.getWriteBatcher().add(MessageWrapper.newBuilder()
                            .setType(MessageWrapper.Type.OUTGOING_ACK)
                            .setOutgoingAck(OutgoingAck.newBuilder().setId(outgoing.getId()))
                            .build());
                    break;
                case PERSISTED:
                    Persisted persisted = message.getPersisted();
                    // On the first PERSISTED, every back node gets the ack, and subscribed ones
                    // also get all pending incoming records, which stay pending; no incoming ids
                    // are removed in this branch.
                    if (lastSeenJournalRecordIndex == null) {
                        // Just after front start
                        MessageWrapper[] messages = new MessageWrapper[unpersistedIncoming.size()];
                        Iterator<Pair<MessageWrapper, RestrainQueue>> it = unpersistedIncoming.values().iterator();
                        for (int i = 0; i < messages.length; i++) {
                            messages[i] = it.next().getLeft();
                        }
                        MessageWrapper persistedAck = MessageWrapper.newBuilder()
                                .setType(MessageWrapper.Type.PERSISTED_ACK)
                                .setPersistedAck(PersistedAck.newBuilder().setJournalRecordIndex(persisted.getJournalRecordIndex()))
                                .build();
                        backNodes.values().forEach(target -> {
                            target.getWriteQueue().putNow(persistedAck);
                            if (target.subscribed) {
                                target.getWriteQueue().putNow(messages);
                            }
                        });
                    } else {
                        // Not just after front start
                        List<Long> removedIncomingIdList = new ArrayList<>();
                        // Only a newer journal index removes records; a repeat of the same index
                        // from another back node yields an ack with no incoming ids.
                        if (lastSeenJournalRecordIndex < persisted.getJournalRecordIndex()) {
                            // It is possible to receive this message from different back nodes
                            HashMultiset<RestrainQueue> multiset = HashMultiset.create();
                            // The multiset counts records per restrain queue so each queue is
                            // acknowledged once: ids A and B from queue Q plus an acknowledgement
                            // record give Q.acknowledge(2).
                            for (long incomingId : persisted.getIncomingIdList()) {
                                Pair<MessageWrapper, RestrainQueue> pair = unpersistedIncoming.remove(incomingId);
                                if (pair != null) {
                                    RestrainQueue restrainQueue = pair.getRight();
                                    if (restrainQueue != null) {
                                        multiset.add(restrainQueue);
                                    }
                                    // Only ids actually found are echoed, so ids removed earlier
                                    // do not appear in the ack.
                                    removedIncomingIdList.add(incomingId);
                                }
                            }
                            for (Multiset.Entry<RestrainQueue> entry : multiset.entrySet()) {
                                entry.getElement().acknowledge(entry.getCount());
                            }
                        }
                        MessageWrapper persistedAck = MessageWrapper.newBuilder()
                                .setType(MessageWrapper.Type.PERSISTED_ACK)
                                .setPersistedAck(PersistedAck.newBuilder()
                                        .setJournalRecordIndex(persisted.getJournalRecordIndex())
                                        .addAllIncomingId(removedIncomingIdList))
                                .build();
                        // The ack goes to every back node, subscribed or not.
                        for (BackNode node : backNodes.values()) {
                            node.getWriteQueue().putNow(persistedAck);
                        }
                    }
                    // In either branch, outgoing ids are released to their connector; an id
                    // already removed as expired, or one whose protocol has no stub, is silently
                    // dropped.
                    for (long outgoingId : persisted.getOutgoingIdList()) {
                        Outgoing out = unpersistedOutgoing.remove(outgoingId);
                        if (out != null && connectorStubs.containsKey(out.getProtocolClass())) {
                            connectorStubs.get(out.getProtocolClass()).getSendBatcher().add(out);
                        }
                    }
                    // Updated last because the branch above depends on the previous value.
                    lastSeenJournalRecordIndex = persisted.getJournalRecordIndex();
                    break;
                default:
                    // An unknown type throws out of run on the route worker.
                    throw new IllegalArgumentException("Unknown message type " + message.getType());
            }
        }

        private Config readConfig(ConnectorSetup message) {
            Config result = new Config();
            for (Property property : message.getPropertyList()) {
                result.put(property.getName(), property.getValue());
            }
            return result;
        }

        /**
         * Stops at the first entry that has not expired, so only a leading run of expired entries
         * is removed; later expired ones wait for a later round.
         */
        private void removeExpiredOutgoing() {
            Iterator<Map.Entry<Long, Outgoing>> iterator = unpersistedOutgoing.entrySet().iterator();
            while (iterator.hasNext() && iterator.next().getValue().getExpiresAt() < SystemTime.getMilliseconds()) {
                iterator.remove();
            }
        }

    }

}

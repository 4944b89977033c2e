/*
 * Runs a back-end cluster node. It binds one of the configured back addresses, links to the front
 * nodes and the other back nodes, and runs the MireRex engine only while OracleClusterDatabase
 * treats it as master, through the startMireRex and shutdownMireRex callbacks. A single
 * RouteWorker pass, holding the shared lock, does the routing: it drains messages from fronts and
 * backs, sends connector output to the matching front, and broadcasts each new journal record as
 * PERSISTED to fronts and JOURNAL_RECORD to backs. While standby, the node feeds records from the
 * master into a FailoverJournalTail and buffers front incomings. At takeover that tail becomes the
 * live JournalTail, and the buffered incomings are replayed.
 */
package org.mirerex.impl.cluster;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.mirerex.AppStateItem;
import org.mirerex.Database;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.FailoverJournalTail;
import org.mirerex.impl.persistence.JournalRecord;
import org.mirerex.impl.persistence.JournalTail;
import org.mirerex.impl.persistence.databases.OracleClusterDatabase;
import org.mirerex.proto.InterconnectProtocol;
import org.mirerex.proto.InterconnectProtocol.BackHello;
import org.mirerex.proto.InterconnectProtocol.Correlation;
import org.mirerex.proto.InterconnectProtocol.FrontHello;
import org.mirerex.proto.InterconnectProtocol.Hello;
import org.mirerex.proto.InterconnectProtocol.Incoming;
import org.mirerex.proto.InterconnectProtocol.JournalRecordAck;
import org.mirerex.proto.InterconnectProtocol.MessageWrapper;
import org.mirerex.proto.InterconnectProtocol.Outgoing;
import org.mirerex.proto.InterconnectProtocol.OutgoingAck;
import org.mirerex.proto.InterconnectProtocol.Persisted;
import org.mirerex.proto.InterconnectProtocol.PersistedAck;
import org.mirerex.proto.InterconnectProtocol.SubscribeIncoming;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.CopyOnWriteHashMap;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.Pair;
import org.mirerex.util.SystemTime;

public class ClusterBack extends ClusterBase {

    /**
     * Prefix stripped from config keys to build the map for Crypto.start, so a key "crypto.x" is
     * passed on as "x".
     */
    private static final String CRYPTO_CONFIG_PREFIX = "crypto.";

    /**
     * Fingerprint of the whole layout, e.g. "F[a:1] L[] B[b:2, c:3] A[]". The handshake rejects
     * any peer whose Hello carries a different string, so every node must list the same addresses
     * in the same order.
     */
    private String configString;
    /**
     * Remote fronts come first, then local fronts, and their numbering continues across both
     * groups, so a node's list position equals its index.
     */
    private List<FrontNode> frontNodes = new ArrayList<>();
    /**
     * Holds every configured back except this one, so a list position differs from BackNode.index
     * past ownIndex; lookups by index go through getBackNode.
     */
    private List<BackNode> backNodes = new ArrayList<>();
    /**
     * Zero-based position of this node in the cluster.back.N list; the property itself is
     * one-based.
     */
    private int ownIndex;
    private ServerSocket serverSocket;
    private RouteWorker routeWorker;
    /**
     * Keyed by protocol class name; a second registration under the same name replaces the first.
     */
    private Map<String, ClusterConnectorInstance> connectorInstances = new CopyOnWriteHashMap<>();
    private Properties config;
    /**
     * Receives records from the live JournalTail through putNow, and
     * RouteWorker.sendJournalRecords drains them.
     */
    private BatchQueue<JournalRecord> journalRecordQueue;
    /**
     * Held by every RouteWorker pass and by both master transitions, so routing never sees a
     * half-finished switch between standby and master.
     */
    private ReentrantLock lock = new ReentrantLock();
    private OracleClusterDatabase database;
    /**
     * Non-null only while standby; startMireRex sets it to null and shutdownMireRex creates a
     * fresh one.
     */
    private FailoverJournalTail failoverJournalTail;
    /**
     * Non-null only while master; the two journal tails are swapped under the lock.
     */
    private JournalTail journalTail;
    /**
     * Highest journal index known here. It is set at takeover, by each JOURNAL_RECORD received on
     * standby, and by each record broadcast as master.
     */
    private long lastJournalRecordIndex;
    private boolean master;
    /**
     * Last journal index at takeover. A front whose acknowledged index is below it has not yet
     * seen the whole journal, so its incomings stay buffered until it catches up.
     */
    private Long masterAfterJournalRecordIndex;
    /**
     * Time of the last lock extension, used to limit extensions to about one per second.
     */
    private long masterLockExtendedAt;
    private MireRex mireRex;
    private boolean haveLocalFrontNodes;

    /**
     * Builds only the worker, the journal queue and a standby journal tail; sockets and the
     * database come later in start.
     */
    public ClusterBack(Properties config) throws Exception {

        this.config = config;
        routeWorker = new RouteWorker();
        journalRecordQueue = new ArrayBatchQueue<>(JournalRecord.class, routeWorker);
        routeWorker.registerMBean("JournalRecordQueue", journalRecordQueue);

        failoverJournalTail = new FailoverJournalTail(workerGroup, null);

    }

    @Override
    public void start() throws Exception {

        // Crypto is started first, from every "crypto."-prefixed property.
        Crypto.start(readCryptoConfig(config));

        log.info("Initialize database");
        // Pool keeps 10 to 100 Oracle connections; URL and credentials are required, and a missing
        // one throws IllegalArgumentException.
        PoolDataSource ds = PoolDataSourceFactory.getPoolDataSource();
        ds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
        ds.setURL(getConfigProperty("jdbc.url"));
        ds.setUser(getConfigProperty("jdbc.username"));
        ds.setPassword(getConfigProperty("jdbc.password"));
        ds.setMinPoolSize(10);
        ds.setMaxPoolSize(100);
        ds.setMaxStatements(100);

        // cluster.back is one-based, so "2" gives index 1. When it is absent, the node's identity
        // is found by binding below.
        String ownIndexString = config.getProperty("cluster.back");
        Integer localOwnIndex = ownIndexString != null ? Integer.parseInt(ownIndexString) - 1 : null;
        List<String> fronts = getNodeList(config, "cluster.front.");
        List<String> localFronts = getNodeList(config, "cluster.local.front.");
        List<String> backs = getNodeList(config, "cluster.back.");
        List<String> admins = getNodeList(config, "cluster.admin.");

        if (localOwnIndex == null) {
            // Tries each back address in order and keeps the first one that binds; an IOException
            // just moves on to the next address. With no bindable address, startup fails.
            for (int i = 0; localOwnIndex == null && i < backs.size(); i++) {
                try {
                    serverSocket = createServerSocket(backs.get(i));
                    localOwnIndex = i;
                } catch (IOException ignored) {
                }
            }
            if (localOwnIndex == null) {
                throw new RuntimeException("Unable to bind to any of the specified node addresses: " + backs);
            }
        } else if (localOwnIndex < 0 || localOwnIndex >= backs.size()) {
            // e.g. with three backs, cluster.back must be 1 to 3, giving indexes 0 to 2.
            throw new IllegalArgumentException("cluster.back is out of bounds");
        } else {
            try {
                serverSocket = createServerSocket(backs.get(localOwnIndex));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        ownIndex = localOwnIndex;
        haveLocalFrontNodes = !localFronts.isEmpty();

        configString = "F" + fronts + " L" + localFronts + " B" + backs + " A" + admins;

        log.info("Cluster node Back{} started at {}", localOwnIndex + 1, backs.get(localOwnIndex));
        log.info("Cluster configuration: {}", configString);

        // With two remote fronts and one local front, the local one gets index 2 and is named
        // "Front3".
        for (int i = 0; i < fronts.size(); i++) {
            String address = fronts.get(i);
            frontNodes.add(new FrontNode(i, getHost(address), getPort(address), false));
        }
        for (int i = 0; i < localFronts.size(); i++) {
            String address = localFronts.get(i);
            frontNodes.add(new FrontNode(i + fronts.size(), getHost(address), getPort(address), true));
        }

        // Own index is skipped. Handshake can always resolve a lower-indexed peer here, because
        // every index from 0 to ownIndex-1 is added.
        for (int i = 0; i < backs.size(); i++) {
            if (i != localOwnIndex) {
                String address = backs.get(i);
                backNodes.add(new BackNode(i, getHost(address), getPort(address)));
            }
        }

        // Nodes are built before connections are accepted, because handshake looks peers up
        // through getBackNode.
        routeWorker.start();
        acceptConnections(serverSocket);

        // Database is started last. Its name "Back{n}" is one-based, and it is given the two
        // master-transition callbacks.
        database = new OracleClusterDatabase(workerGroup, ds, "Back" + (localOwnIndex + 1), this::startMireRex, this::shutdownMireRex, getLiquibaseRunMethod());
        database.start();

    }

    /**
     * Returns null while this node is standby.
     */
    JournalTail getJournalTail() {
        return journalTail;
    }

    /**
     * Stops the engine only if master, then stops the database and listener. It requests the
     * workers to stop, closes node links, waits for the workers, and stops crypto last.
     */
    @Override
    public void stop() throws InterruptedException, IOException {
        if (master) {
            mireRex.stop();
        }
        database.stop();
        serverSocket.close();
        workerGroup.requestStop();
        frontNodes.forEach(Node::close);
        backNodes.forEach(Node::close);
        workerGroup.join();
        Crypto.stop();
    }

    public boolean haveLocalFrontNodes() {
        return haveLocalFrontNodes;
    }

    Database getDatabase() {
        return database;
    }

    RouteWorker getRouteWorker() {
        return routeWorker;
    }

    Properties getConfig() {
        return config;
    }

    /**
     * Key is the protocol class name, the same key getConnectorInstance looks incomings up by.
     */
    void addConnectorInstance(ClusterConnectorInstance connectorInstance) {
        connectorInstances.put(connectorInstance.getProtocolClassName(), connectorInstance);
    }

    /**
     * Sends the setup only to fronts whose local flag matches the connector's isForLocalFront.
     */
    void sendConnectorSetup(ClusterConnectorInstance connectorInstance) {
        MessageWrapper connectorSetup = MessageWrapper.newBuilder().setType(MessageWrapper.Type.CONNECTOR_SETUP)
                .setConnectorSetup(connectorInstance.getConnectorSetup()).build();
        for (FrontNode frontNode : frontNodes) {
            if (connectorInstance.isForLocalFront() == frontNode.local) {
                frontNode.getWriteQueue().putNow(connectorSetup);
            }
        }
    }

    /**
     * Accepts inbound links only from lower-indexed backs, since this node dials the higher ones
     * itself, giving one link per pair. On the first failed check it returns false. A null parse
     * (stream ended before a message) is handled the same way.
     */
    @Override
    protected boolean handshake(Socket socket) throws IOException, InterruptedException {

        SocketAddress remoteAddress = socket.getRemoteSocketAddress();

        MessageWrapper wrapper = MessageWrapper.parseDelimitedFrom(socket.getInputStream());
        if (wrapper == null) {
            return false;
        }
        if (wrapper.getType() != MessageWrapper.Type.HELLO) {
            log.warn("Unexpected message type '{}' received from {}", wrapper.getType(), remoteAddress);
            return false;
        }
        Hello hello = wrapper.getHello();

        if (!hello.getConfigString().equals(configString)) {
            log.warn("Mismatching cluster configuration '{}' received from {}", hello.getConfigString(), remoteAddress);
            return false;
        }
        if (hello.getDstNodeIndex() != ownIndex) {
            log.warn("Mismatching dst node index '{}' received from {}", hello.getDstNodeIndex() + 1, remoteAddress);
            return false;
        }
        int peerIndex = hello.getSrcNodeIndex();
        if (peerIndex < 0) {
            log.warn("Invalid src node index '{}' received from {}", hello.getSrcNodeIndex() + 1, remoteAddress);
            return false;
        }
        // e.g. Back3 (index 2) accepts Back1 and Back2 but rejects Back4, which it dials itself.
        if (peerIndex >= ownIndex) {
            log.warn("Unexpected connection from Back{} ({})", hello.getSrcNodeIndex() + 1, remoteAddress);
            return false;
        }
        if (hello.getSrcNodeType() != Hello.NodeType.BACK) {
            log.warn("Invalid src node type received from {}", remoteAddress);
            return false;
        }
        if (hello.getDstNodeType() != Hello.NodeType.BACK) {
            log.warn("Invalid dst node type received from {}", remoteAddress);
            return false;
        }
        // Absolute clock difference, so a peer either ahead or behind by more than MAX_TIME_LAG is
        // refused.
        if (Math.abs(hello.getSystemTime() - SystemTime.getMilliseconds()) > MAX_TIME_LAG) {
            log.warn("System time is not synchronized with {}", remoteAddress);
            return false;
        }

        log.info("Connection from Back{} accepted: {}", peerIndex + 1, socket);

        // Reply mirrors the Hello with source and destination swapped, then the socket is attached
        // to the peer's BackNode.
        MessageWrapper.newBuilder().setType(MessageWrapper.Type.HELLO).setHello(Hello.newBuilder()
                .setSrcNodeType(Hello.NodeType.BACK).setSrcNodeIndex(ownIndex)
                .setDstNodeType(Hello.NodeType.BACK).setDstNodeIndex(peerIndex)
                .setConfigString(configString).setSystemTime(SystemTime.getMilliseconds())
        ).build().writeDelimitedTo(socket.getOutputStream());
        getBackNode(peerIndex).setupConnection(socket);

        return true;
    }

    /**
     * Throws ProtocolException when no connector is registered for the incoming's protocol class.
     */
    private ClusterConnectorInstance getConnectorInstance(Incoming incoming) throws ProtocolException {
        String protocolClass = incoming.getProtocolClass();
        ClusterConnectorInstance instance = connectorInstances.get(protocolClass);
        if (instance == null) {
            throw new ProtocolException("Protocol not configured: " + protocolClass);
        }
        return instance;
    }

    /**
     * Only a system property runLiquibaseAtStart that Boolean.parseBoolean reads as true selects
     * AUTO; anything else, including absent, gives MAKE_SQL_FILE.
     */
    private Database.LiquibaseRunMethod getLiquibaseRunMethod() {
        String runLiquibaseAtStart = System.getProperty("runLiquibaseAtStart");
        Database.LiquibaseRunMethod liquibaseRunMethod = Database.LiquibaseRunMethod.MAKE_SQL_FILE;
        if (Boolean.parseBoolean(runLiquibaseAtStart)) {
            liquibaseRunMethod = Database.LiquibaseRunMethod.AUTO;
        }
        return liquibaseRunMethod;
    }

    /**
     * Extension is skipped within 1000 ms of the last one. e.g. extended at 5000, a call at 5800
     * does nothing and a call at 6001 extends again.
     */
    private void extendMasterLock() {
        if (masterLockExtendedAt + 1000L < SystemTime.getMilliseconds()) {
            database.extendMasterLock();
            masterLockExtendedAt = SystemTime.getMilliseconds();
        }
    }

    /**
     * Takeover runs under the lock in a set order. It loads the journal, builds the live
     * JournalTail, resyncs fronts and backs, starts the engine, replays buffered incomings, and
     * only then sets master.
     */
    private void startMireRex() throws Exception {

        ReentrantLock lock = this.lock;
        lock.lock();
        try {

            failoverJournalTail.loadFromDatabase(database, this::extendMasterLock);
            LinkedHashMap<Object, Pair<Long, AppStateItem.Snapshot>> appState = failoverJournalTail.getAppState();
            // e.g. if the loaded journal ends at 120, both the takeover index and the last index
            // become 120.
            masterAfterJournalRecordIndex = failoverJournalTail.getLastRecordIndex();
            lastJournalRecordIndex = masterAfterJournalRecordIndex;
            journalTail = new JournalTail(journalRecordQueue::putNow, database, appState, lastJournalRecordIndex, true);

            // These run before master is set, but the lock keeps RouteWorker from interleaving.
            frontNodes.forEach(this::sendPersisted);
            backNodes.forEach(this::sendJournalTail);

            mireRex = MireRex.start(new ClusterBootstrap(this, appState));

            // Only fronts that have acknowledged exactly the takeover index get their buffered
            // incomings replayed now. Others are replayed when their PERSISTED_ACK reaches that
            // index.
            for (FrontNode frontNode : frontNodes) {
                Long frontRecordIndex = frontNode.lastAcknowledgedJournalRecordIndex;
                if (frontRecordIndex != null && frontRecordIndex.equals(masterAfterJournalRecordIndex)) {
                    addIncomingsToBatcher(frontNode.unpersistedIncomings.values(), frontNode);
                } else {
                    log.trace("F{}: incoming messages skip. Front record index: {}, node record index: {}",
                            frontNode.index, frontRecordIndex, masterAfterJournalRecordIndex);
                }
            }

            // Flushes the incomings just queued for every connector.
            for (ClusterConnectorInstance connectorInstance : connectorInstances.values()) {
                connectorInstance.getIncomingBatcher().process();
            }

            failoverJournalTail.shutdown();
            failoverJournalTail = null;
            master = true;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Step-down under the lock. Queued outgoings and all connector registrations are dropped,
     * along with cached PERSISTED lists. The live tail is handed to a new FailoverJournalTail.
     */
    private void shutdownMireRex() throws Exception {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {

            mireRex.stop();
            mireRex = null;

            for (ClusterConnectorInstance ci : connectorInstances.values()) {
                ci.getOutgoingQueue().clear();
            }
            connectorInstances.clear();

            frontNodes.forEach(frontNode -> frontNode.unacknowledgedPersisted.clear());

            failoverJournalTail = new FailoverJournalTail(workerGroup, journalTail);
            journalTail = null;
            master = false;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Stops at the first incoming with an unregistered protocol, because getConnectorInstance
     * throws; later ones in the collection are not passed on.
     */
    private void addIncomingsToBatcher(Collection<Incoming> incomings, FrontNode frontNode) throws ProtocolException {
        for (Incoming incoming : incomings) {
            ClusterConnectorInstance ci = getConnectorInstance(incoming);
            ci.getIncomingBatcher().add(incoming);
            log.trace("F{}: incoming message {} passed to connector", frontNode.index, incoming.getId());
        }
    }

    /**
     * Resyncs one front with PERSISTED messages. A front with no acknowledged index gets one
     * PERSISTED carrying the current index and no ids, and an up-to-date front gets nothing.
     * Otherwise either the cached list is resent or every later record is reloaded from
     * fr_journal.
     */
    private void sendPersisted(FrontNode frontNode) {
        if (frontNode.lastAcknowledgedJournalRecordIndex == null) {
            frontNode.getWriteBatcher().add(MessageWrapper.newBuilder().setType(MessageWrapper.Type.PERSISTED)
                    .setPersisted(Persisted.newBuilder().setJournalRecordIndex(lastJournalRecordIndex)).build());
            log.trace("F{} <- PERSISTED: {}", frontNode.index, lastJournalRecordIndex);
            frontNode.getWriteBatcher().process();
            return;
        }

        // Long against long unboxes, so this is a numeric comparison.
        if (frontNode.lastAcknowledgedJournalRecordIndex == lastJournalRecordIndex) {
            return;
        }
        MessageWrapper peek = frontNode.unacknowledgedPersisted.peek();
        // The cached list is reused when the front's acknowledged index is at or beyond the cached
        // head's index.
        if (peek != null && frontNode.lastAcknowledgedJournalRecordIndex >= peek.getPersisted().getJournalRecordIndex()) {
            log.info("Resend previous list PERSISTED. Count: {}", frontNode.unacknowledgedPersisted.size());
        } else {
            try {
                // e.g. with an acknowledged index of 100, every stored record above 100 becomes
                // one PERSISTED carrying its incoming and outgoing ids.
                database.executeWithRetry(connection -> {
                    // Cleared inside the callback, so if the callback is run again the list
                    // restarts empty instead of doubling.
                    frontNode.unacknowledgedPersisted.clear();
                    try (PreparedStatement ps = connection.prepareStatement("select record_index, bytes from fr_journal where record_index > ?")) {
                        ps.setLong(1, frontNode.lastAcknowledgedJournalRecordIndex);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                JournalRecord journalRecord = new JournalRecord(rs.getLong(1), rs.getBytes(2));
                                journalRecord.decodeData();
                                MessageWrapper message = MessageWrapper.newBuilder().setType(MessageWrapper.Type.PERSISTED)
                                        .setPersisted(Persisted.newBuilder().setJournalRecordIndex(journalRecord.getIndex())
                                                .addAllIncomingId(journalRecord.getIncomingIds())
                                                .addAllOutgoingId(journalRecord.getOutgoingIds())
                                        ).build();
                                frontNode.unacknowledgedPersisted.add(message);
                                log.trace("F{} <- PERSISTED: {}", frontNode.index, journalRecord.getIndex());
                            }
                        }
                    }
                });
                log.info("Load journal records from DB. Start from index {}. Count: {}", frontNode.lastAcknowledgedJournalRecordIndex, frontNode.unacknowledgedPersisted.size());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Sent entries stay cached until a reload or step-down clears them.
        frontNode.unacknowledgedPersisted.forEach(p -> frontNode.getWriteBatcher().add(p));
        frontNode.getWriteBatcher().process();
    }

    /**
     * A back that has not reported an index is skipped. One behind the first app-state record
     * first gets RESET_JOURNAL. Any back behind at all then gets a single record holding the whole
     * current state at lastJournalRecordIndex.
     */
    private void sendJournalTail(BackNode backNode) {
        if (backNode.lastAcknowledgedJournalRecordIndex == null) {
            return;
        }

        // Only logged; processing continues with the normal checks.
        if (backNode.lastAcknowledgedJournalRecordIndex > lastJournalRecordIndex) {
            log.error("Back{}.lastAcknowledgedJournalRecordIndex > lastJournalRecordIndex: {}, {}", backNode.index, backNode.lastAcknowledgedJournalRecordIndex, lastJournalRecordIndex);
        }

        // e.g. back at 50, first app-state record 80, last index 100: RESET_JOURNAL, then one
        // JOURNAL_RECORD with index 100.
        if (backNode.lastAcknowledgedJournalRecordIndex < journalTail.getFirstAppStateRecordIndex()) {
            backNode.getWriteBatcher().add(MessageWrapper.newBuilder().setType(MessageWrapper.Type.RESET_JOURNAL).build());
            log.trace("B{} <- RESET_JOURNAL", backNode.index);
        }

        JournalRecord journalRecord = backNode.lastAcknowledgedJournalRecordIndex < lastJournalRecordIndex ?
                journalTail.constructActualAppStateJournalRecord(lastJournalRecordIndex) : null;

        if (journalRecord != null) {
            MessageWrapper message = MessageWrapper.newBuilder().setType(MessageWrapper.Type.JOURNAL_RECORD)
                    .setJournalRecord(InterconnectProtocol.JournalRecord.newBuilder()
                            .setJournalRecordIndex(journalRecord.getIndex())
                            .setData(ByteString.copyFrom(journalRecord.getData())))
                    .build();
            backNode.getWriteBatcher().add(message);
            log.trace("B{} <- JOURNAL_RECORD: {} (actual state)", backNode.index, journalRecord.getIndex());
        }
        // Flushed even when nothing was queued, such as for a back already at the last index.
        backNode.getWriteBatcher().process();
    }

    /**
     * Reads prefix1, prefix2 and so on, stopping at the first missing number, so keys .1, .2 and
     * .4 yield two entries.
     */
    private List<String> getNodeList(Properties config, String prefix) {
        List<String> result = new ArrayList<>();
        String address;
        for (int index = 1; (address = config.getProperty(prefix + index)) != null; index++) {
            result.add(address);
        }
        return result;
    }

    private ServerSocket createServerSocket(String address) throws IOException {
        return new ServerSocket(getPort(address), BACKLOG, InetAddress.getByName(getHost(address)));
    }

    private String getHost(String address) {
        return address.split(":")[0];
    }

    /**
     * "host:7000" gives 7000 and "host" gives DEFAULT_PORT; a non-numeric port throws
     * IllegalArgumentException.
     */
    private int getPort(String address) {
        try {
            return address.contains(":") ? Integer.parseInt(address.split(":")[1]) : DEFAULT_PORT;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid address: " + address, e);
        }
    }

    /**
     * Linear search by cluster index, since list positions skip this node; throws
     * IllegalArgumentException when no back has that index.
     */
    private BackNode getBackNode(int peerIndex) {
        for (BackNode backNode : backNodes) {
            if (backNode.index == peerIndex) {
                return backNode;
            }
        }
        throw new IllegalArgumentException();
    }

    private String getConfigProperty(String key) {
        String value = config.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Config property '" + key + "' not specified");
        }
        return value;
    }

    /**
     * Keeps only crypto-prefixed keys, with the prefix removed.
     */
    private Map<String, String> readCryptoConfig(Properties config) {
        Map<String, String> result = new HashMap<>();
        for (String name : config.stringPropertyNames()) {
            if (name.startsWith(CRYPTO_CONFIG_PREFIX)) {
                result.put(name.substring(CRYPTO_CONFIG_PREFIX.length()), config.getProperty(name));
            }
        }
        return result;
    }

    /**
     * Per-front routing state, read and written on the RouteWorker pass or under the shared lock.
     */
    private class FrontNode extends Node {

        /**
         * Set from FRONT_HELLO; findFrontNode matches outgoing correlations against it.
         */
        private Integer frontId;
        private int index;
        /**
         * Counter of the last incoming received, sent back in SUBSCRIBE_INCOMING.
         */
        private long incomingCounter;
        private boolean local;
        /**
         * Insertion-ordered by arrival, kept on standby as well, so a takeover can replay it.
         */
        private Map<Long, Incoming> unpersistedIncomings = new LinkedHashMap<>();
        /**
         * FIFO of sent outgoings and the callbacks to complete when they are acknowledged or
         * expire.
         */
        private Deque<Pair<Outgoing, ConnectorInstance.Outgoing.Callback>> unacknowledgedOutgoings = new ArrayDeque<>();
        /**
         * Null until the front reports an index in FRONT_HELLO or acknowledges a PERSISTED.
         */
        private Long lastAcknowledgedJournalRecordIndex;
        private Queue<MessageWrapper> unacknowledgedPersisted = new ArrayDeque<>();

        private FrontNode(int index, String host, int port, boolean local) {
            super("Front" + (index + 1), routeWorker, workerGroup);
            this.index = index;
            this.local = local;
            connect(configString, ClusterBack.this.ownIndex, index, host, port, true);
        }
    }

    /**
     * Connects out only to higher-indexed backs; lower-indexed ones connect in and are attached in
     * handshake.
     */
    private class BackNode extends Node {

        private int index;
        private Long lastAcknowledgedJournalRecordIndex;

        private BackNode(int index, String host, int port) {
            super("Back" + (index + 1), routeWorker, workerGroup);
            this.index = index;
            if (index > ownIndex) {
                connect(configString, ClusterBack.this.ownIndex, index, host, port, false);
            }
        }
    }

    private class RouteWorker extends MultiQueueWorker {

        /**
         * Collects commit actions from completed outgoings, processed once at the end of each
         * pass.
         */
        Batcher<BatchAction> batcher = BatchAction.newBatcher();

        private RouteWorker() {
            super(workerGroup);
        }

        @Override
        public void run() throws Exception {
            // A pass runs only when awaitQueues returns true, and the whole pass holds the shared
            // lock.
            if (awaitQueues()) {
                ReentrantLock lock = ClusterBack.this.lock;
                lock.lock();
                try {
                    // Inputs from fronts and backs are applied before new output is sent, and the
                    // commit actions gathered in the pass are processed last.
                    processMessagesFromFronts();
                    processMessagesFromBacks();
                    sendOutgoingMessages();
                    sendJournalRecords();
                    removeExpiredIncomings();
                    completeExpiredOutgoings();
                    batcher.process();
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * An exception is logged per message, so one bad message does not stop the rest. Incoming
         * batchers are flushed once after all fronts are read.
         */
        private void processMessagesFromFronts() {
            for (FrontNode node : frontNodes) {
                for (MessageWrapper message : node.getReadQueue().takeNow()) {
                    try {
                        processMessage(message, node);
                    } catch (Exception e) {
                        log.error("Unable to process message from front", e);
                    }
                }
            }
            for (ClusterConnectorInstance connectorInstance : connectorInstances.values()) {
                connectorInstance.getIncomingBatcher().process();
            }
        }

        private void processMessage(MessageWrapper message, FrontNode frontNode) throws Exception {
            switch (message.getType()) {

                case CONNECTION_MARKER:
                    log.trace("F{} -> CONNECTION_MARKER", frontNode.index);
                    // Marker is echoed back to the sending front.
                    frontNode.getWriteQueue().putNow(message);
                    break;

                case FRONT_HELLO:
                    FrontHello frontHello = message.getFrontHello();
                    log.trace("F{} -> FRONT_HELLO", frontNode.index);
                    // A FRONT_HELLO without the optional index resets the front to null, so
                    // sendPersisted sends it the single catch-up PERSISTED.
                    frontNode.frontId = frontHello.getFrontId();
                    if (frontHello.hasUnpersistedMessagesAfterJournalIndex()) {
                        frontNode.lastAcknowledgedJournalRecordIndex = frontHello.getUnpersistedMessagesAfterJournalIndex();
                    } else {
                        frontNode.lastAcknowledgedJournalRecordIndex = null;
                    }
                    // Only the master resyncs PERSISTED and connector setups; every node answers
                    // with SUBSCRIBE_INCOMING.
                    if (master) {
                        sendPersisted(frontNode);
                        for (ClusterConnectorInstance ci : connectorInstances.values()) {
                            if (ci.isForLocalFront() == frontNode.local) {
                                frontNode.getWriteQueue().putNow(MessageWrapper.newBuilder().setType(MessageWrapper.Type.CONNECTOR_SETUP)
                                        .setConnectorSetup(ci.getConnectorSetup()).build());
                            }
                        }
                    }
                    frontNode.getWriteQueue().putNow(MessageWrapper.newBuilder().setType(MessageWrapper.Type.SUBSCRIBE_INCOMING)
                            .setSubscribeIncoming(SubscribeIncoming.newBuilder().setLastSeenCounter(frontNode.incomingCounter)
                            ).build());

                    break;

                case INCOMING:
                    Incoming incoming = message.getIncoming();
                    log.trace("F{} -> INCOMING: {}", frontNode.index, new LoggerUtil.IncomingPrinter(incoming));
                    // Buffered on every node. It leaves the buffer only through PERSISTED_ACK ids
                    // or expiry.
                    frontNode.unpersistedIncomings.put(incoming.getId(), incoming);
                    frontNode.incomingCounter = incoming.getCounter();

                    if (master) {
                        // e.g. takeover index 120 and front at 118: buffered only, then replayed
                        // once a PERSISTED_ACK for 120 arrives. An unknown protocol throws here
                        // and the message stays buffered.
                        if (frontNode.lastAcknowledgedJournalRecordIndex != null && frontNode.lastAcknowledgedJournalRecordIndex >= masterAfterJournalRecordIndex) {
                            getConnectorInstance(incoming).getIncomingBatcher().add(incoming);
                            log.trace("F{}: incoming message {} passed to connector", frontNode.index, incoming.getId());
                        } else {
                            log.trace("F{}: incoming message skip. Front record index: {}, node record index: {}", frontNode.index, frontNode.lastAcknowledgedJournalRecordIndex, masterAfterJournalRecordIndex);
                        }
                    }
                    break;

                case OUTGOING_ACK:
                    OutgoingAck outgoingAck = message.getOutgoingAck();
                    log.trace("F{} -> OUTGOING_ACK: {}", frontNode.index, outgoingAck.getId());
                    // An ack with nothing pending is only logged.
                    if (frontNode.unacknowledgedOutgoings.isEmpty()) {
                        log.warn("Outgoings queue is empty");
                        break;
                    }
                    processOutgoingAck(frontNode, outgoingAck);
                    break;

                case PERSISTED_ACK:
                    PersistedAck persistedAck = message.getPersistedAck();
                    log.trace("F{} -> PERSISTED_ACK: {}", frontNode.index, persistedAck.getJournalRecordIndex());

                    // Stale or repeated acks are ignored, so the index never moves backwards.
                    if (frontNode.lastAcknowledgedJournalRecordIndex != null && frontNode.lastAcknowledgedJournalRecordIndex >= persistedAck.getJournalRecordIndex()) {
                        break;
                    }
                    frontNode.lastAcknowledgedJournalRecordIndex = persistedAck.getJournalRecordIndex();

                    persistedAck.getIncomingIdList().forEach(frontNode.unpersistedIncomings::remove);

                    if (master) {
                        // Replays the remaining buffer only when the front reaches exactly the
                        // takeover index, the same rule startMireRex uses.
                        if (persistedAck.getJournalRecordIndex() == masterAfterJournalRecordIndex) {
                            addIncomingsToBatcher(frontNode.unpersistedIncomings.values(), frontNode);
                        } else {
                            log.trace("F{}: incoming messages skip. Front record index: {}, node record index: {}", frontNode.index, persistedAck.getJournalRecordIndex(), masterAfterJournalRecordIndex);
                        }
                    }

                    break;

                default:
                    throw new IllegalArgumentException("Unknown message type " + message.getType());
            }
        }

        /**
         * Rotates the queue until the acknowledged id is at the head. Each non-matching head is
         * resent and moved to the tail, and the match is completed and its commit batched. e.g.
         * [A,B,C] with ack B leaves [C,A] and resends A. After at most one full rotation with no
         * match, only a warning is logged.
         */
        private void processOutgoingAck(FrontNode frontNode, OutgoingAck outgoingAck) {
            for (int i = 0; i < frontNode.unacknowledgedOutgoings.size(); i++) {
                Pair<Outgoing, ConnectorInstance.Outgoing.Callback> queueHead = frontNode.unacknowledgedOutgoings.poll();
                Outgoing outgoing = queueHead.getLeft();
                if (outgoing.getId() == outgoingAck.getId()) {
                    ProcessingContext context = queueHead.getRight().complete(null);
                    batcher.add(context.commit());
                    return;
                } else {
                    log.warn("Outgoing message id mismatched. Expected {}, found{}", outgoing.getId(), outgoingAck.getId());
                    frontNode.getWriteBatcher().add(MessageWrapper.newBuilder().setType(MessageWrapper.Type.OUTGOING).setOutgoing(outgoing).build());
                    frontNode.unacknowledgedOutgoings.add(queueHead);
                    log.trace("F{} <- OUTGOING: {}", frontNode.index, new LoggerUtil.OutgoingPrinter(outgoing));
                }
            }
            log.warn("Outgoing message with id {} not found in queue", outgoingAck.getId());
        }

        /**
         * Same per-message error isolation as for fronts.
         */
        private void processMessagesFromBacks() {
            for (BackNode node : backNodes) {
                for (MessageWrapper message : node.getReadQueue().takeNow()) {
                    try {
                        processMessage(message, node);
                    } catch (Exception e) {
                        log.error("Unable to process message from back", e);
                    }
                }
            }
        }

        private void processMessage(MessageWrapper message, BackNode backNode) {
            switch (message.getType()) {

                case CONNECTION_MARKER: {
                    log.trace("B{} -> CONNECTION_MARKER", backNode.index);
                    // Marker is echoed, then BACK_HELLO reports this node's last index so the peer
                    // can send what is missing.
                    backNode.getWriteQueue().putNow(message);
                    backNode.getWriteQueue().putNow(MessageWrapper.newBuilder().setType(MessageWrapper.Type.BACK_HELLO).setBackHello(
                            BackHello.newBuilder().setLastSeenJournalRecordIndex(lastJournalRecordIndex)).build());
                    break;
                }

                case BACK_HELLO: {
                    BackHello backHello = message.getBackHello();
                    log.trace("B{} -> BACK_HELLO: {}", backNode.index, backHello.getLastSeenJournalRecordIndex());
                    // The peer's reported index is what sendJournalTail compares against.
                    backNode.lastAcknowledgedJournalRecordIndex = backHello.getLastSeenJournalRecordIndex();
                    if (master) {
                        sendJournalTail(backNode);
                    }
                    break;
                }

                case JOURNAL_RECORD: {
                    InterconnectProtocol.JournalRecord record = message.getJournalRecord();
                    log.trace("B{} -> JOURNAL_RECORD: {}", backNode.index, record.getJournalRecordIndex());
                    long index = record.getJournalRecordIndex();
                    // Only a standby stores the record. It acknowledges to every back, not just
                    // the sender, and advances its own last index.
                    if (!master) {
                        failoverJournalTail.put(new JournalRecord(index, record.getData().toByteArray()));
                        MessageWrapper ack = MessageWrapper.newBuilder().setType(MessageWrapper.Type.JOURNAL_RECORD_ACK)
                                .setJournalRecordAck(JournalRecordAck.newBuilder().setJournalRecordIndex(index))
                                .build();
                        for (BackNode node : backNodes) {
                            node.getWriteQueue().putNow(ack);
                        }
                        lastJournalRecordIndex = index;
                    }
                    // The sender is treated as holding this index whatever this node's role.
                    backNode.lastAcknowledgedJournalRecordIndex = index;
                    break;
                }

                case JOURNAL_RECORD_ACK:
                    JournalRecordAck journalRecordAck = message.getJournalRecordAck();
                    log.trace("B{} -> JOURNAL_RECORD_ACK: {}", backNode.index, journalRecordAck.getJournalRecordIndex());
                    backNode.lastAcknowledgedJournalRecordIndex = journalRecordAck.getJournalRecordIndex();
                    break;

                case RESET_JOURNAL: {
                    log.trace("B{} -> RESET_JOURNAL", backNode.index);
                    // Standby clears its failover journal before the full-state record that
                    // follows.
                    if (!master) {
                        failoverJournalTail.reset();
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown message type " + message.getType());
            }
        }

        /**
         * Each connector's outgoings go to the front chosen by correlation and local flag. With no
         * match, the callback is completed with FrontNotFoundEvent. All front write batchers are
         * flushed afterwards.
         */
        private void sendOutgoingMessages() {
            for (ClusterConnectorInstance connectorInstance : connectorInstances.values()) {
                for (Pair<Outgoing, ConnectorInstance.Outgoing.Callback> pair : connectorInstance.getOutgoingQueue().takeNow()) {
                    Outgoing outgoing = pair.getLeft();
                    FrontNode frontNode = findFrontNode(outgoing.getCorrelation(), connectorInstance.isForLocalFront());
                    if (frontNode != null) {
                        frontNode.getWriteBatcher().add(MessageWrapper.newBuilder().setType(MessageWrapper.Type.OUTGOING).setOutgoing(outgoing).build());
                        frontNode.unacknowledgedOutgoings.add(pair);
                        log.trace("F{} <- OUTGOING: {}", frontNode.index, new LoggerUtil.OutgoingPrinter(outgoing));
                    } else {
                        log.warn("Front not found for outgoing message {}", outgoing.getId());
                        batcher.add(pair.getRight().complete(new FrontNotFoundEvent()).commit());
                    }
                }
            }
            for (FrontNode frontNode : frontNodes) {
                frontNode.getWriteBatcher().process();
            }
        }

        /**
         * Each record is sent as PERSISTED to every front and as JOURNAL_RECORD to every back,
         * then lastJournalRecordIndex is advanced.
         */
        private void sendJournalRecords() {
            for (JournalRecord journalRecord : journalRecordQueue.takeNow()) {
                MessageWrapper persisted = MessageWrapper.newBuilder().setType(MessageWrapper.Type.PERSISTED)
                        .setPersisted(Persisted.newBuilder().setJournalRecordIndex(journalRecord.getIndex())
                                .addAllIncomingId(journalRecord.getIncomingIds())
                                .addAllOutgoingId(journalRecord.getOutgoingIds()))
                        .build();
                for (FrontNode node : frontNodes) {
                    node.getWriteQueue().putNow(persisted);
                    log.trace("F{} <- PERSISTED: {}", node.index, journalRecord.getIndex());
                }
                MessageWrapper journalRecordMessage = MessageWrapper.newBuilder().setType(MessageWrapper.Type.JOURNAL_RECORD)
                        .setJournalRecord(InterconnectProtocol.JournalRecord.newBuilder()
                                .setJournalRecordIndex(journalRecord.getIndex())
                                .setData(ByteString.copyFrom(journalRecord.getData())))
                        .build();
                for (BackNode node : backNodes) {
                    node.getWriteQueue().putNow(journalRecordMessage);
                    log.trace("B{} <- JOURNAL_RECORD: {}", node.index, journalRecord.getIndex());
                }
                lastJournalRecordIndex = journalRecord.getIndex();
            }
        }

        /**
         * Scans each buffer from the oldest insertion and stops at the first entry not yet
         * expired; later entries are not checked in that pass.
         */
        private void removeExpiredIncomings() {
            long now = SystemTime.getMilliseconds();
            for (FrontNode frontNode : frontNodes) {
                Iterator<Incoming> it = frontNode.unpersistedIncomings.values().iterator();
                while (it.hasNext()) {
                    Incoming incoming = it.next();
                    if (incoming.getExpiresAt() >= now) {
                        break;
                    }
                    log.warn("Expired incoming message {} removed.", incoming.getId());
                    it.remove();
                }
            }
        }

        /**
         * Completes expired heads with OutgoingMessageExpiredEvent until the head is unexpired or
         * the queue is empty.
         */
        private void completeExpiredOutgoings() {
            long now = SystemTime.getMilliseconds();
            for (FrontNode node : frontNodes) {
                Pair<Outgoing, ConnectorInstance.Outgoing.Callback> peek;
                while ((peek = node.unacknowledgedOutgoings.peek()) != null && peek.getLeft().getExpiresAt() < now) {
                    log.warn("Expired outgoing message {} completed.", peek.getLeft().getId());
                    node.unacknowledgedOutgoings.poll();
                    ProcessingContext context = peek.getRight().complete(new OutgoingMessageExpiredEvent());
                    batcher.add(context.commit());

                }
            }
        }

        /**
         * Returns the first connected front with the required local flag, in list order. If the
         * correlation carries a frontId, the front must also match it; otherwise any such front
         * qualifies. Returns null when none matches.
         */
        private FrontNode findFrontNode(Correlation correlation, boolean needLocalFront) {
            Integer frontId = correlation != null && correlation.hasFrontId() ? correlation.getFrontId() : null;
            for (FrontNode node : frontNodes) {
                if (node.isConnected() && node.local == needLocalFront && (frontId == null || frontId.equals(node.frontId))) {
                    return node;
                }
            }
            return null;
        }
    }

}

/*
 * Runs a JUnit suite of child runners against an in-memory H2 database, a started MireRex instance
 * and test connectors that stand in for real message traffic. runInMireRex prepares the schema and
 * test data, starts the engine and runs the children, while the bootstrap's journal callback and
 * the connector instances share two lock-guarded structures. Outgoing messages are held until a
 * journal record names their id, so they are sent only after being journaled. Incoming messages
 * are fed to the engine one batch at a time, the next one released by each journal record carrying
 * incoming ids, and completeTest waits for this pipeline to drain before checking for leftover app
 * state.
 */
package org.mirerex.test;

import com.google.common.base.Joiner;
import com.ninja_squad.dbsetup.DbSetup;
import com.ninja_squad.dbsetup.destination.DataSourceDestination;
import com.ninja_squad.dbsetup.operation.Operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.bind.DatatypeConverter;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.mirerex.Bootstrap;
import org.mirerex.Database;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.impl.EventRegistry;
import org.mirerex.impl.LiquibaseUtil;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.JournalRecord;
import org.mirerex.impl.persistence.JournalTail;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.impl.protocol.MessageRegistry;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Config;
import org.mirerex.util.Pair;
import org.mirerex.util.SystemTime;
import org.mirerex.util.WorkerGroup;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.Suite;
import org.junit.runners.model.InitializationError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MireRexRunner extends Suite {

    /**
     * Path of the cached schema script; %s receives the hex SHA-1 of the changelog resource names,
     * so a different set of resources gets its own cache file.
     */
    private static final String LIQUIBASE_SQL_TEMPLATE = "target/Liquibase_%s.sql";

    private static final Logger log =
            LoggerFactory.getLogger(MireRexRunner.class);

    private JdbcConnectionPool jcp;
    private Database database;
    private JournalTail journalTail;

    /**
     * Guards waitingJournalRecord, incomingMessagesProcessing and incomingMessages; the condition
     * is signalled after each journal record so completeTest can re-check both flags.
     */
    private ReentrantLock journalRecordProcessingLock = new ReentrantLock();
    private Condition waitingJournalRecordCondition = journalRecordProcessingLock.newCondition();
    private boolean waitingJournalRecord;
    /**
     * True while an incoming batch has been handed to the engine and no journal record has yet let
     * the next queued message through.
     */
    private boolean incomingMessagesProcessing;
    /**
     * Incoming messages that arrived while another was in flight, each paired with the queue it
     * must be delivered to; released one per journal record with incoming ids.
     */
    private Queue<Pair<BatchQueue<ConnectorInstance.Incoming>, ConnectorInstance.Incoming>> incomingMessages = new ArrayDeque<>();

    private ReentrantLock outgoingMessagesLock = new ReentrantLock();
    /**
     * Outgoing message contexts keyed by outgoing id, waiting for a journal record that lists the
     * id; insertion order makes the sends follow registration order.
     */
    private Map<Long, Pair<Connector, Connector.MessageContext>> outgoingMessages = new LinkedHashMap<>();

    /**
     * Children are added through addChild rather than discovered, because the Suite is built with
     * an empty class list.
     */
    private List<Runner> runners = new ArrayList<>();

    public MireRexRunner(Class<?> klass) throws InitializationError {
        super(klass, Collections.emptyList());
    }

    @Override
    protected List<Runner> getChildren() {
        return runners;
    }

    void addChild(Runner child) {
        runners.add(child);
    }

    private void createDatabase() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
        // so schema loading, data setup and the engine can use separate connections on the same
        // data.
        jcp = JdbcConnectionPool.create("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1;MODE=Oracle", "test", "test");
    }

    /**
     * Order matters: the schema and DbSetup data must exist before H2Database and JournalTail are
     * built, and Crypto and the strict registries must be set up before MireRex starts. The
     * finally block runs on success and failure alike, writing a dump of the final database before
     * dropping everything.
     */
    void runInMireRex(RunNotifier notifier, TestBootstrap bootstrap) throws Exception {
        createDatabase();
        executeLiquibase();
        executeDbSetup();
        database = new H2Database(jcp, Database.LiquibaseRunMethod.NONE);
        journalTail = new JournalTail(bootstrap::processJournalRecord, database, new LinkedHashMap<>(), 0, false);

        // The system property testDumpName names the dump file; without it the dump goes to
        // target/AfterTest.sql.
        String dumpName = System.getProperty("testDumpName");
        dumpName = dumpName == null ? "AfterTest" : dumpName;

        MireRex mireRex = null;
        try {
            Crypto.start(getCryptoConfig());
            MessageRegistry.enableStrictMode();
            EventRegistry.enableStrictMode();

            mireRex = MireRex.start(bootstrap);
            super.run(notifier);
        } catch (Throwable e) {
            // return exception as test failure
            notifier.fireTestFailure(new Failure(getDescription(), e));
            return;
        } finally {
            // mireRex stays null when start fails, so only an engine that actually started is
            // stopped.
            if (mireRex != null) {
                mireRex.stop();
            }
            Crypto.stop();
            exportDatabase("target/" + dumpName + ".sql");
            disposeDatabase();
        }
    }

    /**
     * Loads the schema from the cached script when it is newer than every changelog resource;
     * otherwise runs Liquibase over all resources found under liquibase.model and writes the
     * resulting database out as the new cache.
     */
    private void executeLiquibase() throws LiquibaseException, SQLException, IOException, NoSuchAlgorithmException {
        long start = System.currentTimeMillis();
        Set<String> resources = LiquibaseUtil.getResources("liquibase.model");
        String liquibaseSql = getLiquibaseSqlFileName(resources);

        if (!tryLiquibaseSql(resources, liquibaseSql)) {

            DatabaseChangeLog changeLog = new DatabaseChangeLog();
            ClassLoaderResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor();
            for (String modelResource : resources) {
                changeLog.include(modelResource, false, resourceAccessor, null);
            }

            JdbcConnection connection = new JdbcConnection(jcp.getConnection());
            new Liquibase(changeLog, resourceAccessor, DatabaseFactory.getInstance().findCorrectDatabaseImplementation(connection))
                    .update(new Contexts());

            // cache the resulting schema so later runs can load it directly
            exportDatabase(liquibaseSql);
            log.trace("Liquibase time: {}", (System.currentTimeMillis() - start));
        } else {
            log.trace("Liquibase time: {} (sql)", (System.currentTimeMillis() - start));
        }
    }

    private void executeStatement(String sql) throws SQLException {
        try (Connection connection = jcp.getConnection();
             Statement st = connection.createStatement()) {
            st.execute(sql);
        }
    }

    private boolean tryLiquibaseSql(Set<String> resources, String liquibaseSql) throws IOException, SQLException {
        // File.lastModified returns 0 when the file does not exist, which means there is no cache
        // yet.
        long sqlTimestamp = new File(liquibaseSql).lastModified();
        if (sqlTimestamp == 0) {
            return false;
        }

        ClassLoader classLoader = getClass().getClassLoader();
        for (String resource : resources) {
            URL url = classLoader.getResource(resource);
            if (url == null) {
                throw new FileNotFoundException(resource);
            }
            // A resource changed after the script was written makes the cache stale; a URL that
            // reports no modification time (0) never counts as newer.
            if (url.openConnection().getLastModified() > sqlTimestamp) {
                return false;
            }
        }

        // RUNSCRIPT replays the cached SQL into the fresh in-memory database instead of running
        // Liquibase.
        executeStatement("RUNSCRIPT FROM '" + liquibaseSql + "'");
        return true;
    }

    /**
     * The hash covers resource names only, not their contents: adding or removing a resource
     * yields a new file name, while edits to an existing changelog are caught by the timestamp
     * check in tryLiquibaseSql. The result looks like target/Liquibase_ followed by 40 uppercase
     * hex digits and .sql.
     */
    private String getLiquibaseSqlFileName(Set<String> resources) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        for (String resource : resources) {
            digest.update(resource.getBytes());
        }
        return String.format(LIQUIBASE_SQL_TEMPLATE, DatatypeConverter.printHexBinary(digest.digest()));
    }

    /**
     * Applies optional test data from a public field named DB_OPERATIONS on the test class, which
     * must hold a DbSetup Operation; a class without that field is skipped.
     */
    private void executeDbSetup() throws IllegalAccessException {
        long start = System.currentTimeMillis();
        Field dbOperationsField;
        try {
            dbOperationsField = getTestClass().getJavaClass().getField("DB_OPERATIONS");
            // The object passed to get is JUnit's TestClass wrapper, not an instance of the test
            // class, so the read works for a static field.
            new DbSetup(new DataSourceDestination(jcp), (Operation)dbOperationsField.get(getTestClass())).launch();
            log.trace("DbSetup time: {}", (System.currentTimeMillis() - start));
        } catch (NoSuchFieldException ignore) {
            log.trace("No DbSetup");
        }
    }

    private void exportDatabase(String fileName) throws SQLException {
        // Single quotes are doubled so the file name stays a valid SQL string literal.
        executeStatement("SCRIPT TO '" + fileName.replace("'", "''") + "'");
    }

    private void disposeDatabase() throws SQLException {
        // Everything is dropped before the pool is disposed because DB_CLOSE_DELAY=-1 would
        // otherwise keep the named in-memory database and its data alive in the JVM.
        executeStatement("DROP ALL OBJECTS");
        jcp.dispose();
    }

    /**
     * Fixed crypto setup for tests: one provider configured under the provider.1 prefix, with its
     * queue and key given literally.
     */
    private Map<String, String> getCryptoConfig() throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("lmk", "0");
        map.put("provider.1", "org.mirerex.crypto.DefaultCryptoProvider");
        map.put("provider.1.queue", "LMK0");
        map.put("provider.1.key", "00112233445566778899AABBCCDDEEFF");
        return map;
    }

    /**
     * Called before a test triggers engine work, so that completeTest blocks until the next
     * journal record has been processed.
     */
    void setWaitingJournalRecord() {
        journalRecordProcessingLock.lock();
        try {
            waitingJournalRecord = true;
        } finally {
            journalRecordProcessingLock.unlock();
        }
    }

    /**
     * Blocks until no journal record is pending and no incoming message is in flight, looping on
     * the condition so a spurious wakeup re-checks both flags, then fails the test if app state is
     * left over.
     */
    void completeTest() throws InterruptedException {
        journalRecordProcessingLock.lock();
        try {
            while (waitingJournalRecord || incomingMessagesProcessing) {
                waitingJournalRecordCondition.await();
            }
        } finally {
            journalRecordProcessingLock.unlock();
        }

        checkLeftAppState();
    }

    /**
     * Clears the journal tail's app state so leftovers of one test are not reported against the
     * next.
     */
    void finalizeTest() {
        journalTail.getAppState().clear();
    }

    /**
     * Collects the description of each remaining app state item, drops those matched by the test
     * class's IgnoreAppState annotations and raises an error listing the rest, one per
     * tab-indented line.
     */
    private void checkLeftAppState() {
        List<String> items = journalTail.getAppState().values().stream()
                .map(i -> i.getRight().toString())
                .filter(desc -> !isIgnoredAppState(desc))
                .collect(Collectors.toList());

        if (!items.isEmpty()) {
            String message = "Test left unexpected app state:\n\n" +
                        "\t" + Joiner.on("\n\t").join(items) + "\n";

            throw newAssertionError(message);
        }
    }

    /**
     * The base version throws the error itself, so the throw in checkLeftAppState is reached only
     * when an override returns the error instead.
     */
    protected AssertionError newAssertionError(String message) {
        throw new AssertionError(message);
    }

    private boolean isIgnoredAppState(String desc) {
        Class<?> testClass = getTestClass().getJavaClass();
        for (FlowTests.IgnoreAppState ignore : testClass.getAnnotationsByType(FlowTests.IgnoreAppState.class)) {
            if (desc.startsWith(ignore.value())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bootstrap handed to MireRex.start, supplying the runner's database and journal tail and
     * adding no initial app state; its processJournalRecord is the journal tail callback wired up
     * in runInMireRex.
     */
    protected abstract class TestBootstrap implements Bootstrap {

        @Override
        public Database getDatabase() {
            return database;
        }

        @Override
        public JournalTail getJournalTail() {
            return journalTail;
        }

        @Override
        public void applyInitialAppState(AppStateItemSnapshotConsumer consumer) {
        }

        @Override
        public void stop() {
        }

        /**
         * Runs for each journal record: first sends the held outgoing messages whose ids the
         * record lists, then releases at most one queued incoming message and clears the pending
         * flag. The two locks are taken one after the other, never nested.
         */
        private void processJournalRecord(JournalRecord journalRecord) {
            outgoingMessagesLock.lock();
            try {
                for (Iterator<Map.Entry<Long, Pair<Connector, Connector.MessageContext>>> it =
                        outgoingMessages.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Long, Pair<Connector, Connector.MessageContext>> entry = it.next();
                    if (journalRecord.getOutgoingIds().contains(entry.getKey())) {
                        // Each message is sent on its own, as an array of one with count 1.
                        entry.getValue().getLeft().send(new Connector.MessageContext[]{entry.getValue().getRight()}, 1);
                        it.remove();
                    }
                }
            } finally {
                outgoingMessagesLock.unlock();
            }

            journalRecordProcessingLock.lock();
            try {
                // Only records that consumed incoming messages advance the incoming pipeline; when
                // nothing is queued the pipeline is marked idle.
                if (!journalRecord.getIncomingIds().isEmpty()) {
                    // feed the next queued incoming message, one at a time
                    Pair<BatchQueue<ConnectorInstance.Incoming>, ConnectorInstance.Incoming> incoming =
                            incomingMessages.poll();

                    if (incoming != null) {
                        incoming.getLeft().putNow(incoming.getRight());
                    } else {
                        incomingMessagesProcessing = false;
                    }
                }
                // Any journal record ends the wait started by setWaitingJournalRecord.
                waitingJournalRecord = false;
                waitingJournalRecordCondition.signalAll();
            } finally {
                journalRecordProcessingLock.unlock();
            }
        }
    }

    /**
     * Connector instance that routes a connector's callbacks into a batch queue read by the engine
     * and defers its outgoing messages until they are journaled.
     */
    public class TestConnectorInstance<I, O> implements ConnectorInstance {

        private Connector<I, O> connector;
        private BatchQueue<Incoming> incomingQueue = new ArrayBatchQueue<>(Incoming.class);

        @SuppressWarnings("unchecked")
        TestConnectorInstance(Connector<I, O> connector) {
            this.connector = connector;
            // The connector reports received messages, acknowledgements and errors through this
            // callback, and each of them ends up in putIncoming.
            connector.setCallback(new CallbackImpl<>());
        }

        @Override
        @Nonnull
        public Incoming[] takeIncoming() throws InterruptedException {
            // Blocks until putIncoming or processJournalRecord puts something into the queue.
            return incomingQueue.take();
        }

        @Override
        public void putOutgoingNow(ConnectorInstance.Outgoing[] outgoings) {
            Batcher<BatchAction> batcher = BatchAction.newBatcher();
            for (Outgoing o : outgoings) {
                @SuppressWarnings("unchecked")
                Connector.MessageContext<O> mc = new Connector.MessageContext<>((O)o.getMessage(),
                        o.getCorrelation(), o.getExpiresAt());
                outgoingMessagesLock.lock();
                try {
                    outgoingMessages.put(o.getId(), Pair.wrap(connector, mc));
                } finally {
                    outgoingMessagesLock.unlock();
                }
                ProcessingContext context = o.getCallback().complete(null);
                batcher.add(context.commit());
            }
            batcher.process();
        }

        @Override
        public void start(WorkerGroup workerGroup) {
            connector.start(workerGroup, new Correlation.Supplier(0));
        }

        @Override
        public void setConfig(Config config) {
            connector.setConfig(config);
        }

        @SuppressWarnings("unchecked")
        private class CallbackImpl<M> implements Connector.Callback<M> {

            @Override
            public boolean receive(Connector.MessageContext[] messages, int count)
                    throws InterruptedException {
                // Each message becomes an Incoming with its correlation and payload and no error,
                // all stamped with the same time; the method always returns true.
                long now = SystemTime.getMilliseconds();
                Incoming[] incomings = new Incoming[count];
                for (int i = 0; i < count; i++) {
                    Connector.MessageContext m = messages[i];
                    incomings[i] = new Incoming<>(0, m.getCorrelation(), m.getMessage(), null, now);
                }
                putIncoming(incomings);
                return true;
            }

            @Override
            public void acknowledge(Correlation[] correlations, int count) {
                // Acknowledgements become Incomings with a correlation but no message and no
                // error.
                long now = SystemTime.getMilliseconds();
                Incoming[] incomings = new Incoming[count];
                for (int i = 0; i < count; i++) {
                    incomings[i] = new Incoming<>(0, correlations[i], null, null, now);
                }
                putIncoming(incomings);
            }

            @Override
            public void handle(ProtocolException[] errors, Correlation[] correlations, int count)
                    throws InterruptedException {
                // Errors become Incomings carrying the correlation and its ProtocolException, with
                // no message.
                long now = SystemTime.getMilliseconds();
                Incoming[] incomings = new Incoming[count];
                for (int i = 0; i < count; i++) {
                    incomings[i] = new Incoming<>(0, correlations[i], null, errors[i], now);
                }
                putIncoming(incomings);
            }

            /**
             * When the pipeline is idle the whole batch goes straight to the queue and the
             * pipeline is marked busy; otherwise each item is queued separately and later released
             * one per journal record. For example, a batch of 3 arriving while busy adds 3 entries
             * to incomingMessages.
             */
            private void putIncoming(Incoming[] incomings) {
                journalRecordProcessingLock.lock();
                try {
                    if (!incomingMessagesProcessing) {
                        incomingQueue.putNow(incomings);
                        incomingMessagesProcessing = true;
                    } else {
                        for (Incoming incoming : incomings) {
                            incomingMessages.add(Pair.wrap(incomingQueue, incoming));
                        }
                    }
                } finally {
                    journalRecordProcessingLock.unlock();
                }
            }
        }
    }
}

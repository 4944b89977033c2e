/*
 * Rebuilds an in-memory map of application state from journal records, keyed by each item's key
 * and holding the index of the record that last wrote it. Records enter through put or
 * loadFromDatabase and get consecutive sequence numbers. A worker pool deserializes them in
 * parallel into applyQueue. A single ApplyWorker puts them back into sequence order before
 * changing the map under the shared lock. waitForApply blocks until every sequence number handed
 * out has been applied, and getAppState returns a fully deserialized copy of the map.
 */
package org.mirerex.impl.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.mirerex.AppStateItem;
import org.mirerex.Database;
import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.Pair;
import org.mirerex.util.SystemTime;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.mirerex.util.WorkerPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverJournalTail {
    private static final Logger log = LoggerFactory.getLogger(FailoverJournalTail.class);

    /**
     * Guards appState, lastRecordIndex and applyCounter while ApplyWorker writes them; condition
     * is signalled after each applied record so waitForApply can recheck the counters.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    private long lastRecordIndex;
    /**
     * Insertion order means update order: ApplyWorker removes a key before putting it again, so
     * the most recently written items sit at the end.
     */
    private LinkedHashMap<Object, Pair<Long, AppStateItem.Snapshot>> appState = new LinkedHashMap<>();
    private WorkerGroup workerGroup;
    private ArrayBatchQueue<Pair<Long, JournalRecord>> deserializeQueue =
            new ArrayBatchQueue<>(Pair.getParameterizedClass());
    private ArrayBatchQueue<Pair<Long, DeserializedJournalRecord>> applyQueue =
            new ArrayBatchQueue<>(Pair.getParameterizedClass());
    /**
     * Next sequence number given by put or reset; applyCounter is the sequence number ApplyWorker
     * expects next, so the two are equal once everything queued has been applied.
     */
    private long putCounter;
    private long applyCounter;

    public FailoverJournalTail(
            WorkerGroup parentWorkerGroup,
            JournalTail journalTail
    ) throws Exception{
        workerGroup = new WorkerGroup(parentWorkerGroup, "FailoverJournalTail");
        workerGroup.registerMBean("Deserialize", deserializeQueue);
        workerGroup.registerMBean("Apply", applyQueue);
        // The pipeline threads start before any seeding below, so records put right after
        // construction are processed.
        new DeserializeWorkerPool().start();
        new ApplyWorker().start();

        // With no previous tail, the object starts from an empty state and lastRecordIndex 0.
        if (journalTail == null) {
            return;
        }

        long start = SystemTime.getMilliseconds();
        // Keys of the inherited snapshots are deserialized in parallel, one task per item;
        // checkDeserialized then runs on each result in submission order.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<Future<AppStateItem.Snapshot>> futures = new ArrayList<>();
        for (Pair<Long, AppStateItem.Snapshot> pair : journalTail.getAppState().values()) {
            AppStateItem.Snapshot item = pair.getRight();
            futures.add(executor.submit(item::deserializeKey));
        }
        try {
            for (Future<AppStateItem.Snapshot> future : futures) {
                future.get().checkDeserialized();
            }
            for (Map.Entry<Object, Pair<Long, AppStateItem.Snapshot>> entry : journalTail.getAppState().entrySet()) {
                appState.put(entry.getKey(), entry.getValue());
                lastRecordIndex = entry.getValue().getLeft();
            }
            // The applied index reported by the previous tail overrides the index taken from the
            // last map entry in the loop above.
            lastRecordIndex = journalTail.getAppliedRecordIndex();
        } catch (ExecutionException | IOException e) {
            // If any key fails to deserialize, the whole inherited state is dropped and
            // lastRecordIndex goes back to 0, so a later loadFromDatabase sees a missing record
            // and resets.
            appState.clear();
            lastRecordIndex = 0;
            log.error("Unable to deserialize application state", e);
        }
        executor.shutdown();

        log.info("Switched to FailoverJournalTail in {} ms", SystemTime.getMilliseconds() - start);
    }

    public void put(JournalRecord record) {
        deserializeQueue.putNow(Pair.wrap(putCounter++, record));
    }

    /**
     * The map is copied under the lock, and the slower full deserialization runs outside it so
     * ApplyWorker is not held up. If any item fails, the returned copy is emptied rather than
     * partly filled.
     */
    public LinkedHashMap<Object, Pair<Long, AppStateItem.Snapshot>> getAppState() {
        lock.lock();
        LinkedHashMap<Object, Pair<Long, AppStateItem.Snapshot>> result;
        try {
            result = new LinkedHashMap<>(appState);
        } finally {
            lock.unlock();
        }

        long start = SystemTime.getMilliseconds();
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {
            List<Future<AppStateItem.Snapshot>> futures = new ArrayList<>();
            for (Pair<Long, AppStateItem.Snapshot> pair : result.values()) {
                AppStateItem.Snapshot item = pair.getRight();
                futures.add(executor.submit(item::deserialize));
            }
            for (Future<AppStateItem.Snapshot> future : futures) {
                future.get().checkDeserialized();
            }
        } catch (InterruptedException e) {
            // The executor is shut down and the interrupt flag restored before the interruption is
            // rethrown unchecked.
            executor.shutdown();
            Thread.currentThread().interrupt();
            throw new UnexpectedException(e);
        } catch (ExecutionException | IOException e) {
            log.error("Unable to deserialize application state", e);
            result.clear();
        }
        executor.shutdown();
        log.info("Application state fully deserialized in {} ms", SystemTime.getMilliseconds() - start);
        return result;
    }

    public long getLastRecordIndex() {
        return lastRecordIndex;
    }

    /**
     * Queues a null record under the next sequence number; when ApplyWorker reaches it, appState
     * is cleared, so records queued after it rebuild the state from scratch.
     */
    public void reset() {
        deserializeQueue.putNow(Pair.wrap(putCounter++, null));
    }

    public void waitForApply() throws InterruptedException {
        long start = SystemTime.getMilliseconds();
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // The loop guards against spurious wakeups and against signals for records that are
            // not the last one queued.
            while (putCounter != applyCounter) {
                condition.await();
            }
        } finally {
            lock.unlock();
        }
        log.info("Waited {} ms for application state applying", SystemTime.getMilliseconds() - start);
    }

    public void shutdown() throws InterruptedException {
        workerGroup.stop();
    }

    /**
     * Removes the item's key and, recursively, the keys of all nested items; the record index
     * appears only in the trace log. The caller puts the item back when it is not a removal, so
     * nested keys stay removed.
     */
    private void applyAppStateItem(Long recordIndex, AppStateItem.Snapshot item) {
        Pair<Long, AppStateItem.Snapshot> prev = appState.remove(item.getKey());
        if (log.isTraceEnabled()) {
            log.trace("{} -> {}: {}",
                    (prev != null ? prev.getLeft() : null),
                    (item.isRemoved() ? null : recordIndex),
                    item);
        }
        for (AppStateItem.Snapshot nested : item.getNestedItems()) {
            applyAppStateItem(recordIndex, nested);
        }
    }

    public void loadFromDatabase(Database database, Runnable afterEachJournalRecordAction)
            throws SQLException, InterruptedException {
        // Wait for applying of all queued records
        waitForApply();

        database.executeWithRetry(connection -> {
            try (
                PreparedStatement ps =
                    connection.prepareStatement("" +
                        "select record_index, bytes from fr_journal " +
                        "where record_index >= ? and record_index >= " +
                        "  (select start_index from fr_journal " +
                        "where record_index = " +
                        "       (select max(record_index) from fr_journal)) " +
                        "order by record_index"
                    )
            ) {
                long start = SystemTime.getMilliseconds();
                int count = 0;
                // The query returns rows from the larger of lastRecordIndex and the start_index
                // stored on the newest journal row.
                ps.setLong(1, lastRecordIndex);
                try (ResultSet rs = ps.executeQuery()) {
                    // If the first row equals lastRecordIndex, it is already applied and is
                    // skipped because the loop below advances past it. Example: lastRecordIndex
                    // 100 with rows 100, 101, 102 queues only 101 and 102. With rows starting at
                    // 150 instead, 150 differs from 100, so the state is reset and 150 onward is
                    // queued. With no rows, nothing is queued.
                    if (rs.next() && rs.getLong(1) != lastRecordIndex) {
                        // Reset failover tail if record with index lastRecordIndex is missed
                        log.info("FailoverJournalTail reset");
                        reset();
                        put(new JournalRecord(rs.getLong(1), rs.getBytes(2)));
                        afterEachJournalRecordAction.run();
                        count++;
                    }
                    while (rs.next()) {
                        put(new JournalRecord(rs.getLong(1), rs.getBytes(2)));
                        afterEachJournalRecordAction.run();
                        count++;
                    }
                }
                log.info("{} records loaded from database in {} ms",
                        count, SystemTime.getMilliseconds() - start);
            }
        });

        // The second wait ensures the loaded records are applied before the method returns.
        waitForApply();
    }

    /**
     * Outcome of one record: items on success, or error when decoding failed. A null instance in
     * the pipeline stands for the reset marker.
     */
    private class DeserializedJournalRecord {
        private long index;
        private Throwable error;
        private Collection<AppStateItem.Snapshot> items;
    }

    private class DeserializeWorkerPool extends WorkerPool {
        public DeserializeWorkerPool() {
            super(workerGroup, null);
        }

        @Override
        public void start() throws Exception {
            super.start();
            // Runs one deserializing worker per available processor, so records can finish out of
            // order; ApplyWorker restores the order.
            setActiveThreadCount(Runtime.getRuntime().availableProcessors());
        }

        @Override
        protected Worker newWorker() throws Exception {
            return new Worker() {
                @Override
                protected void run() throws Exception {
                    Pair<Long, JournalRecord> pair = deserializeQueue.takeOne();
                    // When takeOne yields nothing, this run call ends without sending anything to
                    // applyQueue.
                    if (pair == null) {
                        return;
                    }
                    DeserializedJournalRecord deserializedRecord;

                    if (pair.getRight() != null) {
                        // Normal record
                        JournalRecord record = pair.getRight();
                        deserializedRecord = new DeserializedJournalRecord();
                        deserializedRecord.index = record.getIndex();
                        try {
                            record.decodeData();
                            List<AppStateItem.Snapshot> items = new ArrayList<>();
                            ByteArrayInputStream bais = new ByteArrayInputStream(record.getSerializedItems());
                            ObjectInputStream ois = new ObjectInputStream(bais);
                            // Snapshots are read one by one until the decoded bytes are used up;
                            // each key is deserialized and checked here so that failures are
                            // caught on this thread.
                            while (bais.available() > 0) {
                                AppStateItem.Snapshot item = (AppStateItem.Snapshot)ois.readObject();
                                item.deserializeKey();
                                item.checkDeserialized();
                                items.add(item);
                            }
                            deserializedRecord.items = items;
                        } catch (Throwable e) {
                            // A failure is recorded, not thrown, so the sequence number still
                            // reaches ApplyWorker; otherwise applyCounter would stop there and
                            // waitForApply would never return.
                            deserializedRecord.error = e;
                        }
                    } else {
                        // Marker record, reset application state
                        deserializedRecord = null;
                    }

                    // The sequence number from put is forwarded with the result; the journal index
                    // travels inside the record.
                    applyQueue.putNow(Pair.wrap(pair.getLeft(), deserializedRecord));
                }
            };
        }
    }

    private class ApplyWorker extends Worker {
        /**
         * Buffers records that arrived ahead of their turn, sorted by sequence number.
         */
        private SortedMap<Long, DeserializedJournalRecord> deserializedRecords = new TreeMap<>();

        public ApplyWorker() {
            super(workerGroup);
        }

        @Override
        protected void run() throws Exception {
            for (Pair<Long, DeserializedJournalRecord> pair : applyQueue.take()) {
                deserializedRecords.put(pair.getLeft(), pair.getRight());
            }

            // Applies buffered records while the smallest key equals applyCounter. Example: with
            // applyCounter 5 and keys 5, 6, 8 buffered, 5 and 6 are applied and 8 waits for 7.
            for (
                Iterator<Map.Entry<Long, DeserializedJournalRecord>> iterator =
                        deserializedRecords.entrySet().iterator();
                iterator.hasNext();
            ) {
                Map.Entry<Long, DeserializedJournalRecord> entry;
                if ((entry = iterator.next()).getKey() == applyCounter) {
                    iterator.remove();
                    DeserializedJournalRecord record = entry.getValue();

                    lock.lock();
                    try {
                        if (record == null) {
                            // Reset
                            appState.clear();
                        } else if (record.error == null) {
                            // Normal, without errors
                            for (AppStateItem.Snapshot item : record.items) {
                                applyAppStateItem(record.index, item);
                                if (!item.isRemoved()) {
                                    // Removed items are left out of the map; the earlier remove
                                    // has already dropped their keys.
                                    appState.put(item.getKey(), Pair.wrap(record.index, item));
                                }
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Record: {}, items: {}/{}",
                                        record.index, record.items.size(), appState.size());
                            }
                            lastRecordIndex = record.index;
                        } else {
                            // Deserialization error: drop the application state and skip up to this record
                            log.error("Unrecoverable application state found. " +
                                    "Journal records will be skipped up to the record #" + record.index, record.error);
                            // A record that cannot be decoded drops the whole state and moves
                            // lastRecordIndex to it, so the state starts over from the records
                            // after it.
                            appState.clear();
                            lastRecordIndex = record.index;
                        }

                        // The counter moves forward for every outcome, reset, success or error,
                        // each one under the lock, before waiting threads are woken.
                        applyCounter++;
                        condition.signalAll();
                    } finally {
                        lock.unlock();
                    }
                } else {
                    break;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ClassLoader loader = Instrumenter.getClassLoader();
        // If this class was loaded by another loader, main runs again through the instrumenting
        // loader, and that loader becomes the thread's context loader for the call.
        if (FailoverJournalTail.class.getClassLoader() != loader) {
            // journalled flows are read in the instrumenting class loader, which defines the entities' generated classes
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(FailoverJournalTail.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        // Connection settings come from system properties, each with a default.
        PoolDataSource dataSource = PoolDataSourceFactory.getPoolDataSource();
        dataSource.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
        dataSource.setURL(System.getProperty("jdbc.url", "jdbc:oracle:thin:@//db.example:1521/ftest"));
        dataSource.setUser(System.getProperty("jdbc.username", "DB_USER"));
        dataSource.setPassword(System.getProperty("jdbc.password", "DB_PASSWORD"));

        long last;
        // Starts with no previous tail, so every record from the journal's start_index onward is
        // replayed.
        FailoverJournalTail failoverJournalTail = new FailoverJournalTail(new WorkerGroup("Main"), null);
        try (Connection connection = dataSource.getConnection()) {

            try (Statement st = connection.createStatement()) {
                try (ResultSet rs = st.executeQuery("" +
                        "select record_index, start_index from fr_journal where record_index = " +
                        "(select max(record_index) from fr_journal)")) {
                    if (rs.next()) {
                        last = rs.getLong(1);
                        long start = rs.getLong(2);

                        // Prints the retained range as start-last and its length.
                        System.out.println(start + "-" + last + "(" + (last - start) + ")");
                    } else {
                        return;
                    }
                }
            }

            try (Statement st = connection.createStatement()) {
                try (ResultSet rs = st.executeQuery("" +
                        "select record_index, bytes from fr_journal where record_index >= " +
                        "(select start_index from fr_journal where record_index = " +
                        "(select max(record_index) from fr_journal)) order by record_index")) {
                    while (rs.next()) {
                        long index = rs.getLong(1);
                        // Progress line showing each record's distance from the newest index.
                        System.out.println(index + "-" + last + "(" + (last - index) + ")");
                        failoverJournalTail.put(
                                new JournalRecord(index, rs.getBytes(2)));
                    }
                }
            }
            // Applying runs in the background, so main waits for it before reading the state size.
            failoverJournalTail.waitForApply();
            System.out.println(failoverJournalTail.getAppState().size() + " app state items");
        } finally {
            failoverJournalTail.shutdown();
        }
    }
}

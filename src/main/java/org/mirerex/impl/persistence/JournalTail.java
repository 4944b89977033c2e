/*
 * Puts journal records that arrive out of index order back in order, and keeps an in-memory
 * application state built from them. put and skipRecordIndex park entries in two sorted maps.
 * consumeAndApply drains each map only while its lowest key is the next expected index, passing
 * records to the consumer and folding snapshot lists into appState. When archiving is on, every
 * hundredth allocated index above 100 is reserved for MaintenanceWorker, which rewrites the oldest
 * live items under that index and deletes journal rows no live item still needs. One ReentrantLock
 * guards the shared fields, and appliedRecordIndex is also volatile so it can be polled without
 * the lock.
 */
package org.mirerex.impl.persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.mirerex.AppStateItem.Snapshot;
import org.mirerex.Database;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Pair;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalTail {
    private static final int ARCHIVE_EVERY_N_RECORDS = 100;
    private static final int ARCHIVE_EVERY_N_BYTES = 16 * 1024 * 1024;
    private static final int MIN_BYTES_TO_TRUNCATE = 8 * 1024 * 1024;
    private static final Logger log = LoggerFactory.getLogger(JournalTail.class);
    /**
     * Sentinel compared by identity in applyRecordState; it marks a state that moves archived
     * items, and an ordinary empty list never matches it.
     */
    private static final List<Snapshot> ARCHIVAL_RECORD_STATE = new ArrayList<Snapshot>();

    private ReentrantLock lock;

    /**
     * Highest index handed out so far, counting reserved archival indexes that callers never
     * receive.
     */
    private long allocatedRecordIndex;
    private BatchQueue<Long> archivalRecordIndexQueue;

    /**
     * Size of each put record, keyed by index; getTailBytes drops entries once their index falls
     * below the first app state record index.
     */
    private Map<Long, Integer> recordSizes;
    /**
     * bytesPut minus bytesRemoved is the tail size, and bytesRemoved minus bytesTruncated is what
     * is freed but not yet deleted.
     */
    private long bytesPut;
    private long bytesRemoved;
    private long bytesTruncated;

    /**
     * Item key mapped to the index of the record that last wrote it and its snapshot. Updates
     * remove the key and re-insert it at the end as records apply in index order, so the head of
     * the iteration is read as the oldest index still needed.
     */
    private Map<Object, Pair<Long, Snapshot>> appState;
    private SortedMap<Long, List<Snapshot>> recordStatesToApply;
    /**
     * Volatile so getAppliedRecordIndex and the wait loop can read it without taking the lock.
     */
    private volatile long appliedRecordIndex;
    /**
     * Index of the last archival record applied; items at or below it are moved by the next
     * archival record.
     */
    private long appliedArchivalRecordIndex;

    private Consumer<JournalRecord> consumer;
    /**
     * A null value marks an index with nothing to pass on, either skipped or reserved for
     * archiving.
     */
    private SortedMap<Long, JournalRecord> recordsToConsume;
    private long consumedRecordIndex;

    private Database database;
    private boolean archive;

    {
        lock = new ReentrantLock();

        allocatedRecordIndex = 0L;
        archivalRecordIndexQueue = new ArrayBatchQueue<Long>(Long.class);

        recordSizes = new TreeMap<Long, Integer>();
        bytesPut = 0L;
        bytesRemoved = 0L;
        bytesTruncated = 0L;

        appState = new LinkedHashMap<Object, Pair<Long, Snapshot>>();
        recordStatesToApply = new TreeMap<Long, List<Snapshot>>();
        appliedRecordIndex = 0L;
        appliedArchivalRecordIndex = 0L;

        consumedRecordIndex = 0L;
        recordsToConsume = new TreeMap<Long, JournalRecord>();
    }

    /**
     * Consumed, applied and allocated counters all start at lastRecordIndex, so the first index
     * allocated or expected is lastRecordIndex + 1. The given state is copied into a new
     * LinkedHashMap, keeping its order.
     */
    public JournalTail(Consumer<JournalRecord> consumer, Database database, LinkedHashMap<Object, Pair<Long, Snapshot>> appState, long lastRecordIndex, boolean archive) {
        this.consumer = consumer;
        this.database = database;
        this.appState = new LinkedHashMap<Object, Pair<Long, Snapshot>>(appState);
        this.consumedRecordIndex = lastRecordIndex;
        this.appliedRecordIndex = lastRecordIndex;
        this.allocatedRecordIndex = this.consumedRecordIndex;
        this.archive = archive;
    }

    /**
     * The worker is what fills the state slot of each reserved archival index, and application
     * waits at such an index until that slot is filled.
     */
    public void start(WorkerGroup workerGroup) {
        new MaintenanceWorker(workerGroup).start();
    }

    /**
     * A record without an index is ignored. Example: with 5 consumed, putting 7 leaves it waiting;
     * putting 6 then consumes 6 and 7 in order.
     */
    public void put(JournalRecord record, List<Snapshot> recordState) {
        if (record.getIndex() == null) {
            return;
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            Long recordIndex = record.getIndex();
            int recordSize = record.getData().length;

            this.bytesPut += recordSize;
            this.recordSizes.put(recordIndex, recordSize);

            this.recordsToConsume.put(recordIndex, record);
            this.recordStatesToApply.put(recordIndex, recordState);

            consumeAndApply();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Example: with 199 allocated, the increment gives 200, which is archival. So 200 gets a null
     * record, is queued for the worker, and 201 is returned instead.
     */
    public long allocateRecordIndex() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            long index = ++this.allocatedRecordIndex;
            if (isArchivalRecordIndex(index)) {
                this.recordsToConsume.put(index, null);
                this.archivalRecordIndexQueue.putNow(index);
                index = ++this.allocatedRecordIndex;
            }
            return index;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Null record and null state let both counters pass this index without calling the consumer or
     * changing appState.
     */
    public void skipRecordIndex(Long index) {
        if (index == null) {
            return;
        }
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            this.recordsToConsume.put(index, null);
            this.recordStatesToApply.put(index, null);
            consumeAndApply();
        } finally {
            lock.unlock();
        }
    }

    /**
     * An empty state yields applied + 1, meaning no existing record is needed.
     */
    public long getFirstAppStateRecordIndex() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return appState.isEmpty() ? appliedRecordIndex + 1 : appState.values().iterator().next().getLeft();
        } finally {
            lock.unlock();
        }
    }

    public long getAppliedRecordIndex() {
        return appliedRecordIndex;
    }

    /**
     * Polls every 100 ms until the applied index reaches the requested one. An interrupt restores
     * the thread's flag and throws UnexpectedException. Serialization runs after the lock is
     * released.
     */
    public JournalRecord constructActualAppStateJournalRecord(Long consumedRecordIndex) {
        // Get record index and "serialized" state
        Long recordIndex;
        while ((recordIndex = this.appliedRecordIndex) < consumedRecordIndex) {
            log.debug("Waiting for sync consumed and applied state: {}, {}", consumedRecordIndex, recordIndex);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new UnexpectedException(e);
            }
        }

        List<Snapshot> snapshots;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Re-read under the lock so the index matches the snapshots copied in the same
            // critical section; it may exceed the requested index.
            recordIndex = this.appliedRecordIndex;
            snapshots = this.appState.values().stream().map(Pair::getRight).collect(Collectors.toList());
        } finally {
            lock.unlock();
        }

        // Build journal record
        try {
            JournalRecord result = new JournalRecord();
            result.setIndex(recordIndex);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            // Each snapshot is written as a separate object, in appState order.
            for (Snapshot snapshot : snapshots) {
                oos.writeObject(snapshot);
            }

            oos.close();
            result.setSerializedItems(baos.toByteArray());
            return result;
        } catch (IOException e) {
            throw new UnexpectedException(e);
        }
    }

    /**
     * Returns the field itself, not a copy, so the lock covers only reading the reference.
     */
    public Map<Object, Pair<Long, Snapshot>> getAppState() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.appState;
        } finally {
            lock.unlock();
        }
    }

    public int getAppStateSize() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return appState.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The string is built under the lock and logged after it is released.
     */
    public void printAppState() {
        if (!log.isInfoEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        lock.lock();
        try {
            sb.append("App state items: ").append(appState.size());
            for (Pair<Long, Snapshot> pair : appState.values()) {
                sb.append("\n\t").append(pair.getRight());
            }
        } finally {
            lock.unlock();
        }
        log.info(sb.toString());

    }

    /**
     * Each loop stops at the first gap, so later indexes wait. The two maps drain separately, so a
     * state still missing at an archival index does not hold up consumption.
     */
    private void consumeAndApply() {
        Iterator<Map.Entry<Long, JournalRecord>> recordIterator = recordsToConsume.entrySet().iterator();
        while (recordIterator.hasNext()) {
            if (consumeRecord(recordIterator.next())) {
                recordIterator.remove();
            } else {
                break;
            }
        }

        Iterator<Map.Entry<Long, List<Snapshot>>> stateIterator = recordStatesToApply.entrySet().iterator();
        while (stateIterator.hasNext()) {
            if (applyRecordState(stateIterator.next())) {
                stateIterator.remove();
            } else {
                break;
            }
        }
    }

    /**
     * Only the next index is accepted; a null record advances the counter without calling the
     * consumer.
     */
    private boolean consumeRecord(Map.Entry<Long, JournalRecord> entry) {
        if (entry.getKey() != consumedRecordIndex + 1) {
            return false;
        }
        JournalRecord record = entry.getValue();
        if (record != null) {
            consumer.accept(record);
        }
        consumedRecordIndex++;
        return true;
    }

    /**
     * The sentinel is honoured only at an archival index, and a null state just advances. Example:
     * with 199 applied, a sentinel at 200 moves archived items, while null at 200 changes nothing.
     */
    private boolean applyRecordState(Map.Entry<Long, List<Snapshot>> entry) {
        long nextRecordIndex = appliedRecordIndex + 1;
        if (entry.getKey() != nextRecordIndex) {
            return false;
        }
        List<Snapshot> recordState = entry.getValue();
        if (isArchivalRecordIndex(nextRecordIndex) && recordState == ARCHIVAL_RECORD_STATE) {
            applyArchivalRecord(nextRecordIndex);
        } else if (recordState != null) {
            applyRecordState(nextRecordIndex, recordState);
        }
        appliedRecordIndex = nextRecordIndex;
        return true;
    }

    /**
     * Moves the sizes of records below the first app state index into bytesRemoved, a side effect
     * even when this is called only for debug logging. The result is bytesPut minus bytesRemoved.
     */
    private long getTailBytes() {
        long firstAppStateRecordIndex = getFirstAppStateRecordIndex();
        Iterator<Map.Entry<Long, Integer>> iterator = recordSizes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Integer> pair;
            if ((pair = iterator.next()).getKey() < firstAppStateRecordIndex) {
                int recordSize = pair.getValue();
                bytesRemoved += recordSize;
                iterator.remove();
            } else {
                break;
            }
        }
        return bytesPut - bytesRemoved;
    }

    private long getBytesToTruncate() {
        return bytesRemoved - bytesTruncated;
    }

    /**
     * Each item first removes its own key and its nested keys. Items not marked removed are then
     * re-inserted at the end under recordIndex, while nested items are not re-inserted themselves.
     */
    private void applyRecordState(Long recordIndex, List<Snapshot> recordState) {
        for (Snapshot item : recordState) {
            applyAppStateItem(recordIndex, item);
            if (!item.isRemoved()) {
                appState.put(item.getKey(), Pair.wrap(recordIndex, item));
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Record: {}, items: {}/{}, first record: {}, tail bytes: {}, bytes to truncate: {}", recordIndex,
                recordState.size(), appState.size(), getFirstAppStateRecordIndex(), getTailBytes(), getBytesToTruncate());
        }
    }

    /**
     * Recursive removal, so nested items inside an item leave appState too.
     */
    private void applyAppStateItem(Long recordIndex, Snapshot item) {
        Pair<Long, Snapshot> prev = appState.remove(item.getKey());
        if (log.isTraceEnabled()) {
            log.trace("{} -> {}: {}", prev != null ? prev.getLeft() : null, item.isRemoved() ? null : recordIndex, item);
        }
        for (Snapshot nested : item.getNestedItems()) {
            applyAppStateItem(recordIndex, nested);
        }
    }

    /**
     * Moves items whose index is at or below the previous archival index to the end, under the new
     * index. Example: previous 200, item at 150, new 300 puts that item at 300. They are collected
     * first because putting into the map during iteration would break the iterator.
     */
    private void applyArchivalRecord(long recordIndex) {
        List<Snapshot> archivedItems = new ArrayList<>();
        Iterator<Pair<Long, Snapshot>> it = appState.values().iterator();
        while (it.hasNext()) {
            Pair<Long, Snapshot> pair = it.next();
            if (pair.getLeft() > appliedArchivalRecordIndex) {
                break;
            }
            archivedItems.add(pair.getRight());
            it.remove();
        }
        for (Snapshot item : archivedItems) {
            appState.put(item.getKey(), Pair.wrap(recordIndex, item));
        }
        appliedArchivalRecordIndex = recordIndex;
    }

    /**
     * Example: 200 and 300 qualify, 100 does not because it is not above 100, and 250 does not.
     */
    private boolean isArchivalRecordIndex(long recordIndex) {
        return archive && recordIndex % ARCHIVE_EVERY_N_RECORDS == 0 && recordIndex > ARCHIVE_EVERY_N_RECORDS;
    }

    private class MaintenanceWorker extends Worker {
        /**
         * Worker-side counterparts of bytesPut and appliedArchivalRecordIndex, updated after each
         * archive attempt that passes the byte check.
         */
        private long bytesPutOnLastArchiving;
        private long lastArchiveRecordIndex;

        private MaintenanceWorker(WorkerGroup workerGroup) {
            super(workerGroup);
        }

        /**
         * Takes the queued reserved indexes in one batch. All but the last get a null state so
         * application passes them, only the last is archived, and truncation runs after.
         */
        @Override
        protected void run() throws Exception {
            Long[] archivalRecordIndexes = archivalRecordIndexQueue.take();

            // Set null to intermediate archival indexes
            ReentrantLock lock = JournalTail.this.lock;
            lock.lock();
            try {
                for (int i = 0; i < archivalRecordIndexes.length - 1; i++) {
                    recordStatesToApply.put(archivalRecordIndexes[i], null);
                }
            } finally {
                lock.unlock();
            }

            // Archive the last archival index
            archive(archivalRecordIndexes[archivalRecordIndexes.length - 1]);

            // Truncate archived items
            truncate();
        }

        /**
         * Below 16 MB put since the last archiving, the index just gets a null state. Otherwise it
         * gathers items at or below the last archive index under the lock, serializes and inserts
         * them outside it, then applies the sentinel. With no items, the sentinel is still
         * applied.
         */
        private void archive(long recordIndex) {
            List<Snapshot> items = new ArrayList<Snapshot>();

            ReentrantLock lock = JournalTail.this.lock;
            lock.lock();
            try {
                if (bytesPut - bytesPutOnLastArchiving < ARCHIVE_EVERY_N_BYTES) {
                    recordStatesToApply.put(recordIndex, null);
                    consumeAndApply();
                    return;
                }
                Iterator<Pair<Long, Snapshot>> it = appState.values().iterator();
                while (it.hasNext()) {
                    Pair<Long, Snapshot> pair;
                    // Relies on ascending index order, stopping at the first newer item.
                    if ((pair = it.next()).getLeft() <= lastArchiveRecordIndex) {
                        items.add(pair.getRight());
                    } else {
                        break;
                    }
                }
            } finally {
                lock.unlock();
            }

            List<Snapshot> recordState = ARCHIVAL_RECORD_STATE;
            if (!items.isEmpty()) {
                log.debug("Archiving [{} - {}) records ({} items)", lastArchiveRecordIndex, recordIndex, items.size());
                try {
                    JournalRecord record = new JournalRecord();
                    record.setIndex(recordIndex);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);

                    for (Snapshot item : items) {
                        oos.writeObject(item);
                    }
                    oos.close();
                    record.setSerializedItems(baos.toByteArray());

                    // The row stores the archival index as both record_index and start_index.
                    database.executeWithRetry(connection -> {
                        PreparedStatement ps = new StatementDef.Simple("Archive Journal", "insert into fr_journal(" +
                            "record_index, start_index, bytes) values(?, ?, ?)").prepareStatement(connection);
                        try (ps) {
                            ps.setLong(1, recordIndex);
                            ps.setLong(2, recordIndex);
                            ps.setBytes(3, record.getData());
                            ps.executeUpdate();
                        }
                    });
                } catch (Throwable e) {
                    log.error("Unable to store archival record", e);
                    // A null state lets the index pass without moving any items in appState.
                    recordState = null;
                }
            }

            // Filling this slot lets application continue past the reserved index, and the
            // worker's counters are updated even when the insert failed.
            lock.lock();
            try {
                recordStatesToApply.put(recordIndex, recordState);
                consumeAndApply();
                bytesPutOnLastArchiving = JournalTail.this.bytesPut;
                lastArchiveRecordIndex = recordIndex;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Calls getTailBytes for its side effect. When more than 8 MB is freed, it deletes rows
         * below the first app state index read under the lock. On failure bytes is set to zero, so
         * the same amount is still counted next time.
         */
        private void truncate() {
            Long truncateRecordIndex;

            long bytes = 0;
            ReentrantLock lock = JournalTail.this.lock;
            lock.lock();
            try {
                getTailBytes();
                if ((bytes = getBytesToTruncate()) > MIN_BYTES_TO_TRUNCATE) {
                    truncateRecordIndex = getFirstAppStateRecordIndex();
                } else {
                    truncateRecordIndex = null;
                }
            } finally {
                lock.unlock();
            }

            if (truncateRecordIndex != null) {
                try {
                    database.executeWithRetry(connection -> {
                        PreparedStatement ps = new StatementDef.Simple("Truncate Journal", "delete from fr_journal where" +
                            " record_index < ?").prepareStatement(connection);
                        try (ps) {
                            ps.setLong(1, truncateRecordIndex);
                            ps.executeUpdate();
                        }
                    });
                } catch (Throwable e) {
                    bytes = 0L;
                    log.error("Unable to truncate journal", e);
                }

                lock.lock();
                try {
                    bytesTruncated += bytes;
                } finally {
                    lock.unlock();
                }
            }
        }
    }
}

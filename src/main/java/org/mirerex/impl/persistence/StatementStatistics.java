/*
 * Keeps one shared set of counters per statement string, for batches, rows, time and errors, and
 * registers each set as a JMX MBean. Readers use a volatile copy-on-write TreeMap without locking.
 * A new key is added under the lock by copying the map and swapping the reference, so no reader
 * ever sees a map change while using it.
 */
package org.mirerex.impl.persistence;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.persistence.SelectStatementDef;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.MBeanHelper;

public class StatementStatistics {
    private static final StatementStatistics instance = new StatementStatistics();
    private volatile Map<String, StatementStats> statements = new TreeMap<>();
    private ReentrantLock lock = new ReentrantLock();

    public static StatementStatistics getInstance() {
        return instance;
    }

    public void add(StatementDef statementDef, int batchSize, long time, int errors) {
        // Statistics are keyed by the statement's string form
        String statementString = statementDef.toString();
        if (statementDef instanceof SelectStatementDef) {
            // For selects, the row count comes from the statement's own batch size, and the
            // batchSize argument is ignored.
            batchSize = ((SelectStatementDef)statementDef).getBatchSize();
        }
        StatementStats stats = statements.get(statementString);
        if (stats == null) {
            lock.lock();
            try {
                // The check is repeated under the lock so that two threads meeting the same new
                // statement create one stats object and one MBean registration.
                stats = statements.get(statementString);
                if (stats == null) {
                    stats = new StatementStats();
                    MBeanHelper.registerMBean(stats,
                            "org.mirerex:type=Persistence,name=" + statementDef.toString().replace(", ", "+"), true);
                    Map<String, StatementStats> newMap = new TreeMap<>(statements);
                    newMap.put(statementString, stats);
                    statements = newMap;
                }
            } finally {
                lock.unlock();
            }
        }
        // The counters are atomic, so concurrent updates made outside the lock are not lost.
        stats.batches.incrementAndGet();
        stats.rows.addAndGet(batchSize);
        stats.time.addAndGet(time);
        stats.errors.addAndGet(errors);
    }

    public interface StatementStatsMBean {
        long getBatches();
        long getRows();
        long getTime();
        long getErrors();
    }

    private static class StatementStats implements StatementStatsMBean {
        private AtomicLong batches = new AtomicLong();
        private AtomicLong rows = new AtomicLong();
        private AtomicLong time = new AtomicLong();
        private AtomicLong errors = new AtomicLong();
        @Override
        public long getBatches() { return batches.get(); }
        @Override
        public long getRows() { return rows.get(); }
        @Override
        public long getTime() { return time.get(); }
        @Override
        public long getErrors() { return errors.get(); }
        @Override
        public String toString() {
            return String.format("hits: %d, time: %d", batches.get(), time.get());
        }
    }
}

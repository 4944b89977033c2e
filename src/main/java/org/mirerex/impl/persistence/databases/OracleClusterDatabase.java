/*
 * Coordinates a single master node across a cluster that shares an Oracle database, and runs
 * transactions that are retried on transient errors. The row with id 0 in fr_lock_master acts as a
 * timed lease: start tries to create it, and a background MasterLockWorker extends it every second
 * while this node is master, or watches for it to expire and then takes it over. Each calling
 * thread registers a row in fr_lock_thread whose commit counter is updated in the same transaction
 * as its work, so after a dropped connection the counter read back shows whether the commit
 * landed. A newly elected master deletes these rows, waiting on rows still locked by open
 * transactions, so the old master's later commits fail. Per-thread start times and a running total
 * of execution time are kept in static state for monitoring.
 */
package org.mirerex.impl.persistence.databases;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.mirerex.Database;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.Flake;
import org.mirerex.util.SystemTime;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleClusterDatabase extends Database {

    /**
     * Milliseconds to sleep between attempts when a transient error stops connect, reconnect or
     * the thread-lock cleanup loop.
     */
    private static final int RECONNECT_INTERVAL = 1_000;

    /**
     * Milliseconds the worker sleeps after each extend or expiry check.
     */
    private static final int MASTER_LOCK_INTERVAL = 1_000;
    /**
     * Lease lengths in milliseconds; they are divided by 1_000 to give 60 seconds for
     * numtodsinterval, so a master that stops extending is seen as expired after about 60 worker
     * cycles.
     */
    private static final int MASTER_LOCK_THRESHOLD_ACQUIRE = 60_000;
    private static final int MASTER_LOCK_THRESHOLD_EXTEND = 60_000;

    private static final Logger log = LoggerFactory.getLogger(OracleClusterDatabase.class);

    /**
     * Each thread gets its own ThreadState on first use by getThreadState.
     */
    private static final ThreadLocal<ThreadState> threadLocalState = new ThreadLocal<>();
    /**
     * Weak keys let a ThreadState be dropped once nothing else refers to it; the set is
     * synchronized, but iteration still needs its lock, as in getLongestIncompleteTime.
     */
    private static final Set<ThreadState> threadStates = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final AtomicLong totalExecutionTime = new AtomicLong();

    private WorkerGroup workerGroup;
    private MasterLockWorker worker;

    private String nodeId;
    private Listener masterLockAcquired;
    private Listener masterLockLost;

    /**
     * Identifies this object in fr_lock_master; the extend and release statements match on it, so
     * another instance with the same nodeId cannot touch this one's lease.
     */
    private long instanceId = Flake.staticNextLong();

    public OracleClusterDatabase(WorkerGroup workerGroup, DataSource dataSource, String nodeId, Listener masterLockAcquired, Listener masterLockLost, LiquibaseRunMethod liquibaseRunMethod) {
        super(dataSource, liquibaseRunMethod);
        this.workerGroup = workerGroup;
        this.nodeId = nodeId;
        this.masterLockAcquired = masterLockAcquired;
        this.masterLockLost = masterLockLost;
    }

    /**
     * Must be called before stop, which uses the worker created here; if the acquire listener
     * throws, the lease is released and the worker is never started.
     */
    public void start() throws SQLException {
        worker = new MasterLockWorker(workerGroup);
        boolean master = tryInsertMasterLock();
        if (master) {
            log.info("Master lock created");
            try {
                masterLockAcquired.handle();
            } catch (Throwable e) {
                log.error("Listener failed", e);
                tryReleaseMasterLock();
                return;
            }
        }
        // A node that failed the insert starts as non-master and leaves takeover to the worker.
        worker.master = master;
        worker.start();
    }

    public void stop() throws InterruptedException {
        // stop the worker first, then try to release the master lock
        worker.stop();
        tryReleaseMasterLock();
    }

    @Override
    public <E extends Throwable> void executeWithRetry(Semaphore semaphore, Transactional<E> transactional, Listener<E> beforeRetry) throws E, SQLException, InterruptedException {
        ThreadState state = getThreadState();
        // The target is one past the counter already committed; the loop ends only once a commit
        // that reached that value is recorded locally.
        long commitCounter = state.commitCounter + 1;
        while (state.commitCounter != commitCounter) {
            semaphore.acquire();
            try (Connection connection = dataSource.getConnection(); ) {
                connection.setAutoCommit(false);
                doInTransaction(connection, transactional);
                // This update runs in the same transaction as the work, so both commit or neither
                // does; it matches no row once a new master has deleted this thread's row.
                if (!updateThreadLock(connection, state, commitCounter)) {
                    connection.rollback();
                    throw new MasterLockLostException();
                }
                connection.commit();
                state.commitCounter = commitCounter;
            } catch (SQLException e) {
                if (isTransientError(e)) {
                    log.warn("Transient database error, will try again", e);
                    beforeRetry.handle();
                    // reconnect reloads the counter from the database, which decides whether to
                    // loop again. Example: local counter 5, target 6; the commit succeeds but the
                    // connection drops before the reply, so the database holds 6, the loop ends
                    // and the work is not run twice; had the commit not landed, 5 is read and the
                    // work is retried.
                    reconnect(state);
                } else {
                    throw e;
                }
            } catch (Throwable e) {
                log.error("executeWithRetry failed", e);
                throw e;
            } finally {
                // Released on every pass, so each retry acquires the semaphore again.
                semaphore.release();
            }
        }
    }

    /**
     * Read path: no thread-lock counter is updated, so a transient failure simply runs the work
     * again until one attempt completes.
     */
    @Override
    public <E extends Throwable> void queryWithRetry(Semaphore semaphore, Transactional<E> transactional, Listener<E> beforeRetry) throws E, SQLException, InterruptedException {
        ThreadState state = getThreadState();
        while (true) {
            semaphore.acquire();
            try (Connection connection = dataSource.getConnection()) {
                doInTransaction(connection, transactional);
                break;
            } catch (SQLException e) {
                if (isTransientError(e)) {
                    log.warn("Transient database error, will try again", e);
                    beforeRetry.handle();
                    reconnect(state);
                } else {
                    throw e;
                }
            } catch (Throwable e) {
                log.error("queryWithRetry failed", e);
                throw e;
            } finally {
                semaphore.release();
            }
        }
    }

    @Override
    public long getTotalCompleteTime() {
        return totalExecutionTime.get();
    }

    /**
     * Idle threads hold Long.MAX_VALUE, so min stays at now and they add 0. Example: now 10_000
     * and one thread started at 7_500 gives 2_500; with no running thread the result is 0.
     */
    @Override
    public long getLongestIncompleteTime() {
        long now = SystemTime.getMilliseconds();
        long min = now;
        synchronized (threadStates) {
            for (ThreadState threadState : threadStates) {
                min = Math.min(min, threadState.executionStartedAt);
            }
        }
        return now - min;
    }

    /**
     * Does nothing for a thread that has never called getThreadState, since it has no ThreadState.
     */
    public static void startExecution(long startedAt) {
        ThreadState threadState = threadLocalState.get();
        if (threadState != null) {
            threadState.executionStartedAt = startedAt;
        }
    }

    /**
     * The total grows even for a thread without a ThreadState; only the per-thread start time
     * depends on one.
     */
    public static void completeExecution(long startedAt) {
        long now = SystemTime.getMilliseconds();
        ThreadState threadState = threadLocalState.get();
        if (threadState != null) {
            threadState.executionStartedAt = Long.MAX_VALUE;
        }
        totalExecutionTime.addAndGet(now - startedAt);
    }

    @Override
    public boolean isDuplicateKeyError0(SQLException e) {
        // Oracle reports unique-constraint violations with vendor error code 1.
        return e.getErrorCode() == 1;
    }

    /**
     * Any failure is only logged; an interrupt is restored on the thread so callers can still see
     * it.
     */
    public void extendMasterLock() {
        try {
            executeWithRetry(connection -> {
                if (!extendMasterLock(connection)) {
                    throw new MasterLockLostException();
                }
            });
        } catch (SQLException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("Unable to extend master lock", e);
        }
    }

    /**
     * Rolls back on any failure, including errors, before rethrowing; a rollback failure is
     * attached as suppressed so the original cause stays primary.
     */
    private <E extends Throwable> void doInTransaction(Connection connection, Transactional<E> transactional) throws SQLException, E {
        try {
            transactional.doInTransaction(connection);
        } catch (Throwable e) {
            try {
                connection.rollback();
            } catch (Throwable rollbackException) {
                log.warn("Unable to rollback transaction", rollbackException);
                e.addSuppressed(rollbackException);
            }
            throw e;
        }
    }

    /**
     * A thread's first call registers its thread-lock row through connect, which can block while
     * transient errors repeat.
     */
    private ThreadState getThreadState() throws SQLException, InterruptedException {
        ThreadState state = threadLocalState.get();
        if (state == null) {
            state = new ThreadState();
            threadLocalState.set(state);
            connect(state);
        }
        return state;
    }

    /**
     * Extending the lease and inserting the row in one transaction means a thread registers only
     * while this instance holds the master lock; a row inserted at counter 0 matches a fresh
     * ThreadState.
     */
    private void connect(ThreadState state) throws SQLException, InterruptedException {
        while (true) {
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                if (!extendMasterLock(connection)) {
                    throw new MasterLockLostException();
                }
                insertThreadLock(connection, state.id);
                connection.commit();
                break;
            } catch (SQLException e) {
                if (isTransientError(e)) {
                    log.warn("Transient database error, will try again", e);
                    Thread.sleep(RECONNECT_INTERVAL);
                } else {
                    throw e;
                }
            }
        }
    }

    private void reconnect(ThreadState state) throws SQLException, InterruptedException {
        while (true) {
            try (Connection connection = dataSource.getConnection()) {
                // Auto-commit suffices because only one committed value is read.
                connection.setAutoCommit(true);
                state.commitCounter = selectCommitCounter(connection, state.id);
                break;
            } catch (SQLException e) {
                if (isTransientError(e)) {
                    log.warn("Transient database error, will try again", e);
                    Thread.sleep(RECONNECT_INTERVAL);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Succeeds only when no row with id 0 exists; any SQLException, such as a duplicate key from
     * another node holding the row, means not master.
     */
    private boolean tryInsertMasterLock() {
        String sql = "" +
                "insert into fr_lock_master (id, instance_id, node_id, ts) " +
                "values (0, ?, ?, systimestamp + numtodsinterval(?, 'second'))";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            connection.setAutoCommit(true);
            ps.setLong(1, instanceId);
            ps.setString(2, nodeId);
            ps.setInt(3, MASTER_LOCK_THRESHOLD_ACQUIRE / 1_000);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Conditional takeover: the row changes only if its lease is already past, so if two nodes
     * race, one update matches and the other gets 0 rows.
     */
    private boolean acquireMasterLock(Connection connection) throws SQLException {
        String sql = "" +
                "update fr_lock_master " +
                "set instance_id = ?, node_id = ?, ts = systimestamp + numtodsinterval(?, 'second') " +
                "where id = 0 and ts < systimestamp";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, instanceId);
            ps.setString(2, nodeId);
            ps.setInt(3, MASTER_LOCK_THRESHOLD_ACQUIRE / 1_000);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Returns false once another instance has replaced instance_id, which is how loss of the lease
     * is detected.
     */
    private boolean extendMasterLock(Connection connection) throws SQLException {
        String sql = "" +
                "update fr_lock_master " +
                "set ts = systimestamp + numtodsinterval(?, 'second') " +
                "where id = 0 and instance_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, MASTER_LOCK_THRESHOLD_EXTEND / 1_000);
            ps.setLong(2, instanceId);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Moves the lease one second into the past so other nodes see it expired on their next check;
     * errors are ignored because this runs on shutdown and failure paths.
     */
    private void tryReleaseMasterLock() {
        String sql = "" +
                "update fr_lock_master " +
                "set ts = systimestamp - interval '1' second " +
                "where id = 0 and instance_id = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            connection.setAutoCommit(true);
            ps.setLong(1, instanceId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // swallow
        }
    }

    private void insertThreadLock(Connection connection, long threadLockId) throws SQLException {
        String sql = "" +
                "insert into fr_lock_thread (id, thread_name, commit_counter) " +
                "values (?, ?, 0)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, threadLockId);
            ps.setString(2, Thread.currentThread().getName());
            ps.executeUpdate();
        }
    }

    /**
     * A no-op update used to test the expiry condition; the count of matched rows is the answer,
     * and the row stays locked until the caller commits.
     */
    private boolean isMasterLockExpired(Connection connection) throws SQLException {
        String sql = "" +
                "update fr_lock_master " +
                "set instance_id = instance_id " +
                "where id = 0 and ts < systimestamp";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            return ps.executeUpdate() == 1;
        }
    }

    private boolean updateThreadLock(Connection connection, ThreadState state, long commitCounter) throws SQLException {
        try (PreparedStatement ps = new UpdateThreadLockStatementDef().prepareStatement(connection)) {
            ps.setLong(1, commitCounter);
            ps.setLong(2, state.id);
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * A missing row means a new master deleted this thread's registration, so the lease was lost.
     */
    private long selectCommitCounter(Connection connection, long threadLockId) throws SQLException {
        String sql = "" +
                "select commit_counter " +
                "from fr_lock_thread " +
                "where id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, threadLockId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    throw new MasterLockLostException();
                }
            }
        }
    }

    /**
     * id keys the thread's fr_lock_thread row; commitCounter mirrors its last committed value;
     * executionStartedAt is volatile because getLongestIncompleteTime reads it from other threads.
     */
    private static class ThreadState {
        private long id;
        private long commitCounter;
        private volatile long executionStartedAt = Long.MAX_VALUE;
        private ThreadState() {
            this.id = Flake.staticNextLong();
            threadStates.add(this);
        }
    }

    private static class UpdateThreadLockStatementDef extends StatementDef {
        @Override
        public String buildSql() {
            return "" +
                "update fr_lock_thread " +
                "set commit_counter = ? " +
                "where id = ?";
        }
    }

    private class MasterLockWorker extends Worker {

        /**
         * master and masterLockExpired are touched only by this worker after start sets master
         * before the worker starts.
         */
        private boolean master;
        private boolean masterLockExpired;

        private MasterLockWorker(WorkerGroup workerGroup) {
            super(workerGroup);
        }

        /**
         * One step per call followed by a sleep; a non-master node needs two steps to take over,
         * first seeing the lease expired, then attempting the conditional update on the next pass.
         */
        @Override
        public void run() throws Exception {
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                if (master) {
                    if (!extendMasterLock(connection)) {
                        connection.rollback();
                        // Clears only this worker thread's own ThreadState.
                        threadLocalState.remove();
                        log.info("Master lock lost");
                        master = false;
                        masterLockExpired = false;
                        invokeListener(masterLockLost);
                    }
                } else {
                    if (!masterLockExpired) {
                        masterLockExpired = isMasterLockExpired(connection);
                        if (masterLockExpired) {
                            log.info("Master lock expired");
                        }
                    } else {
                        // Thread locks are cleared before the listener runs, so the old master's
                        // threads cannot commit once this node acts as master.
                        if (acquireMasterLock(connection)) {
                            log.info("Master lock acquired");
                            deleteAllThreadLocks(connection);
                            invokeListener(masterLockAcquired);
                            master = true;
                        }
                        // Reset whether or not the takeover won, so a lost race goes back to
                        // checking expiry.
                        masterLockExpired = false;
                    }
                }
                // Commits the extend or takeover and releases the row lock taken by the expiry
                // check.
                connection.commit();
            } catch (SQLException e) {
                // If deleteAllThreadLocks throws after a successful takeover, master stays false
                // and masterLockExpired stays true, so the next pass tries the takeover again.
                log.warn("Database error, will try again", e);
            }
            Thread.sleep(MASTER_LOCK_INTERVAL);
        }

        @Override
        public boolean handleException(Throwable e) throws InterruptedException {
            // A listener failure releases the lease so another node can take over; all other
            // exceptions are left to Worker's own handling.
            if (e instanceof ListenerFailedException) {
                log.error("Listener failed", e);
                tryReleaseMasterLock();
                return false;
            } else {
                return super.handleException(e);
            }
        }

        private void invokeListener(Listener listener) throws ListenerFailedException {
            try {
                listener.handle();
            } catch (Throwable e) {
                throw new ListenerFailedException(e);
            }
        }

        /**
         * Each pass deletes rows not locked by open transactions, extends the lease so waiting
         * cannot let it expire, commits, then checks for rows left; it repeats every second until
         * the table is empty.
         */
        private void deleteAllThreadLocks(Connection connection) throws SQLException, InterruptedException {
            while (true) {
                deleteUnlockedThreadLocks(connection);
                if (!extendMasterLock(connection)) {
                    connection.rollback();
                    throw new SQLException("Master lock lost");
                }
                connection.commit();
                if (!logRemainingThreadLocks(connection)) {
                    break;
                }
                Thread.sleep(RECONNECT_INTERVAL);
            }
        }

        private void deleteUnlockedThreadLocks(Connection connection) throws SQLException {
            List<Long> ids = new ArrayList<>();
            // skip locked leaves out rows an in-flight transaction is updating, so this does not
            // block on them; they are retried on later passes.
            String select = "select id from fr_lock_thread for update skip locked";
            try (PreparedStatement ps = connection.prepareStatement(select)) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
            }
            // Nothing to delete this pass; the caller still extends the lease and checks what
            // remains.
            if (ids.isEmpty()) {
                return;
            }
            String delete = "delete from fr_lock_thread where id = ?";
            try (PreparedStatement ps = connection.prepareStatement(delete)) {
                for (long id : ids) {
                    ps.setLong(1, id);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }

        /**
         * Returns true while any thread-lock row remains, logging their thread names in order.
         */
        private boolean logRemainingThreadLocks(Connection connection) throws SQLException {
            String select = "select thread_name from fr_lock_thread order by thread_name";
            try (PreparedStatement ps = connection.prepareStatement(select)) {
                try (ResultSet rs = ps.executeQuery()) {
                    StringBuilder sb = new StringBuilder();
                    while (rs.next()) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(rs.getString(1));
                    }
                    if (sb.length() > 0) {
                        log.info("Waiting for the thread locks: {}", sb.toString());
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

    }

}

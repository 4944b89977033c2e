/*
 * Persists batches of processing contexts, one database transaction per batch, and then schedules
 * what follows each commit. Each pool worker takes a batch and sends contexts that have entities
 * to encrypt to the encryption queue instead. It serializes the remaining contexts' app-state
 * snapshots into a journal record. Inside a retried transaction it runs entity-manager commits,
 * handler commit actions and the journal insert. On success, apply actions, continued flows and
 * completed flows are scheduled and the record goes to the journal tail. On SQL or IO failure
 * every suspension is marked failed and reverted. Queued actions run together at the end of each
 * run.
 */
package org.mirerex.impl.persistence;

import static org.mirerex.util.BatchAction.putNow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mirerex.AppStateItem;
import org.mirerex.Database;
import org.mirerex.ProcessingContext;
import org.mirerex.ProcessingContext.Handler;
import org.mirerex.Suspension;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.ProcessingContextImpl;
import org.mirerex.impl.SuspensionContext;
import org.mirerex.impl.SuspensionImpl;
import org.mirerex.impl.crypto.EntityEncryptionExecutor;
import org.mirerex.impl.crypto.EntityEncryptionExecutor.EntitiesEncrypt;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchActionEx;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.mirerex.util.WorkerPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceExecutor {
    /**
     * Shared mapper that processEncryption uses to find the encrypted fields of an entity class.
     */
    public static final EntityMapper mapper = EntityMapper.getInstance();
    private static final Logger log = LoggerFactory.getLogger(PersistenceExecutor.class);

    private BatchQueue<ProcessingContextImpl> contextQueue;
    private JournalTail journalTail;
    private WorkerGroup workerGroup;
    private WorkerPool workerPool;
    private Database database;
    private BatchQueue<EntityEncryptionExecutor.EntitiesEncrypt> entitiesEncryptQueue;
    private Database.Semaphore semaphore;

    public PersistenceExecutor(WorkerGroup workerGroup,
            Database database,
            JournalTail journalTail,
            BatchQueue<EntityEncryptionExecutor.EntitiesEncrypt> entitiesEncryptQueue) {
        // The same semaphore instance is passed to every transaction this executor runs through
        // executeWithRetry.
        this.semaphore = new Database.Semaphore(3);

        this.workerGroup = workerGroup;
        this.database = database;
        this.journalTail = journalTail;
        this.entitiesEncryptQueue = entitiesEncryptQueue;
        workerPool = new WorkerPoolImpl();
        contextQueue = new ArrayBatchQueue<>(ProcessingContextImpl.class);
        workerGroup.registerMBean("ProcessingContext", contextQueue);
        workerGroup.registerMBean("ProcessingContext", semaphore);
    }

    /**
     * The journal tail is started before the workers because every worker run allocates record
     * indexes from it and puts records into it.
     */
    public void start() throws Exception {
        journalTail.start(workerGroup);
        workerPool.start();
        // adjustActiveThreadCount is overridden to do nothing, so this fixed count of six is not
        // changed by that hook.
        workerPool.setActiveThreadCount(6);
    }

    public BatchQueue<ProcessingContextImpl> getContextQueue() {
        return contextQueue;
    }

    private class WorkerPoolImpl extends WorkerPool {
        private WorkerPoolImpl() {
            super(workerGroup, ProcessingContextImpl.class.getSimpleName());
        }

        @Override
        protected void adjustActiveThreadCount() {
        }

        @Override
        protected Worker newWorker() throws Exception {
            return new PersistenceWorker();
        }
    }

    /**
     * The batchers are per-worker fields, reused on every run and cleared at its start, so no
     * batcher is shared between threads.
     */
    private class PersistenceWorker extends Worker {
        private BatchActionEx.BatcherEx<ProcessingContext.CommitContext, SQLException> commitBatcher =
                BatchActionEx.newBatcherEx();
        private Batcher<BatchAction> applyBatcher = BatchAction.newBatcher();
        private Batcher<BatchAction> revertBatcher = BatchAction.newBatcher();
        private Batcher<BatchAction> continueBatcher = BatchAction.newBatcher();

        @Override
        public void run() throws InterruptedException {
            // Contexts sent for encryption are already removed here, so the array can be shorter
            // than the batch taken from the queue.
            ProcessingContextImpl[] contexts = takeContexts();
            applyBatcher.clear();
            revertBatcher.clear();
            continueBatcher.clear();
            JournalRecord journalRecord = new JournalRecord();
            boolean commitFailed = false;
            List<AppStateItem.Snapshot> appStateItemSnapshots = new ArrayList<>();
            EntityManagerCommitProcessor emcp = new EntityManagerCommitProcessor(contexts);

            try {
                // Snapshots are collected and serialized before the transaction opens, because the
                // journal insert inside it needs the finished bytes.
                collectAppStateItems(contexts, journalRecord, appStateItemSnapshots);
                // The first callback is the transaction body. The second undoes one attempt's side
                // effects: it skips the journal index that attempt allocated and rebuilds the
                // record and snapshot list from scratch, so a retry starts with no stale data.
                database.executeWithRetry(semaphore, (connection) -> {
                    log.debug("Persistence transaction started with {} contexts", contexts.length);
                    emcp.execute(connection);
                    ProcessingContext.CommitContext commitContext =
                            new ProcessingContextImpl.CommitContext(journalRecord, connection);
                    // Commit actions receive the open connection, so any writes they make join
                    // this same transaction.
                    handleCommit(contexts, commitContext);

                    // The journal row is inserted last, after all other writes of the attempt have
                    // succeeded.
                    storeJournalRecord(journalRecord, connection);
                }, () -> {
                    journalTail.skipRecordIndex(journalRecord.getIndex());

                    journalRecord.clear();
                    appStateItemSnapshots.clear();
                    collectAppStateItems(contexts, journalRecord, appStateItemSnapshots);
                });

                // The entity-manager commit result is applied only after the whole transaction has
                // returned without an exception.
                emcp.applyCommitResult();

                handleApply(contexts);
                continueFlows(contexts);
                completeFlows(contexts);
            } catch (Database.MasterLockLostException e) {
                log.info("Master lock lost");
                return;
            } catch (SQLException | IOException e) {
                failCommit(contexts, e);
                commitFailed = true;
                log.error("Persistence transaction failed", e);
            }

            // This runs on both paths; after a successful commit it handles only contexts that
            // already report commit failure.
            handleRevert(contexts);
            // The queued actions run in a fixed order: apply actions, then revert actions, then
            // continuation actions.
            applyBatcher.process();
            revertBatcher.process();
            continueBatcher.process();

            // The record and its snapshots reach the journal tail only on success; otherwise its
            // index is skipped so the tail does not wait for it.
            if (!commitFailed) {
                journalTail.put(journalRecord, appStateItemSnapshots);
            } else {
                journalTail.skipRecordIndex(journalRecord.getIndex());
            }
        }

        private ProcessingContextImpl[] takeContexts() throws InterruptedException {
            return processEncryption(contextQueue.take());
        }

        /**
         * Sends each context that has any entity to encrypt to the encryption queue, together with
         * an action built by putNow on the context queue, and leaves it out of this batch.
         * Example: with three contexts where only the second has such entities, two contexts are
         * returned and one EntitiesEncrypt is queued.
         */
        private ProcessingContextImpl[] processEncryption(ProcessingContextImpl[] contexts) {
            Batcher<BatchAction> batcher = BatchAction.newBatcher();
            List<ProcessingContextImpl> result = new ArrayList<>(contexts.length);

            for (ProcessingContextImpl context : contexts) {
                EntitiesEncrypt entitiesEncrypt = null;

                // One EntitiesEncrypt per context gathers entities from all of its suspensions. It
                // is created on the first non-null list, so an empty but non-null list still
                // diverts the context.
                for (SuspensionImpl suspension : context.getSuspensionContexts().keySet()) {
                    List<EntityMixin> entitiesToEncrypt =
                            suspension.getEntityManager().takeEntitiesToEncrypt();

                    if (entitiesToEncrypt != null) {
                        if (entitiesEncrypt == null)
                            entitiesEncrypt = new EntitiesEncrypt(putNow(contextQueue, context));

                        for (EntityMixin entityMixin : entitiesToEncrypt) {
                            // The fields to encrypt depend on the entity class and on the mask of
                            // fields the entity has modified.
                            entitiesEncrypt.addEntity(
                                    entityMixin.$getState(),
                                    PersistenceExecutor.mapper.getEncryptedEntityFields(
                                            entityMixin.getClass(),
                                            entityMixin.$getState().modifiedFieldsMask),
                                    suspension);
                        }
                    }
                }

                if (entitiesEncrypt != null) {
                    BatchQueue<EntitiesEncrypt> queue = entitiesEncryptQueue;
                    // The puts are batched here and run together at batcher.process() below.
                    batcher.add(new BatchAction<>(entitiesEncrypt, queue, queue::putNow));
                } else {
                    result.add(context);
                }
            }

            batcher.process();

            return result.toArray(new ProcessingContextImpl[result.size()]);
        }

        private void storeJournalRecord(JournalRecord journalRecord,
                Connection connection) throws SQLException, IOException {
            // The index is allocated inside each attempt, which is why the retry callback skips it
            // if the attempt does not commit.
            journalRecord.setIndex(journalTail.allocateRecordIndex());

            try (PreparedStatement ps = new InsertJournalStatementDef().prepareStatement(connection)) {
                ps.setLong(1, journalRecord.getIndex());
                // Binding through setObject with Types.BIGINT lets a null first app-state index be
                // stored as SQL NULL.
                ps.setObject(2, journalTail.getFirstAppStateRecordIndex(), Types.BIGINT);
                byte[] data = journalRecord.getData();
                ps.setBytes(3, data);
                ps.executeUpdate();
            }
        }

        /**
         * Each handler's commit action runs against the transaction's CommitContext, and handlers
         * that return null are dropped. An SQLException thrown here fails the whole transaction.
         */
        private void handleCommit(ProcessingContextImpl[] contexts,
                ProcessingContext.CommitContext commitContext) throws SQLException {
            commitBatcher.clear();
            streamHandlers(contexts)
                    .map(Handler::commit)
                    .filter(Objects::nonNull)
                    .forEach(commitBatcher::add);

            commitBatcher.process(commitContext);
        }

        /**
         * Every suspension of each context not yet failed receives its own PersistenceError that
         * wraps the same cause.
         */
        private void failCommit(ProcessingContextImpl[] contexts, Exception e) {
            streamContexts(contexts, false)
                    .flatMap(pc -> pc.getSuspensionContexts().keySet().stream())
                    .forEach(suspension -> suspension.setCommitFailed(new PersistenceError(e)));
        }

        /**
         * This only queues the apply actions; they run when applyBatcher.process() is called at
         * the end of run().
         */
        private void handleApply(ProcessingContextImpl[] contexts) {
            streamHandlers(contexts)
                    .map(Handler::apply)
                    .filter(Objects::nonNull)
                    .forEach(applyBatcher::add);
        }

        /**
         * A suspension context marked to continue after commit gets a fresh ProcessingContextImpl
         * for its suspension, and that context's commit action is queued.
         */
        private void continueFlows(ProcessingContextImpl[] contexts) {
            streamContexts(contexts, false)
                    .flatMap(pc -> pc.getSuspensionContexts().values().stream())
                    .filter(SuspensionContext::isContinueAfterCommit)
                    .forEach(sc -> continueBatcher.add(
                            new ProcessingContextImpl(sc.getSuspension()).commit()));
        }

        /**
         * All completed suspensions of the batch are handed to completeFlows in one call; the call
         * is skipped when there are none.
         */
        private void completeFlows(ProcessingContextImpl[] contexts) {
            List<Suspension> list = streamContexts(contexts, false)
                    .flatMap(ctx -> ctx.getSuspensionContexts().keySet().stream())
                    .filter(SuspensionImpl::isCompleted)
                    .collect(Collectors.toList());
            if (!list.isEmpty()) {
                Suspension[] suspensions = list.toArray(new Suspension[list.size()]);
                MireRexImpl.getInstance().completeFlows(suspensions, suspensions.length);
            }
        }

        /**
         * The suspension contexts are copied before the map is cleared, because values() is a view
         * of that map. Each suspension is forked back into the context. Each post-flow handler may
         * wrap the current action: handler.revert(next) returns a replacement, and null keeps the
         * previous one. Example: with h1 returning a1 and h2 returning null, a1 is queued.
         */
        private void handleRevert(ProcessingContextImpl[] contexts) {
            streamContexts(contexts, true)
                    .forEach(pc -> {
                        Collection<SuspensionContext> suspensionContexts =
                                new ArrayList<>(pc.getSuspensionContexts().values());
                        pc.getSuspensionContexts().clear();
                        List<Handler> handlers = suspensionContexts.stream()
                                .flatMap(sc -> sc.getPostFlowHandlers().stream())
                                .collect(Collectors.toList());

                        suspensionContexts.forEach(sc -> pc.fork(sc.getSuspension(), sc.isJustStarted()));
                        BatchAction next = pc.commit();
                        for (Handler handler : handlers) {
                            BatchAction action = handler.revert(next);
                            if (action != null)
                                next = action;
                        }
                        revertBatcher.add(next);
                    });
        }

        /**
         * The flag selects either only failed contexts or only non-failed ones.
         */
        private Stream<ProcessingContextImpl> streamContexts(ProcessingContextImpl[] contexts, boolean commitFailed) {
            return Arrays.stream(contexts)
                    .filter(context -> context.isCommitFailed() == commitFailed);
        }

        /**
         * For each context its pre-flow handlers come first, then the post-flow handlers of each
         * suspension context, so commit and apply actions are queued in that order.
         */
        private Stream<Handler> streamHandlers(ProcessingContextImpl[] contexts) {
            return streamContexts(contexts, false)
                    .flatMap(pc -> Stream.concat(pc.getPreFlowHandlers().stream(),
                            pc.getSuspensionContexts()
                                    .values().stream()
                                    .flatMap(sc -> sc.getPostFlowHandlers().stream())));
        }

        /**
         * Skips failed contexts. A suspension gets its own snapshot when it continues after commit
         * or is completed, followed by the items its post-flow handlers report. With trace logging
         * on, each suspension's items are checked for shared state.
         */
        private void collectAppStateItems(ProcessingContextImpl[] contexts,
                JournalRecord journalRecord, List<AppStateItem.Snapshot> items) throws IOException {
            for (ProcessingContextImpl context : contexts) {
                if (!context.isCommitFailed()) {
                    for (ProcessingContext.Handler handler : context.getPreFlowHandlers())
                        handler.collectAppStateItems(items::add);

                    for (Map.Entry<SuspensionImpl, SuspensionContext> entry :
                            context.getSuspensionContexts().entrySet()) {
                        SuspensionImpl suspension = entry.getKey();
                        SuspensionContext suspensionContext = entry.getValue();
                        List<AppStateItem.Snapshot> contextItems = new ArrayList<>();

                        // Because && binds tighter than ||, the null check guards only the
                        // completed test; a continuing suspension context adds a snapshot without
                        // it.
                        if (suspensionContext.isContinueAfterCommit() ||
                                suspension != null && suspension.isCompleted())
                            contextItems.add(new AppStateItem.Snapshot(
                                    suspension, suspensionContext.isJustStarted()));

                        for (ProcessingContext.Handler handler : suspensionContext.getPostFlowHandlers())
                            handler.collectAppStateItems(contextItems::add);

                        if (log.isTraceEnabled())
                            ApplicationStateVerifier.checkForSharedState(contextItems);

                        items.addAll(contextItems);
                    }
                }
            }

            // One ObjectOutputStream writes all snapshots into one byte array. Skipped ephemeral
            // snapshots stay in the items list that goes to the journal tail.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            for (AppStateItem.Snapshot snapshot : items) {
                // items created and removed within the same batch are not written to the journal
                boolean ephemeral = snapshot.isCreated() && snapshot.isRemoved();
                if (!ephemeral)
                    oos.writeObject(snapshot);
            }
            // Closing flushes the object stream, so the buffer is complete before toByteArray is
            // called.
            oos.close();
            journalRecord.setSerializedItems(baos.toByteArray());
        }
    }

    /**
     * The three placeholders match the parameters bound in storeJournalRecord: record index, first
     * app-state index and record bytes.
     */
    private static class InsertJournalStatementDef extends StatementDef {
        @Override
        public String buildSql() {
            return "insert into fr_journal(record_index, start_index, bytes) " +
                    "values(?, ?, ?)";
        }
    }
}

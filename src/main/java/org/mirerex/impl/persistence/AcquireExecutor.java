/*
 * Serves entity acquire requests: a single prepare worker drains the request queue and groups
 * waiting processing contexts first by entity class and then by query criteria. Each entity class
 * gets its own execute worker, which runs the selector query for one criteria group per pass. Each
 * snapshot the query returns goes to one waiting context, and its primary key stays in the class's
 * acquired set until that context's handler posts a release request. Releases make every idle
 * criteria group of the class eligible to be queried again. One lock, shared by all workers,
 * guards the grouping maps, the criteria states and their queued flags.
 */
package org.mirerex.impl.persistence;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.Database;
import org.mirerex.ProcessingContext;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.DateUtil;
import org.mirerex.util.MultiQueueWorker;
import org.mirerex.util.TimeoutSet;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for processing entity acquire queries.
 *
 * Primary keys of acquired entities are kept in the acquiredPrimaryKeys set of their entity class
 * until the entity is released.
 */
public class AcquireExecutor {

    private static final Logger log = LoggerFactory.getLogger(AcquireExecutor.class);

    private Database database;
    /**
     * Callers fill this input queue through getRequestQueue; every context put here must carry an
     * AcquireSuspendHandler, because the prepare worker casts to it.
     */
    private BatchQueue<ProcessingContext> requestQueue;
    private Worker prepareWorker;

    // guarded by lock
    private Map<Class, ClassState> prepareMap = new HashMap<>();
    /**
     * Shared by the prepare worker and every execute worker; besides prepareMap it guards each
     * ClassState's criteriaStates and each CriteriaState's contexts, awaitingContexts and queued
     * flag.
     */
    private ReentrantLock lock = new ReentrantLock();

    public AcquireExecutor(WorkerGroup parentWorkerGroup, Database database) {
        this.database = database;
        WorkerGroup workerGroup = new WorkerGroup(parentWorkerGroup, "Acquire");
        requestQueue = new ArrayBatchQueue<>(ProcessingContext.class);
        workerGroup.registerMBean("Context", requestQueue);
        prepareWorker = new PrepareWorker(workerGroup);
    }

    /**
     * Only the prepare worker starts here; each execute worker starts when its ClassState is first
     * created.
     */
    public void start() throws Exception {
        prepareWorker.start();
    }

    public BatchQueue<ProcessingContext> getRequestQueue() {
        return requestQueue;
    }

    private class PrepareWorker extends Worker {

        private PrepareWorker(WorkerGroup workerGroup) {
            super(workerGroup);
        }

        @Override
        public void run() throws Exception {
            // Blocks for the next batch, then registers the whole batch under the lock so no
            // execute worker sees a half-updated criteria state.
            ProcessingContext[] contexts = requestQueue.take();
            lock.lock();
            try {
                for (ProcessingContext context : contexts) {
                    AcquireSuspendHandler handler = (AcquireSuspendHandler) context.getSuspendHandler();
                    SelectorQuery.Criteria criteria = handler.getCriteria();
                    ClassState classState = prepareMap.computeIfAbsent(criteria.getEntityClass(),
                            k -> new ClassState(getWorkerGroup()));
                    // Requests with equal criteria share one CriteriaState, so a single query
                    // serves all of them; a state that an execute worker detached for its query is
                    // recreated here, and the worker later merges its leftovers into the new
                    // state.
                    CriteriaState state = classState.criteriaStates.get(criteria);
                    if (state == null) {
                        state = new CriteriaState(criteria);
                        classState.criteriaStates.put(criteria, state);
                    }
                    // The queued flag keeps a state on acquireQueue at most once; a later request
                    // for the same criteria only joins the contexts list.
                    if (!state.queued) {
                        classState.acquireQueue.putNow(state);
                        state.queued = true;
                    }
                    state.contexts.add(context);
                    // An expiredAt of 0 means no deadline: such a context never times out and,
                    // when the query reports no result, is resumed at once.
                    if (handler.getExpiredAt() != 0) {
                        state.awaitingContexts.add(context, handler.getExpiredAt());
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Per-entity-class state; acquiredPrimaryKeys is touched only by this class's ExecuteWorker,
     * directly or through the query's AcquireContext, while criteriaStates is shared with the
     * prepare worker under the lock.
     */
    private class ClassState {

        private BatchQueue<CriteriaState> acquireQueue;
        private BatchQueue<ReleaseRequest> releaseQueue;

        private Set<Object> acquiredPrimaryKeys = new HashSet<>();
        private Map<SelectorQuery.Criteria, CriteriaState> criteriaStates = new HashMap<>();

        private ClassState(WorkerGroup workerGroup) {
            // The worker's constructor assigns acquireQueue and releaseQueue, so both exist before
            // computeIfAbsent returns and the prepare worker calls putNow.
            new ExecuteWorker(workerGroup).start();
        }

        private class ExecuteWorker extends MultiQueueWorker {

            private Batcher<BatchAction> batcher = BatchAction.newBatcher();

            private ExecuteWorker(WorkerGroup workerGroup) {
                super(workerGroup, null);
                acquireQueue = new ArrayBatchQueue<>(CriteriaState.class, this);
                releaseQueue = new ArrayBatchQueue<>(ReleaseRequest.class, this);
                registerMBean("Acquire", acquireQueue);
                registerMBean("Release", releaseQueue);
            }

            @Override
            public void run() throws Exception {
                // Overdue waiters are expired first, and the earliest remaining deadline is passed
                // to awaitQueues, so timeouts fire even when no queue receives work.
                Date nextTimeout = processTimeouts();
                if (!awaitQueues(nextTimeout)) {
                    return;
                }
                // Releases are handled before the query, so keys freed by them are already out of
                // acquiredPrimaryKeys when it runs.
                processReleaseRequests();

                CriteriaState criteriaState = acquireQueue.takeOneNow();
                if (criteriaState == null) {
                    return;
                }
                SelectorQuery.Criteria criteria = criteriaState.criteria;

                lock.lock();
                try {
                    // Detaching the state means requests that arrive during the query start a
                    // fresh CriteriaState, and this contexts list belongs to this worker alone.
                    criteriaStates.remove(criteria);
                    criteriaState.queued = false;
                } finally {
                    lock.unlock();
                }

                List<ProcessingContext> contexts = criteriaState.contexts;
                List<EntitySnapshot> snapshots = new ArrayList<>();
                // Snapshots are later paired with contexts by index, so the query must not return
                // more snapshots than the contexts.size() it is given.
                SelectorQuery.AcquireContext acquireContext = new SelectorQuery.AcquireContext(acquiredPrimaryKeys, contexts.size());
                try {
                    // snapshots::clear lets queryWithRetry drop rows gathered by a failed attempt;
                    // a PersistenceError result is thrown so it takes the same path as any other
                    // failure.
                    database.queryWithRetry(connection -> {
                        SelectorQuery query = new SelectorQuery();
                        query.init(connection);
                        Object result = query.doQuery(criteria, acquireContext);
                        if (result instanceof PersistenceError) {
                            throw (PersistenceError) result;
                        }
                        snapshots.addAll((List<EntitySnapshot>) result);
                    }, snapshots::clear);
                } catch (Database.MasterLockLostException e) {
                    log.info("Master lock lost");
                    return;
                } catch (Throwable e) {
                    contexts.forEach(p -> p.setExceptionOnResume(e));
                    ProcessingContext.resumeAll(contexts);
                    return;
                }

                if (acquireContext.wasNoResult()) {
                    continueFlowsWithNoResult(contexts);
                }

                continueFlowsWithSnapshots(criteriaState, contexts, snapshots);

                // Drops the served prefix: with 5 contexts and 3 snapshots, contexts 0-2 were
                // resumed and 3-4 remain.
                contexts.subList(0, snapshots.size()).clear();
                if (!contexts.isEmpty()) {
                    lock.lock();
                    try {
                        // the contexts that got no snapshot keep waiting in criteriaStates
                        CriteriaState concurrent = criteriaStates.putIfAbsent(criteria, criteriaState);
                        // If the prepare worker created a new state for these criteria during the
                        // query, the leftovers join it with their deadlines; otherwise the
                        // reinstated state has queued false and is queried again only after a
                        // release requeues it or a new request arrives.
                        if (concurrent != null) {
                            concurrent.contexts.addAll(contexts);
                            contexts.forEach(c -> {
                                long expiredAt = ((AcquireSuspendHandler) c.getSuspendHandler()).getExpiredAt();
                                if (expiredAt != 0)
                                    concurrent.awaitingContexts.add(c, expiredAt);
                            });
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }

            /**
             * Gathers expired waiters from all states under the lock and marks each with a
             * TimeoutException, but resumes them only after unlocking; returns the earliest
             * remaining deadline, folded with DateUtil.min starting from null.
             */
            private Date processTimeouts() {
                Date nextTimeout = null;
                List<ProcessingContext> timedOutContexts = null;
                lock.lock();
                try {
                    for (CriteriaState criteriaState : criteriaStates.values()) {
                        TimeoutSet<ProcessingContext> awaitingContexts = criteriaState.awaitingContexts;
                        ProcessingContext expired;
                        while ((expired = awaitingContexts.takeExpired()) != null) {
                            if (timedOutContexts == null) {
                                timedOutContexts = new ArrayList<>();
                            }
                            expired.setExceptionOnResume(new TimeoutException());
                            timedOutContexts.add(expired);
                        }
                        if (timedOutContexts != null) {
                            // timedOutContexts accumulates across states, so this removeAll may
                            // also receive contexts from earlier states, which are simply not
                            // found here.
                            criteriaState.contexts.removeAll(timedOutContexts);
                        }
                        nextTimeout = DateUtil.min(nextTimeout, awaitingContexts.getNextTimeout());
                    }
                } finally {
                    lock.unlock();
                }
                if (timedOutContexts != null) {
                    ProcessingContext.resumeAll(timedOutContexts);
                }
                return nextTimeout;
            }

            private void processReleaseRequests() {
                ReleaseRequest[] releaseRequests = releaseQueue.takeNow();
                if (releaseRequests.length > 0) {
                    for (ReleaseRequest request : releaseRequests) {
                        // Every key is freed first; the follow-up actions carried by reverted
                        // releases then run together in batcher.process.
                        acquiredPrimaryKeys.remove(request.primaryKey);
                        if (request.next != null) {
                            batcher.add(request.next);
                        }
                    }
                    batcher.process();

                    lock.lock();
                    try {
                        // A freed key may satisfy any waiting criteria group, so every state not
                        // already queued goes back on acquireQueue.
                        criteriaStates.values().stream()
                                .filter(state -> !state.queued)
                                .forEach(state -> {
                                    acquireQueue.putNow(state);
                                    state.queued = true;
                                });
                    } finally {
                        lock.unlock();
                    }
                }
            }

            /**
             * Resumes without a snapshot every context that has no deadline and removes it from
             * the list; contexts with a deadline keep waiting for a release.
             */
            private void continueFlowsWithNoResult(List<ProcessingContext> contexts) {
                List<ProcessingContext> noResultContexts = new ArrayList<>();
                contexts.forEach(c -> {
                    AcquireSuspendHandler handler = (AcquireSuspendHandler) c.getSuspendHandler();
                    if (handler.getExpiredAt() == 0) {
                        noResultContexts.add(c);
                    }
                });
                ProcessingContext.resumeAll(noResultContexts);
                contexts.removeAll(noResultContexts);
            }

            /**
             * Hands the first snapshots.size() contexts one snapshot each, in order, records each
             * key as acquired, stops tracking that context's deadline, and resumes the served
             * contexts together.
             */
            private void continueFlowsWithSnapshots(CriteriaState criteriaState, List<ProcessingContext> contexts, List<EntitySnapshot> snapshots) {
                for (int i = 0; i < snapshots.size(); i++) {
                    ProcessingContext context = contexts.get(i);
                    EntitySnapshot snapshot = snapshots.get(i);
                    AcquireSuspendHandler handler = (AcquireSuspendHandler) context.getSuspendHandler();
                    handler.setSnapshot(snapshot);
                    if (handler.getExpiredAt() != 0) {
                        criteriaState.awaitingContexts.remove(context);
                    }
                    Object primaryKey = snapshot.getPrimaryKey();
                    acquiredPrimaryKeys.add(primaryKey);
                    // Both handler paths free the key through releaseQueue; revert also passes its
                    // next action, which processReleaseRequests runs after freeing the key.
                    context.addHandler(new ProcessingContext.Handler() {
                        @Override
                        public BatchAction apply() {
                            return BatchAction.putNow(releaseQueue, new ReleaseRequest(primaryKey, null));
                        }

                        @Override
                        public BatchAction revert(BatchAction next) {
                            return BatchAction.putNow(releaseQueue, new ReleaseRequest(primaryKey, next));
                        }
                    });
                }
                ProcessingContext.resumeAll(contexts.subList(0, snapshots.size()));
            }
        }
    }

    /**
     * A group of contexts waiting on equal criteria; queued tells whether the state currently sits
     * on acquireQueue.
     */
    private static class CriteriaState {

        private SelectorQuery.Criteria criteria;
        private List<ProcessingContext> contexts = new ArrayList<>();
        private TimeoutSet<ProcessingContext> awaitingContexts = new TimeoutSet<>();
        private boolean queued;

        private CriteriaState(SelectorQuery.Criteria criteria) {
            this.criteria = criteria;
        }
    }

    /**
     * next is null for a release posted by apply and holds the follow-up action for one posted by
     * revert.
     */
    private class ReleaseRequest {

        private Object primaryKey;
        private BatchAction next;

        private ReleaseRequest(Object primaryKey, BatchAction next) {
            this.primaryKey = primaryKey;
            this.next = next;
        }
    }
}

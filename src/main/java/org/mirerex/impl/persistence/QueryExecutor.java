/*
 * Groups suspended contexts by query class into shared query objects, runs each object against the
 * database and then resumes its contexts. One prepare worker adds each context's criteria to the
 * open item for its class and queues an item when it creates it. Execute workers take items,
 * remove them from prepareMap, run the query and give the query or its error to each context's
 * handler. The lock guards prepareMap, which is shared by both kinds of worker. Once an item is
 * removed under the lock, it can take no more contexts while it runs.
 */
package org.mirerex.impl.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.Database;
import org.mirerex.ProcessingContext;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.Query;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.mirerex.util.WorkerPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryExecutor {
    private static final Logger log = LoggerFactory.getLogger(QueryExecutor.class);
    private BatchQueue<ProcessingContext> requestQueue;
    private BatchQueue<QueryItem> queryQueue;
    /**
     * Holds at most one open item per query class, which is the item that still accepts criteria.
     */
    private Map<Class, QueryItem> prepareMap = new HashMap<>();
    private ReentrantLock lock = new ReentrantLock();

    private Database database;
    private Worker prepareWorker;
    private WorkerPool executeWorkerPool;

    public QueryExecutor(WorkerGroup parentWorkerGroup, Database database) {
        this.database = database;

        WorkerGroup workerGroup = new WorkerGroup(parentWorkerGroup, "Query");
        requestQueue = new ArrayBatchQueue<>(ProcessingContext.class);
        queryQueue = new ArrayBatchQueue<>(QueryItem.class);
        workerGroup.registerMBean("Context", requestQueue);
        workerGroup.registerMBean("Query", queryQueue);
        prepareWorker = new PrepareWorker(workerGroup);
        executeWorkerPool = new ExecuteWorkerPool(workerGroup);
    }

    public void start() throws Exception {
        prepareWorker.start();
        executeWorkerPool.start();
        executeWorkerPool.setActiveThreadCount(16);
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
            ProcessingContext[] contexts = requestQueue.take();
            lock.lock();
            try {
                for (ProcessingContext context : contexts) {
                    // The cast relies on these contexts having been queued by
                    // QuerySuspendHandler.onSuspend.
                    QuerySuspendHandler suspendHandler = (QuerySuspendHandler)context.getSuspendHandler();
                    Class<? extends Query> queryClass = suspendHandler.getQueryClass();
                    QueryItem queryItem = prepareMap.get(queryClass);
                    try {
                        if (queryItem == null) {
                            // The new item is queued before any criteria are added. An execute
                            // worker that takes it blocks on the lock until this whole batch is
                            // prepared.
                            queryItem = new QueryItem(queryClass.newInstance());
                            prepareMap.put(queryClass, queryItem);
                            queryQueue.putNow(queryItem);
                        }
                        queryItem.add(suspendHandler.getCriteria(), context);
                    } catch (Exception e) {
                        context.setExceptionOnResume(new PersistenceError(e));
                        ProcessingContext.resumeAll(context);
                        continue;
                    }
                    // A full item leaves the map so the next context of this class starts a new
                    // item; the full one is already on the queue.
                    if (queryItem.query.isBatchFull())
                        prepareMap.remove(queryClass);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private class ExecuteWorkerPool extends WorkerPool {
        private ExecuteWorkerPool(WorkerGroup workerGroup) {
            super(workerGroup, null);
        }

        @Override
        protected Worker newWorker() throws Exception {
            return new Worker() {
                @Override
                public void run() throws Exception {
                    // takeOne can return null, and the worker then ends this run without doing
                    // work.
                    QueryItem queryItem = queryQueue.takeOne();
                    if (queryItem == null)
                        return;

                    lock.lock();
                    try {
                        // After this removal the prepare worker can no longer add to this item, so
                        // its contexts list stays fixed while the query runs.
                        prepareMap.remove(queryItem.query.getClass());
                    } finally {
                        lock.unlock();
                    }

                    try {
                        database.queryWithRetry(connection -> {
                            queryItem.query.init(connection);
                            queryItem.query.execute();
                        });
                    } catch (Database.MasterLockLostException e) {
                        log.info("Master lock lost");
                        return;
                    } catch (Throwable e) {
                        queryItem.query.setError(e);
                    }

                    // Every context in the item receives the same query object.
                    for (ProcessingContext context : queryItem.contexts) {
                        QuerySuspendHandler suspendHandler = (QuerySuspendHandler)context.getSuspendHandler();
                        suspendHandler.setExecutedQuery(queryItem.query);
                    }
                    ProcessingContext.resumeAll(queryItem.contexts);
                }
            };
        }
    }

    /**
     * Keeps criteria and contexts in matching order: each add() appends one of each.
     */
    private static class QueryItem {
        private Query query;
        private List<ProcessingContext> contexts = new ArrayList<>();

        public QueryItem(Query query) {
            this.query = query;
        }

        public void add(Object criteria, ProcessingContext context) {
            query.add(criteria);
            contexts.add(context);
        }
    }
}

/*
 * Holds the query class and criteria for one suspended context and routes that context to the
 * query queue. QueryExecutor reads the class and criteria, then stores the executed query here.
 * Resumed code then reads the result through getExecutedQuery, which fails if execution recorded
 * an error.
 */
package org.mirerex.impl.persistence;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.Query;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;

class QuerySuspendHandler<C, R> implements SuspendHandler {
    private C criteria;
    private Class<? extends Query<C, R>> queryClass;
    private Query<C, R> executedQuery;

    QuerySuspendHandler(Class<? extends Query<C, R>> queryClass, C criteria) {
        this.queryClass = queryClass;
        this.criteria = criteria;
    }

    @Override
    public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
        BatchQueue<ProcessingContext> queryQueue = MireRexImpl.getInstance().getQueryQueue();
        return new BatchAction<>(context, QuerySuspendHandler.class, queryQueue::putNow);
    }

    /**
     * setExecutedQuery must be called before this, or the null field throws NullPointerException.
     * A stored error is rethrown as a PersistenceError.
     */
    Query<C, R> getExecutedQuery() {
        Throwable error = executedQuery.getError();
        if (error != null)
            throw new PersistenceError(error);

        return executedQuery;
    }

    public void setExecutedQuery(Query<C, R> executedQuery) {
        this.executedQuery = executedQuery;
    }

    public C getCriteria() {
        return criteria;
    }

    public Class<? extends Query<C, R>> getQueryClass() {
        return queryClass;
    }
}

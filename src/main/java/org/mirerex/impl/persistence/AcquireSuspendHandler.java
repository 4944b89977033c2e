/*
 * Carries one acquire request for a suspended processing context: the selector criteria, an expiry
 * time and the snapshot that arrives later. onSuspend hands the context to the acquire queue held
 * by MireRexImpl. The package-level getter and setter let the acquire side read the criteria and
 * expiry and deliver the snapshot. getResult builds the entity once a snapshot is set.
 */
package org.mirerex.impl.persistence;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.persistence.EntityManager;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.SystemTime;

/**
 * Suspends a processing context until the acquire executor provides an entity snapshot
 * for the criteria, or the timeout expires.
 */
public class AcquireSuspendHandler<R> implements SuspendHandler {

    private SelectorQuery.Criteria criteria;
    private long expiredAt;
    private EntitySnapshot snapshot;

    public AcquireSuspendHandler(SelectorQuery.Criteria criteria, int timeout) {
        this.criteria = criteria;
        // Example: a 500 ms timeout at time 1000 gives 1500. A timeout of 0 stores 0 instead of
        // the current time.
        this.expiredAt = timeout != 0 ? SystemTime.getMilliseconds() + timeout : 0;
    }

    @Override
    public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
        BatchQueue<ProcessingContext> acquireQueue = MireRexImpl.getInstance().getAcquireQueue();
        // The returned action carries the context and this class as its key, and its action puts
        // the context on the acquire queue with putNow.
        return new BatchAction<>(context, AcquireSuspendHandler.class, acquireQueue::putNow);
    }

    public R getResult(EntityManager em) {
        // Returns null until setSnapshot has given a non-null snapshot.
        return snapshot != null ? snapshot.newEntity(em) : null;
    }

    SelectorQuery.Criteria getCriteria() {
        return criteria;
    }

    long getExpiredAt() {
        return expiredAt;
    }

    void setSnapshot(EntitySnapshot snapshot) {
        this.snapshot = snapshot;
    }
}

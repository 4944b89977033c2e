/*
 * Batches lookup criteria as the keys of a map and stores at most one entity snapshot per
 * criteria. A subclass walks the keys through getCriteriaIterator, runs its lookup and reports
 * each hit through putResult. getResult then builds an entity from the stored snapshot. A criteria
 * that got two hits is marked, and reading it throws NonUniqueResultError.
 */
package org.mirerex.impl.persistence;

import java.util.HashMap;
import java.util.Map;

import org.mirerex.persistence.EntityManager;
import org.mirerex.persistence.NonUniqueResultError;
import org.mirerex.persistence.Query;

public abstract class AbstractEntityQuery<C, E> extends Query<C, E> {

    /**
     * Each value is null (no hit yet), an EntitySnapshot, or the NON_UNIQUE_RESULT marker.
     */
    private Map<C, Object> map = new HashMap<>();

    private static final Object NON_UNIQUE_RESULT = new Object();

    @Override
    public void add(C criteria) {
        // Adding a criteria that is already present replaces its earlier result with null.
        map.put(criteria, null);
    }

    @Override
    public E getResult(C criteria, EntityManager entityManager) {
        EntitySnapshot snapshot = getSnapshot(criteria);
        return snapshot != null ? snapshot.newEntity(entityManager) : null;
    }

    @Override
    public boolean isBatchFull() {
        return map.size() == BATCH_SIZE;
    }

    public EntitySnapshot getSnapshot(C criteria) {
        Object result = map.get(criteria);
        if (result instanceof EntitySnapshot) {
            return (EntitySnapshot) result;
        } else if (result == NON_UNIQUE_RESULT) {
            throw new NonUniqueResultError();
        } else {
            return null;
        }
    }

    protected void putResult(C criteria, EntitySnapshot snapshot) {
        // Map.merge stores the snapshot directly when the current value is null. The lambda only
        // runs when a value already exists, so a second hit, or any later one, leaves the marker.
        map.merge(criteria, snapshot, (prev, next) -> prev != null ? NON_UNIQUE_RESULT : next);
    }

    protected int getCriteriaSize() {
        return map.size();
    }

    protected Iterable<C> getCriteriaIterator() {
        return map.keySet();
    }
}

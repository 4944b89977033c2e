/*
 * Batches criteria as map keys. Subclasses write results straight into the protected map, so a
 * criteria with no result reads as null, and repeated hits simply overwrite each other.
 */
package org.mirerex.impl.persistence;

import java.util.HashMap;
import java.util.Map;

import org.mirerex.persistence.EntityManager;
import org.mirerex.persistence.Query;

public abstract class AbstractQuery<C, R> extends Query<C, R> {

    protected Map<C, R> map = new HashMap<>();

    @Override
    public void add(C criteria) {
        map.put(criteria, null);
    }

    @Override
    public R getResult(C criteria, EntityManager entityManager) {
        return map.get(criteria);
    }

    @Override
    public boolean isBatchFull() {
        return map.size() == BATCH_SIZE;
    }
}

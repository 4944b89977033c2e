/*
 * Persistence error for a duplicate-key failure that keeps the offending entity for callers;
 * building it reverts current changes through the superclass.
 */
package org.mirerex.persistence;

import java.util.Collection;

import org.mirerex.impl.persistence.EntityMixin;

public class DuplicateKeyError extends PersistenceError {

    private final EntityMixin entity;

    public DuplicateKeyError(EntityMixin entity, StatementDef st, Collection<Object> params, Exception e) {
        super(st, params, e);
        this.entity = entity;
    }

    public EntityMixin getEntity() {
        return entity;
    }
}

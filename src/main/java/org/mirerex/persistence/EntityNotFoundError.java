/*
 * Error naming a missing referenced entity by its simple class name and primary key.
 */
package org.mirerex.persistence;

import org.mirerex.impl.persistence.EntityMixin;

public class EntityNotFoundError extends PersistenceError {

    public EntityNotFoundError(EntityMixin mixin) {
        super("Referenced entity not found (%s:%s)", mixin.getClass().getSimpleName(), mixin.$getPrimaryKey());
    }
}

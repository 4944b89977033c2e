/*
 * Holds one row read by a select, as a persisted object, an encrypted payload, an encrypted-field
 * mask and an lmk value, or only a PersistenceError if the read failed. newEntity turns it into an
 * entity owned by an EntityManagerImpl. If that manager already holds an entity of the same class
 * and primary key, that instance is returned, and it is refilled from the snapshot only when it
 * has no modified fields. Otherwise a new instance gets a fresh EntityState, is filled through the
 * shared EntityMapper, marked loaded and registered. Any stored error is rethrown on use.
 */
package org.mirerex.impl.persistence;

import java.util.BitSet;
import java.util.Collection;

import org.mirerex.persistence.EntityManager;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.SelectStatementDef;
import org.mirerex.util.UnexpectedException;

public class EntitySnapshot {
    public static final EntityMapper mapper = EntityMapper.getInstance();

    private Class entityClass;
    private Object primaryKey;
    private Object persisted;
    private EntityState.Encrypted encrypted;
    private BitSet encryptedFieldsMask;
    private Integer lmk;
    private PersistenceError error;

    EntitySnapshot(
            Class entityClass,
            Object primaryKey,
            Object persisted,
            EntityState.Encrypted encrypted,
            BitSet encryptedFieldsMask,
            Integer lmk
    ) {
        this.entityClass = entityClass;
        this.primaryKey = primaryKey;
        this.persisted = persisted;
        this.encrypted = encrypted;
        this.encryptedFieldsMask = encryptedFieldsMask;
        this.lmk = lmk;
    }

    /**
     * An error-only snapshot leaves all row fields null; newEntity and initEntity rethrow before
     * reading them.
     */
    private EntitySnapshot(PersistenceError e) {
        error = e;
    }

    public static EntitySnapshot newError(
            SelectStatementDef statement,
            Collection<Object> parameters,
            Exception e
    ) {
        return new EntitySnapshot(new PersistenceError(statement, parameters, e));
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public <U> U newEntity(EntityManager em) {
        if (error != null) {
            // Resets the stack trace to the current call, so the trace shows where the snapshot
            // was used, not where it was built.
            error.fillInStackTrace();
            throw error;
        }

        EntityManagerImpl emi = (EntityManagerImpl)em;
        EntityMixin mixin = emi.getManagedEntity(entityClass, primaryKey);
        if (mixin != null) {
            // An entity with in-memory changes keeps them: the snapshot is skipped and the
            // instance is returned unchanged.
            if (mixin.$getState().modifiedFieldsMask.isEmpty()) {
                initEntity(mixin, emi);
            }
            //noinspection unchecked
            return (U)mixin;
        }

        try {
            mixin = (EntityMixin)entityClass.newInstance();
            mixin.$setPrimaryKey(primaryKey);
            // The mask is cloned so that changes to one entity's mask leave the snapshot, and any
            // entity built from it later, untouched.
            mixin.$setState(new EntityState(
                    emi,
                    mixin,
                    persisted,
                    encrypted,
                    (BitSet)encryptedFieldsMask.clone(),
                    lmk
            ));
            mapper.initFromPersisted(mixin, emi);
            mixin.$setLoaded(true);
            // Registered only after it is fully filled; a later newEntity call with the same class
            // and key finds this instance.
            emi.addManagedEntity(mixin);
            //noinspection unchecked
            return (U)mixin;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new PersistenceError(e);
        }
    }

    void initEntity(EntityMixin mixin, EntityManagerImpl emi) {
        if (error != null) {
            error.fillInStackTrace();
            throw error;
        }

        EntityState state = mixin.$getState();
        state.persisted = persisted;
        state.encrypted = encrypted;
        // decrypted is reset because the encrypted payload has just been replaced.
        state.encryptedFieldsMask = (BitSet)encryptedFieldsMask.clone();
        state.decrypted = false;
        state.lmk = lmk;
        mapper.initFromPersisted(mixin, emi);
        mixin.$setLoaded(true);
    }

    Object getValue(EntityField field) {
        try {
            // Reads the column's value by reflection from the persisted object.
            return field.getPersistedField().get(persisted);
        } catch (IllegalAccessException e) {
            throw new UnexpectedException(e);
        }
    }
}

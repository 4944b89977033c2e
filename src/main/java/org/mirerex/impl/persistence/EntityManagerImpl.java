/*
 * Tracks the entities of one unit of work: a table mapping entity class and primary key to one
 * instance, a list of entities with pending writes, a list waiting for encryption and a cached
 * list of SQL actions. All four are created lazily and left null when empty. Calls that need the
 * database (find, query, select, load, refresh, decrypt, commit) pass a handler to Flow.suspend
 * and read its outcome once resumed. persist and remove change only in-memory state.
 * getCommitSqlActions turns the pending list into delete, insert or update actions, and then
 * applyCommit keeps the changes or revertChanges undoes them; both clear the lists.
 */
package org.mirerex.impl.persistence;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mirerex.Flow;
import org.mirerex.SuspendExecution;
import org.mirerex.impl.SuspensionImpl;
import org.mirerex.impl.continuation.ContinuationStack;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.crypto.DecryptSuspendHandler;
import org.mirerex.persistence.Entity;
import org.mirerex.persistence.EntityManager;
import org.mirerex.persistence.EntityNotFoundError;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.Query;
import org.mirerex.util.UnexpectedException;

/**
 * Each suspending method follows one stack protocol. On restore, popInt picks the resume point and
 * the saved locals are popped in reverse push order. After the inner call, a set stack.suspend
 * makes the method push its locals and then the resume index, and return null so its caller
 * unwinds too.
 */
public class EntityManagerImpl implements EntityManager, Instrumented {

    /**
     * Shared singleton that supplies field metadata, encrypted-field masks and persisted copies
     * for every entity class.
     */
    public static final EntityMapper mapper = EntityMapper.getInstance();

    /**
     * Identity map: addManagedEntity refuses a second instance for the same class and key.
     * Transient, so it is rebuilt lazily through getManagedEntities.
     */
    private transient Table<Class, Object, EntityMixin> managedEntities;
    /**
     * Entities to be inserted, updated or deleted, in the order they were listed; null means no
     * pending change.
     */
    private transient List<EntityMixin> modifiedEntities;
    /**
     * Filled by addEntityToEncrypt and handed over, then reset, by takeEntitiesToEncrypt.
     */
    private transient List<EntityMixin> entitiesToEncrypt;
    /**
     * Built once by getCommitSqlActions and returned unchanged until applyCommit or revertChanges
     * sets it back to null.
     */
    private transient Collection<SqlAction> commitSqlActions;
    
    /**
     * Returns the manager held by the current suspension.
     */
    public static EntityManagerImpl getCurrent() {
        return SuspensionImpl.getCurrent().getEntityManager();
    }
    
    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) throws SuspendExecution {
        ContinuationStack stack;
        EntityManagerImpl queryTarget;
        Class queryClass;
        FindQuery.Criteria criteria;
        runQuery: {
            EntityMixin entity;
            EntityManagerImpl loadTarget;
            EntityMixin toLoad;
            runLoad: {
                if ((stack = ContinuationStack.get()) != null && stack.restore) {
                    switch (stack.popInt()) {
                        case 0:
                            entity = (EntityMixin) stack.popObject();
                            loadTarget = (EntityManagerImpl) stack.popObject();
                            // toLoad stays null on restore because load resumes from the frame it
                            // saved on the stack itself.
                            toLoad = null;
                            break runLoad;
                        case 1:
                            queryTarget = (EntityManagerImpl) stack.popObject();
                            queryClass = null;
                            criteria = null;
                            break runQuery;
                        default:
                            break;
                    }
                }
                mapper.checkPrimaryKeyClass(entityClass, primaryKey);
                entity = getManagedEntity(entityClass, primaryKey);
                if (entity == null) {
                    // Not managed yet, query DB
                    queryClass = FindQuery.class;
                    criteria = new FindQuery.Criteria(entityClass, primaryKey);
                    queryTarget = this;
                    break runQuery;
                }
                if (entity.$isLoaded()) {
                    return (T) entity;
                }
                // Managed but not loaded yet
                loadTarget = this;
                toLoad = entity;
            }
            // load checks the loaded flag again and returns at once if another path already loaded
            // the entity.
            loadTarget.load(toLoad);
            if (stack != null && stack.suspend) {
                stack.pushObject(loadTarget);
                // Pushed loadTarget, then entity, then index 0, so restore pops the index, then
                // entity, then loadTarget.
                stack.pushObject(entity);
                stack.pushInt(0);
                return null;
            }
            return (T) entity;
        }
        // On a resumed run queryClass and criteria are null; query takes its handler from the
        // stack instead.
        Object result = queryTarget.query(queryClass, criteria);
        if (stack != null && stack.suspend) {
            stack.pushObject(queryTarget);
            stack.pushInt(1);
            return null;
        }
        return (T) result;
    }
    
    @Override
    public <T> T reference(Class<T> entityClass, Object primaryKey) {
        mapper.checkPrimaryKeyClass(entityClass, primaryKey);
        EntityMixin entity = getManagedEntity(entityClass, primaryKey);
        if(entity == null) {
            try {
                // Needs an accessible no-argument constructor; failures are wrapped in
                // UnexpectedException.
                entity = (EntityMixin) entityClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new UnexpectedException(e);
            }
            entity.$setPrimaryKey(primaryKey);
            entity.$setState(new EntityState(this, entity));
            addManagedEntity(entity);
        }
        return (T) entity;
    }
    
    @Override
    public <C, R> R query(Class<? extends Query<C, R>> queryClass, C criteria) throws SuspendExecution {
        ContinuationStack stack;
        QuerySuspendHandler<C, R> handler;
        QuerySuspendHandler suspendArg;
        runSuspend: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        handler = (QuerySuspendHandler) stack.popObject();
                        suspendArg = null;
                        break runSuspend;
                    default:
                        break;
                }
            }
            handler = new QuerySuspendHandler<>(queryClass, criteria);
            suspendArg = handler;
        }
        Flow.suspend(suspendArg);
        if (stack != null && stack.suspend) {
            stack.pushObject(handler);
            stack.pushInt(0);
            return null;
        }
        // The handler was saved across the suspension, so the criteria used here are the ones the
        // query ran with.
        return handler.getExecutedQuery().getResult(handler.getCriteria(), this);
    }

    @Override
    public <R> List<R> select(Class<R> resultClass, String nativeSql, Object... parameters) throws SuspendExecution {
        ContinuationStack stack;
        EntityManagerImpl queryTarget;
        Class queryClass;
        NativeQuery.Criteria criteria;
        runQuery: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        queryTarget = (EntityManagerImpl) stack.popObject();
                        queryClass = null;
                        criteria = null;
                        break runQuery;
                    default:
                        break;
                }
            }
            // Entity classes are rejected, so native rows never bypass the identity map.
            if (resultClass.getAnnotation(Entity.class) != null) {
                throw new PersistenceError("Entity can not be selected using native query");
            }
            queryClass = NativeQuery.class;
            criteria = new NativeQuery.Criteria<>(resultClass, nativeSql, parameters);
            queryTarget = this;
        }
        Object result = queryTarget.query(queryClass, criteria);
        if (stack != null && stack.suspend) {
            stack.pushObject(queryTarget);
            stack.pushInt(0);
            return null;
        }
        return (List) result;
    }

    @Override
    public void commit() throws SuspendExecution {
        ContinuationStack stack;
        CommitSuspendHandler handler;
        runSuspend: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        handler = null;
                        break runSuspend;
                    default:
                        break;
                }
            }
            handler = new CommitSuspendHandler();
        }
        Flow.suspend(handler);
        if (stack != null && stack.suspend) {
            stack.pushInt(0);
            return;
        }
    }

    @Override
    public <T> T load(T entity) throws SuspendExecution {
        ContinuationStack stack;
        EntityManagerImpl loadTarget;
        EntityMixin toLoad;
        runLoad: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        entity = (T) stack.popObject();
                        loadTarget = (EntityManagerImpl) stack.popObject();
                        toLoad = null;
                        break runLoad;
                    default:
                        break;
                }
            }
            EntityMixin mixin = (EntityMixin) entity;
            if (mixin == null || mixin.$isLoaded()) {
                return entity;
            }
            loadTarget = this;
            toLoad = mixin;
        }
        loadTarget.load0(toLoad);
        if (stack != null && stack.suspend) {
            stack.pushObject(loadTarget);
            stack.pushObject(entity);
            stack.pushInt(0);
            return null;
        }
        return entity;
    }

    @Override
    public <T> T decrypt(T entity) throws SuspendExecution {
        ContinuationStack stack;
        EntityState state;
        EntityMixin mixin;
        DecryptSuspendHandler handler;
        runSuspend: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        state = (EntityState) stack.popObject();
                        mixin = (EntityMixin) stack.popObject();
                        entity = (T) stack.popObject();
                        handler = null;
                        break runSuspend;
                    default:
                        break;
                }
            }
            if(entity == null) {
                return null;
            }
            mixin = (EntityMixin) entity;
            state = mixin.$getState();
            if (state == null) {
                throw new PersistenceError("Entity not managed");
            }
            if (state.decrypted || state.encrypted == null) {
                return entity;
            }
            handler = new DecryptSuspendHandler(mixin);
        }
        Flow.suspend(handler);
        if (stack != null && stack.suspend) {
            stack.pushObject(entity);
            stack.pushObject(mixin);
            stack.pushObject(state);
            stack.pushInt(0);
            return null;
        }
        // Once resumed, the entity counts as fully decrypted, so later calls return at the earlier
        // check.
        state.encryptedFieldsMask.clear();
        state.decrypted = true;
        if(state.persisted == null) {
            return entity;
        }
        // Fields changed in this unit of work keep their in-memory value; the others are reset
        // from the persisted copy. Example: encrypted fields at indices 2 and 5 with modified mask
        // {5} overwrite only field 2.
        for(EntityField entityField : mapper.getEncryptedEntityFields(mixin.getClass())) {
            if(!state.modifiedFieldsMask.get(entityField.getFieldIndex())) {
                try {
                    Object persistedValue = entityField.getPersistedField().get(state.persisted);
                    entityField.getField().set(mixin, persistedValue);
                } catch (IllegalAccessException e) {
                    throw new UnexpectedException(e);
                }
            }
        }
        return entity;
    }

    @Override
    public <T> T persist(T entity) {
        EntityMixin mixin = (EntityMixin) entity;
        EntityState state = mixin.$getState();
        if(state != null && !state.removed) {
            throw new PersistenceError("Entity already managed");
        }
        if(state != null) {
            // Deleted and added again in the same transaction (Cancel delete)
            state.removed = false;
            // A row that still exists stays in the identity table, because remove keeps persisted
            // entities there. Reviving it means cancelling the delete.
            if (state.persisted != null) {
                if (state.modifiedFieldsMask.isEmpty()) {
                    // remove() listed it only to be deleted: unchanged, there is nothing to write
                    modifiedEntities.remove(mixin);
                }
                return entity;
            }
        }
        // An entity never inserted was dropped from the table and the pending list by remove, so
        // both paths below register it again.
        if(state == null) {
            // Newly added, add to the list of managed entities
            state = new EntityState(this, mixin);
            addManagedEntity(mixin);
            // Marks every field as modified so the insert writes all of them. Example: an entity
            // with 4 fields gets bits 0 to 3.
            state.modifiedFieldsMask.set(0, mapper.getEntityFields(mixin.getClass()).length);
        } else {
            // Removed before it was inserted: managed again
            addManagedEntity(mixin);
        }
        mixin.$setState(state);
        mixin.$setLoaded(true);
        addModifiedEntity(mixin);
        // Queued for encryption only when at least one modified field is encrypted.
        if(mapper.getEncryptedFieldsMask(mixin.getClass()).intersects(state.modifiedFieldsMask)) {
            addEntityToEncrypt(mixin);
        }
        return entity;
    }

    @Override
    public void remove(Object entity) {
        EntityMixin mixin = (EntityMixin) entity;
        EntityState state = mixin.$getState();
        if (state == null) {
            throw new PersistenceError("Entity not managed");
        }
        if (state.removed) {
            throw new PersistenceError("Entity already removed");
        }
        // An entity with an empty mask is listed here so the commit produces its delete. One with
        // modified fields is not added again.
        if(state.modifiedFieldsMask.isEmpty()) {
            addModifiedEntity(mixin);
        }
        // A never-inserted entity needs no SQL. It is unmanaged and unlisted, but still flagged
        // removed so persist can revive it.
        if(state.persisted == null) {
            // Newly added
            managedEntities.remove(mixin.getClass(), mixin.$getPrimaryKey());
            modifiedEntities.remove(mixin);
        }
        state.removed = true;
    }

    @Override
    public <T> T refresh(T entity) throws SuspendExecution {
        ContinuationStack stack;
        EntityManagerImpl loadTarget;
        EntityMixin toLoad;
        runLoad: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        entity = (T) stack.popObject();
                        loadTarget = (EntityManagerImpl) stack.popObject();
                        toLoad = null;
                        break runLoad;
                    default:
                        break;
                }
            }
            EntityMixin mixin = (EntityMixin) entity;
            if(mixin == null || mixin.$isFresh()) {
                return entity;
            }
            loadTarget = this;
            toLoad = mixin;
        }
        loadTarget.load0(toLoad);
        if (stack != null && stack.suspend) {
            stack.pushObject(loadTarget);
            stack.pushObject(entity);
            stack.pushInt(0);
            return null;
        }
        return entity;
    }

    @Override
    public boolean hasModifications() {
        // Null-safe, because the list is null until something is modified.
        return modifiedEntities != null && !modifiedEntities.isEmpty();
    }

    public Collection<SqlAction> getCommitSqlActions() {
        if(modifiedEntities == null) {
            return Collections.emptyList();
        }
        if(commitSqlActions == null) {
            commitSqlActions = new ArrayList<>();
            // Classifies in list order: removed gives Delete, no persisted copy gives Insert,
            // otherwise an Update limited to the modified-field bits.
            for(EntityMixin entity : modifiedEntities) {
                EntityState state = entity.$getState();
                if(state.removed) {
                    commitSqlActions.add(new SqlAction.Delete(entity));
                } else if(state.persisted == null) {
                    commitSqlActions.add(new SqlAction.Insert(entity));
                } else {
                    BitSet modifiedFieldsMask = entity.$getState().modifiedFieldsMask;
                    commitSqlActions.add(new SqlAction.Update(entity, modifiedFieldsMask));
                }
            }
        }
        return commitSqlActions;
    }
    
    public void applyCommit() {
        if(managedEntities != null) {
            // Every managed entity becomes stale, so refresh reloads it after the commit.
            managedEntities.values().forEach((EntityMixin m)->m.$setFresh(false));
        }
        if(modifiedEntities == null) {
            // No modification
            return;
        }
        for(EntityMixin entity : modifiedEntities) {
            EntityState state = entity.$getState();
            if(!state.removed) {
                // The new persisted copy becomes the baseline for decrypt and revertChanges.
                // Example for the following line: encrypted {1,3} and modified {3} leave {1},
                // since field 3 was just written in plain form.
                state.persisted = mapper.newPersisted(entity);
                state.encryptedFieldsMask.andNot(state.modifiedFieldsMask); // encrypted fields = encrypted fields - modified fields
                state.modifiedFieldsMask.clear();
            } else {
                // Deleted rows lose their persisted copy and leave the identity map, so their key
                // can be used again.
                state.persisted = null;
                getManagedEntities().remove(entity.getClass(), entity.$getPrimaryKey());
            }
            state.encryptionPending = false;
        }
        commitSqlActions = null;
        modifiedEntities = null;
        entitiesToEncrypt = null;
    }
    
    public void revertChanges() {
        if(modifiedEntities == null) {
            // No modification
            return;
        }
        for(EntityMixin entity : modifiedEntities) {
            EntityState state = entity.$getState();
            // A new entity is treated as removed and unmanaged. A modified or removed existing one
            // gets removed set to false and its fields restored from the persisted copy.
            state.removed = state.persisted == null; // If new entity, mark as deleted as it was not committed
            if(state.removed) {
                getManagedEntities().remove(entity.getClass(), entity.$getPrimaryKey());
            } else {
                // Deleted or Modified entity -> restore persisted values
                state.modifiedFieldsMask.clear();
                mapper.initFromPersisted(entity, this);
            }
            state.encryptionPending = false;
        }
        commitSqlActions = null;
        modifiedEntities = null;
        entitiesToEncrypt = null;
    }
    
    /**
     * Looks up the identity map by the entity's concrete class and primary key.
     */
    EntityMixin getManagedEntity(Class entityClass, Object primaryKey) {
        return getManagedEntities().get(entityClass, primaryKey);
    }

    void addManagedEntity(EntityMixin entity) {
        Table<Class, Object, EntityMixin> managedEntities = getManagedEntities();
        // On a collision the earlier instance is put back before throwing, so the table keeps the
        // first one. Example message: "Order[42]".
        EntityMixin prev = managedEntities.put(entity.getClass(), entity.$getPrimaryKey(), entity);
        if(prev != null) {
            managedEntities.put(entity.getClass(), entity.$getPrimaryKey(), prev);
            throw new PersistenceError("Duplicate primary key: " + entity.getClass().getSimpleName() + "[" + entity.$getPrimaryKey() + "]");
        }
    }
    
    void addModifiedEntity(EntityMixin entity) {
        if (modifiedEntities == null) {
            modifiedEntities = new ArrayList<>();
        }
        modifiedEntities.add(entity);
    }
    
    /**
     * @return list of modifiedEntities
     */
    public List<EntityMixin> getModifiedEntities() {
        // Returns the live list itself, or null when nothing is pending.
        return modifiedEntities;
    }

    void addEntityToEncrypt(EntityMixin entity) {
        if(entitiesToEncrypt == null) {
            entitiesToEncrypt = new ArrayList<>();
        }
        entitiesToEncrypt.add(entity);
        // Flags the state and records the value of Crypto.getCurrentLmk() at the moment the entity
        // is queued.
        entity.$getState().encryptionPending = true;
        entity.$getState().lmk = Crypto.getCurrentLmk();
    }
    
    /**
     * Each batch is handed out once; the result is null when nothing is queued.
     */
    List<EntityMixin> takeEntitiesToEncrypt() {
        List<EntityMixin> result = entitiesToEncrypt;
        entitiesToEncrypt = null;
        return result;
    }

    /**
     * Always queries, whatever the loaded or fresh flags say. It saves entity and then handler, so
     * restore pops handler first.
     */
    private void load0(EntityMixin entity) throws SuspendExecution {
        ContinuationStack stack;
        QuerySuspendHandler<FindQuery.Criteria, Object> handler;
        QuerySuspendHandler suspendArg;
        runSuspend: {
            if ((stack = ContinuationStack.get()) != null && stack.restore) {
                switch (stack.popInt()) {
                    case 0:
                        handler = (QuerySuspendHandler) stack.popObject();
                        entity = (EntityMixin) stack.popObject();
                        suspendArg = null;
                        break runSuspend;
                    default:
                        break;
                }
            }
            Class<?> entityClass = entity.getClass();
            Object primaryKey = entity.$getPrimaryKey();
            handler = new QuerySuspendHandler<>(FindQuery.class, new FindQuery.Criteria(entityClass, primaryKey));
            suspendArg = handler;
        }
        Flow.suspend(suspendArg);
        if (stack != null && stack.suspend) {
            stack.pushObject(entity);
            stack.pushObject(handler);
            stack.pushInt(0);
            return;
        }
        FindQuery executedQuery = (FindQuery) handler.getExecutedQuery();
        EntitySnapshot snapshot = executedQuery.getSnapshot(handler.getCriteria());
        // A missing row raises EntityNotFoundError; otherwise the snapshot fills the given
        // instance in place.
        if (snapshot == null) {
            throw new EntityNotFoundError(entity);
        }
        snapshot.initEntity(entity, this);
    }
    
    private Table<Class, Object, EntityMixin> getManagedEntities() {
        // Recreated on first use, because the transient field is null after deserialization.
        if(managedEntities == null) {
            managedEntities = HashBasedTable.create();
        }
        return managedEntities;
    }

    /**
     * Rebuilds the persisted copy of each managed entity from its current field values, since that
     * copy is not carried through deserialization.
     */
    public void completeDeserialization() {
        if(managedEntities != null) {
            for(EntityMixin managedEntity : managedEntities.values()) {
                EntityState state = managedEntity.$getState();
                state.persisted = mapper.newPersisted(managedEntity);
            }
        }
    }
}

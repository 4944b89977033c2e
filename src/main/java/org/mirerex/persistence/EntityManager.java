package org.mirerex.persistence;

import java.io.Serializable;
import java.util.List;

import org.mirerex.SuspendExecution;
import org.mirerex.impl.SuspensionImpl;
import org.mirerex.impl.continuation.bytecode.Instrumented;

public interface EntityManager extends Serializable, Instrumented {

    static EntityManager getCurrent() {
        return SuspensionImpl.getCurrent().getEntityManager();
    }

    /**
     * Search for referenced entity and load it into the memory.
     *
     * @param type Mixin type entity class
     * @param id Primary key to be referenced
     * @param <T> Type of the entity
     * @return Entity instance with loaded data.
     */
    <T> T find(Class<T> type, Object id) throws SuspendExecution;

    /**
     * Returns non-loaded instance of the entity.
     *
     * @param type Mixin type entity class
     * @param id Primary key to be referenced
     * @param <T> Type of the entity
     * @return Not loaded entity instance.
     */
    <T> T reference(Class<T> type, Object id);

    <C, R> R query(Class<? extends Query<C, R>> queryClass, C param) throws SuspendExecution;

    <R> List<R> select(Class<R> type, String where, Object... args) throws SuspendExecution;

    /**
     * Saves new and changed entities.
     */
    void commit() throws SuspendExecution;

    /**
     * Loads non-loaded or refreshes already loaded entity.
     * @return The passed entity
     */
    <T> T load(T entity) throws SuspendExecution;
    <T> T decrypt(T entity) throws SuspendExecution;

    /**
     * Attaches entity to current transaction thus making it a managed instance. With commit entity will be saved as new or updated record.
     * @return The passed entity
     */
    <T> T persist(T entity);

    /**
     * Marks entity for removal in next commit.
     */
    void remove(Object entity);

    /**
     * Refreshes the entity with values loaded from the database.
     */
    <T> T refresh(T entity) throws SuspendExecution;

    boolean hasModifications();
}

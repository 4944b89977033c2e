/*
 * Represents one pending insert, update or delete of an entity and reports its failure. markFailed
 * and markStaled set a flag callers can query, and they record a PersistenceError on the
 * suspension as a commit failure. setSuspension must be called before either mark method. Each
 * subclass supplies the bind parameters that markFailed attaches to the error.
 */
package org.mirerex.impl.persistence;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mirerex.Database;
import org.mirerex.impl.ProcessingContextImpl;
import org.mirerex.impl.SuspensionImpl;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.StatementDef;

abstract class SqlAction {

    private SuspensionImpl suspension;
    private ProcessingContextImpl processingContext;
    private EntityMixin entity;
    private boolean failed;
    private boolean staled;

    protected SqlAction(EntityMixin entity) {
        this.entity = entity;
    }

    public void setSuspension(SuspensionImpl suspension) {
        this.suspension = suspension;
    }

    public ProcessingContextImpl getProcessingContext() {
        return processingContext;
    }

    public void setProcessingContext(ProcessingContextImpl processingContext) {
        this.processingContext = processingContext;
    }

    public EntityMixin getEntity() {
        return entity;
    }

    public void markFailed(StatementDef statementDef, SQLException e) {
        failed = true;
        // In the shown code getParameters is called only here, to put the bound values into the
        // error.
        PersistenceError pe = Database.newPersistenceError(entity, statementDef, getParameters(), e);
        suspension.setCommitFailed(pe);
    }

    protected abstract Collection<Object> getParameters();

    public void markStaled() {
        staled = true;
        // A stale row is reported as a fixed OptimisticLockException error with no statement or
        // parameters.
        suspension.setCommitFailed(new PersistenceError("OptimisticLockException"));
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isStaled() {
        return staled;
    }

    public static class Insert extends SqlAction {
        public Insert(EntityMixin entity) {
            super(entity);
        }

        @Override
        protected Collection<Object> getParameters() {
            return EntityMapper.getInstance().getColumnValues(getEntity());
        }
    }

    public static class Delete extends SqlAction {

        private Class entityClass;
        private Object primaryKey;

        public Delete(EntityMixin entity) {
            super(entity);
            entityClass = entity.getClass();
            // The class and primary key are read once, when the action is created, and the getters
            // return these stored values.
            primaryKey = entity.$getPrimaryKey();
        }

        public Class getEntityClass() {
            return entityClass;
        }

        public Object getPrimaryKey() {
            return primaryKey;
        }

        @Override
        protected Collection<Object> getParameters() {
            return Collections.singletonList(primaryKey);
        }
    }

    public static class Update extends SqlAction {
        private BitSet modifiedFieldsMask;

        public Update(EntityMixin entity, BitSet modifiedFieldsMask) {
            super(entity);
            this.modifiedFieldsMask = modifiedFieldsMask;
        }

        public BitSet getModifiedFieldsMask() {
            return modifiedFieldsMask;
        }

        @Override
        protected Collection<Object> getParameters() {
            // Values for the columns set in the mask come first and the primary key comes last, so
            // a mask with two bits set gives three entries.
            List<Object> fieldValues = EntityMapper.getInstance().getColumnValues(getEntity(), modifiedFieldsMask);
            List<Object> result = new ArrayList<>(fieldValues.size()+1);
            result.addAll(fieldValues);
            result.add(getEntity().$getPrimaryKey());
            return result;
        }
    }
}

/*
 * Runs insert, delete and update actions for one entity class as JDBC batches on a given
 * connection, and records each action's outcome on the action itself instead of throwing. Each
 * public method pairs a StatementDef, whose SQL comes from EntityMapper, with a setter lambda that
 * binds one action. doStatement prepares the statement once, then binds and batches actions from a
 * moving cursor, executes them, and starts again after an action that stopped the driver. Failures
 * and zero-row results are marked per action, and exceptions that Database.rethrowTransientError
 * rethrows escape to the caller.
 */
package org.mirerex.impl.persistence;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.mirerex.Database;
import org.mirerex.persistence.StatementDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BatchProcessor {
    private static final Logger log = LoggerFactory.getLogger(BatchProcessor.class);

    private EntityMapper mapper = EntityMapper.getInstance();
    /**
     * Used by every statement of this instance; it is never closed here.
     */
    private Connection connection;

    public BatchProcessor(Connection connection) {
        this.connection = connection;
    }

    /**
     * Binds every mapped field of each entity, so the parameter order must match the SQL from
     * getInsertStatement.
     */
    public void doInsert(Class entityClass, List<SqlAction.Insert> insertList) throws SQLException {
        doStatement(
            new InsertStatementDef(entityClass),
            insertList,
            (ps, insert) -> mapper.setAllFieldsToStatement(ps, insert.getEntity()));
    }

    /**
     * Binds only the primary key, as parameter 1.
     */
    public void doDelete(Class entityClass, List<SqlAction.Delete> deleteList) throws SQLException {
        doStatement(
            new DeleteStatementDef(entityClass),
            deleteList,
            (ps, delete) -> ps.setObject(1, delete.getPrimaryKey()));
    }

    /**
     * All actions share one statement built from modifiedFieldsMask, while each binds values
     * through its own mask, so the per-action masks must select the same fields or the parameters
     * won't line up with the SQL.
     */
    public void doUpdate(Class entityClass, BitSet modifiedFieldsMask, List<SqlAction.Update> updateList) throws SQLException {
        doStatement(
            new UpdateStatementDef(entityClass, modifiedFieldsMask),
            updateList,
            (ps, update) -> mapper.setModifiedFieldsToStatement(ps, update.getEntity(), update.getModifiedFieldsMask()));
    }

    private <T extends SqlAction> void doStatement(StatementDef statementDef, List<T> sqlActions, JdbcSetter<T> setter) throws SQLException {
        // A null statement means preparation failed and every action is already marked failed;
        // try-with-resources skips closing a null resource.
        try (PreparedStatement ps = prepareStatement(statementDef, sqlActions)) {
            if (ps == null)
                return; // actions already marked as failed

            // processed is the index of the first action not yet executed; each pass of the do
            // loop batches from there to the end, executes, and moves it past the executed
            // actions.
            int processed = 0;
            do {
                int i = processed;
                try {
                    int size = sqlActions.size();
                    for (; i < size; i++) {
                        T sqlAction = sqlActions.get(i);

                        // Maybe processes before other commits have failed
                        if (sqlAction.getProcessingContext().isCommitFailed()) {
                            sqlActions.remove(i);
                            size--;
                            i--;
                            continue;
                        }

                        // Set parameters
                        try {
                            setter.set(ps, sqlAction);
                        }
                        catch (SQLException e) {
                            throw e;
                        }
                        catch (Throwable e) { // Setter throws lambda exception
                            throw new SQLException(e);
                        }
                        ps.addBatch();
                    }

                }
                catch (SQLException e) {
                    // Database.rethrowTransientError sees the error first; actions are only marked
                    // failed if it returns.
                    Database.rethrowTransientError(e);

                    log.trace("Batch preparation failed", e);
                    // Mark all remaining actions as failed
                    int size = sqlActions.size();
                    // Starts at processed rather than i, because actions already added to this
                    // round's batch were never executed and fail as well.
                    for (int j = processed; j < size; j++) {
                        T sqlAction = sqlActions.get(j);
                        sqlAction.markFailed(statementDef, e);
                    }
                    return;
                }

                // The loop repeats only when executeBatch returns an index before the end, i.e.
                // the driver stopped at a failed action and left later ones unexecuted.
                processed = executeBatch(statementDef, ps, sqlActions, processed);

            }
            while (processed < sqlActions.size());
        }
    }

    private PreparedStatement prepareStatement(StatementDef statementDef, List<? extends SqlAction> sqlActions) throws SQLException {
        try {
            return statementDef.prepareStatement(connection);
        }
        catch (SQLException e) {
            Database.rethrowTransientError(e);

            for (SqlAction sqlAction: sqlActions) {
                sqlAction.markFailed(statementDef, e);
            }
            return null;
        }
    }

    private int executeBatch(StatementDef statementDef, PreparedStatement ps, List<? extends SqlAction> sqlActions, int startIndex) throws SQLException {
        // Nothing was batched in this round, for example when every remaining action was removed
        // as commit-failed, so there is nothing to execute.
        if (startIndex == sqlActions.size())
            return startIndex;

        try {
            int[] updateCounts = ps.executeBatch();
            // A count of zero means the statement touched no row, which is recorded as stale.
            markStaled(sqlActions, startIndex, updateCounts);
            return sqlActions.size();
        }
        catch (BatchUpdateException e) {
            Database.rethrowTransientError(e);

            log.trace("Batch execution failed", e);
            int[] updateCounts = e.getUpdateCounts();

            // Mark failed and staled actions
            markStaled(sqlActions, startIndex, updateCounts);
            // A count for every batched action means the driver kept going and marked failures
            // with EXECUTE_FAILED; a shorter array means it stopped at the first failure, right
            // after the last count. Example: startIndex 0 with 5 actions; 5 counts return 5, while
            // 2 counts fail action 2 and return 3, so actions 3 and 4 are batched again.
            boolean driverContinuesAfterFailure = (startIndex + updateCounts.length == sqlActions.size());
            if (driverContinuesAfterFailure) {
                markFailedMultipleErrors(statementDef, sqlActions, startIndex, e, updateCounts);
                return startIndex + updateCounts.length;
            }
            else {
                markFailedSingleError(statementDef, sqlActions, startIndex, e, updateCounts);
                return startIndex + updateCounts.length + 1;
            }
        }
        catch (SQLException e) {
            Database.rethrowTransientError(e);

            log.trace("Batch execution failed", e);
            // A plain SQLException gives no per-action counts, so every action of this round is
            // marked failed.
            for (int i = startIndex; i < sqlActions.size(); i++) {
                sqlActions.get(i).markFailed(statementDef, e);
            }
            return sqlActions.size();
        }
    }

    private void markStaled(List<? extends SqlAction> sqlActions, int startIndex, int[] updateCounts) {
        // updateCounts[i] belongs to the action at startIndex + i; negative codes such as
        // SUCCESS_NO_INFO are not treated as stale.
        for (int i = 0; i < updateCounts.length; i++) {
            if (updateCounts[i] == 0) {
                sqlActions.get(startIndex + i).markStaled();
            }
        }
    }

    private void markFailedMultipleErrors(StatementDef statementDef, List<? extends SqlAction> sqlActions, int startIndex, BatchUpdateException e, int[] updateCounts) {
        List<SqlAction> actionsToFail = new ArrayList<>();
        for (int i=0; i<updateCounts.length; i++) {
            // EXECUTE_FAILED marks the entries the driver could not run.
            if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                actionsToFail.add(sqlActions.get(startIndex + i));
            }
        }

        if (actionsToFail.size() == 1) {
            // Assume that the first exception was the only error
            actionsToFail.get(0).markFailed(statementDef, e.getNextException() != null ? e.getNextException() : e);
        }
        else {
            // Unfortunately we can't know the specific error for each one
            for (SqlAction action: actionsToFail) {
                action.markFailed(statementDef, e.getNextException() != null ? e.getNextException() : e);
            }
        }
    }

    private void markFailedSingleError(StatementDef statementDef, List<? extends SqlAction> sqlActions, int startIndex, BatchUpdateException e, int[] updateCounts) {
        // The failed action is the first one without a count; the chained next exception is used
        // as the cause when present.
        sqlActions.get(startIndex + updateCounts.length).markFailed(statementDef, e.getNextException() != null ? e.getNextException() : e);
    }

    private class InsertStatementDef extends StatementDef {
        private Class entityClass;

        private InsertStatementDef(Class entityClass) {
            this.entityClass = entityClass;
        }

        @Override
        public String buildSql() {
            return mapper.getInsertStatement(entityClass);
        }

        @Override
        public String toString() {
            return String.format("Insert %s", entityClass.getSimpleName());
        }
    }

    private class DeleteStatementDef extends StatementDef {
        private Class entityClass;

        private DeleteStatementDef(Class entityClass) {
            this.entityClass = entityClass;
        }

        @Override
        public String buildSql() {
            return mapper.getDeleteStatement(entityClass);
        }

        @Override
        public String toString() {
            return String.format("Delete %s", entityClass.getSimpleName());
        }
    }

    private class UpdateStatementDef extends StatementDef {
        private Class entityClass;
        private BitSet modifiedFieldsMask;

        private UpdateStatementDef(Class entityClass, BitSet modifiedFieldsMask) {
            this.entityClass = entityClass;
            this.modifiedFieldsMask = modifiedFieldsMask;
        }

        @Override
        public String buildSql() {
            return mapper.getUpdateStatement(entityClass, modifiedFieldsMask);
        }

        @Override
        public String toString() {
            // The update label also lists the modified field names, so updates with different
            // masks can be told apart.
            return String.format("Update %s (%s)", entityClass.getSimpleName(), mapper.getFieldNameListString(entityClass, modifiedFieldsMask));
        }
    }

    /**
     * Binds one action's parameters; it declares SQLException so the setter lambdas can throw it.
     */
    private interface JdbcSetter<T extends SqlAction> {
        void set(PreparedStatement ps, T sqlAction) throws SQLException;
    }
}

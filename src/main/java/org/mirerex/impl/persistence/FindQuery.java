/*
 * Loads entity snapshots by primary key: execute groups the requested criteria by entity class,
 * and doFind queries each class in batches through a FindStatementDef whose SQL comes from the
 * shared EntityMapper. Each row returned is stored with putResult under a Criteria rebuilt from
 * that row's own primary key. Bind, row and statement failures are stored as error snapshots for
 * the keys they affect. Results and errors share the same Criteria-keyed store, which getSnapshot
 * reads back.
 */
package org.mirerex.impl.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.mirerex.Database;
import org.mirerex.persistence.SelectStatementDef;
import org.mirerex.util.MapUtil;

class FindQuery extends AbstractEntityQuery<FindQuery.Criteria, Object> {
    private EntityMapper mapper = EntityMapper.getInstance();

    @Override
    public void execute() throws SQLException {
        // Grouping into one set per class gives each class its own batched query, and a key
        // requested twice for the same class collapses to one placeholder.
        Map<Class, Set<Object>> byClassMap = new HashMap<>();
        for (Criteria criteria : getCriteriaIterator()) {
            Set<Object> classPrimaryKeys = MapUtil.getHashSet(byClassMap, criteria.entityClass);
            classPrimaryKeys.add(criteria.primaryKey);
        }
        for (Map.Entry<Class, Set<Object>> entry : byClassMap.entrySet()) {
            doFind(entry.getKey(), entry.getValue());
        }
    }

    public void doFind(Class entityClass, Set<Object> primaryKeys) throws SQLException {
        FindStatementDef statement = null;
        try {
            Iterator<Object> keyIterator = primaryKeys.iterator();
            // Each pass takes up to ceilBatchSize keys from one shared iterator, so every batch
            // continues where the previous one stopped; size counts the keys still unread, and the
            // loop ends when it reaches zero.
            for (int size = primaryKeys.size(), batchSize; size > 0; size -= batchSize) {
                // The statement is built for this rounded-up size rather than the exact count. For
                // example, if this returned 8 with 5 keys left, 5 keys are bound and placeholders
                // 6 to 8 receive null.
                int ceilBatchSize = SelectStatementDef.getMaximumCeilBatchSize(size);
                batchSize = Math.min(ceilBatchSize, size);

                statement = new FindStatementDef(entityClass, ceilBatchSize);
                try (PreparedStatement ps = prepareStatement(statement)) {
                    for (int i = 1; i <= batchSize; i++) {
                        Object key = keyIterator.next();
                        try {
                            // A key that cannot be bound is recorded as an error once
                            // rethrowTransientError returns, but the batch still runs for the
                            // other keys.
                            mapper.setPrimaryKeyToStatement(ps, i, entityClass, key);
                        } catch (SQLException bindError) {
                            Database.rethrowTransientError(bindError);
                            putError(entityClass, key, statement, bindError);
                        }
                    }
                    // Fill the remaining placeholders of the rounded-up batch with null
                    for (int i = batchSize + 1; i <= ceilBatchSize; i++) {
                        ps.setObject(i, null);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // The key is read before the snapshot so that a mapping failure can
                            // still be filed under this row's key; the rebuilt Criteria matches a
                            // request only if this key equals the requested one.
                            Object primaryKey = mapper.getPrimaryKeyFromResultSet(entityClass, rs);
                            try {
                                EntitySnapshot entitySnapshot = mapper.getEntitySnapshotFromResultSet(entityClass, rs);
                                putResult(new Criteria(entityClass, primaryKey), entitySnapshot);
                            } catch (SQLException rowError) {
                                Database.rethrowTransientError(rowError);
                                putError(entityClass, primaryKey, statement, rowError);
                            } catch (Exception rowError) {
                                putError(entityClass, primaryKey, statement, rowError);
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqlError) {
            // A failure outside the per-key handlers, such as in prepare or execute, marks each
            // key of the class that has no stored snapshot yet, so results from earlier batches
            // are kept; statement is the last one built.
            Database.rethrowTransientError(sqlError);
            for (Object key : primaryKeys) {
                if (getSnapshot(new Criteria(entityClass, key)) == null) {
                    putError(entityClass, key, statement, sqlError);
                }
            }
        }
    }

    private void putError(Class entityClass, Object key, FindStatementDef statement, Exception cause) {
        // The error snapshot carries the failed statement and the key as a one-element list,
        // stored under the same kind of Criteria as a successful result.
        EntitySnapshot error = EntitySnapshot.newError(statement, Arrays.asList(key), cause);
        putResult(new Criteria(entityClass, key), error);
    }

    /**
     * Supplies the SQL for one entity class at a given placeholder count; toString gives the label
     * "Find" followed by the class's simple name.
     */
    private class FindStatementDef extends SelectStatementDef {
        private Class entityClass;

        private FindStatementDef(Class entityClass, int batchSize) {
            super(batchSize);
            this.entityClass = entityClass;
        }

        @Override
        public String buildSql(int batchSize) {
            return mapper.getSelectStatement(entityClass, batchSize);
        }

        @Override
        public String toString() {
            return String.format("Find %s", entityClass.getSimpleName());
        }
    }

    /**
     * Identifies one requested entity and keys its result; equals and hashCode compare both the
     * class and the primary key, so two instances with the same class and an equal key refer to
     * the same result.
     */
    public static class Criteria {
        private Class entityClass;
        private Object primaryKey;

        public Criteria(Class entityClass, Object primaryKey) {
            this.entityClass = entityClass;
            this.primaryKey = primaryKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Criteria criteria = (Criteria) o;

            if (!entityClass.equals(criteria.entityClass)) return false;
            if (!primaryKey.equals(criteria.primaryKey)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = entityClass.hashCode();
            result = 31 * result + primaryKey.hashCode();
            return result;
        }
    }

}

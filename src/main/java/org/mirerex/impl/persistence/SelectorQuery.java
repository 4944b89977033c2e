/*
 * Runs SQL selects for each Criteria key in the inherited map and stores the outcome back as that
 * key's value: an Integer count, a list of EntitySnapshot rows, or a PersistenceError. execute
 * must run before getResult. getResult throws stored errors and turns snapshot lists into entities
 * through the given EntityManager. Callers of doQuery may pass an AcquireContext to cap the rows
 * taken and to skip keys already held.
 */
package org.mirerex.impl.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mirerex.Database;
import org.mirerex.persistence.EntityManager;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.StatementDef;

public class SelectorQuery extends AbstractQuery<SelectorQuery.Criteria, Object> {

    private static final EntityMapper mapper = EntityMapper.getInstance();

    @Override
    public void execute() throws SQLException {
        // Errors that doQuery returns as PersistenceError values are stored like results, so the
        // later keys still run.
        for (Map.Entry<Criteria, Object> entry : map.entrySet()) {
            entry.setValue(doQuery(entry.getKey(), null));
        }
    }

    Object doQuery(Criteria criteria, AcquireContext acquireContext) throws SQLException {
        List<EntitySnapshot> result = new ArrayList<>();
        StatementDef statementDef = new StatementDefImpl(criteria);
        try (PreparedStatement preparedStatement = prepareStatement(statementDef)) {
            int index, i;
            // parameters and entityFields are parallel lists read at the same index i, and
            // entityFields must be at least as long. JDBC positions start at 1, so value i binds
            // to position i+1.
            for (i = index = 0; i< criteria.parameters.size(); i++) {
                EntityField entityField = criteria.entityFields.get(i);
                Object value = criteria.parameters.get(i);
                // Encrypted-searchable values are bound directly as a long, so they must already
                // be Longs; other values go through the mapper.
                if (entityField.isEncryptedSearchable()) {
                    preparedStatement.setLong(++index, (long) value);
                } else {
                    mapper.setColumnValue(entityField, value, preparedStatement, ++index);
                }
            }

            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (criteria.countOnly) {
                    // A count query reads the first column of the first row, and an empty result
                    // gives 0.
                    return rs.next() ? rs.getInt(1) : 0;
                }
                boolean isNext = rs.next();
                // noResult only records whether any row came back, so it stays false even if every
                // row is later skipped as already acquired.
                if (acquireContext != null)
                    acquireContext.noResult = !isNext;
                // Example: count 2, acquired keys {5}, rows with keys 5, 6, 7. Row 5 is skipped, 6
                // and 7 are added, and the loop stops once two snapshots are held.
                while (isNext && (acquireContext == null || acquireContext.count > result.size())) {
                    if (acquireContext == null || !acquireContext.acquiredPrimaryKeys.contains(
                            mapper.getPrimaryKeyFromResultSet(criteria.entityClass, rs))) {
                        result.add(mapper.getEntitySnapshotFromResultSet(criteria.entityClass, rs));
                    }
                    isNext = rs.next();
                }
            }
            return result;
        } catch (SQLException e) {
            // Any SQLException that returns from rethrowTransientError is wrapped with the
            // statement and its parameters, and kept as the result.
            Database.rethrowTransientError(e);
            return new PersistenceError(statementDef, criteria.parameters, e);
        } catch (ClassNotFoundException e) {
            return new PersistenceError(e);
        }
    }

    @Override
    public Object getResult(Criteria criteria, EntityManager entityManager) {
        Object result = map.get(criteria);
        // Null and count results pass through unchanged, and stored errors are thrown here when
        // read, not during execute.
        if (result != null && !(result instanceof Number)) {
            if (result instanceof PersistenceError) {
                throw (PersistenceError)result;
            }
            List<EntitySnapshot> entitySnapshotList = (List<EntitySnapshot>) result;
            List entityList = new ArrayList(entitySnapshotList.size());
            for (EntitySnapshot entitySnapshot : entitySnapshotList) {
                Object entity = entitySnapshot.newEntity(entityManager);
                entityList.add(entity);
            }
            return entityList;
        }
        return result;
    }

    /**
     * equals and hashCode use sql, parameters, offset, limit and countOnly. Criteria that differ
     * only in entityClass or entityFields therefore match the same map key.
     */
    public static class Criteria {
        private Class entityClass;
        private String sql;
        private List<Object> parameters;
        private List<EntityField> entityFields;
        private Integer offset;
        private Integer limit;
        private boolean countOnly;

        public Criteria(Class entityClass, String sql, List<Object> parameters, List<EntityField> entityFields, Integer offset, Integer limit, boolean countOnly) {
            this.entityClass = entityClass;
            this.sql = sql;
            this.parameters = parameters;
            this.entityFields = entityFields;
            this.offset = offset;
            this.limit = limit;
            this.countOnly = countOnly;
        }

        public Class getEntityClass() {
            return entityClass;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Criteria criteria = (Criteria) o;

            if (countOnly != criteria.countOnly) return false;
            if (!sql.equals(criteria.sql)) return false;
            if (!parameters.equals(criteria.parameters)) return false;
            if (offset != null ? !offset.equals(criteria.offset) : criteria.offset != null) return false;
            return limit != null ? limit.equals(criteria.limit) : criteria.limit == null;
        }

        @Override
        public int hashCode() {
            int result = sql.hashCode();
            result = 31 * result + parameters.hashCode();
            result = 31 * result + (offset != null ? offset.hashCode() : 0);
            result = 31 * result + (limit != null ? limit.hashCode() : 0);
            result = 31 * result + (countOnly ? 1 : 0);
            return result;
        }
    }

    /**
     * doQuery reads acquiredPrimaryKeys and count from this object and writes noResult, which
     * wasNoResult exposes once the query is done.
     */
    static class AcquireContext {

        private Set<Object> acquiredPrimaryKeys;
        private int count;
        private boolean noResult;

        public AcquireContext(Set<Object> acquiredPrimaryKeys, int count) {
            this.acquiredPrimaryKeys = acquiredPrimaryKeys;
            this.count = count;
        }

        public boolean wasNoResult() {
            return noResult;
        }
    }

    private static class StatementDefImpl extends StatementDef {

        private Criteria criteria;

        public StatementDefImpl(Criteria criteria) {
            this.criteria = criteria;
        }

        @Override
        public String buildSql() {
            return addLimitingClause(criteria.sql, criteria.offset, criteria.limit);
        }

        @Override
        public String toString(){
            // StatementStatistics keys its counters by this string, so all selector queries for
            // one entity class, such as "Selector Customer", share one entry.
            return "Selector " + criteria.entityClass.getSimpleName();
        }
    }
}

/*
 * Runs caller-supplied SQL and maps its rows to objects of a requested class. Each Criteria is a
 * key in the inherited map. execute replaces each key's value with either the mapped row list or a
 * PersistenceError. getResult later reads that value back and throws it if it is an error.
 * Failures are therefore captured per criteria during execute and surfaced only when that
 * criteria's result is requested.
 */
package org.mirerex.impl.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mirerex.Database;
import org.mirerex.persistence.EntityManager;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.persistence.SelectStatementDef;
import org.mirerex.persistence.StatementDef;

public class NativeQuery extends AbstractQuery<NativeQuery.Criteria, Object> {
    private static final EntityMapper mapper = EntityMapper.getInstance();

    public NativeQuery() {
    }

    @Override
    public void execute() throws SQLException {
        // Values are overwritten in place through the entry, so getResult only sees query results
        // once this loop has run.
        for (Map.Entry<NativeQuery.Criteria, Object> entry : this.map.entrySet()) {
            entry.setValue(doQuery(entry.getKey()));
        }
    }

    private Object doQuery(Criteria criteria) throws SQLException {
        StatementDef statementDef = new StatementDefImpl(criteria);
        try {
            PreparedStatement ps = prepareStatement(statementDef);
            try (ps) {
                // JDBC parameter indexes start at 1, so index is pre-incremented: parameters {a,
                // b} bind to slots 1 and 2 in array order.
                int index = 0;
                for (int i = 0; i < criteria.parameters.length; i++) {
                    Object parameter = criteria.parameters[i];
                    mapper.setColumnValue(parameter.getClass(), parameter, ps, ++index);
                }

                ResultSet rs = ps.executeQuery();
                try (rs) {
                    return mapper.getObjectListFromResultSet(criteria.resultClass, rs);
                }
            }
        } catch (SQLException e) {
            // Database.rethrowTransientError gets the first chance to throw. If it returns, the
            // failure is stored as a value carrying the statement and parameters, so execute
            // carries on with the remaining entries.
            Database.rethrowTransientError(e);
            return new PersistenceError(statementDef, Arrays.asList(criteria.parameters), e);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            return new PersistenceError(e);
        }
    }

    @Override
    public Object getResult(Criteria criteria, EntityManager entityManager) {
        Object result = this.map.get(criteria);
        // A null here means the map holds no value for this criteria.
        if (result == null) {
            return null;
        } else if (result instanceof PersistenceError) {
            throw (PersistenceError) result;
        } else {
            return result;
        }
    }

    @Override
    public boolean isBatchFull() {
        // The batch counts as full as soon as one criteria is held, so each batch carries a single
        // native query.
        return !map.isEmpty();
    }

    public static class Criteria<R> {
        private Class<R> resultClass;
        private String nativeSql;
        private Object[] parameters;

        public Criteria(Class<R> resultClass, String nativeSql, Object[] parameters) {
            this.resultClass = resultClass;
            this.nativeSql = nativeSql;
            this.parameters = parameters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Criteria<?> criteria = (Criteria<?>) o;

            if (!resultClass.equals(criteria.resultClass)) return false;
            if (!nativeSql.equals(criteria.nativeSql)) return false;
            // Parameters are compared element by element, so criteria built from separate but
            // equal arrays share one map entry and one execution.
            return Arrays.equals(parameters, criteria.parameters);

        }

        @Override
        public int hashCode() {
            int result = resultClass.hashCode();
            result = 31 * result + nativeSql.hashCode();
            result = 31 * result + Arrays.hashCode(parameters);
            return result;
        }
    }

    private static class StatementDefImpl extends SelectStatementDef {
        private Criteria criteria;

        private StatementDefImpl(Criteria criteria) {
            super(1);
            this.criteria = criteria;
        }

        @Override
        public String buildSql(int batchSize) {
            // batchSize is ignored, and the SQL text is sent exactly as supplied.
            return criteria.nativeSql;
        }

        @Override
        public String toString() {
            return "Native SQL";
        }
    }
}

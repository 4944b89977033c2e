/*
 * Builds SQL through subclasses and prepares it as a PreparedStatement wrapped in a dynamic proxy
 * that times each call. For each execution, the proxy reports the statement, item count, elapsed
 * time and error count to StatementStatistics. prepareStatement records the database product name
 * before calling buildSql, so subclasses may use addLimitingClause while building. Simple supplies
 * fixed SQL with a display title.
 */
package org.mirerex.persistence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.mirerex.impl.persistence.StatementStatistics;
import org.mirerex.impl.persistence.databases.OracleClusterDatabase;
import org.mirerex.util.SystemTime;

public abstract class StatementDef {

    /**
     * Matches a double-quoted upper-case name such as "ORDER_ID", quotes included, so the whole
     * token can be lower-cased.
     */
    private static final Pattern QUOTED_NAME = Pattern.compile("\"[A-Z0-9_]+\"");

    private String databaseProductName;

    public abstract String buildSql();

    public PreparedStatement prepareStatement(Connection connection) throws SQLException {
        // Must be set before buildSql, because addLimitingClause switches on it, and a null name
        // there throws NullPointerException.
        databaseProductName = connection.getMetaData().getDatabaseProductName();
        String sql = buildSql();
        if ("PostgreSQL".equals(databaseProductName)) {
            // Liquibase creates unquoted, hence lower-case, names on PostgreSQL
            sql = QUOTED_NAME.matcher(sql).replaceAll(m -> m.group().toLowerCase());
        }
        return (PreparedStatement) Proxy.newProxyInstance(StatementDef.class.getClassLoader(), new Class[]{PreparedStatement.class},
            new InvocationHandlerImpl(connection.prepareStatement(sql), getItemsInStatement()));
    }

    /**
     * A null or zero offset adds no offset, and a null limit adds no limit; with limit 5 and
     * offset 10, H2 and PostgreSQL give "sql limit 5 offset 10".
     */
    protected String addLimitingClause(String sql, Integer offset, Integer limit) {
        boolean o = offset != null && offset != 0;
        boolean l = limit != null;
        switch (databaseProductName) {
            case "H2":
            case "PostgreSQL":
                return sql + (l ? " limit " + limit : "") + (o ? " offset " + offset : "");
            case "Oracle":
                return (l ? sql.replaceFirst("(?<=^select)", " /*+ FIRST_ROWS(" + limit + ") */") : sql) +
                    (o ? " offset " + offset + " rows" : "") + (l ? " fetch next " + limit + " rows only" : "");
        }
        throw new IllegalArgumentException("Unsupported database");
    }

    /**
     * Subclasses override this when one execution or batch entry covers several items; the count
     * feeds the statistics.
     */
    protected int getItemsInStatement() {
        return 1;
    }

    @Override
    public String toString() {
        // Drops a trailing "StatementDef" from the simple class name, so a class named
        // FooStatementDef prints as "Foo".
        return getClass().getSimpleName().replaceAll(StatementDef.class.getSimpleName() + "$", "");
    }

    public static class Simple extends StatementDef {

        private String title;
        private String sql;

        public Simple(String title, String sql) {
            this.sql = sql;
            this.title = title;
        }

        @Override
        public String buildSql() {
            return sql;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Its counters accumulate across calls until the next execute call, which reports them and
     * resets them.
     */
    private class InvocationHandlerImpl implements InvocationHandler {

        private PreparedStatement target;
        private int itemsInStatement;

        private int batchSize;
        private int errors;
        private long time;

        public InvocationHandlerImpl(PreparedStatement target, int itemsInStatement) {
            this.target = target;
            this.itemsInStatement = itemsInStatement;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                switch (method.getName()) {
                    case "executeUpdate":
                    case "executeQuery":
                        // A single execution replaces any count accumulated by addBatch, while
                        // executeBatch keeps the accumulated total.
                        batchSize = itemsInStatement;
                        return execute(method, args);
                    case "executeBatch":
                        return execute(method, args);
                    case "addBatch":
                        batchSize += itemsInStatement;
                        return invoke(method, args);
                }
                return invoke(method, args);
            }
            catch (InvocationTargetException e) {
                // Failures of non-executing calls, such as parameter setters, are counted here and
                // reported with the next execution.
                errors++;
                throw e.getTargetException();
            }
        }

        private Object execute(Method method, Object[] args) throws Throwable {
            try {
                return invoke(method, args);
            }
            catch (InvocationTargetException e) {
                errors++;
                throw e.getTargetException();
            }
            finally {
                // Runs on success and failure alike; the time includes every call made since the
                // previous execution, not only the execute call.
                StatementStatistics.getInstance().add(StatementDef.this, batchSize, time, errors);
                time = 0;
                batchSize = 0;
                errors = 0;
            }
        }

        private Object invoke(Method method, Object[] args) throws Throwable {
            long startedAt = SystemTime.getMilliseconds();
            OracleClusterDatabase.startExecution(startedAt);
            try {
                return method.invoke(target, args);
            }
            finally {
                time += (SystemTime.getMilliseconds() - startedAt);
                OracleClusterDatabase.completeExecution(startedAt);
            }
        }
    }
}

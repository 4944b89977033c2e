// Stand-in for Oracle's JDBC data source, tests and README runs only (see README, "Stand-ins in stubs/").
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in for Oracle's JDBC data source {@code oracle.jdbc.pool.OracleDataSource}, for tests and README runs only
 * (the folder stubs/ is a test source root and never goes into the jar; production uses the real Oracle driver).
 * It hands on to H2 in MODE=Oracle; the URL is an H2 one, e.g. {@code jdbc:h2:tcp://127.0.0.1:9092/mem:cluster}
 * (H2's TCP server, so that several JVMs see one database). It supplies what H2 1.4.200 lacks of the Oracle SQL
 * the code sends: {@code numtodsinterval(x, 'second')} and {@code for update skip locked} are rewritten, the product
 * name is "Oracle" (but "H2" to Liquibase, which then writes H2 DDL) and a duplicate key is ORA-00001 (error code 1).
 */
public class OracleDataSource implements DataSource {

    private final JdbcDataSource h2 = new JdbcDataSource();

    public void setURL(String url) {
        h2.setURL(url.contains("MODE=") ? url : url + ";MODE=Oracle");
    }

    public String getURL() {
        return h2.getURL();
    }

    public void setUser(String user) {
        h2.setUser(user);
    }

    public void setPassword(String password) {
        h2.setPassword(password);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return wrap(Connection.class, h2.getConnection());
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return wrap(Connection.class, h2.getConnection(user, password));
    }

    static String toH2(String sql) {
        return sql.replaceAll("(?i)numtodsinterval\\(\\s*([^,()]+)\\s*,\\s*'second'\\s*\\)", "(cast($1 as int) * interval '1' second)")
                .replaceAll("(?i)for\\s+update\\s+skip\\s+locked", "for update");
    }

    static SQLException toOracle(SQLException e) {
        if (e.getErrorCode() != 23505) {
            return e;
        }
        if (e instanceof BatchUpdateException) {
            BatchUpdateException b = new BatchUpdateException(e.getMessage(), "23000", 1, ((BatchUpdateException) e).getLargeUpdateCounts(), e);
            b.setNextException(e.getNextException() == null ? null : toOracle(e.getNextException()));
            return b;
        }
        return new SQLIntegrityConstraintViolationException("ORA-00001: " + e.getMessage(), "23000", 1, e);
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(Class<T> type, T target) {
        return (T) Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class[]{type}, new Handler(target));
    }

    private static class Handler implements InvocationHandler {

        private final Object target;

        Handler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("getDatabaseProductName") && !StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().startsWith("liquibase.")))) {
                return "Oracle";
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
                args[0] = toH2((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof SQLException ? toOracle((SQLException) e.getCause()) : e.getCause();
            }
            Class<?> type = method.getReturnType();
            if (result != null && (type == Statement.class || type == PreparedStatement.class || type == CallableStatement.class || type == DatabaseMetaData.class)) {
                return wrap((Class<Object>) type, result);
            }
            return result;
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return h2.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        h2.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        h2.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return h2.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return h2.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return h2.isWrapperFor(iface);
    }
}

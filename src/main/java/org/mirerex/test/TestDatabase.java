/*
 * Runs each transactional callback on a connection from an H2 pool with auto-commit off, commits
 * after it returns, and repeats the whole attempt when the SQL error is judged transient; other
 * SQL errors propagate.
 */
package org.mirerex.test;

import java.sql.Connection;
import java.sql.SQLException;

import org.mirerex.Database;
import org.h2.jdbcx.JdbcConnectionPool;

public class TestDatabase extends Database {

    private JdbcConnectionPool jcp;

    public TestDatabase(JdbcConnectionPool jcp) {
        super(null, LiquibaseRunMethod.NONE);
        this.jcp = jcp;
    }

    @Override
    public <E extends Throwable> void executeWithRetry(Semaphore semaphore, Transactional<E> transactional, Listener<E> beforeRetry) throws E, SQLException, InterruptedException {
        while (true) {
            try {
                // Try-with-resources closes the connection after every attempt, failed ones
                // included, before the loop tries again.
                try (Connection cnn = jcp.getConnection()) {
                    cnn.setAutoCommit(false);
                    transactional.doInTransaction(cnn);
                    cnn.commit();
                }
                return;
            } catch (SQLException e) {
                if (isTransientError(e)) {
                    beforeRetry.handle();
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public boolean isDuplicateKeyError0(SQLException e) {
        // Only this one vendor error code counts as a duplicate key; the SQL state is not looked
        // at.
        return e.getErrorCode() == 23505;
    }
}

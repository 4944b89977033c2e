/*
 * Runs a unit of work inside one PostgreSQL transaction, retrying it on a fresh connection
 * whenever the failure counts as transient, and recognizes unique-key violations by their
 * SQLSTATE.
 */
package org.mirerex.impl.persistence.databases;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.mirerex.Database;

public class PostgresDatabase extends Database {

    public PostgresDatabase(DataSource dataSource, LiquibaseRunMethod liquibaseRunMethod) {
        super(dataSource, liquibaseRunMethod);
    }

    @Override
    public <E extends Throwable> void executeWithRetry(Semaphore semaphore, Transactional<E> transactional, Listener<E> beforeRetry) throws E, SQLException, InterruptedException {
        // Each pass opens a new connection, and the loop ends only after a successful commit or a
        // thrown exception.
        while (true) {
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                transactional.doInTransaction(connection);
                connection.commit();
                break;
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
        // 23505 is the PostgreSQL SQLSTATE for unique_violation.
        return "23505".equals(e.getSQLState());
    }

}

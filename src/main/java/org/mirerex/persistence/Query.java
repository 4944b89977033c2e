package org.mirerex.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Batched query executed through {@link EntityManager#query(Class, Object)}.
 *
 * @param <C> type of the query parameter
 * @param <R> type of the query result
 */
public abstract class Query<C, R> {

    public static final int BATCH_SIZE = 32;

    private Connection connection;
    private Throwable error;

    public abstract void add(C context);

    public abstract void execute() throws SQLException;

    public abstract R getResult(C context, EntityManager em);

    public abstract boolean isBatchFull();

    public void init(Connection connection) {
        this.connection = connection;
    }

    protected PreparedStatement prepareStatement(StatementDef statementDef) throws SQLException {
        return statementDef.prepareStatement(connection);
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}

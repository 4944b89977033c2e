/*
 * Unchecked Error for persistence failures; every constructor reverts pending changes of the
 * current EntityManagerImpl as the error is built. The statement constructor writes operation,
 * SQL, parameters and cause message into a multi-line message.
 */
package org.mirerex.persistence;

import java.util.Collection;

import org.mirerex.impl.persistence.EntityManagerImpl;

/**
 * Base class of persistence errors which contains useful information for
 * logging and debugging.
 */
public class PersistenceError extends Error {

    public PersistenceError() {
        revertChanges();
    }

    public PersistenceError(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
        revertChanges();
    }

    public PersistenceError(String message, Throwable cause) {
        super(message, cause);
        revertChanges();
    }

    public PersistenceError(Throwable cause) {
        super(cause);
        revertChanges();
    }

    public PersistenceError(StatementDef st, Collection<Object> params, Exception e) {
        // e must be non-null because its message is read; a null st or params prints as null.
        super(String.format("%n\tOperation: %s%n\tSQL: %s%n\tParams: %s%n\tError: %s", st, buildSql(st), params, e.getMessage()), e);
        revertChanges();
    }

    private void revertChanges() {
        try {
            // IllegalStateException means no active transaction and is ignored, so the error can
            // still be built.
            EntityManagerImpl.getCurrent().revertChanges();
        }
        catch (IllegalStateException noTransactionException) {
            // There is no active transaction so no changes are possible.
        }
    }

    private static String buildSql(StatementDef st) {
        if (st == null) {
            return null;
        }
        if (st instanceof SelectStatementDef) {
            // Select statements are rendered with a batch size of 1 for the message.
            return ((SelectStatementDef)st).buildSql(1);
        }
        return st.buildSql();
    }
}

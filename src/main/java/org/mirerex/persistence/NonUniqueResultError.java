package org.mirerex.persistence;

/**
 * Unexpected result of persistence engine.
 * Exception of this type is thrown if query result returned
 * more rows than expected.
 */
public class NonUniqueResultError extends PersistenceError {
}

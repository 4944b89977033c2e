/*
 * Persistence error for encryption failures; each constructor passes its arguments unchanged to
 * PersistenceError.
 */
package org.mirerex.impl.crypto;

import org.mirerex.persistence.PersistenceError;

public class EncryptionError extends PersistenceError {

    public EncryptionError(String messageFormat, Object... args) {
        super(messageFormat, args);
    }

    public EncryptionError(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionError(Throwable cause) {
        super(cause);
    }

}

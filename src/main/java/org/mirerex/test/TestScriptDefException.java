/*
 * Checked exception that carries a message and, in its second constructor, a cause.
 */
package org.mirerex.test;

public class TestScriptDefException extends Exception {
    public TestScriptDefException(String message) {
        super(message);
    }

    public TestScriptDefException(String message, Throwable cause) {
        super(message, cause);
    }
}

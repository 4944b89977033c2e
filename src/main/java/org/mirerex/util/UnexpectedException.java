/*
 * Unchecked exception that only wraps a cause, letting checked throwables pass without being
 * declared.
 */
package org.mirerex.util;

public class UnexpectedException extends RuntimeException {
	public UnexpectedException(Throwable cause) {
		super(cause);
	}
}

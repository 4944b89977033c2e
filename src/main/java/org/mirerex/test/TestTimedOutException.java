/*
 * An unchecked exception type with no state or constructors of its own.
 */
package org.mirerex.test;

public class TestTimedOutException extends RuntimeException {
}

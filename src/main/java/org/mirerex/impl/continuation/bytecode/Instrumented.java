package org.mirerex.impl.continuation.bytecode;

/**
 * Marks a type whose suspendable methods take part in continuations
 */
public interface Instrumented {
}

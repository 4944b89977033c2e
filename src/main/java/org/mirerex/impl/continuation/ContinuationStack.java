/*
 * Keeps saved values boxed in one list, popped last-in first-out, next to the restore and suspend
 * flags that Continuation reads and sets. The thread-local current points at the stack of
 * whichever continuation is executing on this thread.
 */
package org.mirerex.impl.continuation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Frames of a suspended flow: one LIFO of locals and operands, shared by all value kinds
 */
public class ContinuationStack implements Serializable {
    static final ThreadLocal<ContinuationStack> current = new ThreadLocal<>();

    public boolean restore;
    public boolean suspend;

    private final ArrayList<Object> values = new ArrayList<>();

    public static ContinuationStack get() {
        return current.get();
    }

    public void pushInt(int value) {
        values.add(value);
    }

    public int popInt() {
        // Pops must mirror pushes in reverse order and kind: a mismatched kind throws
        // ClassCastException, and popping an empty stack throws IndexOutOfBoundsException.
        return (Integer) pop();
    }

    public void pushLong(long value) {
        values.add(value);
    }

    public long popLong() {
        return (Long) pop();
    }

    public void pushFloat(float value) {
        values.add(value);
    }

    public float popFloat() {
        return (Float) pop();
    }

    public void pushDouble(double value) {
        values.add(value);
    }

    public double popDouble() {
        return (Double) pop();
    }

    public void pushObject(Object value) {
        values.add(value);
    }

    public Object popObject() {
        return pop();
    }

    private Object pop() {
        return values.remove(values.size() - 1);
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    void clear() {
        values.clear();
    }
}

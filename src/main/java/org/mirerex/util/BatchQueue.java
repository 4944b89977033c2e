/*
 * Abstract batching queue whose subclasses supply non-blocking puts, blocking and immediate takes,
 * waiting and wakeup. The base class adds convenience overloads that fill in a default batch size
 * and no deadline.
 */
package org.mirerex.util;

import java.util.Date;

import javax.annotation.Nonnull;

public abstract class BatchQueue <E> implements MBean {

    /**
     * Default upper bound on the number of elements returned by the take and takeNow overloads
     * that have no size argument.
     */
    private static final int DEFAULT_TAKE_MAX_ELEMENTS = 1024;

    private int takeMaxElements;

    protected BatchQueue() {
        this(DEFAULT_TAKE_MAX_ELEMENTS);
    }

    protected BatchQueue(int takeMaxElements) {
        this.takeMaxElements = takeMaxElements;
    }

    public abstract void putNow(E element);

    public void putNow(E[] elements) {
        putNow(elements, elements.length);
    }

    public abstract void putNow(E [] elements, int count);

    @Nonnull
    public E [] take() throws InterruptedException {
        return take(takeMaxElements, null);
    }

    @Nonnull
    public E [] take(int maxElements) throws InterruptedException {
        return take(maxElements, null);
    }

    @Nonnull
    public E [] take(Date deadline) throws InterruptedException {
        return take(takeMaxElements, deadline);
    }

    @Nonnull
    public abstract E [] take(int maxElements, Date deadline) throws InterruptedException;

    /**
     * Returns null instead of throwing when the take returns an empty array.
     */
    public E takeOne() throws InterruptedException {
        E [] elements = take(1, null);
        return elements.length == 0 ? null : elements[0];
    }

    public E takeOneNow() {
        E [] elements = takeNow(1);
        return elements.length == 0 ? null : elements[0];
    }

    @Nonnull
    public E [] takeNow() {
        return takeNow(takeMaxElements);
    }

    @Nonnull
    public abstract E [] takeNow(int maxElements);

    public abstract boolean await() throws InterruptedException;

    public abstract void wakeup();

    public abstract Class<E> getElementClass();

}

/*
 * Accumulates elements in a growable typed array and hands them to a processor as a buffer plus a
 * count when process is called. The buffer is allocated lazily at 1024 slots and doubled when
 * full. It is discarded after each process call, even if the processor throws, so each batch gets
 * a fresh array.
 */
package org.mirerex.util;

import java.lang.reflect.Array;

public class BatcherEx <T, C, E extends Exception> {

    private static final int INITIAL_CAPACITY = 1024;

    private Class <T> elementClass;
    private T [] buffer;
    private int count;
    private ProcessorEx <T, C, E> processor;
    private Thread thread;

    public BatcherEx(Processor <T, E> processor, Class <T> elementClass) {
        // Wraps the two-argument processor so that the stored processor ignores the context.
        this.processor = (buffer, count, context) -> processor.process(buffer, count);
        this.elementClass = elementClass;
    }

    public BatcherEx(ProcessorEx <T, C, E> processor, Class <T> elementClass) {
        this.processor = processor;
        this.elementClass = elementClass;
    }

    /**
     * Does nothing on an empty batch, so the processor never sees a count of zero.
     */
    public void process(C context) throws E {
        if (count > 0) {
            try {
                processor.process(buffer, count, context);
            } finally {
                clear();
            }
        }
    }

    public void process() throws E {
        process(null);
    }    

    public void add(T element) {
        ensureBufferCapacity();
        buffer [count ++] = element;
    }

    private void ensureBufferCapacity() {
        if (buffer == null) {
            buffer = (T[]) Array.newInstance(elementClass, INITIAL_CAPACITY);
        } else if (buffer.length == count) {
            // Doubling a full 1024-slot buffer gives 2048 slots, so the copy keeps every existing
            // element and the next add lands at index 1024.
            T [] newBuffer = (T[]) Array.newInstance(elementClass, count * 2);
            System.arraycopy(buffer, 0, newBuffer, 0, count);
            buffer = newBuffer;
        }
    }

    public void clear() {
        buffer = null;
        count = 0;
    }    

    private void checkThread() {
        Thread currentThread = Thread.currentThread();
        if (thread == null) {
            thread = currentThread;
        }
        if (thread != currentThread) {
            throw new IllegalStateException(thread.getName() + " != " + currentThread.getName());
        }
    }    

    public interface ProcessorEx <T, C, E extends Exception> {

        void process(T [] buffer, int count, C context) throws E;

    }

    public interface Processor <T, E extends Exception> {

        void process(T [] buffer, int count) throws E;

    }    

}

/*
 * Specializes BatcherEx for context-free processing with only unchecked exceptions, so callers run
 * a batch with the no-argument process().
 */
package org.mirerex.util;

public class Batcher <T> extends BatcherEx <T, Void, RuntimeException> {

    public Batcher(BatcherEx.Processor <T, RuntimeException> processor, Class <T> elementClass) {
        super(processor, elementClass);
    }

    Batcher(ProcessorEx<T, Void, RuntimeException> processor, Class <T> elementClass) {
        super(processor, elementClass);
    }

    /**
     * Passing a context is rejected; process() calls the superclass method directly with null,
     * which bypasses this override.
     */
    public void process(Void context) {
        throw new IllegalArgumentException();
    }

    public void process() {
        super.process(null);
    }

    public interface Runnable <T> {

        void run(Batcher <T> batcher);

        static <E> Class <Runnable <E>> getParameterizedClass() {
            return (Class <Runnable<E>>) (Object) Runnable.class;
        }

    }

    public interface Processor <T> extends BatcherEx.Processor <T, RuntimeException> { }

}

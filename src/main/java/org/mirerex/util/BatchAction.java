/*
 * Adapts BatchActionEx to context-free processors that throw only runtime exceptions, and adds
 * helpers that collect actions into one Batcher and run them in a single pass. Each action carries
 * an element and a batcher key, and ProcessorImpl groups elements by key so that actions sharing a
 * key are processed together.
 */
package org.mirerex.util;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class BatchAction <T> extends BatchActionEx <T, Void, RuntimeException> {

    private static final Object NOP_OBJECT = new Object();

    public BatchAction(@Nonnull T element, Class<T> elementClass, Object batcherKey, Supplier <BatcherEx.Processor <T, RuntimeException>> processorSupplier) {
        // The wrapped supplier is called each time the group's processor runs, and the context
        // argument is dropped.
        super(element, elementClass, batcherKey, () -> (buffer, count, context) -> processorSupplier.get().process(buffer, count));
    }

    public BatchAction(@Nonnull T element, Object batcherKey, Supplier <BatcherEx.Processor <T, RuntimeException>> processorSupplier) {
        super(element, batcherKey, () -> (buffer, count, context) -> processorSupplier.get().process(buffer, count));
    }

    public BatchAction(@Nonnull T element, Class<T> elementClass, Object batcherKey, BatcherEx.Processor <T, RuntimeException> processor) {
        super(element, elementClass, batcherKey, (buffer, count, context) -> processor.process(buffer, count));
    }    

    public BatchAction(@Nonnull T element, Object batcherKey, BatcherEx.Processor <T, RuntimeException> processor) {
        super(element, batcherKey, (buffer, count, context) -> processor.process(buffer, count));
    }

    /**
     * The queue itself is the batcher key, so all putNow actions for the same queue reach it as
     * one array.
     */
    public static <E> BatchAction <E> putNow(BatchQueue <E> batchQueue, E element) {
        return new BatchAction<>(element, batchQueue.getElementClass(), batchQueue, batchQueue::putNow);
    }

    public static Batcher<BatchAction> newBatcher() {
        return new Batcher<>(new ProcessorImpl(), BatchAction.class);
    }

    /**
     * Maps every element to an action first and runs nothing until the loop ends, then processes
     * all actions at once.
     */
    public static <T> void processAll(Iterable<T> elements, Function <T, BatchAction> mapFn) {
        Batcher<BatchAction> batcher = newBatcher();
        for (T element : elements) {
            batcher.add(mapFn.apply(element));
        }
        batcher.process();
    }

    public static <T> void processAll(T [] elements, Function <T, BatchAction> mapFn) {
        Batcher<BatchAction> batcher = newBatcher();
        for (T element : elements) {
            batcher.add(mapFn.apply(element));
        }
        batcher.process();
    }

    public static void processAll(BatchAction ... actions) {
        Batcher<BatchAction> batcher = newBatcher();
        for (BatchAction action : actions) {
            batcher.add(action);
        }
        batcher.process();
    }

    /**
     * A shared dummy object is both element and key, so all nop actions fall into one group whose
     * processor does nothing.
     */
    public static BatchAction nop() {
        return new BatchAction(NOP_OBJECT, NOP_OBJECT, (buffer, count) -> { });
    }
}

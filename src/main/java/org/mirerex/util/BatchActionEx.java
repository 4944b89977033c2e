/*
 * Pairs an element with a batcher key and a processor source, so mixed elements can be batched
 * once and then routed by key. Given a buffer of actions, ProcessorImpl builds one BatcherEx per
 * distinct key from the processor and element class of that key's first action. It adds each
 * action's element to that batcher, then processes every per-key batcher with the shared context.
 */
package org.mirerex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class BatchActionEx <T, C, E extends Exception> {

    private T element;
    private Class <T> elementClass;
    private Object batcherKey;
    private Supplier<BatcherEx.ProcessorEx<T, C, E>> processorSupplier;

    public BatchActionEx(@Nonnull T element, Object batcherKey, Supplier<BatcherEx.ProcessorEx<T, C, E>> processorSupplier) {
        // The element's runtime class becomes the array component type for its key's batcher.
        this(element, (Class <T>) element.getClass(), batcherKey, processorSupplier);
    }    

    public BatchActionEx(@Nonnull T element, Class <T> elementClass, Object batcherKey, Supplier<BatcherEx.ProcessorEx<T, C, E>> processorSupplier) {
        this.element = element;
        this.elementClass = elementClass;
        this.batcherKey = batcherKey;
        this.processorSupplier = processorSupplier;
    }

    public BatchActionEx(@Nonnull T element, Object batcherKey, BatcherEx.ProcessorEx<T, C, E> processor) {
        this(element, batcherKey, () -> processor);
    }    

    public BatchActionEx(@Nonnull T element, Class <T> elementClass, Object batcherKey, BatcherEx.ProcessorEx<T, C, E> processor) {
        this(element, elementClass, batcherKey, () -> processor);
    }    

    public BatchActionEx(T element, Object batcherKey, BatcherEx.Processor <T, E> processor) {
        this(element, batcherKey, (buffer, count, context) -> processor.process(buffer, count));        
    }    

    public static <C, E extends Exception> BatcherEx <C, E> newBatcherEx() {
        return new BatcherEx <>(new ProcessorImpl ()); 
    }  

    public T getElement() {
        return element;
    }

   /**
    * The double cast through Object turns the raw class literal into the parameterized Class type
    * that the nested BatcherEx needs.
    */
   private static <C, E extends Exception> Class <BatchActionEx<?, C, E>> getClassCE() {
       return (Class <BatchActionEx<?, C, E>>) (Object) BatchActionEx.class;
   }

   public static class BatcherEx <C, E extends Exception> extends org.mirerex.util.BatcherEx <BatchActionEx <?, C, E>, C, E> {

        private BatcherEx(ProcessorEx <BatchActionEx <?, C, E>, C, E> processor) {
            super(processor, getClassCE());
        }
    }

    protected static class ProcessorImpl<U extends BatchActionEx <T, C, E>, T, C, E extends Exception> implements org.mirerex.util.BatcherEx.ProcessorEx<U, C, E> {

        /**
         * The map persists across process calls, and each per-key batcher clears itself after
         * processing, so repeated calls reuse the same batchers and their first-seen processors.
         */
        private Map<Object, org.mirerex.util.BatcherEx <T, C, E>> batcherMap = new HashMap<>();

        @Override
        public void process(U [] buffer, int count, C context) throws E {
            for (int i = 0; i < count; i ++) {
                BatchActionEx <T, C, E> ba = buffer [i]; 
                // Only the first action for a key decides the processor and element class; later
                // actions with that key only contribute elements.
                batcherMap.computeIfAbsent(ba.batcherKey, k -> newBatcher(ba)).add(ba.element);
            }
            for (org.mirerex.util.BatcherEx <T, C, E> batcher : batcherMap.values()) {
                batcher.process(context);
            }
        }

        private org.mirerex.util.BatcherEx <T, C, E> newBatcher(BatchActionEx <T, C, E> batchAction) {
            return new org.mirerex.util.BatcherEx <>(batchAction.processorSupplier.get(), batchAction.elementClass);
        }

    }

}

/*
 * Runs suspendable forEach loops that save their position on a ContinuationStack, so an iteration
 * stopped inside the action can resume at the same element. It also declares the Serializable,
 * instrumented functional interfaces used as callbacks. When restoring, each forEach pops a saved
 * frame; otherwise it copies its input into a list. The list gives indexed access, so progress
 * fits in an int index.
 */
package org.mirerex.util;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.ContinuationStack;
import org.mirerex.impl.continuation.bytecode.Instrumented;

public class Suspendables implements Instrumented {

    private Suspendables() {}

    public static <T, E extends Throwable> void forEach(Iterable<T> elements, ConsumerEx<? super T, E> action) throws SuspendExecution, E {
        List<T> list = null;
        int index = 0;
        int size = 0;
        int state = 0;
        T element = null;
        ConsumerEx<? super T, E> consumer = null;

        // resume a suspended iteration from the continuation stack, otherwise start a new one
        ContinuationStack stack = ContinuationStack.get();
        // During a restore the top int is the tag pushed last on suspend; only tag 0 is handled,
        // and state 1 marks the popped element as one to call again rather than fetch anew.
        if (stack != null && stack.restore) {
            switch (stack.popInt()) {
                case 0:
                    // Pops mirror the suspend pushes in reverse: size, index, list, action,
                    // consumer, element.
                    size = stack.popInt();
                    index = stack.popInt();
                    list = (List<T>) stack.popObject();
                    action = (ConsumerEx<? super T, E>) stack.popObject();
                    consumer = (ConsumerEx<? super T, E>) stack.popObject();
                    element = (T) stack.popObject();
                    state = 1;
                    break;
                default:
                    break;
            }
        }
        if (state == 0) {
            // Copying the iterable fixes its length up front; three elements give size 3 and
            // indices 0 to 2.
            list = Lists.newArrayList(elements);
            index = 0;
            size = list.size();
        }

        // The loop keeps going while state is 1 even when index has reached size, so a restored
        // last element is still called; index++ runs only after that call, advancing past it.
        for (; state != 0 || index < size; index++) {
            if (state == 0) {
                state = 1;
                element = list.get(index);
                consumer = action;
            }

            // If the action suspends, it returns here with stack.suspend set, and the block below
            // saves what is needed to call it again.
            consumer.accept(element);

            // Tag 0 is pushed last so a restore reads it first; returning at once leaves the rest
            // of the list unvisited until the resume.
            if (stack != null && stack.suspend) {
                stack.pushObject(element);
                stack.pushObject(consumer);
                stack.pushObject(action);
                stack.pushObject(list);
                stack.pushInt(index);
                stack.pushInt(size);
                stack.pushInt(0);
                return;
            }
            // Clearing state makes the next pass fetch list.get(index) fresh instead of replaying
            // the saved element.
            state = 0;
        }
    }

    public static <K extends Serializable, V extends Serializable, E extends Throwable> void forEach(Set<Map.Entry<K, V>> entrySet, ConsumerEx<Map.Entry<K, V>, E> action) throws SuspendExecution, E {
        List<Map.Entry<K, V>> list = null;
        int index = 0;
        int size = 0;
        int state = 0;
        Map.Entry<K, V> element = null;
        ConsumerEx<? super Map.Entry<K, V>, E> consumer = null;

        // resume a suspended iteration from the continuation stack, otherwise start a new one
        ContinuationStack stack = ContinuationStack.get();
        if (stack != null && stack.restore) {
            switch (stack.popInt()) {
                case 0:
                    size = stack.popInt();
                    index = stack.popInt();
                    list = (List<Map.Entry<K, V>>) stack.popObject();
                    action = (ConsumerEx<Map.Entry<K, V>, E>) stack.popObject();
                    consumer = (ConsumerEx<? super Map.Entry<K, V>, E>) stack.popObject();
                    element = (Map.Entry<K, V>) stack.popObject();
                    state = 1;
                    break;
                default:
                    break;
            }
        }
        if (state == 0) {
            // Entries are copied into SerializableMapEntry, so the list pushed on suspend holds
            // Serializable snapshots that do not depend on the source map.
            list = new ArrayList<>(entrySet.size());
            for (Map.Entry<K, V> e : entrySet)
                list.add(new SerializableMapEntry<>(e.getKey(), e.getValue()));
            index = 0;
            size = list.size();
        }

        for (; state != 0 || index < size; index++) {
            if (state == 0) {
                element = list.get(index);
                consumer = action;
                state = 1;
            }

            consumer.accept(element);

            // Same save layout and tag as the Iterable version, so both restore the same way.
            if (stack != null && stack.suspend) {
                stack.pushObject(element);
                stack.pushObject(consumer);
                stack.pushObject(action);
                stack.pushObject(list);
                stack.pushInt(index);
                stack.pushInt(size);
                stack.pushInt(0);
                return;
            }
            state = 0;
        }
    }


    /**
     * Fixes the exception type to RuntimeException, so callers need not declare a checked one.
     */
    @FunctionalInterface
    public
    interface Consumer<T> extends ConsumerEx<T, RuntimeException> { }

    /**
     * Extends Serializable so the action and consumer can be pushed on the continuation stack with
     * the rest of the loop state.
     */
    @FunctionalInterface
    public
    interface ConsumerEx<T, E extends Throwable> extends Serializable, Instrumented {
        void accept(T t) throws SuspendExecution, E;
    }

    @FunctionalInterface
    public
    interface BiConsumer<T, U> extends Serializable, Instrumented {
        void accept(T t, U u) throws SuspendExecution;
    }

    @FunctionalInterface
    public
    interface Predicate<T> extends Instrumented {
        boolean test(T t) throws SuspendExecution;
    }

    @FunctionalInterface
    public
    interface Function<T, R> extends Instrumented {
        R apply(T t) throws SuspendExecution;
    }

    @FunctionalInterface
    public
    interface Invocation<R, E extends Exception> extends Instrumented {
        R invoke() throws SuspendExecution, E;
    }

    /**
     * Immutable key and value snapshot; setValue throws, so an action cannot write back to the map
     * through it.
     */
    private static class SerializableMapEntry<K extends Serializable, V extends Serializable> implements Map.Entry<K, V>, Serializable {
        private K key;
        private V value;

        public SerializableMapEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V setValue(V value) {
            throw new UnsupportedOperationException();
        }
    }
}

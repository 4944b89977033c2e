/*
 * Fluent query interface over an entity class: from creates a SelectorImpl, where and orderBy
 * refine it, and count, list, range, single, first or acquire run it. Predicates come from Field
 * comparisons and are combined with and/or, whose list overloads copy into arrays. Running methods
 * declare the checked SuspendExecution, so callers must declare or handle it.
 */
package org.mirerex.persistence;

import java.util.List;
import java.util.concurrent.TimeoutException;

import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.bytecode.Instrumented;
import org.mirerex.impl.persistence.selector.SelectorImpl;

public interface Selector<T> extends Instrumented {

    static <T> Selector<T> from(Class<T> entityClass) {
        return new SelectorImpl<>(entityClass);
    }

    static Field field(String name) {
        return SelectorImpl.field(name);
    }

    static Predicate and(Predicate... predicates) {
        return SelectorImpl.and(predicates);
    }

    static Predicate and(List<Predicate> predicates) {
        // The list is copied into an array; a null list throws NullPointerException.
        return and(predicates.toArray(new Predicate[predicates.size()]));
    }

    static Predicate or(Predicate... predicates) {
        return SelectorImpl.or(predicates);
    }

    static Predicate or(List<Predicate> predicates) {
        return or(predicates.toArray(new Predicate[predicates.size()]));
    }

    Selector<T> orderBy(String field, OrderDirection orderDirection);

    int count() throws SuspendExecution;

    List<T> list() throws SuspendExecution;

    List<T> range(int offset, int limit) throws SuspendExecution;

    T single() throws SuspendExecution;

    T first() throws SuspendExecution;

    T acquire() throws SuspendExecution;

    /**
     * Variant of acquire that can also fail with TimeoutException.
     */
    T acquire(int timeout) throws SuspendExecution, TimeoutException;

    Selector<T> where(Predicate predicate);

    enum OrderDirection {ASC, DESC}

    interface Field {
        Predicate equalTo(Object value);
        Predicate notEqualTo(Object value);
        Predicate greaterThan(Object value);
        Predicate greaterThanOrEqualTo(Object value);
        Predicate lessThan(Object value);
        Predicate lessThanOrEqualTo(Object value);
        Predicate between(Object from, Object to);
        Predicate in(Object... values);
        Predicate notIn(Object... values);
        Predicate isNull();
        Predicate isNotNull();
        Predicate like(String pattern);
    }

    /**
     * Empty marker type with no methods; within this interface its instances come from Field
     * methods and the and/or factories.
     */
    interface Predicate {

    }
}

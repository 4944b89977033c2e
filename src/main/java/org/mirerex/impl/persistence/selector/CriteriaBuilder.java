package org.mirerex.impl.persistence.selector;
// TEMP LOCAL STUB - NOT TO COMMIT
import org.mirerex.SuspendExecution;
import org.mirerex.impl.persistence.SelectorQuery;
import org.mirerex.persistence.Selector;
class CriteriaBuilder implements java.io.Serializable, org.mirerex.impl.continuation.bytecode.Instrumented {
    SelectorQuery.Criteria build(SelectorImpl<?> query, Integer offset, Integer limit, boolean countOnly) throws SuspendExecution { throw new UnsupportedOperationException(); }
    void appendBinary(SelectorField f, Object arg, String op) throws SuspendExecution {}
    void appendBinary(SelectorField f, Object arg, String op, SelectorField.EncryptedValuesSupplier enc) throws SuspendExecution {}
    void appendBetween(SelectorField f, Object from, Object to) {}
    void appendIn(SelectorField f, Object[] args, boolean in) {}
    void appendNull(SelectorField f, String op) {}
    void appendCompositePredicate(Selector.Predicate[] ps, String op) throws SuspendExecution {}
}

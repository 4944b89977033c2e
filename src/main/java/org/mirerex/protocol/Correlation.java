/*
 * Identifies one exchange by a numeric id and an optional front id, and can carry an untyped
 * request context alongside. Equality and hashing use only id and frontId, so the attached context
 * never affects map lookups. The nested Supplier mints correlations with fresh Flake ids for one
 * fixed front.
 */
package org.mirerex.protocol;

import org.mirerex.impl.dispatch.CorrelationBase;
import org.mirerex.util.Flake;

public final class Correlation extends CorrelationBase {
    private long id;
    private Integer frontId;
    private Object requestContext;

    public Correlation(long id, Integer frontId) {
        this.id = id;
        this.frontId = frontId;
    }

    public long getId() {
        return id;
    }

    public Integer getFrontId() {
        return frontId;
    }

    /**
     * Unchecked cast: the caller picks T, and a wrong choice fails only where the value is used.
     */
    public <T> T getRequestContext() {
        return (T)requestContext;
    }

    public <T> void setRequestContext(T requestContext) {
        this.requestContext = requestContext;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Correlation that = (Correlation)o;

        if (id != that.id) return false;
        // Two null frontIds count as equal; a null and a non-null never do.
        if (frontId != null ? !frontId.equals(that.frontId) : that.frontId != null) return false;

        return true;
    }

    @Override public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, then mixes in frontId, using 0
        // for null.
        int result = (int)(id ^ (id >>> 32));
        result = 31 * result + (frontId != null ? frontId.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "Correlation( " + frontId + ", " + id + " )";
    }

    public static class Supplier implements java.util.function.Supplier<Correlation> {
        private Integer frontId;

        public Supplier(Integer frontId) {
            this.frontId = frontId;
        }

        @Override public Correlation get() {
            return new Correlation(Flake.staticNextLong(), frontId);
        }
    }
}

/*
 * Holds two values with value equality, and converts between arrays of pairs and parallel arrays
 * of lefts and rights.
 */
package org.mirerex.util;

import java.io.Serializable;
import java.util.Objects;

public class Pair<L, R> implements Serializable {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> wrap(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    /**
     * Java cannot create a generic array, so a raw Pair array is created and cast unchecked.
     */
    public static <L, R> Pair<L, R>[] newArray(int size) {
        return (Pair<L, R>[]) new Pair[size];
    }

    public static <L, R> Class<Pair<L, R>> getParameterizedClass() {
        // Erasure gives Pair.class only the raw type, so the cast goes through raw Class.
        return (Class<Pair<L, R>>) (Class) Pair.class;
    }

    /**
     * Only the first count elements are zipped; an array shorter than count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static <L, R> Pair<L, R>[] wrapArrays(L[] lefts, R[] rights, int count) {
        Pair<L, R>[] pairs = newArray(count);
        for (int i = 0; i < count; i++) {
            pairs[i] = wrap(lefts[i], rights[i]);
        }
        return pairs;
    }

    public static <L, R> void unwrapArrays(Pair<L, R>[] pairs, L[] lefts, R[] rights, int count) {
        for (int i = 0; i < count; i++) {
            lefts[i] = pairs[i].left;
            rights[i] = pairs[i].right;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        // Objects.equals lets null components compare equal, and hashCode uses the same two
        // fields.
        return Objects.equals(left, pair.left) && Objects.equals(right, pair.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}

/*
 * Supplies a value of type T and may throw the checked exception E.
 */
package org.mirerex.util;

@FunctionalInterface
public interface SupplierEx<T, E extends Exception> {
	T get() throws E;
}

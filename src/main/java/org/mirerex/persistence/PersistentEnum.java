/*
 * Lets an implementing type expose a code value of type T.
 */
package org.mirerex.persistence;

public interface PersistentEnum<T> {
    T getCode();
}

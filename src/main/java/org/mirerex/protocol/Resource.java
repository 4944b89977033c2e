/*
 * Serializable key that identifies a resource of a protocol by its protocol class and a vararg
 * list of identities.
 */
package org.mirerex.protocol;

import java.io.Serializable;
import java.util.Arrays;

public class Resource<I, O> implements Serializable {
    private Class<? extends Protocol> protocolClass;
    private Serializable[]            identities;

    public Resource(Class<? extends Protocol<I, O, ?, ?, ?>> protocolClass,
                    Serializable...identities) {
        this.protocolClass = protocolClass;
        this.identities = identities;
    }

    public Class<? extends Protocol> getProtocolClass() {
        return protocolClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;

        Resource resource = (Resource)o;
        // Protocol classes compare by reference and identities element by element, so two
        // Resources with equal identities in the same order are equal.
        return resource.protocolClass == protocolClass &&
               Arrays.equals(identities, resource.identities);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same protocol class and element-wise equal identities give
        // the same hash.
        return protocolClass.hashCode() * 31 + Arrays.hashCode(identities);
    }
}

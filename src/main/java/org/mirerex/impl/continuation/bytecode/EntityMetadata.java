/*
 * Declares the two property-field maps an entity exposes: all of its property fields, and its
 * encrypted ones.
 */
package org.mirerex.impl.continuation.bytecode;

import java.util.Map;

public interface EntityMetadata {
    Map<String, String> getPropertyFields();

    Map<String, String> getEncryptedPropertyFields();
}

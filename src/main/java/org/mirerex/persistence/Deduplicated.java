/*
 * Marker annotation with no members, target or retention declared.
 */
package org.mirerex.persistence;

public @interface Deduplicated {
}

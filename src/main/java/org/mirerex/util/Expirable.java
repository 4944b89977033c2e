/*
 * Exposes an expiry time for objects whose validity ends at some point.
 */
package org.mirerex.util;

public interface Expirable {

	long getExpiresAt();
}

/*
 * Fixed set of eight HTTP request method names as enum constants.
 */
package org.mirerex.protocol.http;

public enum HttpMethod {
    /**
     * Reordering these constants changes their ordinal() values and compareTo ordering.
     */
    OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT
}

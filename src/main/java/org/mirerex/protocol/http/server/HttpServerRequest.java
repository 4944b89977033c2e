/*
 * Read-only view of an incoming HTTP request, covering the method, URI and path, headers, raw or
 * decoded body, and parameters. Query, POST and combined parameters are each offered as a single
 * value, all values for a key, a map or a multimap.
 */
package org.mirerex.protocol.http.server;

import com.google.common.collect.Multimap;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.util.Pair;

public interface HttpServerRequest {

    HttpMethod getMethod();

    String getUri();
    String getPath();
    boolean isPathEquals(String value);
    String getRequestUrl();

    String getHeader(String name);
    String getHeaderSubstring(String name, int start, int end);
    /**
     * May throw ParseException instead of returning a value when the header cannot be read as a
     * number.
     */
    Long getHeaderLong(String name) throws ParseException;
    boolean isHeaderEquals(String name, String value);

    byte[] getBody();
    String getBody(Charset charset);

    String getQueryParameter(String key);
    Collection<String> getQueryParameterValues(String key);
    Map<String, String> getQueryParameterMap();
    Multimap<String, String> getQueryParameterMultimap();

    /**
     * Unlike the query accessors, every POST parameter accessor declares ParseException.
     */
    String getPostParameter(String key) throws ParseException;
    Collection<String> getPostParameterValues(String key) throws ParseException;
    Map<String, String> getPostParameterMap() throws ParseException;
    Multimap<String, String> getPostParameterMultimap() throws ParseException;

    /**
     * The combined accessors declare ParseException in the same way as the POST accessors.
     */
    String getParameter(String key) throws ParseException;
    Collection<String> getParameterValues(String key) throws ParseException;
    Map<String, String> getParameterMap() throws ParseException;
    Multimap<String, String> getParameterMultimap() throws ParseException;

    /**
     * Keys are matched by reference rather than by equals, so only the exact String instance finds
     * its Pair of integer bounds.
     */
    IdentityHashMap<String, Pair<Integer, Integer>> getStringBounds();
}

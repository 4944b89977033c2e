/*
 * Exposes a parsed HTTP request as ParsedElement slices over the raw request bytes: method, URI,
 * path, query string, body, headers and query parameters. POST form parameters are parsed lazily
 * from the body by ParamsFSM on the first call that needs them, then cached in postParams. Each
 * string returned by header, body and parameter getters is recorded in stringBounds by identity
 * with its byte offsets in the request, so callers can trace text back to its source. Combined
 * parameter lookups search query parameters before POST parameters.
 */
package org.mirerex.protocol.http.impl;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.http.server.HttpServerRequest;
import org.mirerex.util.Pair;
import org.mirerex.util.UnexpectedException;

class HttpServerRequestImpl implements HttpServerRequest {

    private byte[] bytes;
    private String rootUrl;

    /**
     * Filled as a side effect of getters; decoded parameter values are stored with the offsets of
     * their raw, still URL-encoded bytes.
     */
    private IdentityHashMap<String, Pair<Integer, Integer>> stringBounds = new IdentityHashMap<>();

    ParsedElement method;
    ParsedElement uri;
    ParsedElement path;
    ParsedElement queryString;
    ParsedElement body;
    Deque<ParsedElement> headers;
    List<ParsedElement> queryParams;
    /**
     * Stays null until parsePostParams succeeds; null is the marker for "not parsed yet".
     */
    List<ParsedElement> postParams;

    public HttpServerRequestImpl(byte[] bytes, String rootUrl) {
        this.bytes = bytes;
        this.rootUrl = rootUrl;

        method = new ParsedElement(bytes);
        uri = new ParsedElement(bytes);
        path = new ParsedElement(bytes);
        queryString = new ParsedElement(bytes);
        body = new ParsedElement(bytes);
        headers = new ArrayDeque<>();
        queryParams = new ArrayList<>();
    }

    @Override
    public HttpMethod getMethod() {
        // Enum.valueOf throws IllegalArgumentException if the method text does not match a
        // constant name exactly.
        return HttpMethod.valueOf(method.getStringValue());
    }

    @Override
    public String getUri() {
        return uri.getStringValue();
    }

    @Override
    public String getPath() {
        return path.getStringValue();
    }

    @Override
    public boolean isPathEquals(String value) {
        return path.isValueEquals(value);
    }

    @Override
    public String getRequestUrl() {
        // Plain concatenation with no separator handling, e.g. rootUrl "X" and path "/a" give
        // "X/a".
        return rootUrl + getPath();
    }

    @Override
    public String getHeader(String name) {
        ParsedElement header = ParsedElement.findFirst(headers, name);
        if (header != null) {
            String value = header.getStringValue();
            stringBounds.put(value, Pair.wrap(header.getValueBegin(), header.getValueEnd()));
            return value;
        }
        return null;
    }

    @Override
    public String getHeaderSubstring(String name, int begin, int end) {
        ParsedElement header = ParsedElement.findFirst(headers, name);
        if (header != null) {
            // begin and end index the decoded header string; out-of-range values throw from
            // substring.
            String value = header.getStringValue().substring(begin, end);
            // Offsets are shifted by the value's start, e.g. a value starting at byte 40 with
            // substring(2, 5) records (42, 45).
            stringBounds.put(value, Pair.wrap(header.getValueBegin() + begin, header.getValueBegin() + end));
            return value;
        }
        return null;
    }

    @Override
    public Long getHeaderLong(String name) throws ParseException {
        return ParsedElement.getElementLong(headers, name);
    }

    @Override
    public boolean isHeaderEquals(String name, String value) {
        return ParsedElement.isElementEquals(headers, name, value);
    }

    @Override
    public byte[] getBody() {
        return body.getRawValue();
    }

    @Override
    public String getBody(Charset charset) {
        String value = new String(body.getRawValue(), charset);
        stringBounds.put(value, Pair.wrap(body.getValueBegin(), body.getValueEnd()));
        return value;
    }

    @Override
    public String getQueryParameter(String name) {
        return findFirst(name, queryParams);
    }

    @Override
    public Collection<String> getQueryParameterValues(String name) {
        return findAll(name, queryParams);
    }

    @Override
    public Map<String, String> getQueryParameterMap() {
        return asMap(queryParams);
    }

    @Override
    public Multimap<String, String> getQueryParameterMultimap() {
        return asMultimap(queryParams);
    }

    @Override
    public String getPostParameter(String name) throws ParseException {
        // Each POST or combined parameter getter calls this first; after the first success the
        // call returns at once.
        parsePostParams();
        return findFirst(name, postParams);
    }

    @Override
    public Collection<String> getPostParameterValues(String name) throws ParseException {
        parsePostParams();
        return findAll(name, postParams);
    }

    @Override
    public Map<String, String> getPostParameterMap() throws ParseException {
        parsePostParams();
        return asMap(postParams);
    }

    @Override
    public Multimap<String, String> getPostParameterMultimap() throws ParseException {
        parsePostParams();
        return asMultimap(postParams);
    }

    @Override
    public String getParameter(String name) throws ParseException {
        parsePostParams();
        return findFirst(name, queryParams, postParams);
    }

    @Override
    public Collection<String> getParameterValues(String name) throws ParseException {
        parsePostParams();
        return findAll(name, queryParams, postParams);
    }

    @Override
    public Map<String, String> getParameterMap() throws ParseException {
        parsePostParams();
        return asMap(queryParams, postParams);
    }

    @Override
    public Multimap<String, String> getParameterMultimap() throws ParseException {
        parsePostParams();
        return asMultimap(queryParams, postParams);
    }

    @Override
    public IdentityHashMap<String, Pair<Integer, Integer>> getStringBounds() {
        return stringBounds;
    }

    private void parsePostParams() throws ParseException {
        // If a previous attempt threw, the field is still null, so the parse is retried and throws
        // again.
        if (this.postParams != null) return;
        List<ParsedElement> postParams = new ArrayList<>();
        // Non-POST requests and empty bodies yield an empty list instead of an error.
        if (getMethod() == HttpMethod.POST && !body.isEmpty()) {
            // Going through getHeader also records the Content-Type string in stringBounds.
            String contentType = getHeader("Content-Type");
            if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
                throw new ParseException("Unable to read post parameters", -1);
            }

            // ParamsFSM returns the index where it stopped; anything short of the body end means
            // it hit a byte it rejects, such as a space or a non-ASCII byte.
            int i = ParamsFSM.parseBytes(bytes, body.getValueBegin(), body.getValueEnd(), postParams);
            if (i != body.getValueEnd()) {
                // The error offset is that absolute index into the request bytes, not into the
                // body.
                throw new ParseException("Unable to read post parameters", i);
            }
        }
        this.postParams = postParams;
    }

    @SafeVarargs
    private final String findFirst(String name, Collection<ParsedElement>... params) {
        // Lists are searched in argument order, so a query parameter shadows a POST parameter of
        // the same name.
        for (Collection<ParsedElement> param : params) {
            ParsedElement ret = ParsedElement.findFirst(param, name);
            if (ret != null) {
                String value = urlDecode(ret.getStringValue());
                stringBounds.put(value, Pair.wrap(ret.getValueBegin(), ret.getValueEnd()));
                return value;
            }
        }
        return null;
    }

    @SafeVarargs
    private final Collection<String> findAll(String name, Collection<ParsedElement>... params) {
        Collection<String> ret = new ArrayList<>();
        for (Collection<ParsedElement> param : params) {
            for (ParsedElement element : ParsedElement.findAll(param, name)) {
                String value = urlDecode(element.getStringValue());
                stringBounds.put(value, Pair.wrap(element.getValueBegin(), element.getValueEnd()));
                ret.add(value);
            }
        }
        return ret;
    }

    @SafeVarargs
    private final Map<String, String> asMap(Collection<ParsedElement>... params) {
        // LinkedHashMap keeps first-seen name order across both lists.
        Map<String, String> ret = new LinkedHashMap<>();
        for (Collection<ParsedElement> param : params) {
            for (ParsedElement element : param) {
                // computeIfAbsent keeps the first value per name and decodes only that one; a null
                // result stores no entry, so a later element with the same name can fill it.
                ret.computeIfAbsent(element.getName(), p -> {
                    String value = urlDecode(element.getStringValue());
                    stringBounds.put(value, Pair.wrap(element.getValueBegin(), element.getValueEnd()));
                    return value;
                });
            }
        }
        return ret;
    }

    @SafeVarargs
    private final Multimap<String, String> asMultimap(Collection<ParsedElement>... params) {
        // LinkedHashMultimap keeps insertion order and stores an identical name and value pair
        // only once.
        Multimap<String, String> ret = LinkedHashMultimap.create();
        for (Collection<ParsedElement> param : params) {
            for (ParsedElement element : param) {
                String value = urlDecode(element.getStringValue());
                stringBounds.put(value, Pair.wrap(element.getValueBegin(), element.getValueEnd()));
                ret.put(element.getName(), value);
            }
        }
        return ret;
    }

    private static String urlDecode(String value) {
        try {
            // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters, and throws
            // IllegalArgumentException on a malformed escape.
            return value != null ? URLDecoder.decode(value, StandardCharsets.UTF_8.name()) : null;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch exists only to satisfy the checked
            // exception.
            throw new UnexpectedException(e);
        }
    }

}

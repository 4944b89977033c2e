/*
 * Gives read access to a parsed HTTP response held as ParsedElement slices over one byte array: a
 * status code, a deque of header elements and a content element covering the body. Every string
 * handed out by getHeader, getContent(Charset) or getSubstring is recorded in stringBounds, keyed
 * by identity, with its begin and end byte offsets. Callers can then map returned text back to its
 * place in the raw bytes. getSubstring only accepts a string this object has already returned.
 */
package org.mirerex.protocol.http.impl;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;

import org.mirerex.protocol.http.client.HttpClientResponse;
import org.mirerex.util.Pair;

class HttpClientResponseImpl implements HttpClientResponse {

    /**
     * Never assigned in this class, so it stays 0 unless code in the same package sets it.
     */
    int statusCode;
    Deque<ParsedElement> headers;
    ParsedElement content;

    /**
     * Identity keys mean two equal strings from separate calls get separate entries, and an equal
     * string built elsewhere is not found.
     */
    private IdentityHashMap<String, Pair<Integer, Integer>> stringBounds = new IdentityHashMap<>();

    public HttpClientResponseImpl(byte[] bytes) {
        headers = new ArrayDeque<>();
        content = new ParsedElement(bytes);
    }

    @Override
    public int getStatusCode() {
        return statusCode;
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
    public Long getHeaderLong(String name) throws ParseException {
        return ParsedElement.getElementLong(headers, name);
    }

    @Override
    public boolean isHeaderEquals(String name, String value) {
        return ParsedElement.isElementEquals(headers, name, value);
    }

    @Override
    public byte[] getContent() {
        return content.getRawValue();
    }

    @Override
    public String getContent(Charset charset) {
        String value = new String(content.getRawValue(), charset);
        stringBounds.put(value, Pair.wrap(content.getValueBegin(), content.getValueEnd()));
        return value;
    }

    @Override
    public String getSubstring(String source, int begin, int end) {
        // Example: if the content began at byte 100, getSubstring(s, 5, 9) records (105, 109) for
        // the result, so it can itself be passed back in later.
        Pair<Integer, Integer> bounds = stringBounds.get(source);
        if (bounds == null) throw new IllegalArgumentException();
        String value = source.substring(begin, end);
        stringBounds.put(value, Pair.wrap(bounds.getLeft() + begin, bounds.getLeft() + end));
        return value;
    }

    @Override
    public IdentityHashMap<String, Pair<Integer, Integer>> getStringBounds() {
        return stringBounds;
    }

}

/*
 * Gives read access to a received HTTP response: the status code, headers, content as bytes or
 * decoded text, and substrings located through recorded string bounds.
 */
package org.mirerex.protocol.http.client;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.IdentityHashMap;

import org.mirerex.util.Pair;

public interface HttpClientResponse {
    int getStatusCode();

    String getHeader(String name);

    Long getHeaderLong(String header) throws ParseException;

    boolean isHeaderEquals(String header, String text);

    byte[] getContent();

    String getContent(Charset charset);

    /**
     * Resolves the charset name with Charset.forName and decodes through getContent(Charset).
     */
    default String getContent(String charset) throws UnsupportedEncodingException {
        return getContent(Charset.forName(charset));
    }

    String getSubstring(String source, int beginOffset, int endOffset);

    IdentityHashMap<String, Pair<Integer, Integer>> getStringBounds();
}

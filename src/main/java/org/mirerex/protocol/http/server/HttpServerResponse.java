/*
 * Sets the parts of an HTTP response: status line, headers, body with its content type, and
 * cacheability. The charset-name overload of setContent resolves the name and delegates to the
 * Charset overload.
 */
package org.mirerex.protocol.http.server;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public interface HttpServerResponse {

    void setStatusCode(int code, String message);
    void setHeader(String name, CharSequence value);
    void setContent(CharSequence content, String contentType);
    void setContent(CharSequence content, String contentType, Charset charset);
    default void setContent(CharSequence content, String contentType, String charsetName)
            throws UnsupportedEncodingException {
        Charset charset;
        try {
            // Unknown or illegal names throw subclasses of IllegalArgumentException, rethrown as
            // UnsupportedEncodingException.
            charset = Charset.forName(charsetName);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(charsetName);
        }
        setContent(content, contentType, charset);
    }
    void setContent(byte[] content, String contentType);
    void setCacheable();
}

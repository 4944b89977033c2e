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
        setContent(content, contentType, Charset.forName(charsetName));
    }
    void setContent(byte[] content, String contentType);
    void setCacheable();
}

/*
 * Carries what a Parser extracted from one connector message: the protocol message and request
 * context, plus the remote address, a text form and the raw bytes. All five are set once in the
 * constructor and only read afterwards.
 */
package org.mirerex.protocol;

public class ParseResult<M, RC> {
    private M message;
    private RC requestContext;
    private String remoteAddress;
    private String text;
    private byte[] body;

    public ParseResult(M message, RC requestContext, String remoteAddress, String text,
                       byte[] body) {
        this.message = message;
        this.requestContext = requestContext;
        this.remoteAddress = remoteAddress;
        this.text = text;
        this.body = body;
    }

    public M getMessage() {
        return message;
    }

    public RC getRequestContext() {
        return requestContext;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getText() {
        return text;
    }

    public byte[] getBody() {
        return body;
    }
}

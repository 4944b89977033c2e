/*
 * Parses a complete HTTP request held in one byte array into an HttpServerRequestImpl. A state
 * machine walks the request line, then hands the query string to ParamsFSM and the header block to
 * HeadersFSM. Both helpers return the index where they stopped, and this parser resumes from that
 * index. Each request part is recorded as offsets into the same array. Whatever follows the blank
 * line after the headers becomes the body.
 */
package org.mirerex.protocol.http.impl;

import java.text.ParseException;

import org.mirerex.protocol.http.server.HttpServerRequest;

public class RequestFSM {

    private enum State {
        REQUEST_METHOD,
        REQUEST_URI,
        HTTP_VERSION,
        REQUEST_LINE_CR 
    }

    private static final byte SP = 0x20;
    private static final byte CR = 0x0D;
    private static final byte LF = 0x0A;
    private static final byte HT = 0x09;

    private RequestFSM() { }

    /**
     * Trace for "GET /a?x=1 HTTP/1.1\r\n\r\n": method is 0..3, path is 4..6 ("/a"), query string
     * is 7..10, and URI is 4..10. HeadersFSM returns 22, so the body is the empty span 23..23.
     */
    public static HttpServerRequest parseBytes(byte[] bytes, String rootUrl) throws ParseException {
        HttpServerRequestImpl req = new HttpServerRequestImpl(bytes, rootUrl);

        int i = 0;
        byte b;
        State state = State.REQUEST_METHOD;
        // The method starts at offset 0 and may contain only uppercase A–Z. A request that opens
        // with a space gets an empty method.
        req.method.beginValue(i);

        while (i < bytes.length) {
            b = bytes[i];

            if ((b < SP && b != HT && b != CR && b != LF) || b >= 127) {
                throwError(i);
            }

            switch (state) {
                case REQUEST_METHOD: {
                    if (b == SP) {
                        req.method.endValue(i);
                        // URI and path both start after the space. The path ends at '?' or at the
                        // space, while the URI always runs to the space.
                        req.uri.beginValue(i + 1);
                        req.path.beginValue(i + 1);
                        state = State.REQUEST_URI;
                    } else if (b < 'A' || b > 'Z') {
                        throwError(i);
                    }
                }
                break;

                case REQUEST_URI: {
                    if (b == '?') {
                        req.path.endValue(i);
                        req.queryString.beginValue(i + 1);
                        // The index ParamsFSM returns must point at the space that ends the URI.
                        // The i++ at the bottom of the loop then steps past it.
                        i = ParamsFSM.parseBytes(bytes, i + 1, bytes.length, req.queryParams);

                        if (i >= bytes.length || bytes[i] != SP) {
                            throwError(i);
                        }
                        req.queryString.endValue(i);
                        req.uri.endValue(i);
                        state = State.HTTP_VERSION;
                    } else if (b == SP) {
                        req.uri.endValue(i);
                        req.path.endValue(i);
                        state = State.HTTP_VERSION;
                    } else if (b < SP) {
                        throwError(i);
                    }
                }
                break;

                case HTTP_VERSION: {
                    // The version text is not stored, and it is checked only against the
                    // byte-range rule.
                    if (b == CR) {
                        state = State.REQUEST_LINE_CR;
                    } else if (b < SP) {
                        throwError(i);
                    }
                }
                break;

                case REQUEST_LINE_CR: {
                    if (b == LF) {
                        i = HeadersFSM.parseBytes(bytes, i + 1, bytes.length, req.headers);
                        // i is the LF that closes the header block, so the body runs from the next
                        // byte to the end of the array and may be empty.
                        req.body.markValue(i + 1, bytes.length);
                        return req;
                    } else {
                        throwError(i);
                    }
                }

            }
            i++;
        }

        // The array ended before the request line's CRLF.
        throw new ParseException("", bytes.length);
    }

    private static void throwError(int errorOffset) throws ParseException {
        throw new ParseException("", errorOffset);
    }

}

/*
 * Parses an HTTP header block from a byte range into ParsedElement objects, one byte at a time
 * through a small state machine. It returns the index of the LF that ends the blank line closing
 * the block. Each completed header is pushed onto the caller's deque, so the most recently parsed
 * header sits at the front. A line that starts with a space or tab is joined to the previous
 * header by popping it back off the deque and extending its value. Elements only record offsets
 * into the shared byte array.
 */
package org.mirerex.protocol.http.impl;

import java.text.ParseException;
import java.util.Deque;

class HeadersFSM {

    private enum State {
        HEADER_LINE_START,
        HEADER_LINE_START_CR,
        HEADER_NAME,
        HEADER_VALUE_LEADING_SP,
        HEADER_VALUE_LEADING_SP_CR,
        HEADER_VALUE,
        HEADER_VALUE_CR
    }

    private static final byte SP = 0x20;
    private static final byte CR = 0x0D;
    private static final byte LF = 0x0A;
    private static final byte HT = 0x09;

    private HeadersFSM() { }

    /**
     * Scans from begin (inclusive) to end (exclusive). If the range runs out before a CRLF appears
     * at a line start, it throws ParseException at offset end. Example: for "Host: a\r\n\r\n" the
     * colon is at 4, the value span is 6..7, the header is pushed at the CR at 7, and the method
     * returns 10, the final LF.
     */
    public static int parseBytes(byte[] bytes, int begin, int end, Deque<ParsedElement> headers) throws ParseException {
        State state = State.HEADER_LINE_START;

        int i;
        ParsedElement header = null;
        for (i = begin; i < end; i++) {
            byte b = bytes[i];

            // Because byte is signed, bytes 0x80–0xFF are negative and fail the b < SP test, so
            // only printable ASCII plus tab, CR and LF get through; 0x7F is caught by the second
            // test.
            if ((b < SP && b != HT && b != CR && b != LF) || b >= 127) {
                throwError(i);
            }

            switch (state) {
                case HEADER_LINE_START: {
                    if (b == CR) {
                        state = State.HEADER_LINE_START_CR;
                    } else if (b == HT || b == SP) {
                        // A continuation line with no earlier header has nothing to extend.
                        if (headers.isEmpty()) {
                            throwError(i);
                        }
                        // folded line: continues the value of the previous header
                        header = headers.pop();
                        // The popped header keeps its old value start and gets a new end at the
                        // next CR, so its span then also covers the earlier CRLF and the
                        // continuation's leading whitespace.
                        state = State.HEADER_VALUE;
                    } else if (b < SP) {
                        throwError(i);
                    } else {
                        // Header names are built with ignoreCase set, so later name lookups are
                        // case-insensitive.
                        header = new ParsedElement(bytes, true);
                        header.beginName(i);
                        state = State.HEADER_NAME;
                    }
                }
                break;

                case HEADER_LINE_START_CR: {
                    if (b == LF) {
                        // The LF's index goes back to the caller, which starts the body at the
                        // next byte.
                        return i;
                    } else {
                        throwError(i);
                    }
                }

                case HEADER_NAME: {
                    // The name is every byte up to the first colon, and spaces are accepted inside
                    // it.
                    if (b == ':') {
                        header.endName(i);
                        state = State.HEADER_VALUE_LEADING_SP;
                    } else if (b < SP) {
                        throwError(i);
                    }
                }
                break;

                case HEADER_VALUE_LEADING_SP: {
                    // A header with nothing after the colon gets an empty span at the CR, so
                    // isEmpty() reports true for it.
                    if (b == CR) {
                        header.markValue(i, i);
                        headers.push(header);
                        state = State.HEADER_VALUE_LEADING_SP_CR;
                    } else if (b < SP && b != HT) {
                        throwError(i);
                    } else if (b != SP && b != HT) {
                        header.beginValue(i);
                        state = State.HEADER_VALUE;
                    }
                }
                break;

                case HEADER_VALUE_LEADING_SP_CR: {
                    if (b == LF) {
                        state = State.HEADER_LINE_START;
                    } else {
                        throwError(i);
                    }
                }
                break;

                case HEADER_VALUE: {
                    if (b == CR) {
                        header.endValue(i);
                        // A header is pushed only when its CR arrives, so one cut off by the end
                        // of the range is never added.
                        headers.push(header);
                        state = State.HEADER_VALUE_CR;
                    } else if (b < SP && b != HT) {
                        throwError(i);
                    }
                }
                break;

                case HEADER_VALUE_CR: {
                    if (b == LF) {
                        state = State.HEADER_LINE_START;
                    } else {
                        throwError(i);
                    }
                }
                break;

                default:
                    throw new IllegalArgumentException("Unknown state " + state);
            }

        }

        // The range ended before the blank line that closes the header block.
        throw new ParseException("", i);
    }

    private static int throwError(int i) throws ParseException {
        throw new ParseException("", i);
    }
}

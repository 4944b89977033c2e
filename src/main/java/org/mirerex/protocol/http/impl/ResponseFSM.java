/*
 * Parses a raw HTTP response held in one byte array, walking its status line byte by byte through
 * a small state enum. It then hands the remaining bytes to HeadersFSM and marks what follows the
 * headers as content. Each failure is a ParseException whose offset is the offending byte, or the
 * array length when input ends early.
 */
package org.mirerex.protocol.http.impl;

import java.text.ParseException;

import org.mirerex.protocol.http.client.HttpClientResponse;

/**
 * Deterministic state machine parsing HTTP responses.
 */
public class ResponseFSM {

  private ResponseFSM() {
  }

  public static HttpClientResponse parseBytes(byte[] bytes) throws ParseException {
    HttpClientResponseImpl response = new HttpClientResponseImpl(bytes);
    // This holds the current parse state.
    State state = State.HTTP_VERSION;
    int statusCode = 0;
    // This parses the status line and headers.
    for (int i = 0; i < bytes.length; i++) {
      byte c = bytes[i];
      // Check for errors.
      if ((c < SP && c != HT && c != CR && c != LF) || c >= 127) {
        throwError(i);
      }
      switch (state) {
        case HTTP_VERSION:
          if (c == SP) {
            state = State.STATUS_CODE;
          }
          break;
        case STATUS_CODE:
          if (c >= '0' && c <= '9') {
            if (statusCode == 0 && c == '0') { // no leading zeroes allowed
              throwError(i);
            }
            // Digits accumulate left to right, so 200 goes 2, 20, 200, while 600 or any fourth
            // digit pushes the value past 599 and fails at that byte.
            statusCode = statusCode * 10 + c - '0';
            if (statusCode > 599) {
              throwError(i);
            }
          } else if (c == SP) {
            if (statusCode < 100) { // requires 3 digits
              throwError(i);
            }
            response.statusCode = statusCode;
            state = State.REASON_PHRASE;
          } else {
            throwError(i);
          }
          break;
        case REASON_PHRASE:
          if (c == CR) {
            state = State.STATUS_LINE_CR;
          } else if (c < SP) {
            throwError(i);
          }
          break;
        case STATUS_LINE_CR:
          if (c != LF) {
            throwError(i);
          } else {
            // Status line done. Now parse headers.
            i = HeadersFSM.parseBytes(bytes, i + 1, bytes.length, response.headers);
            response.content.markValue(i + 1, bytes.length);
            // We are done.
            return response;
          }
      }
    }
    // If we are here the response is incomplete.
    throw new ParseException("", bytes.length);
  }

  private static void throwError(int errorOffset) throws ParseException {
    throw new ParseException("", errorOffset);
  }

  private static enum State {
    HTTP_VERSION,
    STATUS_CODE,
    REASON_PHRASE,
    STATUS_LINE_CR
  }

  private static final byte SP = 0x20;
  private static final byte CR = 0x0D;
  private static final byte LF = 0x0A;
  private static final byte HT = '\t';
}

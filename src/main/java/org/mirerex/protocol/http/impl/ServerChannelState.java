package org.mirerex.protocol.http.impl;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.text.ParseException;
import java.util.function.Supplier;

import org.mirerex.protocol.Correlation;
import org.mirerex.util.SystemTime;

/**
 * Per-connection parse state for one HTTP request at a time on the given key. After a request is
 * returned or answered, init() must run before the next one is read.
 */
public class ServerChannelState {

  private static final int BUFFER_SIZE = 8192;
  private static final byte[] GET = "GET ".getBytes();
  private static final byte[] POST = "POST ".getBytes();
  private static final byte[] OPTIONS = "OPTIONS ".getBytes();
  private static final byte[] CONTENT_LENGTH = "content-length:".getBytes();
  private static final byte SP = 0x20;
  private static final byte HT = '\t';
  private static final byte CR = 0x0D;
  private static final byte LF = 0x0A;

  private SelectionKey key;
  private Supplier<Correlation> correlationSupplier;

  // These fields must be reset before every new request.
  private Correlation correlation;
  private long timestamp;
  private byte[] buffer;
  private int position;
  private State state;
  private int matchPosition;
  private Method requestMethod;
  private int contentLength;
  private ByteBuffer responseBuffer;
  private boolean keepAlive;
  private long processingStartedAt;

  public ServerChannelState(SelectionKey key, Supplier<Correlation> correlationSupplier) {
    this.key = key;
    this.correlationSupplier = correlationSupplier;
    init();
  }

  public void init() {
    correlation = correlationSupplier.get();
    timestamp = SystemTime.getMilliseconds();
    buffer = null;
    position = 0;
    state = State.INIT;
    matchPosition = 0;
    requestMethod = null;
    // -1 means no Content-Length header has been seen yet. The header parser relies on this to
    // detect a duplicate.
    contentLength = -1;
    responseBuffer = null;
    keepAlive = false;
  }

  public void setResponse(byte[] responseBytes, boolean keepAlive) {
    responseBuffer = ByteBuffer.wrap(responseBytes);
    this.keepAlive = keepAlive;
    timestamp = SystemTime.getMilliseconds();
  }

  public ByteBuffer getResponseBuffer() {
    return responseBuffer;
  }

  public boolean getKeepAlive() {
    return keepAlive;
  }

  public SelectionKey getKey() {
    return key;
  }

  public Correlation getCorrelation() {
    return correlation;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void updateTimestamp() {
    timestamp = SystemTime.getMilliseconds();
  }

  // Returns byte array if a valid full HTTP request was parsed, null if it needs more data,
  // throws ParseException in case of unsupported data.
  public byte[] read(ByteBuffer readBuffer) throws ParseException {
    // Allocate the header buffer lazily on the first read of a request.
    byte[] buffer = this.buffer;
    if (buffer == null) {
      this.buffer = buffer = new byte[BUFFER_SIZE];
    }

    // The readBuffer must be flipped with its position at 0, since limit() is used as the byte
    // count.
    int bytesLeft = readBuffer.limit();

    // This part runs the FSM on the incoming data.
    if (state != State.BODY) {
      // At most the free part of the 8192-byte header buffer is copied. Anything left over stays
      // in readBuffer for the body step below.
      int length = Math.min(bytesLeft, BUFFER_SIZE - position);
      readBuffer.get(buffer, position, length);
      bytesLeft -= length;
      // Stop when headers are done and body starts.
      int bytesParsed = parse(length);
      position += length;
      if (state == State.BODY) {
        // GET and OPTIONS are given an empty body even if they sent a Content-Length header.
        if (requestMethod == Method.GET || requestMethod == Method.OPTIONS) {
          contentLength = 0;
        }
        if (contentLength == -1) {
          throw new ParseException("Content-Length header missing", position);
        }
        // Example: headers end at offset 120 and Content-Length is 30, giving a 150-byte message.
        // If 200 bytes were already copied, the extra 50 are rejected.
        int messageLength = bytesParsed + contentLength;
        if (messageLength < position) {
          throw new ParseException("Extra data beyond HTTP content length", position);
        }
        // The new array is exactly one message long, so the request is complete when position ==
        // buffer.length.
        byte[] newBuffer = new byte[messageLength];
        System.arraycopy(buffer, 0, newBuffer, 0, position);
        buffer = newBuffer;
        this.buffer = newBuffer;
      } else if (position == BUFFER_SIZE) {
        if (state == State.REQUEST_LINE) {
          throw new ParseException("HTTP request line too long", position);
        }
        throw new ParseException("HTTP request headers too long", position);
      }
    }
    // This part reads the (possibly fragmented) body.
    if (state == State.BODY) {
      if (bytesLeft > 0) {
        if (buffer.length - position < bytesLeft) {
          throw new ParseException("Extra data beyond HTTP content length", position);
        }
        readBuffer.get(buffer, position, bytesLeft);
        position += bytesLeft;
      }
      // If we are at the end of the body we have a message.
      if (buffer.length == position) {
        // state stays BODY, so init() is still needed before parsing another request.
        this.buffer = null; // set to null so a new one is allocated on the next read
        this.timestamp = SystemTime.getMilliseconds(); // set before request processing starts
        return buffer;
      }
    }
    return null; // not enough data for parsing yet
  }

  // Runs the request FSM over the next length bytes of the buffer. Returns the offset where the
  // body starts once the headers are complete, otherwise the end of the parsed data.
  private int parse(int length) throws ParseException {
    // Scans only buffer[position, position + length). Progress between calls is kept in state and
    // matchPosition.
    byte[] buffer = this.buffer;
    // Local copies, written back after the loop.
    int matchPosition = this.matchPosition;
    State state = this.state;
    int i = position;
    int end = position + length;
    // This parses request method, request line and headers.
    for ( ; i < end; i++) {
      byte c = buffer[i];
      // Check for errors.
      if ((c < SP && c != HT && c != CR && c != LF) || c >= 127) {
        throwError(i);
      }
      switch (state) {
        case INIT:
          // The first letter picks the method, so matching continues at index 1. The method arrays
          // include the trailing space.
          if (c == 'G') {
            matchPosition = 1;
            state = State.METHOD_GET;
          } else if (c == 'P') {
            matchPosition = 1;
            state = State.METHOD_POST;
          } else if (c == 'O') {
            matchPosition = 1;
            state = State.METHOD_OPTIONS;
          } else {
            throwError(i);
          }
          break;
        case METHOD_GET:
          if (c == GET[matchPosition]) {
            matchPosition++;
            if (matchPosition == GET.length) {
              requestMethod = Method.GET;
              matchPosition = 0;
              state = State.REQUEST_LINE;
            }
          } else {
            throwError(i);
          }
          break;
        case METHOD_POST:
          if (c == POST[matchPosition]) {
            matchPosition++;
            if (matchPosition == POST.length) {
              requestMethod = Method.POST;
              matchPosition = 0;
              state = State.REQUEST_LINE;
            }
          } else {
            throwError(i);
          }
          break;
        case METHOD_OPTIONS:
          if (c == OPTIONS[matchPosition]) {
            matchPosition++;
            if (matchPosition == OPTIONS.length) {
              requestMethod = Method.OPTIONS;
              matchPosition = 0;
              state = State.REQUEST_LINE;
            }
          } else {
            throwError(i);
          }
          break;
        case REQUEST_LINE:
        case HEADER_LINE: // skip to the next header line
          // matchPosition 0 means inside the line and 1 means CR was seen. A bare LF does not end
          // a line.
          if (matchPosition == 0) { // we are in the middle of the line
            if (c == CR) {
              matchPosition++;
            }
            break;
          } else if (matchPosition == 1) { // end of line started, waiting for last LF
            if (c == LF) {
              matchPosition = 0;
              state = State.HEADER_LINE_START;
            } else {
              throwError(i);
            }
            break;
          }
          break;
        case HEADER_LINE_START:
          if (matchPosition == 0) { // first check for content length
            // A line starting with 'C' may be Content-Length. A line starting with CR is the blank
            // line that ends the headers.
            if (c == 'C' || c == 'c') {
              matchPosition = 1;
              state = State.CONTENT_LENGTH_NAME;
            } else if (c == CR) {
              matchPosition = 1;
            } else {
              state = State.HEADER_LINE;
            }
          } else { // end of headers started, waiting for last LF
            if (c == LF) {
              // The returned offset is just past the final LF. Bytes after it are body and are not
              // checked here.
              this.state = State.BODY;
              return i + 1;
            } else {
              throwError(i);
            }
          }
          break;
        case CONTENT_LENGTH_NAME:
          // The pattern is lowercase and includes the colon, so no space is allowed before ':'.
          if (Character.toLowerCase(c) == CONTENT_LENGTH[matchPosition]) {
            matchPosition++;
            if (matchPosition == CONTENT_LENGTH.length) {
              if (contentLength != -1) {
                throwError(i); // duplicate Content-Length header
              }
              contentLength = 0;
              matchPosition = 0;
              state = State.CONTENT_LENGTH_VALUE;
            }
          } else { // not a Content-Length header, switch to header line
            // A CR here ends the line, so the next byte must be LF.
            matchPosition = c == CR ? 1 : 0;
            state = State.HEADER_LINE;
          }
          break;
        case CONTENT_LENGTH_VALUE:
          if (c >= '0' && c <= '9') {
            // Throw exception on content length overflow
            contentLength = contentLength * 10 + c - '0';
            // The limit is 4194304, checked after every digit. The largest value computed is
            // 4194304 * 10 + 9, so the int cannot overflow.
            if (contentLength > (1 << 22)) { // 4 MB
              throwError(i);
            }
            // Once a digit is seen, spaces are rejected. Spaces are allowed only before the first
            // digit.
            matchPosition = 1; // previous char was a digit
          } else if (c == CR) {
            matchPosition = 1; // this header line is done
            state = State.HEADER_LINE;
          } else if (c == SP && matchPosition == 0) {
            // allow spaces between ':' and the number
          } else {
            throwError(i);
          }
          break;
      }
    }
    this.state = state;
    this.matchPosition = matchPosition;
    // Headers are not finished, so the whole range counts as parsed.
    return position + length;
  }

  private static void throwError(int offset) throws ParseException {
    throw new ParseException("Unsupported or malformed HTTP request", offset);
  }

  private static enum State {
    INIT,
    METHOD_GET,
    METHOD_POST,
    METHOD_OPTIONS,
    REQUEST_LINE,
    HEADER_LINE_START,
    HEADER_LINE,
    CONTENT_LENGTH_NAME,
    CONTENT_LENGTH_VALUE,
    BODY
  }

  private static enum Method {
    GET, POST, OPTIONS
  }

  public void setProcessingStartedAt(long timestamp) {
    processingStartedAt = timestamp;
  }

  public long getProcessingStartedAt() {
    return processingStartedAt;
  }
}

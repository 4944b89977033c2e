/*
 * Drives one HTTP request and response over a non-blocking SocketChannel, either in plain text or
 * through an SSLEngine. The owner calls interestOps to set the key's interest from the buffer and
 * handshake state, calls write until it returns true, and then calls read until it returns a
 * non-null array. Received plaintext goes to readPlain. readPlain feeds header bytes to the
 * parseHeaders state machine, then collects the body up to Content-Length or, for chunked
 * responses, up to the terminating zero chunk. The result is the raw status line and headers
 * followed by the body, decoded when it was chunked.
 */
package org.mirerex.protocol.http.impl;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.util.SystemTime;

import sun.net.www.http.ChunkedInputStream;
import sun.net.www.http.HttpClient;

public class ClientChannelState {

    /**
     * Caps the status line plus headers at 16 KiB and sizes the plain-text read buffer.
     */
    private static final int READ_BUFFER_SIZE = 16 * 1024;
    /**
     * 4 MiB cap on the Content-Length value and on the total bytes of a chunked response, headers
     * included.
     */
    private static final int MAX_CONTENT_LENGTH = 4 * 1024 *1024;

    private static final byte SP = ' ';
    private static final byte HT = '\t';
    private static final byte CR = '\r';
    private static final byte LF = '\n';
    /**
     * Upper-cased so they can be compared with upper-cased input. CON is the prefix shared by
     * Connection and Content-Length, so a single state matches either name until the fourth
     * letter, N or T, tells them apart.
     */
    private static final byte[] CON = "Con".toUpperCase().getBytes();
    private static final byte[] CONTENT_LENGTH = "Content-Length:".toUpperCase().getBytes();
    private static final byte[] CONNECTION = "Connection:".toUpperCase().getBytes();
    private static final byte[] CLOSE = "close".toLowerCase().getBytes();
    private static final byte[] TRANSFER_ENCODING = "Transfer-Encoding:".toUpperCase().getBytes();
    private static final byte[] CHUNKED = "chunked".toLowerCase().getBytes();

    private static final ByteBuffer CHUNKED_TAIL = ByteBuffer.wrap(new byte[] { '0', CR, LF, CR, LF });

    private SelectionKey key;
    private HttpClientConnectorProtocol.Request request;
    private String resourceGroup;
    /**
     * Without TLS, netReadBuffer and appReadBuffer are one object, and so are netWriteBuffer and
     * appWriteBuffer, so socket bytes are used in place.
     */
    private ByteBuffer netReadBuffer;
    private ByteBuffer appReadBuffer;
    private ByteBuffer netWriteBuffer;
    private ByteBuffer appWriteBuffer;
    private Correlation correlation;
    /**
     * startedAt is fixed at construction; timestamp starts equal to it and moves on each
     * resetTimestamp, including when a response completes.
     */
    private long startedAt;
    private long timestamp;
    private SSLEngine sslEngine;

    /**
     * Header bytes collect in a 16 KiB array, which is replaced by one sized for the whole message
     * once Content-Length is known. position counts all response bytes received so far, and it
     * keeps counting in chunked mode, where buffer is null.
     */
    private byte[] buffer;
    private int position;
    private State state = State.INIT;
    /**
     * Index into the pattern being matched; in a line state, 1 means a CR was seen and an LF must
     * follow. It is kept between reads so that a header split across reads resumes where it
     * stopped.
     */
    private int matchPosition;
    private int contentLength = -1;
    private boolean keepAlive = true;
    private boolean chunked = false;
    private LinkedList<byte[]> chunkedData;


    public ClientChannelState(SelectionKey key, Connector.MessageContext<HttpClientConnectorProtocol.Request> context,
            SSLEngine sslEngine) {
        this.key = key;
        this.sslEngine = sslEngine;

        request = context.getMessage();
        resourceGroup = request.getResourceGroup();
        appWriteBuffer = ByteBuffer.wrap(request.getData().toByteArray());

        // Buffer sizes come from the TLS session. netWriteBuffer is flipped so that it starts
        // empty in read mode, which makes the first write call wrap.
        if (this.sslEngine != null) {
            int applicationBufferSize = this.sslEngine.getSession().getApplicationBufferSize();
            appReadBuffer = ByteBuffer.allocate(applicationBufferSize);
            int packetBufferSize = this.sslEngine.getSession().getPacketBufferSize();
            netReadBuffer = ByteBuffer.allocate(packetBufferSize);
            netWriteBuffer = ByteBuffer.allocate(packetBufferSize);
            netWriteBuffer.flip();
        } else {
            appReadBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
            netReadBuffer = appReadBuffer;
            netWriteBuffer = appWriteBuffer;
        }

        correlation = context.getCorrelation();
        timestamp = startedAt = SystemTime.getMilliseconds();
    }

    public SelectionKey getKey() {
        return key;
    }

    public HttpClientConnectorProtocol.Request getRequest() {
        return request;
    }

    public SSLEngine getSslEngine() {
        return sslEngine;
    }

    public String getResourceGroup() {
        return resourceGroup;
    }

    public Correlation getCorrelation() {
        return correlation;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void resetTimestamp() {
        timestamp = SystemTime.getMilliseconds();
    }

    public boolean getKeepAlive() {
        return keepAlive;
    }

    /**
     * Stays true until a request byte is consumed, either by the channel write in plain mode or by
     * wrap with TLS. Handshake wraps consume no application bytes, so it remains true through the
     * handshake.
     */
    public boolean beforeDataSent() {
        return appWriteBuffer.position() == 0;
    }

    /**
     * OP_WRITE is set while output bytes are pending, while the handshake needs a wrap, or when
     * the handshake is over and request bytes remain. OP_READ is set once all request bytes are
     * consumed or while the handshake waits for peer data. In plain mode both tests look at the
     * same buffer, so exactly one flag is set.
     */
    public void interestOps() {
        int ops = 0;
        if (netWriteBuffer.hasRemaining() ||
                sslEngine != null && (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP ||
                        (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED ||
                                sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) &&
                                appWriteBuffer.hasRemaining())) {
            ops |= SelectionKey.OP_WRITE;
        }
        if (!appWriteBuffer.hasRemaining() ||
                sslEngine != null && sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
            ops |= SelectionKey.OP_READ;
        }
        key.interestOps(ops);
    }

    /**
     * With TLS, a new wrap happens only after the previous output is fully sent: compact makes the
     * drained buffer writable from index 0, wrap fills it, and flip readies it for the channel.
     * Any status other than OK throws SSLException. A partial channel write leaves the rest for
     * the next call. Returns true only when no wrapped or request bytes remain.
     */
    public boolean write(SocketChannel channel, AtomicLong bytesOut) throws IOException {
        if (sslEngine != null && !netWriteBuffer.hasRemaining()) {
            netWriteBuffer.compact();
            SSLEngineResult.Status status = sslEngine.wrap(appWriteBuffer, netWriteBuffer).getStatus();
            if (status != SSLEngineResult.Status.OK) {
                throw new SSLException(status.toString());
            }
            netWriteBuffer.flip();
        }

        int bytesWritten = channel.write(netWriteBuffer);
        bytesOut.addAndGet(bytesWritten);

        return (!netWriteBuffer.hasRemaining() && !appWriteBuffer.hasRemaining());
    }

    /**
     * End of stream raises IOException at any point, so a response is complete only once its
     * Content-Length is reached or the chunk terminator is seen.
     */
    public byte[] read(SocketChannel channel, AtomicLong bytesIn) throws IOException, ParseException {
        int bytesRead;
        if ((bytesRead = channel.read(netReadBuffer)) == -1) {
            throw new IOException("Socket shutdown by remote");
        }
        bytesIn.addAndGet(bytesRead);

        if (sslEngine != null) {
            while (true) {
                SSLEngineResult.HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
                switch (hsStatus) {
                    case NEED_TASK:
                        sslEngine.getDelegatedTask().run();
                        continue;
                    case NEED_WRAP:
                        // If nothing is buffered to unwrap, or wrapped bytes are still unsent, the
                        // wrap is left to the OP_WRITE path that interestOps selects. Otherwise
                        // the wrap is written inline with a throwaway counter, so those bytes are
                        // not added to bytesOut.
                        if (netReadBuffer.position() == 0 || netWriteBuffer.hasRemaining()) {
                            return null;
                        }
                        // records read ahead (TLS 1.3 server flight) wait behind this wrap: no new bytes will wake OP_READ
                        write(channel, new AtomicLong());
                        continue;
                    case NEED_UNWRAP:
                    case FINISHED:
                    case NOT_HANDSHAKING:
                        // Flip to unwrap what has been buffered, then compact so that a partial
                        // record stays at the front for the next socket read.
                        netReadBuffer.flip();
                        SSLEngineResult sslEngineResult = sslEngine.unwrap(netReadBuffer, appReadBuffer);
                        netReadBuffer.compact();
                        // BUFFER_UNDERFLOW means no complete record is buffered yet, so the call
                        // waits for more bytes; any other non-OK status, such as BUFFER_OVERFLOW
                        // or CLOSED, is fatal.
                        if (sslEngineResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                            return null;
                        } else if (sslEngineResult.getStatus() != SSLEngineResult.Status.OK) {
                            throw new SSLException(sslEngineResult.getStatus().toString());
                        }
                        if (sslEngineResult.bytesConsumed() == 0) {
                            return null;
                        }
                        // Handshake records produce no plaintext and skip the parser. A null from
                        // readPlain means the response is incomplete, so the loop goes on to
                        // unwrap any further buffered records.
                        if (sslEngineResult.bytesProduced() > 0) {
                            byte[] result = readPlain();
                            if (result != null) {
                                return result;
                            }
                        }
                        continue;
                    default:
                        continue;
                }
            }
        } else {
            return readPlain();
        }
    }

    /**
     * Consumes all plaintext now held in appReadBuffer and returns the complete response, or null
     * if it is not complete yet. Which phase runs depends on state, which parseHeaders sets to
     * BODY or CHUNKING when it reaches the blank line.
     */
    private byte[] readPlain() throws ParseException {
        byte[] buffer = this.buffer;
        byte[] newBuffer = null;

        appReadBuffer.flip();
        // Every earlier call consumed all of its bytes before compacting, so after the flip the
        // limit equals the number of unread bytes.
        int bytesLeft = appReadBuffer.limit();

        if (state != State.BODY && state != State.CHUNKING) {
            if (buffer == null) {
                this.buffer = buffer = new byte[READ_BUFFER_SIZE];
            }

            int length = Math.min(bytesLeft, READ_BUFFER_SIZE - position);
            appReadBuffer.get(buffer, position, length);
            bytesLeft -= length;

            int headersLength = parseHeaders(buffer, length);
            position += length;

            if (state == State.BODY) {
                if (contentLength == -1) {
                    throw new ParseException("Content-Length header missing", position);
                } else {
                    // Example: 100 header bytes, Content-Length 50 and 130 bytes read so far give
                    // a 150-byte array that holds 130 bytes, with 20 still to come. Bytes beyond
                    // the message length are rejected.
                    int messageLength = headersLength + contentLength;
                    if (messageLength < position) {
                        throw new ParseException("Extra data beyond HTTP content length", position);
                    }
                    newBuffer = new byte[messageLength];
                    System.arraycopy(buffer, 0, newBuffer, 0, position);
                    buffer = newBuffer;
                    this.buffer = newBuffer;
                }
            } else if (state == State.CHUNKING) {
                // The headers, and any body bytes that arrived with them, become the first list
                // entries. buffer is dropped, but position keeps its count for the size cap.
                chunkedData = new LinkedList<>();
                byte[] headersBuffer = new byte[headersLength];
                System.arraycopy(buffer, 0, headersBuffer, 0, headersLength);
                chunkedData.add(headersBuffer);
                int bodyHeadLength = position - headersLength;
                if (bodyHeadLength > 0) {
                    newBuffer = new byte[bodyHeadLength];
                    System.arraycopy(buffer, headersLength, newBuffer, 0, bodyHeadLength);
                    chunkedData.add(newBuffer);
                }
                this.buffer = null;
            } else if (position == READ_BUFFER_SIZE) {
                if (state == State.STATUS_LINE) {
                    throw new ParseException("HTTP status line too long", position);
                } else {
                    throw new ParseException("HTTP response headers too long", position);
                }
            }
        }

        // Body bytes fill the exact-size array until it is full. With Content-Length 0 this
        // happens in the same call that ends the headers.
        if (state == State.BODY) {
            if (bytesLeft > 0) {
                if (buffer.length - position < bytesLeft) {
                    throw new ParseException("Extra data beyond HTTP content length", position);
                }
                appReadBuffer.get(buffer, position, bytesLeft);
                position += bytesLeft;
            }

            if (buffer.length == position) {
                this.buffer = null;
                resetTimestamp();
                return buffer;
            }
        } else if (state == State.CHUNKING) {
            if (bytesLeft > 0) {
                if (position + bytesLeft > MAX_CONTENT_LENGTH) {
                    throwError(MAX_CONTENT_LENGTH);
                }
                newBuffer = new byte[bytesLeft];
                appReadBuffer.get(newBuffer, 0, bytesLeft);
                position += bytesLeft;
                // A piece shorter than the 5-byte tail may hold only the end of the terminator, so
                // it is joined to the previous body piece and the tail test can see all 5 bytes.
                // For example, a piece ending in 0 CR LF followed by a read of CR LF gives one
                // piece that ends in the full tail.
                if (newBuffer.length < CHUNKED_TAIL.capacity() && chunkedData.size() > 1) {
                    newBuffer = Bytes.concat(chunkedData.removeLast(), newBuffer);
                }
                chunkedData.add(newBuffer);
            }
            int len = CHUNKED_TAIL.capacity();
            // Only the newest piece is tested, and only in a call that produced one. On a match,
            // all body pieces are joined in order and decoded after the raw headers, which are
            // written first.
            if (newBuffer != null && newBuffer.length >= len &&
                    CHUNKED_TAIL.equals(ByteBuffer.wrap(newBuffer, newBuffer.length - len, len))) {
                int headersLength = chunkedData.get(0).length;
                byte[] chunkedBody = new byte[position - headersLength];
                int chunkedBodyPos = 0;
                ByteArrayOutputStream unchunkedOutStream = new ByteArrayOutputStream(position);
                int chunkedDataSize = chunkedData.size();
                for (int i = 0; i < chunkedDataSize; i++) {
                    byte[] part = chunkedData.get(i);
                    if (i == 0) {
                        unchunkedOutStream.write(part, 0, part.length);
                    } else {
                        System.arraycopy(part, 0, chunkedBody, chunkedBodyPos, part.length);
                        chunkedBodyPos += part.length;
                    }
                }
                unchunk(chunkedBody, unchunkedOutStream);
                resetTimestamp();
                return unchunkedOutStream.toByteArray();
            }
        }
        // Reached only when the response is incomplete; every byte has been consumed, so compact
        // leaves the buffer empty for the next read.
        appReadBuffer.compact();
        return null;
    }

    private static final HttpClient dummyHttpClient = new HttpClient() {};

    /**
     * Decodes the chunked content into out through the JDK-internal ChunkedInputStream; any
     * failure becomes a ParseException at offset 0 with the original exception as its cause.
     */
    public static void unchunk(byte[] content, OutputStream out) throws ParseException {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            ChunkedInputStream cis = new ChunkedInputStream(bais, dummyHttpClient, null);
            ByteStreams.copy(cis, out);
        } catch (Exception e) {
            ParseException parseException = new ParseException("Failed to parse chunked data", 0);
            parseException.initCause(e);
            throw parseException;
        }
    }

    /**
     * Scans the bytes from position to position+length one at a time. Only Connection,
     * Content-Length and Transfer-Encoding are matched, case-insensitively; every other line is
     * skipped to its CR LF. State and matchPosition are worked in locals and stored back, so a
     * later call continues mid-line. Returns the offset just past the blank line's LF, or
     * position+length if the headers have not ended.
     */
    private int parseHeaders(byte[] buffer, int length) throws ParseException {

        int matchPosition = this.matchPosition;
        State state = this.state;

        int i = position;
        int end = position + length;

        while (i < end) {

            byte c = buffer[i];

            // Bytes are signed, so every byte from 0x80 up is negative and fails the first test;
            // with the 127 check, only printable ASCII plus HT, CR and LF pass.
            if (c < SP && (c != HT && c != CR && c != LF) || c >= 127) {
                throwError(i);
            }

            int cUp = Character.toUpperCase(c);

            switch (state) {

                case INIT:
                    if (c == 'H') {
                        matchPosition = 0;
                        state = State.STATUS_LINE;
                    } else {
                        throwError(i);
                    }
                    break;

                case STATUS_LINE:
                case HEADER_LINE:
                    // Lines end only on CR LF: a lone LF is treated as line content, and a CR
                    // followed by anything other than LF is an error.
                    if (matchPosition == 0) {
                        if (c == CR) {
                            ++matchPosition;
                        }
                    } else if (matchPosition == 1) {
                        if (c == LF) {
                            matchPosition = 0;
                            state = State.HEADER_LINE_START;
                        } else {
                            throwError(i);
                        }
                    }
                    break;

                // The first letter routes the line: C may start Connection or Content-Length, T
                // may start Transfer-Encoding, and CR starts the blank line. An LF after that CR
                // ends the headers, and chunked wins over Content-Length when both are present.
                case HEADER_LINE_START:
                    if (matchPosition == 0) {
                        if (cUp == CON[matchPosition]) {
                            matchPosition = 1;
                            state = State.CON_HEADER;
                        } else if (cUp == TRANSFER_ENCODING[matchPosition]) {
                            matchPosition = 1;
                            state = State.TRANSFER_ENCODING_NAME;
                        } else if (c == CR) {
                            matchPosition = 1;
                        } else {
                            state = State.HEADER_LINE;
                        }
                    } else {
                        if (c == LF) {
                            this.state = chunked ? State.CHUNKING : State.BODY;
                            return i+1;
                        } else {
                            throwError(i);
                        }
                    }
                    break;

                // Example: in Cache-Control the A breaks the match, so the line is skipped as
                // ordinary. A mismatching CR sets matchPosition to 1, so the next byte is checked
                // as the line's LF.
                case CON_HEADER:
                    if (cUp == CON[matchPosition]) {
                        ++matchPosition;
                        if (matchPosition == CON.length) {
                            state = State.CON_HEADER_FOUND;
                        }
                    } else {
                        matchPosition = (c == CR) ? 1 : 0;
                        state = State.HEADER_LINE;
                    }
                    break;

                case CON_HEADER_FOUND:
                    if (cUp == CONNECTION[matchPosition]) {
                        ++matchPosition;
                        state = State.CONNECTION_NAME;
                    } else if (cUp == CONTENT_LENGTH[matchPosition]) {
                        ++matchPosition;
                        state = State.CONTENT_LENGTH_NAME;
                    } else {
                        matchPosition = (c == CR) ? 1 : 0;
                        state = State.HEADER_LINE;
                    }
                    break;

                case CONNECTION_NAME:
                    if (cUp == CONNECTION[matchPosition]) {
                        ++matchPosition;
                        if (matchPosition == CONNECTION.length) {
                            matchPosition = 0;
                            state = State.CONNECTION_VALUE;
                        }
                    } else {
                        matchPosition = (c == CR) ? 1 : 0;
                        state = State.HEADER_LINE;
                    }
                    break;

                // Leading blanks are skipped, then only the first value character is compared with
                // the first letter of close. A match clears keepAlive, and the rest of the line is
                // skipped.
                case CONNECTION_VALUE:

                    if (Character.toLowerCase(c) == CLOSE[matchPosition]) {
                        keepAlive = false;
                        matchPosition = 0;
                        state = State.HEADER_LINE;
                    } else if (c == SP || c == HT) {
                        // ignore
                    } else {
                        matchPosition = (c == CR) ? 1 : 0;
                        state = State.HEADER_LINE;
                    }
                    break;

                case CONTENT_LENGTH_NAME:
                    if (cUp == CONTENT_LENGTH[matchPosition]) {
                        ++matchPosition;
                        if (matchPosition == CONTENT_LENGTH.length) {
                            if (contentLength != -1) {
                                throwError(i);
                            }
                            contentLength = 0;
                            matchPosition = 0;
                            state = State.CONTENT_LENGTH_VALUE;
                        }
                    } else {
                        matchPosition = (c == CR) ? 1 : 0;
                        state = State.HEADER_LINE;
                    }
                    break;

                case CONTENT_LENGTH_VALUE:

                    // Digits accumulate in decimal, so 4 then 2 gives 42. The cap is checked after
                    // each digit, which keeps the int far from overflow. From the first digit on,
                    // matchPosition is 1, so blanks are allowed only before the value; an empty
                    // value leaves contentLength at 0.
                    if (c >= '0' && c <= '9') {
                        contentLength = contentLength*10 + (c-'0');
                        if (contentLength > MAX_CONTENT_LENGTH) {
                            throwError(i);
                        }
                        matchPosition = 1;
                    } else if (c == CR) {
                        matchPosition = 1;
                        state = State.HEADER_LINE;
                    } else if ((c == SP || c == HT) && matchPosition == 0) {
                        // whitespace between name and value is accepted
                    } else {
                        throwError(i);
                    }
                    break;

                case TRANSFER_ENCODING_NAME:
                    if (cUp == TRANSFER_ENCODING[matchPosition]) {
                        ++matchPosition;
                        if (matchPosition == TRANSFER_ENCODING.length) {
                            matchPosition = 0;
                            state = State.TRANSFER_ENCODING_CHUNKED_VALUE;
                        }
                    } else {
                        matchPosition = (c == CR) ? 1 : 0;
                        state = State.HEADER_LINE;
                    }
                    break;

                case TRANSFER_ENCODING_CHUNKED_VALUE:

                    // Only a value that begins with chunked sets the flag, so a list such as gzip,
                    // chunked fails at its first letter.
                    if (Character.toLowerCase(c) == CHUNKED[matchPosition]) {
                        ++matchPosition;
                        if (matchPosition == CHUNKED.length) {
                            chunked = true;
                            matchPosition = 0;
                            state = State.HEADER_LINE;
                        }
                    } else if (c == SP || c == HT) {
                        // ignore
                    } else {
                        matchPosition = (c == CR) ? 1 : 0;
                        state = State.HEADER_LINE;
                    }
                    break;

                default:
                    break;
            }
            ++i;
        }

        this.state = state;
        this.matchPosition = matchPosition;

        return position + length;
    }

    private static void throwError(int offset) throws ParseException {
        throw new ParseException("Unsupported or malformed HTTP response", offset);
    }

    private enum State {INIT, STATUS_LINE, HEADER_LINE_START, HEADER_LINE, CON_HEADER, CON_HEADER_FOUND, CONNECTION_NAME, CONNECTION_VALUE, CONTENT_LENGTH_NAME, CONTENT_LENGTH_VALUE, TRANSFER_ENCODING_NAME, TRANSFER_ENCODING_CHUNKED_VALUE, BODY, CHUNKING};
}

/*
 * Builds a chunked transfer-encoded body from two parts, ending with a zero-size chunk and a blank
 * line. It checks that ClientChannelState.unchunk writes back exactly the joined parts.
 */
package org.mirerex.protocol.http;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

import org.mirerex.protocol.http.impl.ClientChannelState;
import org.junit.Assert;
import org.junit.Test;

public class ChunkedTest {
    @Test
    public void testChunkedParse() throws ParseException {
        String bodyPart1 = "<Response Ver=\"1.00\" Id=\"207913058\"";
        String bodyPart2 = " Response=\"1\" TranScore=\"100\" Description=\"^_-\"/>";
        String body = bodyPart1 + bodyPart2;
        // Chunk sizes are written in hex. bodyPart1 is 35 characters, so its size line is "23".
        String chunked = Integer.toHexString(bodyPart1.length()) + "\r\n" + bodyPart1 + "\r\n" +
            Integer.toHexString(bodyPart2.length()) + "\r\n" + bodyPart2 + "\r\n" +
            "0" + "\r\n" +
            "\r\n";
        // getBytes uses the default charset, but every character here is ASCII, so the character
        // lengths equal the byte lengths.
        byte[] chunkedBytes = chunked.getBytes();
        byte[] unchunkedBytes = unchunk(chunkedBytes);
        String unchunked = new String(unchunkedBytes);

        Assert.assertEquals(body, unchunked);
    }

    private byte[] unchunk(byte[] chunkedBytes) throws ParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClientChannelState.unchunk(chunkedBytes, out);
        return out.toByteArray();
    }
}

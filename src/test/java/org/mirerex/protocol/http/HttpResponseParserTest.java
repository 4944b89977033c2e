/*
 * Parses a full HTTP/1.1 response, headers and a 5-byte body, with an anonymous HttpResponseParser
 * subclass. Its handleHttpResponse checks the status code, header lookups and the body. Passing
 * needs parse to reach the handler without a ParseException and every assertion there to hold.
 */
package org.mirerex.protocol.http;

import com.google.protobuf.ByteString;

import java.text.ParseException;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.protocol.http.client.HttpClientResponse;
import org.mirerex.protocol.http.client.HttpResponseParser;
import org.junit.Assert;
import org.junit.Test;

public class HttpResponseParserTest {
    @Test
    public void testResponse() throws Exception {
        byte[] bytes = ("HTTP/1.1 200 OK\r\n" +
            "Server: nginx/1.6.2\r\n" +
            "Date: Sat, 11 Oct 2014 11:45:14 GMT\r\n" +
            "Content-Type: text/plain\r\n" +
            "Last-Modified: Wed, 19 Mar 2014 11:29:07 GMT\r\n" +
            "Connection: keep-alive\r\n" +
            "Content-Length: 5\r\n" +
            "\r\n" +
            "Hello").getBytes();
        HttpResponseParser parser = new HttpResponseParser() {
            @Override
            protected Object handleHttpResponse(HttpClientResponse httpResponse) throws ParseException {
                // The status code is compared as a long, so the expected value is written 200l.
                Assert.assertEquals(200l, httpResponse.getStatusCode());
                Assert.assertEquals("nginx/1.6.2", httpResponse.getHeader("Server"));
                Assert.assertTrue(httpResponse.isHeaderEquals("Connection", "keep-alive"));
                Assert.assertFalse(httpResponse.isHeaderEquals("Content-Type", "text/html"));
                Assert.assertEquals(5l, (long)httpResponse.getHeaderLong("Content-Length"));
                // The content is exactly the 5 bytes after the blank line, matching the
                // Content-Length header.
                Assert.assertEquals("Hello", new String(httpResponse.getContent()));
                return null;
            }
        };

        parser.parse(HttpClientConnectorProtocol.Response.newBuilder().setData(ByteString.copyFrom(bytes)).build());
    }
}

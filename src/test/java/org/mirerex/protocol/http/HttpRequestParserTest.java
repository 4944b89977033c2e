/*
 * Feeds raw HTTP request bytes to anonymous HttpRequestParser subclasses. Each subclass checks the
 * parsed request in handleHttpRequest, which parse calls once the request has been parsed. The
 * cases cover a GET with a messy query string, a POST with a form-encoded body, and header values
 * holding tabs. Requests that continue a header on a following line starting with whitespace are
 * also covered. Passing means parse throws no ParseException and every assertion inside the
 * handler holds.
 */
package org.mirerex.protocol.http;

import com.google.protobuf.ByteString;

import java.text.ParseException;

import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.http.server.HttpRequestContext;
import org.mirerex.protocol.http.server.HttpRequestParser;
import org.mirerex.protocol.http.server.HttpServerRequest;
import org.junit.Assert;
import org.junit.Test;

public class HttpRequestParserTest {

    @SuppressWarnings("ConstantConditions")
    @Test
    public void testGet() throws Exception {
        // The query mixes an empty pair, a key with no value, and pairs with empty keys. Only b is
        // asserted, so the test mainly checks that the other shapes neither throw nor disturb b.
        byte[] bytes = ("GET /uri/test?a=1&b=123&&c&=34&= HTTP/1.0\r\n" +
            "Host: www.w3.org\r\n" +
            "Connection: keep-alive\r\n" +
            "Cache-Control: max-age=0\r\n" +
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp," +
            "*/*;q=0.8\r\n" +
            "User-Agent: Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/36.0.1985.143 Safari/537.36\r\n" +
            "Accept-Encoding: gzip,deflate,sdch\r\n" +
            "Accept-Language: en-US,en;q=0.8,ru;q=0.6,uk;q=0.4,be;q=0.2\r\n" +
            "ML: \"2cc8-3e3073913b100\"\r\n" +
            " continue\r\n" +
            "If-None-Match: \"2cc8-3e3073913b100\"\r\n" +
            "If-Modified-Since: Wed, 01 Sep 2004 13:24:52 GMT\r\n" +
            "\r\n").getBytes();

        HttpRequestParser parser = new HttpRequestParser() {
            @Override
            protected Object handleHttpRequest(HttpServerRequest httpRequest, HttpRequestContext requestContext)
                throws ParseException {
                Assert.assertEquals(HttpMethod.GET, httpRequest.getMethod());
                Assert.assertEquals("www.w3.org", httpRequest.getHeader("Host"));
                Assert.assertTrue(httpRequest.isHeaderEquals("Connection", "keep-alive"));
                // This request has no Content-Type header, so isHeaderEquals must return false for
                // an absent header rather than throw.
                Assert.assertFalse(httpRequest.isHeaderEquals("Content-Type", "text/html"));
                Assert.assertEquals("123", httpRequest.getQueryParameter("b"));
                return null;
            }
        };

        // Only the data bytes are parsed as HTTP. The remote address and timestamp just fill the
        // rest of the request message.
        parser.parse(HttpServerConnectorProtocol.Request.newBuilder().setRemoteAddress("127.0.0.1").setTimestamp(0)
            .setData(ByteString.copyFrom(bytes)).build());
    }

    @SuppressWarnings("ConstantConditions")
    @Test
    public void testPost() throws Exception {
        byte[] bytes = ("POST /uri/test?a=1&b=123&&c&=34&= HTTP/1.0\r\n" +
            "Host: www.w3.org\r\n" +
            "Connection: keep-alive\r\n" +
            "Cache-Control: max-age=0\r\n" +
            "Content-Type: application/x-www-form-urlencoded\r\n" +
            "Content-Length: 16\r\n" +
            "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp," +
            "*/*;q=0.8\r\n" +
            "User-Agent: Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/36.0.1985.143 Safari/537.36\r\n" +
            "Accept-Encoding: gzip,deflate,sdch\r\n" +
            "Accept-Language: en-US,en;q=0.8,ru;q=0.6,uk;q=0.4,be;q=0.2\r\n" +
            "ML: \"2cc8-3e3073913b100\"\r\n" +
            " continue\r\n" +
            "If-None-Match: \"2cc8-3e3073913b100\"\r\n" +
            "If-Modified-Since: Wed, 01 Sep 2004 13:24:52 GMT\r\n" +
            "\r\n" +
            "abc=cde&f=&g=&&=").getBytes();

        HttpRequestParser parser = new HttpRequestParser() {
            @Override
            protected Object handleHttpRequest(HttpServerRequest httpRequest, HttpRequestContext requestContext)
                throws ParseException {
                Assert.assertEquals(HttpMethod.POST, httpRequest.getMethod());
                Assert.assertEquals("www.w3.org", httpRequest.getHeader("Host"));
                Assert.assertTrue(httpRequest.isHeaderEquals("Connection", "keep-alive"));
                Assert.assertFalse(httpRequest.isHeaderEquals("Content-Type", "text/html"));
                // getHeaderLong returns a boxed Long, which is why the expected value is boxed as
                // well.
                Assert.assertEquals(Long.valueOf(16), httpRequest.getHeaderLong("Content-Length"));
                Assert.assertEquals("123", httpRequest.getQueryParameter("b"));
                Assert.assertEquals("cde", httpRequest.getPostParameter("abc"));
                // "g=" gives an empty value. The lone "=" gives an empty name with an empty value,
                // which the next line checks.
                Assert.assertEquals("", httpRequest.getPostParameter("g"));
                Assert.assertEquals("", httpRequest.getPostParameter(""));
                return null;
            }
        };

        parser.parse(HttpServerConnectorProtocol.Request.newBuilder().setRemoteAddress("127.0.0.1").setTimestamp(0)
            .setData(ByteString.copyFrom(bytes)).build());
    }

    @Test
    public void headerValuesMayHoldTabs() throws Exception {
        // The User-Agent value holds a tab, and the ML continuation line starts with two tabs
        // rather than a space.
        byte[] bytes = ("GET / HTTP/1.1\r\nUser-Agent: a\tb\r\nML: x\r\n\t\tcontinue\r\nHost: h\r\n\r\n").getBytes();
        // This parser is typed to return a String, so the test can check the handler's result
        // through parse(...).getMessage().
        HttpRequestParser<String, Void> parser = new HttpRequestParser<String, Void>() {
            @Override
            protected String handleHttpRequest(HttpServerRequest httpRequest, HttpRequestContext<Void> requestContext) {
                return httpRequest.getHeader("User-Agent") + "|" + httpRequest.getHeader("Host");
            }
        };
        // "a\tb|h" shows the inner tab is kept in the value and that Host is still read correctly
        // after the tab-folded line.
        Assert.assertEquals("a\tb|h", parser.parse(HttpServerConnectorProtocol.Request.newBuilder().setRemoteAddress("127.0.0.1")
            .setTimestamp(0).setData(ByteString.copyFrom(bytes)).build()).getMessage());
    }
}

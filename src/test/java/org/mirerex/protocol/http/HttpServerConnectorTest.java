/*
 * Tests HttpServerConnector end to end on a free loopback port chosen before each test. Requests
 * go either through an HttpClientConnector or over plain sockets. ContentServer answers through
 * the project's parser and response builder, or with a preset raw response, after an optional
 * delay. Tests wait on the statistics MBean and a connect probe rather than fixed sleeps. They
 * cover refusal, conditional GET, port reuse, header case, Connection: close, read and write
 * timeouts that must hit only the idle or stalled connection, and connections dropped when the
 * port changes or the server stops.
 */
package org.mirerex.protocol.http;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.common.io.ByteStreams;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ParseResult;
import org.mirerex.protocol.QueueCallback;
import org.mirerex.protocol.http.client.HttpClientConnector;
import org.mirerex.protocol.http.server.HttpRequestContext;
import org.mirerex.protocol.http.server.HttpRequestParser;
import org.mirerex.protocol.http.server.HttpResponseBuilder;
import org.mirerex.protocol.http.server.HttpServerConnector;
import org.mirerex.protocol.http.server.HttpServerRequest;
import org.mirerex.protocol.http.server.HttpServerResponse;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.WorkerGroup;
import org.slf4j.LoggerFactory;

public class HttpServerConnectorTest {
    private final QueueCallback<HttpClientConnectorProtocol.Response> clientCallback = new QueueCallback<>();
    private final HttpClientConnector client = new HttpClientConnector();
    private final WorkerGroup workerGroup = new WorkerGroup("TestHttpServerConnector");
    private int port;

    @Before
    public void startClient() throws Exception {
        // The port is bound and released only to get a free number, which the server started later
        // in each test then listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Config config = new Config();
        config.put("connectTimeout", 5000);
        config.put("writeTimeout", 5000);
        config.put("readTimeout", 2000);
        client.setConfig(config);
        client.setCallback(clientCallback);
        client.start(workerGroup, new Correlation.Supplier(null));
    }

    @After
    public void stop() throws InterruptedException {
        workerGroup.stop();
    }

    @Test
    public void refusedRequestGets503() throws Exception {
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(HttpServerConnector.class)).addAppender(log);
        try {
            startServer(workerGroup, new Connector.Callback<HttpServerConnectorProtocol.Request>() {
                @Override
                public boolean receive(Connector.MessageContext<HttpServerConnectorProtocol.Request>[] messages, int count) {
                    // Returning false refuses every request, and the server must then answer 503
                    // without logging at ERROR level.
                    return false;
                }

                @Override
                public void acknowledge(Correlation[] correlations, int count) {
                }

                @Override
                public void handle(org.mirerex.protocol.ProtocolException[] errors, Correlation[] correlations, int count) {
                }
            });
            Assert.assertTrue(get("").startsWith("HTTP/1.1 503 "));
            Assert.assertTrue(log.list.stream().noneMatch(e -> e.getLevel() == Level.ERROR));
        } finally {
            ((Logger) LoggerFactory.getLogger(HttpServerConnector.class)).detachAppender(log);
        }
    }

    @Test
    public void notModifiedResponseHasNoBody() throws Exception {
        startServer(workerGroup, new ContentServer());
        String first = get("");
        // The ETag value is captured as word characters and sent back in If-None-Match.
        Matcher etag = Pattern.compile("ETag: (\\w+)\r\n").matcher(first);
        Assert.assertTrue(first, first.startsWith("HTTP/1.1 200 ") && first.endsWith("Hello World") && etag.find());
        String second = get("If-None-Match: " + etag.group(1) + "\r\n");
        // The repeated request must come back 304 with an explicit Content-Length of 0.
        Assert.assertTrue(second, second.startsWith("HTTP/1.1 304 ") && second.contains("Content-Length: 0\r\n"));
    }

    @Test
    public void portIsFreeAfterWorkerGroupStops() throws Exception {
        WorkerGroup first = new WorkerGroup("TestHttpServerFirst");
        startServer(first, new ContentServer());
        Assert.assertTrue(get("").endsWith("Hello World"));
        // Stopping the first worker group must release the port, so a second server can bind the
        // same number and answer.
        first.stop();
        startServer(workerGroup, new ContentServer());
        Assert.assertTrue(get("").endsWith("Hello World"));
    }

    @Test
    public void lowercaseContentLengthIsRead() throws Exception {
        startServer(workerGroup, new ContentServer());
        try (Socket socket = connect()) {
            // The body length is given only in a lowercase header, yet a 200 is expected.
            String response = exchange(socket, "POST / HTTP/1.1\r\ncontent-length: 2\r\n\r\nab");
            Assert.assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        }
    }

    @Test
    public void responsesSayTheConnectionCloses() throws Exception {
        startServer(workerGroup, new ContentServer());
        // Both a GET and a PUT without Host must carry Connection: close; exchange reads until the
        // server actually closes.
        for (String request : new String[] {GET, "PUT / HTTP/1.1\r\n\r\n"}) {
            try (Socket socket = connect()) {
                String response = exchange(socket, request);
                Assert.assertTrue(response, response.contains("\r\nConnection: close\r\n"));
            }
        }
    }

    @Test
    public void idleConnectionTimesOutBehindTricklingOne() throws Exception {
        startServer(workerGroup, new ContentServer());
        // configure replaces the whole config, so only the read timeout differs from the defaults
        // here.
        configure("readTimeout", 1000);
        try (Socket trickling = connect(); Socket idle = connect()) {
            await(() -> statistics().getActiveConnections(), 2);
            trickling.getOutputStream().write("GET / HTTP/1.1\r\nX: ".getBytes());
            // Fifteen bytes 200 ms apart keep the trickling request alive for about 3 s, three
            // times the 1 s read timeout, while the idle socket sends nothing. Exactly one read
            // timeout means only the idle connection timed out.
            for (int i = 0; i < 15; i++, Thread.sleep(200)) {
                trickling.getOutputStream().write('x');
            }
            Assert.assertEquals(1, statistics().getReadTimeouts());
        }
    }

    @Test
    public void stalledWriterTimesOutBehindSlowReader() throws Exception {
        // A 32 MiB body (33554432 zero bytes) is far more than socket buffers hold, so writing it
        // lasts as long as the reader is slow.
        raw = HttpServerConnectorProtocol.Response.newBuilder().setData(ByteString.copyFrom(new byte[32 << 20])).build();
        startServer(workerGroup, new ContentServer());
        configure("writeTimeout", 2000);
        try (Socket slow = new Socket(); Socket stalled = connect()) {
            // The 256 KiB receive buffer is set before connecting so it applies to this
            // connection.
            slow.setReceiveBufferSize(1 << 18);
            slow.connect(stalled.getRemoteSocketAddress());
            byte[] buffer = new byte[1 << 18];
            slow.getOutputStream().write(GET.getBytes());
            slow.getInputStream().read(buffer);
            stalled.getOutputStream().write(GET.getBytes());
            // the slow reader's response is partly written every so often, the stalled one's not at all
            for (long end = System.currentTimeMillis() + 6000; statistics().getWriteTimeouts() == 0
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
                // Every 50 ms the slow socket drains up to 256 KiB, keeping its response moving,
                // until a write timeout is counted or 6 s pass.
                slow.getInputStream().read(buffer);
            }
            // Reading the stalled socket to end of stream yields fewer than 32 MiB, which shows
            // the server closed it before the body was complete.
            Assert.assertTrue(ByteStreams.toByteArray(stalled.getInputStream()).length < 32 << 20);
        }
    }

    @Test
    public void dataSentWhileWaitingDoesNotTimeTheRequestOut() throws Exception {
        // Each reply is held back 3 s, six times the 500 ms read timeout set below.
        replyDelay = 3000;
        startServer(workerGroup, new ContentServer());
        configure("readTimeout", 500);
        try (Socket socket = connect()) {
            socket.getOutputStream().write(GET.getBytes());
            // The extra bytes arrive while the request waits for its reply. The 200 that follows
            // shows the waiting connection was not timed out during the 3 s gap.
            await(() -> statistics().getChannelsWaiting(), 1);
            String response = exchange(socket, "GET");
            Assert.assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        }
    }

    @Test
    public void clientConnectionsCloseOnAnotherPort() throws Exception {
        startServer(workerGroup, new ContentServer());
        try (Socket socket = connect()) {
            await(() -> statistics().getActiveConnections(), 1);
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                configure("port", free.getLocalPort());
            }
            // Moving the server to another port must close the open client connection without
            // sending anything. exchange then returns an empty string, and the active count falls
            // to 0.
            Assert.assertEquals("", exchange(socket, ""));
            await(() -> statistics().getActiveConnections(), 0);
        }
    }

    @Test
    public void clientConnectionsCloseOnStop() throws Exception {
        startServer(workerGroup, new ContentServer());
        try (Socket socket = connect()) {
            await(() -> statistics().getActiveConnections(), 1);
            server.stop();
            Assert.assertEquals("", exchange(socket, ""));
        }
    }

    private static final String GET = "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n";
    private HttpServerConnectorProtocol.Response raw;
    private long replyDelay;

    private Socket connect() throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // The 5 s socket read timeout makes exchange fail instead of hanging if the server never
        // closes.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** Sends the request, returns all the server sends until it closes the connection */
    private static String exchange(Socket socket, String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        return new String(ByteStreams.toByteArray(socket.getInputStream()), StandardCharsets.ISO_8859_1);
    }

    private void configure(String key, int value) {
        // Starts from the default config on every call, so settings from an earlier configure call
        // are lost.
        server.setConfig(HttpServerConnector.getDefaultConfig().put("port", port).put(key, value));
    }

    private HttpServerConnector.StatisticsMBean statistics() {
        return (HttpServerConnector.StatisticsMBean) server.getMBeanObject();
    }

    private static void await(LongSupplier value, long expected) throws InterruptedException {
        // Polls every 20 ms and fails after 5 s, reporting the last value seen.
        for (long end = System.currentTimeMillis() + 5000; value.getAsLong() != expected; Thread.sleep(20)) {
            Assert.assertTrue("still " + value.getAsLong(), System.currentTimeMillis() < end);
        }
    }

    private HttpServerConnector server;

    private void startServer(WorkerGroup group, Connector.Callback<HttpServerConnectorProtocol.Request> callback)
        throws Exception {
        // Replaces the server field that ContentServer, configure and statistics all use; any
        // previous connector is not stopped here.
        server = new HttpServerConnector(port);
        server.setCallback(callback);
        server.start(group, new Correlation.Supplier(null));
        // the connector binds on its worker thread
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            // Retries every 20 ms for up to 5 s until a connect is no longer refused; the probe is
            // closed at once.
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (ConnectException e) {
                Assert.assertTrue("server does not listen on " + port, System.currentTimeMillis() < end);
            }
        }
    }

    private String get(String headers) throws InterruptedException {
        // headers must be empty or end in CRLF, because the blank line that ends the header block
        // is appended after it.
        byte[] request = ("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: keep-alive\r\n" + headers + "\r\n").getBytes();
        Connector.MessageContext<HttpClientConnectorProtocol.Request>[] messages = Connector.MessageContext.newArray(1);
        messages[0] = new Connector.MessageContext<>(HttpClientConnectorProtocol.Request.newBuilder()
            .setHost("127.0.0.1").setPort(port).setData(ByteString.copyFrom(request))
            .setResourceGroup("test").setResourceGroupConnectionLimit(10).build(),
            new Correlation(Flake.staticNextLong(), 0));
        client.send(messages, 1);
        // Returns the whole raw response, including status line and headers, one ISO-8859-1 char
        // per byte.
        return clientCallback.next(HttpClientConnectorProtocol.Response.class).getData().toString(StandardCharsets.ISO_8859_1);
    }

    /** Answers every request with a cacheable "Hello World", through the project's parser and builder, or with raw; after replyDelay */
    private class ContentServer extends QueueCallback<HttpServerConnectorProtocol.Request> {
        /**
         * The parser subclass returns the context unchanged, so it serves only to turn the
         * connector message into a context the builder can answer.
         */
        private final HttpRequestParser<HttpRequestContext<Void>, Void> parser = new HttpRequestParser<HttpRequestContext<Void>, Void>() {
            @Override
            protected HttpRequestContext<Void> handleHttpRequest(HttpServerRequest request, HttpRequestContext<Void> context) {
                return context;
            }
        };
        private final HttpResponseBuilder<String, Void> builder = new HttpResponseBuilder<String, Void>() {
            @Override
            protected void buildHttpResponse(String message, IdentityHashMap<String, Mask> valueMasks,
                                             HttpServerResponse response, HttpRequestContext<Void> context) {
                response.setContent(message, "text/plain");
                // Marked cacheable for the conditional GET test, which needs an ETag in the first
                // answer.
                response.setCacheable();
            }
        };

        @Override
        public boolean receive(Connector.MessageContext<HttpServerConnectorProtocol.Request>[] messages, int count) {
            Connector.MessageContext<HttpServerConnectorProtocol.Response>[] responses = Connector.MessageContext.newArray(count);
            for (int i = 0; i < count; i++) {
                try {
                    // Requests are parsed even when raw is set, and any parse or build failure is
                    // rethrown as an AssertionError.
                    ParseResult<HttpRequestContext<Void>, HttpRequestContext<Void>> parsed = parser.parse(messages[i].getMessage());
                    responses[i] = new Connector.MessageContext<>(raw != null ? raw :
                        builder.build("Hello World", null, parsed.getMessage()).getConnectorMessage(), messages[i].getCorrelation());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // Replies go out on another thread after replyDelay ms, so receive returns true before
            // any reply is sent, even with no delay.
            CompletableFuture.runAsync(() -> server.send(responses, count),
                CompletableFuture.delayedExecutor(replyDelay, TimeUnit.MILLISECONDS));
            return true;
        }
    }
}

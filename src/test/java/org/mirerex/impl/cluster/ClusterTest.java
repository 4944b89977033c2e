/*
 * Tests the cluster end to end: the front runs in the test JVM and each back is a child JVM
 * started through this class's own `main`. Backs load the test protocols when one becomes master.
 * `EchoProtocol` turns each HTTP request into a `Text` holding the path and starts an `EchoFlow`.
 * For /call and /wait, that flow first posts to a JDK `HttpServer` acting as the target through
 * `TargetProtocol`. The main test gates the target's answers with a semaphore, so a flow can be
 * held inside `sendAndReceive` while the master stops, and the standby must finish it without
 * sending a second request. A second test speaks the interconnect protocol to the front directly
 * and checks that a connector setup naming a class that is not a connector creates no instance.
 */
package org.mirerex.impl.cluster;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;
import org.junit.Test;
import org.mirerex.Cluster;
import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.proto.InterconnectProtocol.ConnectorSetup;
import org.mirerex.proto.InterconnectProtocol.Hello;
import org.mirerex.proto.InterconnectProtocol.MessageWrapper;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.MessageType;
import org.mirerex.protocol.Participant;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.base.ServerDispatcher;
import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.http.client.HttpClientProtocol;
import org.mirerex.protocol.http.client.HttpClientRequest;
import org.mirerex.protocol.http.client.HttpClientResponse;
import org.mirerex.protocol.http.client.HttpRequestBuilder;
import org.mirerex.protocol.http.client.HttpResponseParser;
import org.mirerex.protocol.http.server.HttpRequestContext;
import org.mirerex.protocol.http.server.HttpRequestParser;
import org.mirerex.protocol.http.server.HttpResponseBuilder;
import org.mirerex.protocol.http.server.HttpServerProtocol;
import org.mirerex.protocol.http.server.HttpServerRequest;
import org.mirerex.protocol.http.server.HttpServerResponse;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.util.Config;
import org.mirerex.util.SupplierEx;
import org.mirerex.util.SystemTime;
import org.slf4j.LoggerFactory;

/**
 * A front in this JVM, two backs in their own JVMs, all on loopback, the database an H2 TCP server behind the Oracle
 * stand-in of stubs/.
 */
public class ClusterTest {

    /**
     * The one message type used both ways: the request path going in and the reply text going out,
     * serializable so that flows holding it can be journaled.
     */
    @MessageType(id = 9102, title = "ClusterTestText")
    public static class Text implements Serializable {
        public String text;

        public Text(String text) {
            this.text = text;
        }
    }

    /** Replies to {@code GET /x} with the name of the back that ran the flow; {@code /call} also calls the target */
    @Participant(id = 9100, title = "ClusterTestServer")
    public static class EchoProtocol extends HttpServerProtocol<Text, Text, Void> {
        /**
         * Only the path of the request is kept, so GET /call becomes a Text of "/call".
         */
        @Override
        public SupplierEx<? extends HttpRequestParser<Text, Void>, ?> getParserSupplier() {
            return () -> new HttpRequestParser<Text, Void>() {
                @Override
                protected Text handleHttpRequest(HttpServerRequest request, HttpRequestContext<Void> context) {
                    return new Text(request.getPath());
                }
            };
        }

        @Override
        public SupplierEx<? extends HttpResponseBuilder<Text, Void>, ?> getBuilderSupplier() {
            return () -> new HttpResponseBuilder<Text, Void>() {
                @Override
                protected void buildHttpResponse(Text message, IdentityHashMap<String, Mask> valueMasks,
                                                 HttpServerResponse response, HttpRequestContext<Void> context) {
                    // Every reply is 200 with the Text as plain text, whatever the flow put in it.
                    response.setStatusCode(200, "OK");
                    response.setContent(message.text, "text/plain");
                }
            };
        }

        @Override
        public SupplierEx<? extends Dispatcher<Text, Text>, ?> getDispatcherSupplier() {
            // Each request Text starts an `EchoFlow`; unsupported messages and parse errors get
            // the fixed Texts below instead of a flow.
            return () -> new ServerDispatcher<Text, Text>() {
                {
                    // Instance initializer: the flow is registered on every dispatcher the
                    // supplier creates.
                    registerFlow(Text.class, EchoFlow.class);
                }

                @Override
                protected Text newUnsupportedMessageResponse(Text message) {
                    return new Text("unsupported");
                }

                @Override
                protected Text newParsingErrorResponse(ProtocolException error) {
                    return new Text("bad request");
                }
            };
        }
    }

    /** Sends {@code POST /target} to the test's HTTP server */
    @Participant(id = 9101, title = "ClusterTestTarget")
    public static class TargetProtocol extends HttpClientProtocol<Text, Text> {
        @Override
        public SupplierEx<? extends HttpResponseParser<Text>, ?> getParserSupplier() {
            return () -> new HttpResponseParser<Text>() {
                // The target server in the test always answers "ok", which becomes the tail of the
                // echo reply.
                @Override
                protected Text handleHttpResponse(HttpClientResponse response) throws Exception {
                    return new Text(response.getContent(StandardCharsets.UTF_8));
                }
            };
        }

        @Override
        public SupplierEx<? extends HttpRequestBuilder<Text, ? extends Resource<?, Text>>, ?> getBuilderSupplier() {
            return () -> new HttpRequestBuilder<Text, Resource<?, Text>>() {
                @Override
                protected void buildHttpRequest(Text message, IdentityHashMap<String, Mask> valueMasks,
                                                HttpClientRequest request, Resource<?, Text> resource) {
                    // The body is form-encoded, so a flow on Back1 makes the target receive
                    // "text=Back1".
                    request.setMethod(HttpMethod.POST);
                    request.setPath("/target");
                    request.addPostParameter("text", message.text);
                }
            };
        }
    }

    public static class EchoFlow extends Flow<Text> {
        @Override
        public void process(Text request) throws SuspendExecution, Exception {
            // The node name comes from -Dcluster.test.node, which `startBack` sets to Back1 or
            // Back2.
            String node = System.getProperty("cluster.test.node");
            // Both /call and /wait go through the target; any other path, such as /hello, is
            // echoed at once.
            boolean call = request.text.equals("/call") || request.text.equals("/wait");
            // The target is sent the name read before the call, so a flow started on Back1 posts
            // "text=Back1" even if it ends on Back2; for /call on Back1 the reply becomes "Back1
            // /call ok".
            String reply = call ? " " + Flow.sendAndReceive(TargetProtocol.class, new Text(node)).text : "";
            // read again: a flow resumed on the standby replies with the name of the back it ends on
            Flow.send(EchoProtocol.class, new Text(System.getProperty("cluster.test.node") + " " + request.text + reply));
        }
    }

    /** Configures the test protocols when a back of this test becomes master */
    @MireRex.AutoRun(method = "configure")
    public static class Protocols {
        /**
         * Runs in every JVM that loads it, but only backs have cluster.test.node set, so the front
         * in the test JVM configures nothing.
         */
        public static void configure() throws Exception {
            if (System.getProperty("cluster.test.node") != null) {
                // The HTTP port and target URL come from the system properties `startBack` passes
                // to the child JVM.
                MireRex.getInstance().configureProtocol(EchoProtocol.class,
                        Protocol.getDefaultConfig(EchoProtocol.class).put("port", Integer.getInteger("cluster.test.httpPort")));
                MireRex.getInstance().configureProtocol(TargetProtocol.class,
                        Protocol.getDefaultConfig(TargetProtocol.class).put("url", System.getProperty("cluster.test.targetUrl")));
            }
        }
    }

    /** A back node: {@code ClusterTest <properties file> <back index>}; stops on a line (or the end) of standard input */
    public static void main(String[] args) throws Exception {
        // flows run in the instrumenting class loader, so that they can suspend
        ClassLoader loader = Instrumenter.getClassLoader();
        // Set before the reflective call so that code resolving classes through the context loader
        // also gets the instrumented copies.
        Thread.currentThread().setContextClassLoader(loader);
        // `run` is looked up by name in the loader's own copy of this class, so the back and its
        // flows run as instrumented code rather than from the application loader.
        loader.loadClass(ClusterTest.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
    }

    public static void run(String[] args) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        // The back index from the command line (1 or 2) selects which cluster.back.N entry is this
        // node.
        properties.setProperty("cluster.back", args[1]);
        // the test waits for the link between the backs, logged at INFO
        ((Logger) LoggerFactory.getLogger("org.mirerex.impl.cluster.Node")).setLevel(Level.INFO);
        Cluster.startBack(properties);
        // Blocks until a line arrives or standard input reaches its end; `stop` closes the child's
        // input to end the wait.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        Cluster.stop();
        // Exits the JVM even if threads started by the back are still running.
        System.exit(0);
    }

    /**
     * The timeout covers two back startups, failover and the waits below, each bounded at 60
     * seconds or less.
     */
    @Test(timeout = 180_000)
    public void frontAndMasterAndStandbyBack() throws Exception {
        // Port 0 lets the server choose a free port; -ifNotExists allows the backs to create the
        // in-memory database over TCP.
        Server h2 = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        // The queue records each POST body the target receives; the semaphore holds each answer
        // until the test releases a permit.
        BlockingQueue<String> targetRequests = new LinkedBlockingQueue<>();
        Semaphore targetAnswers = new Semaphore(0);
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/target", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                targetRequests.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            try {
                // the test lets each request be answered
                targetAnswers.tryAcquire(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Content length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        target.start();
        int httpPort = freePort();
        Properties front = new Properties();
        front.setProperty("cluster.front.port", String.valueOf(freePort()));
        Properties back = new Properties();
        // Both backs read the same file: the front's address, both back addresses and the shared
        // database, and each learns its own index from the command line.
        back.setProperty("cluster.front.1", "127.0.0.1:" + front.getProperty("cluster.front.port"));
        back.setProperty("cluster.back.1", "127.0.0.1:" + freePort());
        back.setProperty("cluster.back.2", "127.0.0.1:" + freePort());
        // Both backs use one in-memory database served over TCP, so the standby sees what the
        // master wrote.
        back.setProperty("jdbc.url", "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/mem:cluster;DB_CLOSE_DELAY=-1");
        back.setProperty("jdbc.username", "sa");
        back.setProperty("jdbc.password", "");
        back.setProperty("crypto.lmk", "0");
        back.setProperty("crypto.provider.1", "org.mirerex.crypto.DefaultCryptoProvider");
        back.setProperty("crypto.provider.1.queue", "LMK0");
        back.setProperty("crypto.provider.1.key", "00112233445566778899AABBCCDDEEFF");
        File dir = new File("target/cluster-test");
        dir.mkdirs();
        File config = new File(dir, "back.properties");
        // Child JVMs cannot see the Properties object, so it is stored to a file passed as their
        // first argument.
        try (FileWriter writer = new FileWriter(config)) {
            back.store(writer, null);
        }
        String targetUrl = "http://127.0.0.1:" + target.getAddress().getPort();
        String url = "http://127.0.0.1:" + httpPort;
        Process back1 = null;
        Process back2 = null;
        // The front starts first, in this JVM, at the port the backs are told about.
        Cluster.startFront(front);
        try {
            back1 = startBack(dir, config, 1, httpPort, targetUrl);
            // Polls for up to 60 seconds while Back1 starts, becomes master and opens the HTTP
            // port.
            assertEquals("Back1 /hello", get(url + "/hello", "Back1", 60));

            // One permit lets the target answer the single request that /call makes.
            targetAnswers.release();
            assertEquals("Back1 /call ok", get(url + "/call", "Back1", 10));
            assertEquals("text=Back1", targetRequests.poll(10, TimeUnit.SECONDS));

            // Back2 joins as standby while Back1 stays master.
            back2 = startBack(dir, config, 2, httpPort, targetUrl);
            // the standby gets the journal once the master's link to it is up
            Path back1Log = new File(dir, "back1.log").toPath();
            // Polls back1.log up to 600 times at 100 ms, at most 60 seconds; `run` raised the node
            // logger to INFO so that this line is written.
            for (int i = 0; i < 600 && !Files.readString(back1Log).contains("Connection to Back2 established"); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(back1Log).contains("Connection to Back2 established"));

            // a flow started on the master waits in sendAndReceive while the master stops; the standby resumes it
            FutureTask<String> waited = new FutureTask<>(() -> read(url + "/wait", 60_000));
            new Thread(waited).start();
            // This request coming from Back1 shows the flow is now suspended in `sendAndReceive`
            // on the master.
            assertEquals("text=Back1", targetRequests.poll(10, TimeUnit.SECONDS));
            stop(back1);
            // The permit answers the pending target request only after Back1 is gone.
            targetAnswers.release();
            // The "Back2" prefix shows the flow finished on the standby, and "ok" shows it
            // received the target's answer.
            assertEquals("Back2 /wait ok", waited.get(60, TimeUnit.SECONDS));
            assertNull("the flow is resumed, not started again", targetRequests.poll());
            // New requests are now served by Back2.
            assertEquals("Back2 /again", get(url + "/again", "Back2", 10));
        } finally {
            // `stop` ignores null and already-exited processes, so Back1, stopped above, is
            // handled again safely.
            stop(back1);
            stop(back2);
            Cluster.stop();
            target.stop(0);
            h2.stop();
        }
    }

    /** Named by a connector setup, but not a connector */
    public static class NotAConnector {
        /**
         * Volatile so that this thread sees a write made on a front thread while it handles the
         * connector setup.
         */
        static volatile boolean created;

        public NotAConnector() {
            // Set by any instantiation, which the test asserts never happens.
            created = true;
        }
    }

    @Test(timeout = 60_000)
    public void frontCreatesNoConnectorOfAClassThatIsNotOne() throws Exception {
        Properties front = new Properties();
        front.setProperty("cluster.front.port", String.valueOf(freePort()));
        Cluster.startFront(front);
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(front.getProperty("cluster.front.port")))) {
            // The HELLO introduces this socket to the front as back 0 and addresses front 0.
            MessageWrapper.newBuilder().setType(MessageWrapper.Type.HELLO).setHello(Hello.newBuilder().setConfigString("F")
                    .setSrcNodeType(Hello.NodeType.BACK).setSrcNodeIndex(0).setDstNodeType(Hello.NodeType.FRONT)
                    .setDstNodeIndex(0).setSystemTime(SystemTime.getMilliseconds())).build().writeDelimitedTo(socket.getOutputStream());
            // The front answers with a HELLO of its own, which completes the handshake before the
            // setup is sent.
            assertEquals(MessageWrapper.Type.HELLO, MessageWrapper.parseDelimitedFrom(socket.getInputStream()).getType());
            MessageWrapper.newBuilder().setType(MessageWrapper.Type.CONNECTOR_SETUP).setConnectorSetup(ConnectorSetup.newBuilder()
                    .setProtocolClass(EchoProtocol.class.getName()).setConnectorClass(NotAConnector.class.getName())
                    .setConnectorOutgoingMessageClass(Text.class.getName())).build().writeDelimitedTo(socket.getOutputStream());
            // No reply is awaited; the two seconds give the front time to handle the setup before
            // the flag is checked.
            Thread.sleep(2000);
            assertFalse(NotAConnector.created);
        } finally {
            Cluster.stop();
        }
    }

    private static Process startBack(File dir, File config, int index, int httpPort, String targetUrl) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The child gets the test's own classpath and the properties that `EchoFlow` and
        // `Protocols.configure` read; its output and errors both go to back<index>.log.
        return new ProcessBuilder(java, "--add-exports", "java.base/sun.net.www.http=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "-DrunLiquibaseAtStart=true",
                "-Dcluster.test.node=Back" + index, "-Dcluster.test.httpPort=" + httpPort,
                "-Dcluster.test.targetUrl=" + targetUrl,
                ClusterTest.class.getName(), config.getPath(), String.valueOf(index))
                .redirectErrorStream(true).redirectOutput(new File(dir, "back" + index + ".log")).start();
    }

    private static void stop(Process back) throws Exception {
        if (back != null && back.isAlive()) {
            // Closing standard input makes `readLine` in `run` return, which stops the back and
            // exits its JVM.
            back.getOutputStream().close();
            if (!back.waitFor(30, TimeUnit.SECONDS)) {
                // A back that has not exited within 30 seconds is killed and the test fails.
                back.destroyForcibly();
                fail("back did not stop");
            }
        }
    }

    /** GETs the url until the reply comes from the given back */
    private static String get(String url, String from, int seconds) throws Exception {
        // The deadline is in milliseconds, for example 10 seconds gives now + 10,000.
        long until = System.currentTimeMillis() + seconds * 1000L;
        String body = null;
        while (System.currentTimeMillis() < until) {
            try {
                body = read(url, 5000);
                // A reply from another back, such as Back1 while Back2 is expected, is treated as
                // not ready yet and retried.
                if (body.startsWith(from)) {
                    return body;
                }
            } catch (java.io.IOException e) {
                // Connection failures while a back starts or fails over are retried; the error
                // text is kept so that a timeout shows it in the assertion.
                body = e.toString();
            }
            Thread.sleep(500);
        }
        // Returns the last body or error text, so the caller's assertEquals reports what was
        // actually seen.
        return body;
    }

    private static String read(String url, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A one-second connect timeout keeps each poll short while the port is not yet open.
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(readTimeout);
        // HttpURLConnection throws an IOException here for an error status, which `get` treats as
        // not ready.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws Exception {
        // The OS picks a free port, and the socket is closed at once so that the caller can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

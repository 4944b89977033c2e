/*
 * Exercises HttpClientConnector against small socket servers running on background threads. Each
 * test sends raw request bytes through the connector and takes either a Response or a
 * ProtocolException from the callback. The cases are a chunked body whose last CRLF arrives late,
 * TLS 1.3 to a self-signed server behind a write-merging relay, refused and silent peers, and an
 * unresolvable host; query building in HttpRequestBuilder is tested on its own. The connector
 * starts before each test with 5 s connect and write timeouts and a 2 s read timeout.
 */
package org.mirerex.protocol.http;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mirerex.crypto.TrustedCertificateSet;
import org.mirerex.proto.HttpClientConnectorProtocol.Request;
import org.mirerex.proto.HttpClientConnectorProtocol.Response;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.QueueCallback;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.http.client.HttpClientConnector;
import org.mirerex.protocol.http.client.HttpClientRequest;
import org.mirerex.protocol.http.client.HttpRequestBuilder;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.WorkerGroup;

public class HttpClientConnectorTest {
    /**
     * The same request bytes are used by send and readRequest; peers read exactly this many bytes
     * before answering.
     */
    private static final byte[] GET = "GET / HTTP/1.1\r\nHost: localhost\r\nConnection: keep-alive\r\n\r\n".getBytes();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final QueueCallback<Response> callback = new QueueCallback<>();
    private final HttpClientConnector client = new HttpClientConnector();
    private final WorkerGroup workerGroup = new WorkerGroup("TestHttpClient");

    @Before
    public void startClient() {
        Config config = new Config();
        config.put("connectTimeout", 5000);
        config.put("writeTimeout", 5000);
        // The 2 s read timeout is shorter than the 3 s the peers below stay silent with the
        // connection open. A response the client could only finish at connection close would
        // therefore fail as a timeout.
        config.put("readTimeout", 2000);
        client.setConfig(config);
        client.setCallback(callback);
        client.start(workerGroup, new Correlation.Supplier(null));
    }

    @After
    public void stopClient() throws InterruptedException {
        workerGroup.stop();
    }

    @Test
    public void chunkedEndSplitAcrossReads() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    readRequest(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    // The zero-length last chunk goes out without its closing CRLF, and that CRLF
                    // follows 300 ms later in a separate write. This splits the end of the body
                    // across two reads.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nHello\r\n0\r\n".getBytes());
                    out.flush();
                    Thread.sleep(300);
                    out.write("\r\n".getBytes());
                    out.flush();
                    // Holding the connection for 3 s, past the 2 s read timeout, forces the client
                    // to end the response at the chunk terminator rather than at close.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // the test thread reports what the client got
                }
            });
            peer.start();
            send(Request.newBuilder().setHost("127.0.0.1").setPort(server.getLocalPort()));
            // Hello right after the blank line that ends the headers shows that the chunk sizes
            // and terminator were removed from the data.
            Assert.assertTrue(body(callback.next(Response.class)).endsWith("\r\n\r\nHello"));
            peer.interrupt();
        }
    }

    @Test
    public void httpsWithSelfSignedCertificateOverTls13() throws Exception {
        char[] password = "changeit".toCharArray();
        File keyStoreFile = new File(temp.getRoot(), "server.p12");
        // keytool from the running JDK creates a self-signed P-256 key pair for CN=localhost,
        // valid for two days, in a PKCS12 store. Exit code 0 is required before the store is
        // loaded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
            "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        Assert.assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        // The server context and socket allow only TLS 1.3; negotiated also records the protocol
        // the session actually used.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
        sslContext.init(kmf.getKeyManagers(), null, null);

        SSLServerSocket server = (SSLServerSocket) sslContext.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] {"TLSv1.3"});
        AtomicReference<String> negotiated = new AtomicReference<>();
        Thread peer = new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                readRequest(socket.getInputStream());
                negotiated.set(socket.getSession().getProtocol());
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nHello".getBytes());
                socket.getOutputStream().flush();
                Thread.sleep(3000);
            } catch (Exception e) {
                // the test thread reports what the client got
            }
        });
        peer.start();
        // the relay hands the server's whole first flight over in one write, as a fast TLS 1.3 server does
        ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread relayThread = new Thread(() -> {
            // Each client connection is paired with a new connection to the TLS server, with one
            // pump per direction.
            try (Socket client = relay.accept(); Socket origin = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                new Thread(() -> pump(client, origin)).start();
                pump(origin, client);
            } catch (Exception e) {
                // the test thread reports what the client got
            }
        });
        relayThread.start();
        try {
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate("server");
            // The client trusts only the generated certificate, passed as JSON of a
            // TrustedCertificateSet. It connects to the relay port, not the server's.
            send(Request.newBuilder().setHost("127.0.0.1").setPort(relay.getLocalPort()).setSecure(true)
                .setSslServerCertificates(new Gson().toJson(
                    new TrustedCertificateSet(Collections.singleton(certificate)))));
            Assert.assertTrue(body(callback.next(Response.class)).endsWith("\r\n\r\nHello"));
            Assert.assertEquals("TLSv1.3", negotiated.get());
        } finally {
            peer.interrupt();
            relay.close();
            server.close();
        }
    }

    @Test
    public void refusedConnectionFailsBeforeDataSent() throws Exception {
        int port;
        // The port is bound only to learn a free number and is closed again, so the connect below
        // finds nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        send(Request.newBuilder().setHost("127.0.0.1").setPort(port));
        Assert.assertTrue(callback.next(ProtocolException.class).wasThrownBeforeDataSent());
    }

    @Test
    public void noAnswerInTimeFailsWithReadTimeout() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            send(Request.newBuilder().setHost("127.0.0.1").setPort(server.getLocalPort()));
            try (Socket silent = server.accept()) {
                readRequest(silent.getInputStream());
                // The peer reads the whole request and stays silent. After the 2 s read timeout
                // the error comes flagged as thrown after data was sent, with a
                // SocketTimeoutException cause.
                ProtocolException error = callback.next(ProtocolException.class);
                Assert.assertFalse(error.wasThrownBeforeDataSent());
                Assert.assertTrue(error.getCause() instanceof SocketTimeoutException);
            }
        }
    }

    @Test
    public void urlQueryIsKeptBesideAddedParameters() throws Exception {
        HttpRequestBuilder<String, Resource<?, String>> builder = new HttpRequestBuilder<String, Resource<?, String>>() {
            @Override
            protected void buildHttpRequest(String message, IdentityHashMap<String, Mask> valueMasks,
                                            HttpClientRequest request, Resource<?, String> resource) {
                // Adds b, with the message as its value, on top of the query already present in
                // the configured URL.
                request.addQueryParameter("b", message);
            }
        };
        builder.setConfig(new Config().put("url", "http://127.0.0.1/p?a=1").put("connectionLimit", 1));
        // With message 2 the request line must read /p?a=1&b=2: the URL's own query comes first,
        // then the added parameter.
        Assert.assertTrue(builder.build("2", null, null).getConnectorMessage().getData().toStringUtf8()
            .startsWith("GET /p?a=1&b=2 HTTP/1.1\r\n"));
    }

    @Test
    public void unresolvedHostLeavesNoSocketOpen() throws Exception {
        // The cast needs a JVM on a Unix-like system, where the open file descriptor count is
        // available.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        // Each of twenty lookups of a .invalid name fails before sending. If every attempt left a
        // socket open, the count would grow by about 20, well above the fewer than 10 allowed.
        for (int i = 0; i < 20; i++) {
            send(Request.newBuilder().setHost("no-such-host.invalid").setPort(80));
            Assert.assertTrue(callback.next(ProtocolException.class).wasThrownBeforeDataSent());
        }
        Assert.assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }

    private void send(Request.Builder request) {
        Connector.MessageContext<Request>[] messages = Connector.MessageContext.newArray(1);
        // Every request carries the GET bytes, resource group test with a connection limit of 10,
        // and a new correlation.
        messages[0] = new Connector.MessageContext<>(request.setData(ByteString.copyFrom(GET))
            .setResourceGroup("test").setResourceGroupConnectionLimit(10).build(),
            new Correlation(Flake.staticNextLong(), 0));
        client.send(messages, 1);
    }

    private static String body(Response response) {
        // ISO-8859-1 maps each byte to one char, so the string mirrors the raw response bytes.
        return response.getData().toString(StandardCharsets.ISO_8859_1);
    }

    private static void readRequest(InputStream in) throws Exception {
        byte[] request = new byte[GET.length];
        // Loops because a single read may return fewer bytes than the request holds.
        for (int n = 0; n < request.length; ) {
            n += in.read(request, n, request.length - n);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[1 << 16];
        try {
            // After the first bytes of a burst arrive, the pump waits 200 ms and adds whatever is
            // then available. A server flight sent in several writes is thus forwarded as one
            // write. The loop ends at end of stream or on any exception.
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                Thread.sleep(200);
                n += from.getInputStream().read(buffer, n, Math.min(from.getInputStream().available(), buffer.length - n));
                to.getOutputStream().write(buffer, 0, n);
            }
        } catch (Exception e) {
            // connection closed
        }
    }
}

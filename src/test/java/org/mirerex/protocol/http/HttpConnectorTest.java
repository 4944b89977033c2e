/*
 * Runs an HTTP client connector against an HTTP server connector on a local port. The server's
 * callback answers each request with a fixed keep-alive response, using the request's correlation.
 * The client sends ten requests at once, and its callback puts each response body into a shared
 * queue. Errors from either connector are printed and put into the same queue. The test then takes
 * ten items, waiting up to five seconds for each, and expects each to be the response bytes.
 */
package org.mirerex.protocol.http;

import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.http.client.HttpClientConnector;
import org.mirerex.protocol.http.server.HttpServerConnector;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.WorkerGroup;
import org.junit.Assert;
import org.junit.Test;

public class HttpConnectorTest {
    @Test
    public void testConnectors() throws Exception {
        final byte[] requestBytes = "GET / HTTP/1.0\r\n\r\n".getBytes();
        final byte[] responseBytes = "HTTP/1.1 200 OK\r\nConnection: keep-alive\r\nContent-Length: 5\r\n\r\nHello".getBytes();

        // Both callbacks write to this queue, client responses as byte arrays and errors as
        // ProtocolException objects.
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        int port;
        // Binding to port 0 lets the system pick a free port. The socket is closed at once so the
        // server connector can bind to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        final HttpServerConnector server = new HttpServerConnector();
        Config serverConfig = new Config();
        serverConfig.put("port", port);
        serverConfig.put("connectionLimit", 100);
        serverConfig.put("readTimeout", 1000);
        serverConfig.put("writeTimeout", 1000);
        serverConfig.put("responseTimeout", 1000);
        server.setConfig(serverConfig);

        server.setCallback(new Connector.Callback<HttpServerConnectorProtocol.Request>() {
            @Override
            public boolean receive(Connector.MessageContext<HttpServerConnectorProtocol.Request>[] messages, int count)
                throws InterruptedException {
                // One response is built per received request, in the same order, each reusing its
                // request's correlation.
                Connector.MessageContext<HttpServerConnectorProtocol.Response>[] responses =
                    Connector.MessageContext.newArray(count);

                for (int i = 0; i < count; i++) {
                    HttpServerConnectorProtocol.Request request = messages[i].getMessage();
                    Assert.assertArrayEquals(requestBytes, request.getData().toByteArray());
                    responses[i] = new Connector.MessageContext<>(
                        HttpServerConnectorProtocol.Response.newBuilder().setData(ByteString.copyFrom(responseBytes))
                            .setKeepAlive(true).build(),
                        messages[i].getCorrelation());
                }

                // The server's send is called from inside its own receive callback, once per
                // batch, with a response for every received message.
                server.send(responses, count);
                return true;
            }

            @Override
            public void acknowledge(Correlation[] correlations, int count) {

            }

            @Override
            public void handle(ProtocolException[] errors, Correlation[] correlations, int count)
                throws InterruptedException {
                for (int i = 0; i < count; i++) {
                    errors[i].printStackTrace();
                    received.add(errors[i]);
                }
            }
        });

        WorkerGroup serverWorkerGroup = new WorkerGroup("TestHttpServer");
        server.start(serverWorkerGroup, new Correlation.Supplier(null));

        final HttpClientConnector client = new HttpClientConnector();
        Config clientConfig = new Config();
        clientConfig.put("connectionLimit", 100);
        clientConfig.put("connectTimeout", 1000);
        clientConfig.put("readTimeout", 1000);
        clientConfig.put("writeTimeout", 1000);
        client.setConfig(clientConfig);

        client.setCallback(new Connector.Callback<HttpClientConnectorProtocol.Response>() {
            @Override
            public boolean receive(Connector.MessageContext<HttpClientConnectorProtocol.Response>[] messages, int count)
                throws InterruptedException {
                for (int i = 0; i < count; i++) {
                    // Only the data field is kept. The assertion below expects it to hold the
                    // server's whole raw response, status line and headers included.
                    received.add(messages[i].getMessage().getData().toByteArray());
                }
                return true;
            }

            @Override
            public void acknowledge(Correlation[] correlations, int count) {

            }

            @Override
            public void handle(ProtocolException[] errors, Correlation[] correlations, int count)
                throws InterruptedException {
                for (int i = 0; i < count; i++) {
                    errors[i].printStackTrace();
                    received.add(errors[i]);
                }
            }
        });

        WorkerGroup clientWorkerGroup = new WorkerGroup("TestHttpClient");
        client.start(clientWorkerGroup, null);

        Connector.MessageContext<HttpClientConnectorProtocol.Request>[] messages = Connector.MessageContext.newArray(10);
        // All ten requests target the same local port and resource group, with the group's
        // connection limit set to 10.
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new Connector.MessageContext<>(HttpClientConnectorProtocol.Request.newBuilder()
                .setHost("localhost").setPort(port).setData(ByteString.copyFrom(requestBytes))
                .setResourceGroup("default")
                .setResourceGroupConnectionLimit(10).build(),
                new Correlation(Flake.staticNextLong(), 0));
        }

        client.send(messages, messages.length);

        try {
            for (int i = 0; i < messages.length; i++) {
                // All responses are identical, so arrival order does not matter. A timeout gives
                // null and fails the assertion, while an error object fails the cast.
                Assert.assertArrayEquals(responseBytes, (byte[]) received.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            // Both worker groups are stopped even when an assertion fails, so the test never
            // leaves threads or the port behind.
            clientWorkerGroup.stop();
            serverWorkerGroup.stop();
        }
    }
}

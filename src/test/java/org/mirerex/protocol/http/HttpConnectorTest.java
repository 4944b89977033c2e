package org.mirerex.protocol.http;

import com.google.protobuf.ByteString;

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

        final HttpServerConnector server = new HttpServerConnector();
        Config serverConfig = new Config();
        serverConfig.put("port", 28080);
        serverConfig.put("connectionLimit", 100);
        serverConfig.put("readTimeout", 1000);
        serverConfig.put("writeTimeout", 1000);
        serverConfig.put("responseTimeout", 1000);
        server.setConfig(serverConfig);

        server.setCallback(new Connector.Callback<HttpServerConnectorProtocol.Request>() {
            @Override
            public boolean receive(Connector.MessageContext<HttpServerConnectorProtocol.Request>[] messages, int count)
                throws InterruptedException {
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
                }
            }
        });

        server.start(new WorkerGroup("TestHttpServer"), new Correlation.Supplier(null));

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
                    HttpClientConnectorProtocol.Response response = messages[i].getMessage();
                    Assert.assertArrayEquals(responseBytes, response.getData().toByteArray());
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
                }
            }
        });

        client.start(new WorkerGroup("TestHttpClient"), null);

        Connector.MessageContext<HttpClientConnectorProtocol.Request>[] messages = Connector.MessageContext.newArray(10);
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new Connector.MessageContext<>(HttpClientConnectorProtocol.Request.newBuilder()
                .setHost("localhost").setPort(28080).setData(ByteString.copyFrom(requestBytes))
                .setResourceGroup("default")
                .setResourceGroupConnectionLimit(10).build(),
                new Correlation(Flake.staticNextLong(), 0));
        }

        client.send(messages, messages.length);

        Thread.sleep(100);
    }
}

/*
 * Factory methods that build HTTP server and client participants on top of the HTTP connectors.
 * The server participant matches incoming requests, builds outgoing responses and answers a failed
 * exchange with a 400 reply. The client participant builds outgoing requests, matches incoming
 * responses and has no fail message.
 */
package org.mirerex.test;

import com.google.protobuf.ByteString;

import java.util.function.Supplier;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.http.client.HttpClientConnector;
import org.mirerex.protocol.http.client.HttpClientProtocol;
import org.mirerex.protocol.http.server.HttpServerConnector;
import org.mirerex.test.participants.http.HttpRequestMessageDef;
import org.mirerex.test.participants.http.HttpResponseMessageDef;
import org.mirerex.util.Config;

public class Participants {
    /**
     * The reply is a complete raw HTTP response with an empty body, and keep-alive false asks for
     * the connection not to be reused after it.
     */
    private static final Supplier<HttpServerConnectorProtocol.Response> HTTP_ERROR_RESPONSE_SUPPLIER = () ->
            HttpServerConnectorProtocol.Response.newBuilder()
                    .setData(ByteString.copyFrom("HTTP/1.1 400 Unexpected Request\r\nContent-Length: 0\r\n\r\n".getBytes()))
                    .setKeepAlive(false).build();

    /**
     * Private constructor: the class only offers static factories.
     */
    private Participants() {
    }

    public static Participant httpServer(int port) {
        return httpServer(new HttpServerConnector(port));
    }

    public static Participant httpClient() {
        HttpClientConnector connector = new HttpClientConnector();
        // Connect, read and write timeouts are each set to 30000 in the units HttpClientProtocol
        // uses for these settings.
        connector.setConfig(new Config().put(HttpClientProtocol.CONNECT_TIMEOUT, 30000)
                .put(HttpClientProtocol.READ_TIMEOUT, 30000).put(HttpClientProtocol.WRITE_TIMEOUT, 30000));
        return httpClient(connector);
    }

    static ParticipantImpl httpServer(Connector<HttpServerConnectorProtocol.Request, HttpServerConnectorProtocol.Response> connector) {
        // For a server, incoming messages are requests and outgoing ones are responses; the
        // participant is flagged as a sync client.
        return new ParticipantImpl<>(connector, HttpRequestMessageDef.class, HttpResponseMessageDef.class, HTTP_ERROR_RESPONSE_SUPPLIER, true);
    }

    static ParticipantImpl httpClient(Connector<HttpClientConnectorProtocol.Response, HttpClientConnectorProtocol.Request> connector) {
        // Directions are reversed from the server: requests go out and responses come in; a null
        // fail supplier means fail sends nothing.
        return new ParticipantImpl<>(connector, HttpResponseMessageDef.class, HttpRequestMessageDef.class, null, false);
    }
}

package org.mirerex.protocol.http.server;

import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.base.SyncServerProtocol;
import org.mirerex.util.Config;
import org.mirerex.util.SupplierEx;

public abstract class HttpServerProtocol<I, O, A>
        extends SyncServerProtocol<I, O, HttpServerConnectorProtocol.Request, HttpServerConnectorProtocol.Response, HttpRequestContext<A>> {

    public static final String PORT = "port";
    public static final String CONNECTION_LIMIT = "connectionLimit";
    public static final String READ_TIMEOUT = "readTimeout";
    public static final String WRITE_TIMEOUT = "writeTimeout";

    protected HttpServerProtocol() {
    }

    @Override
    public abstract SupplierEx<? extends HttpRequestParser<I, A>, ?> getParserSupplier();

    /**
     * The builder's A matches the parser's A, so the context data built while parsing is available
     * when the response is built.
     */
    @Override
    public abstract SupplierEx<? extends HttpResponseBuilder<O, A>, ?> getBuilderSupplier();

    @Override
    public Class<HttpServerConnector> getConnectorClass() {
        return HttpServerConnector.class;
    }

    @Override
    protected Config getDefaultConfig() {
        // The protocol's defaults come straight from the connector, so protocol and connector
        // share one default configuration.
        return HttpServerConnector.getDefaultConfig();
    }
}

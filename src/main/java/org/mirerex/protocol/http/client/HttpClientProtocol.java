/*
 * Base for synchronous HTTP client protocols: subclasses supply the response parser and request
 * builder, while this class fixes the connector type to HttpClientConnector and adds
 * connection-limit and timeout entries to the inherited default config.
 */
package org.mirerex.protocol.http.client;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.base.SyncClientProtocol;
import org.mirerex.util.Config;
import org.mirerex.util.SupplierEx;

public abstract class HttpClientProtocol<O, I> extends SyncClientProtocol<O, I,
        HttpClientConnectorProtocol.Request, HttpClientConnectorProtocol.Response> {

    /**
     * Config keys that getDefaultConfig below fills with defaults.
     */
    public static final String CONNECTION_LIMIT = "connectionLimit";
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    public static final String READ_TIMEOUT = "readTimeout";
    public static final String WRITE_TIMEOUT = "writeTimeout";

    @Override
    public abstract SupplierEx<? extends HttpResponseParser<I>, ?> getParserSupplier();

    @Override
    public abstract SupplierEx<? extends HttpRequestBuilder<O, ? extends Resource<?, O>>, ?> getBuilderSupplier();

    @Override
    public Class<HttpClientConnector> getConnectorClass() {
        return HttpClientConnector.class;
    }

    @Override
    protected Config getDefaultConfig() {
        // Starts from the parent's defaults so inherited entries are kept alongside the four added
        // here.
        Config config = super.getDefaultConfig();

        // 8 * 1024 gives a limit of 8192.
        config.put(CONNECTION_LIMIT, 8 * 1024);
        // Each timeout defaults to 30 * 1000, that is 30000.
        config.put(CONNECT_TIMEOUT, 30 * 1000);
        config.put(READ_TIMEOUT, 30 * 1000);
        config.put(WRITE_TIMEOUT, 30 * 1000);

        return config;
    }
}

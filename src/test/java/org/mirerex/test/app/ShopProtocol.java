/*
 * Server side of the shop's API: each HTTP request is parsed into an OrderRequest, the dispatcher
 * runs OrderFlow for it, and the flow's OrderResponse is written back as plain text. The parser
 * rejects any request other than POST /orders with a ProtocolException. The dispatcher builds the
 * 400 replies for unsupported messages and for parsing errors. Each supplier creates a new parser,
 * builder or dispatcher per call, and the Void context type means the request context carries no
 * data between parsing and building.
 */
package org.mirerex.test.app;

import java.util.IdentityHashMap;

import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.Participant;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.base.ServerDispatcher;
import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.http.server.HttpRequestContext;
import org.mirerex.protocol.http.server.HttpRequestParser;
import org.mirerex.protocol.http.server.HttpResponseBuilder;
import org.mirerex.protocol.http.server.HttpServerProtocol;
import org.mirerex.protocol.http.server.HttpServerRequest;
import org.mirerex.protocol.http.server.HttpServerResponse;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.util.SupplierEx;

/**
 * The shop's API: {@code POST /orders} with form parameters orderId and amount; the reply is a plain text line
 */
@Participant(id = 9000, title = "Shop")
public class ShopProtocol extends HttpServerProtocol<OrderRequest, OrderResponse, Void> {

    @Override
    public SupplierEx<? extends HttpRequestParser<OrderRequest, Void>, ?> getParserSupplier() {
        return () -> new HttpRequestParser<OrderRequest, Void>() {
            @Override
            protected OrderRequest handleHttpRequest(HttpServerRequest request, HttpRequestContext<Void> context)
                    throws Exception {
                // Method and path must both match, so GET /orders is rejected as well as a POST to
                // another path.
                if (request.getMethod() != HttpMethod.POST || !request.isPathEquals("/orders")) {
                    throw new ProtocolException("Unknown request: " + request.getMethod() + " " + request.getPath());
                }
                return new OrderRequest(request.getPostParameter("orderId"), request.getPostParameter("amount"));
            }
        };
    }

    @Override
    public SupplierEx<? extends HttpResponseBuilder<OrderResponse, Void>, ?> getBuilderSupplier() {
        return () -> new HttpResponseBuilder<OrderResponse, Void>() {
            @Override
            protected void buildHttpResponse(OrderResponse message, IdentityHashMap<String, Mask> valueMasks,
                                             HttpServerResponse response, HttpRequestContext<Void> context) {
                // Only status 200 gets the reason OK; the 400 replies below get Bad Request.
                response.setStatusCode(message.status, message.status == 200 ? "OK" : "Bad Request");
                response.setContent(message.text, "text/plain");
            }
        };
    }

    @Override
    public SupplierEx<? extends Dispatcher<OrderRequest, OrderResponse>, ?> getDispatcherSupplier() {
        return () -> new ServerDispatcher<OrderRequest, OrderResponse>() {
            {
                // This runs in the instance initializer, so every dispatcher the supplier creates
                // has OrderFlow registered for OrderRequest.
                registerFlow(OrderRequest.class, OrderFlow.class);
            }

            @Override
            protected OrderResponse newUnsupportedMessageResponse(OrderRequest message) {
                return new OrderResponse(400, "unsupported");
            }

            @Override
            protected OrderResponse newParsingErrorResponse(ProtocolException error) {
                // The error's message is not copied into the reply; the client sees only "bad
                // request".
                return new OrderResponse(400, "bad request");
            }
        };
    }
}

/*
 * Client side of the bank call: for each BankRequest it sends a form POST to /authorize and parses
 * the reply into a BankResponse. Each supplier returns a lambda that creates a new builder or
 * parser on every call. The default config supplies the url.
 */
package org.mirerex.test.app;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;

import org.mirerex.protocol.Participant;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.http.client.HttpClientProtocol;
import org.mirerex.protocol.http.client.HttpClientRequest;
import org.mirerex.protocol.http.client.HttpClientResponse;
import org.mirerex.protocol.http.client.HttpRequestBuilder;
import org.mirerex.protocol.http.client.HttpResponseParser;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.util.Config;
import org.mirerex.util.SupplierEx;

/**
 * The bank the shop calls: {@code POST <url>/authorize} with form parameters, a JSON reply
 */
@Participant(id = 9010, title = "Bank")
public class BankProtocol extends HttpClientProtocol<BankRequest, BankResponse> {

    @Override
    public SupplierEx<? extends HttpResponseParser<BankResponse>, ?> getParserSupplier() {
        return () -> new HttpResponseParser<BankResponse>() {
            @Override
            protected BankResponse handleHttpResponse(HttpClientResponse response) throws Exception {
                // Any status other than 200, including other 2xx codes, becomes a
                // ProtocolException carrying the code, and the body is not read.
                if (response.getStatusCode() != 200) {
                    throw new ProtocolException("Bank replied " + response.getStatusCode());
                }
                // Gson fills BankResponse fields by name, so the JSON keys must be result and ref;
                // a missing key leaves its field null.
                return new Gson().fromJson(response.getContent(StandardCharsets.UTF_8), BankResponse.class);
            }
        };
    }

    @Override
    public SupplierEx<? extends HttpRequestBuilder<BankRequest, ? extends Resource<?, BankRequest>>, ?> getBuilderSupplier() {
        return () -> new HttpRequestBuilder<BankRequest, Resource<?, BankRequest>>() {
            @Override
            protected void buildHttpRequest(BankRequest message, IdentityHashMap<String, Mask> valueMasks,
                                            HttpClientRequest request, Resource<?, BankRequest> resource) {
                request.setMethod(HttpMethod.POST);
                request.setPath("/authorize");
                // Parameters go in this order, giving a body such as order=00000042&amount=1.00,
                // which BankIntegrationTest checks.
                request.addPostParameter("order", message.orderId);
                request.addPostParameter("amount", message.amount);
            }
        };
    }

    @Override
    protected Config getDefaultConfig() {
        // Port 8090 is where ShopLoad runs its bank participant.
        return super.getDefaultConfig().put("url", "http://localhost:8090");
    }
}

/*
 * Turns a raw HTTP client response into a typed message plus masked bytes. parse runs the bytes
 * through ResponseFSM and passes the result to the subclass hook handleHttpResponse. It then
 * renders the message with a shared MaskedTextBuilder and applies that builder's value masks in
 * place to the byte ranges recorded for each string.
 */
package org.mirerex.protocol.http.client;

import java.util.IdentityHashMap;
import java.util.Map;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.protocol.ParseResult;
import org.mirerex.protocol.Parser;
import org.mirerex.protocol.http.impl.ResponseFSM;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.protocol.mask.MaskedTextBuilder;
import org.mirerex.util.Pair;

public abstract class HttpResponseParser<M> extends Parser<HttpClientConnectorProtocol.Response, M, Void> {
    /**
     * Reused across parse calls; its value masks are read right after build, so build must run
     * first.
     */
    private MaskedTextBuilder mtb = new MaskedTextBuilder();

    @Override
    public byte[] getRawData(HttpClientConnectorProtocol.Response response) {
        return response.getData().toByteArray();
    }

    @Override
    public final ParseResult<M, Void> parse(HttpClientConnectorProtocol.Response response) throws Exception {
        byte[] bytes = getRawData(response);
        HttpClientResponse httpResponse = ResponseFSM.parseBytes(bytes);
        M message = handleHttpResponse(httpResponse);
        String text = mtb.build(message);

        IdentityHashMap<String, Pair<Integer, Integer>> stringBounds = httpResponse.getStringBounds();
        // stringBounds is an IdentityHashMap, so only mask keys that are the very String instances
        // held by httpResponse find bounds; equal copies get null and are skipped.
        for (Map.Entry<String, Mask> entry : mtb.getValueMasks().entrySet()) {
            Pair<Integer, Integer> bounds = stringBounds.get(entry.getKey());
            Mask mask = entry.getValue();
            if (bounds != null && mask != null) {
                mask.apply(bytes, bounds.getLeft(), bounds.getRight());
            }
        }

        return new ParseResult<>(message, null, null, text, bytes);
    }

    protected abstract M handleHttpResponse(HttpClientResponse httpResponse) throws Exception;
}

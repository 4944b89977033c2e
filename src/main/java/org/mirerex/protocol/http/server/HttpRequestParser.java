/*
 * Turns a raw server-connector request into a message: RequestFSM parses the bytes, the subclass
 * builds a message from the parsed request and a new context, and the builder renders its text.
 * Value masks from the builder are then written into the raw bytes before everything is returned.
 * setConfig must run first to supply the root URL and forwarding choice.
 */
package org.mirerex.protocol.http.server;

import java.util.IdentityHashMap;
import java.util.Map;

import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.ParseResult;
import org.mirerex.protocol.Parser;
import org.mirerex.protocol.http.impl.RequestFSM;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.protocol.mask.MaskedTextBuilder;
import org.mirerex.util.Config;
import org.mirerex.util.Pair;

public abstract class HttpRequestParser<M, A>
    extends Parser<HttpServerConnectorProtocol.Request, M, HttpRequestContext<A>> {

  /**
   * One builder is reused for every parse call on this parser.
   */
  private MaskedTextBuilder mtb = new MaskedTextBuilder();
  private String rootUrl;
  private boolean useXForwardedForHeader;

  @Override
  public void setConfig(Config config) {
    rootUrl = config.getString("rootUrl");
    useXForwardedForHeader = config.getBoolean("useXForwardedForHeader");
  }

  @Override
  public byte[] getRawData(HttpServerConnectorProtocol.Request request) {
    return request.getData().toByteArray();
  }

  @Override
  public final ParseResult<M, HttpRequestContext<A>> parse(HttpServerConnectorProtocol.Request request)
      throws Exception {

    byte[] bytes = getRawData(request);
    HttpServerRequest httpRequest = RequestFSM.parseBytes(bytes, rootUrl);
    String remoteAddress = getRemoteAddress(request, httpRequest);
    HttpRequestContext<A> requestContext = new HttpRequestContext<>(httpRequest, remoteAddress);
    M message = handleHttpRequest(httpRequest, requestContext);
    String text = mtb.build(message);

    // The map is keyed by identity, so only strings that are the very instances taken from the
    // parsed request find their byte bounds, and an equal string built elsewhere is skipped.
    IdentityHashMap<String, Pair<Integer, Integer>> stringBounds = httpRequest.getStringBounds();
    for (Map.Entry<String, Mask> entry : mtb.getValueMasks().entrySet()) {
      Pair<Integer, Integer> bounds = stringBounds.get(entry.getKey());
      Mask mask = entry.getValue();
      if (bounds != null && mask != null) {
        // Masking changes bytes in place, so the returned raw data carries the masked values.
        mask.apply(bytes, bounds.getLeft(), bounds.getRight());
      }
    }

    return new ParseResult<>(message, requestContext, remoteAddress, text, bytes);
  }

  private String getRemoteAddress(HttpServerConnectorProtocol.Request request,
                                  HttpServerRequest httpRequest) {

    if (!useXForwardedForHeader) {
      return request.getRemoteAddress();
    }
    String xForwardedFor = httpRequest.getHeader("X-Forwarded-For");
    // The header value is used whole when present; otherwise the connection's own address is used.
    return xForwardedFor != null ? xForwardedFor : request.getRemoteAddress();
  }

  protected abstract M handleHttpRequest(HttpServerRequest httpRequest,
                                         HttpRequestContext<A> requestContext) throws Exception;
}

/*
 * Captures, at construction, the parts of a parsed server request that later handling needs: URL,
 * Origin, If-None-Match value, keep-alive and gzip acceptance, plus the remote address passed in.
 * A caller may attach one attribute of any type through the setter.
 */
package org.mirerex.protocol.http.server;

import java.io.Serializable;

public class HttpRequestContext<A> implements Serializable {

  private String remoteAddress;
  private String requestUrl;
  private String origin;
  private boolean keepAlive;
  private boolean acceptGzipEncoding;
  private String etag;
  private A attribute;

  public HttpRequestContext(HttpServerRequest httpServerRequest,
                            String remoteAddress) {
    this.remoteAddress = remoteAddress;
    if (httpServerRequest != null) {
      keepAlive = httpServerRequest.isHeaderEquals("Connection", "keep-alive");
      requestUrl = httpServerRequest.getRequestUrl();
      origin = httpServerRequest.getHeader("Origin");
      String acceptEncodingHeader = httpServerRequest.getHeader("Accept-Encoding");
      // Any Accept-Encoding value that contains the text gzip anywhere counts as accepting it.
      acceptGzipEncoding =
          acceptEncodingHeader != null && acceptEncodingHeader.contains("gzip");
      etag = httpServerRequest.getHeader("If-None-Match");
    } else { // no parsed request available
      // Without a parsed request, keep-alive defaults to true and every other header field stays
      // null or false.
      keepAlive = true;
    }
  }

  public A getAttribute() {
    return attribute;
  }

  public void setAttribute(A attribute) {
    this.attribute = attribute;
  }

  public String getRemoteAddress() {
    return remoteAddress;
  }

  public String getRequestUrl() {
    return requestUrl;
  }

  public String getOrigin() {
    return origin;
  }

  public boolean isKeepAlive() {
    return keepAlive;
  }

  public boolean isAcceptGzipEncoding() {
    return acceptGzipEncoding;
  }

  public String getETag() {
    return etag;
  }
}

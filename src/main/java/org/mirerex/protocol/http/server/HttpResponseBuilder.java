/*
 * Turns a message into raw HTTP/1.1 response bytes plus a masked copy of the same bytes. build
 * renders the message to text, lets the subclass fill in a response object, swaps a cacheable body
 * for a 304 when the request's ETag matches the body's SHA-1 digest, gzips large bodies when
 * allowed, and then writes the status line, headers and body. buildError skips the ETag step but
 * otherwise takes the same path. The date cache, digest and text builder are instance fields
 * shared by every call, with no synchronization.
 */
package org.mirerex.protocol.http.server;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;
import javax.xml.bind.DatatypeConverter;

import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.BuildResult;
import org.mirerex.protocol.Builder;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.protocol.mask.MaskedBytes;
import org.mirerex.protocol.mask.MaskedBytesBuilder;
import org.mirerex.protocol.mask.MaskedTextBuilder;
import org.mirerex.util.UnexpectedException;

public abstract class HttpResponseBuilder<M, A> extends Builder<M, HttpServerConnectorProtocol.Response,
    HttpRequestContext<A>, Resource<?, M>> {

  private static final String SP = " ";
  private static final String CRLF = "\r\n";
  private static final String HTTP_VERSION = "HTTP/1.1";

  // Content shorter than this is sent uncompressed
  private static final int MIN_CONTENT_LENGTH_TO_COMPRESS = 1024;

  /**
   * build reads getValueMasks right after mtb.build, so those two calls must stay together and in
   * that order.
   */
  private MaskedTextBuilder mtb = new MaskedTextBuilder();

  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
      Locale.US);
  /**
   * cachedDate is reused for every response within the same epoch second, which is stored in
   * cachedAt.
   */
  private String cachedDate;
  private long cachedAt;
  private boolean compressionEnabled;
  private MessageDigest messageDigest;

  protected HttpResponseBuilder() {
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      messageDigest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new UnexpectedException(e);
    }
  }

  @Override
  public final BuildResult<HttpServerConnectorProtocol.Response> build(M message, Resource<?, M> resource,
      HttpRequestContext<A> requestContext) {
    String text = mtb.build(message);
    IdentityHashMap<String, Mask> valueMasks = mtb.getValueMasks();
    HttpServerResponseImpl response = new HttpServerResponseImpl();
    buildHttpResponse(message, valueMasks, response, requestContext);
    // The ETag step runs before compression so the digest covers the uncompressed body, and a 304
    // leaves content null so compress returns at once.
    processETag(response, requestContext);
    compress(response, requestContext);
    // A null request context always leads to a Connection: close response.
    boolean keepAlive = requestContext != null && requestContext.isKeepAlive();
    return build0(response, keepAlive, text, valueMasks);
  }

  @Override
  public BuildResult<HttpServerConnectorProtocol.Response> buildError(HttpRequestContext<A> requestContext) {
    HttpServerResponseImpl response = new HttpServerResponseImpl();
    buildHttpError(response, requestContext);
    compress(response, requestContext);
    boolean keepAlive = requestContext != null && requestContext.isKeepAlive();
    return build0(response, keepAlive, null, null);
  }

  private BuildResult<HttpServerConnectorProtocol.Response> build0(HttpServerResponseImpl response, boolean keepAlive,
      String text, IdentityHashMap<String, Mask> valueMasks) {
    // The map is a LinkedHashMap, so replacing the default keep-alive value keeps the Connection
    // header in its original position.
    if (!keepAlive) {
      response.setHeader("Connection", "close");
    }
    try {
      // valueMasks is null on the error path because no message text was built.
      MaskedBytesBuilder mbb = new MaskedBytesBuilder(valueMasks);
      mbb.append(HTTP_VERSION).append(SP).append(Integer.toString(response.statusCode))
          .append(SP).append(response.reasonPhrase).append(CRLF);
      for (Map.Entry<String, CharSequence> header : response.headers.entrySet()) {
        mbb.append(header.getKey()).append(":").append(SP).append(header.getValue()).append(CRLF);
      }
      mbb.append(CRLF);
      // Content is null after a 304 or when no content was set, and the header still says
      // Content-Length 0 in both cases.
      if (response.content != null) {
        mbb.append(response.content);
      }
      MaskedBytes mb = mbb.toMaskedBytes();
      HttpServerConnectorProtocol.Response connectorMessage = HttpServerConnectorProtocol.Response.newBuilder()
          .setData(ByteString.copyFrom(mb.getPlain()))
          .setKeepAlive(keepAlive)
          .build();
      return new BuildResult<>(connectorMessage, text, mb.getMasked());
    } catch (IOException e) {
      throw new UnexpectedException(e);
    }
  }

  private void processETag(HttpServerResponseImpl response, @Nullable HttpRequestContext<A> requestContext) {
    // A match needs the request ETag to equal the digest exactly: 40 uppercase hex characters,
    // unquoted, the same form as the ETag header sent back.
    if (response.cacheable && response.content != null) {
      String requestETag = requestContext != null ? requestContext.getETag() : null;
      byte[] content = response.content.getPlain();
      byte[] digest = messageDigest.digest(content);
      String responseETag = DatatypeConverter.printHexBinary(digest);
      if (responseETag.equals(requestETag)) {
        response.setStatusCode(304, "Not Modified");
        response.content = null;
        response.setHeader("Content-Length", "0");
      } else {
        response.setHeader("ETag", responseETag);
      }
    }
  }

  private void compress(HttpServerResponseImpl response, @Nullable HttpRequestContext<A> requestContext) {
    // With the 1024 threshold, a 1023-byte body goes out plain and a 1024-byte body can be
    // gzipped.
    if (response.content == null ||
        response.content.length() < MIN_CONTENT_LENGTH_TO_COMPRESS ||
        !compressionEnabled ||
        requestContext == null ||
        !requestContext.isAcceptGzipEncoding()) {
      return;
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(baos);
      gzip.write(response.content.getPlain());
      gzip.close();
      // Content-Length is reset to the compressed size, and the masked side keeps the
      // pre-compression masked bytes.
      response.setHeader("Content-Length", Integer.toString(baos.size()));
      response.setHeader("Content-Encoding", "gzip");
      response.content = new MaskedBytes(baos.toByteArray(), response.content.getMasked());
    } catch (IOException e) {
      throw new UnexpectedException(e);
    }
  }

  private String getDate() {
    // cachedAt starts at 0, so the first call always formats the current time.
    long second = System.currentTimeMillis() / 1000;
    if (second > cachedAt) {
      cachedDate = dateFormat.format(new Date());
      cachedAt = second;
    }
    return cachedDate;
  }

  protected abstract void buildHttpResponse(M message, IdentityHashMap<String, Mask> valueMasks,
      HttpServerResponse response, HttpRequestContext<A> requestContext);

  /**
   * The default error is a bare 500 with Content-Length 0, and subclasses may override it to add a
   * body.
   */
  protected void buildHttpError(HttpServerResponse response, HttpRequestContext<A> requestContext) {
    response.setStatusCode(500, "Internal Server Error");
  }

  /**
   * Compression is off unless a subclass calls this. Even then it applies only to bodies of at
   * least 1024 bytes when the request accepts gzip.
   */
  protected void enableCompression() {
    compressionEnabled = true;
  }

  private class HttpServerResponseImpl implements HttpServerResponse {

    private int statusCode = 200;
    private String reasonPhrase = "OK";
    private Map<String, CharSequence> headers = new LinkedHashMap<>();
    private MaskedBytes content;
    private boolean cacheable;

    /**
     * The defaults are 200 OK, keep-alive and Content-Length 0. Date is filled from the per-second
     * cache when the object is created.
     */
    private HttpServerResponseImpl() {
      headers.put("Date", getDate());
      headers.put("Connection", "keep-alive");
      headers.put("Content-Length", "0");
    }

    @Override
    public void setStatusCode(int statusCode, String reasonPhrase) {
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
    }

    @Override
    public void setHeader(String name, CharSequence value) {
      headers.put(name, value);
    }

    @Override
    public void setContent(CharSequence content, String contentType) {
      setContent(content, contentType, StandardCharsets.UTF_8);
    }

    @Override
    public void setContent(CharSequence content, String contentType, Charset charset) {
      this.content = new MaskedBytes(content, charset);
      // Charset.toString yields the canonical name, so the UTF-8 overload produces "text/html;
      // charset=UTF-8" for a text/html type.
      headers.put("Content-Type", contentType + "; charset=" + charset);
      headers.put("Content-Length", Integer.toString(this.content.length()));
    }

    @Override
    public void setContent(byte[] content, String contentType) {
      // Binary content passes the same array as both plain and masked, so nothing in it is masked.
      this.content = new MaskedBytes(content, content);
      headers.put("Content-Type", contentType);
      headers.put("Content-Length", Integer.toString(content.length));
    }

    @Override
    public void setCacheable() {
      cacheable = true;
    }
  }
}

/*
 * Turns a message into a raw HTTP/1.1 request and wraps it in a connector protocol Request,
 * keeping a masked copy of the same bytes for the build result. build renders the message with a
 * MaskedTextBuilder to get its text and value masks. It seeds a request from the configured URL
 * and connection limit and lets the subclass fill it in through buildHttpRequest. It then adds the
 * Host and Connection headers, encodes query and form parameters, and writes the request line,
 * headers and body into a MaskedBytesBuilder. build reads defaultUrl and defaultConnectionLimit,
 * which only setConfig assigns, so without it the request starts with no address unless the
 * subclass sets one.
 */
package org.mirerex.protocol.http.client;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.ConfigurationException;

import org.mirerex.crypto.CertificateWithPrivateKey;
import org.mirerex.crypto.TrustedCertificateSet;
import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.protocol.BuildResult;
import org.mirerex.protocol.Builder;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.protocol.mask.MaskedBytes;
import org.mirerex.protocol.mask.MaskedBytesBuilder;
import org.mirerex.protocol.mask.MaskedString;
import org.mirerex.protocol.mask.MaskedStringWriter;
import org.mirerex.protocol.mask.MaskedTextBuilder;
import org.mirerex.util.Config;
import org.mirerex.util.UnexpectedException;

public abstract class HttpRequestBuilder<M, R extends Resource<?, M>> extends Builder<M, HttpClientConnectorProtocol.Request, Void, R> {
    private static final String SP = " ";
    private static final String CRLF = "\r\n";
    private static final String HTTP_VERSION = "HTTP/1.1";
    /**
     * Shared by every build call on this instance: getValueMasks is read straight after
     * build(message), so the masks belong to the message just rendered only while those two calls
     * stay adjacent.
     */
    private MaskedTextBuilder mtb = new MaskedTextBuilder();
    protected String defaultUrl;
    private int defaultConnectionLimit;

    private Gson gson = new Gson();

    @Override
    public void setConfig(Config config) throws ConfigurationException {
        String urlString = config.getString("url");
        // A missing url leaves defaultUrl null, and the request constructor then skips URL parsing
        // entirely.
        if (urlString != null) {
            try {
                // The URL is parsed only to validate and normalise it; a malformed value surfaces
                // as a RuntimeException rather than the declared ConfigurationException.
                this.defaultUrl = new URL(urlString).toString();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        // Becomes the connection limit of the default resource group for every request this
        // builder produces.
        defaultConnectionLimit = config.getInteger("connectionLimit");
    }

    @Override
    public final BuildResult<HttpClientConnectorProtocol.Request> build(M message, R resource, Void requestContext) {
        String text = mtb.build(message);
        IdentityHashMap<String, Mask> valueMasks = mtb.getValueMasks();
        HttpClientRequestImpl request = new HttpClientRequestImpl(this.defaultUrl, this.defaultConnectionLimit);

        // The subclass may override any default here, including address, method, headers and
        // resource group, before the generic completion steps below run.
        buildHttpRequest(message, valueMasks, request, resource);

        if (!request.headers.containsKey("Host")) {
            // Port is omitted only when it is the scheme default: https on 443 gives "host", while
            // http on 8080 gives "host:8080".
            if ((request.secure && request.port == 443) || (!request.secure && request.port == 80)) {
                request.setHeader("Host", request.host);
            } else {
                request.setHeader("Host", request.host + ":" + request.port);
            }
        }
        // Set unconditionally, so it replaces any Connection value the subclass supplied.
        request.setHeader("Connection", "keep-alive");

        try {
            // Query and body are finalised before the header loop because prepareContent may still
            // write Content-Type and Content-Length.
            request.prepareQueryString(valueMasks, getCharset());
            request.prepareContent(valueMasks, getCharset());

            MaskedBytesBuilder mbb = new MaskedBytesBuilder(valueMasks);
            // For example, POST with path /api and query x=1 yields "POST /api?x=1 HTTP/1.1"
            // followed by CRLF.
            mbb.append(request.method.name()).append(SP).append(request.path);
            if (request.query != null) {
                mbb.append("?").append(request.query);
            }
            mbb.append(SP).append(HTTP_VERSION).append(CRLF);

            // Headers come out in insertion order; a header the subclass replaced keeps the
            // position of its first insertion.
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                mbb.append(header.getKey()).append(":").append(SP).append(header.getValue()).append(CRLF);
            }
            // The blank line ends the header section; any body follows directly.
            mbb.append(CRLF);

            if (request.content != null) {
                mbb.append(request.content);
            }

            // The plain bytes are what goes on the wire, while the masked view and the rendered
            // text go only into the BuildResult.
            MaskedBytes mb = mbb.toMaskedBytes();
            HttpClientConnectorProtocol.Request.Builder requestBuilder = HttpClientConnectorProtocol.Request.newBuilder()
                    .setHost(request.host)
                    .setPort(request.port)
                    .setData(ByteString.copyFrom(mb.getPlain()))
                    .setResourceGroup(request.resourceGroup)
                    .setResourceGroupConnectionLimit(request.resourceGroupConnectionLimit)
                    .setSecure(request.secure);
            if (request.sslServerCertificates != null) {
                // Certificate objects travel to the connector as Gson JSON strings and are sent
                // only when set.
                requestBuilder.setSslServerCertificates(this.gson.toJson(request.sslServerCertificates));
            }
            if (request.sslClientCertificate != null) {
                requestBuilder.setSslClientCertificate(this.gson.toJson(request.sslClientCertificate));
            }

            return new BuildResult<>(requestBuilder.build(), text, mb.getMasked(), request.host);
        } catch (IOException e) {
            throw new UnexpectedException(e);
        }
    }

    /**
     * Charset used for URL-encoding query and form parameters; setContent with a CharSequence
     * defaults to UTF-8 independently of this.
     */
    protected Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    protected abstract void buildHttpRequest(M message, IdentityHashMap<String, Mask> valueMasks, HttpClientRequest request,
                                             R resource);

    private static class HttpClientRequestImpl implements HttpClientRequest {
        private String host;
        private int port;
        private HttpMethod method;
        private String path;
        private String resourceGroup;
        private int resourceGroupConnectionLimit;
        private boolean secure;
        private TrustedCertificateSet sslServerCertificates;
        private CertificateWithPrivateKey sslClientCertificate;
        /**
         * LinkedHashMap keeps header order; setting a header again overwrites its value.
         */
        private Map<String, String> headers = new LinkedHashMap<>();
        /**
         * LinkedHashMultimap keeps insertion order but stores an identical name and value pair
         * only once.
         */
        private Multimap<String, CharSequence> queryParameters = LinkedHashMultimap.create();
        private Multimap<String, CharSequence> postParameters = LinkedHashMultimap.create();

        /**
         * Holds the query from the URL first; prepareQueryString later appends the encoded
         * parameters to it.
         */
        private MaskedBytes query;
        private MaskedBytes content;

        private HttpClientRequestImpl(String url, int connectionLimit) {
            setUrl(url);
            this.method = HttpMethod.GET;
            this.resourceGroup = DEFAULT_RESOURCE_GROUP;
            // The constructor applies the default URL first, so the method, resource group and
            // limit defaults apply even when no URL is configured.
            this.resourceGroupConnectionLimit = connectionLimit;
        }

        @Override
        public void setAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void setMethod(HttpMethod method) {
            this.method = method;
        }

        @Override
        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public void setHeader(String name, String value) {
            headers.put(name, value);
        }

        @Override
        public void setContent(CharSequence content, String contentType) {
            setContent(content, contentType, StandardCharsets.UTF_8);
        }

        @Override
        public void setContent(CharSequence content, String contentType, Charset charset) {
            // The charset name is appended to the media type, so "text/plain" with UTF-8 becomes
            // "text/plain; charset=UTF-8".
            setContent(new MaskedBytes(content, charset), contentType + "; charset=" + charset);
        }

        @Override
        public void setContent(byte[] content, String contentType) {
            setContent(new MaskedBytes(content, content), contentType);
        }

        @Override
        public void setContent(MaskedBytes content, String contentType) {
            // Raw content and form parameters are mutually exclusive; whichever is set first wins
            // and the other throws.
            if (!postParameters.isEmpty()) {
                throw new IllegalStateException("POST parameters already added");
            }
            this.content = content;
            headers.put("Content-Type", contentType);
            // For POST, or whenever content is null, prepareContent recomputes Content-Length from
            // the final body.
            headers.put("Content-Length", Integer.toString(content.length()));
        }

        @Override
        public void setQueryParameter(String name, String value) {
            // Replaces all existing values of the name; a null value therefore just removes the
            // parameter.
            queryParameters.removeAll(name);
            addQueryParameter(name, value);
        }

        @Override
        public void addQueryParameter(String name, String value) {
            addQueryParameter0(name, value);
        }

        @Override
        public void addQueryParameter(String name, MaskedString value) {
            addQueryParameter0(name, value);
        }

        private void addQueryParameter0(String name, CharSequence value) {
            // Null values are dropped silently instead of producing "name=".
            if (value != null) {
                queryParameters.put(name, value);
            }
        }

        @Override
        public void setPostParameter(String name, String value) {
            setPostParameter0(name, value);
        }

        @Override
        public void setPostParameter(String name, MaskedString value) {
            setPostParameter0(name, value);
        }

        private void setPostParameter0(String name, CharSequence value) {
            // Values are removed before addPostParameter0 checks for content, so with content
            // already set this clears the name and then throws.
            postParameters.removeAll(name);
            addPostParameter0(name, value);
        }

        @Override
        public void addPostParameter(String name, String value) {
            addPostParameter0(name, value);
        }

        @Override
        public void addPostParameter(String name, MaskedString value) {
            addPostParameter0(name, value);
        }

        private void addPostParameter0(String name, CharSequence value) {
            if (content != null) {
                throw new IllegalStateException("POST content already set");
            }
            if (value != null) {
                postParameters.put(name, value);
            }
        }

        @Override
        public void setResourceGroup(String name, int connectionLimit) {
            this.resourceGroup = name;
            this.resourceGroupConnectionLimit = connectionLimit;
        }

        @Override
        public int getResourceGroupConnectionLimit() {
            return resourceGroupConnectionLimit;
        }

        @Override
        public void setSecure(boolean secure) {
            this.secure = secure;
        }

        @Override
        public void setSslServerCertificates(TrustedCertificateSet sslServerCertificates) {
            this.sslServerCertificates = sslServerCertificates;
        }

        @Override
        public void setSslClientCertificate(CertificateWithPrivateKey sslClientCertificate) {
            this.sslClientCertificate = sslClientCertificate;
        }

        @Override
        public void setBasicAuthentication(String username, String password) {
            String credentials = String.format("%s:%s", username, password);
            // Credentials are joined as user:password, turned into bytes with the platform default
            // charset and Base64-encoded; user "a" with password "b" gives "Basic YTpi".
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }

        @Override
        public void setUrl(String url) {
            // A null or empty URL leaves every address field unchanged, so a fresh request keeps
            // host null, port 0 and path null.
            if (url != null && !url.isEmpty()) {
                try {
                    URL u = new URL(url);
                    this.secure = isSecureProtocol(u);
                    this.host = u.getHost();
                    // Without an explicit port the scheme default is used: 443 for https, 80 for
                    // http.
                    this.port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
                    this.path = u.getPath().isEmpty() ? "/" : u.getPath();
                    // The URL's raw query is kept as Latin-1 bytes without masks; no re-encoding
                    // happens here.
                    this.query = u.getQuery() == null ? null : new MaskedBytes(u.getQuery(), StandardCharsets.ISO_8859_1);
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }

        public void prepareQueryString(IdentityHashMap<String, Mask> valueMasks, Charset charset) throws IOException {
            if (!queryParameters.isEmpty()) {
                MaskedBytes params = encodeParams(queryParameters, valueMasks, charset);
                // A URL query "a=1" plus parameter b=2 becomes "a=1&b=2"; the joining builder gets
                // null masks because both parts are already masked bytes.
                query = query == null ? params : new MaskedBytesBuilder(null).append(query).append("&").append(params).toMaskedBytes();
            }
        }

        private void prepareContent(IdentityHashMap<String, Mask> valueMasks, Charset charset) {
            // Form parameters become the body whenever no content was set, whatever the method. A
            // non-POST request with explicit content keeps the headers set by setContent.
            if (method == HttpMethod.POST || content == null) {
                if (!postParameters.isEmpty()) {
                    content = encodeParams(postParameters, valueMasks, charset);
                    // Overrides any Content-Type the subclass set, since form parameters can only
                    // coexist with a null content.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                }
                // A body-less request, such as a plain GET, still gets "Content-Length: 0".
                headers.put("Content-Length", Integer.toString(content == null ? 0 : content.length()));
            }
        }

        /**
         * Encodes pairs in multimap order as name=value joined by "&", so entries (x,1),(y,2) give
         * "x=1&y=2". The writer consults valueMasks so that masked values stay masked in the
         * output. The result is read back as Latin-1 because URL-encoded text is ASCII.
         */
        private MaskedBytes encodeParams(Multimap<String, CharSequence> params, IdentityHashMap<String, Mask> valueMasks,
                                         Charset charset) {
            try {
                MaskedStringWriter msw = new MaskedStringWriter(valueMasks);
                for (Map.Entry<String, CharSequence> entry : params.entries()) {
                    // A separator goes before every entry except the first, tested by what has
                    // already been written.
                    if (msw.length() > 0) {
                        msw.write('&');
                    }
                    msw.writeUrlEncoded(entry.getKey(), charset);
                    msw.write('=');
                    msw.writeUrlEncoded(entry.getValue(), charset);
                }
                return new MaskedBytes(msw.toCharSequence(), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                throw new UnexpectedException(e);
            }
        }

        private boolean isSecureProtocol(URL url) throws MalformedURLException {
            // Only http and https are accepted; any other scheme fails here and reaches callers of
            // setUrl as an IllegalArgumentException.
            switch (url.getProtocol()) {
                case "http":
                    return false;
                case "https":
                    return true;
                default:
                    throw new MalformedURLException("Unsupported protocol: " + url.getProtocol());
            }
        }
    }
}

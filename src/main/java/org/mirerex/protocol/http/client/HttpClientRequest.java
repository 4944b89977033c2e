/*
 * Declares the setter-style contract a message uses to describe one outgoing HTTP request. It
 * covers the target address or URL, method, path, headers, body in several forms, and query and
 * post parameters. It also covers the resource group with its connection limit, TLS settings with
 * certificates, and basic authentication. Parameters and post values can be given as plain or
 * masked strings.
 */
package org.mirerex.protocol.http.client;

import java.nio.charset.Charset;

import org.mirerex.crypto.CertificateWithPrivateKey;
import org.mirerex.crypto.TrustedCertificateSet;
import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.mask.MaskedBytes;
import org.mirerex.protocol.mask.MaskedString;

public interface HttpClientRequest {
    String DEFAULT_RESOURCE_GROUP = "default";

    void setAddress(String host, int port);

    void setMethod(HttpMethod method);

    void setPath(String path);

    void setHeader(String name, String value);

    void setContent(CharSequence content, String contentType);

    void setContent(CharSequence content, String contentType, Charset charset);

    void setContent(byte[] content, String contentType);

    void setContent(MaskedBytes content, String contentType);

    void setQueryParameter(String name, String value);

    void addQueryParameter(String name, String value);

    void addQueryParameter(String name, MaskedString value);

    void setPostParameter(String name, String value);

    void setPostParameter(String name, MaskedString value);

    void addPostParameter(String name, String value);

    void addPostParameter(String name, MaskedString value);

    void setResourceGroup(String resourceGroup, int connectionLimit);

    int getResourceGroupConnectionLimit();

    void setSecure(boolean secure);

    void setSslServerCertificates(TrustedCertificateSet sslServerCertificates);

    void setSslClientCertificate(CertificateWithPrivateKey sslClientCertificate);

    void setBasicAuthentication(String user, String password);

    void setUrl(String url);

    /**
     * Implemented by a message that knows how to fill in a request; build writes its fields
     * through the setters above.
     */
    interface Message {
        void build(HttpClientRequest request);
    }
}

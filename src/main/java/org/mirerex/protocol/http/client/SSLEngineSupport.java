/*
 * Builds a client-side TLS engine for an outgoing HTTP request. initSSLEngine returns null for
 * plain requests. Otherwise it takes optional key managers from a JSON-encoded client certificate
 * and optional trust managers from a JSON-encoded server certificate set, both decoded with Gson.
 * It initializes a TLS context with them and starts the handshake, with X509KeyManagerImpl
 * offering the one client certificate under a fixed alias.
 */
package org.mirerex.protocol.http.client;

import com.google.gson.Gson;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.mirerex.crypto.CertificateWithPrivateKey;
import org.mirerex.crypto.TrustedCertificateSet;
import org.mirerex.proto.HttpClientConnectorProtocol;

class SSLEngineSupport {
    private Gson gson = new Gson();

    public SSLEngine initSSLEngine(HttpClientConnectorProtocol.Request request) throws Exception {
        if (!request.getSecure()) {
            return null;
        }

        KeyManager[] keyManagers = getKeyManagers(request);
        TrustManager[] trustManagers = getTrustManagers(request);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null key or trust manager array makes SSLContext.init fall back to the installed
        // provider's default, and the third null selects the default SecureRandom.
        sslContext.init(keyManagers, trustManagers, null);

        // Host and port are peer hints the engine uses, for example for session reuse and server
        // name indication.
        SSLEngine sslEngine = sslContext.createSSLEngine(request.getHost(), request.getPort());
        sslEngine.setUseClientMode(true);
        // Host name checking against the server certificate is turned on only when the request
        // supplies no server certificate set; with a custom set this step is skipped.
        if (!request.hasSslServerCertificates()) {
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine.setSSLParameters(sslParameters);
        }
        // Only starts the handshake; the caller drives it to completion through wrap and unwrap.
        sslEngine.beginHandshake();

        return sslEngine;
    }

    private KeyManager[] getKeyManagers(HttpClientConnectorProtocol.Request request) throws Exception {
        if (!request.hasSslClientCertificate()) {
            return null;
        }

        // Gson decodes the request's JSON text into a chain and a private key; malformed text
        // throws here and aborts initSSLEngine.
        CertificateWithPrivateKey cwpk = gson.fromJson(request.getSslClientCertificate(), CertificateWithPrivateKey.class);
        return new KeyManager[] { new X509KeyManagerImpl(cwpk.getChain(), cwpk.getPrivateKey()) };
    }

    private TrustManager[] getTrustManagers(HttpClientConnectorProtocol.Request request) throws GeneralSecurityException {
        if (!request.hasSslServerCertificates()) {
            return null;
        }

        TrustedCertificateSet sslServerCertificates = gson.fromJson(request.getSslServerCertificates(), TrustedCertificateSet.class);
        Collection<X509Certificate> trusted = sslServerCertificates.getTrusted();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Each trusted certificate becomes an anchor without name constraints; an empty collection
        // makes the PKIXBuilderParameters constructor throw InvalidAlgorithmParameterException.
        Set<TrustAnchor> trustAnchors = trusted.stream().map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet());
        PKIXBuilderParameters pkixBuilderParameters = new PKIXBuilderParameters(trustAnchors, null);
        // With revocation off, no CRL or OCSP lookups happen during chain validation.
        pkixBuilderParameters.setRevocationEnabled(false);
        tmf.init(new CertPathTrustManagerParameters(pkixBuilderParameters));
        return tmf.getTrustManagers();
    }

    /**
     * Serves one client certificate chain and key under a fixed alias; server-side and
     * alias-listing methods throw UnsupportedOperationException.
     */
    public static class X509KeyManagerImpl extends X509ExtendedKeyManager {
        private static final String CONST_CLIENT_CERT_ALIAS = "CONST_CLIENT_CERT_ALIAS";

        private final X509Certificate[] clientCertificateChain;
        private final PrivateKey clientPrivateKey;

        public X509KeyManagerImpl(Collection<X509Certificate> chain, PrivateKey privateKey) {
            // Copied into an array once, so getCertificateChain returns the same array on every
            // call.
            this.clientCertificateChain = chain.toArray(new X509Certificate[chain.size()]);
            this.clientPrivateKey = privateKey;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            // Returns the fixed alias whatever key types or issuers the server asks for, so the
            // one certificate is always offered.
            return CONST_CLIENT_CERT_ALIAS;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            throw new UnsupportedOperationException();
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            // Any other alias, including null, yields null; getPrivateKey follows the same rule.
            return CONST_CLIENT_CERT_ALIAS.equals(alias) ? clientCertificateChain : null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return CONST_CLIENT_CERT_ALIAS.equals(alias) ? clientPrivateKey : null;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] principals, SSLEngine sslEngine) {
            // SSLEngine handshakes take this path rather than chooseClientAlias, and it returns
            // the same fixed alias.
            return CONST_CLIENT_CERT_ALIAS;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] principals, SSLEngine sslEngine) {
            throw new UnsupportedOperationException();
        }
    }
}

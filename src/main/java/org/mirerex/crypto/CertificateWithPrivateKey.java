/*
 * Holds a client certificate chain and its private key as Base64 strings, so the object serializes
 * to plain text and rebuilds the certificates and the key on every getter call. The chain is
 * encoded and decoded through TrustedCertificateSet, so it uses the same format as a trusted set.
 */
package org.mirerex.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * TLS client certificate chain with its private key, kept encoded (DER, PKCS#8) for JSON
 */
public class CertificateWithPrivateKey {
    private final List<String> chain = new ArrayList<>();
    private final String keyAlgorithm;
    private final String privateKey;

    public CertificateWithPrivateKey(Collection<X509Certificate> chain, PrivateKey privateKey) {
        // The temporary set's encoded list is copied into this object's own list, in the
        // collection's iteration order.
        this.chain.addAll(new TrustedCertificateSet(chain).getEncoded());
        this.keyAlgorithm = privateKey.getAlgorithm();
        this.privateKey = Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    public Collection<X509Certificate> getChain() {
        return TrustedCertificateSet.decode(chain);
    }

    public PrivateKey getPrivateKey() {
        try {
            // The stored algorithm name picks the KeyFactory that parses the PKCS#8 bytes; an
            // unknown algorithm or a bad encoding surfaces as IllegalStateException.
            return KeyFactory.getInstance(keyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stores certificates as Base64 of their DER encoding, in the input's iteration order. Decoding
 * turns such strings back into X509Certificate objects through one CertificateFactory per call.
 * CertificateWithPrivateKey reuses both the encoded list and the decode helper for its chain.
 */
package org.mirerex.crypto;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * Certificates trusted for a TLS server; kept DER-encoded so that equal sets give equal JSON
 */
public class TrustedCertificateSet {
    private final List<String> certificates = new ArrayList<>();

    public TrustedCertificateSet(Collection<X509Certificate> trusted) {
        try {
            for (X509Certificate certificate : trusted) {
                certificates.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }
        } catch (GeneralSecurityException e) {
            // A certificate that cannot be encoded is rejected as a bad argument to the
            // constructor.
            throw new IllegalArgumentException(e);
        }
    }

    public Collection<X509Certificate> getTrusted() {
        return decode(certificates);
    }

    List<String> getEncoded() {
        // Returns the live list rather than a copy, so changes made through it alter this set.
        return certificates;
    }

    static List<X509Certificate> decode(List<String> encoded) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            List<X509Certificate> result = new ArrayList<>();
            for (String certificate : encoded) {
                // A string that is not valid Base64 makes the decoder throw
                // IllegalArgumentException unwrapped; a parse failure becomes
                // IllegalStateException.
                result.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate))));
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

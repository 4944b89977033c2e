/*
 * Produces and verifies Base64 signatures of script data: init loads the private key and proves it
 * works with the algorithm, generateValue resolves parameter references in the data and signs its
 * UTF-8 bytes, and checkValue compares a received value with a freshly generated one.
 */
package org.mirerex.test.functions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.ParameterDef;
import org.mirerex.test.TestScriptDefException;
import org.junit.Assert;

/**
 * Base64 signature of the data with a PKCS#8 private key (PEM or DER) from a classpath resource, set in the script by
 * {@code sign_defaults: alg=SHA256withRSA&key=keys/private.pem}.
 */
@SuppressWarnings("unused")
public class SignFunction extends FunctionEx {
    public static final Pattern PATTERN = Pattern.compile("sign\\((?<data>.*)\\)");
    private String dataTemplate;
    private String algorithm;
    private PrivateKey key;

    @Override
    protected String getName() {
        return "sign";
    }

    @Override
    protected void init(Matcher matcher) throws TestScriptDefException {
        dataTemplate = matcher.group("data");
        algorithm = getRequiredImplicitParam("alg");
        String resourceName = getRequiredImplicitParam("key");
        try {
            // The key algorithm is the part after "with", minus any "/..." suffix: SHA256withRSA
            // gives RSA, and SHA256withECDSA gives ECDSA, which KeyFactory knows as EC.
            String keyAlgorithm = algorithm.replaceFirst("^.*with", "").replaceFirst("/.*$", "");
            key = KeyFactory.getInstance(keyAlgorithm.equals("ECDSA") ? "EC" : keyAlgorithm)
                    .generatePrivate(new PKCS8EncodedKeySpec(decodePem(getResourceBytes(resourceName))));
            // A throwaway initSign makes an unknown algorithm or a key of the wrong type fail
            // here, as a script definition error, rather than during a test run.
            Signature.getInstance(algorithm).initSign(key);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new TestScriptDefException("Cannot load " + algorithm + " private key from " + resourceName, e);
        }
    }

    private static byte[] decodePem(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.US_ASCII).trim();
        // PEM text loses its BEGIN and END lines, and the MIME decoder skips the line breaks in
        // the Base64 body; anything else is taken as raw DER.
        return text.startsWith("-----BEGIN") ?
                Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", "")) : bytes;
    }

    @Override
    public String getRegex() {
        // Padded standard Base64 of at least one four-character group, as Base64.getEncoder
        // produces.
        return "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)";
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        Assert.assertEquals(generateValue(parameterValues), value);
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        String data = ParameterDef.resolveParameterRefs(dataTemplate, testScriptDef, parameterValues);
        try {
            // A new Signature per call, since each one holds the state of its own update and sign.
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

package org.mirerex.test.functions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.ParameterDef;
import org.mirerex.test.TestScriptDefException;

/**
 * Checks a received Base64 signature of the data with an X.509 certificate (PEM or DER) from a classpath resource,
 * set in the script by {@code verify_defaults: alg=SHA256withRSA&cert=keys/app.crt}.
 */
@SuppressWarnings("unused")
public class VerifyFunction extends FunctionEx {
    public static final Pattern PATTERN = Pattern.compile("verify\\((?<data>.*)\\)");
    private String dataTemplate;
    private String algorithm;
    private Certificate certificate;

    @Override
    protected String getName() {
        return "verify";
    }

    @Override
    protected void init(Matcher matcher) throws TestScriptDefException {
        dataTemplate = matcher.group("data");
        algorithm = getRequiredImplicitParam("alg");
        String resourceName = getRequiredImplicitParam("cert");
        try {
            certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(getResourceBytes(resourceName)));
            Signature.getInstance(algorithm).initVerify(certificate);
        } catch (IOException | GeneralSecurityException e) {
            throw new TestScriptDefException("Cannot load " + algorithm + " certificate from " + resourceName, e);
        }
    }

    @Override
    public String getRegex() {
        return "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)";
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        String data = ParameterDef.resolveParameterRefs(dataTemplate, testScriptDef, parameterValues);
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(certificate);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getDecoder().decode(value))) {
            throw new AssertionError("Signature " + value + " does not verify for data '" + data + "'");
        }
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        throw new IllegalStateException("verify() only checks received signatures, use sign() to send one");
    }
}

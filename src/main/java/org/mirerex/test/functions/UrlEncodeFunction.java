/*
 * Converts between text and its UTF-8 form encoding: generateValue resolves the template and
 * encodes it, and checkValue decodes a received value and matches it against the template, storing
 * any captured parameters.
 */
package org.mirerex.test.functions;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.Function;
import org.mirerex.test.TestScriptDefException;
import org.mirerex.test.Value;

@SuppressWarnings("unused")
public class UrlEncodeFunction extends Function {
    public static final Pattern PATTERN = Pattern.compile("urlEncode\\((?<text>.*)\\)");
    private Value text;

    @Override
    protected void init(Matcher matcher) throws TestScriptDefException {
        text = new Value("URL decoded content", matcher.group("text"), testScriptDef);
    }

    @Override
    public String getRegex() {
        // URLEncoder leaves letters, digits and . * _ - as they are, turns a space into + and
        // everything else into %XX, which is all this pattern accepts.
        return "(?:[A-Za-z0-9.*_+-]|%[0-9A-Fa-f]{2})*";
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        Map<String, String> capturedParameters = new HashMap<>();
        text.match(URLDecoder.decode(value, StandardCharsets.UTF_8), capturedParameters);
        checkAndStoreParams(capturedParameters, parameterValues);
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        return URLEncoder.encode(text.resolveRefs(parameterValues), StandardCharsets.UTF_8);
    }
}

/*
 * Converts between text and the upper-case hex of its UTF-8 bytes: generateValue resolves the
 * template's parameter references and hex-encodes the result, while checkValue decodes a received
 * value and matches the text against the template, capturing parameters.
 */
package org.mirerex.test.functions;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.mirerex.test.Function;
import org.mirerex.test.TestScriptDefException;
import org.mirerex.test.Value;

@SuppressWarnings("unused")
public class StringToHexFunction extends Function {
    public static final Pattern PATTERN = Pattern.compile("stringToHex\\((?<text>.*)\\)");
    private Value text;

    @Override
    protected void init(Matcher matcher) throws TestScriptDefException {
        text = new Value("Hex decoded content", matcher.group("text"), testScriptDef);
    }

    @Override
    public String getRegex() {
        // Upper-case digit pairs only, matching printHexBinary's output; an empty value is
        // allowed.
        return "(?:[0-9A-F][0-9A-F])*";
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        String string = new String(DatatypeConverter.parseHexBinary(value), StandardCharsets.UTF_8);
        // Captures go to a fresh map first and reach parameterValues only through
        // checkAndStoreParams.
        Map<String, String> capturedParameters = new HashMap<>();
        text.match(string, capturedParameters);
        checkAndStoreParams(capturedParameters, parameterValues);
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        String value = text.resolveRefs(parameterValues);
        return DatatypeConverter.printHexBinary(value.getBytes(StandardCharsets.UTF_8));
    }
}

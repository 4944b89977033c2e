/*
 * Generates and checks Luhn-valid card numbers: init reads the prefix and total length, getRegex
 * matches that many digits after the prefix, and generateValue and checkValue both run checkDigit
 * over every digit but the last.
 */
package org.mirerex.test.functions;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.Function;
import org.mirerex.test.TestScriptDefException;

@SuppressWarnings("unused")
public class PanFunction extends Function {
    public static final Pattern PATTERN = Pattern.compile("pan\\((?<prefix>\\d+)(?:, (?<length>\\d+))?\\)");
    private String prefix;
    private int length;

    @Override
    protected void init(Matcher matcher) throws TestScriptDefException {
        prefix = matcher.group("prefix");
        // Length counts the prefix and the check digit and defaults to 16, so pan(4111) gives the
        // regex 4111\d{12}; the prefix must be shorter than the length to leave room for the check
        // digit.
        length = matcher.group("length") != null ? Integer.parseInt(matcher.group("length")) : 16;
        if (length < 12 || length > 19 || prefix.length() >= length) {
            throw new TestScriptDefException("A PAN has 12 to 19 digits, prefix included, and a check digit: " + matcher.group());
        }
    }

    @Override
    public String getRegex() {
        return prefix + "\\d{" + (length - prefix.length()) + "}";
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        if (checkDigit(value.substring(0, value.length() - 1)) != value.charAt(value.length() - 1)) {
            throw new AssertionError("PAN '" + value + "' fails the Luhn check");
        }
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        StringBuilder pan = new StringBuilder(prefix);
        while (pan.length() < length - 1) {
            pan.append((char) ('0' + ThreadLocalRandom.current().nextInt(10)));
        }
        return pan.append(checkDigit(pan)).toString();
    }

    private static char checkDigit(CharSequence digits) {
        int sum = 0;
        // The payload's rightmost digit is doubled, as it sits next to the check digit; for
        // 7992739871 the sum is 67, giving check digit 3.
        boolean alternate = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int n = digits.charAt(i) - '0';
            if (alternate) {
                n <<= 1;
                if (n > 9) n -= 9;
            }
            sum += n;
            alternate = !alternate;
        }
        // The outer % 10 turns a sum already divisible by ten into 0 rather than 10.
        return (char) ('0' + (10 - sum % 10) % 10);
    }
}

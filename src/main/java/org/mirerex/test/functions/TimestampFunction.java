/*
 * Stands for the current time as epoch milliseconds: generateValue returns the clock's value, and
 * checkValue accepts any value within NowFunction's window of now.
 */
package org.mirerex.test.functions;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.Function;

@SuppressWarnings("unused")
public class TimestampFunction extends Function {
    public static final Pattern PATTERN = Pattern.compile("timestamp\\(\\)");

    @Override
    protected void init(Matcher matcher) {
    }

    @Override
    public String getRegex() {
        return "\\d{10,}";
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        long now = System.currentTimeMillis();
        long window = NowFunction.getWindow();
        long timestamp = Long.parseLong(value);
        // Both ends are inclusive: with a window of 5000 and now at 1000000, values 995000 to
        // 1005000 pass.
        if (timestamp < now - window || timestamp > now + window) {
            throw new AssertionError("Timestamp " + value + " is not within " + window + " ms of now (" + now + ")");
        }
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        return Long.toString(System.currentTimeMillis());
    }
}

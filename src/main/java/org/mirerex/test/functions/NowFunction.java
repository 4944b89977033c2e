/*
 * Test-script function now('format') that produces or checks a timestamp in a SimpleDateFormat
 * pattern. init validates the pattern and derives from it a regex that matches values of the same
 * shape. checkValue parses a value strictly and accepts it only within the time window around the
 * current time, compared at the precision the pattern keeps. generateValue formats the current
 * time.
 */
package org.mirerex.test.functions;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mirerex.test.Function;
import org.mirerex.test.TestScriptDefException;

@SuppressWarnings("unused")
public class NowFunction extends Function {
    /**
     * The format needs at least one character, and the greedy group runs to the last "')" in the
     * text.
     */
    public static final Pattern PATTERN = Pattern.compile("now\\('(?<format>.+)'\\)");
    private String format;
    private String regex;

    // a checked value may be as old as the longest a script can run
    static long getWindow() {
        // Read in milliseconds from the tests.timeout system property; the default is 120000, i.e.
        // two minutes.
        return Long.getLong("tests.timeout", 2 * 60 * 1000L);
    }

    @Override
    protected void init(Matcher matcher) throws TestScriptDefException {
        format = matcher.group("format");
        try {
            // Built only so that an invalid pattern throws IllegalArgumentException here and is
            // reported as a script definition error.
            new SimpleDateFormat(format);
        } catch (IllegalArgumentException e) {
            throw new TestScriptDefException("Invalid date format: " + format, e);
        }
        regex = toRegex(format);
    }

    @Override
    public String getRegex() {
        return regex;
    }

    @Override
    public void checkValue(String value, Map<String, String> parameterValues) throws Exception {
        SimpleDateFormat dateFormat = newDateFormat();
        ParsePosition position = new ParsePosition(0);
        // This parse overload returns null on failure instead of throwing. The index check rejects
        // trailing text, e.g. "12:30x" for "HH:mm".
        Date date = dateFormat.parse(value, position);
        if (date == null || position.getIndex() != value.length()) {
            throw new AssertionError("Value '" + value + "' does not match date format '" + format + "'");
        }
        long now = System.currentTimeMillis();
        long window = getWindow();
        // compare at the precision of the format; a format without the date may wrap around midnight
        long from = truncate(dateFormat, now - window);
        long to = truncate(dateFormat, now + window);
        long time = date.getTime();
        if (from <= to ? time < from || time > to : time < from && time > to) {
            throw new AssertionError("Value '" + value + "' is not within " + window + " ms of now ('"
                    + dateFormat.format(new Date(now)) + "')");
        }
    }

    @Override
    public String generateValue(Map<String, String> parameterValues) {
        return newDateFormat().format(new Date());
    }

    private SimpleDateFormat newDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        dateFormat.setLenient(false);
        return dateFormat;
    }

    private static long truncate(SimpleDateFormat dateFormat, long time) throws ParseException {
        // Formatting and then reparsing keeps only the fields present in the pattern.
        return dateFormat.parse(dateFormat.format(new Date(time))).getTime();
    }

    /**
     * Scans the pattern once. Quoted text and non-letters accumulate as literal text, which is
     * quoted and flushed before each run of a repeated letter and at the end; each letter run is
     * converted by toRegex(char, int). For example, "'at' HH:mm" gives "\Qat \E\d{2,}\Q:\E\d{2,}".
     * A doubled apostrophe yields one literal apostrophe inside or outside quotes, and an unclosed
     * quote takes the rest of the pattern as literal.
     */
    private static String toRegex(String format) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c == '\'') {
                if (i + 1 < format.length() && format.charAt(i + 1) == '\'') {
                    literal.append('\'');
                    i += 2;
                    continue;
                }
                for (i++; i < format.length(); i++) {
                    if (format.charAt(i) == '\'') {
                        if (i + 1 < format.length() && format.charAt(i + 1) == '\'') {
                            // Inside quotes, the first apostrophe of a doubled pair is skipped and
                            // the second is appended as text.
                            i++;
                        } else {
                            break;
                        }
                    }
                    literal.append(format.charAt(i));
                }
                // Steps past the closing apostrophe.
                i++;
            } else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                int count = 1;
                while (i + count < format.length() && format.charAt(i + count) == c) {
                    count++;
                }
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(toRegex(c, count));
                i += count;
            } else {
                literal.append(c);
                i++;
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }

    /**
     * Text fields (era, day name, am/pm, and months of three or more letters) match letters with
     * an optional trailing dot. Numeric fields match at least count digits, because a longer
     * number is printed in full; a two-letter year is exactly two digits. For example, "yyyy"
     * gives \d{4,}, "yy" gives \d{2} and "MMM" gives \p{L}+\.?. z accepts a zone name or a name
     * with a "+hh:mm" offset, Z accepts "+hhmm", and X accepts "Z", "+hh", "+hhmm" or "+hh:mm".
     * Other letters fall back to digits.
     */
    private static String toRegex(char letter, int count) {
        switch (letter) {
            case 'G':
            case 'E':
            case 'a':
                return "\\p{L}+\\.?";
            case 'M':
            case 'L':
                return count >= 3 ? "\\p{L}+\\.?" : "\\d{" + count + ",}";
            case 'y':
            case 'Y':
                return count == 2 ? "\\d{2}" : "\\d{" + count + ",}";
            case 'z':
                return "\\p{L}+(?:[+-]\\d{2}:\\d{2})?";
            case 'Z':
                return "[+-]\\d{4}";
            case 'X':
                return "(?:Z|[+-]\\d{2}(?::?\\d{2})?)";
            default:
                return "\\d{" + count + ",}";
        }
    }
}

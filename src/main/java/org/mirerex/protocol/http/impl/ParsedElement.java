/*
 * Holds one name/value pair as offsets into a shared byte array, plus static lookup helpers over
 * collections of such pairs. A parser marks the spans with the begin/end/mark setters, where begin
 * is inclusive and end is exclusive. Callers then read the name or value lazily: the bytes are
 * converted on first access and the result is cached. A value may be read as a String or as a
 * long, but once one form is cached, asking for the other throws IllegalStateException. String
 * values can optionally be rejected when, after URL-decoding and lowercasing, they match a markup
 * or script pattern.
 */
package org.mirerex.protocol.http.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.mirerex.util.UnexpectedException;

class ParsedElement {

    /**
     * The pattern is used with matches(), so the whole lowercased, decoded value must fit it. The
     * leading lazy group lets the flagged fragment appear after any prefix.
     */
    private static final Pattern XSS_PATTERN = Pattern.compile("(.*?)((<!--|<(.*?)script|script(.*?)>|(eval|onload)((\\s*)[(])|marquee|expression)(.*?)|<(.*?)(\\s+)(src|href|onclick|onmouse(\\S*)|onfocus)(\\s*)=(.*?)>)");

    /**
     * Shared with the parser and other elements, not copied.
     */
    private byte[] bytes;
    private int nameBegin;
    private int nameEnd;
    private String name;
    /**
     * Chooses equalsIgnoreCase over equals in isNameEquals.
     */
    private boolean ignoreCase;
    /**
     * Turns on the pattern test in getStringValue.
     */
    private boolean checkXss;
    private int valueBegin;
    private int valueEnd;
    /**
     * valueString and valueLong are caches, and at most one of them is ever set.
     */
    private String valueString;
    private Long valueLong;

    ParsedElement(byte[] bytes) {
        // Case-sensitive name matching with no pattern check.
        this(bytes, false, false);
    }

    ParsedElement(byte[] bytes, boolean ignoreCase) {
        this.bytes = bytes;
        this.ignoreCase = ignoreCase;
        this.checkXss = false;
    }

    ParsedElement(byte[] bytes, boolean ignoreCase, boolean checkXss) {
        this.bytes = bytes;
        this.ignoreCase = ignoreCase;
        this.checkXss = checkXss;
    }

    public void beginName(int position) {
        nameBegin = position;
    }

    public void endName(int position) {
        nameEnd = position;
    }

    public void markName(int begin, int end) {
        nameBegin = begin;
        nameEnd = end;
    }

    public void beginValue(int position) {
        valueBegin = position;
    }

    public void endValue(int position) {
        valueEnd = position;
    }

    public void markValue(int begin, int end) {
        valueBegin = begin;
        valueEnd = end;
    }

    public int getValueBegin() {
        return valueBegin;
    }

    public int getValueEnd() {
        return valueEnd;
    }

    public boolean isEmpty() {
        return valueBegin == valueEnd;
    }

    public boolean isNameEquals(String name) {
        return ignoreCase ? getName().equalsIgnoreCase(name) : getName().equals(name);
    }

    public String getName() {
        if (name == null) {
            // This String constructor decodes with the platform default charset. The result is
            // cached for every later comparison.
            name = new String(bytes, nameBegin, nameEnd - nameBegin);
        }
        return name;
    }

    public boolean isValueEquals(String value) {
        // Compares each char against the raw byte, with exact case and no decoding, so "close"
        // does not match the bytes "Close". A length mismatch returns at once.
        if (value.length() != valueEnd - valueBegin) return false;
        for (int i = 0, l = value.length(), v = valueBegin; i < l; i++, v++) {
            if (value.charAt(i) != bytes[v]) {
                return false;
            }
        }
        return true;
    }

    public String getStringValue() {
        if (valueString == null) {
            if (valueLong != null) {
                throw new IllegalStateException("Value already read as Long");
            }

            String rawValue = new String(bytes, valueBegin, valueEnd - valueBegin);

            if (checkXss) {
                // Decoding first means percent-encoded forms such as %3C are tested as the
                // characters they encode. URLDecoder also turns '+' into a space, and it throws
                // IllegalArgumentException on a malformed % escape.
                String unescapeValue = urlDecode(rawValue);
                if (XSS_PATTERN.matcher(unescapeValue.toLowerCase()).matches()) {
                    throw new IllegalArgumentException("Unexpected tag or script. Value: " + name + " = " + rawValue);
                }
            }

            // The value is cached only after it passes the check, so a rejected value throws again
            // on every call.
            valueString = rawValue;
        }

        return valueString;
    }

    public long getLongValue() throws ParseException {
        if (valueLong == null) {
            if (valueString != null) {
                throw new IllegalStateException("Value already read as String");
            }

            // Accepts only ASCII digits, with no sign. "123" gives ((1)*10+2)*10+3 = 123, and an
            // empty span gives 0. Beyond 19 digits the long arithmetic wraps without error. A
            // ParseException leaves nothing cached.
            long value = 0;
            for (int i = valueBegin; i < valueEnd; i++) {
                byte b = bytes[i];
                if (b < '0' || b > '9') {
                    throw new ParseException("Error in HTTP message", i);
                }
                value = value * 10 + (b - '0');
            }

            valueLong = value;
        }

        return valueLong;
    }

    public byte[] getRawValue() {
        // Returns a fresh copy of just the value span.
        return Arrays.copyOfRange(bytes, valueBegin, valueEnd);
    }

    public static String getElement(Collection<ParsedElement> elements, String name) {
        ParsedElement header = ParsedElement.findFirst(elements, name);
        // Returns null when no element has the name.
        return header == null ? null : header.getStringValue();
    }

    public static Long getElementLong(Collection<ParsedElement> elements, String name) throws ParseException {
        ParsedElement header = ParsedElement.findFirst(elements, name);
        return header == null ? null : header.getLongValue();
    }

    public static boolean isElementEquals(Collection<ParsedElement> elements, String name, String value) {
        ParsedElement header = ParsedElement.findFirst(elements, name);
        return header != null && header.isValueEquals(value);
    }

    /**
     * Returns the first match in the collection's iteration order. For a deque filled by
     * HeadersFSM's pushes, that is the last parsed header with that name.
     */
    public static ParsedElement findFirst(Collection<ParsedElement> elements, String name) {
        for (ParsedElement e : elements) {
            if (e.isNameEquals(name)) {
                return e;
            }
        }
        return null;
    }

    public static Collection<ParsedElement> findAll(Collection<ParsedElement> elements, String name) {
        // Collects the matches into a new list, keeping iteration order.
        return elements.stream().filter(e -> e.isNameEquals(name)).collect(Collectors.toList());
    }

    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch only satisfies the checked
            // exception.
            throw new UnexpectedException(e);
        }
    }

    @Override
    public String toString() {
        // Reads straight from the offsets, bypassing the caches and the pattern check.
        return new String(bytes, nameBegin, nameEnd - nameBegin) + "=" + new String(bytes, valueBegin, valueEnd - valueBegin);
    }

}

/*
 * Holds a plain string together with its masked counterpart. As a CharSequence it exposes only the
 * plain text, so the masked version is reached only through getMasked, which the builders and
 * writers in this package check for.
 */
package org.mirerex.protocol.mask;

import java.io.Serializable;

/**
 * Serializable wrapper for plain string & masked version.
 */
public class MaskedString implements CharSequence, Serializable {
    
    private String plain;
    
    private String masked;

    public MaskedString(String plain, String masked) {
        this.plain = plain;
        this.masked = masked;
    }

    public String getPlain() {
        return plain;
    }

    public String getMasked() {
        return masked;
    }

    @Override
    public int length() {
        return plain.length();
    }

    @Override
    public char charAt(int index) {
        return plain.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return plain.subSequence(start, end);
    }
}

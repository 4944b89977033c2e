/*
 * Pairs the plain bytes of a message with a masked copy of it. Built from a MaskedString, it
 * encodes both versions; built from any other CharSequence, both fields refer to one array. length
 * reports the plain side.
 */
package org.mirerex.protocol.mask;

import java.nio.charset.Charset;

public class MaskedBytes {

    private byte[] plain;

    private byte[] masked;
    
    public MaskedBytes(byte[] plain, byte[] masked) {
        if (plain == null || masked == null) {
            throw new NullPointerException();
        }
        this.plain = plain;
        this.masked = masked;
    }
    
    public MaskedBytes(CharSequence charSequence, Charset charset) {
        if (charSequence == null || charset == null) {
            throw new NullPointerException();
        }
        if (charSequence instanceof MaskedString) {
            MaskedString maskedString = (MaskedString) charSequence;
            plain = maskedString.getPlain().getBytes(charset);
            masked = maskedString.getMasked().getBytes(charset);
        } else {
            // With nothing to mask, one encoded array serves as both versions.
            plain = masked = charSequence.toString().getBytes(charset);
        }
    }

    public byte[] getPlain() {
        return plain;
    }
    
    public byte[] getMasked() {
        return masked;
    }
    
    public int length() {
        return plain.length;
    }
}

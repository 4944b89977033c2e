/*
 * A Writer that builds plain and masked text side by side in two StringBuilders, creating the
 * masked one only when something first needs masking. A String is masked when that same instance
 * is a key in the identity map given to the constructor, while char arrays go to both sides
 * unchanged. writeUrlEncoded does the same after URL-encoding, and toCharSequence or
 * toMaskedString read the result back.
 */
package org.mirerex.protocol.mask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;

/**
 * Dual-mode writer allows to write plain & masked strings simultaneously.
 */
public class MaskedStringWriter extends Writer {

    private IdentityHashMap<String,Mask> valueMasks;
    
    private StringBuilder plainBuf = new StringBuilder();
    
    /**
     * This stays null until the first masked write; until then, plainBuf stands for both versions.
     */
    private StringBuilder maskedBuf;
        
    public MaskedStringWriter(IdentityHashMap<String,Mask> valueMasks) {
        this.valueMasks = valueMasks;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (maskedBuf != null) {
            maskedBuf.append(cbuf, off, len);
        }
        plainBuf.append(cbuf, off, len);
    }
    
    @Override
    public void write(String str, int off, int len) {
        // The mask is applied to the whole string and then sliced with the same offsets, which
        // lines up because Mask keeps the length.
        int end = off + len;
        Mask mask = valueMasks.get(str);
        if (mask != null) {
            getMaskedBuf().append(mask.apply(str), off, end);
        } else if (maskedBuf != null) {
            maskedBuf.append(str, off, end);
        }
        plainBuf.append(str, off, end);
    }
    
    /**
     * The mask works on the raw value, and the result is encoded separately from the plain text.
     * Null is ignored, and any CharSequence other than String or MaskedString throws
     * IllegalArgumentException.
     */
    public void writeUrlEncoded(CharSequence seq, Charset charset) {        
        if (seq instanceof String) {
            String str = (String) seq;
            String plainEncoded = urlEncode(str, charset);
            Mask mask = valueMasks.get(str);
            if (mask != null) {                
                getMaskedBuf().append(urlEncode(mask.apply(str), charset));
            } else if (maskedBuf != null) {
                maskedBuf.append(plainEncoded);
            }
            plainBuf.append(plainEncoded);
        } else if (seq instanceof MaskedString) {
            MaskedString ms = (MaskedString) seq;
            getMaskedBuf().append(urlEncode(ms.getMasked(), charset));
            plainBuf.append(urlEncode(ms.getPlain(), charset));
        } else if (seq != null) {
            throw new IllegalArgumentException(seq.getClass().getName());
        }
    }

    /**
     * Both buffers live in memory, so flush and close have nothing to do.
     */
    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }
    
    public int length() {
        return plainBuf.length();
    }
    
    public CharSequence toCharSequence() {
        // Returns a plain String when nothing was masked, and otherwise a MaskedString carrying
        // both versions.
        return maskedBuf == null ? plainBuf.toString() : new MaskedString(plainBuf.toString(), maskedBuf.toString());
    }
    
    public MaskedString toMaskedString() {
        return new MaskedString(plainBuf.toString(), maskedBuf != null ? maskedBuf.toString() : plainBuf.toString());
    }
    
    /**
     * Seeded with the plain text written so far; every caller invokes it before appending the
     * current piece to plainBuf, so the two buffers stay aligned.
     */
    private StringBuilder getMaskedBuf() {
        if (maskedBuf == null) {
            maskedBuf = new StringBuilder(plainBuf.toString());
        }
        return maskedBuf;
    }

    private static String urlEncode(String str, Charset charset) {
        try {
            return str == null ? null : URLEncoder.encode(str, charset.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

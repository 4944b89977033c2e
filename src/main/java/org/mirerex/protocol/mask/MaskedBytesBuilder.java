/*
 * Accumulates a message as bytes in a plain stream and a masked stream, creating the masked stream
 * only once something needs masking. A String is masked when that exact instance is a key in the
 * identity map given to the constructor. MaskedString and MaskedBytes pieces bring their own
 * masked form, and everything else goes to both streams unchanged. toMaskedBytes shares one array
 * while nothing was masked.
 */
package org.mirerex.protocol.mask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;

public class MaskedBytesBuilder {
    private ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
    private ByteArrayOutputStream maskedOut;
    private IdentityHashMap<String, Mask> valueMasks;
    
    public MaskedBytesBuilder(IdentityHashMap<String, Mask> valueMasks) {
        this.valueMasks = valueMasks;
    }
    
    public MaskedBytesBuilder append(CharSequence charSequence) throws IOException {
        // Without a charset, text is encoded as ISO-8859-1.
        return append(charSequence, StandardCharsets.ISO_8859_1);
    }
    
    public MaskedBytesBuilder append(CharSequence charSequence, Charset charset) throws IOException {
        if (charSequence == null) {
            return this;
        }
        if (charSequence instanceof MaskedString) {
            MaskedString maskedString = (MaskedString) charSequence;
            // getMaskedOut runs before the plain write so that its catch-up copy holds only
            // earlier bytes; swapping the two writes would duplicate this piece in the masked
            // output.
            getMaskedOut().write(maskedString.getMasked().getBytes(charset));
            plainOut.write(maskedString.getPlain().getBytes(charset));
        } else if (charSequence instanceof String) {
            String str = (String) charSequence;
            byte[] bytes = str.getBytes(charset);
            Mask mask = getMask(str);            
            if (mask != null) {
                getMaskedOut().write(mask.apply(str).getBytes(charset));
            } else {                
                // Until something is masked, the plain stream alone stands for both versions.
                if (maskedOut != null) {
                    maskedOut.write(bytes);
                }
            }
            plainOut.write(bytes);
        } else {
            byte[] bytes = charSequence.toString().getBytes(charset);            
            if (maskedOut != null) {
                maskedOut.write(bytes);
            }
            plainOut.write(bytes);
        }
        return this;
    }
    
    public MaskedBytesBuilder append(MaskedBytes maskedBytes) throws IOException {
        getMaskedOut().write(maskedBytes.getMasked());
        plainOut.write(maskedBytes.getPlain());
        return this;
    }
    
    public MaskedBytesBuilder append(byte[] bytes) throws IOException {
        if (maskedOut != null) {
            maskedOut.write(bytes);
        }
        plainOut.write(bytes);
        return this;
    }

    public MaskedBytes toMaskedBytes() {
        byte[] plain = plainOut.toByteArray();
        return new MaskedBytes(plain, maskedOut == null ? plain : maskedOut.toByteArray());
    }
    
    /**
     * Created on the first masked write and seeded with everything already in the plain stream, so
     * both streams stay aligned.
     */
    private ByteArrayOutputStream getMaskedOut() throws IOException {
        if (maskedOut == null) {
            maskedOut = new ByteArrayOutputStream();
            plainOut.writeTo(maskedOut);
        }
        return maskedOut;
    }
    
    /**
     * The lookup is by identity, so an equal String that is a different instance finds no mask.
     */
    private Mask getMask(String value) {
        if (valueMasks == null) {
            return null;
        } else {
            return valueMasks.get(value);
        }
    }
}

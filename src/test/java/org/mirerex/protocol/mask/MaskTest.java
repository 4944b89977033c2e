/*
 * Checks Mask.applyAll, which rewrites a byte array by finding each key of a value-mask map and
 * replacing it with that mask's output. One test takes the map from MaskedTextBuilder run over an
 * object with a @Masked byte array. The other uses hand-made maps and a timeout, so masks that
 * hand the value back as it was must still let the call finish.
 */
package org.mirerex.protocol.mask;

import java.util.Collections;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class MaskTest {
    private static class Payment {
        @Masked
        private byte[] pan = "4111111111111111".getBytes();
        private String other = "x";
    }

    private static class HeadTailMask extends Mask {
        public HeadTailMask() {
            super('#', 4, 4);
        }
    }

    @Test
    public void byteArrayFieldIsMaskedInRawBytes() {
        MaskedTextBuilder builder = new MaskedTextBuilder();
        builder.build(new Payment());
        byte[] masked = Mask.applyAll("{\"pan\":\"4111111111111111\"}".getBytes(), builder.getValueMasks());
        // All 16 digits become asterisks, one per byte, so the JSON keeps its length.
        Assert.assertEquals("{\"pan\":\"****************\"}", new String(masked));
    }

    /**
     * The timeout makes an applyAll call that never returns fail the test instead of hanging it.
     */
    @Test(timeout = 5000)
    public void applyAllEndsWhenMaskLeavesValueUnchanged() {
        byte[] bytes = "card 4111 and 4111, pin 123".getBytes();
        Map<String, Mask> unchanged = Collections.singletonMap("4111", Mask.NULL);
        Assert.assertEquals(new String(bytes), new String(Mask.applyAll(bytes, unchanged)));
        Map<String, Mask> tooShort = Collections.singletonMap("123", new HeadTailMask());
        // The three-character value 123 comes out unchanged under this mask, so the text is
        // returned byte for byte.
        Assert.assertEquals(new String(bytes), new String(Mask.applyAll(bytes, tooShort)));
        Map<String, Mask> masked = Collections.singletonMap("4111", new Mask());
        // Both occurrences are replaced, including the one followed by a comma.
        Assert.assertEquals("card **** and ****, pin 123", new String(Mask.applyAll(bytes, masked)));
    }
}

/*
 * Masks a value by replacing every character except a visible head and tail with a masking
 * character, either on a String or in place inside a byte array. applyAll copies a message and
 * masks each occurrence of every given value's bytes with that value's Mask. getValue turns a
 * field value into the String used as a lookup key. NULL is a shared instance whose one-argument
 * string form and byte form leave input untouched.
 */
package org.mirerex.protocol.mask;

import java.util.Arrays;
import java.util.Map;

/**
 * Generic value mask.
 */
public class Mask {
    /**
     * As a subclass with no fields of its own, this shared instance keeps '*' with a head and tail
     * of 0.
     */
    public static final Mask NULL = new NullMask();
    
    /** Masking char. */
    protected char mask;
    
    /** Head length for visible chars. */
    private int head;
    
    /** Tail length for visible chars. */
    private int tail;

    /**
     * With head and tail both 0, every character is replaced by '*'.
     */
    public Mask() {
        this('*', 0, 0);
    }

    protected Mask(char mask, int head, int tail) {
        this.mask = mask;
        this.head = head;
        this.tail = tail;
    }

    /**
     * A String is returned as is, a byte array is decoded with the platform default charset, null
     * gives null, and any other type throws IllegalArgumentException.
     */
    public String getValue(Object value) {
        if (value == null) return null;
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof byte[]) {
            return new String((byte[]) value);
        } else {
            throw new IllegalArgumentException("Unexpected masked field class " + value.getClass().getName());
        }
    }
    
    /**
     * Returns masked value.
     */
    public String apply(String value) {
        return apply(value, mask);
    }
    
    /**
     * Only values longer than head plus tail are masked, and the length is kept: with head 2 and
     * tail 2, "12345678" becomes "12****78", while "1234" is returned unchanged.
     */
    public String apply(String value, char mask) {
        if (value != null && value.length() > head + tail) {
            char [] chars = value.toCharArray();
            Arrays.fill(chars, head, chars.length - tail, mask);
            return new String(chars);
        } else {
            return value;
        }
    }
    
    /**
     * Fills only the range begin+head to end-tail, so with head 1, tail 1, begin 10 and end 14,
     * bytes 11 and 12 change; an empty or reversed range does nothing. The masking char is cast to
     * a single byte.
     */
    public void apply(byte[] bytes, int begin, int end) {
        int fromIndex = begin + head;
        int toIndex = end - tail;
        if (fromIndex < toIndex) {
            Arrays.fill(bytes, fromIndex, toIndex, (byte) mask);
        }
    }
    
    /**
     * Returns masked message.
     */
    public static byte[] applyAll(byte[] bytes, Map<String,Mask> valueMasks) {
        byte[] result = Arrays.copyOf(bytes, bytes.length);
                
        for (Map.Entry<String,Mask> entry : valueMasks.entrySet()) {
            // Keys are encoded with the platform default charset, so the message must use a
            // matching encoding for any match to be found.
            byte[] value = entry.getKey().getBytes();
            if (value.length == 0) {
                // an empty value is found at every position and can't be masked
                continue;
            }
            Mask mask = entry.getValue();
            // scan forward: a mask may leave the value as it was
            for (int offset = 0; offset <= result.length - value.length; offset++) {
                if (Arrays.equals(result, offset, offset + value.length, value, 0, value.length)) {
                    mask.apply(result, offset, offset + value.length);
                    // Together with the loop increment, scanning resumes right after the match, so
                    // overlapping occurrences are not masked twice.
                    offset += value.length - 1;
                }
            }
        }
        
        return result;
    }
    
    private static class NullMask extends Mask {
        @Override
        public String apply(String value) {
            return value;
        }

        @Override
        public void apply(byte[] bytes, int begin, int end) {
        }
    }
}

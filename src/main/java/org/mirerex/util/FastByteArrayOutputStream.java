/*
 * Collects written bytes in one growing array borrowed from the cache, handing each replaced array
 * back as it grows; size marks how many leading bytes are valid.
 */
package org.mirerex.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.tukaani.xz.ArrayCache;

/**
 * Unsynchronized byte array stream whose buffers come from an xz {@link ArrayCache}; data stays readable after close()
 */
public class FastByteArrayOutputStream extends OutputStream {
    private final ArrayCache cache;
    private byte[] buffer;
    private int size;

    public FastByteArrayOutputStream(int initialSize, ArrayCache cache) {
        this.cache = cache;
        this.buffer = cache.getByteArray(Math.max(initialSize, 16), false);
    }

    @Override
    public void write(int b) {
        ensureCapacity(size + 1);
        buffer[size++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureCapacity(size + len);
        System.arraycopy(b, off, buffer, size, len);
        size += len;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > buffer.length) {
            // Grows to the larger of the need and double the length: a full 16-byte buffer taking
            // 40 more bytes moves to 56.
            byte[] grown = cache.getByteArray(Math.max(capacity, buffer.length * 2), false);
            System.arraycopy(buffer, 0, grown, 0, size);
            cache.putArray(buffer);
            buffer = grown;
        }
    }

    public int size() {
        return size;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    public byte[] toByteArrayUnsafe() {
        // Returns the internal array itself when it is exactly full, so the caller then shares it
        // with the stream.
        return size == buffer.length ? buffer : toByteArray();
    }

    public InputStream getInputStream() {
        // Reads the internal array directly, without a copy.
        return new ByteArrayInputStream(buffer, 0, size);
    }
}

/*
 * Wraps a stream and runs a callback before any read that may block, which it judges by
 * available() reporting fewer bytes than requested.
 */
package org.mirerex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

public class BBRInputStream extends FilterInputStream {

    private Runnable beforeBlockingRead;

    public BBRInputStream(InputStream in, Runnable beforeBlockingRead) {
        super(in);
        this.beforeBlockingRead = beforeBlockingRead;
    }

    @Override
    public int read() throws IOException {
        if (available() < 1) {
            beforeBlockingRead.run();
        }
        return super.read();
    }

    @Override
    public int read(@Nonnull byte[] b, int off, int len) throws IOException {
        // A request for 10 bytes with 4 available triggers the callback even though the read may
        // return those 4 at once.
        if (available() < len) {
            beforeBlockingRead.run();
        }
        return super.read(b, off, len);
    }

}

/*
 * Wraps another stream and spends a byte budget set at construction. Each read and skip takes from
 * the budget, and reads return end of stream once it is spent. available reports the budget, not
 * the wrapped stream's count.
 */
package com.quanoria.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of another stream; available is what is left of them.
 */
public final class BoundedInputStream extends FilterInputStream {

    private long remaining;

    public BoundedInputStream(InputStream in, long limit) {
        super(in);
        this.remaining = limit;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // The min is taken in long before the int cast, so the request never exceeds len or the
        // budget: with remaining 10 and len 4096, only 10 bytes are asked for.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() {
        return (int) remaining;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}

package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a fixed byte array; writing past its end throws an IOException.
 */
public final class ByteArrayOutputStream extends OutputStream {

    private final byte[] data;
    private int          written = 0;

    public ByteArrayOutputStream(byte[] data) {
        this.data = data;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (written + len > data.length) {
            throw new IOException("Buffer full: " + data.length + " bytes");
        }
        System.arraycopy(b, off, data, written, len);
        written += len;
    }

    /** Number of bytes written so far. */
    public int getWritten() {
        return written;
    }
}

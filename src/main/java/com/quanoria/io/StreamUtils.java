/*
 * Reads and writes big-endian integers of three and four bytes, the 32-bit form being one high
 * byte followed by the 24-bit form. A read that meets end of stream throws EOFException instead of
 * returning -1.
 */
package com.quanoria.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian integers of 24 and 32 bits.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static int readInt24(InputStream in) throws IOException {
        // Java evaluates the operands left to right, so the first byte read is the high one: 0x01,
        // 0x02, 0x03 gives 0x010203, or 66051.
        return (readByte(in) << 16) + (readByte(in) << 8) + readByte(in);
    }

    public static int readInt32(InputStream in) throws IOException {
        return (readByte(in) << 24) + readInt24(in);
    }

    public static void writeInt24(OutputStream out, int value) throws IOException {
        // write keeps only the low eight bits of its int, so the shift alone picks each byte.
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    public static void writeInt32(OutputStream out, int value) throws IOException {
        out.write(value >> 24);
        writeInt24(out, value);
    }
}

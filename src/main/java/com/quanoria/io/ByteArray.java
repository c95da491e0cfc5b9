package com.quanoria.io;

/**
 * A slice of a byte array: length bytes of array starting at offset.
 */
public final class ByteArray {

    public final byte[] array;
    public final int    offset;
    public final int    length;

    public ByteArray(int size) {
        this(new byte[size], 0, size);
    }

    public ByteArray(byte[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }
}

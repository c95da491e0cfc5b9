package com.quanoria.io;

/**
 * Reads the bytes of a ByteArray; getArray gives the slice it was made from.
 */
public final class ByteArrayInputStream extends java.io.ByteArrayInputStream {

    private final ByteArray array;

    public ByteArrayInputStream(ByteArray array) {
        super(array.array, array.offset, array.length);
        this.array = array;
    }

    public ByteArray getArray() {
        return array;
    }
}

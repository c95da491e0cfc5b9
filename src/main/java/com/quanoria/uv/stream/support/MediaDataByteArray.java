/*
 * Backs MediaData with a ByteArray slice, so size, read, write and tag all measure from the
 * slice's offset rather than from the start of the shared array.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media data held in a byte array.
 */
public final class MediaDataByteArray extends MediaData {

    public final ByteArray payload;

    public MediaDataByteArray(int rtime, ByteArray payload) {
        super(rtime);
        this.payload = payload;
    }

    public MediaDataByteArray(int rtime, long timestamp, ByteArray payload) {
        super(rtime, timestamp);
        this.payload = payload;
    }

    @Override
    public int size() {
        return payload.length;
    }

    @Override
    public InputStream read() {
        return new ByteArrayInputStream(payload);
    }

    @Override
    public void write(OutputStream out, int offset, int length) throws IOException {
        // offset is relative to the slice: with a payload offset of 10, write(out, 2, 5) copies
        // array bytes 12 to 16.
        out.write(payload.array, payload.offset + offset, length);
    }

    @Override
    public int tag() {
        // Masked to read the byte unsigned, so 0xAF gives 175, not -81; the payload must hold at
        // least one byte.
        return payload.array[payload.offset] & 0xff;
    }
}

package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One audio or video frame in FLV tag form. rtime is the time since the previous frame of its
 * track in ms; a frame made with a timestamp also has an absolute time.
 */
public abstract class MediaData {

    public int     rtime;
    public long    timestamp;
    private final boolean absoluteTimestamp;

    protected MediaData(int rtime) {
        this.rtime = rtime;
        this.absoluteTimestamp = false;
    }

    protected MediaData(int rtime, long timestamp) {
        this.rtime = rtime;
        this.timestamp = timestamp;
        this.absoluteTimestamp = true;
    }

    public boolean hasAbsoluteTimestamp() {
        return absoluteTimestamp;
    }

    /** Size in bytes. */
    public abstract int size();

    /** The bytes, from the first. */
    public abstract InputStream read() throws IOException;

    public abstract void write(OutputStream out, int offset, int length) throws IOException;

    /** The first byte, the FLV tag's codec byte. */
    public abstract int tag();
}

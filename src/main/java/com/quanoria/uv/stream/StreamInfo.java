/*
 * Mutable per-track counters for start time, duration, frame count and byte count, which
 * MediaStreamInfo.processMediaData advances in place.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

public final class StreamInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** Start timestamp */
    public long               timestamp;
    /** Duration of processed stream */
    public long               duration;
    /** Number of processed frames */
    public long               frames;
    /** Number of processed bytes */
    public long               size;

    public StreamInfo() {

    }

    public StreamInfo(long timestamp, long duration, long frames, long size) {
        this.timestamp = timestamp;
        this.duration = duration;
        this.frames = frames;
        this.size = size;
    }

    /**
     * Copies duration, frames and size from si but takes the given start time.
     */
    public StreamInfo(long timestamp, StreamInfo si) {
        this.timestamp = timestamp;
        this.duration = si.duration;
        this.frames = si.frames;
        this.size = si.size;
    }

    @Override
    public Object clone() {
        // Returns a new instance with the same four values; all fields are primitives, so nothing
        // is shared.
        return new StreamInfo(timestamp, duration, frames, size);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        final boolean equal;
        if (obj == null) {
            equal = false;
        }
        else if (obj == this) {
            equal = true;
        }
        else if (!(obj instanceof StreamInfo)) {
            equal = false;
        }
        else {
            final StreamInfo si = (StreamInfo) obj;
            equal = timestamp == si.timestamp && duration == si.duration && frames == si.frames
                    && size == si.size;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Only the start time, truncated to int, is hashed; equal objects always have equal
        // timestamps.
        return (int) timestamp;
    }

    @Override
    public String toString() {
        return "StreamInfo [" + timestamp + ", " + duration + ", " + frames + ", " + size + "]";
    }
}

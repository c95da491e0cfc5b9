/*
 * Holds separate audio, video and data StreamInfo counters plus a start time, and provides the
 * static rules that advance those counters frame by frame. processMediaData turns a frame's rtime
 * or absolute timestamp into a millisecond delta and a running duration, which FlvVideo writes
 * back into each frame.
 */
package com.quanoria.uv.stream;

import java.io.Serializable;

public final class MediaStreamInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static int calculateBitrate(long milliseconds, StreamInfo oldInfo, StreamInfo newInfo) {
        // Bytes per second of size growth: 50000 bytes over 2000 ms gives 25000, and zero
        // milliseconds gives 0.
        return milliseconds == 0 ? 0 : (int) (((newInfo.size - oldInfo.size) * 1000) / milliseconds);
    }

    public static int processMediaData(StreamInfo stream, MediaData media) {
        final int duration;
        // Empty frames are counted and pass their rtime through without touching duration or size.
        if (media.size() == 0) {
            stream.frames++;
            duration = media.rtime;
        }
        else {
            // The first non-empty frame starts the clock at wall-clock time and is forced to a
            // delta of 0.
            if (stream.frames == 0) {
                stream.timestamp = System.currentTimeMillis();
                stream.duration = 0;
                duration = 0;
                media.rtime = duration;
            }
            else if (media.hasAbsoluteTimestamp()) {
                duration = (int) (media.timestamp - stream.duration);
                stream.duration = media.timestamp;
            }
            else if (media.rtime < 0) {
                duration = 0;
                stream.duration += media.rtime;
            }
            else if (media.rtime > 5000) {
                duration = (int) (media.rtime - stream.duration);
                stream.duration = media.rtime;
            }
            else {
                duration = media.rtime;
                stream.duration += media.rtime;
            }
            stream.frames++;
            stream.size += media.size();
        }
        return duration;
    }

    /**
     * Simpler variant: the first call starts the clock, and later calls set the duration directly
     * to the given timestamp.
     */
    public static void processMediaData(StreamInfo stream, long timestamp, int size) {
        if (stream.frames == 0) {
            stream.timestamp = System.currentTimeMillis();
            stream.duration = 0;
        }
        else {
            stream.duration = timestamp;
        }
        stream.frames++;
        stream.size += size;
    }

    public final long       stimestamp;
    public final StreamInfo audio;
    public final StreamInfo video;
    public final StreamInfo data;

    // --------------------------------------------------------------------------------------------

    public MediaStreamInfo() {
        this(0);
    }

    public MediaStreamInfo(long stimestamp) {
        this.stimestamp = stimestamp;
        audio = new StreamInfo();
        video = new StreamInfo();
        data = new StreamInfo();
    }

    public MediaStreamInfo(long timestamp, StreamInfo audio, StreamInfo video, StreamInfo data) {
        this.stimestamp = timestamp;
        // Each StreamInfo is cloned, so clone() returns counters independent of the original's.
        this.audio = (StreamInfo) audio.clone();
        this.video = (StreamInfo) video.clone();
        this.data = (StreamInfo) data.clone();
    }

    @Override
    public Object clone() {
        return new MediaStreamInfo(stimestamp, audio, video, data);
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
        else if (!(obj instanceof MediaStreamInfo)) {
            equal = false;
        }
        else {
            final MediaStreamInfo oi = (MediaStreamInfo) obj;
            equal = stimestamp == oi.stimestamp && audio.equals(oi.audio) && video.equals(oi.video)
                    && data.equals(oi.data);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Only stimestamp is hashed; objects that are equal under equals share it.
        return (int) stimestamp;
    }

    @Override
    public String toString() {
        return "MediaStreamInfo [" + stimestamp + ", " + audio + ", " + video + ", " + data + "]";
    }
}

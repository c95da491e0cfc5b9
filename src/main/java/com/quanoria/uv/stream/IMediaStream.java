package com.quanoria.uv.stream;

/**
 * A source of media that hands its data to a listener, a piece per retrieve call.
 */
public interface IMediaStream {

    /** Hands the next piece to the listener; false once there is nothing more. */
    boolean retrieve(IListener listener);

    void release();

    public interface IListener {

        void onAudioData(MediaData data);

        void onVideoData(MediaData data);

        void onNotify(Object value);

        /** The stream ended; timestamp is that of its last data. */
        void onEnd(long timestamp);

        void onException(long timestamp, Exception e);
    }
}

package com.quanoria.uv.client.video;

import com.quanoria.uv.stream.MediaData;

/**
 * Receives the media of a video: audio and video frames, chunks of FLV tags, and script data.
 */
public abstract class AbstractVideo {

    public abstract void onAudioData(MediaData audioData);

    public abstract void onVideoData(MediaData videoData);

    /** A run of whole FLV tags, each with its previous-tag-size trailer. */
    public abstract void onFlvData(MediaData flvData);

    public abstract void onMetaData(Object value);

    public abstract void onCuePoint(Object value);

    public abstract void onSetDataFrame(String name, Object value);
}

package com.quanoria.uv.stream;

/**
 * Takes the audio, video and notifies of a media stream; release ends the stream.
 */
public interface IMediaStreamAcceptor {

    void onAudioData(MediaData data);

    void onVideoData(MediaData data);

    void onNotify(Object value);

    void release();
}

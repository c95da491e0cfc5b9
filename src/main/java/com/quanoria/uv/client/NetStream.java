package com.quanoria.uv.client;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayOutputStream;

/**
 * A stream on a NetConnection that publishes the audio attached to it. Like the connection's
 * calls, its own run in order on the connection's thread.
 */
public class NetStream {

    private final NetConnection connection;
    private IMediaStream        audio;
    private int                 streamId;
    private long                timestamp = 0;
    /** Set on the connection's thread once close has run; audio queued after it is not sent. */
    private boolean             closed    = false;

    public NetStream(final NetConnection connection) {
        this.connection = connection;
        connection.execute(() -> streamId = ((Number) connection.call(0, "createStream", (Object) null).get(3)).intValue());
    }

    /** The source of the audio to publish: a stream of FLV audio tag bodies. */
    public void attachAudio(IMediaStream audio) {
        this.audio = audio;
    }

    /**
     * Publishes under the given name ("live", "record" or "append" as type), then sends the attached
     * audio until its source ends.
     */
    public void publish(final String name, final String type) {
        connection.execute(() -> connection.call(streamId, "publish", null, name, type));
        final IMediaStream source = audio;
        if (source != null) {
            new Thread(() -> {
                IMediaStream.IListener sender = new Sender();
                while (source.retrieve(sender)) {
                }
            }, "publish-" + name).start();
        }
    }

    /** Ends the stream on the server. */
    public void close() {
        connection.execute(() -> {
            closed = true;
            connection.notify(0, "deleteStream", null, (double) streamId);
        });
    }

    private final class Sender implements IMediaStream.IListener {

        @Override
        public void onAudioData(MediaData data) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream(data.size());
                data.write(body, 0, data.size());
                final byte[] bytes = body.toByteArray();
                final long time = timestamp += data.rtime;
                connection.execute(() -> {
                    if (!closed) {
                        connection.send(NetConnection.TYPE_AUDIO, streamId, time, bytes);
                    }
                });
            }
            catch (Exception e) {
                onException(timestamp, e);
            }
        }

        @Override
        public void onVideoData(MediaData data) {
        }

        @Override
        public void onNotify(Object value) {
        }

        @Override
        public void onEnd(long timestamp) {
        }

        @Override
        public void onException(long timestamp, Exception e) {
            e.printStackTrace();
        }
    }
}

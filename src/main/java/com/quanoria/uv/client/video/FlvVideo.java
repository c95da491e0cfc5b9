/*
 * Turns incoming FLV buffers, audio and video frames, and script notifications into per-track
 * timing, then forwards them to an IMediaStreamAcceptor. The acceptor is either supplied by the
 * caller or is a FlvFileRecorder wrapped in an ExecutorMediaStreamAcceptor. onFlvData parses the
 * tags in a buffer and sends each track's first tag through onAudioData or onVideoData; later tags
 * go straight to handleAudio or handleVideo. The timestamp and drift fields are shared between the
 * two tracks' paths, so the order in which frames arrive changes the deltas produced. handleAudio
 * and handleVideo fold each delta into the shared MediaStreamInfo before the acceptor sees the
 * frame.
 */
package com.quanoria.uv.client.video;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.core.message.NotifyMessage;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaStreamInfo;
import com.quanoria.uv.stream.acceptor.ExecutorMediaStreamAcceptor;
import com.quanoria.uv.stream.recorder.FlvFileRecorder;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

public final class FlvVideo extends AbstractVideo {

    /**
     * Cleared by the first video frame whose rtime is positive; until then videoBeforeAudio keeps
     * its initial false.
     */
    private boolean                  awaitingFirstVideo = true;
    /**
     * True when that first video frame's rtime is below firstAudioRtime; only then are drift
     * values added into relative deltas.
     */
    private boolean                  videoBeforeAudio   = false;
    /**
     * Tag timestamps of the first audio and first video tag seen by onFlvData, -1 until then; each
     * offsets the other track's first tag.
     */
    private long                     firstAudioTime     = -1;
    private long                     firstVideoTime     = -1;
    /**
     * Last timestamp per track, set both by onFlvData and by the onAudioData/onVideoData paths;
     * later tags in onFlvData subtract it to get their delta.
     */
    private long                     audioTimestamp     = 0;
    private long                     videoTimestamp     = 0;
    /**
     * Each track's drift collects the relative rtime of the other track's frames since its own
     * last frame, and is zeroed when its own frame is processed.
     */
    private int                      audioDrift         = 0;
    private int                      videoDrift         = 0;
    /**
     * rtime of the first audio frame with a nonzero rtime; it stays 0 while only zero rtimes
     * arrive.
     */
    private int                      firstAudioRtime    = 0;

    private final IMediaStreamAcceptor acceptor;
    private final MediaStreamInfo      streamInfo;

    public FlvVideo(IMediaStreamAcceptor acceptor) {
        this(acceptor, new MediaStreamInfo());
    }

    public FlvVideo(IMediaStreamAcceptor acceptor, MediaStreamInfo streamInfo) {
        this.acceptor = acceptor;
        this.streamInfo = streamInfo;
    }

    public FlvVideo(String recordingLocation) throws Exception {
        this(recordingLocation, true);
    }

    public FlvVideo(String recordingLocation, int bufferSize) throws Exception {
        this(recordingLocation, bufferSize, true);
    }

    public FlvVideo(String recordingLocation, int bufferSize, boolean synchronous) throws Exception {
        // In synchronous mode no executor is created and false is passed; otherwise a new
        // single-thread executor and true are passed.
        this(new ExecutorMediaStreamAcceptor(new FlvFileRecorder(recordingLocation, false, bufferSize), synchronous ? null : Executors.newSingleThreadExecutor(), !synchronous));
    }

    public FlvVideo(String recordingLocation, boolean synchronous) throws Exception {
        // -1 is passed as the buffer size when none is given.
        this(recordingLocation, -1, synchronous);
    }

    // --------------------------------------------------------------------------------------------

    private void dispatchNotify(NotifyMessage notify) {
        // Script notifications count as frames of the data track; that track's duration and size
        // are left untouched.
        streamInfo.data.frames++;
        acceptor.onNotify(notify);
    }

    /**
     * Sends audio data to observer.
     * 
     * @param audioData
     *          The audio data to send
     */
    private void handleAudio(MediaData audioData) {
        // processMediaData returns the frame's delta and advances the audio duration, which
        // becomes the frame's timestamp, so the acceptor sees both the gap and the running
        // position.
        audioData.rtime = MediaStreamInfo.processMediaData(streamInfo.audio, audioData);
        audioData.timestamp = streamInfo.audio.duration;

        acceptor.onAudioData(audioData);
    }

    /**
     * Sends video data to observer.
     * 
     * @param videoData
     *          The video data to send
     */
    private void handleVideo(MediaData videoData) {
        // Same bookkeeping on the video track: rtime becomes the delta, timestamp the running
        // video duration.
        videoData.rtime = MediaStreamInfo.processMediaData(streamInfo.video, videoData);
        videoData.timestamp = streamInfo.video.duration;

        acceptor.onVideoData(videoData);
    }

    @Override
    public void onAudioData(MediaData audioData) {
        // A zero rtime leaves the field unset, so a later frame can still fill it.
        if (firstAudioRtime == 0) {
            firstAudioRtime = audioData.rtime;
        }

        if (audioData.hasAbsoluteTimestamp()) {
            // With an absolute timestamp the delta is rtime minus the last audio time, and
            // videoDrift becomes the gap between that timestamp and the audio duration already
            // counted.
            int deltaTime = (int) (audioData.rtime - audioTimestamp);
            audioTimestamp = audioData.timestamp;
            audioDrift = 0; // reset
            videoDrift = (int) (audioTimestamp - streamInfo.audio.duration);
            audioData.rtime = deltaTime;
        }
        else {
            // Example: with videoBeforeAudio set and two 40 ms video frames since the last audio
            // frame, audioDrift is 80, so an audio rtime of 20 yields a delta of 100 and
            // audioTimestamp advances by 100.
            int deltaTime = audioData.rtime + (videoBeforeAudio ? audioDrift : 0);
            audioTimestamp += deltaTime;
            audioDrift = 0; // reset
            videoDrift += audioData.rtime;
            audioData.rtime = deltaTime;
        }

        handleAudio(audioData);
    }

    @Override
    public void onCuePoint(Object value) {
        dispatchNotify(new NotifyMessage("onCuePoint", value, null));
    }

    /** Splits the FLV tags into audio and video data. */
    @Override
    public void onFlvData(MediaData flvData) {
        try {
            InputStream in = flvData.read();

            // flvData.rtime is the base for each track's first tag; later tags use tag-to-tag
            // differences.
            int absoluteTimestamp = flvData.rtime; // base time for first tag

            final ByteArray stream;
            // A ByteArrayInputStream is used directly; any other stream is copied in full
            // (flvData.size() bytes) and rewrapped, so payloads can be sliced from one array.
            if (in instanceof ByteArrayInputStream) {
                stream = ((ByteArrayInputStream) in).getArray();
            }
            else {
                stream = new ByteArray(flvData.size());
                new DataInputStream(in).readFully(stream.array);
                in = new ByteArrayInputStream(stream);
            }

            int offset = stream.offset;
            while (in.available() > 0) {
                int type = in.read();
                int size = StreamUtils.readInt24(in);
                // The timestamp is 24 low bits plus an extended high byte: low 256 with extended 1
                // gives 256 + 16777216 = 16777472.
                long timestamp = StreamUtils.readInt24(in) + ((long) in.read() << 24);
                StreamUtils.readInt24(in); // stream id

                // Advance past the 11-byte tag header so that offset points at the payload.
                offset += 11;

                // A tag whose declared size runs past the remaining input or past the array ends
                // parsing, and that tag is not sent.
                if (size > in.available() || offset + size > stream.array.length) {
                    break;
                }

                // The payload shares stream.array rather than copying it.
                ByteArray tag = new ByteArray(stream.array, offset, size);

                switch (type) {
                    case Flv.Tag.TYPE_AUDIO:
                        if (firstAudioTime < 0) {
                            if (firstVideoTime < 0) {
                                onAudioData(new MediaDataByteArray(absoluteTimestamp, tag));
                            }
                            else {
                                // When video came first, audio is placed at the base plus its
                                // distance from the first video tag: first video at 1000, first
                                // audio at 1040 and base 5000 give 5040.
                                int rtime = (int) (timestamp - firstVideoTime);
                                onAudioData(new MediaDataByteArray(absoluteTimestamp + rtime, tag));
                            }
                            firstAudioTime = timestamp;
                        }
                        else {
                            // Later tags bypass the drift logic: timestamps 1040 then 1063 yield a
                            // 23 ms delta.
                            handleAudio(new MediaDataByteArray((int) (timestamp - audioTimestamp), tag));
                        }
                        audioTimestamp = timestamp;
                        break;
                    case Flv.Tag.TYPE_VIDEO:
                        if (firstVideoTime < 0) {
                            if (firstAudioTime < 0) {
                                onVideoData(new MediaDataByteArray(absoluteTimestamp, tag));
                            }
                            else {
                                int rtime = (int) (timestamp - firstAudioTime);
                                onVideoData(new MediaDataByteArray(absoluteTimestamp + rtime, tag));
                            }
                            firstVideoTime = timestamp;
                        }
                        else {
                            handleVideo(new MediaDataByteArray((int) (timestamp - videoTimestamp), tag));
                        }
                        videoTimestamp = timestamp;
                        break;
                    // Data and any other tag types are skipped.
                    default:
                        break;
                }
                // Skip the payload plus the 4-byte previous-tag-size field to reach the next tag
                // header.
                offset += size + 4; // previous tag size

                in.skip(size + 4); // previous tag size
            }

        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Drift is cleared after each buffer, so it never carries into the next call.
        audioDrift = 0;
        videoDrift = 0;
    }

    @Override
    public void onMetaData(Object value) {
        dispatchNotify(new NotifyMessage("onMetaData", value, null));
    }

    @Override
    public void onSetDataFrame(String name, Object value) {
        dispatchNotify(new NotifyMessage(name, value, null));
    }

    @Override
    public void onVideoData(MediaData videoData) {
        // Decided once, on the first video frame with a positive rtime; if no audio has set
        // firstAudioRtime it is 0 and videoBeforeAudio stays false.
        if (awaitingFirstVideo && videoData.rtime > 0) {
            videoBeforeAudio = videoData.rtime < firstAudioRtime;
            awaitingFirstVideo = false;
        }

        if (videoData.hasAbsoluteTimestamp()) {
            // Mirrors onAudioData: an absolute frame sets audioDrift to the gap between its
            // timestamp and the video duration, and a relative frame adds its rtime to audioDrift.
            int deltaTime = (int) (videoData.rtime - videoTimestamp);
            videoTimestamp = videoData.timestamp;
            audioDrift = (int) (videoTimestamp - streamInfo.video.duration);
            videoDrift = 0; // reset
            videoData.rtime = deltaTime;
        }
        else {
            int deltaTime = videoData.rtime + (videoBeforeAudio ? videoDrift : 0);
            videoTimestamp += deltaTime;
            audioDrift += videoData.rtime;
            videoDrift = 0; // reset
            videoData.rtime = deltaTime;
        }

        handleVideo(videoData);
    }
    
    public void release() {
        acceptor.release();
    }
}

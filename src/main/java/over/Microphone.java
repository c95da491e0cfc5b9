package over;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.IOException;

import ro.ui.pttdroid.codecs.Speex;

/**
 * The device microphone as a media stream: 16 kHz mono 16-bit sound, each 20 ms frame encoded
 * with Speex and handed on as the body of an FLV Speex audio tag. retrieve blocks for a frame and
 * ends once the microphone is stopped.
 */
public class Microphone implements IMediaStream {

    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME       = 320; // samples in 20 ms
    private static final int FLV_SPEEX   = 0xB2; // Speex, 16-bit, mono

    private final AudioRecord record;
    private int               rtime;

    public Microphone() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, FRAME * 2 * 4));
    }

    public void start() {
        rtime = 0;
        record.startRecording();
    }

    public void stop() {
        record.stop();
    }

    @Override
    public boolean retrieve(IListener listener) {
        short[] pcm = new short[FRAME];
        for (int n = 0; n < FRAME;) {
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
            int read = record.read(pcm, n, FRAME - n);
            if (read < 0) {
                listener.onException(0, new IOException("AudioRecord.read gave " + read));
                return false;
            }
            n += read;
        }
        byte[] encoded = new byte[FRAME];
        int size = Speex.encode(pcm, encoded);
        ByteArray body = new ByteArray(size + 1);
        body.array[0] = (byte) FLV_SPEEX;
        System.arraycopy(encoded, 0, body.array, 1, size);
        listener.onAudioData(new MediaDataByteArray(rtime, body));
        rtime = 20;
        return true;
    }

    @Override
    public void release() {
        record.release();
    }
}

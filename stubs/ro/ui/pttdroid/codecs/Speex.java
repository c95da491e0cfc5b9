package ro.ui.pttdroid.codecs;

import org.xiph.speex.SpeexEncoder;

/**
 * Stand-in for the native Speex codec wrapper: it hands on to JSpeex (Debian's libjspeex-java),
 * wideband, 16 kHz mono, 320 samples a frame.
 */
public final class Speex {

    private static SpeexEncoder encoder;

    private Speex() {
    }

    public static synchronized void open(int quality) {
        encoder = new SpeexEncoder();
        encoder.init(1, quality, 16000, 1);
    }

    /** Encodes one frame of samples into encoded; returns the encoded size. */
    public static synchronized int encode(short[] samples, byte[] encoded) {
        encoder.processData(samples, 0, samples.length);
        return encoder.getProcessedData(encoded, 0);
    }

    public static synchronized void close() {
        encoder = null;
    }
}

/*
 * A Robolectric test that publishes a fake microphone tone as a live stream and checks what nginx
 * recorded of it. speakTone installs a sine-wave source for the shadowed AudioRecord. The test
 * then deletes any old recording, opens Speex, runs ExVoicePublisher.main, starts the microphone,
 * publishes on a new NetStream, speaks for a second and closes. recorded polls nginx's record file
 * and error log until the closed stream holds enough Speex tags, and returns its tags for the
 * assertion.
 */
package over;

import static org.junit.Assert.assertEquals;

import com.quanoria.uv.MediaLibraryTest;
import com.quanoria.uv.client.NetStream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import ro.ui.pttdroid.codecs.Speex;

@RunWith(RobolectricTestRunner.class)
public class ExVoicePublisherTest {

    /** Sound for the microphone: a tone, at the pace a device records it (16 samples a ms). */
    public static void speakTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter outlives each read, so the sine continues across buffers without
            // a phase jump.
            int sample = 0;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size/16 ms, for example 20 ms for 320 samples; reads under 16 samples
                    // do not sleep.
                    Thread.sleep(size / 16);
                }
                catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // A 440 Hz sine at 16000 samples a second, so about 36.4 samples a cycle, with
                    // peak 8000.
                    audio[offset + i] = (short) (8000 * Math.sin(sample++ * 2 * Math.PI * 440 / 16000));
                }
                return size;
            }
        });
    }

    /**
     * The FLV tags nginx recorded for a stream, once they hold at least the given Speex tags and
     * nginx has seen the stream deleted after its last publish.
     */
    public static List<String> recorded(String name, int speexTags) throws Exception {
        File file = new File("target/nginx/record/" + name + ".flv");
        Path log = Paths.get("target/nginx/error.log");
        // Up to 100 tries, 100 ms apart, about 10 s; the sleep runs after each failed try.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            String text = new String(Files.readAllBytes(log));
            // More than 13 bytes, the FLV header plus the first previous-tag size, means at least
            // one tag was written. deleteStream only counts if it comes after this name's last
            // publish line.
            if (file.length() > 13 && text.indexOf("deleteStream", text.lastIndexOf("publish: name='" + name + "'")) > 0) {
                List<String> tags = MediaLibraryTest.readBack(file);
                // Tags ending in ":178" are counted as the Speex tags.
                if (tags.stream().filter(tag -> tag.endsWith(":178")).count() >= speexTags) {
                    return tags;
                }
            }
        }
        throw new AssertionError("nginx recorded no closed stream of " + speexTags + " Speex tags in " + file);
    }

    @Test
    public void publishesMicrophoneAsSpeexLiveStream() throws Exception {
        // Removes the last run's file so its length and tags cannot satisfy recorded.
        new File("target/nginx/record/bob.flv").delete();
        speakTone();
        Speex.open(2);
        ExVoicePublisher.main("alice");
        ExVoicePublisher.microphone.start();
        // Uses the connection that main left in ExVoicePublisher.connection.
        ExVoicePublisher.stream = new NetStream(ExVoicePublisher.connection);
        ExVoicePublisher.stream.attachAudio(ExVoicePublisher.microphone);
        ExVoicePublisher.stream.publish("bob", "live");
        // About one second of tone, while recorded asks for at least 20 Speex tags.
        Thread.sleep(1000);
        ExVoicePublisher.microphone.stop();
        // Closing the stream lets nginx log the deleteStream that recorded waits for.
        ExVoicePublisher.stream.close();
        assertEquals("A0+0:178", recorded("bob", 20).get(0));
    }
}

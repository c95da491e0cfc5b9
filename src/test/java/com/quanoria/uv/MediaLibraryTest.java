/*
 * Tests the FLV, AMF and stream classes by writing data, reading it back and comparing the result
 * with text. The FLV test calls header, tag and script-data I/O directly. The AMF and StreamInfo
 * tests check decoding and time steps on their own. The recording tests write a file with
 * FlvFileRecorder or FlvVideo, then replay it through readBack, which turns each
 * FlvFileMediaStream callback into one string. Each expected list is therefore the recorded file's
 * contents in order. data() builds the small payloads all of them use.
 */
package com.quanoria.uv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.amf.AmfDecoder;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.client.video.FlvVideo;
import com.quanoria.uv.core.message.NotifyMessage;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaStreamInfo;
import com.quanoria.uv.stream.StreamInfo;
import com.quanoria.uv.stream.recorder.FlvFileRecorder;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a payload from the given ints cut to their low 8 bits, so 0xB2 comes back from tag()
     * as 178; with no ints the payload is empty.
     */
    static MediaDataByteArray data(int rtime, int... bytes) {
        ByteArray array = new ByteArray(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            array.array[i] = (byte) bytes[i];
        }
        return new MediaDataByteArray(rtime, array);
    }

    /** Reads an FLV file back through FlvFileMediaStream, one line per callback. */
    public static List<String> readBack(File file) throws Exception {
        // Each callback becomes one string: media as A or V, absolute timestamp, '+', relative
        // time, ':', first payload byte; notifications as name=value; the end as "end" plus the
        // last timestamp.
        final List<String> lines = new ArrayList<String>();
        FlvFileMediaStream stream = new FlvFileMediaStream(file);
        IMediaStream.IListener listener = new IMediaStream.IListener() {
            public void onAudioData(MediaData data) {
                lines.add("A" + data.timestamp + "+" + data.rtime + ":" + data.tag());
            }

            public void onVideoData(MediaData data) {
                lines.add("V" + data.timestamp + "+" + data.rtime + ":" + data.tag());
            }

            public void onNotify(Object value) {
                NotifyMessage notify = (NotifyMessage) value;
                lines.add(notify.name + "=" + notify.value);
            }

            public void onEnd(long timestamp) {
                lines.add("end" + timestamp);
            }

            public void onException(long timestamp, Exception e) {
                lines.add("error " + e);
            }
        };
        // Pulls one step per call until retrieve reports that nothing is left; only then is the
        // file released.
        while (stream.retrieve(listener)) {
        }
        stream.release();
        return lines;
    }

    static Map<String, Object> metaData() {
        // A LinkedHashMap keeps insertion order, so the textual comparison of the map below
        // matches on every run; the list adds a null and a double to the round trip.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("duration", 1.5);
        map.put("stereo", true);
        map.put("codecs", new ArrayList<Object>(Arrays.asList("speex", null, 11.0)));
        return map;
    }

    /**
     * Writes a header announcing audio only, an audio tag whose body is bytes 1 to 2 of the array
     * (0xB2, 7) and a data tag with both script entries, then reads them back in the same order.
     */
    @Test
    public void flvWritesAndReadsHeaderTagsAndScriptData() throws IOException {
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        Map<String, Object> meta = metaData();
        Flv.writeScriptData(script, new Flv.ScriptData[] { new Flv.ScriptData("onMetaData", meta),
                new Flv.ScriptData("again", meta) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Flv.writeHeader(out, new Flv.Header(true, false));
        // 0x01234567 is 19088743, above the 24-bit limit 0xFFFFFF, so it comes back whole only if
        // the FLV extended timestamp byte is written and read too.
        Flv.writeTag(out, Flv.Tag.TYPE_AUDIO, 0x01234567L, new byte[] { 9, (byte) 0xB2, 7, 8 }, 1, 2);
        Flv.writeTag(out, Flv.Tag.TYPE_DATA, 40, script.toByteArray(), 0, script.size());

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        Flv.Header header = Flv.readHeader(in);
        assertEquals("Header [1, true, false, 9]", header.toString());
        final List<Object> read = new ArrayList<Object>();
        Flv.ITagProcessor processor = new Flv.ITagProcessor() {
            public void onTag(int type, int dataSize, long timestamp, InputStream in) throws IOException {
                read.add(type + "@" + timestamp);
                if (type == Flv.Tag.TYPE_DATA) {
                    read.addAll(Arrays.asList(Flv.readScriptData(in, dataSize)));
                }
                else {
                    // Three reads on the two-byte body give 178, 7 and -1: the stream handed to
                    // onTag ends at the tag's own data.
                    read.add(in.read() + "," + in.read() + "," + in.read());
                }
            }

            public void onTagSize(int tagSize) {
                read.add(tagSize);
            }
        };
        // readTag returns the tag type, then -1 at the end of input; onTagSize reports 11 header
        // bytes plus the data, 13 for the two-byte audio tag.
        assertEquals(8, Flv.readTag(in, processor));
        assertEquals(18, Flv.readTag(in, processor));
        assertEquals(-1, Flv.readTag(in, processor));
        assertEquals("[8@19088743, 178,7,-1, 13, 18@40, ScriptData [onMetaData : " + meta + "], ScriptData [again : "
                + meta + "], " + (11 + script.size()) + "]", read.toString());
        // Indices 0 to 3 hold the audio tag's three entries and the data tag's type@time, so index
        // 4 is the onMetaData entry; equals checks the decoded map itself, not only its text.
        assertEquals(meta, ((Flv.ScriptData) read.get(4)).value);
    }

    /**
     * The array's second element refers back to the first object, and assertSame requires the
     * decoder to return that same instance rather than an equal copy.
     */
    @Test
    public void amfReadsObjectsAndReferencesToThem() throws IOException {
        byte[] body = { 0x0A, 0, 0, 0, 2, 0x03, 0, 1, 'a', 0x01, 1, 0, 0, 0x09, 0x07, 0, 1 };
        List<?> list = (List<?>) AmfDecoder.decode(new ByteArrayInputStream(body), new AmfContext(), null);
        assertEquals("[{a=true}, {a=true}]", list.toString());
        assertSame(list.get(0), list.get(1));
    }

    @Test
    public void streamInfoStepsByTheKindOfTime() {
        StreamInfo info = new StreamInfo();
        // The expected steps show a first frame counting 0 whatever its relative time, an empty
        // payload still stepping by its 70, a negative time giving 0, and the last frame, built
        // with absolute timestamp 6500, stepping by 500 rather than its relative 9.
        int[] steps = { MediaStreamInfo.processMediaData(info, data(40, 0xB2)),
                MediaStreamInfo.processMediaData(info, data(70)), MediaStreamInfo.processMediaData(info, data(20, 0xB2)),
                MediaStreamInfo.processMediaData(info, data(-5, 0xB2)), MediaStreamInfo.processMediaData(info, data(6000, 0xB2)),
                MediaStreamInfo.processMediaData(info, new MediaDataByteArray(9, 6500, new ByteArray(1))) };
        assertArrayEquals(new int[] { 0, 70, 20, 0, 5985, 500 }, steps);
        assertEquals("StreamInfo [" + info.timestamp + ", 6500, 6, 5]", info.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void flvRefusesAnotherSignature() throws IOException {
        // The signature reads FLX instead of FLV, so readHeader has to throw before it uses the
        // rest of the bytes.
        Flv.readHeader(new ByteArrayInputStream("FLX\1\5\0\0\0\11\0\0\0\0".getBytes()));
    }

    /**
     * Relative times are differences from the previous tag of the same kind, the first measured
     * from 0: audio 10 then 30 gives +10 and +20, video 15 then 55 gives +15 and +40. The type-7
     * tag yields no callback, the data tag arrives as a notification, and end carries 55.
     */
    @Test
    public void flvFileMediaStreamHandsOnTagsWithDeltasThenEnd() throws Exception {
        File file = tmp.newFile("in.flv");
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        Flv.writeScriptData(script, new Flv.ScriptData[] { new Flv.ScriptData("onCuePoint", "cue") });
        try (FileOutputStream out = new FileOutputStream(file)) {
            Flv.writeHeader(out, new Flv.Header(true, true));
            Flv.writeTag(out, Flv.Tag.TYPE_AUDIO, 10, new byte[] { (byte) 0xB2, 1 }, 0, 2);
            Flv.writeTag(out, Flv.Tag.TYPE_VIDEO, 15, new byte[] { 0x12, 1, 2 }, 0, 3);
            Flv.writeTag(out, 7, 20, new byte[] { 1 }, 0, 1);
            Flv.writeTag(out, Flv.Tag.TYPE_DATA, 25, script.toByteArray(), 0, script.size());
            Flv.writeTag(out, Flv.Tag.TYPE_AUDIO, 30, new byte[] { (byte) 0xB2, 2 }, 0, 2);
            Flv.writeTag(out, Flv.Tag.TYPE_VIDEO, 55, new byte[] { 0x22, 3 }, 0, 2);
        }
        assertEquals(Arrays.asList("A10+10:178", "V15+15:18", "onCuePoint=cue", "A30+20:178", "V55+40:34", "end55"),
                readBack(file));
    }

    /**
     * Collects messages and exceptions in arrival order, so one list checks both what was reported
     * and that nothing else was.
     */
    static class Reports implements FlvFileRecorder.ErrorHandler {
        final List<Object> seen = new ArrayList<Object>();

        public void onMessage(String info) {
            seen.add(info);
        }

        public void onException(Exception e) {
            seen.add(e);
        }
    }

    /**
     * Both kinds start with rtime 500, yet the file starts at 0, so first frames are rebased to
     * zero. Tags come out sorted by time, video first at the tie at 0. The late notification
     * follows all media, and release reports the absolute path once.
     */
    @Test
    public void recorderInterleavesByTimeAndReportsPathOnRelease() throws Exception {
        File file = tmp.newFile("rec.flv");
        FlvFileRecorder recorder = new FlvFileRecorder(file, 4096);
        Reports reports = new Reports();
        recorder.setErrorHandler(reports);
        for (int i = 0; i < 4; i++) {
            recorder.onAudioData(data(i == 0 ? 500 : 20, 0xB2, i));
            recorder.onVideoData(data(i == 0 ? 500 : 33, 0x22, i));
        }
        recorder.onNotify(new NotifyMessage("onMetaData", 2.0, null));
        recorder.release();
        assertEquals(Arrays.asList(file.getAbsolutePath()), reports.seen);
        assertEquals(Arrays.asList("V0+0:34", "A0+0:178", "A20+20:178", "V33+33:34", "A40+20:178", "A60+20:178",
                "V66+33:34", "V99+33:34", "onMetaData=2.0", "end99"), readBack(file));
    }

    /**
     * Audio alone is still written; a recorder that got nothing creates no file and reports
     * nothing (seen keeps its single path); one that got only a notification writes it and ends at
     * 0.
     */
    @Test
    public void releaseWritesAShortAudioOnlyRecordingAndLeavesAnEmptyOneAlone() throws Exception {
        File file = tmp.newFile("short.flv");
        FlvFileRecorder recorder = new FlvFileRecorder(file, true, 0);
        Reports reports = new Reports();
        recorder.setErrorHandler(reports);
        recorder.onAudioData(data(0, 0xB2, 0));
        recorder.onAudioData(data(30, 0xB2, 1));
        recorder.release();
        assertEquals(Arrays.asList(file.getAbsolutePath()), reports.seen);
        assertEquals(Arrays.asList("A0+0:178", "A30+30:178", "end30"), readBack(file));

        File untouched = new File(tmp.getRoot(), "nothing.flv");
        FlvFileRecorder idle = new FlvFileRecorder(untouched, 0);
        idle.setErrorHandler(reports);
        idle.release();
        assertEquals(false, untouched.exists());
        assertEquals(1, reports.seen.size());

        File meta = tmp.newFile("meta.flv");
        FlvFileRecorder notified = new FlvFileRecorder(meta, 0);
        notified.onNotify(new NotifyMessage("onMetaData", 1.0, null));
        notified.release();
        assertEquals(Arrays.asList("onMetaData=1.0", "end0"), readBack(meta));
    }

    /**
     * The 0x17 frame whose second byte is 2 and the 0x57 frame are not written, and their relative
     * times go with them: the kept 0x27 frame lands at 80, 40 after the previous kept frame, not
     * at 160.
     */
    @Test
    public void recorderDropsAvcEndOfSequenceAndInfoFrames() throws Exception {
        File file = tmp.newFile("avc.flv");
        FlvFileRecorder recorder = new FlvFileRecorder(file, 0);
        recorder.onVideoData(data(0, 0x17, 0));
        recorder.onAudioData(data(0, 0xB2, 0));
        recorder.onVideoData(data(40, 0x17, 1));
        recorder.onAudioData(data(20, 0xB2, 1));
        recorder.onVideoData(data(40, 0x17, 2));
        recorder.onVideoData(data(40, 0x57, 0));
        recorder.onVideoData(data(40, 0x27, 1));
        recorder.onAudioData(data(20, 0xB2, 2));
        recorder.release();
        assertEquals(Arrays.asList("V0+0:23", "A0+0:178", "A20+20:178", "V40+40:23", "A40+20:178", "V80+40:39",
                "end80"), readBack(file));
    }

    /**
     * The second recorder appends: its first frames, with rtime 0, go 100 ms after the last tag
     * already in the file (600), so both start at 700 and later ones step from there, as A720 and
     * V733 show.
     */
    @Test
    public void appendStartsHundredMillisecondsAfterLastTag() throws Exception {
        File file = tmp.newFile("append.flv");
        FlvFileRecorder first = new FlvFileRecorder(file, true, 0);
        first.onAudioData(data(0, 0xB2, 0));
        first.onVideoData(data(0, 0x22, 0));
        first.onAudioData(data(500, 0xB2, 1));
        first.onVideoData(data(600, 0x22, 1));
        first.release();
        FlvFileRecorder second = new FlvFileRecorder(file, true, 0);
        second.onAudioData(data(0, 0xB2, 2));
        second.onVideoData(data(0, 0x22, 2));
        second.onAudioData(data(20, 0xB2, 3));
        second.onVideoData(data(33, 0x22, 3));
        second.release();
        assertEquals(Arrays.asList("V0+0:34", "A0+0:178", "A500+500:178", "V600+600:34", "V700+100:34",
                "A700+200:178", "A720+20:178", "V733+33:34", "end733"), readBack(file));
    }

    /**
     * Frames with an absolute timestamp, the second constructor argument, keep it: the file starts
     * at 1000 instead of being rebased to 0.
     */
    @Test
    public void recorderKeepsAbsoluteTimestamps() throws Exception {
        File file = tmp.newFile("absolute.flv");
        FlvFileRecorder recorder = new FlvFileRecorder(file, 0);
        for (int i = 0; i < 3; i++) {
            recorder.onAudioData(new MediaDataByteArray(0, 1000 + 20 * i, data(0, 0xB2, i).payload));
            recorder.onVideoData(new MediaDataByteArray(0, 1000 + 33 * i, data(0, 0x22, i).payload));
        }
        recorder.release();
        assertEquals(Arrays.asList("V1000+1000:34", "A1000+1000:178", "A1020+20:178", "V1033+33:34", "A1040+20:178",
                "V1066+33:34", "end1066"), readBack(file));
    }

    /** FlvVideo's input: audio, video, an FLV chunk of one tag each, metadata. */
    static List<String> recordWithFlvVideo(File file, boolean synchronous, boolean plainStream) throws Exception {
        // Only the synchronous flag and the kind of chunk object differ between calls; the test
        // below expects the same file from all three.
        FlvVideo video = new FlvVideo(file.getPath(), synchronous);
        video.onAudioData(data(0, 0xB2, 0));
        video.onVideoData(data(0, 0x22, 0));
        video.onAudioData(data(20, 0xB2, 1));
        video.onVideoData(data(40, 0x22, 1));
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        // The chunk's tags carry their own times from 1000 on, yet the expected list places them
        // right after the earlier frames, between 40 and 100, so those times are not kept as
        // written.
        Flv.writeTag(chunk, Flv.Tag.TYPE_AUDIO, 1000, new byte[] { (byte) 0xB2, 2 }, 0, 2);
        Flv.writeTag(chunk, Flv.Tag.TYPE_VIDEO, 1040, new byte[] { 0x22, 2 }, 0, 2);
        Flv.writeTag(chunk, Flv.Tag.TYPE_AUDIO, 1060, new byte[] { (byte) 0xB2, 3 }, 0, 2);
        byte[] bytes = chunk.toByteArray();
        // The plain variant leaves write empty, so a matching file can only come from FlvVideo
        // reading the chunk through read(); tag() gives the chunk's first byte.
        video.onFlvData(!plainStream ? new MediaDataByteArray(20, new ByteArray(bytes, 0, bytes.length)) : new MediaData(20) {
            public int size() {
                return bytes.length;
            }

            public InputStream read() {
                return new ByteArrayInputStream(bytes);
            }

            public void write(OutputStream out, int offset, int length) {
            }

            public int tag() {
                return bytes[0];
            }
        });
        video.onMetaData("meta");
        // Lands 40 after the chunk's last video frame, at 140, which is also where the recording
        // ends.
        video.onVideoData(data(40, 0x22, 3));
        video.release();
        return readBack(file);
    }

    @Test
    public void flvVideoRecordsSynchronouslyThroughExecutorAndFromAnyStreamAlike() throws Exception {
        List<String> expected = Arrays.asList("V0+0:34", "A0+0:178", "A20+20:178", "V40+40:34", "A40+20:178",
                "V100+60:34", "A100+60:178", "onMetaData=meta", "V140+40:34", "end140");
        assertEquals(expected, recordWithFlvVideo(tmp.newFile("sync.flv"), true, false));
        assertEquals(expected, recordWithFlvVideo(tmp.newFile("async.flv"), false, false));
        assertEquals(expected, recordWithFlvVideo(tmp.newFile("stream.flv"), true, true));
    }
}

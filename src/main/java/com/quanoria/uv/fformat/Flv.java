/*
 * Static helpers that read and write the FLV container: the 9-byte file header, AMF-encoded script
 * data, and tags made of an 11-byte header, a payload and a 4-byte size trailer. Each reader and
 * writer uses the same byte layout. readTag hands each payload to an ITagProcessor before reading
 * the trailer. Header, Tag and ScriptData are value holders with final fields.
 */
package com.quanoria.uv.fformat;

import com.quanoria.io.BoundedInputStream;
import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf.AmfDecoder;
import com.quanoria.uv.amf.AmfEncoder;
import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FLV reading/writing logic (headers, scripts, tags).
 */
public final class Flv {

    public static final class Header {

        /**
         * FLV version
         */
        public final int     version;
        /**
         * Presence of audio
         */
        public final boolean audio;
        /**
         * Presence of video
         */
        public final boolean video;
        /**
         * Offset of first tag (initially = header size = 9)
         */
        public final long    dataOffset;

        public Header(int version, boolean audio, boolean video, long dataOffset) {
            this.version = version;
            this.audio = audio;
            this.video = video;
            this.dataOffset = dataOffset;
        }

        public Header(boolean audio, boolean video) {
            this(1, audio, video, 9L);
        }

        /**
         * Always 9, whatever dataOffset holds.
         */
        public final int getSize() {
            return 9;
        }

        @Override
        public String toString() {
            return "Header [" + version + ", " + audio + ", " + video + ", " + dataOffset + "]";
        }
    }

    public static final class Tag {

        /**
         * Tag type bytes: 8 for audio, 9 for video, 0x12 (18) for script data.
         */
        public static final byte TYPE_AUDIO = 0x08;
        public static final byte TYPE_VIDEO = 0x09;
        public static final byte TYPE_DATA  = 0x12;

        /**
         * Type (8=Audio, 9=Video, 18=Data)
         */
        public final byte        type;
        /**
         * Size of packet data only (does not include backpointer or tag header)
         */
        public final int         dataSize;
        /**
         * Timestamp in milliseconds
         */
        public final long        timestamp;

        public Tag(byte type, int dataSize, long timestamp) {
            this.type = type;
            this.dataSize = dataSize;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "Tag [" + type + ", " + dataSize + ", " + timestamp + "]";
        }
    }

    /**
     * readTag calls onTag with the payload stream, then onTagSize with the trailer value.
     */
    public interface ITagProcessor {

        void onTag(int type, int dataSize, long timestamp, InputStream in) throws IOException;

        void onTagSize(int tagSize);
    }

    /**
     * No-op implementations, so a processor overrides only the callback it needs.
     */
    public static class TagProcessorAdapter implements ITagProcessor {

        @Override
        public void onTag(int type, int dataSize, long timestamp, InputStream in)
                throws IOException {
        }

        @Override
        public void onTagSize(int tagSize) {
        }
    }

    public static class ScriptData {

        public final String name;
        public final Object value;

        public ScriptData(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "ScriptData [" + name + " : " + value + "]";
        }
    }

    private Flv() {
    }

    public static void checkHeader(byte[] header) {
        // Only the first three bytes are checked, against 'FLV'; the version and flags are not.
        if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') {
            throw new IllegalArgumentException("Unknown FLV file header!");
        }
    }

    public static Header readHeader(InputStream in) throws IOException {
        byte[] header = new byte[9];
        in.read(header);

        checkHeader(header);

        int version = header[3] & 0xff;
        // In the flag byte, bit 0x04 means audio and bit 0x01 video; bytes 5 to 8 hold the
        // big-endian header length.
        boolean audio = (header[4] & 0x04) != 0;
        boolean video = (header[4] & 0x01) != 0;
        long headerLen = ((long) (header[5] & 0xff) << 24) + ((header[6] & 0xff) << 16) + ((header[7] & 0xff) << 8)
                + (header[8] & 0xff);

        // Skips any header bytes beyond the 9 already read, plus the first 4-byte
        // previous-tag-size; for the usual length of 9 that is 4 bytes.
        long toSkip = headerLen - header.length + 4; // previous tag size

        if (toSkip > 0) {
            in.skip(toSkip);
        }
        return new Header(version, audio, video, headerLen);
    }

    public static ScriptData[] readScriptData(InputStream in, int length) throws IOException {
        ByteArray buf = new ByteArray(length);

        in.read(buf.array);

        List<ScriptData> scriptData = new ArrayList<ScriptData>(4);

        ByteArrayInputStream bin = new ByteArrayInputStream(buf);

        while (bin.available() > 0) {

            AmfContext ctx = new AmfContext();
            String name = (String) AmfDecoder.decode(bin, ctx, null);
            // An empty name ends the list, as does the end of the buffer.
            if (name.length() == 0) {
                break;
            }

            Object value = AmfDecoder.decode(bin, ctx, null);
            if (value instanceof Map) {
                // Map values are copied into a LinkedHashMap, which keeps the source map's
                // iteration order.
                value = new LinkedHashMap((Map) value);
            }

            scriptData.add(new ScriptData(name, value));
        }
        return scriptData.toArray(new ScriptData[scriptData.size()]);
    }

    public static int readTag(InputStream in, ITagProcessor processor) throws IOException {
        // Returns -1 without reading anything when nothing is available.
        if (in.available() == 0) {
            return -1;
        }
        int tagType = in.read();
        int dataSize = StreamUtils.readInt24(in);
        long timeStamp = StreamUtils.readInt24(in) + ((long) in.read() << 24);
        StreamUtils.readInt24(in); // stream id

        // The payload is bounded to dataSize; whatever the bounded stream still reports as
        // available after onTag is skipped, so the trailer read follows the payload.
        BoundedInputStream payload = new BoundedInputStream(in, dataSize);
        processor.onTag(tagType, dataSize, timeStamp, payload);
        payload.skip(payload.available());

        int tagSize = StreamUtils.readInt32(in);
        processor.onTagSize(tagSize);
        return tagType;
    }

    public static void writeHeader(OutputStream out, Header header) throws IOException {
        // Writes 'FLV', the version, the flags (audio 0x04 plus video 0x01, so 0x05 for both) and
        // a 4-byte length whose low byte carries dataOffset.
        out.write(new byte[] { 'F', 'L', 'V', (byte) header.version,
                (byte) ((header.audio ? 0x04 : 0) + (header.video ? 0x01 : 0)), 0, 0, 0, (byte) header.dataOffset });

        StreamUtils.writeInt32(out, 0); // FLV file header ends with 0 size previous tag
    }

    public static void writeScriptData(OutputStream out, ScriptData[] scriptData) throws IOException {
        final AmfContext ctx = new AmfContext();
        final DataOutputStream dout = new DataOutputStream(out);
        for (ScriptData sd : scriptData) {
            // Each entry is an AMF string name followed by its AMF value, with one AmfContext
            // shared across the whole array.
            AmfEncoder.writeString(dout, sd.name);
            AmfEncoder.writeValue(dout, sd.value, ctx, null);
        }
        // The bytes 0, 0, 9 form the AMF0 object-end marker that closes the sequence.
        out.write(0);
        out.write(0);
        out.write(9);
    }

    public static void writeTag(OutputStream out, int tagType, long timeStamp, byte[] data, int dataOffset, int dataSize)
            throws IOException {
        // A full tag is written in three steps: the 11-byte header, the payload slice, then the
        // trailer.
        writeTagHeader(out, tagType, timeStamp, dataSize);
        out.write(data, dataOffset, dataSize);
        writeTagTrailer(out, dataSize);
    }

    public static void writeTagHeader(OutputStream out, int tagType, long timeStamp, int dataSize)
            throws IOException {
        out.write(tagType);
        StreamUtils.writeInt24(out, dataSize);
        // Example: timestamp 16777472 is written as low 24 bits 256 and extended byte 1, the
        // reverse of readTag's decoding.
        StreamUtils.writeInt24(out, (int) (timeStamp & 0x00ffFFFFL)); // lower 24 bits
        out.write((int) ((timeStamp >> 24) & 0xff)); // extended part is 8 bits
        // Three zero bytes for the stream id.
        out.write(0);
        out.write(0);
        out.write(0);
    }

    public static void writeTagTrailer(OutputStream out, int dataSize) throws IOException {
        // A 100-byte payload gives a trailer of 111, the whole tag length that readTag reports
        // through onTagSize.
        StreamUtils.writeInt32(out, dataSize + 11); // +11 for the header
    }
}

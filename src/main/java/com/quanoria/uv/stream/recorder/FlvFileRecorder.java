package com.quanoria.uv.stream.recorder;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.SeekableFileInputStream;
import com.quanoria.io.SeekableInputStream;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.a.a.FlvVideoTag;
import com.quanoria.uv.a.b.NotifyMessageCodec;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.core.message.NotifyMessage;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Records audio, video and data tags into an FLV file. Tags wait in per-type queues so that tags
 * from both streams are written in timestamp order.
 */
public final class FlvFileRecorder implements IMediaStreamAcceptor
{
    private static final ErrorHandler defaultErrorHandler = new NoOpErrorHandler();

    /**
     * FLV file path.
     */
    private final String path;

    /**
     * Indicates whether to append to file or overwrite.
     */
    private final boolean append;

    /**
     * FLV file buffer size.
     */
    private final int bufferSize;

    /**
     * Audio data timestamp offset in ms.
     */
    private final long audioOffset;

    /**
     * Video data timestamp offset in ms.
     */
    private final long videoOffset;

    /**
     * Real time associated with timestamp 0.
     */
    private long firstRtime = -1;

    /**
     * Timestamp of last audio data.
     */
    private long audioTimestamp = -1;

    /**
     * Timestamp of last video data.
     */
    private long videoTimestamp = -1;

    /**
     * Output stream.
     */
    private OutputStream output = null;

    /**
     * Error handler.
     */
    private ErrorHandler errorHandler = null;

    /**
     * Audio elements queue.
     */
    private LinkedList<Packet> audioQueue = null;

    /**
     * Video elements queue.
     */
    private LinkedList<Packet> videoQueue = null;

    /**
     *
     * @param file     file to record to
     * @param bufferSize    file buffer size
     * @throws Exception    file open error occurred
     */
    public FlvFileRecorder(File file, int bufferSize) throws Exception
    {
        this(file.getAbsolutePath(), false, bufferSize);
    }

    /**
     *
     * @param file     file to record to
     * @param append    <code>true</code> if data should be appended, <code>false</code> otherwise
     * @param bufferSize    file buffer size
     * @throws Exception    file open error occurred
     */
    public FlvFileRecorder(File file, boolean append, int bufferSize) throws Exception
    {
        this(file.getAbsolutePath(), append, bufferSize);
    }

    /**
     *
     * @param file     file to record to
     * @param bufferSize    file buffer size
     * @throws Exception    file open error occurred
     */
    public FlvFileRecorder(String file, int bufferSize) throws Exception
    {
        this(file, false, bufferSize);
    }

    /**
     *
     * @param file     file to record to
     * @param append    <code>true</code> if data should be appended, <code>false</code> otherwise
     * @param bufferSize    file buffer size
     */
    public FlvFileRecorder(String file, boolean append, int bufferSize) throws Exception
    {
        this.path = file;
        this.append = append;
        this.bufferSize = bufferSize;

        errorHandler = defaultErrorHandler;

        if (this.append)
        {
            long lastTimestamp = readLastTimestamp(path);

            // A missing, empty or unreadable file gives -1 or 0, so appended data starts at
            // timestamp 0.
            if (lastTimestamp <= 0)
            {
                audioOffset = videoOffset = 0;
            }
            else
            {
                // New tags start 100 ms after the last tag already in the file. For example, a
                // last timestamp of 5000 makes appended tags start at 5100.
                audioOffset = videoOffset = lastTimestamp + 100;
            }
        }
        else
        {
            audioOffset = videoOffset = 0;
        }

        audioQueue = new LinkedList<Packet>();
        videoQueue = new LinkedList<Packet>();
    }

    /**
     * Absolute timestamps are used unchanged. Otherwise the rtime is added to the given value:
     * value 40 with rtime 20 gives 60, and value -20 with rtime 20 gives 0.
     */
    private static long resolveTimestamp(long offset, MediaData data)
    {
        return data.hasAbsoluteTimestamp() ? data.timestamp : data.rtime + offset;
    }

    /**
     * Returns the timestamp of the last tag in the given file.
     */
    private static long readLastTimestamp(String fileName)
    {
        SeekableInputStream input = null;

        try
        {
            input = new SeekableFileInputStream(fileName);

            int len = input.available();

            input.seek(len - 4);

            // The last 4 bytes of an FLV file hold the size of the last tag, header plus data.
            // Subtracting it from the file length lands 4 bytes into that tag, past its type and
            // size bytes. For example, length 1000 and size 111 put the tag at 885, and the seek
            // goes to 889.
            len -= StreamUtils.readInt32(input); // previous tag size
            input.seek(len);

            long timestamp = StreamUtils.readInt24(input);

            // This is the FLV extended-timestamp byte, which supplies bits 24-31.
            timestamp += (long) input.read() << 24;

            return timestamp;
        }
        catch (Exception e)
        {
            // Any read failure, including a file too short to hold a tag, is reported as -1.
            return -1;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private Packet pollQueue(LinkedList<Packet> queue)
    {
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    /**
     * Writes tags while leaving at least the given count in each queue; limits of 0 write
     * everything. If one queue is empty, the other is written without interleaving.
     */
    private void balanceQueues(int audioQueueSize, int videoQueueSize)
    {
        int audioLen = audioQueue.size();
        int videoLen = videoQueue.size();

        if (audioLen == 0)
        {
            // With a nonzero limit, half the video queue is written only once it holds 8 or more
            // packets. For example, 10 queued packets write 5, and 7 write none.
            int endPos = videoQueueSize == 0 ? videoLen : videoLen >= 8 ? videoLen / 2 : 0;

            for (int i = 0; i < endPos; i++)
            {
                writeTag(pollQueue(videoQueue));
            }
        }
        else if (videoLen == 0)
        {
            // Audio uses the same rule with a threshold of 16 packets.
            int endPos = audioQueueSize == 0 ? audioLen : audioLen >= 16 ? audioLen / 2 : 0;

            for (int i = 0; i < endPos; i++)
            {
                writeTag(pollQueue(audioQueue));
            }
        }
        else
        {
            // rudimentary timestamp based synchronization algorithm is below

            while (audioQueue.size() > audioQueueSize && videoQueue.size() > videoQueueSize)
            {
                Packet firstAudioPacket = audioQueue.getFirst();

                // On equal times, video goes first.
                writeTag(videoQueue.getFirst().time <= firstAudioPacket.time ? pollQueue(videoQueue) : pollQueue(audioQueue));
            }

            // With limits of 0 the loop ends with one queue empty; the other is then written whole.
            if (audioQueueSize == 0 && videoQueueSize == 0)
            {
                balanceQueues(0, 0);
            }
        }
    }

    /**
     * Tag types 8, 9 and 18 are FLV audio, video and script data; any other type writes nothing. A
     * failure goes to the error handler, and the packet is already off its queue.
     */
    private void writeTag(Packet p)
    {
        try
        {
            OutputStream output = getOutputStream();

            switch (p.type)
            {
                case Flv.Tag.TYPE_AUDIO:
                case Flv.Tag.TYPE_VIDEO:
                {
                    MediaData data = (MediaData)p.payload;

                    int length = data.size();

                    Flv.writeTagHeader(output, p.type, p.time, length);

                    data.write(output, 0, length);

                    Flv.writeTagTrailer(output, length);

                    break;
                }
                case Flv.Tag.TYPE_DATA:
                {
                    NotifyMessage value = (NotifyMessage)p.payload;

                    // The encoded data value must fit in this fixed 16384-byte buffer.
                    byte[] data = new byte[16384];

                    ByteArrayOutputStream dataOutput = new ByteArrayOutputStream(data);

                    NotifyMessageCodec.encode(dataOutput, value, new AmfContext(), null);

                    int length = dataOutput.getWritten();

                    Flv.writeTagHeader(output, p.type, p.time, length);

                    output.write(data, 0, length);

                    Flv.writeTagTrailer(output, length);

                    break;
                }
            }
        }
        catch (Exception e)
        {
            errorHandler.onException(e);
        }
    }

    /**
     * The file is opened and the FLV header written only on the first call. A recorder that is
     * given nothing never touches the file, and release then does nothing. A bufferSize of 0 or
     * less disables buffering.
     */
    public final OutputStream getOutputStream() throws IOException
    {
        if (output != null)
        {
            return output;
        }
        else
        {
            // Appending to a file that already has tags goes on after them, with no second header.
            boolean header = !append || new File(path).length() == 0;

            output = new FileOutputStream(path, append);
            output = bufferSize > 0 ? new BufferedOutputStream(output, bufferSize) : output;

            if (header)
            {
                Flv.writeHeader(output, new Flv.Header(true, true));
            }

            return output;
        }
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        // Null restores the no-op handler, so errorHandler is never null.
        errorHandler = handler == null ? defaultErrorHandler : handler;
    }

    @Override
    public void onAudioData(MediaData data)
    {
        int dataLen = data.size();

        if (dataLen <= 0)
        {
            // ignore empty packets
        }
        else
        {
            // The first non-empty packet of either type sets firstRtime. A stream whose first
            // packet comes later starts from minus that value.
            if (firstRtime < 0)
            {
                firstRtime = data.rtime;

                audioTimestamp = -data.rtime;
            }
            else if (audioTimestamp < 0)
            {
                audioTimestamp = -firstRtime;
            }

            audioTimestamp = resolveTimestamp(audioTimestamp, data);

            audioQueue.add(new Packet(
                    Flv.Tag.TYPE_AUDIO,
                    audioOffset + audioTimestamp,
                    data
            ));

            // Keeping one packet in each queue lets a later packet of the other type still be
            // placed before it.
            balanceQueues(1, 1);
        }
    }

    /**
     * Queues a data tag into the longer of the two queues.
     *
     * @param value
     */
    @Override
    public void onNotify(Object value)
    {
        if (value instanceof NotifyMessage)
        {
            // The data tag goes into the longer queue, or video on a tie. It is stamped with the
            // later of the two stream times so it does not precede tags already queued; before
            // any audio or video that is the start of the recording.
            LinkedList<Packet> queue = audioQueue.size() > videoQueue.size() ? audioQueue : videoQueue;

            queue.add(new Packet(
                    Flv.Tag.TYPE_DATA,
                    Math.max(
                            audioOffset + Math.max(audioTimestamp, 0),
                            videoOffset + Math.max(videoTimestamp, 0)
                    ),
                    value
            ));

            balanceQueues(1, 1);
        }
    }

    @Override
    public void onVideoData(MediaData data)
    {
        int dataLen = data.size();

        if (dataLen <= 0)
        {
            // ignore empty packets
        }
        else
        {
            if (firstRtime < 0)
            {
                firstRtime = data.rtime;

                videoTimestamp = -data.rtime;
            }
            else if (videoTimestamp < 0)
            {
                videoTimestamp = -firstRtime;
            }

            // ignore unwanted frames

            int tag = data.tag();
            int codecID = FlvVideoTag.codecId(tag);
            int type = FlvVideoTag.frameType(tag);

            // Frame types 5 and above are FLV video info or command frames and are dropped.
            if (type < 0x05)
            {
                // For AVC (codec 7) keyframes, the byte after the tag byte is the AVC packet type.
                // Values above 1, such as end of sequence, are dropped. Sequence headers (0) and
                // NAL units (1) are kept.
                if (codecID == 7 && type == 0x01)
                {
                    int nalType = 0;

                    if (data instanceof MediaDataByteArray)
                    {
                        MediaDataByteArray tmpData = (MediaDataByteArray)data;

                        nalType = tmpData.payload.array[tmpData.payload.offset + 1];
                    }
                    else
                    {
                        byte[] tmp = new byte[2];

                        try
                        {
                            // If the second byte cannot be read, nalType stays 0 and the frame is
                            // kept.
                            data.read().read(tmp);

                            nalType = tmp[1];
                        }
                        catch (IOException e)
                        {
                            // end of data
                        }
                    }

                    if ((0xff & nalType) > 0x01)
                    {
                        return;
                    }
                }

                videoTimestamp = resolveTimestamp(videoTimestamp, data);

                videoQueue.add(new Packet(
                        Flv.Tag.TYPE_VIDEO,
                        videoOffset + videoTimestamp,
                        data
                ));

                balanceQueues(1, 1);
            }
        }
    }

    /**
     * Writes the queued tags and closes the file.
     */
    @Override
    public void release()
    {
        // The queues are drained with limits 0, opening the file if no tag was written yet, then
        // it is flushed and closed, closed even if flushing fails. onMessage receives the path
        // even if closing fails.
        if (output != null || !audioQueue.isEmpty() || !videoQueue.isEmpty())
        {
            try
            {
                balanceQueues(0, 0);

                try
                {
                    output.flush();
                }
                finally
                {
                    output.close();

                    output = null;
                }
            }
            catch (Exception e)
            {
                errorHandler.onException(e);
            }
            finally
            {
                errorHandler.onMessage(path);
            }
        }
    }

    public static interface ErrorHandler
    {
        public void onMessage(String info);

        public void onException(Exception e);
    }

    public static class NoOpErrorHandler implements ErrorHandler
    {
        public void onMessage(String message)
        {
        }

        public void onException(Exception e)
        {
        }
    }

    /**
     * type is the FLV tag type; time is the output timestamp in ms.
     */
    private final class Packet
    {
        public final int type;

        public final long time;

        public final Object payload;

        public Packet(int type, long time, Object payload)
        {
            this.type = type;
            this.time = time;
            this.payload = payload;
        }
    }
}

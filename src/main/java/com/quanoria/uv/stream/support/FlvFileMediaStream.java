/*
 * Reads an FLV file one tag at a time and passes each tag to a listener as audio, video or notify
 * data. The constructor opens the file and consumes the header. Each retrieve call reads one tag
 * through Flv.readTag, whose callback FlvTagHandler forwards it to the listener saved by that
 * call. The timestamps read so far live in fields shared by retrieve and the handler. After
 * release, retrieve returns false without calling any listener.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.BoundedInputStream;
import com.quanoria.uv.a.b.NotifyMessageCodec;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FLV file media stream.
 */
public final class FlvFileMediaStream extends FileMediaStream implements IMediaStream
{
    private InputStream input = null;

    /**
     * Timestamp of the most recently read tag of any type. onEnd and onException report it, and it
     * stays 0 if no tag has been read.
     */
    private long lastTimestamp = 0;

    /**
     * Previous timestamps per type start at 0 and are used to compute each tag's gap from the
     * preceding tag of the same type.
     */
    private long lastAudioTimestamp = 0;

    private long lastVideoTimestamp = 0;

    private FlvTagHandler tagHandler = null;

    /**
     * Set on each retrieve so that the handler, called back from Flv.readTag, knows which listener
     * to notify.
     */
    private IListener listener = null;

    public FlvFileMediaStream(File file) throws Exception
    {
        this(file, -1);
    }

    /**
     *
     * @param file     FLV file
     * @param bufferSize    buffer size; buffering is disabled if buffer size is less than 131072 bytes
     */
    public FlvFileMediaStream(File file, int bufferSize) throws Exception
    {
        super(file);

        // Sizes below 131072, including 0 and negative values, read directly from the file.
        this.input = bufferSize < 131072 ? new FileInputStream(file) : new BufferedInputStream(new FileInputStream(file), bufferSize);
        this.tagHandler = new FlvTagHandler();

        // The header is consumed here so that every retrieve starts at a tag boundary. A header
        // that cannot be read closes the file before the error is passed on.
        try
        {
            Flv.readHeader(this.input);
        }
        catch (Exception e)
        {
            this.input.close();

            throw e;
        }
    }

    public FlvFileMediaStream(String file) throws Exception
    {
        this(new File(file));
    }

    public FlvFileMediaStream(String file, int bufferSize) throws Exception
    {
        this(new File(file), bufferSize);
    }

    @Override
    public void release()
    {
        try
        {
            if (input != null)
            {
                input.close();

                // Clearing the field makes a later release skip the close and a later retrieve
                // return false.
                input = null;
            }
        }
        catch (IOException e)
        {
        }

        super.release();
    }

    @Override
    public boolean retrieve(IListener listener)
    {
        boolean hasMoreData;

        if (input == null)
        {
            // already released

            hasMoreData = false;
        }
        else
        {
            this.listener = listener;

            try
            {
                // A result of zero or less is treated as the end of the file and reported through
                // onEnd.
                hasMoreData = Flv.readTag(input, tagHandler) > 0;

                if (!hasMoreData)
                {
                    listener.onEnd(lastTimestamp);
                }
            }
            catch (Exception e)
            {
                // A read or listener failure ends this call, but the file stays open until
                // release.
                listener.onException(lastTimestamp, e);

                hasMoreData = false;
            }
        }

        return hasMoreData;
    }

    private final class FlvTagHandler extends Flv.TagProcessorAdapter
    {
        @Override
        public void onTag(int type, int length, long timestamp, InputStream input) throws IOException
        {
            lastTimestamp = timestamp;

            switch (type)
            {
                case Flv.Tag.TYPE_AUDIO:
                {
                    ByteArray payload = new ByteArray(length);

                    // The first argument is the gap since the previous tag of the same type: audio
                    // tags at 0, 23 and 46 give 0, 23 and 23.
                    MediaDataByteArray data = new MediaDataByteArray((int)(timestamp - lastAudioTimestamp), timestamp, payload);

                    // The payload is filled completely before the listener sees it. A file that
                    // ends early makes readFully throw EOFException, which retrieve passes to
                    // onException.
                    new DataInputStream(input).readFully(payload.array, payload.offset, payload.length);

                    lastAudioTimestamp = timestamp;

                    listener.onAudioData(data);

                    break;
                }
                case Flv.Tag.TYPE_VIDEO:
                {
                    ByteArray payload = new ByteArray(length);

                    MediaDataByteArray data = new MediaDataByteArray((int)(timestamp - lastVideoTimestamp), timestamp, payload);

                    new DataInputStream(input).readFully(payload.array, payload.offset, payload.length);

                    lastVideoTimestamp = timestamp;

                    listener.onVideoData(data);

                    break;
                }
                case Flv.Tag.TYPE_DATA:
                {
                    // The bound keeps the decoder from reading past this tag. A tag that fails to
                    // decode is dropped silently, so retrieval goes on.
                    BoundedInputStream di = new BoundedInputStream(input, length);

                    try
                    {
                        listener.onNotify(NotifyMessageCodec.decode(di, new AmfContext(), null));
                    }
                    catch (Exception e)
                    {
                        // error deserializing data tag
                    }

                    // Whatever the decoder left unread is skipped, so the next read starts at the
                    // following tag.
                    int available = di.available();

                    if (available > 0)
                    {
                        input.skip(available);
                    }

                    break;
                }
                default:
                {
                    // Tags of any other type are skipped whole without notifying the listener.
                    BoundedInputStream di = new BoundedInputStream(input, length);
                    int available = di.available();

                    if (available > 0)
                    {
                        input.skip(available);
                    }

                    break;
                }
            }
        }
    }
}

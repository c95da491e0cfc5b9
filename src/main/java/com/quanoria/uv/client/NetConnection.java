/*
 * Speaks RTMP over one socket. connect opens the socket, performs the handshake, starts a reader
 * thread and sends the connect command. Outgoing work runs as tasks on a single-thread executor.
 * The reader thread joins incoming chunks into messages, queues decoded commands for call and
 * schedules pong replies back onto the executor.
 */
package com.quanoria.uv.client;

import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf.AmfDecoder;
import com.quanoria.uv.amf.AmfEncoder;
import com.quanoria.uv.amf.support.AmfContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A connection to an RTMP server (rtmp://host[:port]/app, port 1935 by default). Every call is
 * queued and runs, in order, on the connection's own thread, so callers never wait on the network;
 * a reader thread takes in what the server sends.
 */
public class NetConnection {

    static final int TYPE_SET_CHUNK_SIZE = 1;
    static final int TYPE_USER_CONTROL   = 4;
    static final int TYPE_AUDIO          = 8;
    static final int TYPE_COMMAND        = 20;

    /**
     * Outgoing chunk size. Nothing here sends Set Chunk Size, so this must stay at the RTMP
     * default of 128 for the server to split chunks the same way.
     */
    private static final int CHUNK_SIZE = 128;

    /** A piece of network work. */
    interface Task {
        void run() throws Exception;
    }

    private final ExecutorService              thread    = Executors.newSingleThreadExecutor();
    private final BlockingQueue<List<Object>>  commands  = new LinkedBlockingQueue<List<Object>>();
    private final Map<Integer, int[]>          headers   = new HashMap<Integer, int[]>();
    private final Map<Integer, byte[]>         partial   = new HashMap<Integer, byte[]>();
    private DataInputStream                    in;
    private OutputStream                       out;
    private int                                inChunkSize = CHUNK_SIZE;
    private int                                transaction = 0;

    public void connect(final String url) {
        execute(() -> {
            URI uri = new URI(url);
            Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort());
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            handshake();
            // The reader must be running before the call below, since call waits for a _result
            // that only the reader thread queues.
            new Thread(this::readMessages, "rtmp-reader").start();

            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("app", uri.getPath().substring(1));
            info.put("flashVer", "LNX 10,0,0,0");
            info.put("tcUrl", url);
            call(0, "connect", info);
        });
    }

    void execute(final Task task) {
        thread.execute(() -> {
            try {
                task.run();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** The simple handshake: C0 and C1, then S0, S1 and S2, with S1 echoed as C2. */
    private void handshake() throws IOException {
        byte[] c1 = new byte[1537];
        c1[0] = 3;
        out.write(c1);
        byte[] s0s1 = new byte[1537];
        in.readFully(s0s1);
        // Offset 1 skips S0, so S1 goes back unchanged as C2; S2 is then read and discarded.
        out.write(s0s1, 1, 1536);
        in.readFully(new byte[1536]);
    }

    /**
     * Sends a command and waits for its _result (for publish, which has none, for the stream's
     * onStatus); an _error, or a command whose info object has level error, fails with the code.
     */
    List<Object> call(int streamId, String name, Object... args) throws IOException, InterruptedException {
        int id = ++transaction;
        command(streamId, name, id, args);
        for (;;) {
            List<Object> reply = commands.take();
            // A reply's values are its name, transaction id, command object, and then the info
            // object at index 3.
            Object info = reply.size() > 3 ? reply.get(3) : null;
            if (reply.get(0).equals("_error") || info instanceof Map && "error".equals(((Map<?, ?>) info).get("level"))) {
                throw new IOException(name + ": " + (info instanceof Map ? ((Map<?, ?>) info).get("code") : reply));
            }
            // AMF0 numbers decode as Double, so the id is compared as a double: transaction 2
            // matches a _result whose second value is 2.0. Replies that fit neither case are
            // dropped.
            if (reply.get(0).equals("_result") ? reply.get(1).equals((double) id) : reply.get(0).equals("onStatus")) {
                return reply;
            }
        }
    }

    /** Sends a command that has no reply. */
    void notify(int streamId, String name, Object... args) throws IOException {
        command(streamId, name, 0, args);
    }

    /** Sends a command message: its name, transaction id and arguments in AMF0. */
    private void command(int streamId, String name, double transactionId, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(body);
        AmfContext ctx = new AmfContext();
        AmfEncoder.writeString(dout, name);
        AmfEncoder.writeValue(dout, transactionId, ctx, null);
        for (Object arg : args) {
            AmfEncoder.writeValue(dout, arg, ctx, null);
        }
        send(TYPE_COMMAND, streamId, 0, body.toByteArray());
    }

    /** Writes a message on chunk stream 3 (8 for audio): a full header, then chunks of 128 bytes. */
    void send(int type, int streamId, long timestamp, byte[] body) throws IOException {
        // Audio and everything else use separate chunk stream ids, each with a full format 0
        // header, since the top two bits of this first byte are zero.
        int csid = type == TYPE_AUDIO ? 8 : 3;
        ByteArrayOutputStream chunks = new ByteArrayOutputStream(body.length + 16);
        chunks.write(csid);
        StreamUtils.writeInt24(chunks, (int) Math.min(timestamp, 0xFFFFFF));
        StreamUtils.writeInt24(chunks, body.length);
        chunks.write(type);
        // The stream id is the one little-endian header field: reversing the bytes before the
        // big-endian write puts stream 1 on the wire as 01 00 00 00.
        StreamUtils.writeInt32(chunks, Integer.reverseBytes(streamId)); // little-endian
        for (int i = 0; i < body.length; i += CHUNK_SIZE) {
            if (i > 0) {
                // Each later chunk starts with a one-byte format 3 header: a 300-byte body goes
                // out as 128, 128 and 44 bytes with two such bytes between them.
                chunks.write(0xC0 | csid);
            }
            chunks.write(body, i, Math.min(CHUNK_SIZE, body.length - i));
        }
        chunks.writeTo(out);
        out.flush();
    }

    /**
     * Puts together the server's chunks into messages: commands go to the callers waiting for
     * them, pings are answered; it ends when the connection does.
     */
    private void readMessages() {
        try {
            for (;;) {
                int first = in.readUnsignedByte();
                int fmt = first >> 6;
                int csid = first & 0x3f;
                if (csid < 2) {
                    // Ids 0 and 1 mean a longer id: one more byte plus 64, or, for 1, a second
                    // byte as the high part. So 1 followed by 0x10, 0x02 gives 64 + 16 + 512 =
                    // 592.
                    csid = 64 + in.readUnsignedByte() + (csid == 1 ? in.readUnsignedByte() << 8 : 0);
                }
                int[] header = headers.computeIfAbsent(csid, k -> new int[2]); // length, type
                // Format 0 carries timestamp, length, type and stream id; 1 drops the stream id; 2
                // keeps only the timestamp; 3 has none, so length and type come from the
                // remembered header for this chunk stream.
                if (fmt < 3) {
                    int timestamp = StreamUtils.readInt24(in);
                    if (fmt < 2) {
                        header[0] = StreamUtils.readInt24(in);
                        header[1] = in.readUnsignedByte();
                        if (fmt == 0) {
                            in.readInt(); // stream id
                        }
                    }
                    if (timestamp == 0xFFFFFF) {
                        in.readInt();
                    }
                }
                byte[] sofar = partial.getOrDefault(csid, new byte[0]);
                // Each chunk adds at most inChunkSize bytes: a 300-byte message at chunk size 128
                // grows to 128, 256 and then 300.
                byte[] body = new byte[sofar.length + Math.min(inChunkSize, header[0] - sofar.length)];
                System.arraycopy(sofar, 0, body, 0, sofar.length);
                in.readFully(body, sofar.length, body.length - sofar.length);
                // Until the length is reached the bytes wait in partial, and the next chunk read
                // may belong to another chunk stream.
                if (body.length < header[0]) {
                    partial.put(csid, body);
                    continue;
                }
                partial.remove(csid);
                onMessage(header[1], body);
            }
        }
        catch (Exception e) {
            // Queues an _error reply so that a call waiting on commands fails with this message
            // instead of waiting for ever.
            commands.add(List.of("_error", 0.0, "", "connection closed: " + e));
        }
    }

    private void onMessage(int type, byte[] body) throws IOException {
        DataInputStream message = new DataInputStream(new ByteArrayInputStream(body));
        if (type == TYPE_SET_CHUNK_SIZE) {
            inChunkSize = message.readInt();
        }
        else if (type == TYPE_USER_CONTROL && message.readShort() == 6) {
            final byte[] pong = body.clone();
            pong[1] = 7;
            execute(() -> send(TYPE_USER_CONTROL, 0, 0, pong));
        }
        else if (type == TYPE_COMMAND) {
            List<Object> command = new ArrayList<Object>();
            AmfContext ctx = new AmfContext();
            while (message.available() > 0) {
                command.add(AmfDecoder.decode(message, ctx, null));
            }
            commands.add(command);
        }
    }
}

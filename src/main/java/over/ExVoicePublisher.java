package over;

import com.quanoria.uv.client.NetConnection;
import com.quanoria.uv.client.NetStream;

/**
 * The voice publisher's parts: the connection to the media server, the microphone and the stream
 * being published, which ChatBox starts and ends.
 */
public class ExVoicePublisher {

    public static NetConnection connection;
    public static Microphone    microphone;
    public static NetStream     stream;

    /** Connects to the media server on the chat server's host and makes the microphone. */
    public static void main(String userName) throws Exception {
        connection = new NetConnection();
        connection.connect("rtmp://chat.example/live");
        microphone = new Microphone();
    }
}

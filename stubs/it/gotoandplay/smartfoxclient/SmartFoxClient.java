package it.gotoandplay.smartfoxclient;

import it.gotoandplay.smartfoxclient.data.Room;
import it.gotoandplay.smartfoxclient.data.User;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SmartFox client library: it talks to the SmartFoxServer stand-in running in
 * this process for the address it connects to. Events come on the client's own thread, as they
 * would from its socket.
 */
public class SmartFoxClient {

    public String myUserName;

    private final Map<String, List<ISFSEventListener>> listeners = new ConcurrentHashMap<String, List<ISFSEventListener>>();
    private final ExecutorService                      events    = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "sfs-events");
        thread.setDaemon(true);
        return thread;
    });

    /** The session, kept by the server under its lock. */
    SmartFoxServer server;
    String         zone;
    User           user;
    int            roomId = -1;

    public SmartFoxClient(boolean debug) {
    }

    public void addEventListener(String event, ISFSEventListener listener) {
        listeners.computeIfAbsent(event, name -> new CopyOnWriteArrayList<ISFSEventListener>()).add(listener);
    }

    public void removeEventListener(String event, ISFSEventListener listener) {
        listeners.getOrDefault(event, Collections.<ISFSEventListener>emptyList()).remove(listener);
    }

    public void connect(String ip) {
        connect(ip, 9339);
    }

    public void connect(String ip, int port) {
        SmartFoxServer found = SmartFoxServer.at(new InetSocketAddress(ip, port));
        if (found != null) {
            found.connect(this);
        }
        dispatch("onConnection", "success", found != null);
    }

    public void login(String zone, String name, String password) {
        server.login(this, zone, name);
    }

    public void logout() {
        if (server != null) {
            server.logout(this);
        }
    }

    public void disconnect() {
        if (server != null) {
            server.disconnect(this);
        }
    }

    /** Joins the first room of the zone. */
    public void autoJoin() {
        server.join(this, -1);
    }

    public void joinRoom(int id) {
        server.join(this, id);
    }

    /** Makes a room; the properties (room variables and such) are not kept by the stand-in. */
    public void createRoom(String name, int maxUsers, Map<String, Object> properties) {
        server.createRoom(this, name, maxUsers);
    }

    public void sendPublicMessage(String message) {
        server.sendPublicMessage(this, message);
    }

    public void sendPrivateMessage(String message, int recipientId) {
        server.sendPrivateMessage(this, message, recipientId);
    }

    public Map<Integer, Room> getAllRooms() {
        SmartFoxServer current = server;
        return current == null ? Collections.<Integer, Room>emptyMap() : current.rooms(this);
    }

    /** Hands an event, with its parameters as name, value pairs, to the listeners on the client's thread. */
    void dispatch(final String name, Object... params) {
        SFSEvent.Params values = new SFSEvent.Params();
        for (int i = 0; i < params.length; i += 2) {
            values.put((String) params[i], params[i + 1]);
        }
        final SFSEvent event = new SFSEvent(name, values);
        events.execute(() -> {
            for (ISFSEventListener listener : listeners.getOrDefault(name, Collections.<ISFSEventListener>emptyList())) {
                listener.handleEvent(event);
            }
        });
    }
}

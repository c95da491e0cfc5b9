package it.gotoandplay.smartfoxclient;

import it.gotoandplay.smartfoxclient.data.Room;
import it.gotoandplay.smartfoxclient.data.User;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in for the SmartFox chat server, running in this process on this machine's
 * loopback address: zones made on first login, each with one room, "Lobby", that autoJoin enters;
 * names unique in a zone; rooms with a user limit; public messages to the room, private ones to
 * the recipient and back to the sender. Stopping it loses every client's connection.
 */
public final class SmartFoxServer {

    /**
     * Clients find a running server through this in-process map keyed by loopback address and
     * port, and no socket is opened, unlike the real SmartFoxServer, which clients reach over a
     * TCP connection (by default on port 9339, as the client's connect also uses).
     */
    private static final Map<InetSocketAddress, SmartFoxServer> RUNNING = new ConcurrentHashMap<InetSocketAddress, SmartFoxServer>();

    private final InetSocketAddress              address;
    private final List<SmartFoxClient>           clients = new ArrayList<SmartFoxClient>();
    private final Map<String, Map<Integer, Room>> zones  = new LinkedHashMap<String, Map<Integer, Room>>();
    private int                                  nextId  = 1;

    private SmartFoxServer(InetSocketAddress address) {
        this.address = address;
    }

    public static SmartFoxServer start(int port) {
        SmartFoxServer server = new SmartFoxServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        RUNNING.put(server.address, server);
        return server;
    }

    static SmartFoxServer at(InetSocketAddress address) {
        return RUNNING.get(address);
    }

    public synchronized void stop() {
        RUNNING.remove(address);
        for (SmartFoxClient client : clients) {
            client.server = null;
            client.user = null;
            client.zone = null;
            client.roomId = -1;
            client.dispatch("onConnectionLost");
        }
        clients.clear();
    }

    synchronized void connect(SmartFoxClient client) {
        client.server = this;
        clients.add(client);
    }

    synchronized void disconnect(SmartFoxClient client) {
        logout(client);
        clients.remove(client);
        client.server = null;
    }

    synchronized void login(SmartFoxClient client, String zone, String name) {
        boolean taken = inZone(zone).stream().anyMatch(other -> other.user.getName().equals(name));
        if (taken || client.user != null) {
            client.dispatch("onLogin", "success", false, "error", taken ? "The name is already taken" : "User already logged in");
            return;
        }
        // A zone unknown so far is made here on first login, with one "Lobby" room for 50 users.
        // The real SmartFoxServer takes its zones and their rooms from its configuration.
        zones.computeIfAbsent(zone, key -> {
            Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
            rooms.put(nextId, new Room(nextId++, "Lobby", 50, new LinkedHashMap<Integer, User>()));
            return rooms;
        });
        client.zone = zone;
        client.user = new User(nextId++, name);
        client.myUserName = name;
        client.dispatch("onLogin", "success", true);
        client.dispatch("onRoomListUpdate");
    }

    synchronized void logout(SmartFoxClient client) {
        if (client.user != null) {
            leave(client);
            userCountChanged(client.zone);
            client.user = null;
            client.zone = null;
        }
    }

    /** Joins the room with the given id, or the zone's first for -1; a full room is not joined. */
    synchronized void join(SmartFoxClient client, int id) {
        Map<Integer, Room> rooms = zones.get(client.zone);
        Room room = id < 0 ? rooms.values().iterator().next() : rooms.get(id);
        if (room == null || room.getId() == client.roomId || room.getUserCount() >= room.getMaxUsers()) {
            return;
        }
        leave(client);
        room.getUserList().put(client.user.getId(), client.user);
        client.roomId = room.getId();
        client.dispatch("onJoinRoom", "room", copy(room));
        for (SmartFoxClient other : inRoom(client.zone, room.getId())) {
            if (other != client) {
                other.dispatch("onUserEnterRoom", "user", client.user, "room", copy(room));
            }
        }
        userCountChanged(client.zone);
    }

    private void leave(SmartFoxClient client) {
        Room room = zones.get(client.zone).get(client.roomId);
        if (room != null) {
            room.getUserList().remove(client.user.getId());
            client.roomId = -1;
            for (SmartFoxClient other : inRoom(client.zone, room.getId())) {
                other.dispatch("onUserLeaveRoom", "userName", client.user.getName(), "room", copy(room));
            }
        }
    }

    /** A room of that name already in the zone is not made again. */
    synchronized void createRoom(SmartFoxClient client, String name, int maxUsers) {
        Map<Integer, Room> rooms = zones.get(client.zone);
        if (rooms.values().stream().noneMatch(room -> room.getName().equals(name))) {
            Room room = new Room(nextId++, name, maxUsers, new LinkedHashMap<Integer, User>());
            rooms.put(room.getId(), room);
            for (SmartFoxClient other : inZone(client.zone)) {
                other.dispatch("onRoomAdded", "room", copy(room));
            }
        }
    }

    synchronized void sendPublicMessage(SmartFoxClient client, String message) {
        Room room = zones.get(client.zone).get(client.roomId);
        if (room == null) {
            return;
        }
        for (SmartFoxClient other : inRoom(client.zone, client.roomId)) {
            other.dispatch("onPublicMessage", "sender", client.user, "message", message, "room", copy(room));
        }
    }

    synchronized void sendPrivateMessage(SmartFoxClient client, String message, int recipientId) {
        for (SmartFoxClient other : inZone(client.zone)) {
            if (other.user.getId() == recipientId) {
                other.dispatch("onPrivateMessage", "sender", client.user, "message", message);
                if (other != client) {
                    client.dispatch("onPrivateMessage", "sender", client.user, "message", message);
                }
            }
        }
    }

    synchronized Map<Integer, Room> rooms(SmartFoxClient client) {
        Map<Integer, Room> copies = new LinkedHashMap<Integer, Room>();
        for (Room room : zones.getOrDefault(client.zone, Collections.<Integer, Room>emptyMap()).values()) {
            copies.put(room.getId(), copy(room));
        }
        return copies;
    }

    private void userCountChanged(String zone) {
        for (SmartFoxClient other : inZone(zone)) {
            other.dispatch("onUserCountChange");
        }
    }

    private List<SmartFoxClient> inZone(String zone) {
        List<SmartFoxClient> found = new ArrayList<SmartFoxClient>();
        for (SmartFoxClient client : clients) {
            if (client.user != null && Objects.equals(client.zone, zone)) {
                found.add(client);
            }
        }
        return found;
    }

    private List<SmartFoxClient> inRoom(String zone, int roomId) {
        List<SmartFoxClient> found = inZone(zone);
        found.removeIf(client -> client.roomId != roomId);
        return found;
    }

    /** What a client is handed: a copy, which later changes on the server leave alone. */
    private static Room copy(Room room) {
        return new Room(room.getId(), room.getName(), room.getMaxUsers(), new LinkedHashMap<Integer, User>(room.getUserList()));
    }
}

/*
 * Holds a room's id, name, capacity and users keyed by id.
 */
package it.gotoandplay.smartfoxclient.data;

import java.util.Map;

/**
 * Stand-in for the SmartFox client library's room: its users by id.
 */
public class Room {

    private final int                id;
    private final String             name;
    private final int                maxUsers;
    private final Map<Integer, User> users;

    public Room(int id, String name, int maxUsers, Map<Integer, User> users) {
        this.id = id;
        this.name = name;
        this.maxUsers = maxUsers;
        this.users = users;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public int getUserCount() {
        return users.size();
    }

    public Map<Integer, User> getUserList() {
        return users;
    }
}

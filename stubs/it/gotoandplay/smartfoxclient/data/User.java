/*
 * Holds a user's fixed id and name.
 */
package it.gotoandplay.smartfoxclient.data;

/**
 * Stand-in for the SmartFox client library's user.
 */
public class User {

    private final int    id;
    private final String name;

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

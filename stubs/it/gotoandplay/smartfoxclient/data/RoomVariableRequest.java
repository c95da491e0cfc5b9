package it.gotoandplay.smartfoxclient.data;

/**
 * Stand-in for the SmartFox client library's request for a room variable: its value, type and
 * whether it is private.
 */
public class RoomVariableRequest {

    public final String  value;
    public final String  type;
    public final boolean isPrivate;

    public RoomVariableRequest(String value, String type) {
        this(value, type, false);
    }

    public RoomVariableRequest(String value, String type, boolean isPrivate) {
        this.value = value;
        this.type = type;
        this.isPrivate = isPrivate;
    }
}

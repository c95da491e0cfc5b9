package it.gotoandplay.smartfoxclient.data;

/**
 * Stand-in for the SmartFox client library's variable types.
 */
public class SFSVariable {

    public static final String TYPE_NUMBER = "n";
}

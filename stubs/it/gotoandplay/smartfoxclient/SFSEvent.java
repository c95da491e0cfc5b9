package it.gotoandplay.smartfoxclient;

import java.util.HashMap;

/**
 * Stand-in for the SmartFox client library's event: a name and its parameters.
 */
public class SFSEvent {

    private final String name;
    private final Params params;

    public SFSEvent(String name, Params params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Params getParams() {
        return params;
    }

    public static class Params extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        public boolean getBool(String key) {
            return Boolean.TRUE.equals(get(key));
        }

        public String getString(String key) {
            return (String) get(key);
        }
    }
}

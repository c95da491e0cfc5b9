package it.gotoandplay.smartfoxclient;

/**
 * Stand-in for the SmartFox client library's event listener.
 */
public interface ISFSEventListener {

    void handleEvent(SFSEvent event);
}

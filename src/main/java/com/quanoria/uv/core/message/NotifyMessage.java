package com.quanoria.uv.core.message;

/**
 * A notify: a name and its value, as carried by an FLV data tag.
 */
public final class NotifyMessage {

    public final String name;
    public final Object value;
    /** Where the notify came from; null when it was made locally. */
    public final Object source;

    public NotifyMessage(String name, Object value, Object source) {
        this.name = name;
        this.value = value;
        this.source = source;
    }

    @Override
    public String toString() {
        return "NotifyMessage [" + name + " : " + value + "]";
    }
}

/*
 * Turns the body of an FLV data tag into a NotifyMessage and back. The body is a name as an AMF0
 * string followed by one AMF0 value, and both are read or written with the same context and
 * options.
 */
package com.quanoria.uv.a.b;

import com.quanoria.uv.amf.AmfDecoder;
import com.quanoria.uv.amf.AmfEncoder;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.core.message.NotifyMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The body of an FLV data tag: the notify's name as an AMF0 string, then its value.
 */
public final class NotifyMessageCodec {

    private NotifyMessageCodec() {
    }

    public static NotifyMessage decode(InputStream in, AmfContext ctx, Object options) throws IOException {
        // A first value that is not a string fails here with ClassCastException, while a decoded
        // AMF0 null gives a null name.
        String name = (String) AmfDecoder.decode(in, ctx, options);
        return new NotifyMessage(name, AmfDecoder.decode(in, ctx, options), null);
    }

    public static void encode(OutputStream out, NotifyMessage notify, AmfContext ctx, Object options) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        AmfEncoder.writeString(dout, notify.name);
        AmfEncoder.writeValue(dout, notify.value, ctx, options);
        dout.flush();
    }
}

package com.quanoria.uv.amf;

import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads AMF0 values: numbers as Double, booleans, strings, objects and ECMA arrays as Map,
 * strict arrays as List, null, and references to earlier objects.
 */
public final class AmfDecoder {

    private AmfDecoder() {
    }

    /**
     * Decodes one value. The object end marker 0x00 0x00 0x09 (an empty name, then the end type)
     * decodes as the empty string when the stream supports mark.
     *
     * @param options no options are defined for AMF0; callers pass null
     */
    public static Object decode(InputStream in, AmfContext ctx, Object options) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int type = din.readUnsignedByte();
        switch (type) {
            case AmfEncoder.NUMBER:
                if (in.markSupported()) {
                    in.mark(2);
                    if (in.read() == 0 && in.read() == AmfEncoder.OBJECT_END) {
                        return "";
                    }
                    in.reset();
                }
                return din.readDouble();
            case AmfEncoder.BOOLEAN:
                return din.readUnsignedByte() != 0;
            case AmfEncoder.STRING:
                return readString(din);
            case AmfEncoder.NULL:
                return null;
            case AmfEncoder.REFERENCE:
                return ctx.get(din.readUnsignedShort());
            case AmfEncoder.OBJECT:
            case AmfEncoder.ECMA_ARRAY: {
                if (type == AmfEncoder.ECMA_ARRAY) {
                    din.readInt(); // count, a hint only: the end marker ends the entries
                }
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                ctx.add(map);
                for (String key = readString(din); key.length() > 0; key = readString(din)) {
                    map.put(key, decode(din, ctx, options));
                }
                din.readUnsignedByte(); // object end
                return map;
            }
            case AmfEncoder.STRICT_ARRAY: {
                int count = din.readInt();
                List<Object> list = new ArrayList<Object>(count);
                ctx.add(list);
                for (int i = 0; i < count; i++) {
                    list.add(decode(din, ctx, options));
                }
                return list;
            }
            default:
                throw new IOException("Unsupported AMF0 type " + type);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

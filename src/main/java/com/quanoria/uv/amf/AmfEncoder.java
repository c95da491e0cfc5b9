package com.quanoria.uv.amf;

import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Writes AMF0 values: Number, Boolean, String, Map (as ECMA array), List (as strict array) and
 * null. It writes no references, so a reader may decode each value with a context of its own.
 */
public final class AmfEncoder {

    static final int NUMBER       = 0x00;
    static final int BOOLEAN      = 0x01;
    static final int STRING       = 0x02;
    static final int OBJECT       = 0x03;
    static final int NULL         = 0x05;
    static final int REFERENCE    = 0x07; // read only
    static final int ECMA_ARRAY   = 0x08;
    static final int OBJECT_END   = 0x09;
    static final int STRICT_ARRAY = 0x0A;

    private AmfEncoder() {
    }

    /** Writes a string value: the string type, then the UTF-8 bytes after their 16-bit length. */
    public static void writeString(DataOutputStream out, String value) throws IOException {
        out.write(STRING);
        writeName(out, value);
    }

    private static void writeName(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * @param options no options are defined for AMF0; callers pass null
     */
    public static void writeValue(DataOutputStream out, Object value, AmfContext ctx, Object options)
            throws IOException {
        if (value == null) {
            out.write(NULL);
        }
        else if (value instanceof Number) {
            out.write(NUMBER);
            out.writeDouble(((Number) value).doubleValue());
        }
        else if (value instanceof Boolean) {
            out.write(BOOLEAN);
            out.write((Boolean) value ? 1 : 0);
        }
        else if (value instanceof String) {
            writeString(out, (String) value);
        }
        else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(ECMA_ARRAY);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeName(out, String.valueOf(entry.getKey()));
                writeValue(out, entry.getValue(), ctx, options);
            }
            out.writeShort(0);
            out.write(OBJECT_END);
        }
        else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(STRICT_ARRAY);
            out.writeInt(list.size());
            for (Object item : list) {
                writeValue(out, item, ctx, options);
            }
        }
        else {
            throw new IOException("No AMF0 type for " + value.getClass().getName());
        }
    }
}

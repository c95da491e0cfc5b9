package com.quanoria.uv.a.a;

/**
 * The first byte of an FLV video tag: frame type in the high four bits, codec id in the low four.
 */
public final class FlvVideoTag {

    private FlvVideoTag() {
    }

    /** Frame type: 1 keyframe, 2 inter frame, ... 5 info or command frame. */
    public static int frameType(int tag) {
        return (tag >> 4) & 0x0f;
    }

    /** Codec id: 2 Sorenson H.263, ... 7 AVC. */
    public static int codecId(int tag) {
        return tag & 0x0f;
    }
}

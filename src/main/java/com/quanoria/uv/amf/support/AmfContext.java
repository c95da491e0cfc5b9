package com.quanoria.uv.amf.support;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects, ECMA arrays and strict arrays met so far in one AMF0 body, in order; an AMF0
 * reference is an index into them.
 */
public final class AmfContext {

    private final List<Object> objects = new ArrayList<Object>();

    public void add(Object object) {
        objects.add(object);
    }

    public Object get(int index) {
        return objects.get(index);
    }

    /** Index of this very object (not an equal one), or -1. */
    public int indexOf(Object object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                return i;
            }
        }
        return -1;
    }
}

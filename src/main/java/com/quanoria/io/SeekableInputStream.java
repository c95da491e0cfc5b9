package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input that can move to any position; available is what is left after the position.
 */
public abstract class SeekableInputStream extends InputStream {

    public abstract void seek(long position) throws IOException;
}

package com.quanoria.uv.stream.support;

import java.io.File;

/**
 * A media stream read from a file.
 */
public abstract class FileMediaStream {

    protected final File file;

    protected FileMediaStream(File file) {
        this.file = file;
    }

    public void release() {
    }
}

/*
 * Reads a file through a RandomAccessFile opened read-only, so seek moves the same file pointer
 * that read and available use, and close releases the file.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable input over a file.
 */
public final class SeekableFileInputStream extends SeekableInputStream {

    private final RandomAccessFile file;

    public SeekableFileInputStream(String fileName) throws IOException {
        file = new RandomAccessFile(fileName, "r");
    }

    @Override
    public void seek(long position) throws IOException {
        file.seek(position);
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        // Counts the bytes from the pointer to the end, clamped at zero because seek may place the
        // pointer past the end: length 100 and pointer 150 give 0.
        return (int) Math.max(0, file.length() - file.getFilePointer());
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}

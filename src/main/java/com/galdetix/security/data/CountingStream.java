/*
 * Passes every call through to the wrapped stream and counts only the bytes that reads return.
 * Skipped bytes are not counted. After mark and reset, bytes read again are counted again.
 */
package com.galdetix.security.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream and counts the number of bytes passing through it on read.
 */
public class CountingStream extends InputStream {
    
    private InputStream _upstream;
    
    private long _count;

    public CountingStream(InputStream in) {
        _upstream = in;
    }

    @Override
    public int available() throws IOException {
        return _upstream.available();
    }

    @Override
    public void close() throws IOException {
        _upstream.close();
    }

    public long getByteCount() {
        return _count;
    }
    
    @Override
    public void mark(int readlimit) {
        _upstream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return _upstream.markSupported();
    }

    @Override
    public int read() throws IOException {
        int out = _upstream.read();
        // A return of -1 at end of stream is not counted.
        if (out != -1) {
            ++_count;
        }
        return out;
    }

    @Override
    public synchronized void reset() throws IOException {
        _upstream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Bytes skipped here never reach getByteCount.
        return _upstream.skip(byteCount);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int out = _upstream.read(buffer);
        // Both -1 at end of stream and a zero-length read leave the count unchanged.
        if (out > 0) {
            _count += out;
        }
        return out;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int out = _upstream.read(buffer, offset, length);
        if (out > 0) {
            _count += out;
        }
        return out;
    }
}

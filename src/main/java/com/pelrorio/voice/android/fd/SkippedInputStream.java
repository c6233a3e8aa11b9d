package com.pelrorio.voice.android.fd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drops the first bytes of a stream, then passes reads through.
 */
public class SkippedInputStream extends FilterInputStream {
    private int skipLength;

    public SkippedInputStream(InputStream in, int skipLength) {
        super(in);
        this.skipLength = skipLength;
    }

    @Override
    public int read() throws IOException {
        for (; skipLength > 0; skipLength--) {
            if (in.read() < 0) {
                return -1;
            }
        }
        return in.read();
    }

    /**
     * While bytes are still being dropped, a read may return 0.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = in.read(buffer, offset, length);
        if (read <= 0 || skipLength == 0) {
            return read;
        }
        int skipped = Math.min(skipLength, read);
        skipLength -= skipped;
        System.arraycopy(buffer, offset + skipped, buffer, offset, read - skipped);
        return read - skipped;
    }
}

package com.pelrorio.voice.android.sdk.util;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Reuses the array-backed audio buffers that are handed from the recorder to the connection.
 */
public class ByteBufferPool {
    private static final ByteBufferPool instance = new ByteBufferPool();

    private final LinkedList<ByteBuffer> buffers = new LinkedList<>();

    public static ByteBufferPool getInstance() {
        return instance;
    }

    /**
     * A buffer at position 0 whose limit is size; a released one is reused when it is big enough.
     */
    public synchronized ByteBuffer getBuffer(int size) {
        Iterator<ByteBuffer> iterator = buffers.iterator();
        while (iterator.hasNext()) {
            ByteBuffer buffer = iterator.next();
            if (buffer.capacity() >= size) {
                iterator.remove();
                buffer.clear();
                buffer.limit(size);
                return buffer;
            }
        }
        return ByteBuffer.allocate(size);
    }

    public synchronized void releaseBuffer(ByteBuffer buffer) {
        buffers.add(buffer);
    }
}

/*
 * Callback contract for a byte stream, with a shared empty STOP marker buffer.
 */
package com.pelrorio.voice.android.sdk.bytesplitter;

import java.nio.ByteBuffer;

public interface ByteOutput {
    ByteBuffer STOP = ByteBuffer.allocate(0);

    void onStart();
    void onBytes(ByteBuffer buffer);
    void onStop();
}

/*
 * Drives VadByteOutput with 100 ms buffers of a 440 Hz tone or of silence, and counts how often
 * its end callback fires. It must fire once after enough silence follows speech, not again within
 * the same start, and never for silence alone.
 */
package com.pelrorio.voice.android.sdk.impl;

import com.pelrorio.voice.android.sdk.util.ByteBufferPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VadByteOutputTest {
    /**
     * 3200 bytes are 1600 16-bit samples, which is 100 ms at the 16000 Hz rate passed to the
     * output.
     */
    private static final int BUFFER_SIZE = 3200; // 100 ms
    private static final int END_FRAMES = 30; // 300 ms

    private int voiceEnds;
    private final VadByteOutput output = new VadByteOutput(16000, END_FRAMES, () -> voiceEnds++);

    private void feed(int buffers, int amplitude) {
        for (int b = 0; b < buffers; b++) {
            ByteBuffer buffer = ByteBufferPool.getInstance().getBuffer(BUFFER_SIZE);
            // The absolute putShort leaves the buffer position alone, and amplitude 0 makes every
            // sample zero.
            for (int i = 0; i < BUFFER_SIZE / 2; i++) {
                buffer.putShort(2 * i, Short.reverseBytes(
                        (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000))));
            }
            output.onBytes(buffer);
        }
    }

    @Test
    public void speechThenSilenceEndsVoiceOnce() {
        feed(2, 8000); // skipped: not started
        output.onStart();
        feed(5, 8000);
        assertEquals(0, voiceEnds);
        feed(2, 0);
        assertEquals(0, voiceEnds);
        // Four silent buffers (400 ms) pass the 300 ms end span, while two (200 ms) did not.
        feed(2, 0);
        assertEquals(1, voiceEnds);
        feed(5, 8000);
        feed(5, 0);
        assertEquals(1, voiceEnds);
        output.onStop();
    }

    @Test
    public void silenceAloneNeverEndsVoice() {
        output.onStart();
        feed(20, 0);
        assertEquals(0, voiceEnds);
        output.onStop();
    }
}

/*
 * Checks that computeVolume gives percent of full scale: zeroed bytes give 0, samples of 0xFF then
 * 0x7F (32767 read little-endian) give 100, and a one-byte range gives 0.
 */
package com.pelrorio.voice.android.sdk.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PcmTest {

    @Test
    public void volumeIsInPercentOfTheBuffer() {
        assertEquals(0, Pcm.computeVolume(new byte[4096], 0, 4096));

        byte[] fullScale = new byte[4096];
        for (int i = 0; i < fullScale.length; i += 2) {
            fullScale[i] = (byte) 0xFF;
            fullScale[i + 1] = 0x7F;
        }
        assertEquals(100, Pcm.computeVolume(fullScale, 0, fullScale.length));

        assertEquals(0, Pcm.computeVolume(fullScale, 0, 1));
    }
}

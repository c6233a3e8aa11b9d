/*
 * Estimates a 0–100 loudness level from 16-bit little-endian PCM bytes by sampling pairs at a
 * fixed stride.
 */
package com.pelrorio.voice.android.sdk.util;

public class Pcm {
    public static int computeVolume(byte[] voiceBuffer, int offset, int length) {
        if (length <= 1) {
            return 0;
        }
        long v = 0;
        int samples = 0;
        int k = voiceBuffer.length / 128;
        // The stride is about 1/128 of the whole array and kept even so each step lands on a
        // sample boundary; for example, 1000 bytes gives 7, reduced to 6.
        if (k % 2 != 0) k--;
        if (k == 0) k = 2;
        for (int i = offset; i < length - 1; i += k) {
            v += Math.pow(Math.abs((voiceBuffer[i] & 0xFF) | (voiceBuffer[i + 1] << 8)), 2);
            samples++;
        }

        double amplitude = Math.sqrt(v / samples);

        // The square root compresses the RMS amplitude: an RMS of 2500 gives 50, and any RMS of
        // 10000 or more is capped at 100.
        int percent = (int) Math.pow(amplitude, 0.5);

        return Math.min(percent, 100);
    }
}

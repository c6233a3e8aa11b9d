package com.pelrorio.adman.voice;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.CountDownLatch;

/**
 * Feeds the given PCM to every AudioRecord; once it is used up, reads get no bytes.
 */
class Microphone implements ShadowAudioRecord.AudioRecordSource {
    final CountDownLatch usedUp = new CountDownLatch(1);
    private final byte[] audio;
    private int position;

    Microphone(byte[] audio) {
        this.audio = audio;
        ShadowAudioRecord.setSource(this);
    }

    @Override
    public synchronized int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        int read = Math.min(size, audio.length - position);
        System.arraycopy(audio, position, data, offset, read);
        position += read;
        if (position == audio.length) {
            usedUp.countDown();
        }
        return read;
    }

    /**
     * 16 kHz mono 16-bit PCM: a 440 Hz tone of the given amplitude, 0 for silence.
     */
    static byte[] tone(int milliseconds, int amplitude) {
        byte[] pcm = new byte[milliseconds * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}

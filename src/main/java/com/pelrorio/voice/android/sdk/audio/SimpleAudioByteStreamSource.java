/*
 * Wraps the Android AudioRecord as an InputStream of 16 kHz mono 16-bit PCM. The recorder is
 * created with the platform's minimum buffer size and started on the first read. Each read passes
 * straight to AudioRecord.read, with negative codes turned into IOException. close() stops and
 * releases it and clears the field, so a later read would open a new recorder.
 */
package com.pelrorio.voice.android.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * The microphone as a stream of 16 kHz mono 16-bit PCM. Recording starts on the first read and
 * ends on close().
 */
public class SimpleAudioByteStreamSource extends InputStream {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord audioRecord;

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask maps the signed byte to 0..255, so -1 only means no byte was read, which also
        // happens when the recorder returns 0 bytes.
        return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (audioRecord == null) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
                    AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING));
            audioRecord.startRecording();
        }
        int read = audioRecord.read(buffer, offset, length);
        if (read < 0) {
            throw new IOException("AudioRecord read error " + read);
        }
        return read;
    }

    @Override
    public void close() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}

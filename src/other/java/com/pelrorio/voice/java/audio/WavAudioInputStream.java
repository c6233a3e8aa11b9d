/*
 * Wraps a WAV stream and parses its header when constructed. In real-time mode it throttles reads
 * so bytes arrive no faster than the header's byte rate. Each read adds to a running byte count,
 * and the first read after a reset records a start time. waitForNext then sleeps until the elapsed
 * time catches up with the count divided by the byte rate.
 */
package com.pelrorio.voice.java.audio;

import java.io.IOException;
import java.io.InputStream;

public class WavAudioInputStream extends InputStream {
    private static final boolean LOG_DEBUG = false;
    private static final int MAX_REALTIME_READ_SIZE = 512;

    private final WavHeader wavHeader;

    private final InputStream wavInputStream;

    private boolean realTime;
    private int totalBytesRead = 0;
    private long startTime;

    public WavAudioInputStream(InputStream wavInputStream) throws WavHeaderUtil.WavHeaderFactoryException {
        this(wavInputStream, true);
    }

    public WavAudioInputStream(InputStream wavInputStream, boolean realTime) throws WavHeaderUtil.WavHeaderFactoryException {
        this.wavHeader = WavHeaderUtil.read(wavInputStream);
        this.wavInputStream = wavInputStream;
        setRealTimeFlag(realTime);
    }

    public WavHeader getWavHeader() {
        return wavHeader;
    }

    public void setRealTimeFlag(boolean realTime) {
        // Only a switch from off to on restarts the pacing count, so time spent outside real-time
        // mode doesn't trigger a catch-up burst.
        if (!this.realTime && realTime) {
            resetRealTime();
        }
        this.realTime = realTime;
    }

    public boolean isRealTime() {
        return this.realTime;
    }

    public void resetRealTime() {
        totalBytesRead = 0;
    }

    @Override
    public int read() throws IOException {
        int length = wavInputStream.read();
        if (length>=0 && realTime) {
            // A zero count means this is the first byte since construction or reset, so the pacing
            // clock starts here.
            if (totalBytesRead == 0) {
                startTime = System.currentTimeMillis();
            }

            totalBytesRead += 1;

            waitForNext();
        }

        return length;
    }

    @Override
    public int read(byte[] toByte) throws IOException {
        // In real-time mode at most 512 bytes are requested per call, so callers should expect
        // short reads and pacing stays fine-grained.
        int bytesToRead = realTime ? Math.min(MAX_REALTIME_READ_SIZE, toByte.length) : toByte.length;

        int length = wavInputStream.read(toByte, 0, bytesToRead);
        if (length<0) return length;

        if (realTime) {
            if (totalBytesRead == 0) {
                startTime = System.currentTimeMillis();
            }

            totalBytesRead += length;

            waitForNext();
        }

        return length;
    }

    private void waitForNext() {
        try {
            long currentTime = System.currentTimeMillis();
            long timeConsumed = currentTime-startTime;
            // This is the time the bytes read so far should take; for example, 88200 bytes at
            // 44100 bytes per second gives 2000 ms.
            long bytesConsumedInTime = (long) (1000.0 * totalBytesRead / wavHeader.getByteRate());

            if (timeConsumed<bytesConsumedInTime) {
                Thread.sleep(bytesConsumedInTime-timeConsumed); // Delay to simulate real-time streaming
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can detect it, while the read itself still
            // returns its data.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws IOException {
        wavInputStream.close();
    }
}

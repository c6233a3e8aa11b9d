/*
 * Runs one voice search end to end inside a Robolectric test, using the local voice server and a
 * file in place of the microphone. The server's URL is published under the property that Region
 * names, and a SimpleAdman carries the region, site and ad that the search sends. The shadowed
 * AudioRecord hands out the file at real-time pace, and a VoiceRecognition over the adman streams
 * it while the listener prints transcripts, the result and timings. Two latches fix the order of
 * the end: stop the search once the file is used up, and shut the server down only after a final
 * callback.
 */
package com.pelrorio.example;

import com.pelrorio.adman.Region;
import com.pelrorio.adman.SimpleAdman;
import com.pelrorio.adman.voice.VoiceRecognition;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.server.VoiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * A voice search as an app runs it, against the voice server stand-in, with the microphone fed
 * from a file of raw 16 kHz mono 16-bit PCM at the pace of real time:
 * mvn -B -q test -Dtest=VoiceSearchExample -Daudio=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchExample {
    /**
     * 16000 samples per second times 2 bytes per sample is 32000 bytes per second, so 32 bytes of
     * audio stand for one millisecond.
     */
    private static final int BYTES_PER_MS = 32;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("audio");
        byte[] audio;
        try {
            audio = Files.readAllBytes(Paths.get(file == null ? "" : file));
        } catch (IOException e) {
            System.out.println("Cannot read the audio file '" + file + "' (give -Daudio=FILE, raw 16 kHz mono 16-bit PCM): " + e);
            // Returning rather than throwing lets the test pass with only a printed hint when no
            // readable file is given.
            return;
        }

        VoiceServer server = new VoiceServer();
        server.start();
        // Set before VoiceRecognition is created below.
        System.setProperty(Region.VOICE_SERVER_PROPERTY, server.url());

        // The host's part: the ad core's request, user and the ad on air
        SimpleAdman adman = new SimpleAdman();
        adman.request.region = Region.GLOBAL;
        adman.request.siteId = 1;
        adman.currentAd = new VASTInline();
        adman.currentAd.id = "example-ad";

        CountDownLatch usedUp = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Both fields are only touched from the recording thread's reads.
            private long start;
            private int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // The clock starts at the first read, so time spent on setup does not count
                // against the pacing.
                if (start == 0) {
                    start = System.currentTimeMillis();
                }
                // Once the file is used up, every later read returns 0 bytes rather than -1, so
                // the search keeps running until stopSearch is called.
                int read = Math.min(size, audio.length - position);
                // The chunk is released when real time reaches the end of the audio it holds. For
                // example, the first 3200 bytes are due at start + 3200 / 32 = start + 100 ms, and
                // the next 3200 bytes at start + 200 ms.
                long due = start + (position + read) / BYTES_PER_MS;
                try {
                    Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                System.arraycopy(audio, position, data, offset, read);
                position += read;
                // This also holds on every later zero-byte read, but counting down a latch already
                // at zero does nothing.
                if (position == audio.length) {
                    usedUp.countDown();
                }
                return read;
            }
        });

        VoiceRecognition recognition = new VoiceRecognition(adman);
        recognition.setListener(new VoiceSearchListener() {
            @Override
            public void onTranscriptionUpdate(TranscriptModel model) {
                System.out.println("transcript: " + model.getTranscript());
            }

            @Override
            public void onResponse(ResponseModel response, VoiceSearchInfo info) {
                System.out.println("result: transcript '" + response.getTranscript() + "', action '" + response.getAction() + "'");
                end(info);
            }

            @Override
            public void onError(Throwable e, VoiceSearchInfo info) {
                System.out.println("error: " + info.getErrorType() + " " + e);
                end(info);
            }

            @Override
            public void onAbort(VoiceSearchInfo info) {
                System.out.println("aborted");
                end(info);
            }

            // Shared by the three callbacks that end a search, so whichever one comes releases the
            // main thread.
            private void end(VoiceSearchInfo info) {
                System.out.println("total " + info.getTotalDuration() + " ms, recording " + info.getRecordingDuration()
                        + " ms, receiving " + info.getReceivingDuration() + " ms, VAD " + info.getVadSource());
                ended.countDown();
            }

            @Override
            public void onRecordingStarted() {
                System.out.println("recording started");
            }

            @Override
            public void onRecordingStopped() {
                System.out.println("recording stopped");
            }
        });
        recognition.startSearch();
        // The wait is for the file to be used up, not for speech to end, so a long file keeps
        // recording to its last byte.
        usedUp.await();
        recognition.stopSearch(false);
        // The server is shut down only after the search has reported its end.
        ended.await();
        server.shutdown();
    }
}

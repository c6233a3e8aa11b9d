/*
 * Streams audio from an InputStream to a voice connection and passes the connection's events on to
 * a VoiceSearchListener. start() opens the connection and launches RecordingThread, which moves
 * 100 ms chunks in pooled buffers into the connection's audio queue until recording is cleared.
 * Recording ends when stopped by hand, at the end of the stream, or through the server's VAD,
 * either at once or after a window. State goes from INIT to STARTED, then SEARCHING once recording
 * ends, then one end state. Transitions are synchronized on the instance; the two volatile fields
 * are read by RecordingThread without the lock.
 */
package com.pelrorio.voice.android.sdk;

import android.net.Uri;
import android.util.Log;

import com.pelrorio.voice.android.sdk.VoiceSearchInfo.ErrorType;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo.VadSource;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnection;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnectionConfig;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnectionFactory;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeoutException;

/**
 * One voice search: a recording thread streams the audio source over a voice connection, and the
 * connection's events go to the listener. Exactly one of onResponse, onError and onAbort ends the
 * search, and no callback follows it.
 */
public class VoiceSearch {
    private static final String LOG_TAG = "VoiceSearch";
    // 100 ms of 16 kHz mono 16-bit audio
    private static final int BUFFER_SIZE = 3200;

    private final VoiceConnectionConfig config;
    private final InputStream audioSource;
    private final int serverVadWindow;
    private final VoiceSearchListener listener;
    /**
     * Collects start, recording end and end times, the VAD source, any error and the response
     * body; it is built once for the final callback.
     */
    private final VoiceSearchInfo.Builder info = new VoiceSearchInfo.Builder();

    private VoiceSearchState state = VoiceSearchState.STATE_INIT;
    private VoiceConnection connection;
    /**
     * Read by RecordingThread on each loop pass without the lock, so it must be volatile for a
     * stop to be seen.
     */
    private volatile boolean recording;
    // When the server's VAD ends recording, in System.currentTimeMillis() time; -1 until then
    private volatile long serverVadEnd = -1;

    private VoiceSearch(Builder builder) {
        config = new VoiceConnectionConfig(Uri.parse(builder.endpoint), builder.requestInfo,
                builder.compressAudio);
        audioSource = builder.audioSource;
        serverVadWindow = builder.serverVadWindow;
        listener = builder.listener;
    }

    public static boolean isDebug() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    /**
     * Throws UnsupportedOperationException for an endpoint that no connection serves.
     */
    public synchronized void start() {
        info.withStartTime(System.currentTimeMillis());
        connection = VoiceConnectionFactory.createConnectionForConfig(config);
        connection.setListener(new ConnectionListener());
        state = VoiceSearchState.STATE_STARTED;
        connection.start();
        // Set before the thread starts, because RecordingThread loops only while this is true and
        // would otherwise queue STOP at once.
        recording = true;
        listener.onRecordingStarted();
        new RecordingThread().start();
    }

    /**
     * Ends recording; the result still comes.
     */
    public synchronized void stopRecording() {
        endRecording(VadSource.MANUAL);
    }

    public synchronized void abort() {
        if (end(VoiceSearchState.STATE_ABORTED)) {
            listener.onAbort(info.build());
        }
    }

    private boolean isActive() {
        // INIT is not active, so abort() or an error before start() does nothing.
        return state == VoiceSearchState.STATE_STARTED || state == VoiceSearchState.STATE_SEARCHING;
    }

    private synchronized void endRecording(VadSource vadSource) {
        // Only the first call records the end time and VAD source and fires onRecordingStopped.
        // Later calls, including the one end() makes, change nothing.
        if (recording) {
            recording = false;
            info.withRecordingEndTime(System.currentTimeMillis()).setVadSource(vadSource);
            // SEARCHING means the audio is done and the search is waiting for the server's result.
            state = VoiceSearchState.STATE_SEARCHING;
            listener.onRecordingStopped();
        }
    }

    /**
     * Moves an active search to its end state; false when it is not active.
     */
    private synchronized boolean end(VoiceSearchState endState) {
        if (!isActive()) {
            return false;
        }
        // Run first so onRecordingStopped always comes before the final callback. If recording was
        // still going, the VAD source is stored as null.
        endRecording(null);
        state = endState;
        // Stopping the connection also stops its timeout, so no timeout is reported after a search
        // has ended.
        connection.stop();
        info.withEndTime(System.currentTimeMillis());
        return true;
    }

    /**
     * Called from RecordingThread and from connection threads; end() lets only the first one
     * report.
     */
    private synchronized void fail(ErrorType errorType, Throwable e) {
        if (end(VoiceSearchState.STATE_ERROR)) {
            listener.onError(e, info.withError(errorType, e).build());
        }
    }

    private class RecordingThread extends Thread {
        @Override
        public void run() {
            ByteBufferPool pool = ByteBufferPool.getInstance();
            BlockingQueue<ByteBuffer> queue = connection.getAudioDataInputQueue();
            try {
                while (recording) {
                    ByteBuffer buffer = pool.getBuffer(BUFFER_SIZE);
                    // A read of 0 passes nothing on, and its buffer goes back to the pool.
                    int read = audioSource.read(buffer.array(), 0, BUFFER_SIZE);
                    if (read > 0) {
                        // The limit marks the valid bytes; the connection sends from index 0 up to
                        // it.
                        buffer.limit(read);
                        queue.add(buffer);
                    } else {
                        pool.releaseBuffer(buffer);
                    }
                    // A negative read is the end of the stream, which ends recording with no VAD
                    // source.
                    if (read < 0) {
                        endRecording(null);
                    } else if (serverVadEnd >= 0 && System.currentTimeMillis() >= serverVadEnd) {
                        endRecording(VadSource.SERVER);
                    }
                }
            } catch (IOException e) {
                fail(ErrorType.AUDIO, e);
            } finally {
                // STOP is queued on every exit, error included, so a sender still waiting on the
                // queue can finish.
                queue.add(ByteOutput.STOP);
                try {
                    audioSource.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Unable to close the audio source", e);
                }
            }
        }
    }

    private class ConnectionListener implements VoiceConnection.Listener {
        @Override
        public void onPartialTranscript(TranscriptModel transcript) {
            synchronized (VoiceSearch.this) {
                // Transcripts that arrive after the search has ended are dropped.
                if (isActive()) {
                    listener.onTranscriptionUpdate(transcript);
                }
            }
        }

        @Override
        public void onResponse(ResponseModel response, String rawData) {
            synchronized (VoiceSearch.this) {
                // end() runs under the lock before the listener call, so a response that arrives
                // after an error or abort is ignored.
                if (end(VoiceSearchState.STATE_FINISHED)) {
                    listener.onResponse(response, info.withContentBody(rawData).build());
                }
            }
        }

        @Override
        public void onConnectionError(String message, Throwable e) {
            fail(ErrorType.NETWORK, e);
        }

        @Override
        public void onConnectionTimeout() {
            fail(ErrorType.TIMEOUT, new TimeoutException("No voice result in time"));
        }

        @Override
        public void onAudioStop() {
            // For example, with a window of 500 and "audio.stop" at time t, recording ends at the
            // first read that returns at or after t + 500. With a window of 0, it ends right here.
            if (serverVadWindow == 0) {
                endRecording(VadSource.SERVER);
            } else {
                serverVadEnd = System.currentTimeMillis() + serverVadWindow;
            }
        }
    }

    public static class Builder {
        private String endpoint;
        private RequestModel requestInfo;
        private InputStream audioSource;
        /**
         * Left at 0 unless set, which ends recording as soon as the server reports the end of
         * speech.
         */
        private int serverVadWindow;
        private boolean compressAudio;
        private VoiceSearchListener listener;

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setRequestInfo(RequestModel requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        public Builder setAudioSource(InputStream audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        /**
         * How long recording goes on after the server's VAD hears the end of speech, in ms.
         */
        public Builder setServerVadWindow(int serverVadWindow) {
            this.serverVadWindow = serverVadWindow;
            return this;
        }

        public Builder setCompressAudio(boolean compressAudio) {
            this.compressAudio = compressAudio;
            return this;
        }

        public Builder setListener(VoiceSearchListener listener) {
            this.listener = listener;
            return this;
        }

        public VoiceSearch build() {
            return new VoiceSearch(this);
        }
    }
}

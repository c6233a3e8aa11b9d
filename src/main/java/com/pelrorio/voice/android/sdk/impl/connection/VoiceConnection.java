package com.pelrorio.voice.android.sdk.impl.connection;

import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Audio is handed over by putting ByteBuffers on the queue from getAudioDataInputQueue(). Putting
 * ByteOutput.STOP there ends the upload.
 */
public interface VoiceConnection {

    /**
     * Return buffer to send to server
     * @return
     */
    BlockingQueue<ByteBuffer> getAudioDataInputQueue();

    /**
     * Connects to server and start reciveing/sending voice data
     */
    void start();

    /**
     * Must be called before start(). The websocket implementation calls the listener from message
     * callbacks without a null check.
     */
    void setListener(Listener listener);

    /**
     * @return true until connections is alive, otherwise false
     */
    boolean isRunning();

    /**
     * Closes connection
     * Optional non-blocking method.
     */
    void stop();

    /**
     * Interface to provide request and respose events
     */
    public interface Listener {
        /**
         * Is called after partial response have received
         * @param transcript parsed message
         */
        void onPartialTranscript(TranscriptModel transcript);

        /**
         * Is called after response have received
         * @param response parsed mesage
         * @param rawData response bytes
         */
        void onResponse(ResponseModel response, String rawData);

        /**
         * Is called after error occurs during request
         * @param message description
         * @param e throwable object
         */
        void onConnectionError(String message, Throwable e);

        /**
         * Is called audio processing timeout was expired
         */
        void onConnectionTimeout();

        /**
         * Is called when the upstream audio is complete.
         */
        void onAudioStop();
    }
}

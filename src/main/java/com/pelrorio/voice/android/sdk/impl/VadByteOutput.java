/*
 * Feeds each audio buffer it receives to a VadStream voice-activity detector and calls the
 * listener when the detector reports the end of voice. onStart builds the detector from the sample
 * rate and minimum end-audio frame length, onBytes checks buffers until VOICE_END, and onStop
 * releases the detector, so onStart must come before onStop. Every incoming buffer goes back to
 * the shared ByteBufferPool, whether or not it was checked.
 */
package com.pelrorio.voice.android.sdk.impl;

import android.util.Log;

import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.miderio.android.libvad.VadStream;

import java.nio.ByteBuffer;

/**
 * Detect end of voice using VAD
 */
public class VadByteOutput implements ByteOutput {
    private static final String LOG_TAG = "HOUNDIFY_DEBUG";

    private static boolean LOG_DEBUG = VoiceSearch.isDebug();

    private final int sampleRate, minFrameLenEndAudio;
    private VadStream vad;
    private EndOfVoiceListener listener;
    /**
     * Latches on the first VOICE_END so the listener fires at most once per instance; nothing in
     * this class resets it, not even onStart.
     */
    private boolean endOfVoiceDetected;

    public VadByteOutput(int sampleRate, int minFrameLenEndAudio, EndOfVoiceListener listener) {
        this.sampleRate = sampleRate;
        this.minFrameLenEndAudio = minFrameLenEndAudio;
        this.listener = listener;
    }

    @Override
    public void onStart() {
        if(LOG_DEBUG) {
            Log.i(LOG_TAG, "VadByteOutput.onStart()");
        }
        vad = new VadStream(sampleRate, minFrameLenEndAudio);
    }

    @Override
    public void onBytes(ByteBuffer byteBuffer) {
        if (!endOfVoiceDetected && vad != null) {
            // Reads the backing array from index 0 up to limit(), ignoring position, so the buffer
            // must be array-backed.
            int voiceStatus = vad.checkVoiceStatus(byteBuffer.array(), byteBuffer.limit());
            if (voiceStatus == VadStream.VOICE_END) {
                if(LOG_DEBUG) {
                    Log.i(LOG_TAG, "VadByteOutput.onVoiceEnd()");
                }
                endOfVoiceDetected = true;
                listener.onVoiceEnd();
            }
        }
        ByteBufferPool.getInstance().releaseBuffer(byteBuffer);
    }

    @Override
    public void onStop() {
        if(LOG_DEBUG) {
            Log.i(LOG_TAG, "VadByteOutput.onStop()");
        }
        vad.release();
        vad = null;
    }

    /**
     * Called when the end of voice is detected
     */
    public interface EndOfVoiceListener {
        void onVoiceEnd();
    }
}

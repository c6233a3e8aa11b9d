/*
 * Wraps a native voice activity detector from the vad_sh library, whose state lives behind
 * native_context. The constructor initializes that state. Callers then feed PCM byte chunks to
 * checkVoiceStatus and read voice boundaries or debug values through getters that each forward to
 * a native call. release frees the native state, and finalize calls it as a fallback.
 */
package com.miderio.android.libvad;

import java.io.ByteArrayOutputStream;

public class VadStream {
	public static final int VOICE_IDLE = 0;
	public static final int VOICE_ACTIVE = 1;
	public static final int VOICE_END = 2;
	
	private static final int MIN_BUFFER_SIZE = 4000;
	
	// Native state pointer, read and written by the native library
	private long native_context;
	private ByteArrayOutputStream bufferedStream;
	/**
	 * Set once native_release has run, so later release calls, including the one from finalize, do
	 * not free the native state again.
	 */
	private volatile boolean released;
	private boolean buffering;
	
	static {
		// Runs when the class is initialized, before any native method can be called.
		System.loadLibrary("vad_sh");
	}
	
	private native void native_init(int sample_rate, int nEndFrameDelay);
	private native int native_checkVoiceStatus(byte[] pcm, int lenToRead);
	private native int native_getFirstVoiceSample();
	private native int native_getLastVoiceSample();
	private native int native_getFirstVoiceFrame();
	private native int native_getLastVoiceFrame();
	private native void native_debugFinish(String path);
	private native long native_getDebugHash1();
	private native long native_getDebugHash2();
	private native void native_release();

	public VadStream(int sample_rate, int nEndFrameDelay) {
		bufferedStream = new ByteArrayOutputStream(MIN_BUFFER_SIZE);
		buffering = true;
		native_init(sample_rate, nEndFrameDelay);
	}
	public void release() {
		if (!released) {
			native_release();
			released = true;
		}
	}
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}
	
	public int checkVoiceStatus(byte[] pcm, int lenToRead) {
		return native_checkVoiceStatus(pcm, lenToRead);
	}
	
	public int getFirstVoiceSample() {
		return native_getFirstVoiceSample();
	}
	
	public int getLastVoiceSample() {
		return native_getLastVoiceSample();
	}
	
	public int getFirstVoiceFrame() {
		return native_getFirstVoiceFrame();
	}
	
	public int getLastVoiceFrame() {
		return native_getLastVoiceFrame();
	}
	
	public void debugFinish(String path) {
		native_debugFinish(path);
	}
	
	public long getDebugHash1() {
		return native_getDebugHash1();
	}
	
	public long getDebugHash2() {
		return native_getDebugHash2();
	}
}

/*
 * Encodes raw 16-bit audio to Speex, using the mode for 16000 Hz at quality 10, and offers the
 * result to a queue that a connection drains. onStart offers the Speex header first and creates
 * the encoder. onBytes gathers input in an 8192-byte buffer and encodes each whole frame in it.
 * onStop offers the STOP marker and releases the encoder. Each output buffer holds a two-byte
 * frame length followed by that many encoded bytes.
 */
package com.pelrorio.voice.android.sdk.impl;

import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.android.sdk.util.SpeexHeaders;
import com.miderio.android.libspeex.Speex;
import com.miderio.android.libspeex.SpeexEncoder;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class SpeexEncoderRunner implements ByteOutput {

    private static final Speex.Mode SPEEX_MODE = Speex.Mode.getForRate(16000);
    private final BlockingQueue<ByteBuffer> outputQueue;
    private static final int SPEEX_QUALITY = 10;

    private SpeexEncoder encoder;

    private final ByteBuffer speexBuffer = ByteBuffer.allocate(8192);
    private int frameSizeBytes;
    private byte[] speexFrameInput;
    private byte[] speexFrameOutput;

    public SpeexEncoderRunner(BlockingQueue<ByteBuffer> outputQueue) {
        this.outputQueue = outputQueue;
    }

    @Override
    public void onStart() {
        // Enqueue header
        outputQueue.offer(ByteBuffer.wrap(SpeexHeaders.getHeader(SPEEX_MODE)));
        encoder = new SpeexEncoder(SPEEX_MODE, SPEEX_QUALITY);
        // The encoder reports frame size in samples, and each sample takes two bytes, so a
        // 320-sample frame needs 640 input bytes.
        frameSizeBytes = encoder.getFrameSize() * 2;
        speexFrameInput = new byte[frameSizeBytes];
        speexFrameOutput = new byte[frameSizeBytes];
    }

    @Override
    public void onBytes(final ByteBuffer rawBuffer) {
        speexBuffer.put(rawBuffer);
        ByteBufferPool.getInstance().releaseBuffer(rawBuffer);
        while (speexBuffer.position() >= frameSizeBytes) {
            speexBuffer.limit(speexBuffer.position());
            speexBuffer.rewind();
            speexBuffer.get(speexFrameInput, 0, speexFrameInput.length);
            short speexOutputSize = (short) encoder.encodeFrame(speexFrameInput, speexFrameOutput);
            ByteBuffer outputBuffer = ByteBufferPool.getInstance().getBuffer(speexOutputSize + 2);
            outputBuffer.putShort(speexOutputSize);
            outputBuffer.put(speexFrameOutput, 0, speexOutputSize);
            outputBuffer.limit(outputBuffer.position());
            outputBuffer.rewind();
            outputQueue.offer(outputBuffer);
            // Moves the unread bytes to the front and returns to write mode. With 1000 bytes
            // buffered and 640-byte frames, one frame is encoded, 360 bytes stay, and the loop
            // stops.
            speexBuffer.compact();
        }
    }

    @Override
    public void onStop() {
        outputQueue.offer(STOP);
        encoder.release();
    }
}

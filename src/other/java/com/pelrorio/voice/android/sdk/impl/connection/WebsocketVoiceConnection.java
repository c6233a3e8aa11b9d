/*
 * Streams audio buffers from a blocking queue to a websocket endpoint and passes the server's
 * replies to a listener. start() creates a deadline thread and a ConnectThread that opens the
 * socket with OkHttp. Once the socket opens, a single-thread executor sends a request message,
 * then each queued buffer as a binary audio message, then an end-of-audio marker. Incoming text
 * messages are routed by path to listener callbacks. Timeouts and failures call stop() before the
 * listener, and only while running is still true.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.core.model.sdk.BytesMessage;
import com.pelrorio.voice.core.model.sdk.ErrorModel;
import com.pelrorio.voice.core.model.sdk.JsonMessage;
import com.pelrorio.voice.core.model.sdk.MessageBuilder;
import com.pelrorio.voice.core.model.sdk.RequestModel;
import com.pelrorio.voice.core.model.sdk.ResponseModel;
import com.pelrorio.voice.core.model.sdk.StringMessage;
import com.pelrorio.voice.core.model.sdk.TranscriptModel;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebsocketVoiceConnection implements VoiceConnection {

    private final String LOG_TAG = "websocket";

    /**
     * Seconds. Used as the OkHttp connect timeout and, multiplied by 1000, as the session
     * deadline: 30 becomes 30000 ms.
     */
    private static final long ABSOLUTE_TIMEOUT = 30;
    private final Uri uri;
    /**
     * Producers put ByteBuffers here and the sender drains them with take(). Only the exact
     * ByteOutput.STOP instance (compared by ==) ends the stream.
     */
    private BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because the sender, OkHttp callback and deadline threads read it without the lock.
     */
    private volatile boolean running = false;
    private VoiceConnection.Listener listener;
    private final Object threadLock = new Object();
    private ConnectThread connectThread;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Set when the server sends "audio.stop". The send loop checks it only between buffers.
     */
    private volatile boolean audioStopped;

    public WebsocketVoiceConnection(VoiceConnectionConfig config) {
        this.uri = config.getEndpoint();
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return this.inputQueue;
    }

    @Override
    public void setListener(VoiceConnection.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        synchronized (threadLock) {
            Log.d(LOG_TAG, "start()");
            running = true;
            audioStopped = false;
            // This thread only runs the deadline callback. stop() quits its looper, so a deadline
            // that has not fired yet never runs, and each start() takes a new one.
            handlerThread = new HandlerThread("Websocket Timeout");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        Log.d(LOG_TAG, "stop()");
        running = false;
        // Quits the looper before taking the lock, so a pending deadline is dropped even while
        // start() holds threadLock.
        if(handlerThread != null && handlerThread.getLooper() != null) {
            handlerThread.getLooper().quit();
        }
        synchronized (threadLock) {
            if (connectThread != null) {
                // The sender runs on writeExecutor's thread, so shutdownNow() interrupts it, also
                // while it waits in take().
                connectThread.writeExecutor.shutdownNow();
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    private class ConnectThread extends Thread {

        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

        @Override
        public void run() {
            // The deadline counts from the moment the thread runs, not from onOpen. A session
            // still running after ABSOLUTE_TIMEOUT is ended by callTimeoutListener even if the
            // socket opened fine.
            WebsocketVoiceConnection.this.handler.postDelayed(new Runnable() {
                @Override public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT * 1000);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(ABSOLUTE_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder().url(uri.toString()).build();
            client.newWebSocket(request, websocketListener);
            // Lets the dispatcher's threads end once their queued work finishes, so this one-shot
            // client does not keep idle threads.
            client.dispatcher().executorService().shutdown();
        }

        private void sendRequestInfo(WebSocket webSocket) throws IOException {
            RequestModel request = new RequestModel();
            StringMessage message = MessageBuilder.json("request", request);
            // Goes out as a text frame and always before any audio, because sendAudioData runs
            // after it on the same executor thread.
            webSocket.send(message.pack());
        }

        private void sendAudioData(WebSocket webSocket) throws InterruptedException, IOException {
            Log.d(LOG_TAG, "Entering sendAudioData()");
            ByteBuffer buffer;
            // The flags are tested only before each take(). While take() blocks, only a new buffer
            // or an interrupt from stop() wakes the loop.
            while (!isInterrupted() && running && !audioStopped) {
                buffer = inputQueue.take();
                if(buffer == ByteOutput.STOP) {
                    Log.d(LOG_TAG, "sendAudioData() got ByteOutput.STOP");
                    break;
                }

                byte[] data;
                // rewind() makes the copy independent of the position. It copies from the backing
                // array's index 0 up to limit, so a buffer with limit 320 sends 320 bytes.
                buffer.rewind();
                data = Arrays.copyOfRange(buffer.array(), 0, buffer.limit());
                final BytesMessage message = MessageBuilder.audio(data);
                webSocket.send(ByteString.of(message.pack()));
                // Safe to return to the pool here because the bytes were copied into data. The
                // STOP marker is never released.
                ByteBufferPool.getInstance().releaseBuffer(buffer);
            }
            Log.d(LOG_TAG, "Sending end of data");
            // Sent after any normal loop exit: STOP, a cleared running flag, audioStopped or the
            // interrupt flag. An InterruptedException thrown by take() skips this line.
            webSocket.send(ByteString.of(MessageBuilder.audioEnd().pack()));
        }

        private class WebsocketCallbackListener extends WebSocketListener {

            /**
             * Set to null after closing, so a second closeConnection() call does nothing.
             */
            private WebSocket webSocket = null;

            public void setWebSocket(WebSocket webSocket) {
                this.webSocket = webSocket;
            }

            private void closeConnection() {
                if (webSocket != null) {
                    // Code 1000 is the WebSocket normal-closure status.
                    webSocket.close(1000, "");
                    webSocket = null;
                }
            }

            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
                this.webSocket = webSocket;
                writeExecutor.execute(new Runnable() {
                    public void run() {
                        try {
                            sendRequestInfo(webSocket);
                            sendAudioData(webSocket);
                        } catch (InterruptedException e) {
                            if (webSocket != null) {
                                closeConnection();
                            }
                        } catch (Exception e) {
                            System.err.println("Unable to send messages: " + e.getMessage());
                            // Does nothing if stop() already cleared running.
                            callErrorListener("Unable to send messages", e);
                        }
                    }
                });
                // The thread ends once the sender is done.
                writeExecutor.shutdown();
            }

            @Override
            public void onMessage(WebSocket webSocket, String msg) {
                try {
                    JsonMessage message = JsonMessage.parse(msg);
                    Log.d(LOG_TAG, "onMessage() received: " + message);
                    // Paths not listed here are ignored.
                    switch (message.getPath()){
                        case "voice.result":
                            listener.onResponse(message.getModel(ResponseModel.class), "");
                            // A final result ends the session from the client side.
                            closeConnection();
                            break;
                        case "voice.transcript":
                            listener.onPartialTranscript(message.getModel(TranscriptModel.class));
                            break;
                        case "error":
                            String errorText = message.getModel(ErrorModel.class).getError();
                            // Unlike callErrorListener, this calls the listener directly. It does
                            // not call stop() and does not check running.
                            listener.onConnectionError(errorText,
                                    new ConnectException(errorText));
                            break;
                        case "audio.stop":
                            listener.onAudioStop();
                            // Set after the callback. The sender stops only after its current
                            // take() returns.
                            audioStopped = true;
                            break;
                    }
                } catch (IOException exception) {
                    // Parse failures are printed only and never reach the listener.
                    System.err.println("Unable to receive message: " + exception.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames from the server are parsed only for logging.
                BytesMessage message = BytesMessage.parse(bytes.toByteArray());
                Log.d(LOG_TAG, "onMessage() received: " + message);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.e(LOG_TAG, "onClose() received");
                closeConnection();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(LOG_TAG, "onFailure", t);
                // Also covers connect failures, including the 30-second connect timeout.
                callErrorListener("WebSocket Error", t);
            }
        }
    }

    private void callTimeoutListener() {
        if(listener != null && running) {
            // stop() runs first so running is false before the listener is called, and a later
            // deadline or failure is then ignored.
            stop();
            listener.onConnectionTimeout();
        }
    }

    private void callErrorListener(String errorId, Throwable ex) {
        if(listener != null && running) {
            // Same order as callTimeoutListener: stop() first, then the listener.
            stop();
            listener.onConnectionError(errorId, ex);
        }
    }
}

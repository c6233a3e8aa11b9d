/*
 * Streams queued audio buffers to a voice server over an OkHttp websocket and hands the server's
 * JSON replies to a VoiceConnection.Listener. start() creates a timeout looper and a ConnectThread
 * that opens the socket. When the socket opens, a single-thread executor sends a JSON request and
 * then audio from the input queue until it meets a STOP marker, stop(), an interrupt or a server
 * audio.stop. Timeouts and socket failures go through helpers that call stop() before notifying
 * the listener, and they do nothing once running is false. setListener() is needed before start(),
 * because incoming messages call the listener without a null check.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.core.model.ErrorModel;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.message.BytesMessage;
import com.pelrorio.voice.message.JsonMessage;
import com.pelrorio.voice.message.MessageBuilder;
import com.pelrorio.voice.message.StringMessage;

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

import org.json.JSONException;

public class WebsocketVoiceConnection implements VoiceConnection {

    private final String LOG_TAG = "websocket";
    /**
     * Serves as the overall session timer (30 * 1000 = 30000 ms after ConnectThread runs) and as
     * the OkHttp connect timeout.
     */
    private static final long ABSOLUTE_TIMEOUT = 30; // seconds
    private final Uri uri;
    private final RequestModel request;
    private final MessageBuilder.AudioType audioType;
    /**
     * Unbounded queue that callers fill; the sender takes from it, and stop() does not clear it,
     * so leftover buffers survive into a later start().
     */
    private BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because the sender thread, the timeout looper and OkHttp callback threads all read
     * it.
     */
    private volatile boolean running = false;
    private Listener listener;
    /**
     * Guards the setup in start() and the teardown in stop() so they cannot interleave on
     * connectThread.
     */
    private final Object threadLock = new Object();
    private ConnectThread connectThread;

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Set by a server "audio.stop" message; the sender loop reads it only between takes.
     */
    private volatile boolean audioStopped;

    public WebsocketVoiceConnection(VoiceConnectionConfig config) {
        uri = config.getEndpoint();
        request = config.getRequestInfo();
        // One audio type is used for every audio message and for the end-of-audio message.
        audioType = MessageBuilder.AudioType.resolve(config.isCompressAudio());
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return inputQueue;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        synchronized(threadLock) {
            Log.d(LOG_TAG, "start()");
            // Both flags are reset before the threads start, or the sender loop could exit at once
            // on values left by an earlier run.
            this.running = true;
            audioStopped = false;
            // This looper only runs the absolute timeout. stop() quits it, so each start() takes
            // a new one.
            handlerThread = new HandlerThread("Websocket Timeout");
            handlerThread.start();
            // The handler has to exist before connectThread starts, because its run() posts the
            // timeout on it right away.
            handler = new Handler(handlerThread.getLooper());
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Clears running first, so the callback helpers and the sender loop see the stop. Quitting the
     * looper drops the pending timeout callback.
     */
    public void stop() {
        Log.d(LOG_TAG, "stop()");

        this.running = false;
        // The looper can be missing when stop() comes before any start() or after the thread has
        // ended.
        if (handlerThread != null && handlerThread.getLooper() != null) {
            handlerThread.getLooper().quit();
        }

        synchronized(threadLock) {
            if(connectThread != null) {
                // The sender runs on writeExecutor's thread, so shutdownNow() interrupts it, also
                // while it waits in take().
                connectThread.writeExecutor.shutdownNow();
                // The sender loop checks this interrupt flag through isInterrupted(), which reads
                // ConnectThread's flag and not that of the executor thread.
                connectThread.interrupt();
                // A later stop() then skips this block; the next start() builds a fresh thread.
                connectThread = null;
            }
        }
    }

    private class ConnectThread extends Thread {

        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        /**
         * A single thread keeps the request message ahead of all audio messages.
         */
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

        public void run() {
            // Posted before connecting, so connect time counts toward the 30 s limit.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT * 1000);

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(ABSOLUTE_TIMEOUT, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(uri.toString()).build();
            // Asynchronous: the callbacks arrive on OkHttp threads, and run() returns right after
            // this call.
            client.newWebSocket(request, websocketListener);
            // Stops the client's executor from taking new work; work already submitted, such as
            // this socket's connect, still runs.
            client.dispatcher().executorService().shutdown();
        }

        /**
         * Sends the request model as a JSON text message under the path "request".
         */
        private void sendRequestInfo(WebSocket webSocket) throws JSONException {
            StringMessage message = MessageBuilder.json("request", request);
            webSocket.send(message.pack());
        }

        private void sendAudioData(WebSocket webSocket) throws InterruptedException {
            Log.d(LOG_TAG, "Entering sendAudioData()");
            // The loop ends on interrupt, stop() or a server "audio.stop". The flags are checked
            // only between takes, and stop() interrupts a blocked take().
            while(!isInterrupted() && running && !audioStopped) {
                // Blocks until some audio available
                ByteBuffer data = inputQueue.take();

                // Compared by identity, so any other empty buffer would be sent as an empty audio
                // message.
                if(data == ByteOutput.STOP){
                    Log.d(LOG_TAG, "sendAudioData() got ByteOutput.STOP");
                    break;
                }

                // Allows multiple uses of the same ByteBuffer
                data.rewind();

                // Copies from index 0 up to the limit of the backing array and ignores position
                // and arrayOffset; a limit of 320 in a 4096-byte array sends 320 bytes.
                byte[] dataToSend = Arrays.copyOfRange(data.array(), 0, data.limit());
                BytesMessage message = MessageBuilder.audio(dataToSend, audioType);
                webSocket.send(ByteString.of(message.pack()));

                // The buffer goes back to the pool only after its bytes are copied; STOP never
                // reaches this line.
                ByteBufferPool.getInstance().releaseBuffer(data);
            }
            Log.d(LOG_TAG, "Sending end of data");
            // Sent whenever the loop ends normally, but skipped when take() throws
            // InterruptedException, because that exception propagates past this line.
            webSocket.send(ByteString.of(MessageBuilder.audioEnd(audioType).pack()));
        }

        private class WebsocketCallbackListener extends WebSocketListener {

            private WebSocket webSocket = null;

            public void setWebSocket(WebSocket webSocket){
                this.webSocket = webSocket;
            }

            /**
             * Code 1000 is a normal closure; clearing the field makes later calls skip the close.
             */
            private void closeConnection(){
                if(webSocket != null) {
                    webSocket.close(1000, "");
                    webSocket = null;
                }
            }

            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
                this.webSocket = webSocket;

                // Create a separate thread to send audio data on
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendRequestInfo(webSocket);
                            sendAudioData(webSocket);
                        }
                        catch (InterruptedException ignored) {
                            if(webSocket != null){
                                closeConnection();
                            }
                        }
                        catch(Exception e) {
                            System.err.println("Unable to send messages: " + e.getMessage());
                            callErrorListener("Unable to send messages", e);
                        }
                    }
                });
                // The thread ends once the sender is done.
                writeExecutor.shutdown();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JsonMessage response = JsonMessage.parse(text);
                    Log.d(LOG_TAG, "onMessage() received: " + response.pack());

                    // Paths not listed here are ignored without notice.
                    switch(response.getPath()){
                        case "voice.transcript":
                            listener.onPartialTranscript(response.getModel(TranscriptModel.class));
                            break;
                        case "voice.result":
                            // The raw data is always passed as an empty string.
                            listener.onResponse(response.getModel(ResponseModel.class), "");
                            closeConnection();
                            break;
                        case "audio.stop":
                            listener.onAudioStop();
                            // Set after notifying the listener; a sender blocked in take() notices
                            // it only after its next buffer arrives.
                            audioStopped = true;
                            break;
                        case "error":
                            String error = response.getModel(ErrorModel.class).getError();
                            // Unlike callErrorListener, this path neither calls stop() nor checks
                            // running.
                            listener.onConnectionError(error, new ConnectException(error));
                            break;
                    }
                } catch (JSONException e) {
                    System.err.println("Unable to receive message: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary replies are parsed and logged, and nothing else.
                BytesMessage response = BytesMessage.parse(bytes.toByteArray());
                Log.d(LOG_TAG, "onMessage() received: " + response);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d(LOG_TAG, "onClosing()");
                // Answers the server's close by closing this side with code 1000.
                closeConnection();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.d(LOG_TAG, "onClosed() received");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(LOG_TAG, "onFailure", t);
                callErrorListener("WebSocket Error", t);
            }
        }
    }

    /**
     * Runs on the timeout looper thread; stop() sets running to false before the listener hears of
     * the timeout.
     */
    private void callTimeoutListener() {
        if(listener != null && running) {
            stop();
            listener.onConnectionTimeout();
        }
    }

    /**
     * Called from the sender thread and from OkHttp's failure callback; it is a no-op once running
     * is false.
     */
    private void callErrorListener(String message, Throwable e) {
        if(listener != null && running){
            stop();
            listener.onConnectionError(message, e);
        }
    }

}

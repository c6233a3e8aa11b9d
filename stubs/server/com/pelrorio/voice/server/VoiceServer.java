// Stand-in for the voice server, which can't be had here: it recognizes no speech, but answers
// each search from the audio it receives. Not part of the library.
package com.pelrorio.voice.server;

import com.pelrorio.voice.android.sdk.util.Pcm;
import com.pelrorio.voice.message.BytesMessage;
import com.pelrorio.voice.message.JsonMessage;
import com.pelrorio.voice.message.MessageBuilder;
import com.pelrorio.voice.message.StringMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Locale;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * A websocket voice server on loopback. For each search it records the path and query, the
 * request JSON and the audio. After each audio frame it sends a transcript of the audio so far,
 * "speech" or "silence" by its loudness and its length; when the request asks for vad it sends
 * audio.stop once it has one second of audio; at the audio end it sends the result. A request
 * with no site id gets an error.
 */
public class VoiceServer {
    private static final int BYTES_PER_MS = 32;
    private static final int ONE_SECOND = 1000 * BYTES_PER_MS;
    private static final int SPEECH_VOLUME = 10;

    private final MockWebServer server = new MockWebServer();
    private volatile Search lastSearch;

    public VoiceServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                lastSearch = new Search(request.getPath());
                return new MockResponse().withWebSocketUpgrade(lastSearch);
            }
        });
    }

    public void start() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /**
     * The base URL, e.g. ws://127.0.0.1:port.
     */
    public String url() {
        return "ws://" + server.getHostName() + ":" + server.getPort();
    }

    public String getPath() {
        return lastSearch.path;
    }

    public JSONObject getRequest() {
        return lastSearch.request;
    }

    public byte[] getAudio() {
        return lastSearch.audio.toByteArray();
    }

    static String loudness(byte[] audio) {
        return Pcm.computeVolume(audio, 0, audio.length) > SPEECH_VOLUME ? "speech" : "silence";
    }

    private static class Search extends WebSocketListener {
        final String path;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        volatile JSONObject request;
        private boolean audioStopSent;

        Search(String path) {
            this.path = path;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JsonMessage message = JsonMessage.parse(text);
                if ("request".equals(message.getPath())) {
                    request = new JSONObject(message.getData());
                    if (!request.has("siteId")) {
                        send(socket, JsonMessage.ERROR, new JSONObject().put("error", "No site id"));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            BytesMessage message = BytesMessage.parse(bytes.toByteArray());
            try {
                if (MessageBuilder.AUDIO_DATA.equals(message.getPath())) {
                    audio.write(message.getData(), 0, message.getData().length);
                    send(socket, JsonMessage.VOICE_TRANSCRIPT, new JSONObject().put("transcript", transcript()));
                    if (request.optBoolean("vad") && !audioStopSent && audio.size() >= ONE_SECOND) {
                        audioStopSent = true;
                        socket.send(new StringMessage(Collections.singletonMap("Path", JsonMessage.AUDIO_STOP), "").pack());
                    }
                } else if (MessageBuilder.AUDIO_END.equals(message.getPath())) {
                    send(socket, JsonMessage.VOICE_RESULT, new JSONObject()
                            .put("transcript", transcript())
                            .put("action", loudness(audio.toByteArray())));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        private String transcript() {
            byte[] heard = audio.toByteArray();
            return String.format(Locale.US, "%s %d ms", loudness(heard), heard.length / BYTES_PER_MS);
        }

        private static void send(WebSocket socket, String path, JSONObject body) {
            socket.send(new StringMessage(Collections.singletonMap("Path", path), body.toString()).pack());
        }
    }
}

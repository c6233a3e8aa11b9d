/*
 * Runs VoiceRecognition end to end against a local VoiceServer, with Robolectric's AudioRecord fed
 * by a Microphone and the callbacks captured by a RecordingListener. setUp points the voice server
 * property at the server and sets the region and site id. Each test then checks the order of
 * events, the search info, and what the server received as path, request JSON and audio. The last
 * test drives WebsocketVoiceConnection directly, to show that a stopped connection starts again
 * with a fresh deadline.
 */
package com.pelrorio.adman.voice;

import android.net.Uri;

import com.pelrorio.adman.Region;
import com.pelrorio.adman.SimpleAdman;
import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo.ErrorType;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo.VadSource;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnection;
import com.pelrorio.voice.android.sdk.impl.connection.VoiceConnectionConfig;
import com.pelrorio.voice.android.sdk.impl.connection.WebsocketVoiceConnection;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;
import com.pelrorio.voice.server.VoiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {
    // VoiceRecognition drops the first 300 ms of the microphone
    private static final byte[] SKIPPED = new byte[9600];

    private final VoiceServer server = new VoiceServer();
    private final SimpleAdman adman = new SimpleAdman();
    private final RecordingListener listener = new RecordingListener();
    private final VoiceRecognition recognition = new VoiceRecognition(adman);

    @Before
    public void setUp() throws Exception {
        server.start();
        // The endpoint is taken from this system property. failuresEndTheSearchWithOnError later
        // points it at a closed port.
        System.setProperty(Region.VOICE_SERVER_PROPERTY, server.url());
        adman.request.region = Region.GLOBAL;
        adman.request.siteId = 42;
        recognition.setListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the next test's AudioRecord could read this test's Microphone.
        ShadowAudioRecord.clearSource();
        server.shutdown();
    }

    /**
     * Prepends 9600 zero bytes, which is 300 ms at 32 bytes per ms, so the audio under test lies
     * after the dropped part. 3200 bytes of audio become 12800 fed bytes.
     */
    private static byte[] afterSkip(byte[] audio) {
        byte[] fed = Arrays.copyOf(SKIPPED, SKIPPED.length + audio.length);
        System.arraycopy(audio, 0, fed, SKIPPED.length, audio.length);
        return fed;
    }

    /**
     * Stops without aborting, and only once every byte has been handed out, so the whole clip
     * reaches the server.
     */
    private void speakThenStop(byte[] audio) throws InterruptedException {
        Microphone microphone = new Microphone(afterSkip(audio));
        recognition.startSearch();
        assertTrue(microphone.usedUp.await(20, TimeUnit.SECONDS));
        recognition.stopSearch(false);
    }

    @Test
    public void searchStreamsTheMicrophoneAndGivesTheServersResult() throws Exception {
        VASTInline ad = new VASTInline();
        ad.id = "ad-7";
        adman.currentAd = ad;

        // 1000 ms at 32 bytes per ms is 32000 bytes, the audio length the server is expected to
        // receive.
        speakThenStop(Microphone.tone(1000, 8000));
        VoiceSearchInfo info = listener.awaitEnd();

        assertEquals("speech 1000 ms", listener.response.getTranscript());
        assertEquals("speech", listener.response.getAction());
        assertEquals("started", listener.events.get(0));
        assertTrue(listener.events.indexOf("stopped") > 0);
        assertEquals("response", listener.last());
        assertEquals("speech 1000 ms", listener.transcripts.get(listener.transcripts.size() - 1));
        // MANUAL because stopSearch ended the recording. The server's VAD is off, as the request's
        // "vad" flag shows.
        assertEquals(VadSource.MANUAL, info.getVadSource());
        assertNull(info.getErrorType());
        assertTrue(info.getRecordingDuration() >= 0);
        assertTrue(info.getReceivingDuration() >= 0);

        // With no ResponseUrl extension, the default path carries the default language.
        assertEquals("/auto?language=en-US", server.getPath());
        assertEquals(32000, server.getAudio().length);
        assertEquals("ad-7", server.getRequest().getString("adId"));
        assertEquals(42, server.getRequest().getInt("siteId"));
        assertFalse(server.getRequest().getBoolean("vad"));
    }

    @Test
    public void adExtensionsChooseTheEndpointAndTheAdId() throws Exception {
        VASTInline ad = new VASTInline();
        ad.id = "ad-7";
        // The ResponseUrl extension replaces the endpoint, and the AdId extension replaces ad.id
        // in the request.
        ad.extensions.put("ResponseUrl", new VASTExtension(server.url() + "/custom?campaign=3"));
        ad.extensions.put("AdId", new VASTExtension("ext-9"));
        adman.currentAd = ad;

        // 3200 zero bytes are 100 ms of silence, hence the expected transcript.
        speakThenStop(new byte[3200]);
        listener.awaitEnd();

        assertEquals("silence 100 ms", listener.response.getTranscript());
        assertEquals("/custom?campaign=3", server.getPath());
        assertEquals("ext-9", server.getRequest().getString("adId"));
    }

    @Test
    public void abortEndsTheSearchWithoutAResponse() throws Exception {
        new Microphone(afterSkip(Microphone.tone(500, 8000)));
        recognition.startSearch();
        // Aborts only after a transcript has arrived, so the connection is live when stopSearch
        // runs.
        assertTrue(listener.transcribed.await(20, TimeUnit.SECONDS));
        recognition.stopSearch(true);
        VoiceSearchInfo info = listener.awaitEnd();

        assertEquals("abort", listener.last());
        assertTrue(listener.events.contains("stopped"));
        assertNull(listener.response);
        // An aborted search reports no VAD source.
        assertNull(info.getVadSource());
        // a second stop has no search left to stop
        recognition.stopSearch(true);
        assertEquals(1, listener.events.stream().filter("abort"::equals).count());
    }

    @Test
    public void failuresEndTheSearchWithOnError() throws Exception {
        // A missing site id ends the search with a NETWORK error whose cause is a
        // ConnectException.
        adman.request.siteId = null;
        new Microphone(afterSkip(new byte[3200]));
        recognition.startSearch();
        VoiceSearchInfo info = listener.awaitEnd();
        assertEquals("error", listener.last());
        assertEquals(ErrorType.NETWORK, info.getErrorType());
        assertEquals("No site id", listener.error.getMessage());
        assertTrue(listener.error instanceof ConnectException);

        int closedPort;
        // Binds an ephemeral port and closes it at once, so nothing is expected to listen there
        // when the search connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(Region.VOICE_SERVER_PROPERTY, "ws://localhost:" + closedPort);
        RecordingListener closed = new RecordingListener();
        recognition.setListener(closed);
        recognition.startSearch();
        assertEquals(ErrorType.NETWORK, closed.awaitEnd().getErrorType());
        assertEquals("error", closed.last());

        VASTInline ad = new VASTInline();
        // A ResponseUrl with the http scheme makes startSearch throw rather than report through
        // the listener.
        ad.extensions.put("ResponseUrl", new VASTExtension("http://localhost/voice"));
        adman.currentAd = ad;
        assertThrows(UnsupportedOperationException.class, recognition::startSearch);
    }

    @Test
    public void parametersSetLanguageServerVadAndResponseDelay() throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("vad", "true");
        parameters.put("responseDelay", "700");
        parameters.put("language", "de-DE");
        recognition.setParameters(parameters);
        // 2000 ms of tone with "vad" true lets the server end the recording, so no stopSearch call
        // is made.
        new Microphone(afterSkip(Microphone.tone(2000, 8000)));
        recognition.startSearch();
        VoiceSearchInfo info = listener.awaitEnd();

        assertEquals("response", listener.last());
        // The server-side stop reaches the listener as "stopped" before the response arrives.
        assertTrue(listener.events.indexOf("stopped") < listener.events.indexOf("response"));
        assertEquals(VadSource.SERVER, info.getVadSource());
        assertTrue(listener.response.getTranscript().startsWith("speech"));
        assertEquals("/auto?language=de-DE", server.getPath());
        assertTrue(server.getRequest().getBoolean("vad"));
        assertEquals(700, server.getRequest().getInt("responseDelay"));
    }

    @Test
    public void noResultWithinThirtySecondsIsATimeout() throws Exception {
        new Microphone(afterSkip(Microphone.tone(200, 8000)));
        recognition.startSearch();
        assertTrue(listener.transcribed.await(20, TimeUnit.SECONDS));
        // Moves the shadow clock past the 30 s deadline, so the timeout posted when the connection
        // started can fire.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        VoiceSearchInfo info = listener.awaitEnd();

        assertEquals("error", listener.last());
        assertEquals(ErrorType.TIMEOUT, info.getErrorType());
        assertNull(listener.response);
    }

    /**
     * Connection-level listener with one latch per callback of interest. Errors and audio stops
     * are ignored.
     */
    private static class ConnectionEvents implements VoiceConnection.Listener {
        final CountDownLatch transcript = new CountDownLatch(1);
        final CountDownLatch response = new CountDownLatch(1);
        final CountDownLatch timeout = new CountDownLatch(1);

        public void onPartialTranscript(TranscriptModel model) { transcript.countDown(); }
        public void onResponse(ResponseModel model, String rawData) { response.countDown(); }
        public void onConnectionError(String message, Throwable e) { }
        public void onConnectionTimeout() { timeout.countDown(); }
        public void onAudioStop() { }
    }

    @Test
    public void aStoppedConnectionStartsAgainWithItsAudioAndDeadline() throws Exception {
        RequestModel request = new RequestModel(1, 42, null, null, null, null, true);
        WebsocketVoiceConnection connection = new WebsocketVoiceConnection(
                new VoiceConnectionConfig(Uri.parse(server.url() + "/auto"), request, false));
        ConnectionEvents first = new ConnectionEvents();
        connection.setListener(first);
        connection.start();
        // a second of audio makes the server send audio.stop before the result
        connection.getAudioDataInputQueue().add(ByteBuffer.wrap(new byte[32000]));
        // The STOP sentinel ends the send loop, which then sends the audio end marker, so the
        // server can finish with a result.
        connection.getAudioDataInputQueue().add(ByteOutput.STOP);
        assertTrue(first.response.await(20, TimeUnit.SECONDS));
        // Quits the first handler thread and drops its sender, so the second start() builds both
        // anew.
        connection.stop();

        ConnectionEvents second = new ConnectionEvents();
        connection.setListener(second);
        connection.start();
        // No STOP is queued this time, so the sender keeps waiting and only the deadline can end
        // this run.
        connection.getAudioDataInputQueue().add(ByteBuffer.wrap(new byte[3200]));
        assertTrue(second.transcript.await(20, TimeUnit.SECONDS));
        // The timeout firing for the second run shows that start() posted a new deadline after the
        // restart.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertTrue(second.timeout.await(20, TimeUnit.SECONDS));
    }
}

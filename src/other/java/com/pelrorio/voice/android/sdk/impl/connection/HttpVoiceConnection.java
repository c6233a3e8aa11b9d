/*
 * Streams one voice query to the server as a hand-written HTTP/1.1 POST with chunked encoding over
 * a raw or TLS socket, and reads the streamed reply on a second thread. The constructor prepares
 * the auth headers and the RequestInfo JSON. start() launches the send thread, which opens the
 * socket, starts the receive thread, writes the headers and RequestInfo, and then drains the audio
 * queue into chunks until the STOP marker. The receive thread passes each partial transcript to
 * the listener, then the final HoundResponse. stop() closes the socket and interrupts both
 * threads, and the stopped and hasResults flags silence errors after a stop or a delivered result.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.bytesplitter.ByteOutput;
import com.pelrorio.voice.android.sdk.impl.RequestInfoExtras;
import com.pelrorio.voice.android.sdk.util.ByteBufferPool;
import com.pelrorio.voice.android.sdk.util.HoundAuthHelper;
import com.pelrorio.voice.android.sdk.util.MonitoredPartialTranscript;
import com.pelrorio.voice.android.sdk.util.PartialResponseParser;
import com.pelrorio.voice.android.sdk.util.PartialTranscriptionLatencyMonitor;
import com.pelrorio.voice.core.HoundMapper;
import com.pelrorio.voice.core.model.sdk.HoundResponse;
import com.pelrorio.voice.core.model.sdk.PartialTranscript;
import com.pelrorio.voice.core.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.GZIPInputStream;

import javax.net.SocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.io.ChunkedInputStreamHC4;
import org.apache.http.impl.io.DefaultHttpResponseParser;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;

/**
 * VoiceConnection that writes the HTTP request with chunked encoding directly over a socket.
 */
public class HttpVoiceConnection implements VoiceConnection {
    private static final String LOG_TAG = "HOUNDIFY_DEBUG";

    private Listener listener;

    private CancelThread cancelThread;
    private SendRequestThread sendRequestThread;
    private ReceiveResponseThread receiveResponseThread;

    /**
     * Guards the thread fields, which start(), stop() and the send thread assign from different
     * threads.
     */
    private final Object threadLock = new Object();

    private Socket socket;

    /**
     * Producers put pooled audio buffers here and end with ByteOutput.STOP; the send thread copies
     * each buffer out and returns it to the pool.
     */
    private final LinkedBlockingDeque<ByteBuffer> bufferQueue = new LinkedBlockingDeque<ByteBuffer>();

    private final Uri uri;
    private final Map<String, String> httpHeaders = new HashMap<String, String>();
    private final byte[] requestInfoBytes;
    private int responseTimeout;

    private final PartialTranscriptionLatencyMonitor ptLatencyMonitor;

    private volatile boolean stopped;
    /**
     * Set only after the final response has been delivered, so the errors that come when the
     * socket closes afterwards are not reported.
     */
    private volatile boolean hasResults;

    private static boolean showDebugLogs = VoiceSearch.isDebug();

    /**
     * When true, the RequestInfo JSON object is sent via an HTTP header rather than as the first chunk
     * of the chunked request body.
     */
    private boolean sendRequestInfoInHttpHeader = false;

    /**
     * Audio builds up until at least this many bytes are waiting. Each queued buffer is added
     * whole, so a chunk can be larger than this.
     */
    private static final int MIN_HTTP_CHUNK_SIZE = 216;

    /**
     * Static, so every connection in the process shares it. A null value means no cache is used.
     */
    private static SSLSessionCache sslSessionCache;

    public HttpVoiceConnection(VoiceConnectionConfig config) {

        showDebugLogs = VoiceSearch.isDebug();
        sendRequestInfoInHttpHeader = config.isSendRequestInfoInHttpHeader();

        // One seconds-based timestamp goes into both the RequestInfo and the auth headers, so the
        // two always agree.
        long searchTimestampSeconds = System.currentTimeMillis() / 1000;
        config.getRequestInfo().setTimeStamp(searchTimestampSeconds);
        Map<String, String> authHeaders = new HoundAuthHelper()
                .setClientId(config.getClientId())
                .setClientKey(config.getClientKey())
                .setRequestId(config.getRequestId())
                .setUserId(config.getUserId())
                .setSearchTimestamp(searchTimestampSeconds)
                .generateHeaders();

        httpHeaders.putAll(authHeaders);
        uri = config.getEndpoint();
        responseTimeout = config.getReceivingTimeout();

        ObjectNode requestInfoJson = HoundMapper.get().writeValueAsNode(config.getRequestInfo());
        requestInfoJson.put("PartialTranscriptsDesired", true);
        // Asks for byte-count-prefixed response objects, which the receive thread reads through
        // PartialResponseParser.
        requestInfoJson.put("ObjectByteCountPrefix", true);

        if (config.getClientId() != null) {
            requestInfoJson.put("ClientID", config.getClientId());
        }

        if (config.getInputLanguageIetfTag() != null) {
            requestInfoJson.put("InputLanguageIETFTag", config.getInputLanguageIetfTag());
        }

        if (config.getInputLanguageEnglishName() != null) {
            requestInfoJson.put("InputLanguageEnglishName", config.getInputLanguageEnglishName());
        }

        RequestInfoExtras.append(requestInfoJson);
        if (showDebugLogs) {
            VoiceConnectionConfig.setRequestInfoString(requestInfoJson.toString());
        }

        // Setup HTTP headers and request line
        httpHeaders.put("User-Agent", System.getProperty("http.agent"));

        if (config.getInputLanguageIetfTag() != null) {
            httpHeaders.put("Hound-Input-Language-IETF-Tag", config.getInputLanguageIetfTag());
        }

        if (config.getInputLanguageEnglishName() != null) {
            httpHeaders.put("Hound-Input-Language-English-Name", config.getInputLanguageEnglishName());
        }

        String requestInfoBytesStr = requestInfoJson.toString();
        if (showDebugLogs) {
            Log.d(LOG_TAG, "HttpVoiceConnection: Sending RequestInfo: " + requestInfoBytesStr);
        }
        requestInfoBytes = requestInfoBytesStr.getBytes(Charset.forName("UTF-8"));
        int requestInfoBytesLength = requestInfoBytes.length;
        // With the header option the JSON travels in Hound-Request-Info. Otherwise its byte length
        // is announced here and the JSON is written as the first body chunk.
        if (sendRequestInfoInHttpHeader) {
            String reqInfo = new String(requestInfoBytes);
            httpHeaders.put("Hound-Request-Info", reqInfo);
        } else {
            httpHeaders.put("Hound-Request-Info-Length", Integer.toString(requestInfoBytes.length));
        }

        httpHeaders.put("Hound-Response-Accept-Encoding", "gzip"); // Allow gzipped responses

        // The send thread reports the size of each audio chunk to this monitor, and the receive
        // thread asks it for the latency of each partial transcript. It starts from the
        // RequestInfo byte count plus 80.
        ptLatencyMonitor = new PartialTranscriptionLatencyMonitor(5.0f, 80 + requestInfoBytesLength);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (showDebugLogs) {
            Log.d(LOG_TAG, "HttpVoiceConnection: Start");
        }

        synchronized (threadLock) {
            sendRequestThread = new SendRequestThread();
            sendRequestThread.start();
        }
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return bufferQueue;
    }

    @Override
    public boolean isRunning() {
        return !stopped;
    }

    @Override
    public void stop() {
        if (showDebugLogs) {
            Log.d(LOG_TAG, "HttpVoiceConnection: Stop");
        }
        // Set before the socket is closed, so the exceptions that the close causes in either
        // thread are not reported to the listener.
        stopped = true;

        synchronized (threadLock) {
            // Closes the socket on its own thread, so stop() does not wait for the close to
            // finish.
            cancelThread = new CancelThread();
            cancelThread.start();

            // Need to also interrupt any alive threads
            if (sendRequestThread != null) {
                // Wakes the send thread if it is blocked in bufferQueue.take(), which makes it
                // flush its remaining audio and stop.
                sendRequestThread.interrupt();
                sendRequestThread = null;
            }

            if (receiveResponseThread != null) {
                receiveResponseThread.interrupt();
                receiveResponseThread = null;
            }
        }
    }

    /**
     * Closes the socket on a separate thread.
     */
    private class CancelThread extends Thread {
        @Override
        public void run() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        }
    }

    /**
     * Thread responsible for taking data off the bufferQueue and sending it to the Hound server via the HTTP chunked encoding.
     */
    private class SendRequestThread extends Thread {
        public SendRequestThread() {
            super("SendRequestThread");
        }

        @Override
        public void run() {
            // Debug stats
            int bytesSent = 0;

            try {

                // The timeout is used both to connect over TLS and as the read timeout. A read
                // that stalls longer than this throws SocketTimeoutException, which is reported as
                // onConnectionTimeout.
                socket = createSocket(uri.getScheme(), uri.getHost(), HttpVoiceConnection.getPort(uri), responseTimeout);
                socket.setSoTimeout(responseTimeout);

                // Start listener for response
                synchronized (threadLock) {
                    // The receive thread starts before anything is written, so the response, such
                    // as an early rejection, is read while audio is still streaming.
                    receiveResponseThread = new ReceiveResponseThread();
                    receiveResponseThread.start();
                }

                // Write HTTP headers
                OutputStream out = socket.getOutputStream();
                // createHttpRequest also adds Host, Accept-Encoding and Transfer-Encoding to
                // httpHeaders.
                out.write(createHttpRequest(httpHeaders, uri));

                if (!sendRequestInfoInHttpHeader) {
                    // Write RequestInfo JSON object
                    out.write(createHttpChunk(requestInfoBytes));
                }

                // Write audio data of arbitrary length, applying chunked encoding as we go
                ByteBuffer chunkBuffer = ByteBuffer.allocate(8192);
                ByteBuffer data;
                try {
                    // The loop ends on the STOP marker or on an interrupt. In both cases the audio
                    // already buffered is still flushed below.
                    while (!Thread.interrupted()) {
                        data = bufferQueue.take();
                        if (data == ByteOutput.STOP) {
                            // Write last HTTP chunk
                            break;
                        }
                        // Copies the bytes before the buffer goes back to the pool, because the
                        // pool may hand that buffer out again.
                        chunkBuffer.put(data);
                        ByteBufferPool.getInstance().releaseBuffer(data);
                        // For example, three 100-byte buffers reach 300 bytes at the third put,
                        // which is at least 216, so one 300-byte chunk with hex length 12c is
                        // written.
                        if (chunkBuffer.position() >= MIN_HTTP_CHUNK_SIZE) {
                            bytesSent += chunkBuffer.position();
                            out.write(createHttpChunk(chunkBuffer.array(), 0, chunkBuffer.position()));
                            ptLatencyMonitor.audioDataSent(chunkBuffer.position());
                            chunkBuffer.clear();
                        }
                    }
                } catch (InterruptedException e) {
                    // Ignored
                }

                // Sends the leftover audio that was below the minimum chunk size, so no buffered
                // audio is lost when streaming ends.
                if (chunkBuffer.position() > 0) {
                    out.write(createHttpChunk(chunkBuffer.array(), 0, chunkBuffer.position()));
                    ptLatencyMonitor.audioDataSent(chunkBuffer.position());
                    chunkBuffer.clear();
                }

                // The zero-length chunk ends the chunked request body, which lets the server
                // finish the query.
                out.write(createLastHttpChunk());
            } catch (SocketTimeoutException e) {
                // Stays silent once the query was stopped or already answered, because closing the
                // socket then also breaks the write.
                if ((!stopped) && (!hasResults)) {
                    Log.e(LOG_TAG, "Timeout getting response", e);

                    if (listener != null) {
                        listener.onConnectionTimeout();
                    }
                }
            } catch (Exception e) {
                if ((!stopped) && (!hasResults)) {
                    if (listener != null) {
                        listener.onConnectionError("Error sending request", e);
                    }
                }
            } finally {
                Log.i(LOG_TAG, "Audio bytes sent: " + bytesSent);
            }
        }
    }

    /**
     * Thread that listens to a Hound server's response to a VoiceQuery.
     */
    private class ReceiveResponseThread extends Thread {
        public ReceiveResponseThread() {
            super("ReceiveResponseThread");
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();

                // Parse HTTP protocol portion of response
                SessionInputBufferImpl sessionInBuffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 2048);
                sessionInBuffer.bind(in);
                DefaultHttpResponseParser responseParser = new DefaultHttpResponseParser(sessionInBuffer);
                HttpResponse httpResponse = responseParser.parse();
                // A 403 becomes AuthenticationException. Any other status outside 200 to 299
                // becomes a generic error, and both reach the listener as onConnectionError.
                if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new AuthenticationException();
                }

                if ((httpResponse.getStatusLine().getStatusCode() < HttpURLConnection.HTTP_OK) ||
                        (httpResponse.getStatusLine().getStatusCode() >= HttpURLConnection.HTTP_MULT_CHOICE)) {
                    throw new Exception("Unexpected HTTP status code " + httpResponse.getStatusLine().getStatusCode());
                }

                Header transferEncodingHeader = httpResponse.getFirstHeader("Transfer-Encoding");
                // Chunked replies are decoded from the session buffer, which has already consumed
                // the status line and headers.
                if ((transferEncodingHeader != null) && transferEncodingHeader.getValue().contains("chunked")) {
                    in = new ChunkedInputStreamHC4(sessionInBuffer);
                }

                // Listen for any partial transcriptions in the response and send them to interested listeners
                PartialResponseParser prParser = new PartialResponseParser(in);

                String partialResult;
                // readNext returns null only at end of stream. The loop breaks on a done
                // transcript, so a null result here means the stream ended before transcription
                // finished.
                while ((partialResult = prParser.readNext()) != null) {
                    if (VoiceSearch.isDebug()) {
                        Log.d(LOG_TAG, "partial transcription: \"" + partialResult + "\"");
                    }

                    PartialTranscript partialTranscript = HoundMapper.get().read(partialResult, PartialTranscript.class);
                    long latency = ptLatencyMonitor.getLatency(partialTranscript);
                    listener.onPartialTranscript(new MonitoredPartialTranscript(partialTranscript, latency));

                    if (partialTranscript.isDone()) {
                        break;
                    }
                }
                if (partialResult == null) {
                    throw new IOException("Unexpected end of stream!");
                }

                // Expect another object
                prParser.parseMessageSize();

                // Now transcription is complete, get the final response object
                InputStream responseIn = prParser.getInputStream();

                // Undo gzip if response was gzipped
                Header contentEncodingHeader = httpResponse.getFirstHeader("Hound-Response-Content-Encoding");
                // The server gzips only when told to; the constructor asks for that with
                // Hound-Response-Accept-Encoding.
                if ((contentEncodingHeader != null) && contentEncodingHeader.getValue().contains("gzip")) {
                    responseIn = new GZIPInputStream(responseIn);
                }

                // Parse results
                StringBuilder responseDump = new StringBuilder();
                if (VoiceSearch.isDebug()) { // Optimization
                    responseIn = Utils.interceptInputStream(responseIn, responseDump); // Pipe through memory stream
                    Utils.writeFileContents("/sdcard/hound/hound_response.json", responseDump.toString());
                }
                // The JSON is read once as a tree, so the same parse yields both the raw string
                // for the listener and the mapped HoundResponse.
                JsonNode jsonRoot = HoundMapper.get().getObjectMapper().readTree(responseIn);
                String jsonString = jsonRoot.toString();

                final HoundResponse result = HoundMapper.get().read(jsonRoot, HoundResponse.class);
                if ((!stopped) && (listener != null)) {
                    listener.onResponse(result, jsonString);
                }

                try {
                    in.close();
                } catch (IOException e) {
                    // Ignored
                }
                // Set after the listener call, so an error thrown inside onResponse is still
                // reported as a connection error.
                hasResults = true;

            } catch (SocketTimeoutException e) {
                if ((!stopped) && (!hasResults)) {
                    Log.e(LOG_TAG, "Timeout getting response", e);

                    if (listener != null) {
                        listener.onConnectionTimeout();
                    }
                }
            } catch (Exception e) {
                if ((!stopped) && (!hasResults)) {
                    Log.e(LOG_TAG, "Error getting response", e);

                    if (listener != null) {
                        listener.onConnectionError("Error getting response", e);
                    }
                }
            } finally {
                // Runs on success and on failure. Closing here also ends the send thread, whose
                // resulting write error is not reported once hasResults is set.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static Socket createSocket(String scheme, String host, int port, int timeout) throws Exception {
        Socket socket;
        // The scheme test ignores case. Any scheme other than https gets a plain socket.
        boolean sslEnabled = "https".equalsIgnoreCase(scheme);
        if (sslEnabled) {
            // Create SSL socket
            SocketFactory socketFactory = SSLCertificateSocketFactory.getDefault(timeout, sslSessionCache);
            // The factory applies the timeout to the handshake and reuses TLS sessions from the
            // shared cache.
            socket = socketFactory.createSocket(host, port);
        } else {
            // Create non-SSL socket
            socket = new Socket(host, port);
        }

        return socket;
    }

    /**
     * Set the SSL session cache used for HTTPS connections.
     * <p>
     * If the passed in cache is null, or this method is not called, then no
     * cache will be used.
     *
     * @param cache instance of a {@link SSLSessionCache}
     */
    public static void setSSLSessionCache(SSLSessionCache cache) {
        sslSessionCache = cache;
    }

    private static int getPort(Uri uri) {
        // Uri reports -1 when no port is given, so https defaults to 443 and every other scheme to
        // 80.
        if (uri.getPort() == -1) {
            // Need to get default port for scheme
            return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }

        return uri.getPort();
    }

    /**
     * Builds the request line "POST path HTTP/1.1", then one "Name: value" line per header, then a
     * blank line, each ending in CRLF. Header order follows the HashMap and is not fixed.
     */
    private static byte[] createHttpRequest(Map<String, String> headers, Uri uri) throws IOException {
        headers.put("Host", uri.getAuthority());
        headers.put("Accept-Encoding", "gzip");
        headers.put("Transfer-Encoding", "chunked");

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] headerLineBytes = asciiBytes("POST " + uri.getPath() + " HTTP/1.1");
        outStream.write(headerLineBytes);
        outStream.write(CRLF);

        for (Map.Entry<String, String> header : headers.entrySet()) {
            byte[] headerBytes = asciiBytes(header.getKey() + ": " + header.getValue());
            outStream.write(headerBytes);
            outStream.write(CRLF);
        }

        outStream.write(CRLF);

        return outStream.toByteArray();
    }

    private static byte[] createHttpChunk(byte[] data) throws IOException {
        return createHttpChunk(data, 0, data.length);
    }

    /**
     * Uses HTTP chunk framing: the length in hex, CRLF, the data, CRLF. For example, 640 bytes are
     * framed as "280\r\n", then the data, then "\r\n".
     */
    private static byte[] createHttpChunk(byte[] data, int offset, int length) throws IOException {
        byte[] chunkLenStringBytes = asciiBytes(Integer.toHexString(length));
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        outStream.write(chunkLenStringBytes);
        outStream.write(CRLF);
        outStream.write(data, offset, length);
        outStream.write(CRLF);
        return outStream.toByteArray();
    }

    /**
     * A zero length produces "0\r\n\r\n", the terminating chunk of a chunked body.
     */
    private static byte[] createLastHttpChunk() throws IOException {
        byte[] emptyChunkBytes = new byte[0];
        return createHttpChunk(emptyChunkBytes);
    }

    /**
     * Characters that are not ASCII are replaced with '?', because String.getBytes substitutes
     * characters it cannot map.
     */
    public static byte[] asciiBytes(String str) {
        return str.getBytes(Charset.forName("US-ASCII"));
    }

    public static final byte[] CRLF = new byte[]{'\r', '\n'};
}

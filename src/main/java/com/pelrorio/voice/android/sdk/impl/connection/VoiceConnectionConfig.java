package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.Uri;

import com.pelrorio.voice.core.model.RequestModel;

/**
 * What a voice connection needs: where to connect, the request to send and the audio format.
 */
public class VoiceConnectionConfig {
    private final Uri endpoint;
    private final RequestModel requestInfo;
    private final boolean compressAudio;

    public VoiceConnectionConfig(Uri endpoint, RequestModel requestInfo, boolean compressAudio) {
        this.endpoint = endpoint;
        this.requestInfo = requestInfo;
        this.compressAudio = compressAudio;
    }

    public Uri getEndpoint() {
        return endpoint;
    }

    public RequestModel getRequestInfo() {
        return requestInfo;
    }

    public boolean isCompressAudio() {
        return compressAudio;
    }
}

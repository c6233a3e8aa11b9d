/*
 * Chooses a connection implementation from the endpoint URI scheme: ws and wss give a websocket
 * connection, and any other scheme throws.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

public class VoiceConnectionFactory {
    public static VoiceConnection createConnectionForConfig(VoiceConnectionConfig config) {
            // The match is case-sensitive, so an uppercase "WSS" reaches the throw.
            if(config.getEndpoint().getScheme().equals("wss") || config.getEndpoint().getScheme().equals("ws")) {
                return new WebsocketVoiceConnection(config);
            }
        throw new UnsupportedOperationException("Unsupported endpoint scheme " + config.getEndpoint().getScheme());
    }
}

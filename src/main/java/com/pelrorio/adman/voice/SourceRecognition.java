package com.pelrorio.adman.voice;

/**
 * Which recognition the voice server runs; endpoint is its path on the server.
 */
public enum SourceRecognition {
    AUTO("auto");

    public final String endpoint;

    SourceRecognition(String endpoint) {
        this.endpoint = endpoint;
    }
}

/*
 * Static factories that pair a path and a content type in a two-entry header map with a body. JSON
 * models become a StringMessage, and audio frames and the end marker become a BytesMessage. The
 * LinkedHashMap keeps Path ahead of Content-Type in the packed header block.
 */
package com.pelrorio.voice.message;

import com.pelrorio.voice.core.model.Model;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the messages that the client sends: the request JSON, audio frames and the audio end.
 */
public class MessageBuilder {
    public static final String AUDIO_DATA = "audio.data";
    public static final String AUDIO_END = "audio.end";

    public enum AudioType {
        PCM("audio/pcm"),
        SPEEX("audio/speex");

        public final String contentType;

        AudioType(String contentType) {
            this.contentType = contentType;
        }

        /**
         * true gives SPEEX and false gives PCM.
         */
        public static AudioType resolve(boolean compressed) {
            return compressed ? SPEEX : PCM;
        }
    }

    private MessageBuilder() {
    }

    public static StringMessage json(String path, Model model) throws JSONException {
        // A JSONException from toJSON passes straight to the caller.
        return new StringMessage(headers(path, "application/json"), model.toJSON().toString());
    }

    public static BytesMessage audio(byte[] data, AudioType type) {
        return new BytesMessage(headers(AUDIO_DATA, type.contentType), data);
    }

    public static BytesMessage audioEnd(AudioType type) {
        // The body is empty, so the packed end marker is the header block alone.
        return new BytesMessage(headers(AUDIO_END, type.contentType), new byte[0]);
    }

    private static Map<String, String> headers(String path, String contentType) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Path", path);
        headers.put("Content-Type", contentType);
        return headers;
    }
}

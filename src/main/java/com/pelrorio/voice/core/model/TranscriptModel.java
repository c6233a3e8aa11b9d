/*
 * Holds one partial transcript and converts it to and from JSON under the single key "transcript".
 * Unlike ResponseModel, it reads with getString, so a missing key fails.
 */
package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A partial transcript; the transcript must be present.
 */
public class TranscriptModel extends Model {
    private String transcript;

    public String getTranscript() {
        return transcript;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("transcript", transcript);
    }

    @Override
    public void fromJSON(JSONObject input) throws JSONException {
        transcript = input.getString("transcript");
    }
}

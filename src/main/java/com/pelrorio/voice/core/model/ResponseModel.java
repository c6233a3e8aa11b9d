package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The final result of a voice search: what was heard and the action it calls for.
 */
public class ResponseModel extends Model {
    private String transcript;
    private String action;

    public String getTranscript() {
        return transcript;
    }

    public String getAction() {
        return action;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("transcript", transcript).put("action", action);
    }

    @Override
    public void fromJSON(JSONObject input) throws JSONException {
        transcript = input.optString("transcript", null);
        action = input.optString("action", null);
    }
}

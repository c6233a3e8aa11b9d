package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported by the voice server; the error text must be present.
 */
public class ErrorModel extends Model {
    private String error;

    public String getError() {
        return error;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("error", error);
    }

    @Override
    public void fromJSON(JSONObject input) throws JSONException {
        error = input.getString("error");
    }
}

/*
 * The request the client sends before its audio. toJSON writes every field, and fromJSON reads
 * them back, leaving absent optional values as null or false.
 */
package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request sent before the audio. Null values are left out of the JSON.
 */
public class RequestModel extends Model {
    private int version;
    private Integer siteId;
    private String adId;
    private Integer responseDelay;
    private String userAgent;
    private String advertisingId;
    private boolean vad;

    public RequestModel(int version, Integer siteId, String adId, Integer responseDelay,
                        String userAgent, String advertisingId, boolean vad) {
        this.version = version;
        this.siteId = siteId;
        this.adId = adId;
        this.responseDelay = responseDelay;
        this.userAgent = userAgent;
        this.advertisingId = advertisingId;
        this.vad = vad;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // org.json's put with a null value removes the key, so an unset siteId, adId,
        // responseDelay, userAgent or advertisingId does not appear in the output.
        return new JSONObject()
                .put("version", version)
                .put("siteId", siteId)
                .put("adId", adId)
                .put("responseDelay", responseDelay)
                .put("userAgent", userAgent)
                .put("advertisingId", advertisingId)
                .put("vad", vad);
    }

    @Override
    public void fromJSON(JSONObject input) throws JSONException {
        // version is required: getInt throws JSONException when the key is missing.
        version = input.getInt("version");
        // getInt throws when the key is missing, so has() is checked first. A missing siteId
        // becomes null, not 0.
        siteId = input.has("siteId") ? input.getInt("siteId") : null;
        // Passing null as the default makes a missing key come back as null rather than an empty
        // string.
        adId = input.optString("adId", null);
        responseDelay = input.has("responseDelay") ? input.getInt("responseDelay") : null;
        userAgent = input.optString("userAgent", null);
        advertisingId = input.optString("advertisingId", null);
        // A missing vad key reads as false.
        vad = input.optBoolean("vad");
    }
}

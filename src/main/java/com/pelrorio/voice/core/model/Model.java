/*
 * Base for models that convert themselves to and from org.json JSONObject instances.
 */
package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Model {
    public abstract JSONObject toJSON() throws JSONException;

    public abstract void fromJSON(JSONObject input) throws JSONException;
}

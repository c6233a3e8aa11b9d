/*
 * Turns a raw text frame (a header section, a blank line, then a JSON body) into a message whose
 * Path header chooses which model the body is read into. The static parse splits the frame and
 * builds the message. The constructor reads the model at once, and getModel returns it only when
 * the requested type matches.
 */
package com.pelrorio.voice.message;

import com.pelrorio.voice.core.model.ErrorModel;
import com.pelrorio.voice.core.model.Model;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class JsonMessage extends StringMessage {
	public static final String ERROR = "error";
	public static final String AUDIO_STOP = "audio.stop";
	public static final String VOICE_TRANSCRIPT = "voice.transcript";
	public static final String VOICE_RESULT = "voice.result";

	protected Object model;

    public JsonMessage(Map<String, String> headers, String data) throws JSONException {
		super(headers, data);

		// The body is read during construction, so bad JSON for a known path throws here. Any
		// other path, including audio.stop, leaves model null.
		this.model = parseModel();
	}

	private Object parseModel() throws JSONException {
		// A message with no Path header makes this switch throw NullPointerException.
		switch (getPath()) {
			case ERROR:
				return read(new ErrorModel());
			case VOICE_TRANSCRIPT:
				return read(new TranscriptModel());
			case VOICE_RESULT:
				return read(new ResponseModel());
		}

		return null;
	}

	private Model read(Model model) throws JSONException {
		model.fromJSON(new JSONObject(data));
		return model;
	}

	public String getPath() {
		return headers.get("Path");
	}
    
    /**
     * Returns null when there is no model or it has another type, such as a voice.transcript
     * message asked for a ResponseModel.
     */
    public <T> T getModel(Class<T> modelClass) {
		if (modelClass.isInstance(model)) {
			return modelClass.cast(model);
		} else {
			return null;
		}
	}

	public static JsonMessage parse(String data) throws JSONException {
		// Without a blank-line separator split is -1 and substring throws. Adding 4 skips the four
		// separator characters.
		int split = data.indexOf("\r\n\r\n");
		String headersData = data.substring(0, split);
		Map<String, String> headers = parseHeaders(headersData);
		return new JsonMessage(headers, data.substring(split + 4));
	}
}

/*
 * Jackson-mapped holder for a transcript string that the sanity annotations mark as required.
 */
package com.pelrorio.voice.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrorio.voice.java.sanity.MustExist;
import com.pelrorio.voice.java.sanity.SanityCheck;

@SanityCheck
public class TranscriptModel {
	/**
	 * Package-private, so code in this package can also reach it directly.
	 */
	@MustExist
	@JsonProperty("transcript")
	String transcript;

	public String getTranscript() {
		return transcript;
	}

	public void setTranscript(String transcript) {
		this.transcript = transcript;
	}
}

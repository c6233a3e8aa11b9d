/*
 * Jackson-mapped request body whose single field, device, defaults to android and is marked
 * required.
 */
package com.pelrorio.voice.core.model.sdk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrorio.voice.java.sanity.MustExist;

public class RequestModel {

	@MustExist
	@JsonProperty("device")
	String device = "android";

}

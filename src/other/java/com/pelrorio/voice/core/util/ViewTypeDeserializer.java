/*
 * Reads the current token's text with getValueAsString and turns it into a ViewType through
 * ViewType.fromJsonStr, which decides how each string maps.
 */
package com.pelrorio.voice.core.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.pelrorio.voice.core.model.sdk.ViewType;

import java.io.IOException;

public class ViewTypeDeserializer extends JsonDeserializer<ViewType> {

    @Override
    public ViewType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return ViewType.fromJsonStr(jp.getValueAsString());
    }

}

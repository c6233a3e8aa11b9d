/*
 * Writes a ViewType as a plain JSON string taken from getJsonKey. It is the writing counterpart to
 * ViewTypeDeserializer, which reads strings back through ViewType.fromJsonStr.
 */
package com.pelrorio.voice.core.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.pelrorio.voice.core.model.sdk.ViewType;

import java.io.IOException;

public class ViewTypeSerializer extends JsonSerializer<ViewType> {
    @Override
    public void serialize(ViewType value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeString(value.getJsonKey());
    }
}

/*
 * Reads a whole JSON value as a tree and converts it to a CommandResult with the injected mapper.
 * It then stores the same tree on the result, so the raw JSON stays available next to the typed
 * fields.
 */
package com.pelrorio.voice.core.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelrorio.voice.core.model.sdk.CommandResult;

import java.io.IOException;

public class CommandResultDeserializer extends JsonDeserializer<CommandResult> {

    /**
     * If this mapper used this deserializer for CommandResult, the convertValue call below would
     * call back into it.
     */
    private final ObjectMapper mapper;

    public CommandResultDeserializer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public CommandResult deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        try {
            JsonNode rootNode = jp.readValueAsTree();

            // convertValue reports mapping errors as IllegalArgumentException, which is wrapped
            // below as an IOException to fit the deserializer contract.
            CommandResult result = this.mapper.convertValue(rootNode, CommandResult.class);
            result.setJsonNode(rootNode);
            return result;
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }
}

/*
 * Builds a VerticalTemplateListChild from one list item. It reads the item as a tree and takes the
 * optional "DividerBelow" flag. It then converts the whole node to Template, so the "TemplateName"
 * property selects the concrete subtype.
 */
package com.pelrorio.voice.core.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.pelrorio.voice.core.model.sdk.template.Template;
import com.pelrorio.voice.core.model.sdk.template.VerticalTemplateListChild;

import java.io.IOException;

public class ListRootChildTemplateDeserializer extends StdDeserializer<VerticalTemplateListChild> {

    private static final String DIVIDER_BELOW_ATTR_KEY = "DividerBelow";

    public ListRootChildTemplateDeserializer() {
        super(VerticalTemplateListChild.class);
    }

    @Override
    public VerticalTemplateListChild deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        VerticalTemplateListChild listRootChildTemplate = new VerticalTemplateListChild();

        JsonNode jsonNode = jp.readValueAsTree();

        // A missing key gives false. booleanValue also returns false for a node that is not a JSON
        // boolean, so the string "true" yields false.
        if (jsonNode.has(DIVIDER_BELOW_ATTR_KEY))
            listRootChildTemplate.setDividerBelow(jsonNode.get(DIVIDER_BELOW_ATTR_KEY).booleanValue());
        else
            listRootChildTemplate.setDividerBelow(false);

        // The parser's codec must be an ObjectMapper, or the cast throws. Converting to the base
        // Template type is what triggers subtype selection by "TemplateName".
        listRootChildTemplate.setTemplate(((ObjectMapper) jp.getCodec()).convertValue(jsonNode, Template.class));

        return listRootChildTemplate;
    }
}

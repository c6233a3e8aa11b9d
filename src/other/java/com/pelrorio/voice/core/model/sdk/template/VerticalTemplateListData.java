/*
 * Data of a vertical template list: the "Items" array, each entry read by
 * ListRootChildTemplateDeserializer into a VerticalTemplateListChild.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrorio.voice.java.sanity.SanityCheck;

import java.util.List;

@SanityCheck
public class VerticalTemplateListData extends TemplateData {

    @JsonProperty("Items")
    List<VerticalTemplateListChild> items;

    public List<VerticalTemplateListChild> getItems() {
        return items;
    }

    public void setItems(List<VerticalTemplateListChild> items) {
        this.items = items;
    }
}

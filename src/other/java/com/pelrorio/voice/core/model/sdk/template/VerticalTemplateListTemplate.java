/*
 * Template subtype for "VerticalTemplateList" that holds child templates in its data.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrorio.voice.java.sanity.MustExist;
import com.pelrorio.voice.java.sanity.SanityCheck;

@SanityCheck
public class VerticalTemplateListTemplate extends Template{

    /**
     * Marks this type as a root, so VerticalTemplateListChild rejects it when it appears as a
     * child.
     */
    @Override
    public boolean isRoot() {
        return true;
    }

    @MustExist
    @JsonProperty("TemplateData")
    VerticalTemplateListData templateData;

    public VerticalTemplateListData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(VerticalTemplateListData templateData) {
        this.templateData = templateData;
    }
}

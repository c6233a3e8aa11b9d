/*
 * Template subtype that Jackson picks when "TemplateName" is "SimpleText", with its text data read
 * from the "TemplateData" key.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrorio.voice.java.sanity.MustExist;
import com.pelrorio.voice.java.sanity.SanityCheck;

@SanityCheck
public class SimpleTextTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    SimpleTextData templateData;

    public SimpleTextData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(SimpleTextData templateData) {
        this.templateData = templateData;
    }
}

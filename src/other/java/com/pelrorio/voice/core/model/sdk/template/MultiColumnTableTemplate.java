/*
 * Template subtype that Jackson picks when "TemplateName" is "MultiColumnTable", with its table
 * data read from the "TemplateData" key.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrorio.voice.java.sanity.MustExist;
import com.pelrorio.voice.java.sanity.SanityCheck;

@SanityCheck
public class MultiColumnTableTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    MultiColumnTableData templateData;

    public MultiColumnTableData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(MultiColumnTableData templateData) {
        this.templateData = templateData;
    }
}

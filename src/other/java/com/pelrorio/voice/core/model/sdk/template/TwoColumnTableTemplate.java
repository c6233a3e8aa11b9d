/*
 * Template subtype that Jackson picks when "TemplateName" is "TwoColumnTable", with its table data
 * read from the "TemplateData" key.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrorio.voice.java.sanity.MustExist;
import com.pelrorio.voice.java.sanity.SanityCheck;

@SanityCheck
public class TwoColumnTableTemplate extends Template {

    @MustExist
    @JsonProperty("TemplateData")
    TwoColumnTableData templateData;

    public TwoColumnTableData getTemplateData() {
        return templateData;
    }

    public void setTemplateData(TwoColumnTableData templateData) {
        this.templateData = templateData;
    }
}

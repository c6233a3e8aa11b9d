/*
 * Base of the template hierarchy. Jackson reads the "TemplateName" property and builds the
 * subclass registered for that name, so "SimpleText" yields a SimpleTextTemplate. Because visible
 * is true, the name is also bound into templateName rather than being used up by type resolution.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pelrorio.voice.java.sanity.MustExist;
import com.pelrorio.voice.java.sanity.SanityCheck;

@SanityCheck
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "TemplateName", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = DescriptiveTextTemplate.class, name = "DescriptiveText"),
    @JsonSubTypes.Type(value = SimpleTextTemplate.class, name = "SimpleText"),
    @JsonSubTypes.Type(value = MediaTemplate.class, name = "Media"),
    @JsonSubTypes.Type(value = TwoColumnTableTemplate.class, name = "TwoColumnTable"),
    @JsonSubTypes.Type(value = MultiColumnTableTemplate.class, name = "MultiColumnTable"),
    @JsonSubTypes.Type(value = ImageCarouselTemplate.class, name = "ImageCarousel"),
    @JsonSubTypes.Type(value = KeyValueTableTemplate.class, name = "KeyValueTable"),
    @JsonSubTypes.Type(value = VerticalTemplateListTemplate.class, name = "VerticalTemplateList"),
    @JsonSubTypes.Type(value = AutoActionTemplate.class, name = "AutoAction")
})
public class Template {

    @MustExist
    @JsonProperty("TemplateName")
    String templateName;

    // False by default, while VerticalTemplateListTemplate returns true. VerticalTemplateListChild
    // uses this flag to refuse a list template nested as a child.
    public boolean isRoot() {
        return false;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}

/*
 * One entry of a vertical template list: a nested template plus whether a divider follows it.
 * ListRootChildTemplateDeserializer builds it, so the fields need no JSON annotations.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelrorio.voice.core.util.ListRootChildTemplateDeserializer;
import com.pelrorio.voice.java.sanity.SanityCheck;
import com.pelrorio.voice.java.sanity.SanityCheckable;
import com.pelrorio.voice.java.sanity.SanityException;

@SanityCheck
@JsonDeserialize(using = ListRootChildTemplateDeserializer.class)
public class VerticalTemplateListChild implements SanityCheckable {

    Boolean dividerBelow;

    Template template;

    public Boolean getDividerBelow() {
        return dividerBelow;
    }

    public void setDividerBelow(Boolean dividerBelow) {
        this.dividerBelow = dividerBelow;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    @Override
    public void sanityCheck() throws SanityException {
        // A VerticalTemplateListTemplate reports isRoot as true, so putting a list inside a list
        // fails here with the offending template name.
        if (template.isRoot())
            throw new SanityException("Cannot nest Template: " + template.getTemplateName());
    }
}

/*
 * Empty base type that data classes such as VerticalTemplateListData extend.
 */
package com.pelrorio.voice.core.model.sdk.template;

import com.pelrorio.voice.java.sanity.SanityCheck;

@SanityCheck
public class TemplateData {
    // Empty superclass
}

/*
 * Documented marker annotation recorded in class files but not visible through runtime reflection.
 */
package com.pelrorio.voice.android.sdk.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Exposed {
}

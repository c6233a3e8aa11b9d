/*
 * Marker annotation with no members, kept under the default class-file retention.
 */
package com.pelrorio.voice.android.sdk.util;

public @interface Beta {
}

package com.pelrorio.adman.voice;

/**
 * Recognition language; code is its IETF tag.
 */
public enum Language {
    ENGLISH_US("en-US");

    public final String code;

    Language(String code) {
        this.code = code;
    }
}

/*
 * Holds two fixed client id and key pairs as public string constants, the second pair named for
 * develop use.
 */
package com.pelrorio.adman.voice;

public class Constants {
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    public static final String DEVELOP_CLIENT_ID  = "YOUR_DEVELOP_CLIENT_ID";
    public static final String DEVELOP_CLIENT_KEY = "YOUR_DEVELOP_CLIENT_KEY";
}

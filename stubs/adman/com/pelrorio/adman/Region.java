// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.adman;

/**
 * Where the ad servers are. The voice server's base URL is read from the system property
 * "pelrorio.voice.server", so that a run points it at a server of its own.
 */
public enum Region {
    GLOBAL;

    public static final String VOICE_SERVER_PROPERTY = "pelrorio.voice.server";

    public static String getVoiceServer(Region region) {
        return System.getProperty(VOICE_SERVER_PROPERTY);
    }
}

// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.core.net;

public class Loader {
    /**
     * The user agent the ad SDK sends: the platform's HTTP agent.
     */
    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }
}

// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.adman;

/**
 * The user the ads are for.
 */
public class User {
    public String advertisingId;
}

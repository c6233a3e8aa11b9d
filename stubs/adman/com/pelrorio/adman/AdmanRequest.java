// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.adman;

/**
 * The ad request: the region whose servers serve it and the publisher's site id (null when unset).
 */
public class AdmanRequest {
    public Region region;
    public Integer siteId;
}

// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.adman;

import com.pelrorio.vast.model.VASTInline;

/**
 * The ad SDK's core as the voice library sees it: the ad on air, the ad request and the user.
 */
public interface IAdman {
    VASTInline getCurrentAd();

    AdmanRequest getRequest();

    User getUser();
}

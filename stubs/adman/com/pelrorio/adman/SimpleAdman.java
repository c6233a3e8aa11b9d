// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.adman;

import com.pelrorio.vast.model.VASTInline;

/**
 * A plain IAdman: a request, a user and the ad that is on air, as the host sets them.
 */
public class SimpleAdman implements IAdman {
    public final AdmanRequest request = new AdmanRequest();
    public final User user = new User();
    public VASTInline currentAd;

    @Override
    public VASTInline getCurrentAd() {
        return currentAd;
    }

    @Override
    public AdmanRequest getRequest() {
        return request;
    }

    @Override
    public User getUser() {
        return user;
    }
}

// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.vast;

/**
 * A VAST extension's text value.
 */
public class VASTExtension {
    public String value;

    public VASTExtension(String value) {
        this.value = value;
    }
}

// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.vast.model;

import com.pelrorio.vast.VASTExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * An inline VAST ad: its id and its extensions by type.
 */
public class VASTInline {
    public String id;
    public final Map<String, VASTExtension> extensions = new HashMap<>();
}

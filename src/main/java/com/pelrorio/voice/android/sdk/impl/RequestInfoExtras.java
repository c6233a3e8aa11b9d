package com.pelrorio.voice.android.sdk.impl;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Adds the SDK name and version to the request info.
 */
public class RequestInfoExtras {

    private RequestInfoExtras() {
    }

    /**
     * Sets fixed SDK and SDKVersion fields on the node and overwrites any existing keys with those
     * names.
     */
    public static void append(ObjectNode node) {
        node.put("SDK", "Android");
        node.put("SDKVersion", "0.2.21");
    }
}

/*
 * Declares a text-query connection that can be started and stopped, whose listener receives a
 * response with its JSON, a timeout, or an error.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import com.pelrorio.voice.core.model.sdk.HoundResponse;

public interface TextConnection {

    void setListener(Listener listener);

    void start();

    boolean isRunning();

    void stop();

    interface Listener {
        void onResponse(HoundResponse houndResponse, String json);

        void onConnectionTimeout();

        void onConnectionError(String error, Exception e);

    }
}

/*
 * Contract for a voice search session: set a listener and parameters, then start and stop it.
 */
package com.pelrorio.adman.voice;

import com.pelrorio.voice.android.sdk.VoiceSearchListener;

import java.util.Map;

public interface IVoiceRecognition {

    void setListener(VoiceSearchListener listener);
    void setParameters(Map<String, String> parameters);

    void startSearch();
    void stopSearch(boolean abort);

}

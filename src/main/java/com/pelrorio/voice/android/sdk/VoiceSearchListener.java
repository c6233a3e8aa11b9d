package com.pelrorio.voice.android.sdk;

import com.pelrorio.voice.android.sdk.util.Exposed;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

/**
 * onResponse, onError and onAbort each get a VoiceSearchInfo. Its error fields are null unless
 * withError was called on the builder.
 */
@Exposed
public interface VoiceSearchListener {

    /**
     * Called than partial results have recieved
     */
    @Exposed
    void onTranscriptionUpdate(TranscriptModel model);

    /**
     *
     * Called when voice recognition was successfully finished
     *
     * @param response
     * @param info
     */
    @Exposed
    void onResponse(ResponseModel response, VoiceSearchInfo info);

    /**
     * Called when an error occurs during voice recognition
     *
     * @param e
     * @param info
     * @see VoiceSearchInfo
     */
    @Exposed
    void onError(Throwable e, VoiceSearchInfo info);

    /**
     * Called when listening was aborted
     * @param info
     * @see VoiceSearchInfo
     */
    @Exposed
    void onAbort(VoiceSearchInfo info);

    /**
     * Invokes when audio recording begins.
     */
    @Exposed
    void onRecordingStarted();

    /**
     * Invokes when audio recording ends.
     */
    @Exposed
    void onRecordingStopped();
}

/*
 * Builds and runs one voice search for the current ad. Settings come from setParameters and the
 * ad's extensions. startSearch drops any running search and builds a new one from those settings.
 * stopSearch ends it by abort or by stopping the recording. Microphone audio is read with its
 * opening stretch skipped.
 */
package com.pelrorio.adman.voice;

import android.util.Log;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.Region;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.voice.android.fd.SkippedInputStream;
import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.android.sdk.audio.SimpleAudioByteStreamSource;
import com.pelrorio.voice.core.model.RequestModel;

import java.io.InputStream;
import java.util.Map;

public class VoiceRecognition implements IVoiceRecognition {


    public static final String ID = "Recognition";
    private static final String TAG = AdmanVoice.class.getSimpleName();
    /**
     * Defaults to AUTO in the constructor; its endpoint path is used only when the ad has no
     * ResponseUrl extension.
     */
    private SourceRecognition source;
    private String languageCode;
    private boolean vad;

    private VoiceSearch voiceSearch;

    private IAdman adman;
    public VoiceSearchListener listener;

    /**
     * Stays null until a responseDelay parameter is given.
     */
    private Integer responseDelay;

    public VoiceRecognition(IAdman adman) {
        this.adman = adman;
        source = SourceRecognition.AUTO;
        languageCode = Language.ENGLISH_US.code;
        vad = false;
    }


    @Override
    public void setListener(VoiceSearchListener listener) {
        // Read only when a search is built, so a new listener reaches the next startSearch, not
        // one already running.
        this.listener = listener;
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        // Only keys that are present change a field, so absent keys keep earlier values.
        if (parameters.containsKey("language")) {
            languageCode = parameters.get("language");
        }
        if (parameters.containsKey("vad")) {
            // Any value other than "true" (ignoring case) sets vad to false.
            vad = Boolean.parseBoolean(parameters.get("vad"));
        }
        if (parameters.containsKey("responseDelay")) {
            // A non-numeric value throws NumberFormatException here.
            responseDelay = Integer.valueOf(parameters.get("responseDelay"));
        }
    }

    @Override
    public void startSearch() {
        Log.d(TAG, "startSearch");
        // Aborts and clears any earlier search, so the builder below runs with the current ad and
        // settings.
        stopSearch(true);
        if (voiceSearch == null) {
            VoiceSearch.Builder builder = new VoiceSearch.Builder();
            final VASTInline ad = adman.getCurrentAd();
            // A ResponseUrl extension is used as is; otherwise the regional server, source path
            // and language query are joined.
            String endpoint = ad != null && ad.extensions.containsKey("ResponseUrl")
                    ? ad.extensions.get("ResponseUrl").value
                    : Region.getVoiceServer(adman
                            .getRequest().region)
                            + "/"
                            + source.endpoint + "?language=" + languageCode;
                    // Prefers the AdId extension over the ad's own id; null when there is no
                    // current ad.
                    String ad_id = ad != null ? ad.extensions.containsKey("AdId")
                            ? ad.extensions.get("AdId").value
                            : ad.id
                            : null;
            builder.setEndpoint(endpoint);
            builder.setRequestInfo(new RequestModel(1,
                            adman.getRequest().siteId, ad_id, responseDelay,
                            Loader.getUserAgent(), adman.getUser().advertisingId,
                            vad));
            builder.setAudioSource(getAudioInputStream());
            builder.setServerVadWindow(0);
            builder.setCompressAudio(false);
            builder.setListener(listener);
            voiceSearch = builder.build();
        }
        voiceSearch.start();

    }

    @Override
    public void stopSearch(boolean abort) {
        if (voiceSearch != null) {
            if (abort) {
                voiceSearch.abort();
            } else {
                voiceSearch.stopRecording();
            }
            // Cleared in both branches so the next startSearch builds a new search.
            voiceSearch = null;
        }
    }

    public InputStream getAudioInputStream() {
        InputStream is = new SimpleAudioByteStreamSource();
        int RECORD_DELAY = 300;
        int SAMPLE_RATE = 16000;
        // 300 × (16000 / 1000) × 2 = 9600, the count passed to SkippedInputStream.
        int skipLength = (int) (RECORD_DELAY
                             * (SAMPLE_RATE / 1000f) * 2);
        return new SkippedInputStream(is, skipLength);
    }
}

/*
 * Test listener that appends each callback's name to a synchronized list and releases two latches:
 * transcribed on the first transcript, and ended on the first response, error or abort. Each
 * ending stores its VoiceSearchInfo, and awaitEnd waits for the first ending and then returns that
 * info.
 */
package com.pelrorio.adman.voice;

import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Records a search's callbacks in order: started, stopped, transcript, response, error, abort.
 */
class RecordingListener implements VoiceSearchListener {
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<String> transcripts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Count 1, so only the first transcript releases waiters. Later transcripts are still
     * recorded.
     */
    final CountDownLatch transcribed = new CountDownLatch(1);
    final CountDownLatch ended = new CountDownLatch(1);
    volatile ResponseModel response;
    volatile Throwable error;
    volatile VoiceSearchInfo info;

    /**
     * Fails the test if nothing ends within 20 s. Otherwise it returns the info stored by the
     * latest ending.
     */
    VoiceSearchInfo awaitEnd() throws InterruptedException {
        assertTrue("the search did not end", ended.await(20, TimeUnit.SECONDS));
        return info;
    }

    /**
     * Throws IndexOutOfBoundsException when no event has been recorded yet.
     */
    String last() {
        return events.get(events.size() - 1);
    }

    @Override
    public void onTranscriptionUpdate(TranscriptModel model) {
        events.add("transcript");
        transcripts.add(model.getTranscript());
        transcribed.countDown();
    }

    @Override
    public void onResponse(ResponseModel response, VoiceSearchInfo info) {
        this.response = response;
        end("response", info);
    }

    @Override
    public void onError(Throwable e, VoiceSearchInfo info) {
        error = e;
        end("error", info);
    }

    @Override
    public void onAbort(VoiceSearchInfo info) {
        end("abort", info);
    }

    /**
     * info is stored before countDown, so a thread woken in awaitEnd reads it. A second ending
     * still appends its event and replaces info, though the latch is already open.
     */
    private void end(String event, VoiceSearchInfo info) {
        this.info = info;
        events.add(event);
        ended.countDown();
    }

    @Override
    public void onRecordingStarted() {
        events.add("started");
    }

    @Override
    public void onRecordingStopped() {
        events.add("stopped");
    }
}

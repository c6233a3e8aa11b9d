/*
 * Picks what a voice ad does next as the user answers by voice. A cursor of the current dialog
 * step ID starts at the dialog's root and moves along the transitions that match each spoken
 * action. When no transition matches, the list of extension responses is used instead.
 * getResponse, isContinue and dispatchEvent all read that shared cursor, so call getResponse
 * before checking whether to continue. The static helper builds the response list that the
 * constructor expects.
 */
package com.pelrorio.adman.voice;

import android.util.Log;

import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTDialogTransition;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class VoiceAdSelector {
    private static final String TAG = VoiceAdSelector.class.getSimpleName();

    public VASTInline ad;
    private VASTSelector selector;
    private List<VoiceResponse> responses;
    /**
     * This is null when the ad has no dialog, and then every step lookup returns null.
     */
    private String stepID;

    public VoiceAdSelector(VASTInline ad, VASTSelector selector, List<VoiceResponse> responses) {
        this.ad = ad;
        this.selector = selector;
        this.responses = responses;
        this.stepID = (this.ad != null && ad.hasDialog()) ? ad.dialog.id : null;
    }

    public VASTSelector getSelector() {
        return selector;
    }

    public List<VoiceResponse> getResponses() {
        return responses;
    }

    public boolean isVoice() {
        return ad != null && ad.isVoice();
    }

    public String getOpenLink() {
        if (ad == null) {
            return null;
        }

        String link = ad.videoClicks.clickThrough;

        // If the video has no click-through link, the companion's link is used, with the companion
        // chosen by the selector.
        if (link == null) {
            VASTCompanion companion = selector.selectCompanion(ad.companions);
            if (companion != null) {
                link = companion.clickThrough;
            }
        }

        return link;
    }

    public VASTValues getResponse(String action) {
        Log.d(TAG, "response for action: " + action + ", step: " + stepID);
        if (action == null) {
            return null;
        }

        // A dialog transition wins over the response list, so the list is only checked when the
        // current step has no transition for this action.
        VASTDialogStep step = getDialogStep(stepID);
        VASTDialogTransition transition = (step == null) ? null : step.getTransition(action);

        if (transition != null) {
            Log.d(TAG, "action: " + action + "; step: " + stepID + "; nextStep: " + transition.step.id);
            // The cursor moves first, so later calls to isContinue and dispatchEvent act on the
            // new step.
            stepID = transition.step.id;

            return transition.step.values;
        }

        if (responses != null) {
            for (VoiceResponse response : responses) {
                if (response.values.type.equals(action)) {
                    // Each matching response is used only once. The list is sorted by priority, so
                    // the highest-priority match for the type is the one taken.
                    responses.remove(response);
                    return response.values;
                }
            }
        }

        Log.d(TAG, "not found response for action: " + action + ", step: " + stepID);

        return null;
    }

    public boolean isContinue(VASTValues values) {
        // The conversation goes on if the values ask for a repeat, or if the current step still
        // has somewhere to go.
        boolean is_continue = values.isRepeat();

        if (!is_continue) {
            VASTDialogStep step = getDialogStep(stepID);

            if (step != null) {
                is_continue = step.hasTransitions();
            }
        }

        Log.d(TAG, "isContinue: " + is_continue + "; step: " + stepID);

        return is_continue;
    }

    public void dispatchEvent() {
        VASTDispatcher.send(getDialogStep(stepID));
    }

    private VASTDialogStep getDialogStep(String stepID) {
        if (ad != null && ad.hasDialog()) {
            return VASTDialogStep.getDialogStep(ad.dialog, stepID);
        }
        return null;
    }

    public static List<VoiceResponse> getListVoiceResponse(VASTInline ad) {
        List<VoiceResponse> responses = null;

        if (ad.extensions.containsKey("response")) {
            // If parsing throws, this empty list is the one kept, sorted and returned. The result
            // is null only when there is no "response" extension.
            responses = new ArrayList<VoiceResponse>();

            try {
                responses = VoiceResponse.fromExtension((VASTExtension) ad.extensions.get("response"));
            } catch (XPathExpressionException e) {
                Log.e(TAG, "Failed to parse response", e);
            }

            Collections.sort(responses, new Comparator<VoiceResponse>() {
                @Override
                public int compare(VoiceResponse me, VoiceResponse other) {
                    // Sorts by descending priority. For example, with me at 2 and other at 5 the
                    // result is 3, so the item at 5 comes first.
                    return other.values.priority - me.values.priority;
                }
            });
        }

        return responses;
    }
}

/*
 * Stores intents by key and launches them one at a time on background threads. run starts a task
 * on a new thread. Each pass removes one intent, starts the next pass on another new thread if
 * more remain, then passes the removed intent to ActionUtil.startActivityWithFirst.
 */
package com.pelrorio.voice.core.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;

import java.util.HashMap;
import java.util.Map;

public class ActionIntentStorage implements Parcelable {

    private static final String TAG = "ParameterActionIntents";

    /**
     * HashMap iteration order decides which intent extract(0) and run take next.
     */
    Map<String, Intent> listParameters = new HashMap<>();

    public ActionIntentStorage() {
    }

    /**
     * Adding under an existing key replaces that key's intent, so size does not grow.
     */
    public void add(String key, Intent intent) {
        if (listParameters.containsKey(key)) {
            listParameters.remove(key);
        }
        listParameters.put(key, intent);
    }

    public int size() {
        return listParameters.size();
    }

    public Intent extract(int index) {
        // The index must be in 0..size()-1 or the array access throws. With three keys, extract(2)
        // removes the third key in iteration order.
        return listParameters.remove(listParameters.keySet().toArray()[index]);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {

    }

    public static final Creator<ActionIntentStorage> CREATOR = new Creator<ActionIntentStorage>() {
        @Override
        public ActionIntentStorage createFromParcel(Parcel source) {
            return new ActionIntentStorage(source);
        }

        @Override
        public ActionIntentStorage[] newArray(int size) {
            return new ActionIntentStorage[size];
        }
    };

    public ActionIntentStorage(Parcel in) {
    }

    public void run(final Context context) {

        // With a null context nothing is launched and the stored intents stay.
        if (context == null) {
            return;
        }

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                // Size is read before removal. With two intents, the first pass reschedules
                // itself, and the second pass sees one, launches it and stops.
                int size = listParameters.size();
                Log.d(TAG, "run intent: " + String.valueOf(size));
                if (size > 0) {

                    Intent intent = listParameters.remove(listParameters.keySet().toArray()[0]);

                    if (size > 1) {
                        asyncRun(this);
                    }

                    ActionUtil.startActivityWithFirst(context, intent);
                }
            }
        };

        asyncRun(task);
    }

    private void asyncRun(Runnable task) {
        new Thread(task).start();
    }
}

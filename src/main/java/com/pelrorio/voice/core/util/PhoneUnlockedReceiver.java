package com.pelrorio.voice.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;
import com.pelrorio.adman.IAdman;

public class PhoneUnlockedReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneUnlockedReceiver";

    public IAdman adman;
    private boolean isScreenOn;

    ParameterActionIntents parameterIntents;

    public PhoneUnlockedReceiver(IAdman adman, ParameterActionIntents intents) {
        this.adman = adman;
        // Starts true, so isScreenOn() reports on until an ACTION_SCREEN_OFF broadcast arrives.
        this.isScreenOn = true;
        this.parameterIntents = intents;

    }
    public boolean isScreenOn() {
        return this.isScreenOn;
    }
    public void add(Intent value) {
        parameterIntents.add(value);
    }
    /**
     * Starts at most one queued intent per call, the oldest. With three queued, three unlocks are
     * needed to drain them. Does nothing when context is null or the queue is empty.
     */
    public void run(final Context context) {

        final int size = parameterIntents.size();

        Log.d(TAG, "run intent: " + String.valueOf(size));

        if (context != null && size > 0) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Intent intent = parameterIntents.extract(0);
                    ActionUtil.startActivityWithFirst(context,intent);
                }
            };
            // Runs synchronously on the calling thread, so the intent is started before run
            // returns.
            task.run();
        }

    }


    @Override
    public void onReceive(final Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            this.isScreenOn = true;
            Log.d(TAG, "Phone unlocked");
            // Only an unlock starts queued intents; screen off just clears the flag.
            this.run(context);

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            this.isScreenOn = false;
            Log.d(TAG, "Phone locked");
        }
    }
    private void asyncTask(Runnable task) {

        Thread thread = new Thread(task);
        thread.start();
    }

}

/*
 * Keeps one intent per key and launches the stored intents one by one from a background thread,
 * half a second apart. add fills the map, and run drains it with a task that removes one entry,
 * reschedules itself while entries remain, and then starts that entry's activity.
 */
package com.pelrorio.voice.core.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ActionIntentStorage {

    private static final String TAG = "ParameterActionIntents";
    private Map<String, Intent> listParameters = new HashMap<>();

    public void add(String key, Intent value) {
        if (listParameters.containsKey(key))
            listParameters.remove(key);

        listParameters.put(key, value);
    }

    public void run(final Context context) {
        if (context == null) return;

        Runnable runStart = new Runnable() {
            @Override
            public void run() {
                String[] keys = listParameters.keySet().toArray(new String[0]);
                int count = keys == null ? 0 : keys.length;
                if (count > 0) {
                    // HashMap key order is unspecified, so launches need not follow the order of
                    // add calls.
                    Intent i = listParameters.remove(keys[0]);
                    Log.d(TAG, String.format("run count: %d; type: %s", count, keys[0]));

                    // Rescheduling comes before the launch, so three entries start at about 500,
                    // 1000 and 1500 ms.
                    if (count > 1) asyncRun(this);

                    ActionUtil.startActivityWithFirst(context, i);
                }
            }
        };
        asyncRun(runStart);
    }

    private void asyncRun(Runnable runnable) {
        // Each delayed step gets its own one-thread executor.
        ScheduledThreadPoolExecutor stex = new ScheduledThreadPoolExecutor(1);
        stex.schedule(runnable, 500, TimeUnit.MILLISECONDS);
        // The scheduled run still happens; the thread then ends.
        stex.shutdown();
    }
}

// Stand-in for the ad SDK's core, the host that hands this library its IAdman; not part of the library.
package com.pelrorio.adman;

import android.content.Context;
import android.content.Intent;

public class ActionUtil {
    /**
     * Starts the intent as a new task from the given context.
     */
    public static void startActivityWithFirst(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

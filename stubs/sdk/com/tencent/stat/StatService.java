/*
 * Stand-in for the Tencent stat SDK, which no registry serves: it only logs the events.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class StatService {
    public static void trackCustomEvent(Context context, String event, String... args) {
        Log.i("StatStandIn", event + " " + Arrays.toString(args));
    }
}

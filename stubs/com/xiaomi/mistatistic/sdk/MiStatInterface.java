/*
 * Stand-in for the MiStat analytics SDK, which is not part of this build: it logs the events
 * and page visits that the app records instead of sending them to the analytics service.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {
    private static final String TAG = "MiStatInterface";
    private static String sPage;

    public static void recordCountEvent(String category, String key) {
        Log.i(TAG, "event " + category + ": " + key);
    }

    public static void recordPageStart(Context context, String pageName) {
        sPage = pageName;
        Log.i(TAG, "page start " + pageName);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "page end " + sPage);
        sPage = null;
    }
}

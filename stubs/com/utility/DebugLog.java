// Stand-in for the maker's utility library class com.utility.DebugLog (not served): logs through android.util.Log.
package com.utility;

import android.util.Log;

public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void loge(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}

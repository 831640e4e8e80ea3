// Stand-in for the analytics service com.app.analytics.AnalyticsHelper (not served): records nothing, only logs.
package com.app.analytics;

import android.content.Context;
import android.util.Log;

public final class AnalyticsHelper {
    private AnalyticsHelper() {
    }

    public static void init(Context context) {
        Log.d("AnalyticsHelper", "analytics stand-in: nothing is sent (" + context.getClass().getSimpleName() + ")");
    }
}

// Stands in for the store's purchase state: nothing in the app writes the "purchases" record, so the app is unpaid unless a test sets it.
package com.ixvoro.weather.forecast.network.new_.free.meteo.previsions.locale;

import android.content.Context;
import android.content.SharedPreferences;

/** Purchase state, read from the stored purchase record; with none stored the app is unpaid. */
public class DataHelper {
    private final SharedPreferences purchases;

    public DataHelper(Context context) {
        // Opens the private "purchases" preferences file; this class only reads it.
        purchases = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    /** Paid features (notification toggles) are open with a purchase or a subscription. */
    public boolean isFeatureUnlocked() {
        // A missing key reads as false, so with an empty file both checks return false and the
        // paid features stay locked.
        return purchases.getBoolean("KEY_PURCHASED", false) || isSubscribed();
    }

    public boolean isSubscribed() {
        return purchases.getBoolean("KEY_SUBSCRIBED", false);
    }
}

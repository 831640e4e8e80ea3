// Stand-in for the maker's utility library class com.utility.RuntimePermissions (not served):
// location permission check and request through the support library's ContextCompat/ActivityCompat.
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class RuntimePermissions {
    /** Request code MainActivity.onRequestPermissionsResult handles for the location permissions. */
    public static final int REQUEST_LOCATION = 1004;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private RuntimePermissions() {
    }

    public static boolean checkAccessLocationPermission(Context context) {
        for (String p : LOCATION) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestLocationPermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, LOCATION, REQUEST_LOCATION);
        }
    }
}

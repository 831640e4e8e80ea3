// Stand-in for Play services' com.google.android.gms.maps.LocationSource (the Play services app is not here).
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Unlike the Maps SDK interface, this stub declares no activate or deactivate methods.
 */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

// Stand-in for Play services' com.google.android.gms.location.LocationListener (the Play services app is not here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderApi (the Play services app is
// not here): hands requests on to the platform LocationManager (GPS and network providers for high accuracy,
// network otherwise); the newest last known fix is delivered first, then live fixes, until numUpdates is reached.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (IllegalArgumentException ignore) {
                // provider not on this device
            }
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = manager(client);
        removeLocationUpdates(client, listener);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Forwarder f = new Forwarder(lm, request, listener);
        List<String> providers = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        for (String p : providers) {
            try {
                // The platform is asked for fixes at the fastest interval, and the request's own
                // interval is never read, so fixes can come as often as the fastest interval
                // allows; the library aims at the interval and goes faster only when fixes are
                // there anyway.
                lm.requestLocationUpdates(p, request.getFastestInterval(), 0f, f, looper);
            } catch (IllegalArgumentException ignore) {
                // provider not on this device
            }
        }
        synchronized (client) {
            client.registrations.put(listener, f::stop);
        }
        final Location last = getLastLocation(client);
        if (last != null) new Handler(looper).post(() -> f.onLocationChanged(last));
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Runnable stop;
        synchronized (client) {
            stop = client.registrations.remove(listener);
        }
        if (stop != null) stop.run();
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Platform listener passing fixes on, at most one per fastest interval, until numUpdates were passed. */
    private static final class Forwarder implements android.location.LocationListener {
        private final LocationManager lm;
        private final LocationRequest request;
        private final LocationListener target;
        private int delivered;
        private long lastAt = Long.MIN_VALUE;
        private boolean stopped;

        Forwarder(LocationManager lm, LocationRequest request, LocationListener target) {
            this.lm = lm;
            this.request = request;
            this.target = target;
        }

        synchronized void stop() {
            stopped = true;
            lm.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (this) {
                long now = android.os.SystemClock.elapsedRealtime();
                if (stopped || location == null || (delivered > 0 && now - lastAt < request.getFastestInterval())) return;
                lastAt = now;
                if (++delivered >= request.getNumUpdates()) stop();
            }
            target.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}

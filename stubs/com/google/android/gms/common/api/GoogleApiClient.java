// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (the Play services app is not
// here): connect() succeeds when the platform LocationManager exists and calls the callbacks on the main thread;
// location requests made through it (LocationServices.FusedLocationApi) go to that LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Live location registrations by listener; FusedLocationProviderApi fills it, disconnect() ends them. */
    public final Map<Object, Runnable> registrations = new LinkedHashMap<>();
    private boolean connected, connecting;
    private int generation;

    GoogleApiClient(Builder b) {
        context = b.context;
        callbacks = new ArrayList<>(b.callbacks);
        failedListeners = new ArrayList<>(b.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int gen = ++generation;
        final boolean ok = context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager;
        main.post(() -> {
            synchronized (this) {
                if (gen != generation || !connecting) {
                    return;
                }
                connecting = false;
                connected = ok;
            }
            if (ok) {
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            } else {
                for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        });
    }

    public void disconnect() {
        List<Runnable> ends;
        synchronized (this) {
            generation++;
            connected = connecting = false;
            ends = new ArrayList<>(registrations.values());
            registrations.clear();
        }
        for (Runnable r : ends) r.run();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /**
         * The Api is ignored and build() accepts a builder without one, whereas the library's
         * build() throws when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListeners.add(l);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

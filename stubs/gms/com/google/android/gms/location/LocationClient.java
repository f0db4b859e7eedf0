/*
 * Stand-in for Google Play services (device location service): a client that hands on the
 * platform LocationManager of its context. connect() reports back on the main thread;
 * updates are taken from every provider the device has except the passive one.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private static final String[] LAST_LOCATION_ORDER = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

    private final LocationManager manager;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> updates =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    private final Runnable connection = new Runnable() {
        @Override
        public void run() {
            if (manager == null) {
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            } else {
                connected = true;
                callbacks.onConnected(null);
            }
        }
    };

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Connects asynchronously: the callback comes later from the main looper. */
    public void connect() {
        handler.removeCallbacks(connection);
        if (!connected) {
            handler.post(connection);
        }
    }

    /** Drops a pending connect and every update this client asked for. */
    public void disconnect() {
        handler.removeCallbacks(connection);
        for (android.location.LocationListener adapter : updates.values()) {
            manager.removeUpdates(adapter);
        }
        updates.clear();
        connected = false;
    }

    /** The last fix the device knows of, asked of GPS first, then network, then passive. */
    public Location getLastLocation() {
        // This stub never checks that connect() has completed, here or in requestLocationUpdates;
        // the library throws IllegalStateException when these are called before onConnected.
        for (String provider : LAST_LOCATION_ORDER) {
            if (manager.getAllProviders().contains(provider)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        }
        return null;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener adapter = listener::onLocationChanged;
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // request.priority is never read here, so every non-passive provider is used; the
                // library picks its location sources by priority.
                manager.requestLocationUpdates(provider, request.interval, 0f, adapter, Looper.getMainLooper());
            }
        }
        updates.put(listener, adapter);
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener adapter = updates.remove(listener);
        if (adapter != null) {
            manager.removeUpdates(adapter);
        }
    }
}

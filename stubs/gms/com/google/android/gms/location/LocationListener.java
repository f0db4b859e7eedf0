/*
 * Stand-in for Google Play services (device location service): receives the fixes asked for with
 * LocationClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

/*
 * Stand-in for Google Play services (device location service): how often and how precisely
 * LocationClient should deliver fixes. It only stores what it is given.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * The library's create() defaults to balanced-power priority and a one-hour interval instead.
     */
    int priority = PRIORITY_HIGH_ACCURACY;
    long interval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Wanted time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }
}

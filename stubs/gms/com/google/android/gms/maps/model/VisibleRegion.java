/*
 * Stand-in for Google Play services (maps renderer): the top corners of the area the map shows.
 */
package com.google.android.gms.maps.model;

/**
 * The library's region also gives nearLeft, nearRight and latLngBounds.
 */
public final class VisibleRegion {

    public final LatLng farLeft;
    public final LatLng farRight;

    public VisibleRegion(LatLng farLeft, LatLng farRight) {
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}

/*
 * Stand-in for Google Play services (maps renderer): a marker on a GoogleMap, holding what its
 * MarkerOptions said when it was added. Its info window is opened through the map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final GoogleMap map;

    public Marker(String id, MarkerOptions options, GoogleMap map) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.map = map;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}

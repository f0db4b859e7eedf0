/*
 * Stand-in for Google Play services (maps renderer): what part of the earth the map view shows.
 * Worked out in Web Mercator with 256 dp tiles from the camera and the size of the map view.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    /** view is the map's view, or null before it exists (then the region is a single point). */
    Projection(CameraPosition camera, View view) {
        double world = 256d * Math.pow(2d, camera.zoom);
        double halfWidth = 0d;
        double halfHeight = 0d;
        if (view != null) {
            float density = view.getResources().getDisplayMetrics().density;
            halfWidth = view.getWidth() / density / 2d;
            halfHeight = view.getHeight() / density / 2d;
        }
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double x = (camera.target.longitude + 180d) / 360d * world;
        double y = (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * world;
        visibleRegion = new VisibleRegion(toLatLng(x - halfWidth, y - halfHeight, world),
                toLatLng(x + halfWidth, y - halfHeight, world));
    }

    private static LatLng toLatLng(double x, double y, double world) {
        double n = Math.PI * (1d - 2d * y / world);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / world * 360d - 180d);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}

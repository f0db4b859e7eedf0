/*
 * Stand-in for Google Play services (maps renderer): a tile layer on a GoogleMap, holding its
 * TileProvider. remove() takes it off the map's list of overlays.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final TileProvider tileProvider;
    private final List<TileOverlay> overlays;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> overlays) {
        this.tileProvider = options.tileProvider;
        this.overlays = overlays;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void remove() {
        overlays.remove(this);
    }
}

/*
 * Stand-in for Google Play services (maps renderer): what a tile overlay added with
 * GoogleMap.addTileOverlay draws from.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}

/*
 * Stand-in for Google Play services (maps renderer): the source a tile overlay draws from.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Returned when there is no tile at these coordinates, so the map stops asking. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}

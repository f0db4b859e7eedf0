/*
 * Stand-in for Google Play services (maps renderer): a camera move for GoogleMap.moveCamera and
 * animateCamera, holding the camera position it leads to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}

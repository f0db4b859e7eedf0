/*
 * Stand-in for Google Play services (maps renderer): the map a SupportMapFragment holds. It draws
 * nothing; it keeps what the app puts on it (markers, tile overlays, camera, map type, listeners)
 * so a host can read it back. Camera changes are reported to the listener later, from the main
 * looper. Besides the calls the app makes, getMarkers(), getTileOverlays(), showInfoWindow(),
 * getInfoWindowMarker() and clickInfoWindow() let a host see the map and act as its user.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window for the marker, or null to have getInfoContents fill a default frame. */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Fragment host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private int nextMarkerId;
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;

    GoogleMap(Fragment host, GoogleMapOptions options) {
        this.host = host;
        this.camera = options.camera != null ? options.camera : CameraPosition.fromLatLngZoom(new LatLng(0d, 0d), 0f);
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with no position is accepted here; the library's addMarker throws
        // IllegalArgumentException without one.
        Marker marker = new Marker("m" + nextMarkerId++, options, this);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker and tile overlay, and closes the info window. */
    public void clear() {
        markers.clear();
        tileOverlays.clear();
        infoWindowMarker = null;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /** Arrives at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, host.getView());
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The tile overlays on the map, in the order they were added. */
    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(tileOverlays);
    }

    /**
     * Opens the marker's info window, closing any other, as a tap on the marker does. Returns the
     * view the InfoWindowAdapter gave for it, or null when there is no adapter or it gave none.
     */
    public View showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        // With no adapter, or when both adapter methods give null, the library shows its default
        // window with title and snippet; this stub builds none and returns null.
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        return window;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on the open info window: tells the OnInfoWindowClickListener, if both are there. */
    public void clickInfoWindow() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }
}

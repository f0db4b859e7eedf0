/*
 * Stand-in for Google Play services (maps renderer): a support-library fragment holding one
 * GoogleMap. Its view is an empty FrameLayout that takes up the map's area.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMapOptions options = new GoogleMapOptions();
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        // The library's getMap() gives null before onCreateView; this stub builds the map at once.
        if (map == null) {
            map = new GoogleMap(this, options);
        }
        return map;
    }
}

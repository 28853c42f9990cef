/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): a map that draws nothing. It
 * keeps the markers added and the camera's last target, so that what the app put on the map can be
 * read back (getMarkers, getCameraTarget: not in the real API).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> m_markers = new ArrayList<Marker>();
    private final UiSettings m_uiSettings = new UiSettings();
    private LatLng m_cameraTarget;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        m_markers.add(marker);
        return marker;
    }

    public void clear() {
        m_markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        m_cameraTarget = update.m_target;
    }

    public void animateCamera(CameraUpdate update) {
        m_cameraTarget = update.m_target;
    }

    public UiSettings getUiSettings() {
        return m_uiSettings;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(m_markers);
    }

    public LatLng getCameraTarget() {
        return m_cameraTarget;
    }
}

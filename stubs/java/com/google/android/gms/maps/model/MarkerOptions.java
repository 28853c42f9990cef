/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): what a marker is added
 * with. The icon is accepted and not kept.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng m_position;
    private String m_title;
    private String m_snippet;

    public MarkerOptions position(LatLng position) {
        m_position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        m_title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        m_snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return m_position;
    }

    public String getTitle() {
        return m_title;
    }

    public String getSnippet() {
        return m_snippet;
    }
}

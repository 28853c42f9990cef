/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): a marker GoogleMap keeps,
 * with the position, title and snippet it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng m_position;
    private final String m_title;
    private final String m_snippet;

    public Marker(MarkerOptions options) {
        m_position = options.getPosition();
        m_title = options.getTitle();
        m_snippet = options.getSnippet();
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

/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): the map's controls; there are
 * none to show, so the settings have no effect.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}

/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): a camera move, reduced to the
 * point the camera is to look at.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng m_target;

    CameraUpdate(LatLng target) {
        m_target = target;
    }
}

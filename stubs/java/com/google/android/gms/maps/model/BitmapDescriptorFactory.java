/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): makes marker icons; the
 * resource is not loaded.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}

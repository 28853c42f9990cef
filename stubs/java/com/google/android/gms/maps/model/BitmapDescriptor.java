/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): a marker icon; nothing is
 * drawn, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}

/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): map options; none has an
 * effect here.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        return this;
    }
}

/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps): there is nothing to set up, so
 * initialize always reports success (0, ConnectionResult.SUCCESS in the real API).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}

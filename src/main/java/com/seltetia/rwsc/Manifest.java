/*
 * Holds the name of the maps receive permission as a string constant.
 */
package com.seltetia.rwsc;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.seltetia.rwsc.permission.MAPS_RECEIVE";
    }
}

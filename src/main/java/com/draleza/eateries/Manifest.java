/*
 * Exposes the app-specific MAPS_RECEIVE permission name as a string constant.
 */
package com.draleza.eateries;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.draleza.eateries.permission.MAPS_RECEIVE";
    }
}

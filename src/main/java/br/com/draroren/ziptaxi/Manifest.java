package br.com.draroren.ziptaxi;

/**
 * The permission that gives your application the ability to receive Google
 * Maps Android API v2 data.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Maps API v2 expects this permission to be prefixed with the app package.
         */
        public static final String MAPS_RECEIVE="br.com.draroren.ziptaxi.permission.MAPS_RECEIVE";
    }
}

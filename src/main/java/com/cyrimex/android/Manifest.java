/*
 * Holds this package's custom permission names as string constants in nested class permission.
 */
package com.cyrimex.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyrimex.android.gcm.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.cyrimex.android.permission.MAPS_RECEIVE";
    }
}

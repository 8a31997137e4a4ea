package com.cyrimex.android.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where the map starts when there is no address: Barcelona for Catalan, Madrid otherwise.
 */
public class LocationConstants {

    public static final LatLng MADRID = new LatLng(40.4168, -3.7038);
    public static final LatLng BARCELONA = new LatLng(41.385, 2.173);
}

// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.maps.model;

/** A default marker. */
public final class BitmapDescriptor {
}

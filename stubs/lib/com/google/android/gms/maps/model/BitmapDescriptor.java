// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.maps.model;

/** A default marker of the given hue. */
public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }
}

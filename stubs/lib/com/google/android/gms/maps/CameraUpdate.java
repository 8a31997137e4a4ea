// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A new camera target, with a new zoom or null to keep the current one. */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

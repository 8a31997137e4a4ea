// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.maps;

/** The stand-in's map has no controls or gestures to configure. */
public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) { }
    public void setZoomControlsEnabled(boolean enabled) { }
    public void setZoomGesturesEnabled(boolean enabled) { }
    public void setRotateGesturesEnabled(boolean enabled) { }
    public void setCompassEnabled(boolean enabled) { }
}

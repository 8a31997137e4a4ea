// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps its camera, markers and lines; every camera move, animated or not, ends at once. */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener mCameraListener;

    /**
     * Does nothing here, while Play services shows the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) { }
    public void setMapType(int type) { }
    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.target, update.zoom != null ? update.zoom : mCamera.zoom);
        if (mCameraListener != null) mCameraListener.onCameraChange(mCamera);
    }

    /**
     * Ignores duration and callback and moves at once, while the real map animates over time.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
    }
}

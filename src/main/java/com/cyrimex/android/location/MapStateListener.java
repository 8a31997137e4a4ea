package com.cyrimex.android.location;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Reports finger down and up on the map, the camera starting to move (unsettled), and the map
 * settling once the camera has been still for SETTLE_TIME ms with no finger down. Camera moves
 * made in code give unsettled and settled but no release.
 */
public abstract class MapStateListener {

    private static final int SETTLE_TIME = 500;

    private final Handler mHandler;
    private boolean mMapTouched = false;
    private boolean mMapSettled = true;

    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            if (mMapTouched || mMapSettled) return;
            mMapSettled = true;
            onMapSettled();
        }
    };

    public MapStateListener(GoogleMap map, TouchableMapFragment fragment, Activity activity) {
        mHandler = new Handler(activity.getMainLooper());
        fragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                mMapTouched = true;
                mHandler.removeCallbacks(mSettle);
                onMapTouched();
            }

            @Override
            public void onRelease() {
                mMapTouched = false;
                onMapReleased();
                if (!mMapSettled) scheduleSettle();
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (mMapSettled) {
                    mMapSettled = false;
                    onMapUnsettled();
                }
                if (!mMapTouched) scheduleSettle();
            }
        });
    }

    private void scheduleSettle() {
        mHandler.removeCallbacks(mSettle);
        mHandler.postDelayed(mSettle, SETTLE_TIME);
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}

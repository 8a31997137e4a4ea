package com.cyrimex.android.location;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports finger down and up on the map, the camera starting to move (unsettled), and the map
 * settling once the camera has been still for SETTLE_TIME ms with no finger down. Camera moves
 * made in code give unsettled and settled but no release.
 */
public abstract class MapStateListener {

    private static final int SETTLE_TIME = 500;

    private final Activity mActivity;
    private final Timer mTimer = new Timer(true);
    private TimerTask mSettleTask;
    private boolean mMapTouched = false;
    private boolean mMapSettled = true;

    public MapStateListener(GoogleMap map, TouchableMapFragment fragment, Activity activity) {
        mActivity = activity;
        fragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                mMapTouched = true;
                cancelSettle();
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
        cancelSettle();
        mSettleTask = new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mMapTouched || mMapSettled) return;
                        mMapSettled = true;
                        onMapSettled();
                    }
                });
            }
        };
        mTimer.schedule(mSettleTask, SETTLE_TIME);
    }

    private void cancelSettle() {
        if (mSettleTask != null) mSettleTask.cancel();
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}

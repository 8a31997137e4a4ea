/*
 * ScrollView that does not intercept touches starting inside a registered view, so that view keeps
 * drags the scroll would otherwise take.
 */
package com.cyrimex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWithMap extends ScrollView {
    /**
     * Set through addInterceptScrollView; while null, the view acts as a plain ScrollView.
     */
    public View mapView;

    /**
     * Reused on each check so no array is allocated per touch event.
     */
    private int[] mCoordBuffer = new int[2];

    public ScrollViewWithMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addInterceptScrollView(View view) {
        mapView = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mapView == null) {
            return super.onInterceptTouchEvent( ev );
        } else if (inRegion( ev.getRawX(), ev.getRawY(), mapView )) {
            // Don't intercept touches inside the map, let the map handle them
            return false;
        }
        return super.onInterceptTouchEvent( ev );
    }

    private boolean inRegion(float x, float y, View v) {

        // Screen coordinates, matching the raw event coordinates compared below.
        v.getLocationOnScreen(mCoordBuffer);

        // Bounds are strict: a view at x 100 with width 50 matches x strictly between 100 and 150,
        // so a touch exactly on an edge counts as outside.
        return mCoordBuffer[0] + v.getWidth() > x && mCoordBuffer[1] + v.getHeight() > y
                && mCoordBuffer[0] < x && mCoordBuffer[1] < y;
    }
}

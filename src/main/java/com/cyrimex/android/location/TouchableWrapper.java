/*
 * Frame layout that tells one listener when a touch starts and ends, then lets its children handle
 * the event as usual.
 */
package com.cyrimex.android.location;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A <code>TouchableWrapper</code> is an extension of <code>FrameLayout</code> but listens
 * to events like touch and release.
 */
public class TouchableWrapper extends FrameLayout {
    private OnTouchListener onTouchListener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public void setTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only unmasked ACTION_DOWN and ACTION_UP match, so moves, cancels and extra fingers
        // aren't reported. The listener must be set first, because it is called without a null
        // check.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchListener.onTouch();
                break;
            case MotionEvent.ACTION_UP:
                onTouchListener.onRelease();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    public interface OnTouchListener {
        void onTouch();

        void onRelease();
    }
}

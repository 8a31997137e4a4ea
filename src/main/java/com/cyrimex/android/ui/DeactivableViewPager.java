/*
 * Lets the pager's swiping be switched off through setEnabled, by gating both touch entry points
 * on isEnabled.
 */
package com.cyrimex.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes while disabled; setCurrentItem still changes the page.
 */
public class DeactivableViewPager extends ViewPager {

    public DeactivableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled this returns false without calling super, so the pager's own drag
        // handling never runs for the event.
        return isEnabled() && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }
}

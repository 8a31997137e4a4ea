package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;

/**
 * The number of stores around a point.
 */
public class MarkersList {

    @Expose
    private int count;

    public int getCount() {
        return count;
    }
}

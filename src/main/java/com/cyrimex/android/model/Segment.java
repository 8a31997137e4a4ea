/*
 * A named group of stores, parsed by Gson from the id and name keys. SegmentStore lists these
 * beside its stores.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;

public class Segment {

    @Expose
    private int id;
    @Expose
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

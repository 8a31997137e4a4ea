package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores near an address and the segments they belong to.
 */
public class SegmentStore {

    @Expose
    private List<Store> stores = new ArrayList<Store>();
    @Expose
    private List<Segment> segments = new ArrayList<Segment>();

    public List<Store> getStores() {
        return stores;
    }

    public List<Segment> getSegments() {
        return segments;
    }
}

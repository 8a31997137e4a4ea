package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;

/**
 * One info section of a product. info is mg for the key weight, ml for volume, HTML otherwise.
 */
public class ProductDetailInfo {

    @Expose
    private String key;
    @Expose
    private String name;
    @Expose
    private String info;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }
}

/*
 * Gson-parsed combination of options. The price shown is the product's own price plus
 * pvpIncrement. options holds one Option per selector, each naming its selector.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One combination of a product's options, e.g. Red / XL, priced as an increment on the product.
 */
public class ProductCombination {

    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private String picture;
    @SerializedName("pvp_increment")
    @Expose
    private float pvpIncrement;
    /**
     * The initializer runs through the no-argument constructor, so a missing options key leaves an
     * empty list rather than null.
     */
    @Expose
    private List<Option> options = new ArrayList<Option>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public float getPvpIncrement() {
        return pvpIncrement;
    }

    public List<Option> getOptions() {
        return options;
    }
}

package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;

/**
 * One option of a selector; selector holds that selector's name.
 */
public class Option {

    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private String selector;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSelector() {
        return selector;
    }
}

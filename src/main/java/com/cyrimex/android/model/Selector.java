/*
 * A named selector and its options, parsed by Gson. Each Option repeats this name in its own
 * selector field.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Selector {

    @Expose
    private String name;
    @Expose
    private List<Option> options = new ArrayList<Option>();

    public String getName() {
        return name;
    }

    public List<Option> getOptions() {
        return options;
    }
}

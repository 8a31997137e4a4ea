/*
 * Gson-parsed page of a paged product list. The results key fills products, and next holds the
 * following page's address as a string.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of products. next is null on the last page.
 */
public class ProductsPage {

    @Expose
    private int count;
    @Expose
    private String next;
    /**
     * The initializer leaves an empty list when results is absent, so callers can iterate without
     * a null check.
     */
    @SerializedName("results")
    @Expose
    private List<Product> products = new ArrayList<Product>();

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Product> getProducts() {
        return products;
    }
}

/*
 * Read-only cart line that Gson fills from the server's JSON. With no setters, every value comes
 * from the response. product and combination are nested objects parsed by their own classes.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One line of a cart. The product_* values are frozen on the line for past orders; pvp is the
 * line price.
 */
public class CartLine {

    @Expose
    private Product product;
    @Expose
    private int quantity;
    /**
     * Gson leaves this null when the JSON has no combination, so readers must check for null
     * before using it.
     */
    @Expose
    private ProductCombination combination;
    @SerializedName("product_picture")
    @Expose
    private String productPicture;
    @SerializedName("product_name")
    @Expose
    private String productName;
    /**
     * productPvp is the unit price frozen on the line, while pvp is the line price.
     */
    @SerializedName("product_pvp")
    @Expose
    private float productPvp;
    @Expose
    private float pvp;

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public ProductCombination getCombination() {
        return combination;
    }

    public String getProductPicture() {
        return productPicture;
    }

    public String getProductName() {
        return productName;
    }

    public float getProductPvp() {
        return productPvp;
    }

    public float getPvp() {
        return pvp;
    }
}

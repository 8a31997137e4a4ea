/*
 * Gson model grouping several carts with totals across them: item and product counts, product,
 * service and discount prices, an overall total and an active flag. Fields map from snake_case
 * JSON keys and carry @Expose. The accessors only read and write them.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Multicart {

    @Expose
    private int id;
    /**
     * Starts empty, so getCarts returns a list when the JSON has no carts key. The returned list
     * is the live one.
     */
    @Expose
    private List<Cart> carts = new ArrayList<Cart>();
    @SerializedName("n_items")
    @Expose
    private int nItems;
    @SerializedName("n_products")
    @Expose
    private int nProducts;
    @SerializedName("products_pvp")
    @Expose
    private float productsPvp;
    @SerializedName("service_pvp")
    @Expose
    private float servicePvp;
    /**
     * The field and its accessors say discountPvp while the JSON key is discounts_pvp, and Cart's
     * getter is getDiscountsPvp, so search by key when tracing this value.
     */
    @SerializedName("discounts_pvp")
    @Expose
    private float discountPvp;
    @SerializedName("total_pvp")
    @Expose
    private float totalPvp;
    /**
     * Boxed, so a missing is_active key leaves null, and unboxing it directly would throw.
     */
    @SerializedName("is_active")
    @Expose
    private Boolean isActive;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Cart> getCarts() {
        return carts;
    }

    public void setCarts(List<Cart> carts) {
        this.carts = carts;
    }

    public int getNItems() {
        return nItems;
    }

    public void setNItems(int nItems) {
        this.nItems = nItems;
    }

    public int getNProducts() {
        return nProducts;
    }

    public void setNProducts(int nProducts) {
        this.nProducts = nProducts;
    }

    public float getProductsPvp() {
        return productsPvp;
    }

    public void setProductsPvp(float productsPvp) {
        this.productsPvp = productsPvp;
    }

    public float getServicePvp() {
        return servicePvp;
    }

    public void setServicePvp(float servicePvp) {
        this.servicePvp = servicePvp;
    }

    public float getDiscountPvp() {
        return discountPvp;
    }

    public void setDiscountPvp(float discountPvp) {
        this.discountPvp = discountPvp;
    }

    public float getTotalPvp() {
        return totalPvp;
    }

    public void setTotalPvp(float totalPvp) {
        this.totalPvp = totalPvp;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

}

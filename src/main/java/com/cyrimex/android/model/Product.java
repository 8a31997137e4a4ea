/*
 * Gson-mapped product as it appears in listings and cart lines: id, name, key, price, presentation
 * text, two picture URLs, a detail URL, a breadcrumb and a stock state. Fields with no
 * @SerializedName are matched to JSON keys of the same name. The accessors only read and write
 * fields.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Product {

    /**
     * MulticartCheckout.updateCartCheckout uses this id as the key for per-product quantities in
     * DataModel.productsOnCart.
     */
    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private String key;
    /**
     * list_picture and micro_picture are two separate image fields, and the Java names picture and
     * pictureCart do not match the JSON keys.
     */
    @Expose
    @SerializedName("list_picture")
    private String picture;
    @Expose
    @SerializedName("micro_picture")
    private String pictureCart;
    @Expose
    private float pvp;
    @Expose
    @SerializedName("presentation")
    private String presentation;
    @Expose
    @SerializedName("product_detail_url")
    private String productDetailUrl;
    @Expose
    private String breadcrumb;
    /**
     * Kept as the raw server string; nothing here maps it to a fixed set.
     */
    @Expose
    @SerializedName("stock_state")
    private String stockState;

    public Product() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String url) {
        this.picture = url;
    }

    public String getPictureCart(){
        return pictureCart;
    }

    public void setPictureCart(String pictureCart){
        this.pictureCart = pictureCart;
    }

    public float getPvp() {
        return pvp;
    }

    public void setPvp(float amount) {
        this.pvp = amount;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public String getProductDetailUrl() {
        return productDetailUrl;
    }

    public void setProductDetailUrl(String productDetailUrl) {
        this.productDetailUrl = productDetailUrl;
    }

    public String getBreadcrumb() {
        return breadcrumb;
    }

    public void setBreadcrumb(String breadcrumb) {
        this.breadcrumb = breadcrumb;
    }

    public String getStockState() {
        return stockState;
    }

    public void setStockState(String stockState) {
        this.stockState = stockState;
    }
}

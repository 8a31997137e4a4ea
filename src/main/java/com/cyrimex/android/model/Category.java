/*
 * Holds one product category parsed by Gson: its id, name, detail url, product count, whether it
 * has subcategories and a sample of its products, plus a level set only in the app. Accessors just
 * read and write fields. getProducts and setProducts work on the products_sample list.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a category.
 */
public class Category {

    @SerializedName("category_detail_url")
    @Expose
    private String categoryDetailUrl;
    /**
     * Boxed types here stay null when the JSON lacks the key, so callers must check for null
     * before unboxing.
     */
    @SerializedName("has_subcategories")
    @Expose
    private Boolean hasSubcategories;
    @Expose
    private Integer id;
    @Expose
    private String name;
    @SerializedName("n_products")
    @Expose
    private Integer nProducts;
    private int level;
    /**
     * Initialised empty, so getProducts returns a list even when products_sample is absent. Gson
     * replaces it with the parsed list when the key is present, and the getter returns the live
     * list.
     */
    @SerializedName("products_sample")
    @Expose
    private List<Product> productsSample = new ArrayList<Product>();

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The categoryDetailUrl
     */
    public String getCategoryDetailUrl() {
        return categoryDetailUrl;
    }

    /**
     * 
     * @param categoryDetailUrl
     *     The category_detail_url
     */
    public void setCategoryDetailUrl(String categoryDetailUrl) {
        this.categoryDetailUrl = categoryDetailUrl;
    }

    /**
     * 
     * @return
     *     The hasSubcategories
     */
    public Boolean getHasSubcategories() {
        return hasSubcategories;
    }

    /**
     * 
     * @param hasSubcategories
     *     The has_subcategories
     */
    public void setHasSubcategories(Boolean hasSubcategories) {
        this.hasSubcategories = hasSubcategories;
    }

    /**
     * 
     * @return
     *     The nProducts
     */
    public Integer getNProducts() {
        return nProducts;
    }

    /**
     *
     * @param nProducts
     *     The n_products
     */
    public void setNProducts(Integer nProducts) {
        this.nProducts = nProducts;
    }

    /**
     * 
     * @return
     *     The productsSample
     */
    public List<Product> getProducts() {
        return productsSample;
    }

    /**
     * 
     * @param productsSample
     *     The products_sample
     */
    public void setProducts(List<Product> productsSample) {
        this.productsSample = productsSample;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

/*
 * Gson-mapped detail view of one product: price, presentation, a detail picture, a list of info
 * entries, a list of selectors and a default combination. Fields without @SerializedName take the
 * JSON key of the same name. The accessors only read and write fields.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {

    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private float pvp;
    @Expose
    @SerializedName("presentation")
    private String presentation;
    @Expose
    @SerializedName("detail_picture")
    private String detailPicture;
    /**
     * Both lists start empty, so getInfo and getSelectors return non-null on a fresh object or
     * when the key is missing; an explicit JSON null makes Gson overwrite them with null.
     */
    @Expose
    private List<ProductDetailInfo> info = new ArrayList<>();
    @Expose
    private List<Selector> selectors = new ArrayList<>();
    /**
     * Null when default_combination is absent, so callers must check it before use.
     */
    @Expose
    @SerializedName("default_combination")
    private ProductCombination defaultCombination;
    @Expose
    @SerializedName("stock_state")
    private String stockState;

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

    public String getDetailPicture() {
        return detailPicture;
    }

    public void setDetailPicture(String url) {
        this.detailPicture = url;
    }

    public List<ProductDetailInfo> getInfo() {
        return info;
    }

    /**
     * Replaces the list reference itself, so a null argument makes getInfo return null.
     */
    public void setInfo(List<ProductDetailInfo> info) {
        this.info = info;
    }

    public List<Selector> getSelectors() { return selectors; }

    public void setSelectors(List<Selector> selectors) {
        this.selectors = selectors;
    }

    public ProductCombination getDefaultCombination() { return defaultCombination; }

    public void setDefaultCombination(ProductCombination defCombination) {
        this.defaultCombination = defCombination;
    }

    public String getStockState() {
        return stockState;
    }

    public void setStockState(String stockState) {
        this.stockState = stockState;
    }
}

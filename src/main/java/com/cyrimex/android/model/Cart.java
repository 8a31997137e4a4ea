/*
 * Gson model of one cart as returned by the server: counts, price totals, its store, delivery slot
 * and product lines. @SerializedName maps the snake_case JSON keys onto the fields, and @Expose
 * marks every field for a Gson built to honour that annotation. Plain getters and setters are its
 * only behaviour.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Cart {

    @SerializedName("delivery_time_slot")
    @Expose
    private DeliverySlot deliveryTimeSlot;
    @SerializedName("discounts_pvp")
    @Expose
    private float discountsPvp;
    /**
     * Primitive fields such as id and the counts stay 0 when the key is absent from the JSON, so 0
     * can't be told apart from a missing value.
     */
    @Expose
    private int id;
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
    @Expose
    private Store store;
    /**
     * Starts as an empty list, so getLines returns a list after plain construction even without a
     * lines key. Parsing or setLines can replace it, and getLines hands out the live list.
     */
    @Expose
    private List<CartLine> lines = new ArrayList<CartLine>();
    @SerializedName("historic_store_chain_name")
    @Expose
    private String historicStoreChainName;

    public int getId() {
        return id;
    }

    /**
     * Takes an Integer but stores an int, so passing null throws a NullPointerException on
     * unboxing.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public List<CartLine> getLines() {
        return lines;
    }

    public void setLines(List<CartLine> lines) {
        this.lines = lines;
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

    public float getDiscountsPvp() {
        return discountsPvp;
    }

    public void setDiscountsPvp(float discountsPvp) {
        this.discountsPvp = discountsPvp;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public String getHistoricStoreChainName() {
        return historicStoreChainName;
    }

    public void setHistoricStoreChainName(String historicStoreChainName) {
        this.historicStoreChainName = historicStoreChainName;
    }

    public DeliverySlot getDeliveryTimeSlot() {
        return deliveryTimeSlot;
    }

    public void setDeliveryTimeSlot(DeliverySlot deliveryTimeSlot) {
        this.deliveryTimeSlot = deliveryTimeSlot;
    }

}

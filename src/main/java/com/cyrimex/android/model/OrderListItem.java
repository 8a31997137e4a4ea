/*
 * Gson-mapped summary of one order as shown in a list: counts, amounts, payment and logistic
 * states, code and creation date, each read from the snake_case key in its @SerializedName.
 * Compared with OrderDetail it adds an id and a kind, and it leaves out the cart group, address,
 * card, route, comment, phone and no-stock choice. The accessors only copy values in and out.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OrderListItem {

    @SerializedName("n_items")
    @Expose
    private int nItems;
    @SerializedName("n_products")
    @Expose
    private int nProducts;
    @SerializedName("discounts_pvp")
    @Expose
    private float discountsPvp;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("tip")
    @Expose
    private float tip;
    /**
     * Free-form string from the server; nothing here limits it to a set of values.
     */
    @SerializedName("kind")
    @Expose
    private String kind;
    /**
     * Numeric id, kept apart from the string code; stays 0 if the JSON lacks an id key.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("payment_state")
    @Expose
    private String paymentState;
    @SerializedName("products_pvp")
    @Expose
    private float productsPvp;
    @SerializedName("total_pvp")
    @Expose
    private float totalPvp;
    @SerializedName("service_pvp")
    @Expose
    private float servicePvp;
    @SerializedName("logistic_state")
    @Expose
    private String logisticState;
    /**
     * Parsed with the Gson instance's date format, as in OrderDetail.
     */
    @SerializedName("created_at")
    @Expose
    private Date createdAt;

    /**
     * No-argument constructor used by Gson; unset numbers stay 0, and unset strings and the date
     * stay null.
     */
    public OrderListItem() {}

    /**
     * Unlike OrderDetail, the count accessors use plain int, so there is no null-unboxing case.
     */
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

    public float getDiscountsPvp() {
        return discountsPvp;
    }

    public void setDiscountsPvp(float discount) {
        this.discountsPvp = discount;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public float getTip() {
        return tip;
    }

    public void setTip(float tip) {
        this.tip = tip;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(String paymentState) {
        this.paymentState = paymentState;
    }

    public float getProductsPvp() {
        return productsPvp;
    }

    public void setProductsPvp(float amount) {
        this.productsPvp = amount;
    }

    public float getTotalPvp() {
        return totalPvp;
    }

    public void setTotalPvp(float amount) {
        this.totalPvp = amount;
    }

    public String getLogisticState() {
        return logisticState;
    }

    public void setLogisticState(String logisticState) {
        this.logisticState = logisticState;
    }

    public float getServicePvp() {
        return servicePvp;
    }

    public void setServicePvp(float amount) {
        this.servicePvp = amount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date date) {
        this.createdAt = date;
    }

}

/*
 * Gson-mapped detail of one order. Each field is filled from the snake_case JSON key named in its
 * @SerializedName, and @Expose keeps the field when Gson is built to skip unannotated fields. The
 * nested cartGroup carries the order's stores and lines, while the top-level totals, counts,
 * states, tip and no-stock choice describe the order as a whole. The accessors only read and write
 * fields, with no checks or derived values.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OrderDetail {

    /**
     * Same Multicart type that MulticartCheckout.updateHistoryCartCheckout walks to build its
     * store-and-line list; null when the JSON has no cart_group key.
     */
    @SerializedName("cart_group")
    @Expose
    private Multicart cartGroup;

    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("tip")
    @Expose
    private float tip;
    @SerializedName("comment")
    @Expose
    private String comment;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("payment_state")
    @Expose
    private String paymentState;
    @SerializedName("logistic_state")
    @Expose
    private String logisticState;
    /**
     * Turned into a Date by whatever date format the Gson instance is configured with; the
     * original string is not kept.
     */
    @SerializedName("created_at")
    @Expose
    private Date createdAt;
    @SerializedName("address")
    @Expose
    private Address address;
    @SerializedName("spreedly_credit_card")
    @Expose
    private CreditCard creditCard;
    @SerializedName("route")
    @Expose
    private Route route;

    @SerializedName("n_items")
    @Expose
    private int nItems;
    @SerializedName("n_products")
    @Expose
    private int nProducts;
    /**
     * Money amounts are plain floats with no currency field, and the getters return them exactly
     * as parsed.
     */
    @SerializedName("total_pvp")
    @Expose
    private float totalPvp;
    @SerializedName("service_pvp")
    @Expose
    private float servicePvp;
    @SerializedName("discounts_pvp")
    @Expose
    private float discountsPvp;
    @SerializedName("products_pvp")
    @Expose
    private float productsPvp;

    @SerializedName("no_stock_action")
    @Expose
    private ReplacementType noStockAction;

    /**
     * Gson uses this no-argument constructor, so every field starts at its Java default until the
     * JSON sets it.
     */
    public OrderDetail() {}

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Multicart getCartGroup() {
        return cartGroup;
    }

    public void setCartGroup(Multicart cartGroup) {
        this.cartGroup = cartGroup;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Returns the int field boxed as an Integer, so it is never null; it is 0 when the JSON had no
     * n_items key.
     */
    public Integer getNItems() {
        return nItems;
    }

    /**
     * The Integer is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setNItems(Integer nItems) {
        this.nItems = nItems;
    }

    public Integer getNProducts() {
        return nProducts;
    }

    public void setNProducts(Integer nProducts) {
        this.nProducts = nProducts;
    }

    public float getTotalPvp() {
        return totalPvp;
    }

    public void setTotalPvp(float amount) {
        this.totalPvp = amount;
    }

    public float getProductsPvp() {
        return productsPvp;
    }

    public void setProductsPvp(float amount) {
        this.productsPvp = amount;
    }

    public float getServicePvp() {
        return servicePvp;
    }

    public void setServicePvp(float amount) {
        this.servicePvp = amount;
    }

    public float getDiscountsPvp() {
        return discountsPvp;
    }

    public void setDiscountsPvp(float amount) {
        this.discountsPvp = amount;
    }

    public float getTip() {
        return tip;
    }

    /**
     * Takes an Integer that is unboxed and widened into the float field, so a tip set here is a
     * whole number and null throws NullPointerException; Gson fills the field by reflection and
     * can still store fractions.
     */
    public void setTip(Integer tip) {
        this.tip = tip;
    }

    public String getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(String paymentState) {
        this.paymentState = paymentState;
    }

    public String getLogisticState() {
        return logisticState;
    }

    public void setLogisticState(String logisticState) {
        this.logisticState = logisticState;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard card) {
        this.creditCard = card;
    }

    public ReplacementType getNoStockAction() {
        return noStockAction;
    }

    public void setNoStockAction(ReplacementType action) {
        this.noStockAction = action;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

}

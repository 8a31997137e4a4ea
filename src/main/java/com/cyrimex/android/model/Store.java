/*
 * Plain data holder for one store: Gson fills the @Expose fields from JSON keys such as segment_id
 * and store_url, while the cart id and the three price totals carry no @Expose and are written
 * through their setters. The accessors only read and write fields, except that setDistance parses
 * text and the id accessors box and unbox.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Store Class
 */
public class Store {

    /**
     * Server-side store id, kept as a primitive, so it reads 0 until JSON or setId sets it.
     */
    @Expose
    private int id;

    @Expose
    private String name;

    /**
     * Stored as an int; JSON maps a number straight into it, while setDistance takes text and
     * parses it.
     */
    @Expose
    private int distance;

    @Expose
    @SerializedName("segment_id")
    private int segmentId;

    @Expose
    @SerializedName("store_url")
    private String storeUrl;

    @Expose
    @SerializedName("small_address")
    private String smallAddress;

    @Expose
    @SerializedName("store_picture")
    private String picture;

    @Expose
    @SerializedName("list_picture")
    private String pictureSegment;

    /**
     * Nested object read from next_delivery_slot; stays null when the key is absent from the JSON.
     */
    @Expose
    @SerializedName("next_delivery_slot")
    private DeliverySlot nextDeliverySlot;

    private int cartId;

    /**
     * Product, service and discount amounts held as float; each is 0.0 until its setter runs.
     */
    private float productsPvp;
    private float servicePvp;
    private float discountsPvp;


    public Store() {
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }

    /**
     * Boxes the primitive id, so the result is never null.
     */
    public Integer getId() {
        return id;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses the text as a base-10 integer, e.g. "250" stores 250; null or text such as "2.5"
     * throws NumberFormatException.
     */
    public void setDistance(String distance) {
        this.distance = Integer.valueOf(distance);
    }

    public int getDistance() {
        return distance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPictureSegment() {
        return pictureSegment;
    }

    public void setPictureSegment(String pictureSegment) {
        this.pictureSegment = pictureSegment;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getSmallAddress() {
        return smallAddress;
    }

    public void setSmallAddress(String smallAddress) {
        this.smallAddress = smallAddress;
    }

    public int getCartId() {
        return cartId;
    }

    public void setCartId(int cartId) {
        this.cartId = cartId;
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

    public DeliverySlot getNextDeliverySlot() {
        return nextDeliverySlot;
    }

    public void setNextDeliverySlot(DeliverySlot nextDeliverySlot) {
        this.nextDeliverySlot = nextDeliverySlot;
    }
}

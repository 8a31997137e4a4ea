/*
 * Data holder that Gson fills from the server's JSON and can write back. @SerializedName maps the
 * snake_case keys, and the @Expose marks only matter when the Gson instance is built to honour
 * them. Setters let the client build an address before it has an id.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A delivery or pickup address. Id 0 means it is not stored on the server yet.
 */
public class Address {

    /**
     * Compared by User.containsAddress. A fresh address keeps the default 0 until setId or parsing
     * gives it one.
     */
    @Expose
    private int id;
    @Expose
    private String street;
    @Expose
    private String number;
    @Expose
    private String city;
    @Expose
    private String province;
    @SerializedName("postal_code")
    @Expose
    private String postalCode;
    /**
     * Coordinates are floats, about seven significant digits. At 40.4168 degrees one step is about
     * 4.8e-6 degrees, roughly half a metre, so finer positions are rounded.
     */
    @SerializedName("gps_lat")
    @Expose
    private float gpsLat;
    @SerializedName("gps_lon")
    @Expose
    private float gpsLon;
    @SerializedName("door_details")
    @Expose
    private String doorDetails;
    /**
     * isDefault has no setter, so only parsed JSON sets it. Built addresses stay false.
     */
    @SerializedName("is_default")
    @Expose
    private boolean isDefault;
    /**
     * There is no setter, so a built address reads false until it comes back from the server.
     */
    @SerializedName("is_deliverable")
    @Expose
    private boolean isDeliverable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public float getGpsLat() {
        return gpsLat;
    }

    public void setGpsLat(float gpsLat) {
        this.gpsLat = gpsLat;
    }

    public float getGpsLon() {
        return gpsLon;
    }

    public void setGpsLon(float gpsLon) {
        this.gpsLon = gpsLon;
    }

    public String getDoorDetails() {
        return doorDetails;
    }

    public void setDoorDetails(String doorDetails) {
        this.doorDetails = doorDetails;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isDeliverable() {
        return isDeliverable;
    }
}

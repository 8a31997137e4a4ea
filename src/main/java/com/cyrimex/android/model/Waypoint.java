package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One stop of a route. kind is "pickup" or "delivery"; description is what is carried.
 */
public class Waypoint {

    @Expose
    private String kind;
    @Expose
    private Address address;
    @Expose
    private String description;
    @SerializedName("time_slot")
    @Expose
    private DeliverySlot timeSlot;

    public String getKind() {
        return kind;
    }

    public Address getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public DeliverySlot getTimeSlot() {
        return timeSlot;
    }
}

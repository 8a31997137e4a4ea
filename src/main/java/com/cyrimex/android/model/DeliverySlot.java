package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A delivery time slot. A slot built with a title is a day header row of the slot list, with no
 * times.
 */
public class DeliverySlot {

    @Expose
    private int id;
    @SerializedName("start_time")
    @Expose
    private Date startTime;
    @SerializedName("end_time")
    @Expose
    private Date endTime;
    private String title;

    public DeliverySlot(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }
}

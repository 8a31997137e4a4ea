/*
 * Gson-parsed home data for one store. bgColor and textColor come without the leading '#', so
 * Color.parseColor needs one prepended first: "ff0000" becomes "#ff0000". topCategories starts as
 * an empty list.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Home of a store: colors as hex without '#', picture, today's schedule and top categories.
 */
public class StoreHome {

    @Expose
    private int id;
    @SerializedName("bg_color")
    @Expose
    private String bgColor;
    @SerializedName("text_color")
    @Expose
    private String textColor;
    @SerializedName("detail_picture")
    @Expose
    private String detailPicture;
    /**
     * todaySchedule stays a single string as the server sends it. It is not parsed into times.
     */
    @SerializedName("today_schedule")
    @Expose
    private String todaySchedule;
    /**
     * The initializer leaves an empty list when top_categories is missing, so callers can iterate
     * without a null check.
     */
    @SerializedName("top_categories")
    @Expose
    private List<Category> topCategories = new ArrayList<Category>();

    public int getId() {
        return id;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getDetailPicture() {
        return detailPicture;
    }

    public String getTodaySchedule() {
        return todaySchedule;
    }

    public List<Category> getTopCategories() {
        return topCategories;
    }
}

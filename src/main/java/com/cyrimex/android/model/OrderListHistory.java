package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the order history. next is null on the last page.
 */
public class OrderListHistory {

    @Expose
    private String next;
    @SerializedName("results")
    @Expose
    private List<OrderListItem> orders = new ArrayList<OrderListItem>();

    public String getNext() {
        return next;
    }

    public List<OrderListItem> getOrders() {
        return orders;
    }
}

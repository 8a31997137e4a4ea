/*
 * Gson-filled, read-only card summary. The last four digits stay a string so leading zeros
 * survive, and the brand is parsed into the CreditCardType enum.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The card an order was paid with.
 */
public class CreditCard {

    @SerializedName("last_four")
    @Expose
    private String lastFour;
    @Expose
    private CreditCardType brand;

    public String getLastFour() {
        return lastFour;
    }

    public CreditCardType getBrand() {
        return brand;
    }
}

package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card. Built from the form, it is the credit_card body sent to the card vault (the first six
 * keys); parsed from the server, it is a saved card of the user (id, last four, brand, default).
 */
public class SpreedlyCreditCard {

    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    @Expose
    private String number;
    @SerializedName("verification_value")
    @Expose
    private String cvc;
    @SerializedName("month")
    @Expose
    private String expMonth;
    @SerializedName("year")
    @Expose
    private String expYear;

    @Expose
    private int id;
    @SerializedName("last_four")
    @Expose
    private String lastFour;
    @Expose
    private CreditCardType brand;
    @SerializedName("is_default")
    @Expose
    private boolean isDefault;

    public SpreedlyCreditCard(String firstName, String lastName, String number, String cvc,
                              String expMonth, String expYear) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.cvc = cvc;
        this.expMonth = expMonth;
        this.expYear = expYear;
    }

    public int getId() {
        return id;
    }

    public String getLastFour() {
        return lastFour;
    }

    public CreditCardType getBrand() {
        return brand;
    }

    public boolean isDefault() {
        return isDefault;
    }
}

package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Per-field messages of a form error. A null field means that field has no error.
 */
public class ErrorFormMsg {

    @Expose
    private String generic;
    @Expose
    private String email;
    @Expose
    private String pwd;
    @Expose
    private String name;
    @SerializedName("credit_card_id")
    @Expose
    private String creditCardId;

    public String getGeneric() {
        return generic;
    }

    public String getEmail() {
        return email;
    }

    public String getPwd() {
        return pwd;
    }

    public String getName() {
        return name;
    }

    public String getCreditCardId() {
        return creditCardId;
    }
}

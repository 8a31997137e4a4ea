/*
 * The session user, filled by Gson from the server. After that, the address and card lists change
 * on the client through addAddress and addCreditCard, and containsAddress looks addresses up by
 * id. Both lists are the live backing lists, so changes made through the getters show here too.
 */
package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The session user: anonymous, client or employee. The lists start empty.
 */
public class User {

    @Expose
    private int id;
    @Expose
    private String token;
    @Expose
    private ProfileType profile;
    @Expose
    private String name;
    @Expose
    private String email;
    @Expose
    private String phone;
    @Expose
    private List<Address> addresses = new ArrayList<Address>();
    @SerializedName("credit_cards")
    @Expose
    private List<SpreedlyCreditCard> creditCards = new ArrayList<SpreedlyCreditCard>();

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public ProfileType getProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The only profile field with a setter, so the phone can be changed locally without a new
     * parse.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Linear scan by id, returning false on an empty list. An unsaved address with id 0 matches a
     * query for 0.
     */
    public boolean containsAddress(int addressId) {
        for (Address address : addresses) {
            if (address.getId() == addressId) return true;
        }
        return false;
    }

    /**
     * Appends without a duplicate check, so adding the same id twice leaves two entries and both
     * are still found by containsAddress.
     */
    public void addAddress(Address address) {
        addresses.add(address);
    }

    public List<SpreedlyCreditCard> getCreditCards() {
        return creditCards;
    }

    /**
     * Appends without a duplicate check, the same as addAddress.
     */
    public void addCreditCard(SpreedlyCreditCard card) {
        creditCards.add(card);
    }
}

/*
 * Plain holder with no Gson marks, filled field by field through its setters from the vault's
 * reply. Only token has a getter. That token is the one value ServerApi.addCardSpreedly passes on
 * to the server.
 */
package com.cyrimex.android.model;

/**
 * The payment method of a card-vault transaction, as ParserHelper reads it; its token registers
 * the card on the server.
 */
public class SpreedlyTransaction {

    /**
     * The vault's reference to the stored card. It replaces the card details when the card is
     * registered.
     */
    private String token;
    private String firstName;
    private String lastName;
    /**
     * Only the last four digits are held here. The full number is not part of this object.
     */
    private String lastFourDigits;
    private String month;
    private String year;
    private String fingerprint;
    /**
     * The card type stays the vault's raw string. It is not mapped to CreditCardType.
     */
    private String cardType;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}

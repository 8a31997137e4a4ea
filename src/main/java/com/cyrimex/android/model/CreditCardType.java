/*
 * Maps a card brand string to a fixed card type, with OTHER as the fallback.
 */
package com.cyrimex.android.model;

public enum CreditCardType {

    VISA("visa"),
    MASTERCARD("master"),
    OTHER("");

    private final String brandName;
    CreditCardType(String brandName) {
        this.brandName = brandName;
    }

    public boolean equalsName(String otherName){
        return otherName != null && brandName.equals(otherName);
    }

    //Override toString method
    @Override
    public String toString(){
        return brandName;
    }

    /**
     * Matches name exactly against each brand. "master" gives MASTERCARD, any unknown text gives
     * OTHER, and null throws from contentEquals.
     */
    public static CreditCardType getContentType(String name) {
        for (CreditCardType ct : CreditCardType.values()) {
            if(ct.toString().contentEquals(name))
                return ct;
        }
        return OTHER; //Default
    }
}

package com.cyrimex.android.model;

public enum CreditCardType {

    VISA("visa"),
    MASTERCARD("master"),
    OTHER("");

    private final String profileName;
    CreditCardType(String profileName) {
        this.profileName = profileName;
    }

    /**
     * Returns false for null and compares case-sensitively against the profile name.
     */
    public boolean equalsName(String otherName){
        return otherName != null && profileName.equals(otherName);
    }

    //Override toString method
    @Override
    public String toString(){
        return profileName;
    }

    public static CreditCardType getContentType(String name) {
        for (CreditCardType ct : CreditCardType.values()) {
            // name must not be null. Any name that matches no constant returns OTHER. The
            // comparison is case-sensitive.
            if(ct.toString().contentEquals(name))
                return ct;
        }
        return OTHER; //Default
    }
}

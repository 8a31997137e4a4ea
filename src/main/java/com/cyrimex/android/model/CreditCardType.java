package com.cyrimex.android.model;

public enum CreditCardType {

    VISA("visa"),
    MASTERCARD("master"),
    OTHER("");

    private final String profileName;
    CreditCardType(String profileName) {
        this.profileName = profileName;
    }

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
            if(ct.toString().contentEquals(name))
                return ct;
        }
        return OTHER; //Default
    }
}

/*
 * Lists the three choices for an out-of-stock item, each pairing a text code with a string
 * resource id for its label.
 */
package com.cyrimex.android.model;

import com.cyrimex.android.R;

public enum ReplacementType {
    REPLACE( "find-replacement", R.string.air_nostock_replacement_1),
    CALL("customer-call", R.string.air_nostock_replacement_2),
    NOBUY("no-buy", R.string.air_nostock_replacement_3);

    private final String replacementCode;
    private final int resId;


    private ReplacementType(String code, int id) {
        replacementCode = code;
        resId = id;
    }

    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : replacementCode.equals(otherName);
    }

    public int getResId() {
        return resId;
    }

    public String getCode(){
        return replacementCode;
    }

    /**
     * Unknown codes fall back to NOBUY.
     */
    public static ReplacementType getContentType(String repName) {

        // Exact, case-sensitive match on the code; null throws NullPointerException from
        // contentEquals, while equalsName returns false for null.
        for (ReplacementType ct : ReplacementType.values()) {
            if (ct.getCode().contentEquals(repName)) {
                return ct;
            }
        }

        return ReplacementType.NOBUY;
    }
}

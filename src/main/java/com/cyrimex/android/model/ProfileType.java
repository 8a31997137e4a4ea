/*
 * Maps the three profile names in text form to enum constants and back.
 */
package com.cyrimex.android.model;

public enum ProfileType {
    ANONYMOUS( "anonymous"),
    CLIENT("client"),
    EMPLOYEE("employee");

    private final String profileName;

    private ProfileType(String name) {
        profileName = name;
    }

    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : profileName.equals(otherName);
    }

    public String toString(){
        return profileName;
    }

    /**
     * Unknown names fall back to ANONYMOUS.
     */
    public static ProfileType getContentType(String profileName) {

        // A null name throws NullPointerException here, unlike equalsName, which returns false for
        // null; matching is case-sensitive.
        for (ProfileType ct : ProfileType.values()) {
            if (ct.toString().contentEquals(profileName)) {
                return ct;
            }
        }

        return ProfileType.ANONYMOUS;
    }
}

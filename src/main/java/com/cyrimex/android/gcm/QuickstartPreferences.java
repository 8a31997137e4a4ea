/*
 * Holds two string constants that other classes share as keys.
 */
package com.cyrimex.android.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}

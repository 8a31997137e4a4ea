/*
 * Reads and writes a login token, a first-run flag, and the current address and user under fixed
 * keys. The address goes through a plain Gson, while the user goes through the shared Gson from
 * GsonUtils, so the user's enum and date fields use those custom adapters. Every write uses
 * commit, which stores the change synchronously before returning.
 */
package com.cyrimex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.User;

/**
 * All values live in one private SharedPreferences file.
 */
public class PreferencesEditor {


    public static final String PREFS_FILE_NAME = "com.cyrimex.android.data";
    public static final String PREFS_LOGIN_TOKEN = "login_token";
    public static final String PREFS_FIRSTRUN = "firstRun";
    public static final String PREFS_ADDRESS = "address";
    public static final String PREFS_USER = "user";

    /**
     * Kept for the instance's lifetime; every method fetches the preferences file from it again.
     */
    private Context mContext;


    public PreferencesEditor(Context ctx) {
        mContext = ctx;
    }


    /**
     *  Store/get LOGIN_TOKEN preferences
     */
    public void storeLoginToken(String loginToken) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_LOGIN_TOKEN, loginToken);
        L.i("Prefs: storing LoginToken");
        // commit blocks until the value is written; its success result is not checked.
        editor.commit();
    }

    public String getLoginToken() {
        // null when no token has been stored.
        return mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getString(PREFS_LOGIN_TOKEN, null);
    }




    /**
     *  Get/set 'firstRun' to load Tutorial
     */

    public boolean getFirstRun() {

        // Reads true until setRunnedFirst has stored false; nothing in this class sets it back.
        return mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_FIRSTRUN, true);
    }

    public void setRunnedFirst() {

        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_FIRSTRUN, false);
        editor.commit();

    }


    /**
     *  Store/get CURRENT ADDRESS
     */
    public Address getCurrentAddress() {
        Gson gson = new Gson();
        // With nothing stored, the empty default is passed to Gson, which yields null rather than
        // an Address.
        String json = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getString(PREFS_ADDRESS, "");

        return gson.fromJson(json, Address.class);
    }

    public void saveCurrentAddress(Address myAddress) {
        Gson gson = new Gson();
        String json = gson.toJson(myAddress);

        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(PREFS_ADDRESS, json);
        prefsEditor.commit();
        L.i("save ADDRESS to prefs : " + json);
    }



    /**
     * Store/get CURRENT USER
     */
    public User getCurrentUser() {

        // The shared configured Gson is needed here so the user's enum and date fields read back
        // through the same adapters used when saving.
        Gson gson = GsonUtils.getGson();
        String json = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getString(PREFS_USER, "");

        return gson.fromJson(json, User.class);
    }

    public void saveCurrentUser(User myUser) {

        Gson gson = GsonUtils.getGson();
        // The shared Gson writes null fields explicitly, so they appear in the stored JSON as
        // null.
        String json = gson.toJson(myUser);

        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(PREFS_USER, json);
        prefsEditor.commit();
        L.i("save User to prefs : " + json);
    }






}

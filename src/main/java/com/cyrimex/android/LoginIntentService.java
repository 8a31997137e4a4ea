/*
 * Runs one login pass per intent on the IntentService worker thread and reports the outcome
 * through a ResultReceiver taken from the intent. With a stored token it fetches the user's info,
 * and with none it requests an anonymous token; both success paths parse the JSON into
 * DataModel.currentUser with Gson and persist the token. They then send version and device details
 * and start GCM registration when Play Services are available. mReceiver must be set in
 * onHandleIntent before any callback calls deliverResultToReceiver, because every outcome is
 * reported through it.
 */
package com.cyrimex.android;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyrimex.android.gcm.RegistrationIntentService;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.User;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginIntentService extends IntentService {

    /**
     * Holds the persisted login token and saved user; it is read once per intent and written after
     * each successful server response.
     */
    private PreferencesEditor mPrefs = new PreferencesEditor(this);
    /**
     * Replaced at the start of every onHandleIntent, so results always go to the receiver of the
     * intent being handled.
     */
    private ResultReceiver mReceiver;

    public LoginIntentService() {
        // The string passed to IntentService names its worker thread.
        super("LoginIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This key must match the one the starting component used when it put its ResultReceiver
        // into the intent.
        mReceiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");

        String token = mPrefs.getLoginToken();
        // The stored token is pushed to the shared ServerApi before any request, so getUserInfo is
        // sent with it.
        ServerApi.getServerApi(this).setLoginToken(token);
        L.i(" startLoginIntentService Current token:  ------>>>>> " + (token != null ? "present" : "none"));

        // A stored token is reused and the user data refreshed; with none, a new anonymous session
        // is requested.
        if(token != null){
            getUserInfo();
        }else{
            getAnonymousToken();
        }
    }

    /***
     * Send a request to Server to get a new Login Token
     ***/
    private void getAnonymousToken(){

        ServerApi.getServerApi(this).getAnonymousToken(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                L.i(" login >>> received");

                DataModel.currentUser = GsonUtils.getGson().fromJson(response.toString(), User.class);

                // The token is read from the parsed user, so the User mapping must include it.
                String token = DataModel.currentUser.getToken();
                // It is set on ServerApi so the following setVersion and setDevice calls carry it,
                // and stored so the next intent takes the getUserInfo path.
                ServerApi.getServerApi(LoginIntentService.this).setLoginToken(token);

                mPrefs.storeLoginToken(token);

                L.i("Current token stored");

                // setVersion and setDevice are fire-and-forget: their errors are only logged and
                // never change the result sent to the receiver.
                setVersion();
                setDevice();

                // start GCM registration
                if (checkPlayServices()) {
                    Intent intent = new Intent(LoginIntentService.this, RegistrationIntentService.class);
                    startService(intent);
                }

                // Result code 0 with a null message means success; error paths also use code 0, so
                // receivers must check the message instead.
                deliverResultToReceiver(0, null, null);
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VolleyError error) {
                L.i("error login Token " + error.getMessage());
                // Any failure here is reported as the plain "error" message, with no retry.
                deliverResultToReceiver(0, null, "error");
            }
        });
    }

    /***
     * Set current version
     ***/
    private void setVersion(){

        String version = Utils.getCurrentAppVersion(this);

        ServerApi.getServerApi(this).setVersion(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VolleyError error) {
                L.i("error setVersion " + error.getMessage());
            }
        }, version);
    }

    /***
     * Set Device
     ***/
    private void setDevice(){

        String osRelease = Build.VERSION.RELEASE;
        // Only the language code of the app's current locale is sent, not the country.
        String language = MyApp.getAppContext().getResources().getConfiguration().locale.getLanguage();

        ServerApi.getServerApi(this).setDevice(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VolleyError error) {
                L.i("error setDevice " + error.getMessage());
            }
        }, osRelease, language);
    }



    /***
     * Send a request to Server to get User info
     ***/
    private void getUserInfo(){

        L.i("start getUserInfo ");
        ServerApi.getServerApi(this).getUserInfo(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject response) {

                L.i(" getUserInfo >>> received");

                DataModel.currentUser = GsonUtils.getGson().fromJson(response.toString(), User.class);
                // Unlike the anonymous path, this also saves the whole user, and ServerApi keeps
                // the token already set in onHandleIntent.
                mPrefs.storeLoginToken(DataModel.currentUser.getToken());
                mPrefs.saveCurrentUser(DataModel.currentUser);

                L.i("Current token stored");
                L.i("User ID: " + DataModel.currentUser.getId());

                // start GCM registration
                if (checkPlayServices()) {
                    Intent intent = new Intent(LoginIntentService.this, RegistrationIntentService.class);
                    startService(intent);
                }

                setVersion();
                setDevice();
                deliverResultToReceiver(0, null, null);
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VolleyError error) {

                // An auth failure, or a message containing that phrase, is treated as a rejected
                // stored token, so a new anonymous token is requested; the receiver gets its
                // result from getAnonymousToken's callbacks instead of from here.
                if(error instanceof AuthFailureError || (error.getMessage() != null && error.getMessage().contains("No authentication challenges found"))) {
                    L.i("No authentication challenges found >> getAnonymousToken");
                    getAnonymousToken();

                }else if(error instanceof TimeoutError || error instanceof NoConnectionError ||
                        error instanceof ServerError || error instanceof NetworkError ||
                        error instanceof ParseError) {
                    // Timeout, connection, server, network and parse failures all map to the same
                    // "error" message.
                    L.i("error getUserInfo " + error.getMessage());
                    deliverResultToReceiver(0, null, "error");

                }else{
                    // Any other VolleyError type gets a distinct message so the receiver can tell
                    // it apart.
                    deliverResultToReceiver(0, null, "error unknown");
                }
            }
        });
    }

    /**
     * Check if Google Play Services are available on the device.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                L.i("checkPlayServices >> isUserRecoverableError " + resultCode);
                try{
                    // Any exception while casting the context or showing the dialog is sent to
                    // Crashlytics, and the method still returns false.
                    GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) MyApp.getAppContext(), 9000)
                            .show();
                }catch(Exception e){
                    Crashlytics.logException(e);
                }
            } else {
                L.i("checkPlayServices >> This device is not supported.");

                // Both success paths send code 0 right after this check, so on an unsupported
                // device the receiver gets code 1 followed by code 0.
                deliverResultToReceiver(1, null, "Sorry, this device is not supported.");
            }
            // Both non-success branches return false, so GCM registration is skipped and only the
            // login result is sent.
            return false;
        }
        return true;
    }

    /*** Sends a resultCode and message to the receiver ***/
    private void deliverResultToReceiver(int resultCode, ArrayList<String> addressLines, String errorMessage) {
        Bundle bundle = new Bundle();
        // Only the error message is placed in the bundle, under a fixed key; a null value marks
        // success.
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_ERROR_KEY", errorMessage);

        mReceiver.send(resultCode, bundle);
    }
}

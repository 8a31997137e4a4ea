/*
 * Runs on the IntentService worker thread. It fetches a push token from InstanceID, posts it to
 * the server through the shared ServerApi, and hands the outcome to registrationDone. Any of the
 * three success callbacks counts as sent. A request error, or any exception while the token is
 * fetched or the request is built, counts as not sent. The request finishes on the queue after
 * onHandleIntent has returned, so the flag and broadcast come later than the method's end.
 */
package com.cyrimex.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.L;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the push token for the app's sender id and sends it to the server. Whether that worked
 * is kept under SENT_TOKEN_TO_SERVER, and REGISTRATION_COMPLETE is broadcast either way.
 */
public class RegistrationIntentService extends IntentService {

    private static final String SENDER_ID = "cyrimex";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on network I/O. That is allowed here only because onHandleIntent
            // runs off the main thread.
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            L.i("GCM Registration Token: " + token);

            ServerApi.getServerApi(this).registerPushToken(new ServerApiResponse() {
                @Override
                public void onError(VolleyError error) {
                    L.i("error registerPushToken " + error.getMessage());
                    registrationDone(false);
                }

                @Override
                public void onSuccess(JSONArray response) {
                    registrationDone(true);
                }

                @Override
                public void onSuccess(String response) {
                    registrationDone(true);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    registrationDone(true);
                }
            }, token);
        } catch (Exception e) {
            // The failure is still recorded and broadcast, so anything waiting for
            // REGISTRATION_COMPLETE is released even when no token was obtained.
            L.i("Failed to complete token refresh " + e.getMessage());
            registrationDone(false);
        }
    }

    /**
     * The flag is stored before the broadcast. apply updates the in-memory preferences at once and
     * writes to disk later, so a receiver of REGISTRATION_COMPLETE already reads the new
     * SENT_TOKEN_TO_SERVER value.
     */
    private void registrationDone(boolean sent) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}

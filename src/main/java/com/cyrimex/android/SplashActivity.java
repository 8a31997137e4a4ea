/*
 * Holds the splash screen until a 2 second timer has run out and the login service has reported
 * success through a ResultReceiver. That service is started only after the server version check
 * passes. The timer, the version callback and the receiver set splashTimeHasExpired, isVersionOk
 * and isWaitingForUser. Whichever of the timer or the receiver finishes last calls
 * continueFromSplashScreen. A rejected version shows a blocking dialog that ends the activity, and
 * a login error shows a snackbar whose action restarts the login service.
 */
package com.cyrimex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.cyrimex.android.gcm.QuickstartPreferences;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.github.mrengineer13.snackbar.SnackBar;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private boolean splashTimeHasExpired = false;
    private boolean isVersionOk = false;
    /**
     * Starts true and is cleared only by a successful login result. The service is started only
     * after isVersionOk is set, so the receiver path checks just the timer flag.
     */
    private boolean isWaitingForUser = true;

    private AlertDialog mErrorDialog;

    private LoginResultReceiver mResultReceiver;

    private BroadcastReceiver mRegistrationBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        L.i(">>>>>>>>>>>   onCreate   >>>>>>>>>>>>>>>>");


        checkVersion();

        // Because the Handler is created on the main thread, onReceiveResult runs on that thread
        // and can touch the UI.
        mResultReceiver = new LoginResultReceiver(new Handler());

        setContentView(R.layout.splash);

        L.i(">>>>>>>>>>>   onCreate  2   >>>>>>>>>>>>>>>>");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                splashTimeHasExpired = true;
                // If login succeeds at 1.2 s, the receiver only clears its flag and this check
                // continues at 2 s. If login succeeds at 3 s, this check fails and the receiver
                // continues instead.
                if (isVersionOk && !isWaitingForUser) {
                    continueFromSplashScreen();
                }

            }
        }, 2000);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }


    public void checkVersion() {

        final String version = Utils.getCurrentAppVersion(this);
        ServerApi.getServerApi(this).checkVersion(new ServerApiResponse() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onSuccess(JSONArray response) {

            }

            @Override
            public void onSuccess(JSONObject json) {
                L.i(" checkVersion >>> " + json.toString());
                // Any successful JSON reply counts as a valid version; its body is only logged.
                isVersionOk = true;
                startLoginIntentService();

            }

            @Override
            public void onError(VolleyError error) {

                L.i("error checkVersion " + error.getMessage());

                // Only a 400 with a body is a rejection, and the expired dialog appears only when
                // its error class is "OBJECT_NOT_FOUND". Any other 400 body, or one that fails to
                // parse, is only printed and leaves the flags unchanged.
                if(error.networkResponse != null && error.networkResponse.statusCode == 400 && error.networkResponse.data != null)  {
                    try {
                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                        L.i(" checkVersion volley error " + responseBody);
                        final ServerError newError = GsonUtils.getGson().fromJson(responseBody.toString(), ServerError.class);
                        if(newError.getErrorClass().contentEquals("OBJECT_NOT_FOUND")) {
                            createExpiredVersionDialog(newError.getErrorDialogMsg());
                        }

                    }  catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }else {
                    // Errors without a 400 response, including ones with no network reply at all,
                    // continue as if the version were valid.
                    isVersionOk = true;
                    startLoginIntentService();

                }

            }
        }, "android", version);



    }




    protected void startLoginIntentService() {
        Intent intent = new Intent(this, LoginIntentService.class);
        // ResultReceiver is Parcelable, so it travels as an extra and the service can send its
        // result back to this activity.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);

        startService(intent);
    }


    SnackBar.OnMessageClickListener snackbarGetLoginTokenListener = new SnackBar.OnMessageClickListener() {
        @Override
        public void onMessageClick(Parcelable token) {
            // The snackbar action retries the login by starting the service again.
            startLoginIntentService();
        }
    };

    private void showSnackBar(String message) {
        // Shows the fixed network-error string with an action wired to
        // snackbarGetLoginTokenListener.
        new SnackBar.Builder(this).withMessage(getString(R.string.snackbar_error_network))
                .withActionMessage(getString(R.string.snackbar_action)).withStyle(SnackBar.Style.DEFAULT)
                .withOnClickListener(snackbarGetLoginTokenListener)
                .withBackgroundColorId(R.color.sb_gray_bg)
                .withTextColorId(R.color.white)
                .withDuration((short) 0).show();

    }

    public class LoginResultReceiver extends ResultReceiver {
        public LoginResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            L.i("onReceiveResult Splash " + resultCode);

            // result code 1: Google Play services are not supported on this device
            if (resultCode == 1) {
                startLoginIntentService();

            } else {

                // A non-null error message is shown as a retry snackbar; without one the login is
                // taken as successful.
                String errorMessage = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_ERROR_KEY");
                if (errorMessage != null) {
                    L.i("onReceiveResult Splash " + errorMessage);

                    showSnackBar(errorMessage);

                } else {
                    L.i("onReceiveResult Splash >> user ok >> go ahead");
                    isWaitingForUser = false;
                    if (splashTimeHasExpired) {
                        continueFromSplashScreen();
                    }

                }
            }

        }
    }

    protected void continueFromSplashScreen() {
        L.d("HOME >> continueFromSS");

            // Needs DataModel.currentUser to be set by now. Each default address overwrites the
            // model and the saved preference, so the last default wins; with none, both keep their
            // earlier values.
            for (Address a : DataModel.currentUser.getAddresses()
                    ) {

                if (a.isDefault()) {
                    L.i("address.isDefault() >>>> " + a.getStreet() + " > " + a.getGpsLat() + " - " + a.getGpsLon());

                    DataModel.currentAddress = a;
                    PreferencesEditor prefs = new PreferencesEditor(this);
                    prefs.saveCurrentAddress(a);
                }

            }

        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);

        // Finishing removes the splash from the back stack, so pressing back on the home screen
        // does not return here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the receiver is attached only while the screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    private void createExpiredVersionDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The later setTitle call replaces this one, so the dialog shows the version-expired
        // title.
        builder.setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_logo)
                .setTitle(R.string.app_version_expired_title)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Download opens the app's store listing and ends the splash, and cancel
                        // also ends it. Since the dialog is not cancelable, these two buttons are
                        // the only ways out.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.cyrimex.android"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }

                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        finish();
                    }
                });

        // A message from the server takes precedence over the built-in expired-version text.
        if(errorMsg != null) {
            builder.setMessage(errorMsg);
        }else {
            builder.setMessage(R.string.app_version_expired);
        }

        mErrorDialog= builder.create();

        // If the dialog fails to show, the exception is reported to Crashlytics and printed
        // instead of propagating.
        try {
            mErrorDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

}

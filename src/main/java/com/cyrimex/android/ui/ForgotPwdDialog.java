/*
 * Shows a dialog asking for an email, sends it to the server's forgot-password call and updates
 * the same dialog with the outcome. createForgotDialog inflates the view, stores its widgets in
 * static fields and replaces the positive button's handler so the dialog stays open; that handler
 * checks the field and calls forgotPassword. The callback either hides the field and shows the
 * sent text, setting a flag so the next OK press closes the dialog, or shows server errors on the
 * field or in an error dialog. Because the fields are static, opening a second dialog repoints
 * them to the newest views.
 */
package com.cyrimex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.R;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPwdDialog {

    /**
     * Last error dialog, handed to Utils.showErrorDialog and replaced by what it returns; being
     * static, it is shared by every forgot dialog.
     */
    private static AlertDialog mErrorDialog;
    private static EditText mEmailText;
    private static TextView mSentOkText;
    /**
     * Set by a successful reply; once true, OK closes the dialog instead of sending again.
     */
    private static boolean mIsPwdSent;

    public static AlertDialog createForgotDialog(final Activity ctx) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Get the layout inflater
        LayoutInflater inflater = ctx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_forgot_pwd_layout, null);
        mEmailText = (EditText) view.findViewById(R.id.forgotPwdEmailText);
        mSentOkText = (TextView) view.findViewById(R.id.forgotPwdSentText);

        // Reset for each new dialog so an earlier success does not make OK close at once.
        mIsPwdSent = false;

        final AlertDialog dialog = builder.setTitle(R.string.login_forgot_pwd).setIcon(R.drawable.ic_logo)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only logs; the listener set after show() below replaces this handler.
                        L.i("setPositiveButton: " + ((EditText) view.findViewById(R.id.forgotPwdEmailText)).getText() );
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        // Must come before getButton, which returns null until the dialog has been shown.
        dialog.show();

        // A View listener on the button bypasses the builder's auto-dismiss, so the dialog stays
        // up while the request runs and when it fails.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.i("setPositiveButton: override ");

                InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the field error or the result text can be seen.
                imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);

                if (mIsPwdSent) {
                    dialog.cancel();
                } else {
                    boolean errorFound = false;
                    final String email = mEmailText.getText().toString();

                    // Only emptiness is checked; any other text is sent as typed, and
                    // setError(null) clears an earlier message.
                    if (TextUtils.isEmpty(email)) {
                        mEmailText.setError(ctx.getString(R.string.error_mandatory_field));
                        errorFound = true;
                    } else {
                        mEmailText.setError(null);
                    }

                    if (!errorFound) {
                        // Sends the current field text; a second press before the reply arrives
                        // sends another request.
                        forgotPassword(ctx, mEmailText);

                    }
                }
            }
        });

        return dialog;
    }


    /**
     * Launch the forgot password call to backend
     */
    private static void forgotPassword(final Context ctx, final EditText emailText) {

        // The callback comes first and the email second; the email is read from the field when the
        // call is made.
        ServerApi.getServerApi(ctx).forgotPassword(new ServerApiResponse() {
            @Override
            public void onError(VolleyError error) {
                L.i(" forgotPassword volley error " + error);

                // Only 400 responses with a body are parsed. No response or another status shows the
                // network error.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    // A 400 reply without a body shows nothing.
                    if (error.networkResponse.data != null) {
                        try {
                            String mBody = new String(error.networkResponse.data, "UTF-8");
                            L.i(" forgotPassword volley error " + mBody);

                            // A body that is not valid JSON, or a null error class on the next
                            // line, throws and lands in the generic catch below.
                            final ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                            // A FORM_ERROR with a generic message goes to an error dialog,
                            // otherwise its email message goes on the field; other classes show
                            // their dialog message if present and are otherwise ignored.
                            if (newError.getErrorClass().contentEquals("FORM_ERROR")) {
                                ErrorFormMsg jFormMsg = newError.getErrorFormMsg();
                                String generic = jFormMsg.getGeneric();
                                if (generic != null) {
                                    mErrorDialog = Utils.showErrorDialog(ctx, mErrorDialog, generic);
                                } else {
                                    // A null email message clears the field error instead of
                                    // showing one.
                                    emailText.setError(jFormMsg.getEmail());
                                }
                            } else if (newError.getErrorDialogMsg() != null) {
                                mErrorDialog = Utils.showErrorDialog(ctx, mErrorDialog, newError.getErrorDialogMsg());
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Parse failures are only printed; the dialog shows no message for
                            // them.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Covers a missing response, such as a timeout or no connection, and every
                    // status other than 400.
                    mErrorDialog = Utils.showErrorDialog(ctx, mErrorDialog, R.string.snackbar_error_network);
                }
            }

            @Override
            public void onSuccess(JSONArray response) {}

            @Override
            public void onSuccess(String response) {}

            @Override
            public void onSuccess(JSONObject response) {
                L.i(" forgotPassword >>> " + response.toString());
                // The flag is set first so the next OK closes the dialog; the static fields point
                // at the most recently created dialog's views.
                mIsPwdSent = true;
                mEmailText.setVisibility(View.GONE);
                mSentOkText.setVisibility(View.VISIBLE);
            }
        }, emailText.getText().toString());

    }

}

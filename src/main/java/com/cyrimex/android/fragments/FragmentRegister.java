/*
 * Runs the sign-up form for the host LoginActivity. The register button checks the name, email and
 * password fields on the device, and only when all pass sends them to the server through
 * ServerApi. validateFieldsOk both looks up the EditTexts and copies their text into mName, mEmail
 * and mPassword, so it must run before registerUser, which sends those copies and whose callbacks
 * write back into the same EditTexts. On success the reply becomes the shared
 * DataModel.currentUser, its token is handed to ServerApi and saved to preferences, and the
 * activity is told to show its next fragment. A second button starts Facebook login with the
 * attached activity.
 */
package com.cyrimex.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.login.LoginManager;
import com.cyrimex.android.LoginActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.User;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentRegister extends Fragment {

    /**
     * Inflated layout set in onCreateView; every findViewById in this class goes through it, so no
     * lookup works before the view is created.
     */
    private View mRootView;

    /**
     * Set only in onAttach when the host is a LoginActivity, and null otherwise.
     */
    private LoginActivity mActivity;

    /**
     * Looked up in validateFieldsOk rather than onCreateView, so they stay null until the register
     * button has been pressed once.
     */
    private EditText mNameText;
    private EditText mEmailText;
    private EditText mPasswordText;

    /**
     * Field text captured by the last validation run; registerUser sends these values, not the
     * live text of the fields.
     */
    private String mName;
    private String mEmail;
    private String mPassword;


    /**
     * Passed to Utils.showErrorDialog and replaced by what it returns each time a dialog is shown.
     */
    private AlertDialog mErrorDialog;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public FragmentRegister(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_register_layout, container, false);

        setListeners();

        return mRootView;
    }

    private void setListeners() {
        Button btnRegisterUser = (Button)mRootView.findViewById(R.id.registerButton);
        btnRegisterUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first because it also fills the values and field references that
                // registerUser and its callbacks use.
                if(validateFieldsOk()){
                    registerUser();
                }
            }
        });

        Button btnFacebook = (Button) mRootView.findViewById(R.id.login_button_fb);
        btnFacebook.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses mActivity, which is null if the host is not a LoginActivity.
                LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
            }
        });
    }


    /**
     * Checks all three fields without stopping at the first failure, so every error shows at once.
     * For example, name "Bob" (3 characters) gets error_register_name and password "abc123" (6
     * characters) gets error_register_password, and the result is false. Email is only checked for
     * being empty.
     */
    private boolean validateFieldsOk(){
        boolean error = false;

        //NAME
        mNameText = (EditText)mRootView.findViewById(R.id.registerNameText);
        mName = mNameText.getText().toString();
        if(TextUtils.isEmpty(mName)){
            mNameText.setError(getString(R.string.error_mandatory_field));
            error = true;
        }else if(mName.length() < 4){
            mNameText.setError(getString(R.string.error_register_name));
            error = true;
        }else{
            // Clears an error left on the field by an earlier attempt.
            mNameText.setError(null);
        }

        //EMAIL
        mEmailText = (EditText) mRootView.findViewById(R.id.registerEmailText);
        mEmail = mEmailText.getText().toString();
        if(TextUtils.isEmpty(mEmail)){
            mEmailText.setError(getString(R.string.error_mandatory_field));
            error = true;
        }else{
            mEmailText.setError(null);
        }

        //PASSWORD
        mPasswordText = (EditText) mRootView.findViewById(R.id.registerPwdText);
        mPassword = mPasswordText.getText().toString();
        if(TextUtils.isEmpty(mPassword)){
            mPasswordText.setError(getString(R.string.error_mandatory_field));
            error = true;
        }else if(mPassword.length() < 7){
            mPasswordText.setError(getString(R.string.error_register_password));
            error = true;
        }else {
            mPasswordText.setError(null);
        }

        // True only when no branch above set the error flag.
        return !error;
    }

    /**
     * Sends the values stored by validateFieldsOk; the reply arrives in one of the callbacks
     * below.
     */
    private void registerUser(){
        ServerApi.getServerApi(getActivity()).registerUser(new ServerApiResponse() {
            @Override
            public void onError(VolleyError _error) {

                L.i(" registerUser volley error " + _error);
                // Only a 400 response with a body is parsed. Any other failure shows the network
                // error.
                if(_error.networkResponse != null &&_error.networkResponse.statusCode == 400
                        && _error.networkResponse.data != null){

                    try {
                        // The error body arrives as raw bytes and is decoded as UTF-8 before JSON
                        // parsing.
                        String mBody = new String(_error.networkResponse.data, "UTF-8" );
                        L.i(" registerUser volley error " + mBody);

                        // Any exception from here on, including a body that does not parse as
                        // expected, is caught below and only printed, so the user then sees no
                        // message.
                        ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                        if(newError.getErrorClass().contentEquals("FORM_ERROR")){
                            ErrorFormMsg jFormMsg = newError.getErrorFormMsg();

                            String generic = jFormMsg.getGeneric();
                            // A generic form message goes in a dialog; otherwise each field shows
                            // its own server message, and a null message clears that field's
                            // error.
                            if(generic != null)
                                mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, generic);
                            else {
                                mNameText.setError(jFormMsg.getName());
                                mEmailText.setError(jFormMsg.getEmail());
                                mPasswordText.setError(jFormMsg.getPwd());
                            }

                        } else if(newError.getErrorDialogMsg() != null){
                            // Any other error class shows its dialog message if the server sent
                            // one, and nothing otherwise.
                            mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, newError.getErrorDialogMsg());
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached for every failure other than a 400 with a body, such as no response
                    // at all.
                    mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, R.string.snackbar_error_network);
                }
            }

            @Override
            public void onSuccess(JSONObject _response) {
                L.i(" registerUser >>> OK");
                // Clears the shared multi-cart checkout data before the new user replaces
                // DataModel.currentUser.
                DataModel.currentMultiCartCheckout.clearAllInfo();
                DataModel.currentUser = GsonUtils.getGson().fromJson(_response.toString(), User.class);
                // The same token is set on the ServerApi instance here and saved to preferences on
                // the next step.
                ServerApi.getServerApi(mActivity).setLoginToken(DataModel.currentUser.getToken());

                //STORE TOKEN INTO PREFERENCES
                new PreferencesEditor(mActivity).storeLoginToken(DataModel.currentUser.getToken());

                L.i("NEW Current token stored");
                //CLOSE SOFT KEYBOARD
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the name field's window token; mNameText was set by the validation that
                // came before the request.
                imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);

                mActivity.loadRegisterOkFragment();

                // The sign-up event is logged only for profiles other than EMPLOYEE, after the
                // next fragment is already loaded, and any exception from it is ignored.
                if(DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE) {
                    try {
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod("Regular")
                                .putSuccess(true)
                                .putCustomAttribute("Email", DataModel.currentUser.getEmail()));
                    } catch (Exception e){}
                }


            }

            // Replies that are arrays or plain strings are ignored for registration.
            @Override
            public void onSuccess(JSONArray _response) {

            }

            @Override
            public void onSuccess(String response) {

            }
        }, mName, mEmail, mPassword);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host leaves mActivity null.
        if (context instanceof LoginActivity) {
            mActivity = (LoginActivity) context;
        }
    }
}

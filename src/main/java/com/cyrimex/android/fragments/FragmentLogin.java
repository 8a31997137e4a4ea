/*
 * Shows the login screen and signs the user in with an email and password, or starts a Facebook
 * login. The login button runs validateFieldsOk first, which stores the entered values and field
 * views that loginUser and its error handler later read. On success the reply becomes the current
 * user, and its token is saved in ServerApi and in preferences. Addresses chosen before login are
 * matched to the user's saved ones, a login event is logged, and the host activity finishes with
 * RESULT_OK. A 400 reply is turned into field errors or a dialog, and any other failure shows a
 * network error dialog.
 */
package com.cyrimex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.login.LoginManager;
import com.cyrimex.android.LoginActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.User;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.ui.ForgotPwdDialog;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentLogin extends Fragment {

	private View mRootView;
	/**
	 * Set only in onAttach, and only when the host is a LoginActivity; otherwise it stays null.
	 */
	private LoginActivity mActivity;
	/**
	 * The dialog shown last; it is passed back into Utils.showErrorDialog and replaced by what
	 * that returns, and cancelled before the forgot-password dialog opens.
	 */
	private AlertDialog mErrorDialog;
	
	/**
	 * Filled by validateFieldsOk and sent by loginUser.
	 */
	private String mEmail;
	private String mPassword;
	/**
	 * Kept as fields so onError can put the server's per-field messages on them.
	 */
	private EditText mEmailText;
	private EditText mPasswordText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view itself.
		mRootView = inflater.inflate(R.layout.fragment_login_layout, container, false);
		setListeners();
		
		return mRootView;
	}
	
	
	private void setListeners() {
		
		final Button loginButtonFB = (Button) mRootView.findViewById(R.id.login_button_fb);
		loginButtonFB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The Facebook login runs against the host activity and asks only for profile and
				// email permissions; no result comes back to this fragment.
				LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
			}
		});
		
		Button loginButtonEmail = (Button) mRootView.findViewById(R.id.login_button_email);
		loginButtonEmail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only moves focus to the email field; nothing is sent.
				EditText emailText = (EditText) mRootView.findViewById(R.id.loginEmailText);
				emailText.requestFocus();
			}
		});
		
		Button loginButton = (Button) mRootView.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Validation must come first, because loginUser sends mEmail and mPassword and its
				// error handler uses the field views set there.
				if (validateFieldsOk()) {
					loginUser();
				}
			}
		});

		TextView forgotPwdText = (TextView) mRootView.findViewById(R.id.loginForgotPwdText);
		forgotPwdText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Cancels a dialog that is still showing so two dialogs never stack.
				if (mErrorDialog != null && mErrorDialog.isShowing()) {
					mErrorDialog.cancel();
				}
				mErrorDialog = ForgotPwdDialog.createForgotDialog(mActivity);
				mErrorDialog.show();
				
			}
		});
		
	}
	
	/**
	 * Checks both fields without stopping at the first error, so both messages can show at once.
	 * For example, an empty email and the six-character password "abc123" set both errors and
	 * return false. Valid fields get their old error cleared.
	 */
	private boolean validateFieldsOk() {

		boolean errorFound = false;
		
		mEmailText = (EditText) mRootView.findViewById(R.id.loginEmailText);
		mEmail = mEmailText.getText().toString();
		if (TextUtils.isEmpty(mEmail)) {
			mEmailText.setError(getString(R.string.error_mandatory_field));
			errorFound = true;
		} else { 
			mEmailText.setError(null);
		}
		
		mPasswordText = (EditText) mRootView.findViewById(R.id.loginPwdText);
		mPassword = mPasswordText.getText().toString();
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordText.setError(getString(R.string.error_mandatory_field));
			errorFound = true;
		} else {
			
			// Passwords need at least 7 characters.
			if (mPassword.length() < 7) { 
				mPasswordText.setError(getString(R.string.error_register_password));
				errorFound = true;
			} else {
				mPasswordText.setError(null);
			}
		}
		
		return !errorFound;
		
	}
	
	private void loginUser() {
		ServerApi.getServerApi(getActivity()).loginUser(new ServerApiResponse() {
			
			@Override
			public void onSuccess(JSONObject json) {
				
				L.i(" loginUser >>> " + json.toString());

				// Clears checkout data left from before this login before the new user replaces
				// the old one.
				DataModel.currentMultiCartCheckout.clearAllInfo();
				DataModel.currentUser = GsonUtils.getGson().fromJson(json.toString(), User.class);
				
				//saving login token received from server within main ServerApi object
				ServerApi.getServerApi(mActivity).setLoginToken(DataModel.currentUser.getToken());
				//also saves login token within sharedpreferences
				new PreferencesEditor(mActivity).storeLoginToken(DataModel.currentUser.getToken());

				L.i("Login token stored");
				
				// The delivery and pickup addresses picked before login get the ids the server
				// holds for this user.
				if (DataModel.currentAddress != null) {
					restoreAddressId(DataModel.currentAddress);
				}

				if (DataModel.currentAddressFrom != null) {
					restoreAddressId(DataModel.currentAddressFrom);
				}
				// employees are not reported as logins
				if (DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE) {
					// Analytics failures are swallowed so they cannot stop the activity from
					// finishing.
					try {
						Answers.getInstance().logLogin(new LoginEvent()
								.putMethod("Regular")
								.putSuccess(true)
								.putCustomAttribute("Email", DataModel.currentUser.getEmail()));
					} catch (Exception e) {
					}
				}
				
				// RESULT_OK tells the caller the login succeeded; the Facebook path does not reach
				// this code.
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
				
			}
			
			// Login replies are handled only as JSON objects; the other two forms are ignored.
			@Override
			public void onSuccess(String response) {
			}
			
			@Override
			public void onSuccess(JSONArray response) {
			}
			
			@Override
			public void onError(VolleyError error) {
				
				L.i(" loginUser volley error " + error);
				
				
				// Only a 400 response with a body is parsed. No response or another status shows the
				// network error.
				if (error.networkResponse != null) {
			        
					if (error.networkResponse.statusCode == 400) {
						if (error.networkResponse.data != null) {
					        try {
					        	
					            String mBody = new String(error.networkResponse.data, "UTF-8");
								L.i(" loginUser volley error "+mBody);

								// A FORM_ERROR reply carries either one generic message, shown in
								// a dialog, or per-field messages. Any other error class shows its
								// dialog message only if there is one.
								ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
					    		
					            if (newError.getErrorClass().contentEquals("FORM_ERROR")) {
					            	
					            	ErrorFormMsg jFormMsg = newError.getErrorFormMsg();
					            	
					            	String generic = jFormMsg.getGeneric();
					            	if(generic != null){
							    		mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, generic);
							    	}else{
								    	// A null message clears that field's error, so only the
								    	// fields the server named keep a message.
								    	mEmailText.setError(jFormMsg.getEmail());
								    	mPasswordText.setError(jFormMsg.getPwd());
							    	}
					            	
					            } else {

							    	String errorMsg = newError.getErrorDialogMsg();
							    	if (errorMsg != null) {
							    		// general error: check getErrorDialogMsg server response
							    		mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, newError.getErrorDialogMsg());	
							    	}
					            }
					            
					        } catch (UnsupportedEncodingException e) {
					            e.printStackTrace();
					        }  catch (Exception e) {
							     e.printStackTrace();
					        }  
						}	
					} else {
						mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, R.string.snackbar_error_network);
					}
			    } else {
					mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, R.string.snackbar_error_network);
				}

			}
		}, mEmail, mPassword);
	}
	
	/**
	 * Compares the street text exactly against each of the user's saved addresses and copies over
	 * the id of each match, so the last match wins. With no match the id is left unchanged.
	 */
	private void restoreAddressId(Address myAddress) {
		L.i("restoring address if possible >>>>");
		for (Address address : DataModel.currentUser.getAddresses()) {
			if (myAddress.getStreet().contentEquals(address.getStreet())) {
				L.i("address found >> " + myAddress.getStreet());
				L.i("address old Id >>>> " + myAddress.getId() + " >> " + address.getId());
				myAddress.setId(address.getId());
			}
		}

	}
	

	@Override
	public void onAttach(Context context) {
		
		super.onAttach(context);
		// Any other host leaves mActivity unset.
		if (context instanceof LoginActivity) {
			mActivity = (LoginActivity) context;
		}
	}
}

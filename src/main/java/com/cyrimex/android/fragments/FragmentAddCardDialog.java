/*
 * Collects a card holder's first and last name, card number, expiry and CVC in a no-title dialog,
 * checks them locally, then registers the card in two network steps. The save button runs
 * validateFieldsOk, which copies every field into the string fields. Only if that passes does
 * getSpreedlyToken serialize those strings into a SpreedlyMessage and request a token transaction.
 * A parsed transaction goes to addCardSpreedly, which sends it to the server, adds the returned
 * card to DataModel.currentUser and notifies the static listener. One progress dialog spans both
 * requests, and 400 replies from either step can fill the error text view.
 */
package com.cyrimex.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stripe.android.model.Card;
import com.cyrimex.android.R;
import com.cyrimex.android.RefreshCardListener;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.SpreedlyCreditCard;
import com.cyrimex.android.model.SpreedlyMessage;
import com.cyrimex.android.model.SpreedlyTransaction;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.ParserHelper;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAddCardDialog extends DialogFragment {

	/**
	 * Static, so every instance shares it; each newInstance call replaces it, and addCardSpreedly
	 * calls setCurrentCard on whichever listener was stored last.
	 */
	private static RefreshCardListener mListener;
	/**
	 * Passed to ServerApi.getSpreedlyToken together with the serialized card JSON on every token
	 * request.
	 */
	private static String SPREEDLY_KEY = "YOUR_SPREEDLY_ENVIRONMENT_KEY";

	/**
	 * Set in onAttach; the click listeners and both network callbacks read it for system services,
	 * strings and ServerApi, so they rely on the fragment having been attached.
	 */
	private Activity mActivity;
	private View mRootView; 
	private TextView mErrorText;
	
	private EditText mCardCVCText;
	private EditText mCardExpMonthText;
	private EditText mCardExpYearText;
	private EditText mCardNameText;
	private EditText mCardLastNameText;
	private EditText mCardNumberText;
		
	/**
	 * These strings are filled by validateFieldsOk, and getSpreedlyToken reads them rather than
	 * the views, so a validation pass must come first; the number is kept as digits only.
	 */
	private String mCardNumber;
	private String mCardExpMonth;
	private String mCardExpYear;
	private String mCardCVC;
	private String mCardName;
	private String mCardLastName;
	/**
	 * Built only when all six fields are non-empty, and used here just for its validate methods.
	 */
	private Card mCard;
	private SpreedlyMessage mSpreedlyPM;
	private ProgressDialog mProgressDialog;

	
	/**
	 * The returned fragment has no arguments bundle; the listener goes into the static field, not
	 * into the instance.
	 */
	public static FragmentAddCardDialog newInstance(RefreshCardListener listener) {

		FragmentAddCardDialog myFragment = new FragmentAddCardDialog();
		mListener = listener; 
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNew);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the DialogFragment places the returned view in its own
		// dialog window.
		mRootView = inflater.inflate(R.layout.dialog_addcard_layout, container, false);
		Button mCancelButton = (Button) mRootView.findViewById(R.id.addCardCancelButton);
		Button mSaveButton = (Button) mRootView.findViewById(R.id.addCardSaveButton);

		mCancelButton.setOnClickListener(cancelClickListener);
		mSaveButton.setOnClickListener(saveClickListener);
		mErrorText = (TextView) mRootView.findViewById(R.id.addCardErrorText);

		mCardNameText = (EditText) mRootView.findViewById(R.id.addCardFirstNameText);
		mCardLastNameText = (EditText) mRootView.findViewById(R.id.addCardLastNameText);
		mCardNumberText = (EditText) mRootView.findViewById(R.id.addCardNumberText);
		mCardExpMonthText = (EditText) mRootView.findViewById(R.id.addCardExpMonthText);
		mCardExpYearText = (EditText) mRootView.findViewById(R.id.addCardExpYearText);
		mCardCVCText = (EditText) mRootView.findViewById(R.id.addCardCVCText);
		
		mCardNumberText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence userText, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Counted after grouping: 16 digits plus 3 spaces make 19. Focus moves on the pass
				// where the text is already grouped.
				if (s.length() == 19) {					
					mCardExpMonthText.requestFocus();
				}
				
				// group the digits in blocks of four
				String initial = s.toString();
                // Strips non-digits, then puts a space after each block of four that has another
                // digit after it, so there is never a trailing space.
                String processed = initial.replaceAll("\\D", "").replaceAll("(\\d{4})(?=\\d)", "$1 ");
                // The comparison ends the recursion: replace fires this watcher again, and that
                // second pass finds the text already grouped and leaves it alone. For example,
                // "12345" becomes "1234 5", and a pasted "1234-5678" becomes "1234 5678".
                if (!initial.equals(processed)) {
                    s.replace(0, initial.length(), processed);
                }
			}
		});
		mCardExpMonthText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence userText, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Moves on after any two characters; the month's value is checked only at save
				// time by the Card validator.
				if (s.length() == 2) {					
					mCardExpYearText.requestFocus();
				}
			}
		});
		mCardExpYearText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence userText, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A two-digit year does not move focus here; validateFieldsOk expands it to four
				// digits on save.
				if (s.length() == 4) {					
					mCardCVCText.requestFocus();
				}
			}
		});

		return mRootView;
	}

	OnClickListener saveClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Uses the number field's window token to hide the keyboard for the dialog's window
			// before the checks run.
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCardNumberText.getWindowToken(), 0);
			// Clears any message from an earlier attempt; only a failed request shows it again.
			mErrorText.setVisibility(View.GONE);
			if (validateFieldsOk()) {
				getSpreedlyToken();			
			}	
		}
	}; 
	
	OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCardNumberText.getWindowToken(), 0);
			getDialog().dismiss();			
		}
	}; 
	
	/**
	 * Runs in two passes and returns true only if no check failed. The first pass tests each field
	 * for emptiness in the order CVC, year, month, number, last name, first name. Because each
	 * failure calls requestFocus and the last call wins, focus ends on the earliest empty field in
	 * the reverse order, first name before last name and so on. The second pass runs only when
	 * nothing is empty.
	 */
	private boolean validateFieldsOk() {
		
		boolean errorFound = false;
		
		mCardCVC = mCardCVCText.getText().toString();
		if (TextUtils.isEmpty(mCardCVC)) {			
			Utils.setBoxError(mActivity, mCardCVCText, true, false, R.drawable.ic_credit_card_cvc_error);
			mCardCVCText.requestFocus();
			errorFound = true;
		} else {
			Utils.setBoxError(mActivity, mCardCVCText, true, false, R.drawable.ic_credit_card_cvc);
		}
		 
		mCardExpYear = mCardExpYearText.getText().toString();
		if (TextUtils.isEmpty(mCardExpYear)) {
			Utils.setBoxError(mActivity, mCardExpYearText, true, false, R.drawable.ic_credit_card_date_error);
			mCardExpYearText.requestFocus();
			errorFound = true;
		} else {
			Utils.setBoxError(mActivity, mCardExpYearText, true, false, R.drawable.ic_credit_card_date);
			// A two-digit year is read as 20xx. Writing it back makes the field show the value
			// that is validated and sent.
			if (mCardExpYear.length() == 2) {
				// Example: "26" becomes "2026". The setText call below also fires the year
				// watcher, which sees four characters and moves focus to the CVC field before the
				// remaining checks run.
				String fourDigitYear = String.valueOf(Integer.valueOf(mCardExpYear) + 2000);
				mCardExpYearText.setText(fourDigitYear);
				mCardExpYear = fourDigitYear;
			}
		}
	
		mCardExpMonth = mCardExpMonthText.getText().toString();
		if (TextUtils.isEmpty(mCardExpMonth)) {
			Utils.setBoxError(mActivity, mCardExpMonthText, true, false, R.drawable.ic_credit_card_date_error);
			mCardExpMonthText.requestFocus();
			errorFound = true;
		} else {
			Utils.setBoxError(mActivity, mCardExpMonthText, true, false, R.drawable.ic_credit_card_date);
		}
		
		// Strips the spaces added by the number watcher, so "4242 4242 4242 4242" is checked and
		// sent as sixteen digits.
		mCardNumber = mCardNumberText.getText().toString().replaceAll("\\D", "");		
		if (TextUtils.isEmpty(mCardNumber)) {
			Utils.setBoxError(mActivity, mCardNumberText, true, false, R.drawable.ic_credit_card_number_error);
			mCardNumberText.requestFocus();
			errorFound = true;
		} else {
			Utils.setBoxError(mActivity, mCardNumberText, true, false, R.drawable.ic_credit_card_number);
		}
		
		mCardLastName = mCardLastNameText.getText().toString();
		if (TextUtils.isEmpty(mCardLastName)) {
			Utils.setBoxError(mActivity, mCardLastNameText, true, false, R.drawable.ic_second_name_error);
			mCardLastNameText.requestFocus();
			errorFound = true;
		} else {
			Utils.setBoxError(mActivity, mCardLastNameText, true, false, R.drawable.ic_first_name);
		} 
		
		mCardName = mCardNameText.getText().toString();
		if (TextUtils.isEmpty(mCardName)) {
			Utils.setBoxError(mActivity, mCardNameText, true, false, R.drawable.ic_first_name_error);
			mCardNameText.requestFocus();
			errorFound = true;
		} else {
			Utils.setBoxError(mActivity, mCardNameText, false, false, R.drawable.ic_first_name);
		}
		

		if (!errorFound) {
			// The Card validators check CVC, year, month and number in that order, so focus again
			// ends on the earliest failing field among number, month, year and CVC. The name
			// fields are not checked again in this pass.
			mCard = new Card(mCardNumber, (Integer.valueOf(mCardExpMonth)), (Integer.valueOf(mCardExpYear)), mCardCVC);
			if (!mCard.validateCVC()) {
				Utils.setBoxError(mActivity, mCardCVCText, true, false, R.drawable.ic_credit_card_cvc_error);
				mCardCVCText.requestFocus();
				errorFound = true;
			} else {
				Utils.setBoxError(mActivity, mCardCVCText, true, false, R.drawable.ic_credit_card_cvc);
			} 
			
			if (!mCard.validateExpYear()) {
				Utils.setBoxError(mActivity, mCardExpYearText, true, false, R.drawable.ic_credit_card_date_error);
				mCardExpYearText.requestFocus();
				errorFound = true;
			} else {
				Utils.setBoxError(mActivity, mCardExpYearText, true, false, R.drawable.ic_credit_card_date);
			}
		
			if (!mCard.validateExpMonth()) {
				Utils.setBoxError(mActivity, mCardExpMonthText, true, false, R.drawable.ic_credit_card_date_error);
				mCardExpMonthText.requestFocus();
				errorFound = true;
			} else {
				Utils.setBoxError(mActivity, mCardExpMonthText, true, false, R.drawable.ic_credit_card_date);
			}
			
			if (!mCard.validateNumber()) {
				Utils.setBoxError(mActivity, mCardNumberText, true, false, R.drawable.ic_credit_card_number_error);
				mCardNumberText.requestFocus();
				errorFound = true;
			} else {
				Utils.setBoxError(mActivity, mCardNumberText, true, false, R.drawable.ic_credit_card_number);
			}
		}
		
		return !errorFound;
	}
	
	
	private void getSpreedlyToken() {

		// The spinner is indeterminate and can be cancelled by the user. It stays up through both
		// requests and is dismissed by whichever callback ends the flow.
		mProgressDialog = ProgressDialog.show(mActivity, "", getResources().getString(R.string.loading_card), true, true);
		
		mSpreedlyPM = new SpreedlyMessage(mCardName, mCardLastName, mCardNumber, mCardCVC, mCardExpMonth, mCardExpYear);
		Gson gson = new GsonBuilder().serializeNulls().create(); // null fields are serialized as well

		JSONObject jsonSPM = null;
		try {
			jsonSPM = new JSONObject(gson.toJson(mSpreedlyPM));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Of the three onSuccess overloads, only the JSONObject one acts. The key and the card
		// JSON are passed after the callback.
		ServerApi.getServerApi(mActivity).getSpreedlyToken(new ServerApiResponse() {

			@Override
			public void onSuccess(JSONObject json) {
				
				L.i(" getSpreedlyToken >>> " + json.toString());				
				ParserHelper ph = new ParserHelper(mActivity);
				SpreedlyTransaction spreedlyTransaction = ph.parseSpreedlyTransaction(json); 
				
				// A non-null transaction keeps the spinner open for the second request. A null one
				// ends the flow here with the generic token error.
				if (spreedlyTransaction != null) {
					addCardSpreedly(spreedlyTransaction);
				} else {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mErrorText.setVisibility(View.VISIBLE);
					mErrorText.setText(mActivity.getString(R.string.addcard_spreedly_error));	
				}
			}
			@Override
			public void onSuccess(String response) {
			}
			@Override
			public void onSuccess(JSONArray json) {}

			@Override
			public void onError(VolleyError error) {
				L.i(" getSpreedlyToken volley error " + error);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				// Only a 400 reply with a body is parsed into ServerError. Any other failure just
				// closes the spinner and shows no message. After a parsed 400, focus moves to the
				// number field even when the reply carries no dialog message.
				if (error.networkResponse != null && error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
					try {
						String mBody = new String(error.networkResponse.data, "UTF-8");
						L.i(" getSpreedlyToken volley error " + mBody);
						ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
						if (newError.getErrorDialogMsg() != null) {
							mErrorText.setVisibility(View.VISIBLE);
							mErrorText.setText(newError.getErrorDialogMsg());	
						}
						mCardNumberText.requestFocus();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
		},SPREEDLY_KEY, jsonSPM);

	}
	

	/**
	 * Second step: the whole transaction returned by the token request is sent to the server to
	 * store the card for the current user.
	 */
	private void addCardSpreedly(SpreedlyTransaction spreedlyTransaction) {

		L.i(" addCard >> " + spreedlyTransaction.getToken());

		ServerApi.getServerApi(mActivity).addCardSpreedly(new ServerApiResponse() {

			@Override
			public void onSuccess(JSONObject json) {
				
				L.i(" addCardSpreedly >>> " + json.toString());	

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// The reply is read back as a SpreedlyCreditCard. When parsing yields an object,
				// the card is appended to the current user's cards, the listener is told to
				// refresh, and the dialog closes. getDialog is checked for null because the reply
				// can arrive after the dialog is gone.
				SpreedlyCreditCard card = GsonUtils.getGson().fromJson(json.toString(), SpreedlyCreditCard.class);
				if (card != null) {
					DataModel.currentUser.addCreditCard(card);
					mListener.setCurrentCard();
					if (getDialog() != null) {
						getDialog().dismiss();
					}
				}
			}  
			@Override
			public void onSuccess(String response) {
			} 
			@Override
			public void onSuccess(JSONArray json) {}

			@Override
			public void onError(VolleyError error) {
				L.i(" addCardSpreedly volley error " + error);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				// Unlike the token step, this falls back to the error description when no dialog
				// message is present, and it does not move focus.
				if (error.networkResponse != null && error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
					try {
						String mBody = new String(error.networkResponse.data, "UTF-8");
						L.i(" addCardSpreedly volley error " + mBody);
						ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
						if (newError.getErrorDialogMsg() != null) {
							mErrorText.setVisibility(View.VISIBLE);
							mErrorText.setText(newError.getErrorDialogMsg());	
						} else if (newError.getErrorDescription() != null) {
							mErrorText.setVisibility(View.VISIBLE);
							mErrorText.setText(newError.getErrorDescription());
						}						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, spreedlyTransaction);

	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the click listeners and the network callbacks, which all reach system services,
		// strings and ServerApi through this reference.
		mActivity = activity;
	}
}

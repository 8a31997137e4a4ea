/*
 * Builds the details step of an air order: a phone field, a delivery-slot line, a comments field,
 * a tip field and a continue button. State is shared through static DataModel fields. The current
 * address and user are read from PreferencesEditor when they are null, and validation writes the
 * phone, comment and tip back into the current user and the multi-cart checkout. getRoute asks the
 * server for a route and stores its service total and id, and only then does fillDeliverySlots
 * fetch the slots for that route id and preselect the first one. The continue button advances the
 * tab only when validateDetailsData returns true.
 */
package com.cyrimex.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.cyrimex.android.MainAirActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.ParserHelper;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAirDetails extends FragmentContentBase {

    /**
     * Kept after onCreateView so that the server callbacks and the validation can look up views
     * long after inflation.
     */
    public View mRootView;

    private EditText mPhoneEditText;

    /**
     * Kept so that fillDeliverySlotsGroup can inflate the slot line into this fragment's layout.
     */
    public LayoutInflater mInflater;

    /**
     * Passed to Utils.focusOnView so that a field with an error is scrolled into view.
     */
    private ScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_3_air_details, container, false);
        mInflater = inflater;

        mScrollView = (ScrollView) mRootView.findViewById(R.id.detailsScrollview);
        // Starts the form at the top rather than at any saved scroll position.
        mScrollView.fullScroll(ScrollView.FOCUS_UP);

        // MOBILE NUMBER
        mPhoneEditText = (EditText) mRootView.findViewById(R.id.detailsPhoneText);
        // The address is read from preferences only when nothing is in memory, so getRoute has an
        // address to send whenever one was saved.
        if (DataModel.currentAddress == null) {
            PreferencesEditor mPrefs = new PreferencesEditor(mActivity);
            DataModel.currentAddress = mPrefs.getCurrentAddress();
        }
        // A restarted process has no user in memory either, so it is reloaded here too; with none
        // stored, the phone field starts empty.
        getUser();
        if (DataModel.currentUser != null) {
            mPhoneEditText.setText(DataModel.currentUser.getPhone());
        }

        // A listener that only reacts when the phone field becomes empty.
        mPhoneEditText.addTextChangedListener(getNonZeroLengthTextWatcher());

        // WHEN
        fillDeliverySlotsGroup();

        // COMMENTS
        EditText mCommentsEditText = (EditText) mRootView.findViewById(R.id.detailsCommentsText);
        // Prefills the comment with whatever an earlier validation stored in the checkout.
        mCommentsEditText.setText(DataModel.currentMultiCartCheckout.getComment());

        // WHEN
        LinearLayout mWhenLayout = (LinearLayout) mRootView.findViewById(R.id.detailsWhenLayout);
        // Tapping the whole When row opens the slot picker dialog.
        mWhenLayout.setOnClickListener(slotListener);

        // CONTINUE BUTTON
        TextView mNextBtn = (TextView) mRootView.findViewById(R.id.locationBottomText);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first and stores the phone, comment and tip as a side effect,
                // even when it fails.
                if (validateDetailsData()) {
                    // Advance to next tab
                    mListener.setTabCompleted(MainAirActivity.TAB_DETAILS, true);
                    mListener.refreshOrderBallsValues();
                    mListener.goToNextTab();

                    // Hide keyboard
                    InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mPhoneEditText.getWindowToken(), 0);
                }
            }
        });

        return mRootView;
    }

    //==========================================================================================
    // FROM BASE
    //==========================================================================================
    @Override
    public void onResume() {
        super.onResume();

        getUser();
    }

    //==========================================================================================
    // SERVER CALLS
    //==========================================================================================
    public void getUser() {
        // Makes no server call. It only loads the saved user when none is in memory, so a user
        // already in memory is never replaced.
        if (DataModel.currentUser == null) {
            PreferencesEditor mPrefs = new PreferencesEditor(mActivity);
            DataModel.currentUser = mPrefs.getCurrentUser();
        }
    }

    public void getRoute() {
        // Sends the description, the destination id and door details, the vehicle, and the origin
        // id and door details. With no origin address, these last two are null and an empty
        // string.
        ServerApi.getServerApi(mActivity).getRoute(new ServerApiResponse() {
            @Override
            public void onSuccess(String requestResult) {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                L.i(" getRoute >>> " + jsonObject);
                ParserHelper jsonParser = new ParserHelper(mActivity);

                HashMap<String,String> routeResult = jsonParser.parseRoute(jsonObject);
                // The route's service price is kept as the checkout's service total. Float.valueOf
                // throws if the value is missing or not numeric.
                DataModel.currentMultiCartCheckout.setServiceTotal(Float.valueOf(routeResult.get("service_pvp")));
                DataModel.currentRouteId = routeResult.get("id");

                // Must come after currentRouteId is set above, because the slot request sends that
                // id.
                fillDeliverySlots();
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {

            }

            @Override
            public void onError(VolleyError volleyError) {
                L.i(" getRoute volley error");
            }
        }, DataModel.currentWhatDescription,
        String.valueOf(DataModel.currentAddress.getId()),
        DataModel.currentAddress.getDoorDetails(),
        DataModel.currentWhatVehicle.toString(),
        DataModel.currentAddressFrom == null ? null : String.valueOf(DataModel.currentAddressFrom.getId()),
        DataModel.currentAddressFrom == null ? "" : String.valueOf(DataModel.currentAddressFrom.getDoorDetails()));
    }

    //==========================================================================================
    // WIDGET FILL
    //==========================================================================================
    private void fillDeliverySlotsGroup() {
        LinearLayout mSlotLayout = (LinearLayout) mRootView.findViewById(R.id.detailsWhenLayout);
        // Inflating with a root view attaches the slot line inside the When layout instead of
        // returning it detached.
        mInflater.inflate(R.layout.include_details_when_line, mSlotLayout);
    }

    private void fillDeliverySlots() {
        // Get delivery slots
        ServerApiResponse deliverySlotsCallback = new ServerApiResponse() {

            @Override
            public void onSuccess(String requestResult) {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {

            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                L.i("getDeliverySlotsAir >>> " + jsonArray.toString());

                // Parse JSON
                Gson gson = GsonUtils.getGson();
                // The JSON array is turned into DeliverySlot objects with the shared Gson setup.
                DeliverySlot[] slotsArray = gson.fromJson(jsonArray.toString(), DeliverySlot[].class);

                // Set selected value
                if (slotsArray.length > 0 && mActivity != null && isAdded()) {
                    // The first slot becomes the selection, so a slot is preselected without the
                    // user opening the dialog.
                    DataModel.currentSlotId = slotsArray[0].getId();

                    TextView mWhenText = (TextView) mRootView.findViewById(R.id.detailsWhenText);
                    mWhenText.setText(Utils.formatDeliverySlotString(mActivity, slotsArray[0], true, true));

                    // Clears any earlier error mark on the When title and restores its normal
                    // clock icon.
                    Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.detailsWhenTitle), false, true, R.drawable.ic_clockwise);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                L.i("getDeliverySlotsAir volley error");
            }

        };

        ServerApi.getServerApi(mActivity).getDeliverySlotsForCart(deliverySlotsCallback, 0, 0, DataModel.currentRouteId);
    }

    //==========================================================================================
    // VALIDATION
    //==========================================================================================
    public boolean validateDetailsData() {
        // Every field is checked without stopping at the first failure, so all errors are marked
        // together. If both the phone and the slot fail, focusOnView runs twice and the When title
        // is the last target.
        boolean correctDetails = true;

        // MOBILE NUMBER
        String mPhone = mPhoneEditText.getText().toString();
        if (TextUtils.isEmpty(mPhone)) {
            correctDetails = false;
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.detailsPhoneTitle), true, true, R.drawable.ic_phone_error);
            Utils.focusOnView(mScrollView, mPhoneEditText);
        }
        else {
            // The typed phone replaces the user's stored phone only when it is non-empty.
            DataModel.currentUser.setPhone(mPhone);
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.detailsPhoneTitle), false, true, R.drawable.ic_phone);
        }

        // WHEN
        if (DataModel.currentSlotId == 0) {
            correctDetails = false;
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.detailsWhenTitle), true, true, R.drawable.ic_clockwise_error);
            Utils.focusOnView(mScrollView, (TextView) mRootView.findViewById(R.id.detailsWhenTitle));
        }
        else {
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.detailsWhenTitle), false, true, R.drawable.ic_clockwise);
        }

        // COMMENTS
        EditText mCommentText = (EditText) mRootView.findViewById(R.id.detailsCommentsText);
        String mComment = mCommentText.getText().toString();
        // An empty field leaves the stored comment unchanged. For example, clearing a saved
        // comment "ring twice" still keeps "ring twice" in the checkout.
        if (!TextUtils.isEmpty(mComment)) {
            DataModel.currentMultiCartCheckout.setComment(mComment);
        }

        // TIP
        EditText mTipText = (EditText) mRootView.findViewById(R.id.detailsTipText);
        String mTipStr = mTipText.getText().toString();
        // An empty tip field, or a lone decimal separator, stores a tip of 0. A comma separator
        // reads as a point.
        float mTip = 0;
        if (!TextUtils.isEmpty(mTipStr)) {
            try {
                // For example, "2,5" becomes "2.5", which stores 2.5. Text such as "abc" fails to
                // parse and stores 0.
                mTip = Float.valueOf(mTipStr.replace(',', '.'));
            } catch (NumberFormatException e) {
                mTip = 0;
            }
        }
        // The tip is written even when other fields fail validation.
        DataModel.currentMultiCartCheckout.setTip(mTip);

        // Hide keyboard
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard on both success and failure, so it does not cover the error marks.
        inputManager.hideSoftInputFromWindow(mPhoneEditText.getWindowToken(), 0);

        // True only when the phone is non-empty and a slot id other than 0 is set. The comment and
        // tip never cause a failure.
        return correctDetails;
    }

    public TextWatcher getNonZeroLengthTextWatcher() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the phone field marks tab 2 as not completed. Non-empty text never
                // marks it completed again here.
                if (s.length() == 0) {
                    mListener.setTabCompleted(MainAirActivity.TAB_DETAILS, false);
                }
            }
        };
    }

    //==========================================================================================
    // SLOT
    //==========================================================================================
    View.OnClickListener slotListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Show dialog with list
            FragmentDeliverySlotDialog deliverySlotDialog = FragmentDeliverySlotDialog.newInstance(0, 0, v);
            // The dialog is shown through the child fragment manager and is given the clicked row
            // view, along with two zero arguments passed as they stand.
            deliverySlotDialog.show(getChildFragmentManager(), "DeliverySlot_View");
        }
    };
}

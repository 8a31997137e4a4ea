/*
 * Collects the "what" step of the air form: a free-text description and one of three vehicle
 * choices. Both are kept in static DataModel fields, so they come back when the view is recreated.
 * onCreateView restores those values and wires the three vehicle labels to selectVehicle. It also
 * wires the bottom button to validateWhatData, which writes the description to DataModel only when
 * the text isn't empty. Changing vehicle or clearing the text resets tab completion through the
 * activity's TabBarListener. A valid form either opens login or moves to the next tab, depending
 * on the current user's profile.
 */
package com.cyrimex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrimex.android.AppCompatBase;
import com.cyrimex.android.LoginActivity;
import com.cyrimex.android.MainAirActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.model.VehicleType;
import com.cyrimex.android.utils.Utils;

public class FragmentAirWhat extends FragmentContentBase {

    public LayoutInflater mInflater;
    /**
     * Root of the inflated layout; validateWhatData looks up the title view through it, so it only
     * works after onCreateView has run.
     */
    public View mRootView;
    private ScrollView mScrollView;
    private EditText mWhatEditText;
    private TextView mVehicleBike;
    private TextView mVehicleMoto;
    private TextView mVehicleCar;

    public FragmentAirWhat() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_2_air_what_main, container, false);

        mInflater = inflater;

        mScrollView = (ScrollView) mRootView.findViewById(R.id.whatScrollview);
        // Brings the form back to the top each time the view is created.
        mScrollView.fullScroll(View.FOCUS_UP);

        mWhatEditText = (EditText) mRootView.findViewById(R.id.whatText);
        // The watcher acts only when the text becomes empty, clearing this tab's completed flag.
        // Typing text never sets the flag; only a successful validation from the bottom button
        // does.
        mWhatEditText.addTextChangedListener(getNonZeroLengthTextWatcher());

        mVehicleBike = (TextView) mRootView.findViewById(R.id.whatVehicleText1);
        mVehicleMoto = (TextView) mRootView.findViewById(R.id.whatVehicleText2);
        mVehicleCar = (TextView) mRootView.findViewById(R.id.whatVehicleText3);

        // Preselect the motorbike when no vehicle has been chosen yet
        if (DataModel.currentWhatVehicle == null) {
            selectVehicle(VehicleType.MOTO);
        } else {
            // selectVehicle writes its argument back to DataModel.currentWhatVehicle, so restoring
            // only redraws the labels. After this if/else the field is non-null.
            selectVehicle(DataModel.currentWhatVehicle);
        }

        // Only validateWhatData stores the description, and only when it is non-empty. So text
        // typed but never validated isn't restored, and this setText never leaves the box empty,
        // so the watcher doesn't clear the tab flag.
        if (DataModel.currentWhatDescription != null) {
            mWhatEditText.setText(DataModel.currentWhatDescription);
        }

        mVehicleBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The test compares against the previous choice before selectVehicle overwrites
                // it. Picking a different vehicle marks the details tab not completed and recolors
                // the tabs with TAB_WHAT current; tapping the vehicle already selected only
                // redraws.
                if (DataModel.currentWhatVehicle != VehicleType.BIKE) {
                    mListener.setTabCompleted(MainAirActivity.TAB_DETAILS, false);
                    mListener.colorTabs(MainAirActivity.TAB_WHAT);
                }
                selectVehicle(VehicleType.BIKE);
            }
        });

        mVehicleMoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the bike label, for MOTO.
                if (DataModel.currentWhatVehicle != VehicleType.MOTO) {
                    mListener.setTabCompleted(MainAirActivity.TAB_DETAILS, false);
                    mListener.colorTabs(MainAirActivity.TAB_WHAT);
                }
                selectVehicle(VehicleType.MOTO);
            }
        });

        mVehicleCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the bike label, for CAR.
                if (DataModel.currentWhatVehicle != VehicleType.CAR) {
                    mListener.setTabCompleted(MainAirActivity.TAB_DETAILS, false);
                    mListener.colorTabs(MainAirActivity.TAB_WHAT);
                }
                selectVehicle(VehicleType.CAR);
            }
        });

        TextView nextButton = (TextView) mRootView.findViewById(R.id.locationBottomText);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure validateWhatData has already shown the error box, scrolled and shown
                // the snack, so nothing more happens here.
                if (validateWhatData()) {

                    // enable next tab
                    mListener.setTabCompleted(MainAirActivity.TAB_WHAT, true);

                    // Without a user whose profile is CLIENT or EMPLOYEE, login opens instead of
                    // the next tab. Its result goes to the activity's onActivityResult, not to this
                    // fragment.
                    if (DataModel.currentUser == null || (DataModel.currentUser.getProfile() != ProfileType.CLIENT && DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE)) {
                        Intent i = new Intent(mActivity, LoginActivity.class);
                        mActivity.startActivityForResult(i, AppCompatBase.LOGIN_CODE);
                    } else {
                        mListener.goToNextTab();
                    }

                    // Hide keyboard just in case
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mWhatEditText.getWindowToken(), 0);

                }
            }
        });

        return mRootView;
    }

    /**
     * Resets all three labels to the gray color and plain icon, then highlights only the chosen
     * one with the orange color and its _on icon. A value not covered by the three cases leaves
     * every label gray but is still stored.
     */
    private void selectVehicle(VehicleType vehicle) {
        int colorOff = getResources().getColor(R.color.form_hint_gray);
        int colorOn = getResources().getColor(R.color.form_text_orange);

        mVehicleBike.setTextColor(colorOff);
        mVehicleBike.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_vehicle_bike, 0, 0);

        mVehicleMoto.setTextColor(colorOff);
        mVehicleMoto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_vehicle_moto, 0, 0);

        mVehicleCar.setTextColor(colorOff);
        mVehicleCar.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_vehicle_car, 0, 0);

        switch (vehicle) {
            case BIKE:
                mVehicleBike.setTextColor(colorOn);
                mVehicleBike.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_vehicle_bike_on, 0, 0);
                break;
            case MOTO:
                mVehicleMoto.setTextColor(colorOn);
                mVehicleMoto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_vehicle_moto_on, 0, 0);
                break;
            case CAR:
                mVehicleCar.setTextColor(colorOn);
                mVehicleCar.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_vehicle_car_on, 0, 0);
                break;
            default:
                break;
        }

        // Stored last, so the click listeners can compare against the previous value before
        // calling this method.
        DataModel.currentWhatVehicle = vehicle;
    }


    /**
     * Returns false for a zero-length text: it marks the title with the error icon, scrolls to the
     * edit box and shows the NO_WHAT snack. Otherwise it saves the text in DataModel and restores
     * the normal icon. TextUtils.isEmpty tests length only, so a text of two spaces passes and is
     * stored.
     */
    public boolean validateWhatData() {
        boolean result = true;

        String mWhat = mWhatEditText.getText().toString();

        if (TextUtils.isEmpty(mWhat)) {
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.whatTitle), true, true, R.drawable.ic_package_error);
            Utils.focusOnView(mScrollView, mWhatEditText);
            result = false;
            mListener.showSnackError(SnackErrorType.NO_WHAT,"",true,null);
        } else {
            DataModel.currentWhatDescription = mWhat;
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.whatTitle), false, true, R.drawable.ic_package);
        }

        return result;
    }


    /**
     * Only afterTextChanged does anything; the other two callbacks are required by the interface.
     */
    public TextWatcher getNonZeroLengthTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of exactly zero counts: "a" to "" clears the flag, "ab" to "a"
                // does not.
                if (s.length() == 0) {
                    mListener.setTabCompleted(MainAirActivity.TAB_WHAT, false);
                }
            }
        };
    }

}

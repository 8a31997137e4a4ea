/*
 * Builds the checkout details screen (delivery address, one delivery-slot row per store, a
 * three-way replacement choice, phone, comment and tip) and writes the entered values back into
 * the shared static DataModel checkout, address and user. onCreateView fills every group from
 * DataModel.currentMultiCartCheckout, so that checkout must already be non-null when the view is
 * built. Tapping the continue text runs validateOrderData, and only when the phone is non-empty
 * does it mark the details tab completed and move on through mListener. A help panel slides in and
 * out by animating its right margin through the inner AnimUtils class.
 */
package com.cyrimex.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.MulticartItem;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.ReplacementType;
import com.cyrimex.android.model.Store;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.math.BigDecimal;
import java.util.Currency;

public class FragmentDetails extends FragmentContentBase {

    private LinearLayout mHelpLayout;
    private ScrollView mScrollView;
    private EditText mPhoneEditText;
    private EditText mTipEditText;

    /**
     * Tracks which way the next tap on the help text animates. It is flipped at tap time, not when
     * the animation ends.
     */
    private boolean isHelpLayoutOpen = false;
    /**
     * Slide distance of the help panel in pixels: 220 density-independent units times
     * DataModel.scale. It is computed once when the class loads, so DataModel.scale must already
     * be set by then.
     */
    private static final int HELP_WIDTH = (int) (220 * DataModel.scale);

    /**
     * Kept so that fillDeliverySlotsGroup can inflate rows again after onCreateView has returned.
     */
    public LayoutInflater mInflater;
    public View mRootView;

    public static FragmentDetails newInstance() {

        return new FragmentDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A checkout id of 0 is treated the same as having no checkout, and the activity is asked
        // to load the multicart from the server.
        if (DataModel.currentMultiCartCheckout == null || DataModel.currentMultiCartCheckout.getId() == 0) {
            mActivity.loadMultiCartFromServer(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_4_details_main, container, false);

        mInflater = inflater;

        mScrollView = (ScrollView) mRootView.findViewById(R.id.orderDataScrollView);
        mHelpLayout = (LinearLayout) mRootView.findViewById(R.id.orderHelpLayout);

        // Opens the form scrolled to the top.
        mScrollView.fullScroll(ScrollView.FOCUS_UP);

        final TextView helpCallNumber = (TextView) mRootView.findViewById(R.id.orderHelpCallNumber);
        helpCallNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the shown number filled in but does not place
                // the call, so no call permission is involved.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + helpCallNumber.getText()));
                startActivity(callIntent);

            }

        });

        final TextView helpText = (TextView) mRootView.findViewById(R.id.orderHelpText);
        helpText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isHelpLayoutOpen) {

                    // Both directions wait 100 ms before animating. Closing uses a bounce over 600
                    // ms and opening a decelerating curve over 400 ms.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            AnimUtils anim = new AnimUtils();
                            anim.collapse(mHelpLayout, 600, new BounceInterpolator());
                        }

                    }, 100);

                    // The flag changes right away, so a second tap inside the 100 ms delay queues
                    // the opposite animation as well.
                    isHelpLayoutOpen = false;
                }
                else {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            AnimUtils anim = new AnimUtils();
                            anim.expand(mHelpLayout, 400, new DecelerateInterpolator(2f));
                        }

                    }, 100);

                    isHelpLayoutOpen = true;
                }

            }
        });

        // fillReplacementSpinner also resets the checkout's replacement type to find-replacement
        // each time the view is built.
        fillAddressGroup();

        fillDeliverySlotsGroup();

        fillReplacementSpinner();

        mPhoneEditText = (EditText) mRootView.findViewById(R.id.detailsPhoneText);
        if (DataModel.currentUser != null) {
            mPhoneEditText.setText(DataModel.currentUser.getPhone());
        }
        // This watcher only clears the tab's completed state when the phone is emptied. Completion
        // is set again only by a successful continue.
        mPhoneEditText.addTextChangedListener(getNonZeroLengthTextWatcher());

        final EditText mCommentText = (EditText) mRootView.findViewById(R.id.detailsCommentsText);
        // This dereferences the shared checkout directly, so it needs the checkout to be non-null
        // at this point.
        mCommentText.setText(DataModel.currentMultiCartCheckout.getComment());

        mTipEditText = (EditText) mRootView.findViewById(R.id.detailsTipText);
        // Shows a phone-style keypad for the tip. Any text that still fails to parse becomes a tip
        // of 0 in validateOrderData.
        mTipEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);

        TextView mBottomContinue = (TextView) mRootView.findViewById(R.id.locationBottomText);
        mBottomContinue.setOnClickListener(new View.OnClickListener() {

                                               @Override
                                               public void onClick(View v) {

                                                   // After a successful validation the tab is marked
                                                   // completed, the order-ball values are refreshed,
                                                   // the next tab is shown and the keyboard is hidden
                                                   // using the phone field's window token.
                                                   if (validateOrderData()) {

                                                       mListener.setTabCompleted(MainShopActivity.TAB_DETAILS, true);
                                                       mListener.refreshOrderBallsValues();
                                                       mListener.goToNextTab();

                                                       InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                       imm.hideSoftInputFromWindow(mPhoneEditText.getWindowToken(), 0);
                                                   }

                                               }

                                           }
        );

        return mRootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no user in memory, the user is read from preferences and the phone field is
        // refilled. Otherwise a start-checkout event (total, EUR, item count, user id) is logged
        // for every profile except EMPLOYEE. Any exception from that logging is swallowed, so it
        // cannot break the screen.
        if (DataModel.currentUser == null) {
            DataModel.currentUser = new PreferencesEditor(mActivity).getCurrentUser();
            if (DataModel.currentUser != null) {
                mPhoneEditText.setText(DataModel.currentUser.getPhone());
            }
        }
        else {

            if (DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE) {

                try {
                    Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                            .putTotalPrice(BigDecimal.valueOf(DataModel.currentMultiCartCheckout.getTotal()))
                            .putCurrency(Currency.getInstance("EUR"))
                            .putItemCount(DataModel.currentMultiCartCheckout.getnItems())
                            .putCustomAttribute("UserID", DataModel.currentUser.getId()));
                }
                catch (Exception e) {
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the user from preferences if it was cleared while the fragment was paused, and
        // puts the user's phone back into the field.
        if (DataModel.currentUser == null) {
            DataModel.currentUser = new PreferencesEditor(mActivity).getCurrentUser();
            mPhoneEditText.setText(DataModel.currentUser.getPhone());
        }
    }

    public void setToolbarDetails() {

        mListener.setToolbar(getString(R.string.toolbar_title_details) , "", 0);

    }

    /**
     * Tapping the address row sends the user back to the map tab to change the address.
     */
    View.OnClickListener showMapListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mListener.goToMapTab();
        }
    };

    public void fillAddressGroup() {

        // With no address in memory, the saved address is read from preferences and the method
        // calls itself again to fill the views.
        if (DataModel.currentAddress != null) {
            L.i("address >> " + DataModel.currentAddress.getStreet());

            TextView locationText = ((TextView) mRootView.findViewById(R.id.locationAddressToText));

            locationText.setText(DataModel.currentAddress.getStreet());
            ((View) locationText.getParent()).setOnClickListener(showMapListener);

            ((TextView) mRootView.findViewById(R.id.locationAddressToFloorText)).setText(DataModel.currentAddress.getDoorDetails());
        }
        else {
            DataModel.currentAddress = new PreferencesEditor(mActivity).getCurrentAddress();
            fillAddressGroup();
        }
    }

    /**
     * Each slot row carries its Store as the view tag. The slot dialog gets the store id, the cart
     * id and the tapped row, and is shown through the child fragment manager.
     */
    View.OnClickListener slotListener = new View.OnClickListener() {
        @Override
        public void onClick(View slotView) {

            Store store = (Store) slotView.getTag();

            FragmentDeliverySlotDialog frag =  FragmentDeliverySlotDialog.newInstance(store.getId(), store.getCartId(), slotView);
            frag.show(getChildFragmentManager(), "DeliverySlot_View");
        }
    };

    @SuppressLint("InflateParams")
    public void fillDeliverySlotsGroup() {
        L.i("fillDeliverySlotsGroup start");

        LinearLayout deliveryGroup = (LinearLayout) mRootView.findViewById(R.id.detailsWhenLayout);

        // keep the first child (the group header), drop the previously added slot rows
        int childCount = deliveryGroup.getChildCount();
        // Keeps index 0 and removes the rest. For example, a header plus three old rows gives a
        // childCount of 4, so indexes 1 to 3 are removed. The header must be present for the count
        // to be valid.
        deliveryGroup.removeViews(1, childCount - 1);

        // num counts every multicart item, including items with no store. If the first item has no
        // store, the first row that is shown still gets a separator above it.
        int num = 0;
        for (MulticartItem mci : DataModel.currentMultiCartCheckout.getMciList()) {

            Store store = mci.getStore();
            if (store != null) {

                if (num > 0) {
                    mInflater.inflate(R.layout.form_separator_line, deliveryGroup, true);
                }

                // Inflated with no parent, so the row gets its layout params from addView; this is
                // why InflateParams is suppressed.
                View slotView = mInflater.inflate(R.layout.include_details_when_line, null);

                ((TextView) slotView.findViewById(R.id.detailsWhenStoreNameText)).setText(store.getName());

                // A slot the user already picked is looked up by cart id and formatted with the
                // last flag set to true. Otherwise the store's next available slot is shown with
                // both flags false. With neither, the no-slots text is shown.
                DeliverySlot ds = DataModel.currentMultiCartCheckout.slotsMap.get(store.getCartId());

                TextView slotText = (TextView) slotView.findViewById(R.id.detailsWhenText);
                if (ds != null) {
                    slotText.setText(Utils.formatDeliverySlotString(mActivity, ds, false, true));
                }
                else {
                    ds = store.getNextDeliverySlot();

                    if (ds != null) {
                        slotText.setText(Utils.formatDeliverySlotString(mActivity, ds, false, false));
                    } else {
                        slotText.setText(getString(R.string.cart_next_delivery_no_slots));
                    }
                }

                slotView.setTag(store);
                // A row with neither a picked slot nor a next slot gets no listener, so the slot
                // picker cannot be opened for it.
                if (ds != null) {
                    slotView.setOnClickListener(slotListener);
                }

                deliveryGroup.addView(slotView);
            }

            num++;
        }

    }

    @SuppressLint("InflateParams")
    public void fillDeliverySlotsGroupOld() {
        L.i("fillDeliverySlotsGroup start");

        LinearLayout deliveryGroup = (LinearLayout) mRootView.findViewById(R.id.detailsWhenLayout);

        deliveryGroup.removeAllViews();

        for (MulticartItem mci : DataModel.currentMultiCartCheckout.getMciList()) {

            Store store = mci.getStore();
            if (store != null) {

                View slotView = mInflater.inflate(R.layout.delivery_slot_item, null);

                ((TextView) slotView.findViewById(R.id.slotNameText)).setText(store.getName());

                DeliverySlot ds = DataModel.currentMultiCartCheckout.slotsMap.get(store.getCartId());

                TextView slotText = (TextView) slotView.findViewById(R.id.slotTimeText);
                if (ds != null) {
                    ((TextView) slotView.findViewById(R.id.slotTimeText)).setText(Utils.formatDeliverySlotString(mActivity, ds, true, false));
                }
                else {
                    ds = store.getNextDeliverySlot();

                    if (ds != null) {
                        slotText.setText(Utils.formatDeliverySlotString(mActivity, ds, false, false));
                    } else {
                        slotText.setText(getString(R.string.cart_next_delivery_no_slots));
                    }
                }

                slotView.setTag(store);
                if (ds != null) {
                    slotView.setOnClickListener(slotListener);
                }

                deliveryGroup.addView(slotView);
            }

        }

    }

    /**
     * Makes the three checked text views act as a radio group. Tapping an unchecked box unchecks
     * the other two, checks it and stores its replacement type. Tapping the box that is already
     * checked does nothing, so exactly one box stays checked.
     */
    private void fillReplacementSpinner() {

        final CheckedTextView chkBox1= (CheckedTextView) mRootView.findViewById(R.id.detailsWhenCheckbox1);
        final CheckedTextView chkBox2= (CheckedTextView) mRootView.findViewById(R.id.detailsWhenCheckbox2);
        final CheckedTextView chkBox3= (CheckedTextView) mRootView.findViewById(R.id.detailsWhenCheckbox3);

        chkBox1.setChecked(true);
        DataModel.currentMultiCartCheckout.setReplacement(ReplacementType.getContentType("find-replacement"));

        chkBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chkBox1.isChecked())
                {
                    chkBox2.setChecked(false);
                    chkBox3.setChecked(false);
                    chkBox1.setChecked(true);

                    DataModel.currentMultiCartCheckout.setReplacement(ReplacementType.getContentType("find-replacement"));
                    L.i("find-replacement <<<< ");
                }
            }
        });

        chkBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chkBox2.isChecked())
                {
                    chkBox1.setChecked(false);
                    chkBox3.setChecked(false);
                    chkBox2.setChecked(true);

                    DataModel.currentMultiCartCheckout.setReplacement(ReplacementType.getContentType("customer-call"));
                    L.i("customer-call <<<< ");
                }
            }
        });

        chkBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chkBox3.isChecked())
                {
                    chkBox1.setChecked(false);
                    chkBox2.setChecked(false);
                    chkBox3.setChecked(true);

                    DataModel.currentMultiCartCheckout.setReplacement(ReplacementType.getContentType("no-buy"));
                    L.i("no-buy <<<< ");
                }
            }
        });

    }

    /**
     * Copies the form into the shared model and returns false only when the phone is empty. The
     * door, comment and tip steps run either way, so some data is saved even when validation
     * fails.
     */
    public boolean validateOrderData() {

        boolean result=true;

        TextView mDoorText = (TextView) mRootView.findViewById(R.id.locationAddressToFloorText);
        String mDoor = mDoorText.getText().toString();

        // Door details are saved to the address and to preferences only when non-empty, so
        // clearing the field keeps the old value.
        if (!TextUtils.isEmpty(mDoor)) {
            DataModel.currentAddress.setDoorDetails(mDoor);

            PreferencesEditor prefEditor = new PreferencesEditor(mActivity);
            prefEditor.saveCurrentAddress(DataModel.currentAddress);
        }


        String mPhone = mPhoneEditText.getText().toString();

        if (TextUtils.isEmpty(mPhone)) {
            // Marks the phone box with the error icon and scrolls the phone field into view.
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.detailsPhoneTitle), true, true, R.drawable.ic_phone_error);

            Utils.focusOnView(mScrollView, mPhoneEditText);

            result = false;

        }
        else {
            // The phone is written to the shared user only when it is non-empty.
            DataModel.currentUser.setPhone(mPhone);
            Utils.setBoxError(mActivity, (TextView) mRootView.findViewById(R.id.detailsPhoneTitle), false, true, R.drawable.ic_phone);
        }

        EditText mCommentText = (EditText) mRootView.findViewById(R.id.detailsCommentsText);
        String mComment = mCommentText.getText().toString();

        // An emptied comment field leaves the previously stored comment in place.
        if (!TextUtils.isEmpty(mComment))
            DataModel.currentMultiCartCheckout.setComment(mComment);


        String tipText = mTipEditText.getText().toString();
        float tip = 0;
        if (!TextUtils.isEmpty(tipText)) {
            try {
                // For example, "2.5" gives 2.5, while "2,5" or "abc" throws NumberFormatException
                // and gives 0. An empty field also stores 0.
                tip = Float.valueOf(tipText);
            } catch (NumberFormatException e) {
                tip = 0;
            }
        }
        DataModel.currentMultiCartCheckout.setTip(tip);


        return result;

    }

    /**
     * The returned watcher only reacts when the text becomes empty; the other two callbacks do
     * nothing.
     */
    public TextWatcher getNonZeroLengthTextWatcher() {
        return new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
                if(s.length() == 0) {
                    mListener.setTabCompleted(MainShopActivity.TAB_DETAILS, false);
                }
            }

        };
    }

    @SuppressLint("NewApi")
    class AnimUtils {

        public void expand(final View v, int duration, Interpolator interp) {

            Animation animation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    if (interpolatedTime != 1) {

                        // Moves the margin from -HELP_WIDTH to 0.
                        int lpMr = -(HELP_WIDTH - (int) (HELP_WIDTH * interpolatedTime));

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                        lp.rightMargin = lpMr;

                        // setMarginEnd exists only from API 17. It keeps the end margin in step
                        // with the right margin for right-to-left layouts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            lp.setMarginEnd(lpMr);
                        }

                        v.setLayoutParams(lp);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // A null interpolator keeps the Animation's default interpolator.
            if (interp != null)
                animation.setInterpolator(interp);

            animation.setDuration(duration);
            v.startAnimation(animation);

        }

        public void collapse(final View v, int duration, Interpolator interp) {

            Animation animation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime != 1) {

                        // Moves the margin from 0 to -HELP_WIDTH.
                        int lpMr = -(int) (HELP_WIDTH * interpolatedTime);

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                        lp.rightMargin = lpMr;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            lp.setMarginEnd(lpMr);
                        }

                        v.setLayoutParams(lp);
                        v.requestLayout();

                    }

                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            if (interp != null)
                animation.setInterpolator(interp);

            animation.setDuration(duration);
            v.startAnimation(animation);

        }

    }


}

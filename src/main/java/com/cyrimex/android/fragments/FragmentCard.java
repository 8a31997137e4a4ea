/*
 * Shows the payment step of a checkout: it lists the current user's saved cards as radio buttons
 * with brand icons and delete buttons, shows the discount, tip, service and subtotal figures, and
 * submits the order when the bottom pay text is tapped. Its state is read from and written to the
 * static DataModel, chiefly DataModel.currentUser's card list and
 * DataModel.currentMultiCartCheckout, so the card picked here is the card sent to the server. The
 * is_air argument chooses between two flows: a route checkout through checkoutRoute, or a cart
 * checkout through checkout, which also sends per-cart delivery slots as JSON. Either way the
 * server reply opens OrderFinalActivity with a success flag, a code and an optional message. A
 * successful reply also clears the checkout data, resets three tabs and finishes the host
 * activity.
 */
package com.cyrimex.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrimex.android.MainAirActivity;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.OrderFinalActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.RefreshCardListener;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.MulticartCheckout;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.model.SpreedlyCreditCard;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.ParserHelper;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * setCurrentCard is the RefreshCardListener callback, and the add-card dialog opened in
 * onCreateView is handed this fragment.
 */
public class FragmentCard extends FragmentContentBase implements RefreshCardListener {
    public View mRootView = null;
    public LayoutInflater mInflater;
    private TextView mBottomText;
    /**
     * Shown while a checkout request is pending; the success and error callbacks of both checkout
     * methods dismiss it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Passed into Utils.showErrorDialog on each deleteCard error and replaced by the dialog it
     * returns.
     */
    private AlertDialog mErrorDialog;
    /**
     * Set once in onCreate; it picks the branch in setOrderBallsValues, orderListener and
     * loadFinalOrderActivity.
     */
    private boolean mIsAir = false;
    /**
     * True only after a successful checkout reply; loadFinalOrderActivity passes it on and uses it
     * to decide whether to reset tabs and finish the activity.
     */
    private boolean mOrderIsOk = false;
    /**
     * Checkout code parsed from a successful reply; the error paths never set it, so it stays null
     * until a first success.
     */
    private String mCode;
    private ScrollView mScrollView;

    /**
     * Stores the flow in the arguments bundle, so onCreate can read it back when the system
     * recreates the fragment.
     */
    public static FragmentCard newInstance(boolean isAir) {
        FragmentCard myFragment = new FragmentCard();

        Bundle args = new Bundle();
        args.putBoolean("is_air", isAir);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shop flow is the default when the key is absent.
        mIsAir = getArguments().getBoolean("is_air", false);
    }
    /**
     * Fills the card list before wiring the buttons. mInflater is kept because fillCardGroup
     * inflates separator lines again later, including from the deleteCard callback.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_5_cards_payment, container, false);

        fillCardGroup(true);

        /* Click listener in Add New Card */

        Button orderAddCard = (Button) mRootView.findViewById(R.id.orderPaymentCardButton);
        orderAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given this fragment, whose setCurrentCard redraws the card list.
                FragmentAddCardDialog frag = FragmentAddCardDialog.newInstance(FragmentCard.this);
                frag.show(getChildFragmentManager(), "AddCard");
            }
        });

        /* Bottom total text action */
        mBottomText = (TextView) mRootView.findViewById(R.id.locationBottomText);
        // Tapping the total text is the pay action; see orderListener.
        mBottomText.setOnClickListener(orderListener);

        mScrollView = (ScrollView) mRootView.findViewById(R.id.orderPaymentScrollView);

        return mRootView;
    }

    /**
     * Runs after onCreateView, so mScrollView and mBottomText are set before the totals are drawn
     * and the pay text is dimmed or not.
     */
    public void onResume() {
        super.onResume();
        L.i("onResume FragmentCard >> " + mIsAir);
        setOrderBallsValues();
        setBottomTextColour();
    }

    /**
     * Fills the figure labels from DataModel.currentMultiCartCheckout and writes the amount to pay
     * into the bottom text. Example for the shop branch: total 20.00 and tip 2.00 give the
     * order_payment_pay string followed by Utils.formatCurrency(22.0).
     */
    public void setOrderBallsValues() {
        // The air branch hides the subtotal ball and totals service plus tip.
        if (mIsAir) {
            // Posted so the scroll runs after layout, when the content height is known.
            mScrollView.post(new Runnable() {
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            ((TextView) mRootView.findViewById(R.id.paymentBallText4)).setText(Utils.formatCurrency(DataModel.currentMultiCartCheckout.getDiscount()));
            ((TextView) mRootView.findViewById(R.id.paymentBallText3)).setText(Utils.formatCurrency(DataModel.currentMultiCartCheckout.getTip()));
            ((TextView) mRootView.findViewById(R.id.paymentBallText2)).setText(Utils.formatCurrency(DataModel.currentMultiCartCheckout.getServiceTotal()));
            ((View) ((TextView) mRootView.findViewById(R.id.paymentBallText1)).getParent()).setVisibility(View.GONE);

            // Example: service 3.50 and tip 1.00 give 4.50. The tip is added in its own try, so a
            // failure there leaves the service total as the amount shown.
            float total = DataModel.currentMultiCartCheckout.getServiceTotal();
            try {
                total += DataModel.currentMultiCartCheckout.getTip();
            } catch (Exception ignore) {
            }
            mBottomText.setText(getString(R.string.order_payment_pay) + Utils.formatCurrency(total));
            animateBalls();

        } else if ((DataModel.currentMultiCartCheckout != null) && (mRootView != null)) {

            mScrollView.post(new Runnable() {
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            ((TextView) mRootView.findViewById(R.id.paymentBallText4)).setText(Utils.formatCurrency(DataModel.currentMultiCartCheckout.getDiscount()));
            ((TextView) mRootView.findViewById(R.id.paymentBallText3)).setText(Utils.formatCurrency(DataModel.currentMultiCartCheckout.getTip()));
            ((TextView) mRootView.findViewById(R.id.paymentBallText2)).setText(Utils.formatCurrency(DataModel.currentMultiCartCheckout.getServiceTotal()));
            ((TextView) mRootView.findViewById(R.id.paymentBallText1)).setText(Utils.formatCurrency(DataModel.currentMultiCartCheckout.getSubtotal()));
            // getTotal() is treated as excluding the tip.
            float total = DataModel.currentMultiCartCheckout.getTotal();
            try {
                total += DataModel.currentMultiCartCheckout.getTip();
            } catch (Exception ignore) {
            }
            mBottomText.setText(getString(R.string.order_payment_pay) + Utils.formatCurrency(total));
            animateBalls();
        }

    }

    /**
     * One Animation instance is started on all four ball images at once, so they move in step.
     */
    private void animateBalls() {
        Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.balls_move);
        ((ImageView) mRootView.findViewById(R.id.paymentBall1)).startAnimation(anim);
        ((ImageView) mRootView.findViewById(R.id.paymentBall2)).startAnimation(anim);
        ((ImageView) mRootView.findViewById(R.id.paymentBall3)).startAnimation(anim);
        ((ImageView) mRootView.findViewById(R.id.paymentBall4)).startAnimation(anim);
    }

    /* Fills the card list with the user's saved cards */

    public void fillCardGroup(boolean fill) {
        // Rebuilds three parallel columns, radio buttons, brand icons and cancel icons, from the
        // user's card list. i counts the cards handled so far; it decides where separators go and,
        // after the loop, whether the list or the no-card text is shown.
        int i = 0;
        // Sizes are in dp times DataModel.scale.
        final int margin = (int) (DataModel.scale * 20);

        ((TextView) mRootView.findViewById(R.id.orderPaymentCardErrorText)).setVisibility(View.GONE);

        RadioGroup cardGroup = (RadioGroup) mRootView.findViewById(R.id.orderPaymentCardRadioGroup);
        LinearLayout contentCardsView = (LinearLayout) mRootView.findViewById(R.id.orderPaymentCardContentCardLayout);
        LinearLayout contentCancelView = (LinearLayout) mRootView.findViewById(R.id.orderPaymentCardContentCancelLayout);
        // Clearing all three containers keeps row k of each column matched to the same card and
        // stops repeated calls from stacking rows.
        cardGroup.removeAllViews();
        contentCardsView.removeAllViews();
        contentCancelView.removeAllViews();

        // deleteCard removes from the list returned by getCreditCards() and then calls this method
        // to redraw.
        final List<SpreedlyCreditCard> userCards = DataModel.currentUser.getCreditCards();

        // Radio rows and icons share one 60dp height so the three columns line up row by row.
        LinearLayout.LayoutParams lpRadio = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (DataModel.scale * 60f));
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (DataModel.scale * 60f));
        lpImage.setMargins(0, 0, margin, 0);

        for (final SpreedlyCreditCard card : userCards) {
            RadioButton radioButton = new RadioButton(mActivity);

            radioButton.setLayoutParams(lpRadio);
            // Only the last four digits come from the card; the dots are fixed text.
            radioButton.setText(" · · · ·   · · · ·   · · · ·   " + card.getLastFour());
            radioButton.setPadding((int) (DataModel.scale * 8f), (int) (DataModel.scale * 8f), (int) (DataModel.scale * 8f), (int) (DataModel.scale * 12f));
            radioButton.setTextColor(getResources().getColor(R.color.form_text_gray));
            radioButton.setGravity(Gravity.CENTER_VERTICAL);
            radioButton.setButtonDrawable(R.drawable.radio_button_bg);
            cardGroup.addView(radioButton);

            // A default card is pre-checked and also written into the checkout, so paying works
            // without touching the list. If several cards are marked default, the last of them
            // ends up in the checkout.
            if (card.isDefault()) {
                radioButton.setChecked(true);
                DataModel.currentMultiCartCheckout.setCard(card);
            }

            // The tag lets validateCard map the checked button back to its card.
            radioButton.setTag(card);
            i++;

            // Separators go only between rows: with three cards, i is 1 and 2 after the first two,
            // which get a line, and 3 after the last, which does not.
            if (i < userCards.size()) {
                mInflater.inflate(R.layout.form_separator_line, cardGroup, true);
            }

            ImageView cardView = new ImageView(mActivity);
            // Brands other than VISA and MASTERCARD get an image view with no image that still
            // takes a row, keeping the icon column aligned with the radio column.
            switch (card.getBrand()) {
                case VISA:
                    cardView.setImageResource(R.drawable.ic_form_visa);
                    cardView.setLayoutParams(lpImage);
                    contentCardsView.addView(cardView);
                    break;
                case MASTERCARD:
                    cardView.setImageResource(R.drawable.ic_form_mastercard);
                    cardView.setLayoutParams(lpImage);
                    contentCardsView.addView(cardView);
                    break;
                default:
                    cardView.setLayoutParams(lpImage);
                    contentCardsView.addView(cardView);
                    break;
            }
            if (i < userCards.size()) {
                mInflater.inflate(R.layout.form_separator_line, contentCardsView, true);
            }

            ImageView cancelView = new ImageView(mActivity);
            cancelView.setImageResource(R.drawable.ic_cancel);
            // card is a final loop variable, so each cancel icon deletes the card of its own row.
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteCardDialog(mActivity, card);
                }
            });
            cancelView.setLayoutParams(lpImage);
            contentCancelView.addView(cancelView);
            if (i < userCards.size()) {
                mInflater.inflate(R.layout.form_separator_line, contentCancelView, true);
            }
        }

        ((LinearLayout) mRootView.findViewById(R.id.orderPaymentCardLayout)).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
        ((TextView) mRootView.findViewById(R.id.orderPaymentCardErrorText)).setVisibility(i == 0 ? View.VISIBLE : View.GONE);

    }

    /* ACTION DELETE CARD */
    private void showDeleteCardDialog(Context ctx, final SpreedlyCreditCard card) {
        // Asks for confirmation, naming the last four digits. The second setTitle replaces the
        // first, so the title is action_delete_card. Only OK calls deleteCard; both buttons close
        // the dialog.
        new AlertDialog.Builder(ctx)

                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_logo)

                .setTitle(R.string.action_delete_card)
                .setMessage(getString(R.string.order_payment_card_delete, card.getLastFour()))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteCard(card);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Asks the server to delete the card by its id as a string. Only the string success callback
     * acts: it drops the card from the local list, redraws the columns and dims the pay text if
     * that was the last card. The JSON success callbacks do nothing.
     */
    private void deleteCard(final SpreedlyCreditCard card) {
        ServerApi.getServerApi(mActivity).deleteCard(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
            }

            @Override
            public void onSuccess(String msg) {
                L.i(" deleteCard >>> " + msg + card.getLastFour());
                DataModel.currentUser.getCreditCards().remove(card);
                fillCardGroup(false);
                setBottomTextColour();
            }

            @Override
            public void onError(VolleyError volleyError) {
                L.i(" deleteCard volley error");
                // Only a 400 reply with a body is read; other errors show the user nothing.
                if ((volleyError.networkResponse != null) && (volleyError.networkResponse.statusCode == 400) && (volleyError.networkResponse.data != null)) {
                    String mBody;
                    try {
                        mBody = new String(volleyError.networkResponse.data, "UTF-8");
                        L.i(" deleteCard volley error " + mBody);
                        // The body is parsed as a ServerError, and a dialog appears only when it
                        // carries an error description; parse failures end in the generic catch.
                        ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                        if (newError.getErrorDescription() != null) {
                            mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, newError.getErrorDescription());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, String.valueOf(card.getId()));
    }

    private void setBottomTextColour() {
        // Alpha 0.7 with no saved cards, 1.0 otherwise; the pay text stays clickable either way.
        mBottomText.setAlpha(DataModel.currentUser.getCreditCards().size() == 0 ? 0.7f : 1.0f);
    }

    /**
     * Returns true only when a radio button is checked and found in the group, and then copies
     * that button's card into the checkout, so a user's choice overrides the default set in
     * fillCardGroup. Otherwise it turns the error text red, focuses it and raises a NO_CARDS snack
     * error through mListener. Both checkout methods call it first and send nothing when it
     * returns false.
     */
    public boolean validateCard() {
        SpreedlyCreditCard card;
        boolean result = true;

        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.orderPaymentCardRadioGroup);

        if (radioGroup.getCheckedRadioButtonId() != View.NO_ID) {
            // A checked id whose view cannot be found in the group is handled like no selection.
            View radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            if (radioButton != null) {
                card = (SpreedlyCreditCard) radioButton.getTag();
                DataModel.currentMultiCartCheckout.setCard(card);
                ((TextView) mRootView.findViewById(R.id.orderPaymentCardErrorText)).setTextColor(mActivity.getResources().getColor(R.color.text_gray));
            } else {

                ((TextView) mRootView.findViewById(R.id.orderPaymentCardErrorText)).setTextColor(mActivity.getResources().getColor(R.color.red));
                ((TextView) mRootView.findViewById(R.id.orderPaymentCardErrorText)).requestFocus();
                mListener.showSnackError(SnackErrorType.NO_CARDS, "", true, null);
                result = false;
            }
        } else {

            ((TextView) mRootView.findViewById(R.id.orderPaymentCardErrorText)).setTextColor(mActivity.getResources().getColor(R.color.red));
            ((TextView) mRootView.findViewById(R.id.orderPaymentCardErrorText)).requestFocus();
            mListener.showSnackError(SnackErrorType.NO_CARDS, "", true, null);
            result = false;
        }

        return result;
    }

    /* Click action on Pay button at bottom */
    View.OnClickListener orderListener = new View.OnClickListener() {
        // The flow chosen at creation picks the request: route checkout when mIsAir is true, cart
        // checkout otherwise.
        public void onClick(View v) {
            if (mIsAir)
                confirmCheckoutRoute();
            else
                confirmCheckout();
        }
    };

    /* LOAD FINAL ORDER ACTIVITY */
    private void loadFinalOrderActivity(String errorMsg) {
        // OrderFinalActivity is always started, with mOrderIsOk, mCode and errorMsg as extras;
        // errorMsg is null on success and can also be null on failure. Only on success are the
        // card, details and cart or what tabs marked incomplete through mListener and the host
        // activity finished; on failure the host activity stays open.
        Intent intent = new Intent(mActivity, OrderFinalActivity.class);
        intent.putExtra("isOrderOk", mOrderIsOk);
        intent.putExtra("code", mCode);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);

        if (mOrderIsOk) {
            if (mIsAir) {
                mListener.setTabCompleted(MainAirActivity.TAB_CARD_PAY, false);
                mListener.setTabCompleted(MainAirActivity.TAB_DETAILS, false);
                mListener.setTabCompleted(MainAirActivity.TAB_WHAT, false);
            } else {
                mListener.setTabCompleted(MainShopActivity.TAB_CARD_PAY, false);
                mListener.setTabCompleted(MainShopActivity.TAB_DETAILS, false);
                mListener.setTabCompleted(MainShopActivity.TAB_CART, false);
            }

            mActivity.finish();
        }
    }

    /* Confirm New Order in air app */
    public void confirmCheckoutRoute() {
        // Sends the route order with the route id, chosen card id, slot id, phone, comment and tip
        // from DataModel. validateCard must run first because it stores the chosen card that
        // getCard() reads in the argument list below.
        if (validateCard()) {

            // The last two flags make the dialog indeterminate and cancelable; no cancel listener
            // is set, so cancelling it only hides it.
            mProgressDialog = ProgressDialog.show(mActivity, "",
                    getResources().getString(R.string.loading_order), true, true);

            ServerApi.getServerApi(mActivity).checkoutRoute(new ServerApiResponse() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    L.i(" confirmCheckoutRoute >>> " + jsonObject.toString());

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    try {
                        ParserHelper mParser = new ParserHelper(mActivity);
                        // mCode must be set before loadFinalOrderActivity, which puts it in the
                        // intent.
                        mCode = mParser.getCheckoutCode(jsonObject);

                        // Orders by employee profiles are not reported to Answers, and a failure
                        // while reporting is caught so the order still completes.
                        if (DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE)
                            try {
                                Answers.getInstance().logPurchase(new PurchaseEvent()
                                        .putCurrency(Currency.getInstance("EUR"))
                                        .putItemPrice(BigDecimal.valueOf(DataModel.currentMultiCartCheckout.getTotal()))
                                        .putItemType(mIsAir ? "AIR" : "SHOP")
                                        .putItemId(String.valueOf(DataModel.currentMultiCartCheckout.getId()))
                                        .putSuccess(true)
                                        .putCustomAttribute("UserID", DataModel.currentUser.getId()));
                            } catch (Exception ignore) {
                            }

                        // Order matters here. Analytics reads getTotal() before clearAllInfo()
                        // wipes it, and mOrderIsOk must be true before loadFinalOrderActivity
                        // reads it.
                        DataModel.currentMultiCartCheckout.clearAllInfo();
                        // The cart is reloaded from the server after the local checkout data is
                        // cleared.
                        mActivity.loadMultiCartFromServer(true);
                        DataModel.clearAllAirInfo();
                        mOrderIsOk = true;
                        loadFinalOrderActivity(null);

                    } catch (Exception e) {
                        // An exception above skips loadFinalOrderActivity, leaving the user on
                        // this screen with the progress dialog already dismissed.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(JSONArray jsonArray) {
                }

                @Override
                public void onSuccess(String msg) {
                }

                @Override
                public void onError(VolleyError volleyError) {

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    L.i(" confirmCheckoutRoute volley error " + volleyError.networkResponse);

                    // Marks the result as failed before any branch below opens the final screen.
                    mOrderIsOk = false;

                    // Picks the message for the final screen in this order: errorDialogMsg, then
                    // errorDescription, then the form message's generic text, then its credit card
                    // id field. No body, a null parse result or any exception opens the screen
                    // with a null message.
                    if ((volleyError.networkResponse != null) && (volleyError.networkResponse.data != null)) {

                        String mBody;

                        try {
                            mBody = new String(volleyError.networkResponse.data, "UTF-8");
                            L.i(" confirmCheckoutRoute volley error " + mBody);

                            ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);

                            if (newError != null) {
                                if (newError.getErrorDialogMsg() != null) {
                                    loadFinalOrderActivity(newError.getErrorDialogMsg());
                                } else if (newError.getErrorDescription() != null) {
                                    loadFinalOrderActivity(newError.getErrorDescription());
                                } else {
                                    ErrorFormMsg jFormMsg = newError.getErrorFormMsg();
                                    String generic = jFormMsg.getGeneric();
                                    if (generic != null) {
                                        loadFinalOrderActivity(generic);
                                    } else {
                                        loadFinalOrderActivity(jFormMsg.getCreditCardId());
                                    }
                                }
                            } else {
                                loadFinalOrderActivity(null);
                            }

                        } catch (UnsupportedEncodingException e) {
                            // Both catches report to Crashlytics and still open the final screen,
                            // so every error path ends there.
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            loadFinalOrderActivity(null);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            loadFinalOrderActivity(null);
                        }
                    } else {
                        loadFinalOrderActivity(null);
                    }

                }
            }, DataModel.currentRouteId, String.valueOf(DataModel.currentMultiCartCheckout.getCard().getId()), String.valueOf(DataModel.currentSlotId),
                    DataModel.currentUser.getPhone(), DataModel.currentMultiCartCheckout.getComment(), String.valueOf(DataModel.currentMultiCartCheckout.getTip()));
        }
    }

    /* Confirm New Cart in Shop app */
    public void confirmCheckout() {
        // Sends the cart order. After validateCard stores the chosen card, it turns the checkout's
        // delivery slots into a JSON list of cart and slot id pairs and posts it with the checkout
        // id, address id, card id, replacement code, door details, phone, comment and tip. Replies
        // are handled as in confirmCheckoutRoute, except that the air data is not cleared and the
        // analytics event has no item type.
        if (validateCard()) {

            MulticartCheckout mc = DataModel.currentMultiCartCheckout;

            // Gson names the JSON keys after the Java fields, which is why CartSlot declares
            // cart_id and slot_id.
            Gson gson = new GsonBuilder().serializeNulls().create();

            SparseArray<DeliverySlot> slotMap = mc.getDeliverySlotsMap();
            ArrayList<CartSlot> slotList = new ArrayList<>();
            int i, key;
            // The SparseArray is walked by index, with keyAt giving the cart id, and carts mapped
            // to null are skipped. Example: entries 12 to slot 7 and 15 to null yield
            // [{"cart_id":12,"slot_id":7}].
            for (i = 0; i < slotMap.size(); i++) {
                key = slotMap.keyAt(i);
                DeliverySlot ds = slotMap.get(key);
                if (ds != null) {
                    CartSlot cs = new CartSlot(key, ds.getId());
                    slotList.add(cs);
                }
            }

            // The list goes to the server as one JSON string argument.
            String jSlots = gson.toJson(slotList);

            L.i(" confirmCheckout >> slots " + jSlots);

            mProgressDialog = ProgressDialog.show(mActivity, "",
                    getResources().getString(R.string.loading_order), true, true);

            ServerApi.getServerApi(mActivity).checkout(new ServerApiResponse() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    L.i(" checkout >>> " + jsonObject.toString());

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    try {
                        ParserHelper mParser = new ParserHelper(mActivity);
                        mCode = mParser.getCheckoutCode(jsonObject);

                        if (DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE)
                            try {
                                Answers.getInstance().logPurchase(new PurchaseEvent()
                                        .putItemPrice(BigDecimal.valueOf(DataModel.currentMultiCartCheckout.getTotal()))
                                        .putCurrency(Currency.getInstance("EUR"))
                                        .putItemId(String.valueOf(DataModel.currentMultiCartCheckout.getId()))
                                        .putSuccess(true)
                                        .putCustomAttribute("UserID", DataModel.currentUser.getId()));
                            } catch (Exception ignore) {
                            }

                        DataModel.currentMultiCartCheckout.clearAllInfo();
                        mActivity.loadMultiCartFromServer(true);
                        mOrderIsOk = true;
                        loadFinalOrderActivity(null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(JSONArray jsonArray) {
                }

                @Override
                public void onSuccess(String msg) {
                }

                @Override
                public void onError(VolleyError volleyError) {

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    L.i(" checkout volley error " + volleyError.networkResponse);

                    mOrderIsOk = false;

                    if ((volleyError.networkResponse != null) && (volleyError.networkResponse.data != null)) {

                        String mBody;
                        try {
                            mBody = new String(volleyError.networkResponse.data, "UTF-8");
                            L.i(" checkout volley error " + mBody);

                            ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                            if (newError != null) {
                                if (newError.getErrorDialogMsg() != null) {
                                    loadFinalOrderActivity(newError.getErrorDialogMsg());
                                } else if (newError.getErrorDescription() != null) {
                                    loadFinalOrderActivity(newError.getErrorDescription());
                                } else {
                                    ErrorFormMsg jFormMsg = newError.getErrorFormMsg();
                                    String generic = jFormMsg.getGeneric();
                                    if (generic != null) {
                                        loadFinalOrderActivity(generic);
                                    } else {
                                        loadFinalOrderActivity(jFormMsg.getCreditCardId());
                                    }
                                }
                            } else {
                                loadFinalOrderActivity(null);
                            }
                        } catch (UnsupportedEncodingException e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            loadFinalOrderActivity(null);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            loadFinalOrderActivity(null);
                        }
                    } else {
                        loadFinalOrderActivity(null);
                    }

                }
            }, String.valueOf(mc.getId()), String.valueOf(DataModel.currentAddress.getId()), String.valueOf(mc.getCard().getId()), mc.getReplacement().getCode(), jSlots, DataModel.currentAddress.getDoorDetails(),
                    DataModel.currentUser.getPhone(), DataModel.currentMultiCartCheckout.getComment(), String.valueOf(mc.getTip()));
        }
    }

    /**
     * Redraws the card list, scrolls the payment view to its top and updates the pay text alpha to
     * match the new card count.
     */
    @Override
    public void setCurrentCard() {
        fillCardGroup(false);
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        setBottomTextColour();
    }

    /**
     * Holds one cart and slot pair for Gson to serialize into the slots JSON; it has no getters,
     * and its field names become the JSON keys.
     */
    public class CartSlot {

        private int cart_id, slot_id;

        public CartSlot(int cartId, int slotId) {
            this.cart_id = cartId;
            this.slot_id = slotId;
        }
    }
}

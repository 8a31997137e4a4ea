/*
 * Dialog that lists delivery slots grouped under day title rows and writes the chosen one into a
 * caller's view. newInstance puts the store and cart ids in the arguments and keeps the view
 * statically; onCreate reads the ids back. onCreateView starts the slot request and sets up the
 * list and adapter. On success the JSON array is parsed with Gson, given header rows and added to
 * the adapter in place of the progress bar. Tapping a slot stores it, in DataModel.currentSlotId
 * when storeId is 0 or on the cart in the multi-cart checkout otherwise, then sets the caller's
 * text and dismisses.
 */
package com.cyrimex.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.DeliverySlotsAdapter;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.Store;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentDeliverySlotDialog extends DialogFragment {

    /**
     * This is static, so the latest newInstance call decides, for every instance, which view shows
     * the choice. It isn't kept in the arguments; a dialog restored after a recreation finds the
     * view again in its caller's new view.
     */
    private static View mSlotView;
    /**
     * Set in onAttach before onCreate; used for the request, the adapter and slot formatting.
     */
    private Activity mActivity;
    private View mRootView;
    private int storeId;
    private int cartId;
    private ListView mListView;
    private DeliverySlotsAdapter mAdapter;

    public static FragmentDeliverySlotDialog newInstance(int storeId, int cartId, View mySlotView) {
        FragmentDeliverySlotDialog myFragment = new FragmentDeliverySlotDialog();
        mSlotView = mySlotView;
        Bundle args = new Bundle();

        args.putInt("store_id", storeId);
        args.putInt("cart_id", cartId);
        myFragment.setArguments(args);
        return myFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Product_NoExpand);
        // Missing arguments or keys give 0, which later selects the route-based request and the
        // currentSlotId branch.
        storeId = (getArguments() != null) ? getArguments().getInt("store_id") : 0;
        cartId = (getArguments() != null) ? getArguments().getInt("cart_id") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.delivery_slot_dialog_main, container, false);

        // Both ids must be positive for a per-cart request. For example, storeId 5 with cartId 0
        // falls to the route request, sent with ids 0 and 0.
        if (storeId > 0 && cartId > 0) {
            loadDeliverySlotsForCart(storeId, cartId, "");
        } else {
            loadDeliverySlotsForCart(0, 0, DataModel.currentRouteId);
        }

        // The request callback uses mListView and mAdapter, which are assigned below in this same
        // method.
        mListView = (ListView) mRootView.findViewById(R.id.deliverySlotListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeliverySlot ds = mAdapter.getItem(position);
                // Header rows have no start time and only close the dialog
                if (ds.getStartTime() != null) {
                    // The caller was recreated (e.g. a rotation): its When box, or this store's row
                    // in it, shows the choice now.
                    if (mSlotView == null || !mSlotView.isAttachedToWindow()) {
                        // The dialog is shown from a parent fragment whose view holds
                        // detailsWhenLayout. The whole box is the default target; a child whose
                        // tag is a Store with this storeId replaces it.
                        ViewGroup box = (ViewGroup) getParentFragment().getView().findViewById(R.id.detailsWhenLayout);
                        mSlotView = box;
                        for (int i = 0; i < box.getChildCount(); i++) {
                            if (box.getChildAt(i).getTag() instanceof Store && ((Store) box.getChildAt(i).getTag()).getId() == storeId) mSlotView = box.getChildAt(i);
                        }
                    }
                    // A storeId of 0 means the single, route-based slot kept in DataModel;
                    // otherwise the slot is set on the cart in the multi-cart checkout.
                    if (storeId == 0) {
                        DataModel.currentSlotId = ds.getId();
                        ((TextView) mSlotView.findViewById(R.id.detailsWhenText)).setText(Utils.formatDeliverySlotString(mActivity, ds, true, true));
                    } else {
                        DataModel.currentMultiCartCheckout.setDeliverySlot(cartId, ds);
                        ((TextView) mSlotView.findViewById(R.id.detailsWhenText)).setText(Utils.formatDeliverySlotString(mActivity, ds, true, true));
                    }
                }
                // Reached for header and slot rows alike, so any tap closes the dialog.
                getDialog().dismiss();
            }
        });

        // The cart id goes to the adapter together with the row layout.
        mAdapter = new DeliverySlotsAdapter(mActivity, R.layout.delivery_slot_dialog_item, cartId);
        mListView.setAdapter(mAdapter);

        return mRootView;
    }

    /**
     * Only the JSON-array success path changes the screen. An error is only logged, and an empty
     * array changes nothing, so in both cases the progress bar stays up.
     */
    private void loadDeliverySlotsForCart(int storeId, int cartId, String routeId) {
        ServerApi.getServerApi(mActivity).getDeliverySlotsForCart(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONArray json) {
                L.i("getDeliverySlotsForCart >>> " + json.toString());
                DeliverySlot[] slotsArray = GsonUtils.getGson().fromJson(json.toString(), DeliverySlot[].class);

                if (slotsArray.length > 0) {
                    // Parsing happens first; the view work is skipped if the dialog has been
                    // detached while the request ran.
                    if (mActivity == null || !isAdded()) return;
                    mListView.setVisibility(View.VISIBLE);
                    ((ProgressBar) mRootView.findViewById(R.id.deliverySlotProgressBar)).setVisibility(View.GONE);
                    // ArrayAdapter.addAll appends the title rows and slots and notifies the list.
                    mAdapter.addAll(setDeliverySlotsHeaders(slotsArray));
                }
            }

            @Override
            public void onError(VolleyError error) {
                L.i("getDeliverySlotsForCart volley error");
            }

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onSuccess(JSONObject json) {
            }
        }, storeId, cartId, routeId);
    }

    // Inserts a day title row (today, tomorrow or the date) before each group of slots
    private ArrayList<DeliverySlot> setDeliverySlotsHeaders(DeliverySlot[] slotsArray) {

        // Walks the slots in the server's order and adds a title row whenever the day differs from
        // the last title used. Only the day of the month is compared. For example, with today the
        // 3rd and slots on the 3rd, 3rd, 4th and 10th, the result is Today, slot, slot, Tomorrow,
        // slot, a "10 …" date title, slot.
        ArrayList<DeliverySlot> newDeliverySlotList = new ArrayList<>();

        Calendar todayCal = Calendar.getInstance();
        int today = todayCal.get(Calendar.DAY_OF_MONTH);
        // Calendar.add rolls over the month, so on the 31st tomorrow's day number is 1.
        todayCal.add(Calendar.DATE, 1);
        int tomorrow = todayCal.get(Calendar.DAY_OF_MONTH);
        // A title is added only when it differs from the previous one, so a day that comes back
        // after another day gets a second title.
        String currentTitle = "";
        String otherDate;

        for (int i = 0; i < slotsArray.length; i++) {
            Date startDate = slotsArray[i].getStartTime();
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);

            if (today == startCal.get(Calendar.DAY_OF_MONTH)){
                if(!currentTitle.contentEquals(getString(R.string.order_slot_today))){
                    newDeliverySlotList.add(new DeliverySlot(getString(R.string.order_slot_today)));
                    currentTitle = getString(R.string.order_slot_today);
                }
            } else if (tomorrow == startCal.get(Calendar.DAY_OF_MONTH)){
                if(!currentTitle.contentEquals(getString(R.string.order_slot_tomorrow))){
                    newDeliverySlotList.add(new DeliverySlot(getString(R.string.order_slot_tomorrow)));
                    currentTitle = getString(R.string.order_slot_tomorrow);
                }
            } else {
                // Uses the default locale: the day number followed by the full month name.
                otherDate = new SimpleDateFormat("d MMMM").format(startDate);
                if(!currentTitle.contentEquals(otherDate)){
                    newDeliverySlotList.add(new DeliverySlot(otherDate));
                    currentTitle = otherDate;
                }
            }
            newDeliverySlotList.add(slotsArray[i]);
        }

        return newDeliverySlotList;
    }

    /**
     * The Activity overload of onAttach stores the host for use in onCreateView and the request
     * callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

}

/*
 * Fetches the stores near DataModel.currentAddress for a store type, groups them by segment, and
 * renders one titled, fixed-height logo grid per segment. Tapping a logo replaces root_frame with
 * a FragmentStoreHome pushed on the back stack as "StoreHome"; popping it brings this list back.
 * State is shared through static fields: DataModel holds the address, cart, scale and current
 * store, and MainShopActivity.mStoreType holds the type used on reloads. Network failures show a
 * snack whose click reloads, and a 400 response body may open an error dialog.
 */
package com.cyrimex.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.StoresLogoGridAdapter;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.Segment;
import com.cyrimex.android.model.SegmentStore;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.model.Store;
import com.cyrimex.android.model.StoreHomeSegment;
import com.cyrimex.android.model.StoreType;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.github.mrengineer13.snackbar.SnackBar;
import com.cyrimex.android.utils.FragmentUtils;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentStores extends FragmentContentBase {

    private static final int GRID_NUM_COLUMNS = 3;
    /**
     * This is computed once, when the class is first initialized, from DataModel.scale at that
     * moment. For example, a scale of 2.0 gives 152 px.
     */
    private static final int GRID_ITEM_HEIGHT = (int) (76.0F * DataModel.scale);

    private View mRootView;
    private LinearLayout mContainerLayout;
    private TextView mBottomText;
    private ProgressBar mProgressBar;
    /**
     * This is rewritten on every successful response and is true only when that response listed
     * zero stores.
     */
    private boolean noStoresFound = false;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // The view, views and first load are set up only once per instance; the listeners and
        // bottom text below are bound again on every call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_2_stores_main, container, false);
            mContainerLayout = (LinearLayout) mRootView.findViewById(R.id.containerLayout);
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.storesProgressBar);

            // initial load
            L.i(">>>>>> onCreateView loadStores");
            loadStores(MainShopActivity.mStoreType);
        }
        setListeners();

        // bottom text
        mBottomText = (TextView) mRootView.findViewById(R.id.locationBottomText);
        mBottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves on only with a non-empty cart, marking the cart tab complete before advancing. An
                // empty cart shows a snack error instead.
                if (DataModel.currentMultiCartCheckout.getnItems() > 0) {
                    mListener.setTabCompleted(MainShopActivity.TAB_CART, true);
                    mListener.goToNextTab();
                } else {
                    mListener.showSnackError(SnackErrorType.NO_PRODUCTS_SELECTED, "", true, null);
                }
            }
        });

        return mRootView;
    }

    private void setListeners() {
        Button buttonTryAnother = (Button) mRootView.findViewById(R.id.storesTryAnotherButton);
        buttonTryAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.goToPreviousTab();
            }
        });
    }

    public void setBottomText() {
        // An empty cart dims the text to 0.7 alpha. The text stays clickable, and its click
        // handler checks the count again.
        mBottomText.setAlpha(DataModel.currentMultiCartCheckout.getnItems() == 0 ? 0.7f : 1f);
    }

    public void setToolbarStores() {
        mListener.setToolbar(getString(R.string.toolbar_title_choose_store), "", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(">>>>>>> RRRRRRRRESSSSUSMMMMMEEEEEE FragmentStores ");

        // The selected store is cleared each time this list resumes, for example after popping
        // back from a store page.
        DataModel.currentStoreName = null;
        DataModel.currentStoreId = 0;
        setToolbarStores();

        setBottomText();

        // The toolbar and bottom text are updated before this check, even when the tab then
        // changes.
        if (DataModel.currentAddress == null) {
            // no address selected, go back to the previous tab
            mListener.goToPreviousTab();
        }
    }

    /**
     * This does nothing without an address. Otherwise it shows only the progress bar until a
     * callback arrives. The request sends the address id, DataModel.countryCode and the store
     * type's name; the other arguments are fixed as "0" or empty.
     */
    public void loadStores(StoreType storeType) {
        L.i(">>>>>>>>>> load stores");
        Address address = DataModel.currentAddress;
        if (address != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mContainerLayout.setVisibility(View.GONE);
            ((LinearLayout) mRootView.findViewById(R.id.storesNoStoresLayout)).setVisibility(View.GONE);

            ServerApi.getServerApi(mActivity).getStoresByCoords(new ServerApiResponse() {
                @Override
                public void onSuccess(String response) {

                }

                @Override
                public void onSuccess(JSONObject json) {
                    L.i(" getStoresByCoords >>> " + json.toString());
                    SegmentStore segmentStore = GsonUtils.getGson().fromJson(json.toString(), SegmentStore.class);
                    // Zero stores shows the no-stores layout instead of the grids.
                    noStoresFound = segmentStore.getStores().size() == 0;
                    mProgressBar.setVisibility(View.GONE);

                    if (noStoresFound) {
                        mContainerLayout.setVisibility(View.GONE);
                        ((LinearLayout) mRootView.findViewById(R.id.storesNoStoresLayout)).setVisibility(View.VISIBLE);
                    } else {
                        ((LinearLayout) mRootView.findViewById(R.id.storesNoStoresLayout)).setVisibility(View.GONE);
                        mContainerLayout.setVisibility(View.VISIBLE);
                        showSegmentStores(createStoreHome(segmentStore));
                    }
                }

                @Override
                public void onSuccess(JSONArray response) {
                }

                @Override
                public void onError(VolleyError error) {
                    L.i(" getStoresByCoords volley error " + error);
                    mProgressBar.setVisibility(View.GONE);
                    // Only these five error types get the network snack, whose click reruns
                    // loadStores; any other type shows no snack here.
                    if (error instanceof TimeoutError ||
                            error instanceof NoConnectionError ||
                            error instanceof ServerError ||
                            error instanceof NetworkError ||
                            error instanceof ParseError) {
                        mListener.showSnackError(SnackErrorType.NETWORK, "", true, snackbarGetStoresByCoordsListener);
                    }
                    // For a 400 response with a body, the body is decoded as UTF-8 and parsed into
                    // the model ServerError. A FORM_ERROR shows its generic message when present;
                    // any other class shows its dialog message when present. Parse failures, or a
                    // null error class, are caught and printed, so no dialog appears.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                String mBody = new String(error.networkResponse.data, "UTF-8");
                                L.i(" getStoresByCoords volley error " + mBody);
                                com.cyrimex.android.model.ServerError newError =
                                        GsonUtils.getGson().fromJson(mBody, com.cyrimex.android.model.ServerError.class);
                                if (newError.getErrorClass().contentEquals("FORM_ERROR")) {
                                    ErrorFormMsg jFormMsg = newError.getErrorFormMsg();
                                    String generic = jFormMsg.getGeneric();
                                    if (generic != null) {
                                        // The previous dialog is passed in and the returned one
                                        // stored back, so mErrorDialog always holds the latest.
                                        mErrorDialog =
                                                Utils.showErrorDialog(mActivity, mErrorDialog, generic);
                                    }
                                } else if (newError.getErrorDialogMsg() != null) {
                                    mErrorDialog =
                                            Utils.showErrorDialog(mActivity, mErrorDialog, newError.getErrorDialogMsg());
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, "0", "", "", "", String.valueOf(address.getId()), "", "", DataModel.countryCode, storeType.getStoreName());
        }
    }

    // inflate and show
    @SuppressLint("InflateParams")
    private void showSegmentStores(List<StoreHomeSegment> segmentList) {
        // Clearing first makes a reload replace the earlier segments instead of appending to them.
        mContainerLayout.removeAllViews();
        for (StoreHomeSegment shs : segmentList) {
            // With a null parent the attach flag has no effect; the view gets its parent through
            // addView at the end of the loop.
            View segmentsLayout = LayoutInflater.from(mActivity).inflate(R.layout.stores_segment_item_container, null, true);

            TextView tvCategory = (TextView) segmentsLayout.findViewById(R.id.storesSegmentText);
            tvCategory.setText(shs.getCategoryName().toUpperCase());
            tvCategory.setVisibility(View.VISIBLE);

            GridView gridView = (GridView) segmentsLayout.findViewById(R.id.storeSegmentGridView);
            StoresLogoGridAdapter adapter = new StoresLogoGridAdapter(mActivity, R.layout.stores_segment_grid_item);
            adapter.addAll(shs.getStores());
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(storesListener);

            // set gridview height taking in account number of items
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
            // The row count rounds up, so 7 stores in 3 columns give 3 rows.
            int numRows = (int) Math.ceil(((float) shs.getStores().size() / GRID_NUM_COLUMNS));
            // item height plus 10dp per row
            params.height = (GRID_ITEM_HEIGHT + (int) (10.0F * DataModel.scale)) * numRows;
            gridView.setLayoutParams(params);

            mContainerLayout.addView(segmentsLayout);
        }
    }

    /**
     * The ViewHolder tag on each grid item supplies the store id and name. Because the replace
     * goes on the back stack, a pop re-adds the list fragment, which returns its cached view.
     */
    AdapterView.OnItemClickListener storesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            StoresLogoGridAdapter.ViewHolder tag = (StoresLogoGridAdapter.ViewHolder) v.getTag();

            FragmentStoreHome storeHomeFragment = FragmentStoreHome.newInstance(String.valueOf(tag.id), tag.name, true);
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.root_frame, storeHomeFragment, Integer.toString(FragmentUtils.getFragmentCount(mActivity))).addToBackStack("StoreHome").commit();
            L.i("storesListener FragmentStores >> " + Integer.toString(FragmentUtils.getFragmentCount(mActivity)) + ", StoreHome");
        }
    };

    /**
     * Returns one group per segment that has stores, in the order of getSegments(). For example,
     * segments [A=1, B=2] and stores s1(2), s2(1), s3(2) give [A:{s2}, B:{s1,s3}]. Stores whose
     * segment id is not among the segments are grouped but never returned.
     */
    private List<StoreHomeSegment> createStoreHome(SegmentStore segmentStore) {
        List<StoreHomeSegment> myStoresList = new ArrayList<>();

        SparseArray<String> segmentMap = new SparseArray<>();
        // SparseArray consumes a bit less memory than HashMap
        for (Segment segment : segmentStore.getSegments()) {
            segmentMap.put(segment.getId(), segment.getName());
        }

        SparseArray<StoreHomeSegment> storeHomeMap = new SparseArray<>();
        for (Store store : segmentStore.getStores()) {
            StoreHomeSegment shs = storeHomeMap.get(store.getSegmentId());
            if (shs == null) {
                // The first store seen for a segment id creates its group. The name is looked up
                // by id and is null when the id is not among the segments.
                shs = new StoreHomeSegment();
                shs.setCategoryName(segmentMap.get(store.getSegmentId())); // segmentName by id
                shs.addStore(store);
                storeHomeMap.put(store.getSegmentId(), shs);
            } else {
                shs.getStores().add(store);
            }
        }

        // list ordered as the segments of segmentStore
        for (Segment segment : segmentStore.getSegments()) {
            // Any exception here is swallowed, so that segment is simply left out.
            try {
                StoreHomeSegment shs = storeHomeMap.get(segment.getId());
                if (shs != null) {
                    myStoresList.add(shs);
                }
            } catch (Exception e) {

            }
        }
        return myStoresList;
    }

    /**
     * The retry reads the static store type at click time, which may differ from the type of the
     * failed request.
     */
    SnackBar.OnMessageClickListener snackbarGetStoresByCoordsListener = new SnackBar.OnMessageClickListener() {
        @Override
        public void onMessageClick(Parcelable token) {
            loadStores(MainShopActivity.mStoreType);
        }
    };
}

/*
 * Shows the order history as a paged list that fetches more pages as the user scrolls.
 * onCreateView builds the list, registers the fragment as the list's endless listener and requests
 * page 1. Each getOrderList response appends its orders to the list and records whether another
 * page exists in noMoreData. When the list asks for more through loadData, that flag decides
 * between requesting the next page and removing the loading footer. A tapped order with a positive
 * id opens its detail screen.
 */
package com.cyrimex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.cyrimex.android.AppCompatBase;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.OrderListAdapter;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.OrderListHistory;
import com.cyrimex.android.model.OrderListItem;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.ui.OrderEndlessListView;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentOrdersList extends FragmentContentBase implements OrderEndlessListView.EndlessListener {
    private View mRootView;
    private ProgressBar mProgressBar;
    private OrderListAdapter mAdapter;
    private OrderEndlessListView mListView;

    /**
     * Page number of the most recent request, set before the response arrives; loadData adds one
     * to it to pick the next page.
     */
    private int mPage;
    /**
     * Set to true once a response carries no next link, and read by loadData to stop paging.
     */
    private boolean noMoreData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_order_history_list, container, false);

        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.orderHistoryProgressBar);
        mListView = (OrderEndlessListView) mRootView.findViewById(R.id.orderHistoryListView);
        mAdapter = new OrderListAdapter(mActivity, R.layout.order_history_item);
        mListView.setLoadingView(R.layout.loading_layout);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                OrderListItem item = mAdapter.getItem(position);
                // Only items with a positive id open the detail screen; taps on other rows do
                // nothing.
                if (item.getId() > 0) {
                    mActivity.loadContentFragment(2, AppCompatBase.TAG_ORDER_HISTORY_DETAIL, item.getId(), item.getKind());
                }
            }
        });
        mListView.setListener(this);
        // Reset on every view creation so a rebuilt view starts paging again from page 1.
        noMoreData = false;
        getOrderList(1);

        return mRootView;
    }

    public void getOrderList(int page) {
        mPage = page;
        // Shown for each page request and hidden again in both the success and error callbacks.
        mProgressBar.setVisibility(View.VISIBLE);
        ServerApi.getServerApi(mActivity).getOrderList(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject jObject) {
                L.i(" getOrderList >>> " + jObject.toString());

                mProgressBar.setVisibility(View.INVISIBLE);

                OrderListHistory history = GsonUtils.getGson().fromJson(jObject.toString(), OrderListHistory.class);
                if (history != null) {
                    // The new orders are added to the end of the existing rows rather than
                    // replacing them.
                    mListView.addNewData(history.getOrders());
                    // For example, a page-3 response with a next link leaves the flag false, so
                    // the next loadData asks for page 4.
                    noMoreData = history.getNext() == null;
                }
            }

            @Override
            public void onSuccess(JSONArray jArray) {
            }

            @Override
            public void onError(VolleyError error) {
                L.i(" getOrderList volley error " + error);
                mProgressBar.setVisibility(View.INVISIBLE);
                // Only an HTTP 400 response with a body is decoded; any other error is just logged
                // after hiding the progress bar.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
                    try {
                        String mBody = new String(error.networkResponse.data, "UTF-8");
                        L.i(" getOrderList volley error " + mBody);

                        ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                        // For FORM_ERROR, only a non-empty generic message is shown; for any other
                        // error class, the dialog message is shown if it is present.
                        if (newError.getErrorClass().contentEquals("FORM_ERROR")) {
                            ErrorFormMsg msg = newError.getErrorFormMsg();
                            String generic = msg.getGeneric();
                            if (!TextUtils.isEmpty(generic)) {
                                Utils.showSnackError(mActivity, SnackErrorType.FROM_SERVER, generic, true, null);
                            }
                        } else {
                            if (newError.getErrorDialogMsg() != null) {
                                Utils.showSnackError(mActivity, SnackErrorType.FROM_SERVER, newError.getErrorDialogMsg(), true, null);
                            }
                        }
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
            }
        }, page);
    }

    @Override
    public void loadData() {
        // While more pages exist, each call requests the page after the last one requested;
        // otherwise the footer is removed so the loading view disappears.
        if (!noMoreData) {
            ++mPage;
            getOrderList(mPage);
        } else {
            mListView.removeFooter();
        }
    }
}

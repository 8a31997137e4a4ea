/*
 * Shows the shop cart held in DataModel.currentMultiCartCheckout, either as a list with a footer
 * or as an empty-cart layout. Tapping a row opens a product dialog that reports changes back
 * through cartProductsListener. That listener refreshes the adapter, the visibility and the
 * activity's tabs. The bottom button goes forward, to login or the next tab, when the cart has
 * items, and back otherwise. showCartList finds its views by id on mRootView, so it must run after
 * the layout is inflated.
 */
package com.cyrimex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrimex.android.AppCompatBase;
import com.cyrimex.android.LoginActivity;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.CartAdapter;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.ui.RefreshProductsListener;

public class FragmentCart extends FragmentContentBase {

    /**
     * Null until onCreateView builds it; refreshCart checks for that.
     */
    public CartAdapter mAdapter;
    private View mRootView;
    private ListView mListView;

    public FragmentCart() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_3_cart_main, container, false);

        // Besides switching between the list and the empty layout, this updates the cart icon and,
        // with an empty cart, clears the later tabs' completed flags.
        showCartList();

        View footerView =  inflater.inflate(R.layout.footer_margin, null);
        mListView = (ListView) mRootView.findViewById(R.id.cartListView);
        mListView.addFooterView(footerView);
        // The adapter is built over the checkout's item list; every later refresh is only a
        // notifyDataSetChanged on this adapter.
        mAdapter = new CartAdapter(mActivity, DataModel.currentMultiCartCheckout.getMciList(),false);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CartAdapter.ViewHolder vh = (CartAdapter.ViewHolder) view.getTag();
                // The footer margin row carries no ViewHolder tag, so tapping it gives null here
                // and opens nothing.
                if (vh != null) {
                    // The item and combination ids pick the product; cartProductsListener lets the
                    // dialog reload the multi-cart or report quantity changes back to this
                    // fragment.
                    FragmentProductDialog frag = FragmentProductDialog.newInstance(vh.itemId, vh.combinationId, cartProductsListener, null);
                    frag.show(getChildFragmentManager(), "Product_View");
                }

            }
        });

        Button startShoppingButton = (Button) mRootView.findViewById(R.id.cartStartShoppingButton);
        startShoppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start-shopping button in the empty layout goes back to the previous tab.
                mListener.goToPreviousTab();
            }
        });

        TextView cartBottomText = (TextView) mRootView.findViewById(R.id.cartBottomText);
        cartBottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty cart the bottom button goes back instead of forward. With items,
                // users who aren't CLIENT or EMPLOYEE go to login under LOGIN_CODE.
                if (DataModel.currentMultiCartCheckout.hasItems()) {
                    if (DataModel.currentUser == null || (DataModel.currentUser.getProfile() != ProfileType.CLIENT && DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE)) {
                        Intent i = new Intent(mActivity, LoginActivity.class);
                        mActivity.startActivityForResult(i, AppCompatBase.LOGIN_CODE);
                    } else {
                        mListener.goToNextTab();
                    }
                } else {
                    mListener.goToPreviousTab();
                }
            }
        });

        return mRootView;

    }


    /**
     * Runs on each resume, so the address line follows DataModel.currentAddress, or shows "-" when
     * none is set. setSelected(true) is what lets a marquee-ellipsized TextView scroll.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DataModel.currentAddress != null) {
            ((TextView) mRootView.findViewById(R.id.storesAddressText)).setText(DataModel.currentAddress.getStreet());
            ((TextView) mRootView.findViewById(R.id.storesAddressText)).setSelected(true);
        } else {
            ((TextView) mRootView.findViewById(R.id.storesAddressText)).setText("-");
        }
    }

    /**
     * Shows the list, hidden only for an empty cart, and the empty-cart layout, shown only then.
     * With no items it also marks the cart, details and card-pay tabs not completed, so none of
     * the later steps stays marked done.
     */
    public void showCartList() {

        mListener.updateCartIcon();

        if (DataModel.currentMultiCartCheckout.hasItems()) {
            ((LinearLayout) mRootView.findViewById(R.id.storesTopLayout)).setVisibility(View.VISIBLE);
            ((ListView) mRootView.findViewById(R.id.cartListView)).setVisibility(View.VISIBLE);
            ((ScrollView) mRootView.findViewById(R.id.cartNoItemsLayout)).setVisibility(View.GONE);
        } else {
            ((LinearLayout) mRootView.findViewById(R.id.storesTopLayout)).setVisibility(View.GONE);
            ((ListView) mRootView.findViewById(R.id.cartListView)).setVisibility(View.GONE);
            ((ScrollView) mRootView.findViewById(R.id.cartNoItemsLayout)).setVisibility(View.VISIBLE);

            mListener.setTabCompleted(MainShopActivity.TAB_CARD_PAY, false);
            mListener.setTabCompleted(MainShopActivity.TAB_DETAILS, false);
            mListener.setTabCompleted(MainShopActivity.TAB_CART, false);
        }
    }

    /**
     * Does nothing before onCreateView has created the adapter; after that it redraws the rows and
     * reapplies the empty or non-empty state.
     */
    public void refreshCart() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            showCartList();
        }
    }

    /**
     * Relays product dialog events to this fragment and the activity. Both quantity callbacks
     * redraw the list and recolor tabs with TAB_CART current. Only the no-argument version also
     * refreshes the stores content and reloads the details tab. The ArrayAdapter argument is not
     * used.
     */
    RefreshProductsListener cartProductsListener = new RefreshProductsListener() {
        @Override
        public void reloadMulticart() {
            mListener.loadMultiCart();
        }

        @Override
        public void onUpdateProductQuantity() {
            mAdapter.notifyDataSetChanged();
            showCartList();
            mListener.colorTabs(MainShopActivity.TAB_CART);
            mListener.refreshStoresContent();
            mListener.reloadDetailsTab();
        }

        @Override
        public void onUpdateProductQuantity(ArrayAdapter<Product> arrayAdapter) {
            mAdapter.notifyDataSetChanged();
            showCartList();
            mListener.colorTabs(MainShopActivity.TAB_CART);
        }
    };
}

/*
 * Shows one past order, fetched by id, in either an "air" layout with pickup and delivery or a
 * shop layout that lists the cart lines with a header and footer. onCreate reads the id and kind
 * from the arguments, onCreateView builds the matching views, and it starts the request when the
 * id is positive. showOrderDetails fills the views and records the pickup and delivery addresses,
 * description and vehicle in fields. The bottom text's repeat action reads those fields. In air
 * mode it copies them into DataModel and opens MainAirActivity. In shop mode it asks the server to
 * duplicate the order and then opens MainShopActivity. showProgress swaps the progress bar with
 * the content while requests run.
 */
package com.cyrimex.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.MainAirActivity;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.CartAdapter;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.CreditCard;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.MulticartCheckout;
import com.cyrimex.android.model.OrderDetail;
import com.cyrimex.android.model.Route;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.model.VehicleType;
import com.cyrimex.android.model.Waypoint;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentOrderDetail extends FragmentContentBase {
	
	private View mRootView;
	/**
	 * In air mode this is the detail layout inside the root; in shop mode it is the footer added
	 * to the list. showOrderDetails writes order fields into it in both modes.
	 */
	private View mDetailView;
	private ProgressBar mProgressBar;
	private ListView mShopListView;
	/**
	 * The list header, inflated only in shop mode; it receives the code, item count, date and
	 * total.
	 */
	private View mTopView;
	private TextView mBottomText;
	private CartAdapter mAdapter;

	private int mOrderId;
	/**
	 * Chooses the layout, which views are filled and what the repeat action does.
	 */
	private boolean mIsAir = false;

	/**
	 * Filled only by showOrderDetails from route waypoints; in air mode the repeat action does
	 * nothing until both are set.
	 */
	private Address mCurrentAddressFrom = null;
	private Address mCurrentAddressTo = null;
	private String mCurrentWhat = "";
	/**
	 * Stays MOTO unless the route's vehicle is exactly "car".
	 */
	private VehicleType mCurrentVehicle = VehicleType.MOTO;
	
	/**
	 * Shows creation dates as two-digit day, two-digit month and four-digit year.
	 */
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
	
	
	/**
	 * The id and kind travel as fragment arguments so onCreate can read them back.
	 */
	public static FragmentOrderDetail newInstance(int orderId, String kind) {
		FragmentOrderDetail myFragment = new FragmentOrderDetail();
		
		Bundle args = new Bundle();
		args.putInt("order_id", orderId);
		args.putString("kind", kind);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * When creating, retrieve the order id and kind from the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Without arguments the id is 0, and onCreateView then skips loading.
		mOrderId = (getArguments() != null ? getArguments().getInt("order_id") : 0 );
		String kind = (getArguments() != null ? getArguments().getString("kind") : "");
		// Case-sensitive exact match: only "air" selects air mode.
		mIsAir = kind.contentEquals("air");
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (mIsAir) {
			mRootView = inflater.inflate(R.layout.fragment_order_history_air_detail, container, false);
			mDetailView = (LinearLayout) mRootView.findViewById(R.id.orderHistoryAirLayout);
		} else {
			mRootView = inflater.inflate(R.layout.fragment_order_history_shop_detail, container, false);
			mShopListView = (ListView) mRootView.findViewById(R.id.orderListView);

			// Inflated without a parent because the list adopts it as a header; the footer below
			// is handled the same way.
			mTopView = inflater.inflate(R.layout.include_order_details_header, null);
			mShopListView.addHeaderView(mTopView);

			mDetailView = inflater.inflate(R.layout.fragment_order_history_shop_footer, null); 
			mShopListView.addFooterView(mDetailView);
		}
		
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.orderHistoryProgressBar);
		// A missing or zero id means no request is made and the views keep their layout defaults.
		if (mOrderId > 0) {
			loadOrderDetails(mOrderId);
		}
		
		mBottomText = (TextView) mRootView.findViewById(R.id.orderHistoryBottomText);
		mBottomText.setOnClickListener(repeatListener);
		
		return mRootView;
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the content keeps its space while the bar shows. In air
	 * mode the toggled view is the detail layout, and in shop mode it is the whole list.
	 */
	private void showProgress(boolean show) {
		
		if (show) {
			mProgressBar.setVisibility(View.VISIBLE);
			if (mIsAir) {
				mDetailView.setVisibility(View.INVISIBLE);
			} else {
				mShopListView.setVisibility(View.INVISIBLE);
			}
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			if (mIsAir) {
				mDetailView.setVisibility(View.VISIBLE);
			} else {
				mShopListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	View.OnClickListener repeatListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			if (mIsAir) {
				
				// Both addresses are known only after a loaded route held a pickup and a delivery
				// waypoint.
				if (mCurrentAddressFrom != null && mCurrentAddressTo != null) {

					showProgress(true);
					loadModelAirDetails();
					
					Intent intent = new Intent(mActivity, MainAirActivity.class);
					startActivity(intent);

					showProgress(false);
				}
				
			} else {
				getOrderDuplicate();
			}
		}
	};
	
	
	/**
	 * Copies the values recorded by showOrderDetails into the shared DataModel fields, with the
	 * delivery address going to currentAddress.
	 */
	private void loadModelAirDetails() {

		DataModel.currentAddressFrom = mCurrentAddressFrom;
		DataModel.currentAddress = mCurrentAddressTo;
			
		DataModel.currentWhatVehicle = mCurrentVehicle;
		DataModel.currentWhatDescription = mCurrentWhat;
		
	}
	
	
	/**
	 * Sends the order id as a string. On success the reply is only logged, the delivery address
	 * becomes DataModel.currentAddress, and MainShopActivity opens with both the isFood and isShop
	 * extras set to false.
	 */
	private void getOrderDuplicate() {
		
		showProgress(true);
		ServerApi.getServerApi(mActivity).getOrderDuplicate(new ServerApiResponse() {
			
			@Override
			public void onSuccess(JSONObject json) {

				L.i(" getOrderDuplicate >>> " + json.toString());
				Intent intent = new Intent(mActivity, MainShopActivity.class);
				intent.putExtra("isFood", false);
				intent.putExtra("isShop", false);
				DataModel.currentAddress = mCurrentAddressTo;
				startActivity(intent);
				showProgress(false);
			}

			@Override
			public void onSuccess(String response) {
			}

			@Override
			public void onSuccess(JSONArray response) {
			}

			@Override
			public void onError(VolleyError error) {

				L.i(" getOrderDuplicate volley error " + error);

				showProgress(false);
				// The snackbar text includes the raw response body when a response exists, and
				// "null" otherwise.
				Utils.showSnackError(mActivity, SnackErrorType.FROM_SERVER, "order duplicate " + (error.networkResponse != null ? new String(error.networkResponse.data) : null), true, null);
				
			}

		}, String.valueOf(mOrderId));
		
	}	
	
	
	private void loadOrderDetails(int orderId) {

		showProgress(true);
		
		ServerApi.getServerApi(getActivity()).getOrderDetail(new ServerApiResponse() {
			
			@Override
			public void onSuccess(JSONObject json) {

				L.i(" getOrderDetail >>> " + json.toString());
				// The user may have left the detail before the reply came.
				if (!isAdded()) return;
				// Hiding the progress before filling in the data makes the content views visible
				// again.
				showProgress(false);

				OrderDetail orderDetail = GsonUtils.getGson().fromJson(json.toString(), OrderDetail.class);

				showOrderDetails(orderDetail);
				
				if (!mIsAir) {
					// The order's cart groups are turned into list rows. The adapter is created
					// in detail mode.
					MulticartCheckout mc = new MulticartCheckout();
					// Converts the order's cart groups into the row list the adapter shows; the
					// true flag creates the adapter in detail mode.
					mc.updateHistoryCartCheckout(orderDetail.getCartGroup());
						
					mAdapter = new CartAdapter(mActivity, mc.getMciList(), true);
					mShopListView.setAdapter(mAdapter);

				}
			}
			
			@Override
			public void onSuccess(String response) {
			}

			@Override
			public void onSuccess(JSONArray response) {
			}
			
			@Override
			public void onError(VolleyError error) {
				
				L.i(" getOrderDetail volley error");

				// On error only the progress bar is hidden; the content keeps the visibility that
				// showProgress(true) set, and no message is shown.
				mProgressBar.setVisibility(View.INVISIBLE);
				
			}
			
		}, orderId);
		
	}

	/**
	 * In shop mode the summary goes into the header and the no-stock action into the footer. In
	 * air mode everything goes into the detail layout, and the item count is blanked.
	 */
	private void showOrderDetails(OrderDetail orderDetail) {
		
		if (!mIsAir) {
			
			((TextView)mTopView.findViewById(R.id.orderDetailCodeText)).setText(orderDetail.getCode());
			((TextView)mTopView.findViewById(R.id.orderDetailNumText)).setText(getResources().getQuantityString(R.plurals.order_item_num_items,orderDetail.getNItems(),orderDetail.getNItems()));
			((TextView)mTopView.findViewById(R.id.orderDetailDateText)).setText(df.format(orderDetail.getCreatedAt()));
			((TextView)mTopView.findViewById(R.id.orderDetailTotalText)).setText(Utils.formatCurrency(orderDetail.getTotalPvp()));

			((TextView)mDetailView.findViewById(R.id.orderNostockText)).setText(getString(orderDetail.getNoStockAction().getResId()));
		} else {
			((TextView)mDetailView.findViewById(R.id.orderDetailCodeText)).setText(orderDetail.getCode());
			((TextView)mDetailView.findViewById(R.id.orderDetailNumText)).setText("");
			((TextView)mDetailView.findViewById(R.id.orderDetailDateText)).setText(df.format(orderDetail.getCreatedAt()));
			((TextView)mDetailView.findViewById(R.id.orderDetailTotalText)).setText(Utils.formatCurrency(orderDetail.getTotalPvp()));
		}
		
		Route route = orderDetail.getRoute();
		// Without a route, only the order's own address is shown as the destination.
		if (route == null) {
			((TextView)mDetailView.findViewById(R.id.orderAddressToText)).setText(orderDetail.getAddress().getStreet());
			((TextView)mDetailView.findViewById(R.id.orderAddressToFloorText)).setText(orderDetail.getAddress().getDoorDetails());
		} else {
			// Pickup waypoints are read only in air mode and delivery waypoints in both modes.
			// When several waypoints share a kind, the later one overwrites the earlier one's
			// views and fields.
			for (Waypoint wp : route.getWaypoints()) {
				
				if (mIsAir) {
					
					if (wp.getKind().contentEquals("pickup")) {
						// A failure while showing the pickup address is ignored, so the
						// description and vehicle are still filled.
						try {
							((TextView)mDetailView.findViewById(R.id.orderAddressFromText)).setText(wp.getAddress().getStreet());
							((TextView)mDetailView.findViewById(R.id.orderAddressFromFloorText)).setText(wp.getAddress().getDoorDetails());
						} catch (Exception e) {}
						
						((TextView)mDetailView.findViewById(R.id.orderWhatText)).setText(wp.getDescription());
						
						// Only "car" swaps in the car icon and CAR; any other value keeps MOTO.
						if (orderDetail.getRoute().getVehicle().contentEquals("car")) {
							((TextView)mDetailView.findViewById(R.id.orderWhatText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car, 0, 0, 0);
							mCurrentVehicle = VehicleType.CAR;
						}
						
						mCurrentWhat = wp.getDescription();
						mCurrentAddressFrom = wp.getAddress();
					}
				}
					
				if (wp.getKind().contentEquals("delivery")) {
					((TextView)mDetailView.findViewById(R.id.orderAddressToText)).setText(wp.getAddress().getStreet());
					((TextView)mDetailView.findViewById(R.id.orderAddressToFloorText)).setText(wp.getAddress().getDoorDetails());
					
					if (mIsAir) {
						((TextView)mDetailView.findViewById(R.id.orderWhenText)).setText(Utils.formatDeliverySlotString(mActivity, wp.getTimeSlot(), true, false));
					}
					mCurrentAddressTo = wp.getAddress();
				}
				
			}
		}
		((TextView)mDetailView.findViewById(R.id.orderPhoneText)).setText(orderDetail.getPhone());
		((TextView)mDetailView.findViewById(R.id.orderCommentsText)).setText(orderDetail.getComment());
		
		CreditCard card = orderDetail.getCreditCard();
		if (card != null) {
			TextView cardText = ((TextView)mDetailView.findViewById(R.id.orderCardText));
			// Masks the number as three groups of four dots followed by the card's last four
			// digits.
			cardText.setText(" \u00b7 \u00b7 \u00b7 \u00b7   \u00b7 \u00b7 \u00b7 \u00b7   \u00b7 \u00b7 \u00b7 \u00b7   " + card.getLastFour());

			// MASTERCARD gets its own icon, and every other brand gets the VISA icon.
			switch(card.getBrand()) {
				case VISA: 
					cardText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_credit_card, 0, R.drawable.ic_form_visa, 0);
					break;
				case MASTERCARD: 
					cardText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_credit_card, 0, R.drawable.ic_form_mastercard, 0);
					break;
				default:
					cardText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_credit_card, 0, R.drawable.ic_form_visa, 0);
					break;
			}
			
		}
		
		setOrderBallsValues(orderDetail);
	}
	
	/**
	 * Payment bubbles 2 to 4 show discounts, tip and service in both modes. Shop mode also fills
	 * bubble 1 with the products total, while air mode hides the parent of bubble 1. Each mode
	 * sets its own repeat label on the bottom text.
	 */
	public void setOrderBallsValues(OrderDetail orderDetail) {
		
		if (mIsAir) {
		
			((TextView) mRootView.findViewById(R.id.paymentBallText4)).setText(Utils.formatCurrency(orderDetail.getDiscountsPvp()));
			
			((TextView) mRootView.findViewById(R.id.paymentBallText3)).setText(Utils.formatCurrency(orderDetail.getTip()));
			
			((TextView) mRootView.findViewById(R.id.paymentBallText2)).setText(Utils.formatCurrency(orderDetail.getServicePvp()));
			
			View firstBallLayout = (View) ((TextView) mRootView.findViewById(R.id.paymentBallText1)).getParent();
				firstBallLayout.setVisibility(View.GONE);
				mBottomText.setText(getString(R.string.order_details_repeat_air));
				
		} else {
			
			((TextView) mRootView.findViewById(R.id.paymentBallText4)).setText(Utils.formatCurrency(orderDetail.getDiscountsPvp()));
			
			((TextView) mRootView.findViewById(R.id.paymentBallText3)).setText(Utils.formatCurrency(orderDetail.getTip()));
			
			((TextView) mRootView.findViewById(R.id.paymentBallText2)).setText(Utils.formatCurrency(orderDetail.getServicePvp()));
			
			((TextView) mRootView.findViewById(R.id.paymentBallText1)).setText(Utils.formatCurrency(orderDetail.getProductsPvp()));
			
			mBottomText.setText(getString(R.string.order_details_repeat_shop));
		}
	}


}

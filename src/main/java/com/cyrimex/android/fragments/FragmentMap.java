/*
 * Lets the user pick a delivery address on a map. Each time MapStateListener reports the map
 * released, the camera center is reverse geocoded through FetchAddressIntentService. The reply
 * arrives on AddressResultReceiver, which fills mCurrentAddress and, in normal mode, asks the
 * server how many stores serve that point. In normal mode the count in mNumStores decides whether
 * the continue action saves the address, posting it to the server first when its id is 0, and
 * moves to the next tab. When newInstance gets isFrom or isTo, the chosen address instead goes to
 * the listener given there, the parent dialog is dismissed and no stores are counted. An address
 * box slides up over the map to show a saved-routes list or a debounced autocomplete search; a
 * GoogleApiClient, connected from onStart to onStop, supplies the last known location for
 * centering.
 */
package com.cyrimex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.MyApp;
import com.cyrimex.android.R;
import com.cyrimex.android.RefreshAddressListener;
import com.cyrimex.android.location.FetchAddressIntentService;
import com.cyrimex.android.location.LocationConstants;
import com.cyrimex.android.location.MapStateListener;
import com.cyrimex.android.location.TouchableMapFragment;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.MarkersList;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.model.StoreType;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself to both address dialogs in onCreateView, and implements RefreshAddressListener,
 * whose setCurrentAddress moves the camera and reloads the store count.
 */
public class FragmentMap extends FragmentContentBase
		implements RefreshAddressListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Set either by getMap in initializeMap or by onMapReady; setCurrentAddress and
	 * loadStoresPreview call it directly, so one of those must have run first.
	 */
	private GoogleMap googleMap;

	// Ubicacion Multiple
	private boolean animatePin = false;
	/**
	 * True from the end of the slide-up animation until the end of the slide-down one; the click
	 * handlers, onBack and setCurrentAddress read it to close the box instead of acting.
	 */
	private boolean isAddressBoxUp = false;
	/**
	 * Pixels between the address box's lower resting place and the top, set by the layout listener
	 * in onCreateView and used both as the slide offset and as the lower top margin.
	 */
	private int mAddressDistanceUp;
	/**
	 * Two-layer crossfade between the center-on-location icon and the close icon; startTransition
	 * shows close as the box rises and reverseTransition brings the center icon back.
	 */
	private TransitionDrawable tdCenterCloseImage = null;

	// Google Location
	protected GoogleApiClient mGoogleApiClient;
	/**
	 * Static, like the three fields after it, so newInstance can set them before the fragment
	 * exists; a later newInstance call overwrites them for every instance.
	 */
	private static Address mAirAddress = null;
	/**
	 * mIsFrom and mIsTo select the dialog modes: when either is set, the chosen address goes to
	 * mListenerAddress instead of the next shop tab, and no stores are counted.
	 */
	private static boolean mIsFrom = false;
	private static boolean mIsTo = false;
	/**
	 * Receives the picked address in the from/to modes; it is read only in those modes.
	 */
	private static RefreshAddressListener mListenerAddress;
	/**
	 * Only picks the label setNumStores shows when stores are found.
	 */
	private boolean isFromOrder = false;

	// my Location
	private Location mLastLocation;
	/**
	 * Built in onCreateView with a main-thread Handler, so replies from the geocoding service are
	 * delivered where views can be changed.
	 */
	private AddressResultReceiver mResultReceiver;
	/**
	 * Camera target at the last map release, the point sent for reverse geocoding.
	 */
	private LatLng mCurrentLatLng;

	/**
	 * Both dialogs are created once per view and swapped into expandableContainerLayout by
	 * setAutoCompleteToolbar and addressSlideToAbove.
	 */
	private FragmentAddressListDialog mAddressListFragment;
	private FragmentAddressAutocompleteDialog mAutoCompleteFragment;

	// views
	private CardView mAddressView;
	private TextView mAddressText;
	private TextView mBottomText;
	private RelativeLayout mAddressLayout;
	private ExpandableRelativeLayout mExpandLayout;
	private EditText mAutocompleteView;
	private ImageView mRoutesListImage;
	private TouchableMapFragment mMapFragment;
	private Animation animPinUp;
	private Animation animPinDown;
	private ImageView mCyrimexPin;

	// rootView
	private View mRootView;

	// Data
	private Address mCurrentAddress;
	/**
	 * Street of DataModel.currentAddress when the view was built in normal mode; later streets are
	 * compared with it to report setAddressHasChanged. It stays null in the from/to modes or when
	 * no address was stored.
	 */
	private String mAddressStreetOriginal;
	/**
	 * Latest text of the search box, read when the debounced search runs.
	 */
	private String mSearchTerm;
	/**
	 * Main-thread handler holding the pending startSearchGeocode post between keystrokes.
	 */
	private Handler myHandler;
	/**
	 * Stores found for the current address; zero makes onClickContinueSeeStores show a no-stores
	 * error instead of continuing.
	 */
	private int mNumStores = 0;

	/**
	 * Returns a fragment with no arguments bundle; the inputs live in static fields, so they are
	 * not part of any saved state and are shared by all FragmentMap instances.
	 */
	public static FragmentMap newInstance(final Address address, final boolean isFrom, final boolean isTo, final RefreshAddressListener listener) {
		 FragmentMap myFragment = new FragmentMap();
		 mAirAddress = address;
		 mIsFrom = isFrom;
		 mIsTo = isTo;
		 mListenerAddress = listener;
		 return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Building the client here lets onStart find it non-null and connect it.
		createGoogleApi();
		// Layer 0 is the center icon and layer 1 the close icon; with crossfade on, the first
		// fades out while the second fades in, instead of drawing on top of it.
		tdCenterCloseImage = new TransitionDrawable(new Drawable[] { ContextCompat.getDrawable(mActivity, R.drawable.ic_center_mylocation),
				ContextCompat.getDrawable(mActivity, R.drawable.ic_system_close_orange)});
		tdCenterCloseImage.setCrossFadeEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a root kept from an earlier onCreateView is detached
		// first.
		if (mRootView != null) {
			ViewGroup parent = (ViewGroup) mRootView.getParent();
			if (parent != null)
				parent.removeView(mRootView);
		}
		// If inflating again throws InflateException, mRootView still holds the earlier view
		// detached above, and that view is reused.
		try {
			mRootView = inflater.inflate(R.layout.fragment_1_map_main, container, false);
		} catch (InflateException e) {
			L.i("Map Inflating exception ");
		}

		// new Handler() binds to this thread's looper, the main thread here, so onReceiveResult
		// runs where it may change views.
		mResultReceiver = new AddressResultReceiver(new Handler());

		mMapFragment = (TouchableMapFragment) getChildFragmentManager().findFragmentById(R.id.deliveryMap);
		// Runs on every global layout of the map view, so the slide distance follows size changes.
		mMapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener outlives the map view, which the pager drops while other tabs show.
				if (mMapFragment.getView() == null) return;
				int mapHeight = mMapFragment.getView().getHeight();
				// For example, a 1000-px map, with 122 dp converted to 244 px, gives a distance of
				// 756 px.
				int bottom = Utils.dpToPx(mActivity, 122);
				// Distance the address box travels when sliding up; recomputed on every layout
				// pass.
				mAddressDistanceUp = mapHeight - bottom;
			}
		});
		try {
			// initializeMap may already yield a map; getMapAsync still calls onMapReady, which
			// keeps that map and applies the UI settings.
			initializeMap();
			mMapFragment.getMapAsync(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These views are looked up before the mode block below because setCurrentAddress writes
		// to mAddressText and mBottomText.
		mAddressView = (CardView) mRootView.findViewById(R.id.locationCardView);
		mExpandLayout = (ExpandableRelativeLayout) mRootView.findViewById(R.id.expandableLayout);

		mAddressText = (TextView) mRootView.findViewById(R.id.locationAddressText);
		mAddressLayout = (RelativeLayout) mRootView.findViewById(R.id.locationAddressLayout);
		// Tapping the address toggles the box; going up this way opens the autocomplete search.
		mAddressLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if (isAddressBoxUp) addressSlideToBelow();
			else addressSlideToAbove(false);
		}});

		mBottomText = (TextView) mRootView.findViewById(R.id.locationBottomText);
		mBottomText.setOnClickListener(continueBottomClick);

		// From/to mode shows the address passed to newInstance; with mIsFrom or mIsTo set,
		// setCurrentAddress skips the store lookup.
		if (mIsFrom || mIsTo) {
			animatePin = false;
			mBottomText.setText(R.string.bottom_text_map);
			if (mAirAddress != null) {
				setCurrentAddress(mAirAddress);
			}
		}
		else if (DataModel.currentAddress != null) {
			// animatePin false lets setCurrentAddress load the store count, and makes the first
			// map release after the camera move skip the pin drop.
			animatePin = false;
			mAddressStreetOriginal = DataModel.currentAddress.getStreet();
			setCurrentAddress(DataModel.currentAddress);
			L.i("mAddressStreetOriginal ------>>>>> " + mAddressStreetOriginal);
		}

		// Needs mMapFragment; it calls initializeMap itself.
		setMapStateListener();
		myHandler = new Handler();

		mAutocompleteView = (EditText) mRootView.findViewById(R.id.autocompleteText);
		mAutocompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence userText, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable term) {
				mSearchTerm = term.toString();
				// Each edit cancels the pending search and reposts it, so a search starts only
				// after a 600 ms pause: typing three letters quickly gives one search for all
				// three.
				myHandler.removeCallbacks(startSearchGeocode);
				myHandler.postDelayed(startSearchGeocode, 600);
            }
		});
		// Tapping the search box while routes show switches back to autocomplete.
		mAutocompleteView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			setAutoCompleteToolbar(false);
		}});
		mRoutesListImage = (ImageView) mRootView.findViewById(R.id.locationRoutesImage);
		// With the box up this swaps to the routes list; with it down it slides the box up
		// straight into routes.
		mRoutesListImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			if (isAddressBoxUp) setAutoCompleteToolbar(true);
			else {
				addressSlideToAbove(true);
				mRoutesListImage.setImageResource(R.drawable.ic_saved_routes_on);
			}
		}});

		mCyrimexPin = (ImageView) mRootView.findViewById(R.id.locationPinImage);
		// The pin acts as a second continue button.
		mCyrimexPin.setOnClickListener(continueBottomClick);

		mAddressListFragment = new FragmentAddressListDialog();
		// 0 stands for no saved address in the list dialog.
		int idcurrent = (mCurrentAddress != null) ? mCurrentAddress.getId() : 0;
		mAddressListFragment.initialize(this, idcurrent);
		mAutoCompleteFragment = new FragmentAddressAutocompleteDialog();
		// The autocomplete is scoped to a province: the current address's, else the stored one's,
		// else the empty string.
		if (mCurrentAddress != null) {
			mAutoCompleteFragment.initialize(this, mCurrentAddress.getProvince(), mAutocompleteView);
		}
		else {
			String province = (DataModel.currentAddress != null) ? DataModel.currentAddress.getProvince() : "";
			mAutoCompleteFragment.initialize(this, province, mAutocompleteView);
		}

		ImageView centerCloseImage = (ImageView) mRootView.findViewById(R.id.locationCenterImage);
		centerCloseImage.setImageDrawable(tdCenterCloseImage);
		centerCloseImage.setOnClickListener(centerCloseClick);

		// Loaded once per view; the MapStateListener callbacks play them on the pin.
		animPinUp = AnimationUtils.loadAnimation(mActivity, R.anim.pin_up);
		animPinDown = AnimationUtils.loadAnimation(mActivity, R.anim.pin_down);
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills the shared address from preferences only when none is held in memory.
		if (DataModel.currentAddress == null)
		DataModel.currentAddress= new PreferencesEditor(mActivity).getCurrentAddress();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The connection attempt ends in onConnected or onConnectionFailed.
		if (mGoogleApiClient != null) mGoogleApiClient.connect();
	}

	@Override
	public void onStop() {
		// Paired with the connect in onStart, so the client stays connected only while the
		// fragment is started.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	/**
	 * Shows the saved routes list (isRoute) or the autocomplete search below the address box.
	 */
	private void setAutoCompleteToolbar(boolean isRoute) {
		if (isRoute) {
			mRoutesListImage.setImageResource(R.drawable.ic_saved_routes_on);
			getChildFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
				.replace(R.id.expandableContainerLayout, mAddressListFragment).commit();
			// Gray marks the search text as inactive while the list shows, and the keyboard is
			// hidden since nothing is typed there.
			mAutocompleteView.setTextColor(getResources().getColor(R.color.text_hint_gray));
			mAutocompleteView.clearFocus();
			mRoutesListImage.requestFocus();
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(), 0);
		}
		else {
			mRoutesListImage.setImageResource(R.drawable.ic_saved_routes);
			mRoutesListImage.clearFocus();
			mAutocompleteView.requestFocus();
			getChildFragmentManager().beginTransaction()
					.replace(R.id.expandableContainerLayout, mAutoCompleteFragment).commit();
			mAutocompleteView.setTextColor(getResources().getColor(R.color.text_edit_gray));
		}
	}

	@Override
	public void setCurrentAddressVoid() {
		// Marks the address as unsaved, so the next continue posts it through addAddress;
		// mCurrentAddress must not be null here.
		mCurrentAddress.setId(0);
	}

	@Override
	public void setCurrentAddressFrom(Address address) {
	}

	@Override
	public void setCurrentAddress(Address address) {
		mCurrentAddress = address;
		mAddressText.setText(mCurrentAddress.getStreet());
		mAddressText.setSelected(true);
		// In normal mode with an original street, reports whether the new street differs: original
		// "Calle A, 1" and new "Calle A, 3" give true.
		if (!mIsTo && !mIsFrom && mAddressStreetOriginal != null)
			mListener.setAddressHasChanged(!mAddressStreetOriginal.contentEquals(mCurrentAddress.getStreet()));

		// An exact 0 on either axis is treated as no position and the camera stays; otherwise it
		// flies to zoom 15 over 1 s.
		if (address.getGpsLat() != 0f && address.getGpsLon() != 0f) {
			LatLng loc = new LatLng(mCurrentAddress.getGpsLat(), mCurrentAddress.getGpsLon());
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15), 1000, null);
		}
		// Counts stores only in normal mode and only while animatePin is false, as set by the
		// callers in onCreateView and by centerMapOnMyLocationClick.
		if (!animatePin && !mIsFrom && !mIsTo) {
			loadStoresPreview(MainShopActivity.mStoreType);
			showLoadingStores();
		}

		// Picking an address while the box is up also closes it.
		if (isAddressBoxUp) addressSlideToBelow();
	}
	/**
	 * Returns true only when an address exists and has no postal code; returns false when there is
	 * no address.
	 */
	public boolean checkCurrentAddress() {
		if (mCurrentAddress == null) return false;
		return TextUtils.isEmpty(mCurrentAddress.getPostalCode());
	}

	public void onClickContinueSeeStores() {
		// Without a logged-in user, the shared address is reloaded from preferences.
		if (DataModel.currentUser == null) DataModel.currentAddress = new PreferencesEditor(mActivity).getCurrentAddress();
		// Three outcomes: no stores gives an error, an unsaved address (null or id 0) goes to the
		// server first, and a saved one is stored before the next tab opens.
		if (mNumStores == 0) mListener.showSnackError(SnackErrorType.NO_STORES, "", true, null);
		else if (mCurrentAddress == null || mCurrentAddress.getId() == 0) {
			L.i(" non stored address on list >> so add it");
			// addAddress returns at once without a current address or user, so this path can end
			// with nothing shown.
			addAddress();
		}
		else {
			L.i(" existing address " + mCurrentAddress.getId());
			saveAddressToModel(mCurrentAddress);
			mListener.goToNextTab();
		}
	}

	/**
	 * Keeps memory and preferences in step; onResume and onClickContinueSeeStores read the
	 * preferences copy back.
	 */
	private void saveAddressToModel(Address address) {
		DataModel.currentAddress = address;
		new PreferencesEditor(mActivity).saveCurrentAddress(address);
	}

	public void addAddress() {
		// Both guards return silently.
		if (mCurrentAddress == null) return;
		if (DataModel.currentUser == null) return;

		// The server call needs a postal code, and reverse geocoding can leave it null when the
		// result has none.
		if (TextUtils.isEmpty(mCurrentAddress.getPostalCode())) {
			mListener.showSnackError(SnackErrorType.FROM_SERVER, getString(R.string.snackbar_error_no_specific_address), true, null);
		}
		else {
			ServerApi.getServerApi(mActivity).addAddress(new ServerApiResponse() {
				@Override
				public void onError(VolleyError volleyError) {
					L.i(" addAddress volley error");
					// Only a 400 reply with a body is parsed into ServerError for a message; other
					// failures just mark the tab incomplete.
					String mBody = "";
					if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 400) {
						if (volleyError.networkResponse.data != null) {
							try {
								mBody = new String(volleyError.networkResponse.data,"UTF-8");
								L.i(" addAddress volley error " + mBody);
								ServerError error = GsonUtils.getGson().fromJson(mBody, ServerError.class);
								if (error.getErrorDescription() != null) {
									mListener.showSnackError(SnackErrorType.FROM_SERVER, error.getErrorDescription(), true, null);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Runs for every error, whether or not a message was shown.
					mListener.setTabCompleted(MainShopActivity.TAB_MAP, false);
				}

				@Override
				public void onSuccess(JSONObject response) {
					L.i(" addAddress >>> " + response.toString());
					// The reply is parsed as an Address and used in place of mCurrentAddress.
					Address address = GsonUtils.getGson().fromJson(response.toString(), Address.class);

					if (address!=null) {
						if (mIsFrom) {
							mListenerAddress.setCurrentAddressFrom(address);
							DataModel.currentAddressFrom = address;
							// When present, the parent must be a FragmentLocationDialog or the
							// cast throws; dismissing it closes the picker.
							if (getParentFragment() != null) ((FragmentLocationDialog)getParentFragment()).dismiss();
						}
						else if (mIsTo) {
							mListenerAddress.setCurrentAddress(address);
							saveAddressToModel(address);
							if (getParentFragment() != null) ((FragmentLocationDialog)getParentFragment()).dismiss();
						}
						else {
							// Adds to the user's list only when the id is new, so a repeated post
							// does not duplicate it.
							if (! DataModel.currentUser.containsAddress(address.getId())) {
								DataModel.currentUser.addAddress(address);
							}
							saveAddressToModel(address);
							mListener.setTabCompleted(MainShopActivity.TAB_MAP, true);
							mListener.goToNextTab();
						}
					}
					else {
						// A body that parses to null gets the not-found error.
						mListener.showSnackError(SnackErrorType.FROM_SERVER,
								getString(R.string.error_address_not_found), true, null);
					}
				}

				@Override
				public void onSuccess(JSONArray response) {	}

				@Override
				public void onSuccess(String response) { }

			}
			, "", mCurrentAddress.getStreet()
			, "",
			"", mCurrentAddress.getPostalCode()
			, mCurrentAddress.getCity()
			, String.valueOf(mCurrentAddress.getGpsLat())
			, String.valueOf(mCurrentAddress.getGpsLon()), "", "", DataModel.countryCode);
		}
	}

	private void createGoogleApi() {
		L.d("mGoogleApiClient = " + mGoogleApiClient);
		// Built once per instance; a later onCreate on the same instance reuses it.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(Places.GEO_DATA_API)
	        .addApi(LocationServices.API)
	        .build();
		}
	}

	/**
	 * Event Listeners
	 * 
	 */
	View.OnClickListener continueBottomClick = new View.OnClickListener() {
		public void onClick(View v) {
			// For an already saved address, the from/to flow mirrors addAddress's success branch
			// and hands the address over without a server call.
			if (mIsFrom || mIsTo) {
				if (mCurrentAddress == null || mCurrentAddress.getId() == 0) {
					L.i(" non stored address on list >> so add it");
					addAddress();
				}
				else {
					L.i(" existing address " + mCurrentAddress.getId());
					if (mIsFrom) {
						mListenerAddress.setCurrentAddressFrom(mCurrentAddress);
						DataModel.currentAddressFrom = mCurrentAddress;
						if (getParentFragment() != null) ((FragmentLocationDialog)getParentFragment()).dismiss();
					}
					else if (mIsTo) {
						mListenerAddress.setCurrentAddress(mCurrentAddress);
						saveAddressToModel(mCurrentAddress);
						if (getParentFragment() != null) ((FragmentLocationDialog)getParentFragment()).dismiss();
					}
				}
			}
			else onClickContinueSeeStores();
		}
	};
	
	/**
	 * The same image is the center-on-me button while the box is down and a close button while it
	 * is up, matching tdCenterCloseImage.
	 */
	View.OnClickListener centerCloseClick = new View.OnClickListener() { 
		public void onClick(View v) {
			if (isAddressBoxUp) addressSlideToBelow();
			else centerMapOnMyLocationClick(v);
	}};

	public void centerMapOnMyLocationClick(View v) {
		// Ignored until onConnected has found a last location.
		if (mLastLocation != null) {
			// Clearing animatePin makes the next map release skip the pin drop and arm it again.
			animatePin = false;
			centerMapOnMyLocation(v);
		}
	}

	/**
	 * Keeps the current zoom when called from a view click, otherwise zooms to street level.
	 */
	public void centerMapOnMyLocation(View v) {
		float zoomLevel = 15f;
		// A click keeps the user's zoom; onConnected passes null and gets 15.
		if (v != null) zoomLevel = googleMap.getCameraPosition().zoom;
		
        LatLng myLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, zoomLevel), 1000, null);
        // Reverse geocodes the device position; the reply updates mCurrentAddress through
        // AddressResultReceiver.
        startFetchIntentService(mLastLocation);
    }

	/**
	 * function to load map.
	 * If map is not created it will create it for you
	 */
	private void initializeMap() {
		// getMap can return null before the map is ready; onMapReady then supplies it.
		if (googleMap == null) {
			googleMap = mMapFragment.getMap();
			if (googleMap == null) {
				Toast.makeText(mActivity, "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// =============================================================================
	// ________________________ Preview search NearBy _______________________________
	// ==============================================================================
	private void setMapStateListener() {
		initializeMap();
		// The listener object is not kept; MapStateListener is given the map and fragment and
		// calls these methods.
		new MapStateListener(googleMap, mMapFragment, mActivity) {

			@Override
			public void onMapTouched() {
				L.i("MAP >> touched");
			}

			@Override
			public void onMapReleased() {
				L.i("MAP >> released " + animatePin);
				// The camera target is the point sent for geocoding.
				mCurrentLatLng = googleMap.getCameraPosition().target;

				Location location = new Location("MapCenter");
				location.setLatitude(mCurrentLatLng.latitude);
				location.setLongitude(mCurrentLatLng.longitude);

				// Cleared so continue cannot act on the previous address until the new reply
				// arrives.
				mCurrentAddress = null;
				mAddressText.setText(R.string.map_delivery_searching);
				showLoadingStores();
				startFetchIntentService(location);

				// The first release after animatePin was cleared skips the drop and arms it; later
				// releases drop the pin that onMapUnsettled raised.
				if (animatePin) mCyrimexPin.startAnimation(animPinDown);
				else animatePin = true;
			}

			@Override
			public void onMapUnsettled() {
				L.i("MAP >> unsettled " + animatePin);
				// Lifts the pin when the map starts moving, if armed.
				if (animatePin) mCyrimexPin.startAnimation(animPinUp);
			}

			@Override
			public void onMapSettled() {
				L.i("MAP >> SSSSettled");
				// Settling arms the pin animation for the next drag.
				animatePin = true;
			}
		};
	}

	Runnable startSearchGeocode = new Runnable() {
		@Override
		public void run() {
			L.i("SEARCH:: startSearchGeocode " + mSearchTerm);
			// Runs on myHandler 600 ms after the last edit, with the text saved in mSearchTerm.
			if (mAutoCompleteFragment != null) mAutoCompleteFragment.textChangedGeocode(mSearchTerm);
		}
	};

	/**
	 * Starts the reverse geocoding of the given location.
	 */
	protected void startFetchIntentService(Location location) {
		// The receiver and location travel in the intent extras; the reply comes back on
		// mResultReceiver, which reads keys with the same prefix.
		Intent intent = new Intent(mActivity, FetchAddressIntentService.class);
		intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);
		intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", location);
		mActivity.startService(intent);
	}

	@SuppressWarnings("deprecation")
	public class AddressResultReceiver extends ResultReceiver {
		public AddressResultReceiver(Handler handler) {
	       super(handler);
	   }

	   @Override
	   protected void onReceiveResult(int resultCode, Bundle resultData) {
		   // Display the address string or an error message sent from the intent service.
	       String errorMessage = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_ERROR_KEY");
	       // An empty message means the service's server lookup still answers; any other error
	       // carries no address and ends below as an invalid one.
	       if (errorMessage != null && errorMessage.isEmpty()) {
	    	   L.i("onReceiveResultAddress: error > " + errorMessage);
	       }
	       else {
		       android.location.Address mAddressOutput = resultData.getParcelable("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
		       // A result without a thoroughfare counts as no address, so only street-level
		       // results are taken.
		       if (mAddressOutput != null && mAddressOutput.getThoroughfare() != null) {
		    	   mCurrentAddress = new Address();
		    	   // Id 0 marks it as not yet saved on the server, which routes continue through
		    	   // addAddress.
		    	   mCurrentAddress.setId(0);
		    	   mCurrentAddress.setGpsLat((float)mAddressOutput.getLatitude());
		    	   mCurrentAddress.setGpsLon((float)mAddressOutput.getLongitude());
		    	   String address = mAddressOutput.getThoroughfare();
		    	   // The street text joins thoroughfare and number: "Calle A" and "12" give "Calle
		    	   // A, 12".
		    	   if (mAddressOutput.getSubThoroughfare() != null) address = address + ", " + mAddressOutput.getSubThoroughfare();
		    	   L.i("setting new mCurrentAddress " + address);
		    	   mAddressText.setText(address);
		    	   mAddressText.setSelected(true);
		    	   mCurrentAddress.setStreet(address);
		    	   mCurrentAddress.setCity(mAddressOutput.getLocality());
		    	   mCurrentAddress.setPostalCode(mAddressOutput.getPostalCode());
		    	   // The province comes from the sub-admin area, the value loadStoresPreview sends
		    	   // as province.
		    	   mCurrentAddress.setProvince(mAddressOutput.getSubAdminArea());

		    	   if (mIsFrom || mIsTo) {
		    		   hideProgress();
		    		   mBottomText.setText(R.string.bottom_text_map);
		    		   mBottomText.setAlpha(1f);
		    		   // From/to mode needs no store lookup, so the count is set to 1 directly and
		    		   // the bottom text shows the map label at full opacity.
		    		   mNumStores = 1;
		    	   }
		    	   else {
		    		   loadStoresPreview(MainShopActivity.mStoreType);
		    		   // A null original street, as when no address was stored, always reports a
		    		   // change.
		    		   if (mAddressStreetOriginal == null) mListener.setAddressHasChanged(true);
			    	   else mListener.setAddressHasChanged(!mAddressStreetOriginal.contentEquals(mCurrentAddress.getStreet()));
		    	   }
		       }
		       else {
		    	   // From/to mode only zeroes the count; normal mode goes through setNumStores,
		    	   // which also marks the map tab incomplete.
		    	   if (mIsFrom || mIsTo) {
		    		   mAddressText.setText(R.string.map_delivery_address_invalid);
		    		   hideProgress();
		    		   mBottomText.setText(R.string.bottom_text_map);
		    		   mBottomText.setAlpha(1f);
		    		   mNumStores = 0;
		    	   }
		    	   else {
		    		   mAddressText.setText(R.string.map_delivery_address_invalid);
		    		   setNumStores(0);
		    	   }
		       }
	       }	       
	   }
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation can return null when no fix is cached; clicks on the center button are
		// ignored until a location exists.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		// A preset address keeps its place; only a fragment with no address jumps to the device.
		if (mLastLocation != null && mCurrentAddress == null) {
			centerMapOnMyLocation(null);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once, whatever the suspension cause.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		L.e("onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
		Toast.makeText(mActivity, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The map handed over here is the one to use when getMap gave none during view creation.
		if (googleMap == null) googleMap = map;
		// Needs the location permission to be granted, or the map throws SecurityException.
		googleMap.setMyLocationEnabled(true);
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);

		// With no address, the camera starts on a city chosen by the UI language: "ca" gives
		// Barcelona, any other gives Madrid, at zoom 12.
		if (mCurrentAddress == null) {
			String lang = MyApp.getAppContext().getResources().getConfiguration().locale.getLanguage();
			LatLng location = LocationConstants.MADRID;
			if (lang.contentEquals("ca")) location = LocationConstants.BARCELONA;
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12));
		}
	}

	// =======================================================================
	// ____________________ Server Delivery areas _____________________________
	// =======================================================================
	private void loadStoresPreview(StoreType storeType) {
		if (mCurrentAddress != null) {
			// A null postal code means zero stores without a server call; an empty one still goes
			// to the server.
			if (mCurrentAddress.getPostalCode() == null) setNumStores(0);
			else {
				// The radius comes from the camera's zoom through Utils.zoomToRadius.
				ServerApi.getServerApi(mActivity).getStoresByCoords(new ServerApiResponse() {
					@Override
					public void onError(VolleyError volleyError) {
						L.i(" getStoresByCoords volley error " + volleyError);
						String mBody = "";
						// Only 400 replies with a body are read: a FORM_ERROR shows its generic
						// message, any other error its dialog message if set.
						if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 400) {
							if (volleyError.networkResponse.data != null) {
								try {
									mBody = new String(volleyError.networkResponse.data, "UTF-8");
									//Regular request error
									ServerError error = GsonUtils.getGson().fromJson(mBody, ServerError.class);
									if (error.getErrorClass().contentEquals("FORM_ERROR")) {
										ErrorFormMsg jForm = error.getErrorFormMsg();
										String msg = jForm.getGeneric();
										if (msg != null) mListener.showSnackError(SnackErrorType.FROM_SERVER, msg, true, null);
									}
									else if (error.getErrorDialogMsg() != null)
										mListener.showSnackError(SnackErrorType.FROM_SERVER, error.getErrorDialogMsg(), true, null);
								} catch (Exception e) {
									// Parse failures send the raw body and the exception to
									// Crashlytics.
									Crashlytics.log(Log.ERROR, "MyApp", mBody);
									Crashlytics.logException(e);
									e.printStackTrace();
								}
								L.i(" getStoresByCoords volley error " + mBody);
							}
						}
						// Every error ends with zero stores, which hides the spinner and marks the
						// tab incomplete.
						setNumStores(0);
					}

					@Override
					public void onSuccess(JSONArray response) {  }

					@Override
					public void onSuccess(JSONObject response) {
						L.i(" getStoresByCoords >>> " + response.toString());
						MarkersList markersList = GsonUtils.getGson().fromJson(response.toString(), MarkersList.class);
						// The count comes from MarkersList, and any nonzero value lets continue
						// proceed.
						if (markersList != null) setNumStores(markersList.getCount());
					}

					@Override
					public void onSuccess(String response) { }
				}, "1", String.valueOf(Utils.zoomToRadius(googleMap.getCameraPosition().zoom))
						, mCurrentAddress.getProvince(), mCurrentAddress.getPostalCode(), "", String.valueOf(mCurrentAddress.getGpsLat())
						, String.valueOf(mCurrentAddress.getGpsLon()), DataModel.countryCode, storeType.getStoreName());
			}
		}
		else setNumStores(0);
	}

	/**
	 * Placeholder text is dimmed to 0.7 while the count loads, and the spinner takes the center
	 * image's place.
	 */
	private void showLoadingStores() {
		mBottomText.setText("*****");
		mBottomText.setAlpha(0.7f);
		showProgress();
	}
	private void showProgress() {
		// Views are looked up on each call, so both methods rely on mRootView from onCreateView.
		ProgressBar progress = (ProgressBar) mRootView.findViewById(R.id.locationProgressBar);
		progress.setVisibility(View.VISIBLE);
		ImageView image = (ImageView) mRootView.findViewById(R.id.locationCenterImage);
		image.setVisibility(View.GONE);
	}
	private void hideProgress() {
		ProgressBar progress = (ProgressBar) mRootView.findViewById(R.id.locationProgressBar);
		progress.setVisibility(View.GONE);
		ImageView image = (ImageView) mRootView.findViewById(R.id.locationCenterImage);
		image.setVisibility(View.VISIBLE);
	}
	/**
	 * In normal mode every store lookup ends here: 0 dims the text and marks TAB_MAP incomplete,
	 * while any other count restores full opacity and marks it complete.
	 */
	private void setNumStores(int numStores) {
		L.i(" numStores found >>> " + numStores);
		mNumStores = numStores;
		hideProgress();
		if (mNumStores == 0) {
			mBottomText.setAlpha(0.7f);
			mBottomText.setText(R.string.map_delivery_no_stores);
			mListener.setTabCompleted(MainShopActivity.TAB_MAP, false);
		}
		else {
			mBottomText.setAlpha(1f);
			mBottomText.setText((isFromOrder) ? R.string.cart_confirm : R.string.bottom_text_1);
			mListener.setTabCompleted(MainShopActivity.TAB_MAP, true);
		}
	}

	// =======================================================================
	// ----------------------- Animation Toolbars ----------------------------
	// =======================================================================
	/**
	 * Slides the address box to the top and opens the routes list (isRoute) or the autocomplete search.
	 */
	public void addressSlideToAbove(final boolean isRoute) {
	    // Moves by an absolute -mAddressDistanceUp pixels on Y only; with 756 px, the box rises
	    // from top margin 772 to 16.
	    Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
	                  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	                  0.0f, Animation.ABSOLUTE, -(mAddressDistanceUp));
	    slide.setDuration(600);
	    // fillAfter keeps the box drawn at the top between the end of the animation and the layout
	    // change.
	    slide.setFillAfter(true);
	    slide.setFillEnabled(true);
	    mAddressView.startAnimation(slide);
	    // A 500 ms crossfade turns the center icon into the close icon.
	    tdCenterCloseImage.startTransition(500);

	     slide.setAnimationListener(new Animation.AnimationListener() {
	          @Override
	          public void onAnimationStart(Animation animation) { animatePin = false; }

	          @Override
	          public void onAnimationRepeat(Animation animation) { }

	          @Override
	          public void onAnimationEnd(Animation animation) {
	        	  isAddressBoxUp = true;
	              // A view animation moves only the drawing, not the layout or touch area, so the
	              // animation is cleared and the box is laid out again at the top with a 16 px
	              // margin.
	              mAddressView.clearAnimation();
	              RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mAddressView.getWidth(), mAddressView.getHeight());
	              lp.setMargins(0, 16, 0, 0);
	              lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	              lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	              mAddressView.setLayoutParams(lp);

	              // isRoute opens the saved-routes list with gray text; otherwise the search box
	              // is prefilled with the current street and the autocomplete opens.
	              if (isRoute) {
	            	  getChildFragmentManager().beginTransaction()
	            	  	.replace(R.id.expandableContainerLayout, mAddressListFragment).commit();
	            	  mAutocompleteView.setTextColor(getResources().getColor(R.color.text_hint_gray));
	              }
	              else {
	            	  if (mCurrentAddress != null) mAutocompleteView.setText(mCurrentAddress.getStreet());
	            	  getChildFragmentManager().beginTransaction()
	            	  	.replace(R.id.expandableContainerLayout, mAutoCompleteFragment).commit();
	            	  mAutocompleteView.setTextColor(getResources().getColor(R.color.text_edit_gray));
	              }

            	  // Swaps the static address text for the editable search box and expands the
            	  // panel below it.
            	  mAddressText.setVisibility(View.GONE);
	              ((TextView)mRootView.findViewById(R.id.locationTopText)).setVisibility(View.GONE);
	              mAutocompleteView.setVisibility(View.VISIBLE);
	              mExpandLayout.expand();
	          }
	     });
	}

	public void addressSlideToBelow() {
		// The keyboard is hidden first because the search box is about to be hidden.
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(), 0);

		mRoutesListImage.setImageResource(R.drawable.ic_saved_routes);
		// Moves down by the same distance, so mAddressDistanceUp must be unchanged since the slide
		// up.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
			  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
			  0.0f, Animation.ABSOLUTE, mAddressDistanceUp);
		slide.setDuration(400);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		mAddressView.startAnimation(slide);
		tdCenterCloseImage.reverseTransition(400);

		slide.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
				// The panel collapses and the text views switch back as soon as the slide starts,
				// not at its end.
				mExpandLayout.collapse();
				mAddressText.setVisibility(View.VISIBLE);
				((TextView)mRootView.findViewById(R.id.locationTopText)).setVisibility(View.VISIBLE);
				mAutocompleteView.setVisibility(View.GONE);
		  }
		  @Override
		  public void onAnimationRepeat(Animation animation) { }

		  @Override
		  public void onAnimationEnd(Animation animation) {
			  isAddressBoxUp = false;
			  mAddressView.clearAnimation();
			  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mAddressView.getWidth(), mAddressView.getHeight());
			  // Lower resting place: the top margin is the distance plus 16 px, for example 756 +
			  // 16 = 772, the spot the slide up starts from.
			  lp.setMargins(0, mAddressDistanceUp+16, 0, 0);
			  lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			  mAddressView.setLayoutParams(lp);
		  }
		});
	}

	public void onBack() {
		// Back first closes an open address box; otherwise it goes to mListener.defaultOnBack when
		// a listener is set.
		if (isAddressBoxUp) addressSlideToBelow();
		else if (mListener != null) mListener.defaultOnBack();
	}

}

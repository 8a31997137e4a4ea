/*
 * Shows an origin and a destination address on a map and checks them before the next tab. Tapping
 * either address row opens a location dialog, and the chosen address comes back through
 * setCurrentAddressFrom or setCurrentAddress. Each setter fills its row and repaints the map. A
 * repaint clears the map and draws a green marker for the origin and an orange one for the
 * destination. When both exist, it asks the server for directions, and an AsyncTask parses the
 * reply into a blue polyline. A Google API client supplies the last known location, and the
 * continue button validates the shared DataModel addresses.
 */
package com.cyrimex.android.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyrimex.android.MainAirActivity;
import com.cyrimex.android.MyApp;
import com.cyrimex.android.R;
import com.cyrimex.android.RefreshAddressListener;
import com.cyrimex.android.location.DirectionsJSONParser;
import com.cyrimex.android.location.LocationConstants;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.ui.ScrollViewWithMap;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAirMap extends FragmentContentBase implements
		RefreshAddressListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private ScrollViewWithMap mScrollView;
	private View mRootView;
	/**
	 * Origin shown in the From row and on the map; stays null until setCurrentAddressFrom gets a
	 * non-null address.
	 */
	private Address mCurrentAddressFrom = null;
	/**
	 * Destination set by setCurrentAddress. While it is null, onMapReady starts on a city view and
	 * onConnected may center on the device.
	 */
	private Address mCurrentAddressTo = null;
	private TextView mLocationToTitle;
	private TextView mLocationFromTitle;
	/**
	 * Null until initializeMap or onMapReady supplies a map; paintMapMarkersRouteInner returns at
	 * once while it is null.
	 */
	private GoogleMap googleMap;
	private SupportMapFragment mMapFragment;
	private TextView mBottomText;
	protected GoogleApiClient mGoogleApiClient;
	/**
	 * Last fix read in onConnected; it may stay null.
	 */
	private Location mLastLocation;
	/**
	 * Bounds for camera fitting. paintMapMarkersRouteInner builds it and resets it to null, and
	 * ParserDirectionsTask rebuilds it from the route points.
	 */
	private LatLngBounds.Builder mBuilder = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per fragment instance; see createGoogleApi.
		createGoogleApi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view can have only one parent, so the previous root view is detached before a new one
		// is inflated.
		if (mRootView != null) {
	        ViewGroup parent = (ViewGroup) mRootView.getParent();
	        if (parent != null)
	            parent.removeView(mRootView);
	    }
	    // An InflateException is only logged, so mRootView keeps its previous value when inflation
	    // fails.
	    try {
	    	mRootView = inflater.inflate(R.layout.fragment_1_air_map_main, container, false);
	    }
	    catch (InflateException e) {
	    	L.i("Map Inflating exception ");
	    }

		
		mLocationToTitle = (TextView)mRootView.findViewById(R.id.locationAddressToTitle);
		mLocationFromTitle = (TextView)mRootView.findViewById(R.id.locationAddressFromTitle);
		mScrollView = (ScrollViewWithMap)mRootView.findViewById(R.id.locationScrollview);
		// Each new view starts scrolled to the top.
		mScrollView.fullScroll(ScrollView.FOCUS_UP);
		
		// The map is a child fragment declared in the layout, so it is looked up through the child
		// fragment manager.
		mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fromToMap);

		try
		{
			// onMapReady also takes over when getMap gives no map.
			initializeMap();				
			mMapFragment.getMapAsync(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		

		mBottomText = (TextView)mRootView.findViewById(R.id.locationBottomText);
		// Tapping the bottom text runs the full check and moves on when it passes.
		mBottomText.setOnClickListener(continueWhatClick);
		
		LinearLayout layout = (LinearLayout)mRootView.findViewById(R.id.locationAddressFromLayout);
		// The origin dialog gets the current origin and this fragment as the address listener; the
		// two boolean flags are the reverse of the destination dialog's below.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Create FragmentLocationDialog
				FragmentLocationDialog frag = FragmentLocationDialog.newInstance(mActivity, mCurrentAddressFrom, true, false, FragmentAirMap.this);
				frag.show(getChildFragmentManager(), "Location_Dialog");
			};
		 });
		
		layout = (LinearLayout)mRootView.findViewById(R.id.locationAddressToLayout);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Create FragmentLocationDialog
				FragmentLocationDialog frag = FragmentLocationDialog.newInstance(mActivity, mCurrentAddressTo, false, true, FragmentAirMap.this);
				frag.show(getChildFragmentManager(), "Location_Dialog");
			};
		 });
		
		
		// Seeds the rows from DataModel, destination first. The passed object is DataModel's own,
		// so each setter's id check sees no change and leaves the tabs alone.
		if (DataModel.currentAddress != null) {
			setCurrentAddress(DataModel.currentAddress);
		}
		if (DataModel.currentAddressFrom != null) {
			setCurrentAddressFrom(DataModel.currentAddressFrom);
		}
	
		return mRootView;
	}
	
	@Override
	public void onResume() {
	    super.onResume();   
		// Repaints markers and the route each time the fragment resumes. Without a map yet,
		// onMapReady paints them.
		paintMapMarkersRouteInner();
	}
	 @Override
	    public void onStop() {
	        super.onStop();

	        // Auto-management connects the client again when the activity starts again.
	        if (mGoogleApiClient.isConnected()) {
	        	 
	            mGoogleApiClient.disconnect();
	        }
	    }

	@Override
	public void onDestroy() {
		// The activity stops managing this client, so a later instance can take id 0 again.
		mGoogleApiClient.stopAutoManage(mActivity);
		super.onDestroy();
	}

	 /**
	  * Redraws from both current addresses. clear also removes any earlier route polyline. With
	  * both points the camera fits them and a route is requested; with only a destination it zooms
	  * to level 16 on it. With only an origin, the marker is drawn but the camera does not move.
	  */
	 private void paintMapMarkersRouteInner() {
		LatLng latLngFrom = null, latLngTo = null;
		if (googleMap == null) return;
		googleMap.clear();
		
		if ( mCurrentAddressFrom != null) {
			latLngFrom = new LatLng(mCurrentAddressFrom.getGpsLat(), mCurrentAddressFrom.getGpsLon());
			googleMap.addMarker(new MarkerOptions()
	        .position(latLngFrom)
	        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		}
		if (mCurrentAddressTo != null ) {
			latLngTo = new LatLng(mCurrentAddressTo.getGpsLat(), mCurrentAddressTo.getGpsLon());
			 googleMap.addMarker(new MarkerOptions()
		        .position(latLngTo)
		        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
		}
		 
		 if (latLngTo != null) {
			 if (latLngFrom != null) {
					mBuilder = new LatLngBounds.Builder();
					mBuilder.include(latLngFrom);
					mBuilder.include(latLngTo);
					// Width and height of 240 px with padding of 100 px leave a 40 by 40 px center
					// area (240 - 2 × 100) for both points, animated over 600 ms. The route reply
					// later refits the camera with its own bounds.
					googleMap.animateCamera( CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 240, 240, 100), 600, null );
					// Every repaint with both points sends a new directions request.
					getDirections(latLngFrom, latLngTo);
			 } else {
				 googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngTo, 16), 1000, null);
			 }
		 } 
		// Cleared after use; the parser task starts its own builder.
		mBuilder = null;
		 
		 
}
	 /**
	  * A Volley error is only logged, which leaves the markers without a route. Only the JSON
	  * object callback acts: it passes the object as a string to ParserDirectionsTask, so parsing
	  * runs off the main thread.
	  */
	 private void getDirections(LatLng origin, LatLng destination) {
		 // Request the route between both points and draw it once parsed.
		 ServerApi.getServerApi(mActivity).getDirections(new ServerApiResponse() {

			@Override
			public void onError(VolleyError error) {
				L.i(" getDirections volley error");
				
			}

			@Override
			public void onSuccess(JSONObject json) {
				L.i(" getDirections >>> " + json.toString());
				ParserDirectionsTask parserTask = new ParserDirectionsTask();
				parserTask.execute(json.toString());
			}

			@Override
			public void onSuccess(JSONArray json) {
				
			}

			@Override
			public void onSuccess(String response) {
				
			}}, origin, destination);
	 }
	
	@Override 
	public void setCurrentAddressVoid() {}
	/**
	 * address must not be null, since its street and door details go straight into the To row. If
	 * either coordinate is exactly 0, the map is not repainted and the To error box keeps its
	 * state.
	 */
	@Override
	public void setCurrentAddress(Address address) {
		mCurrentAddressTo = address;
		((TextView)mRootView.findViewById(R.id.locationAddressToText)).setText(mCurrentAddressTo.getStreet());
		((TextView)mRootView.findViewById(R.id.locationAddressToText)).setSelected(true);
		((TextView)mRootView.findViewById(R.id.locationAddressToFloorText)).setText(mCurrentAddressTo.getDoorDetails());
		mLocationToTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_pin_orange, 0, 0, 0);
	
		if (mCurrentAddressTo.getGpsLat() != 0 && mCurrentAddressTo.getGpsLon() != 0) {
			paintMapMarkersRouteInner();
			Utils.setBoxError(mActivity, mLocationToTitle, false, true, R.drawable.ic_map_pin_orange);
		}
		// Compares ids with DataModel, which this method does not update. A different id, or no
		// DataModel address, marks the details tab incomplete and recolors the tabs from the map
		// tab.
		if (DataModel.currentAddress == null || DataModel.currentAddress.getId() != mCurrentAddressTo.getId()) {
			// new address so put all of the tabs again
			mListener.setTabCompleted(MainAirActivity.TAB_DETAILS,false);
			mListener.colorTabs(MainAirActivity.TAB_MAP);
		}
	}
	
	@Override
	public void setCurrentAddressFrom(Address address) {
		// Unlike setCurrentAddress, this ignores a null address, and a valid origin does not clear
		// the From error box here.
		if (address != null) {
		mCurrentAddressFrom = address;
		((TextView)mRootView.findViewById(R.id.locationAddressFromText)).setText(mCurrentAddressFrom.getStreet());
		((TextView)mRootView.findViewById(R.id.locationAddressFromText)).setSelected(true);
		((TextView)mRootView.findViewById(R.id.locationAddressFromFloorText)).setText(mCurrentAddressFrom.getDoorDetails());
		mLocationFromTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_pin_green, 0, 0, 0);
		
		if (mCurrentAddressFrom.getGpsLat() != 0 && mCurrentAddressFrom.getGpsLon() != 0) {
			paintMapMarkersRouteInner();
		}
		if (DataModel.currentAddressFrom == null || DataModel.currentAddressFrom.getId() != mCurrentAddressFrom.getId()) {
			// new address so put all of the tabs again
			mListener.setTabCompleted(MainAirActivity.TAB_DETAILS,false);
			mListener.colorTabs(MainAirActivity.TAB_MAP);
		}
		
	}
	}
	View.OnClickListener continueWhatClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			onClickContinueWhat(true);
		}
	};
	
	/**
	 * Validates the DataModel addresses, not the rows shown. Both error boxes are cleared first.
	 * The destination is checked before the origin, and only the first failure is reported.
	 * Returns true when an error was found. With continueWhat false it only validates and saves
	 * door details, without leaving the tab.
	 */
	public boolean onClickContinueWhat(boolean continueWhat) {
		boolean errorFound = false;
		
		
		if (DataModel.currentAddress != null) {
			Utils.setBoxError(mActivity, mLocationToTitle, false, true, R.drawable.ic_map_pin_orange);
		}
		if (DataModel.currentAddressFrom != null) {
			Utils.setBoxError(mActivity, mLocationFromTitle, false, true, R.drawable.ic_map_pin_green);
		}
		// check if address is ok
		if (DataModel.currentAddress == null) {
			mListener.showSnackError(SnackErrorType.NO_ADDRESS, "", true,null);
			Utils.setBoxError(mActivity, mLocationToTitle, true, true, R.drawable.ic_map_pin_error);
			Utils.focusOnView(mScrollView, mLocationToTitle);
			errorFound = true;
		} else 
			if (!DataModel.currentAddress.isDeliverable())  {
				mListener.showSnackError(SnackErrorType.NO_ADDRESS_DELIVERABLE, "", true,null);
				Utils.setBoxError(mActivity, mLocationToTitle, true, true, R.drawable.ic_map_pin_error);
				Utils.focusOnView(mScrollView, mLocationToTitle);
				errorFound = true;
		}else {
			// Check packageFrom is correctly set
			if (DataModel.currentAddressFrom == null) {
				mListener.showSnackError(SnackErrorType.NO_ADDRESS, "", true, null);
				Utils.setBoxError(mActivity, mLocationFromTitle, true, true, R.drawable.ic_map_pin_error);
				Utils.focusOnView(mScrollView, mLocationFromTitle);
				errorFound = true;
			} else if (!DataModel.currentAddressFrom.isDeliverable())  {
				mListener.showSnackError(SnackErrorType.NO_ADDRESS_DELIVERABLE, "", true,null);
				Utils.setBoxError(mActivity, mLocationFromTitle, true, true, R.drawable.ic_map_pin_error);
				Utils.focusOnView(mScrollView, mLocationFromTitle);
				errorFound = true;
			} else if (!DataModel.currentAddressFrom.getProvince().contentEquals(DataModel.currentAddress.getProvince())) {
				mListener.showSnackError(SnackErrorType.NO_MATCH_PROVINCE, "", true,null);
				errorFound = true;
			}
		}
		if (!errorFound) {
			// Door details typed into the floor fields reach DataModel only after every check
			// passes.
			DataModel.currentAddress.setDoorDetails(((TextView)mRootView.findViewById(R.id.locationAddressToFloorText)).getText().toString());
			DataModel.currentAddressFrom.setDoorDetails(((TextView)mRootView.findViewById(R.id.locationAddressFromFloorText)).getText().toString());
			if(continueWhat) {
				mListener.setTabCompleted(MainAirActivity.TAB_MAP,true);
				mListener.goToNextTab();
			}
		}
		
		return errorFound;
	}

	/**
	 * The null check keeps the client from being built twice. With enableAutoManage, the client
	 * connects and disconnects with mActivity until onDestroy. No other auto-managed client in
	 * that activity may use id 0 meanwhile.
	 */
	private void createGoogleApi() {
		L.d("mGoogleApiClient = " + mGoogleApiClient);
		if (mGoogleApiClient == null) {
			// Registers this fragment for both connection callbacks and connection failures;
			// LocationServices is the only API added.
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.enableAutoManage(mActivity, 0, this)
					.addApi(LocationServices.API)
					.build();
		}
	}

	/**
	 * Needs mLastLocation to be non-null. onConnected passes null, which gives zoom 14. A non-null
	 * view keeps the current zoom, so the camera only pans to the device, over 1000 ms.
	 */
	public void centerMapOnMyLocation(View v) {

		float zoom = 14;
		if (v != null) {
			zoom = googleMap.getCameraPosition().zoom;
		}
		LatLng myLatLng = new LatLng(mLastLocation.getLatitude(),
				mLastLocation.getLongitude());
			if (googleMap != null) {
				googleMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(myLatLng, zoom), 1000,
					null);
			}

	}

	
	/**
	 * Tries the synchronous map lookup. A null result shows a snack error, though getMapAsync may
	 * still deliver a map later.
	 */
	private void initializeMap() {
		if (googleMap == null) {
			googleMap = mMapFragment.getMap();
			mScrollView.addInterceptScrollView(mMapFragment.getView());
			if (googleMap == null) {
				mListener.showSnackError(SnackErrorType.FROM_SERVER, "Sorry! unable to create maps",true, null);
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation can return null, and then nothing is centered. The device position is
		// used only while no destination is set, so it never replaces an address view.
		mLastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null && mCurrentAddressTo == null) {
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
		L.e("onConnectionFailed: ConnectionResult.getErrorCode() = "
				+ connectionResult.getErrorCode());
		// Only shows the error code to the user; no resolution is attempted.
		mListener.showSnackError(SnackErrorType.FROM_SERVER,"Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),true, null);
		
	}

	@Override
	public void onMapReady(GoogleMap map) {
		    googleMap = map;
		    // Keeps the own-location layer but hides its button. Zooming works only by gesture,
		    // and rotation and the compass are off.
		    googleMap.setMyLocationEnabled(true);
	        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
	        googleMap.getUiSettings().setZoomControlsEnabled(false);
	        googleMap.getUiSettings().setZoomGesturesEnabled(true);
	        googleMap.getUiSettings().setRotateGesturesEnabled(false);
	        googleMap.getUiSettings().setCompassEnabled(false);
	        

	        // Without a destination, the camera jumps to zoom 12 on MADRID, or on BARCELONA when
	        // the app locale's language is "ca".
	        if (mCurrentAddressTo == null) {
		        String lang = MyApp.getAppContext().getResources().getConfiguration().locale.getLanguage();
	        	LatLng location = LocationConstants.MADRID;
	        	if (lang.contentEquals("ca")) {
	        		location = LocationConstants.BARCELONA;
	        	}
	        	googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom(location , 12.0f) );
	        }
	        // Markers and route of addresses set while there was no map yet.
	        paintMapMarkersRouteInner();
	}
	
	/**
	 * Parses the directions JSON in doInBackground and draws in onPostExecute on the main thread.
	 * The result is a list of routes, and each route is a list of points held as maps with "lat"
	 * and "lng" string values.
	 */
	private class ParserDirectionsTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);
				DirectionsJSONParser parser = new DirectionsJSONParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any parse exception leaves routes null, which onPostExecute treats as nothing to
			// draw.
			return routes;
		}

		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			// Nothing to draw when parsing failed or no route was found
			if (result == null || result.isEmpty()) {
				return;
			}
			ArrayList<LatLng> points = null;
			PolylineOptions lineOptions = null;

			// Traversing through all the routes
			for (int i = 0; i < result.size(); i++) {
				// Each route gets a fresh builder, point list and polyline, so after the loop they
				// hold only the last route.
				mBuilder = new LatLngBounds.Builder();
				points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();

				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);

				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);

					// Each point needs both keys with numeric text, or parseDouble throws here on
					// the main thread.
					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);
					points.add(position);
					mBuilder.include(position);

				}

				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(4);
				lineOptions.color(Color.BLUE);

			}
			// Adds the polyline from the last loop pass, and the camera below fits that route's
			// points.
			googleMap.addPolyline(lineOptions);

			// 80 px of padding around the route.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
					mBuilder.build(), 80);
			googleMap.animateCamera(cu, 1000, null);
		}
	}



}

/*
 * Shows a dialog of place suggestions for text typed into an EditText that the caller owns, and
 * turns a chosen suggestion into an Address handed to a listener. Each text change sends a geocode
 * autocomplete request. Its JSON is parsed off the UI thread and replaces the rows, and then an
 * establishment request for the same text adds its rows below them. Clicking a row requests
 * details for the place id stored in that row's tag, and the parsed coordinates and address parts
 * become an Address passed to setCurrentAddress. initialize must be called before the view is
 * created, because onCreateView focuses the supplied EditText.
 */
package com.cyrimex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.R;
import com.cyrimex.android.RefreshAddressListener;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.ParserHelper;
import com.cyrimex.android.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAddressAutocompleteDialog extends DialogFragment {
	
    private View mRootView;
    private LayoutInflater mInflater;
    /**
     * Not created by this dialog; it is the caller's field, given in initialize and used for focus
     * and for the window token when the keyboard is hidden.
     */
    private EditText mAutocompleteView;
    /**
     * Set in onAttach, which runs before onCreate, so it is ready when the parser is built there.
     */
    private Activity mActivity;
    private RefreshAddressListener mListener;
    /**
     * Appended to geocode queries only; establishment queries use the bare text.
     */
    private String mProvince;
    private ParserHelper jsonParser;
    /**
     * Each of these holds the latest task started for its kind of request; starting a new one
     * replaces the reference without cancelling an earlier task.
     */
    private ParserPlacesEstablishmentTask mParserPlacesEstablishmentTask;
    private ParserPlacesTask mParserPlacesTask;
    private ParserPlaceDetailsTask mParserDetailsTask;

    public FragmentAddressAutocompleteDialog() {
    }
    
    public void initialize(RefreshAddressListener listener, String province, EditText autocomplete) {
        this.mListener = listener;
        this.mProvince = province;
        this.mAutocompleteView = autocomplete;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on mActivity having already been set by onAttach.
        jsonParser = new ParserHelper(mActivity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_address_autocomplete, container, false);
        mInflater = inflater;
        // Fails with a null reference if initialize was not called first, since mAutocompleteView
        // is null until then.
        mAutocompleteView.requestFocus();
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mAutocompleteView, InputMethodManager.SHOW_IMPLICIT);
        return mRootView;
    }
    
    /**
     * Null or empty text sends nothing and leaves the existing rows. With province "Madrid", the
     * text "Gran Via" is sent as "Gran Via Madrid".
     */
    public void textChangedGeocode (final CharSequence userText) {
        if (!TextUtils.isEmpty(userText)) {
            String query;
            if (TextUtils.isEmpty(mProvince)) {
                query = userText.toString();
            } else {
                query = userText.toString() + " " + mProvince;
            }
            L.i("SEARCH:: textChangedGeocode searchString >>>>>>>>>>>>>> "+query);
            ServerApi.getServerApi(mActivity).getPlacesAutocomplete(new ServerApiResponse() {
                @Override
                public void onSuccess(JSONObject json) {
                    L.i(" textChangedGeocode >>> "+json.toString());
                    // The geocode parse is queued before the establishment request is made,
                    // because the geocode rows clear the container and the establishment rows are
                    // appended to it.
                    mParserPlacesTask = new ParserPlacesTask();
                    mParserPlacesTask.execute(json.toString());
                    textChangedEstablishment(userText.toString());
                }
                @Override
                public void onSuccess(String response) {
                }
                @Override
                public void onSuccess(JSONArray json) {
                }
                @Override
                public void onError(VolleyError error) {
                    L.i(" textChangedGeocode volley error");
                    // A failed geocode request still runs the establishment search, so its rows
                    // are added to whatever rows were already shown.
                    textChangedEstablishment(userText.toString());
                }
            }, query, "geocode");
        }
    }
    
    /**
     * Unlike the geocode search, this sends the text without the province and has no empty-text
     * check; a failure is only logged.
     */
    public void textChangedEstablishment (CharSequence userText) {
        final String searchString = userText.toString();            
        L.i(" textChangedEstablishment searchString >> "+searchString);
        ServerApi.getServerApi(mActivity).getPlacesAutocomplete(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject json) {
                L.i(" textChangedEstablishment >>> "+json.toString());
                mParserPlacesEstablishmentTask = new ParserPlacesEstablishmentTask();
                mParserPlacesEstablishmentTask.execute(json.toString());
            }
            @Override
            public void onSuccess(String response) {
            }
            @Override
            public void onSuccess(JSONArray json) {
            }
            @Override
            public void onError(VolleyError error) {
                L.i(" textChangedEstablishment volley error");
            }
        }, searchString, "establishment");
    }
    
    /**
     * With isGeocode true the container is emptied first; with false the rows are appended. A null
     * list, which comes from a failed parse, adds no rows.
     */
    private void loadAddressContainer (List<String[]> resultList, boolean isGeocode) {
        LinearLayout addressContainer = (LinearLayout) mRootView.findViewById(R.id.autocompleteContainerLayout);
        if (isGeocode) {
            addressContainer.removeAllViews();
        }
        if (resultList != null) {
            LinearLayout addressLine = null;
            TextView addressText = null;
            // each entry: [0] place id, [1] main text, [2] secondary text
            for (String[] values : resultList) {
                // Each entry needs at least three elements. The place id is put in the row tag so
                // the click handler can read it back from the clicked view.
                addressLine = (LinearLayout) mInflater.inflate(R.layout.dialog_address_item, null, false);
                addressText = (TextView) addressLine.findViewById(R.id.addressItemMainText);
                addressLine.setTag(values[0]);
                addressText.setText(values[1]); 
                addressText.setSelected(true);
                final TextView addressSubText = (TextView) addressLine.findViewById(R.id.addressItemSubText);
                // Without secondary text, the sub-text view keeps its layout default.
                if (values[2] != null) {
                    addressSubText.setText(values[2]);
                }
                addressLine.setClickable(true);
                addressLine.setOnClickListener( new View.OnClickListener() {                       
                    @Override
                    public void onClick(View v) {
                    	final String tagPlaceId = (String) v.getTag();
                        // The details reply is parsed in a ParserPlaceDetailsTask; a request error
                        // is only logged and nothing is shown to the user.
                        ServerApi.getServerApi(mActivity).getCoordsFromPlaceId(new ServerApiResponse() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                L.i(" getCoordsFromPlace >>> "+json.toString());
                                mParserDetailsTask = new ParserPlaceDetailsTask();
                                mParserDetailsTask.execute(json.toString());
                            }
                            @Override
                            public void onSuccess(String response) {
                            }
                            @Override
                            public void onSuccess(JSONArray json) {
                            }
                            @Override
                            public void onError(VolleyError error) {
                                L.i(" getCoordsFromPlace volley error");
                            }
                        }, tagPlaceId);
                    }
                });
                addressContainer.addView(addressLine);
            }
        }
    }
    
    @Override
    public void onAttach(Activity activity) { 
        super.onAttach(activity);
        this.mActivity = activity;
    }
    
    /** A class to parse the Google Places in JSON format */
    private class ParserPlaceDetailsTask extends AsyncTask<String, Integer, HashMap<String, String>> {
        
        @Override
        protected HashMap<String, String> doInBackground(String... jsonData) {
            
            JSONObject jObject;
            HashMap<String, String> result = null;
            try{
                // Any parse failure is logged and yields null, which onPostExecute treats the same
                // as missing coordinates.
                jObject = new JSONObject(jsonData[0]);
                result = jsonParser.parsePlaceDetails(jObject);
            } catch (Exception e) {
                L.d("Exception "+e.toString());
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            
            L.d("Result:: "+result);
            // Both coordinates must be present and non-empty. Otherwise, also when parsing failed
            // and left no result, the keyboard is hidden and the no-GPS error is shown instead of
            // an address.
            if (result != null && result.containsKey("gpsLat") 
            && result.containsKey("gpsLon")
            && !TextUtils.isEmpty(result.get("gpsLat")) 
            && !TextUtils.isEmpty(result.get("gpsLon"))) {
                String street, number;
                Address address = new Address();
                // Every address built here has id 0.
                address.setId(0);
                address.setGpsLat(Float.valueOf(result.get("gpsLat")));
                address.setGpsLon(Float.valueOf(result.get("gpsLon")));
                street = result.containsKey("street") 
                ? result.get("street") 
                : "";
                number = result.containsKey("number") 
                ? result.get("number") 
                : "";
                // Street and number are joined, so street "Main St" and number "5" give "Main St,
                // 5", and the number is also stored on its own. A missing street, number, city,
                // postal code or province becomes an empty string.
                address.setStreet(street+", "+number);
                address.setNumber(number);
                address.setCity(result.containsKey("city") 
                		? result.get("city") 
                		: "");
                address.setPostalCode(result.containsKey("postalCode") 
                		? result.get("postalCode") 
                		: "");
                address.setProvince(result.containsKey("province") 
                		? result.get("province") 
                		: "");
                // onPostExecute runs on the UI thread, so the listener receives the address there.
                mListener.setCurrentAddress(address);                
            } else {
                InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(),0);
                Utils.showErrorDialog(mActivity, null, R.string.map_delivery_no_gps);    
            }
        }
    } 
    
    
    /** A class to parse establishment places in JSON format */
    private class ParserPlacesEstablishmentTask extends AsyncTask<String, Integer, List<String[]>> {

        @Override
        protected List<String[]> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<String[]> places = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                places = jsonParser.parsePlaces(jObject);
            }catch(Exception e){
                L.d("Exception" + e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            // Appends, keeping the geocode rows that are already shown.
            loadAddressContainer(result, false);
        }
    }
    
    

    private class ParserPlacesTask extends AsyncTask<String, Integer, List<String[]>>{
        
        // Parsing the data in non-ui thread
        @Override
        protected List<String[]> doInBackground(String... jsonData) {
            
            JSONObject jObject;
            List<String[]> places = null;
            
            try{
                jObject = new JSONObject(jsonData[0]);
                // Uses the same parser as the establishment task. A failed parse returns null,
                // which still clears the container but adds no rows.
                places = jsonParser.parsePlaces(jObject);
            } catch(Exception e) {
                L.e("Exception parse places: "+e.toString());
            }
            return places;
        }
        
        @Override
        protected void onPostExecute(List<String[]> result) {
            loadAddressContainer(result, true);    
        }
    }
    

}

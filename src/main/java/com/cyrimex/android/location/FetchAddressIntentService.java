package com.cyrimex.android.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.ParserHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves mLocation to a single Address, first with the platform Geocoder and then through a
 * server lookup that answers later on the main thread. Result code 0 carries an Address; code 1
 * carries an error message.
 */
public class FetchAddressIntentService extends IntentService {

    private String TAG = "FetchAddressIntentService ";
    /**
     * The receiver where results are forwarded from this service.
     */
    private ResultReceiver mReceiver;

    private Location mLocation;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead and falls back to a
     * server lookup.
     *
     * @param intent The Intent containing the location to fetch the address.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty unless Geocoder rejected the coordinates. Empty means a server lookup is
        // still worth trying.
        String errorMessage = "";

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        // Get the location passed to this service through an extra.
        mReceiver = intent.getParcelableExtra(
                "com.google.android.gms.location.sample.locationaddress.RECEIVER");
        // These extra keys must match the ones the caller used to start the service.
        mLocation = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");

        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(
                    mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Geocoder not available. The server lookup below takes over.
            L.e(TAG + ":1: getFromLocation", ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = " lat/lng not valid";
            L.e(TAG + errorMessage + ": " +
                    "Latitude = " + mLocation.getLatitude() +
                    ", Longitude = " +
                    mLocation.getLongitude(), illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // The server lookup runs only when Geocoder found nothing and the coordinates were not
            // rejected.
            if (errorMessage.isEmpty()) {
                getFromLocation(mLocation);
                L.e(TAG + ":2:" + errorMessage);
            }

            L.e(TAG + ":3:" + errorMessage);
            // Code 1 is sent at once even while a server lookup is running, so the receiver may
            // later get a code 0 result for the same request.
            deliverResultToReceiver(mReceiver, 1, null, errorMessage);
        } else {
            Address address = addresses.get(0);

            //Send data to receiver class
            deliverResultToReceiver(mReceiver, 0, address, null);
        }
    }

    /**
     * Sends the coordinates as "lat,lng", for example "40.4168,-3.7038". Only the JSONObject
     * callback acts on the result. A Volley error sends code 1 with a message, so the receiver
     * stops waiting.
     * The reply goes to this request's receiver, even when the next intent has replaced mReceiver.
     */
    private void getFromLocation(Location location) {
        final ResultReceiver receiver = mReceiver;
        ServerApi.getServerApi(getApplicationContext()).getPlaceFromCoords(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject json) {
                L.i(" getPlaceFromCoords >>> " + json.toString());
                new ParserDetailsTask(receiver).execute(json.toString());
            }

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onSuccess(JSONArray json) {
            }

            @Override
            public void onError(VolleyError error) {
                L.i(" getPlaceFromCoords volley error");
                deliverResultToReceiver(receiver, 1, null, " server lookup failed");
            }
        }, location.getLatitude() + "," + location.getLongitude());
    }

    private class ParserDetailsTask extends AsyncTask<String, Integer, HashMap<String, String>> {

        private final ResultReceiver mTaskReceiver;

        ParserDetailsTask(ResultReceiver receiver) {
            mTaskReceiver = receiver;
        }

        @Override
        protected HashMap<String, String> doInBackground(String... jsonData) {
            HashMap<String, String> data = null;

            try {
                JSONObject jObject = new JSONObject(jsonData[0]);
                ParserHelper parser = new ParserHelper(getApplicationContext());

                // Getting the parsed data
                data = parser.parseDetails(jObject);

            } catch (Exception e) {
                L.d("Exception " + e.toString());
            }
            // Stays null on any parse failure, which onPostExecute treats as no result.
            return data;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            // Parsing failed
            if (result == null)
                return;

            L.d("Result:: " + result.toString());
            
            // Both coordinates must be present and non-empty; otherwise nothing is delivered.
            if (result.containsKey("gpsLat") && result.containsKey("gpsLon") &&
                    !TextUtils.isEmpty(result.get("gpsLat")) && !TextUtils.isEmpty(result.get("gpsLon"))) {
                
                Address address = new Address(null);
                address.setLatitude(Double.valueOf(result.get("gpsLat")));
                address.setLongitude(Double.valueOf(result.get("gpsLon")));
                // Missing text fields become "" rather than null.
                address.setThoroughfare(result.containsKey("street") ? result.get("street") : "");
                address.setSubThoroughfare(result.containsKey("number") ? result.get("number") : "");
                address.setLocality(result.containsKey("city") ? result.get("city") : "");
                address.setPostalCode(result.containsKey("postalCode") ? result.get("postalCode") : "");
                address.setSubAdminArea(result.containsKey("province") ? result.get("province") : "");

                deliverResultToReceiver(mTaskReceiver, 0, address, null);
            }
        }
    }
    
    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResultToReceiver(ResultReceiver receiver, int resultCode, Address address, String message) {
        // Both keys are always put. The message is null on success and the address is null on
        // failure.
        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_ERROR_KEY", message);
        bundle.putParcelable("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", address);
        receiver.send(resultCode, bundle);
    }
}

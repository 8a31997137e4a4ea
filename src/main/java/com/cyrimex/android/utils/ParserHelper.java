/*
 * Turns JSON responses into flat string maps, string arrays and a payment transaction model. The
 * two address parsers read a location's lat/lng and then walk its address components, copying each
 * component's long name under a key chosen by its first matching type. The autocomplete parser
 * turns each prediction into a three-slot array of id and two display lines, picked by the
 * prediction's type. A JSONException is printed and leaves whatever was gathered so far. The
 * exception is parseSpreedlyTransaction, which returns null instead of a partly filled object.
 */
package com.cyrimex.android.utils;

import android.content.Context;

import com.cyrimex.android.model.SpreedlyTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserHelper {

    /**
     * The context is not kept; the class has no fields, so every method depends only on its
     * arguments.
     */
    public ParserHelper(Context ctx) {
    }

    /**
     * Parsing the Place Details object
     */
    public HashMap<String, String> parseDetails(JSONObject jObject) {


        // Possible keys are gpsLat, gpsLon, city, postalCode, number, street and province; a key
        // whose source data is missing is absent, while a present component without long_name maps
        // to "".
        HashMap<String, String> detailsMap = new HashMap<String, String>();


        try {
            // Getting a place from the places list
            JSONArray jResults = jObject.getJSONArray("results");

            // Returning here matters because the component scan below calls getJSONObject(0),
            // which would throw on an empty array.
            if (jResults.length() == 0) {

                // Place is null
                return detailsMap;
            }

            // Getting the location of the first place in the results array
            JSONObject jLocation = jResults.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");


            // optString turns a numeric lat such as 40.4168 into "40.4168"; a missing lat gives
            // "".
            detailsMap.put("gpsLat", jLocation.optString("lat", ""));
            detailsMap.put("gpsLon", jLocation.optString("lng", ""));


        } catch (JSONException e) {
            // A failure here, such as a result without geometry, still lets the component scan
            // run, so the map can hold an address without coordinates.
            e.printStackTrace();
        }



        JSONArray jComponents;
        JSONObject elemComponent;
        JSONArray jTypes;

        try {

            // Only the first result's components are read, matching the location taken above.
            jComponents = jObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");

            for (int k=0; k<jComponents.length(); k++) {

                elemComponent = jComponents.optJSONObject(k);

                // Non-object entries in the array are skipped rather than failing the scan.
                if(elemComponent == null) continue;


                // A component without a types array throws and ends the whole loop, keeping the
                // keys already stored.
                jTypes = elemComponent.getJSONArray("types");

                // Each component fills at most one key, taken from the first type matched in this
                // order, and a later component with the same type overwrites the earlier value.
                if(jItemContains(jTypes, "locality")) {
                    detailsMap.put("city", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "postal_code")) {
                    detailsMap.put("postalCode", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "street_number")) {
                    detailsMap.put("number", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "route")) {
                    detailsMap.put("street", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "administrative_area_level_2")) {
                    detailsMap.put("province", elemComponent.optString("long_name", ""));
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return detailsMap;
    }



    /**
     * Parsing the Place Details object
     */
    public HashMap<String, String> parsePlaceDetails(JSONObject jObject) {


        // Produces the same keys as parseDetails, but reads a single "result" object instead of
        // the first entry of a "results" array.
        HashMap<String, String> detailsMap = new HashMap<String, String>();
        JSONObject jResult;


        try {
            // Getting the place from the result
            jResult = jObject.getJSONObject("result");

            // An empty result object yields an empty map at once.
            if (jResult.length() == 0) {

                // Place is null
                return detailsMap;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // jResult is unassigned when the lookup fails, so the method has to stop here.
            return detailsMap;
        }


        try {
            // Getting the location of the place
            JSONObject jLocation = jResult.getJSONObject("geometry").getJSONObject("location");


            detailsMap.put("gpsLat", jLocation.optString("lat", ""));
            detailsMap.put("gpsLon", jLocation.optString("lng", ""));


        } catch (JSONException e) {
            e.printStackTrace();
        }



        JSONArray jComponents;
        JSONObject elemComponent;
        JSONArray jTypes;

        try {

            // Same component scan and key priority as in parseDetails, applied to this result.
            jComponents = jResult.getJSONArray("address_components");

            for (int k=0; k<jComponents.length(); k++) {

                elemComponent = jComponents.optJSONObject(k);

                if(elemComponent == null) continue;


                jTypes = elemComponent.getJSONArray("types");

                if(jItemContains(jTypes, "locality")) {
                    detailsMap.put("city", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "postal_code")) {
                    detailsMap.put("postalCode", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "street_number")) {
                    detailsMap.put("number", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "route")) {
                    detailsMap.put("street", elemComponent.optString("long_name", ""));
                }
                else if(jItemContains(jTypes, "administrative_area_level_2")) {
                    detailsMap.put("province", elemComponent.optString("long_name", ""));
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return detailsMap;
    }



    /**
     * Parsing the Route object
     */
    public HashMap<String, String> parseRoute(JSONObject jRoute) {

        // A missing id throws before anything is stored, so the map is empty; a missing
        // service_pvp leaves only id.
        HashMap<String, String> routeMap = new HashMap<String, String>();

        try {

            routeMap.put("id", jRoute.getString("id"));
            routeMap.put("service_pvp", jRoute.getString("service_pvp"));



        } catch (JSONException e) {
            e.printStackTrace();
        }


        return routeMap;
    }


    /**
     * Checking if JSONArray object contains a term given
     */
    private boolean jItemContains(JSONArray jArray, String term) throws JSONException {

        // Exact, case-sensitive comparison against each element in turn; an empty array gives
        // false.
        boolean isFound = false;

        for(int j=0; j<jArray.length(); j++) {

            if(jArray.getString(j).contentEquals(term)) {
                isFound = true;
                break;
            }

        }

        return isFound;
    }


    /**
     * Methods to parse JSON Objects
     */

    public String getCheckoutCode(JSONObject jObject) {
        // Returns "" when the response has no code.
        return jObject.optString("code", "");
    }



    /**
     * Parsing the place predictions of an autocomplete response
     */
    public List<String[]> parsePlaces(JSONObject jObject) {
        JSONArray jPlaces = null;
        try {
            /** Getting the predictions array */
            jPlaces = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return getPlaces(jPlaces);
    }


    /**
     * Builds the places list for parsePlaces
     * */
    private List<String[]> getPlaces(JSONArray placesJson) {
        // Each prediction is parsed on its own, so one that throws a JSONException is skipped
        // while the rest are still added.
        int placesCount = placesJson.length();
        List<String[]> placesList = new ArrayList<String[]>();
        String[] place = null;

        /** Taking each place, parses and adds to list object */
        for(int i=0; i<placesCount;i++){
            try {
                boolean notFound = false;
                // A new array for each prediction; slots that no branch fills stay null.
                place = new String[3];

                // A prediction without place_id throws and is skipped by the catch below.
                place[0] = placesJson.getJSONObject(i).getString("place_id");

                JSONArray jTerms = placesJson.getJSONObject(i).optJSONArray("terms");
                JSONArray jTypes = placesJson.getJSONObject(i).optJSONArray("types");

                /** Traversing the Type list */
                for(int j=0; j<jTypes.length();j++){

                    // Reset on every pass, so after the loop the flag reflects only the last type
                    // checked: a match breaks with false, no match leaves true and drops the
                    // prediction, and an empty types array never runs the loop and keeps the
                    // prediction with only its id.
                    notFound = false;

                    if(jTypes.getString(j).contentEquals("route")) {


                        // Terms [Main St, Springfield, Spain] give line one "Main St" and line two
                        // "Springfield"; with two terms or fewer, line two stays null.
                        place[1] = jTerms.getJSONObject(0).optString("value", "");
                        if(jTerms.length() > 2) place[2] = jTerms.getJSONObject(1).optString("value", "");

                        break;

                    }
                    else if(jTypes.getString(j).contentEquals("street_address")) {

                        // Terms "Main St" and "12" give line one "Main St, 12", and the third term
                        // becomes line two; fewer than three terms throw and drop the prediction.
                        place[1] = jTerms.getJSONObject(0).optString("value", "") + ", " + jTerms.getJSONObject(1).optString("value", "");
                        place[2] = jTerms.getJSONObject(2).optString("value", "");

                        break;

                    }
                    else if(jTypes.getString(j).contentEquals("establishment")){

                        L.i("Terms: " + jTerms.toString());

                        place[1] = jTerms.getJSONObject(0).optString("value","");

                        // Exactly three terms use the second as line two; otherwise the second and
                        // third are joined, so fewer than three terms throw and drop the
                        // prediction.
                        if(jTerms.length() == 3) {
                            place[2] = jTerms.getJSONObject(1).optString("value", "");
                        }
                        else {
                            place[2] = jTerms.getJSONObject(1).optString("value","") + ", " + jTerms.getJSONObject(2).optString("value","");
                        }

                        break;
                    }
                    else {
                        notFound = true;
                    }

                }

                // Because the loop breaks on the first match, the order of the types array decides
                // which layout a prediction gets.
                if(!notFound) placesList.add(place);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return placesList;
    }




    /**
     * All required fields are read with getString, so any missing one makes the method return
     * null; fingerprint alone is optional and falls back to a fixed default string.
     */
    public SpreedlyTransaction parseSpreedlyTransaction(JSONObject jObject) {

        JSONObject jPayment = null;
        SpreedlyTransaction result = new SpreedlyTransaction();

        try {
            // Everything comes from transaction.payment_method; a missing level throws before any
            // field is set.
            jPayment = jObject.getJSONObject("transaction").getJSONObject("payment_method");

            result.setToken(jPayment.getString("token"));
            result.setFirstName(jPayment.getString("first_name"));
            result.setLastName(jPayment.getString("last_name"));
            result.setLastFourDigits(jPayment.getString("last_four_digits"));
            result.setMonth(jPayment.getString("month"));
            result.setYear(jPayment.getString("year"));
            result.setFingerprint(jPayment.optString("fingerprint", "1111"));
            result.setCardType(jPayment.getString("card_type"));

        } catch (JSONException e) {

            e.printStackTrace();
            result = null;
        }


        return result;
    }


}

/*
 * Each public call builds one Volley request and adds it to the shared queue. get puts parameters
 * in the query and send puts them in the body, both through CustomJsonRequest. Replies reach the
 * caller's ServerApiResponse as a JSON object through objects, a JSON array for delivery slots or
 * a string for deletes. Every failure goes through errors. The login token decides whether an
 * Authorization header is attached. get and send fix that choice when the request is built, while
 * deletes and slots read the token when headers are sent.
 */
package com.cyrimex.android.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyrimex.android.model.SpreedlyTransaction;
import com.cyrimex.android.utils.L;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's client for its own server, the Google places, geocoding and directions services and
 * the card vault. One shared instance holds the login token and the one request queue.
 */
public class ServerApi {

    /**
     * The one setting for every address: the app's server, whose paths also stand in for Google's
     * web services and the card vault.
     */
    public static final String SERVER_URL = "http://127.0.0.1:8765/";
    /**
     * Prefix for server image paths. For example, "p.jpg" is loaded from SERVER_URL +
     * "media/p.jpg".
     */
    public static final String SERVER_IMAGES_URL = SERVER_URL + "media/";
    private static final String API = SERVER_URL + "api/";
    private static final String MAPS = SERVER_URL + "maps/api/";

    /**
     * Created lazily by getServerApi and guarded by its synchronization.
     */
    private static ServerApi mServerApi;
    /**
     * A single queue for every call, so requests share Volley's worker threads and cache.
     */
    private final RequestQueue mQueue;
    /**
     * volatile because setLoginToken can run on any thread, while getHeaders reads the token on
     * Volley's network thread.
     */
    private volatile String mLoginToken;

    private ServerApi(Context context) {
        // The application context keeps the queue from holding on to whichever activity first
        // asked for the client.
        mQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first callers cannot build two queues. After the first call, the context
     * argument is ignored.
     */
    public static synchronized ServerApi getServerApi(Context context) {
        if (mServerApi == null) mServerApi = new ServerApi(context);
        return mServerApi;
    }

    public void setLoginToken(String token) {
        mLoginToken = token;
    }

    public String getLoginToken() {
        return mLoginToken;
    }

    public void checkVersion(ServerApiResponse cb, String platform, String version) {
        get(API + "version", true, cb, "platform", platform, "version", version);
    }

    /**
     * Sent with no parameters. While mLoginToken is null, send attaches no Authorization header.
     */
    public void getAnonymousToken(ServerApiResponse cb) {
        send(Request.Method.POST, API + "token", cb);
    }

    public void setVersion(ServerApiResponse cb, String version) {
        send(Request.Method.POST, API + "user/version", cb, "version", version);
    }

    public void setDevice(ServerApiResponse cb, String osRelease, String language) {
        send(Request.Method.POST, API + "user/device", cb, "os_release", osRelease, "language", language);
    }

    /**
     * A null token is dropped by params, so the body then carries no push_token key.
     */
    public void registerPushToken(ServerApiResponse cb, String token) {
        send(Request.Method.POST, API + "user/push", cb, "push_token", token);
    }

    public void getUserInfo(ServerApiResponse cb) {
        get(API + "user", true, cb);
    }

    public void loginUser(ServerApiResponse cb, String email, String password) {
        send(Request.Method.POST, API + "user/login", cb, "email", email, "password", password);
    }

    public void loginUserWithFB(ServerApiResponse cb, String fbUserId, String fbAccessToken) {
        send(Request.Method.POST, API + "user/facebook", cb, "fb_user_id", fbUserId, "fb_access_token", fbAccessToken);
    }

    public void registerUser(ServerApiResponse cb, String name, String email, String password) {
        send(Request.Method.POST, API + "user/register", cb, "name", name, "email", email, "password", password);
    }

    public void forgotPassword(ServerApiResponse cb, String email) {
        send(Request.Method.POST, API + "user/forgot", cb, "email", email);
    }

    public void getCartByCoords(ServerApiResponse cb, String addressId) {
        get(API + "multicart", true, cb, "address_id", addressId);
    }

    /**
     * multicartId is converted to a string here. A null combinationId drops the combination_id
     * key, so the line is sent without a combination.
     */
    public void addToCart(ServerApiResponse cb, int multicartId, String productId, String quantity, String combinationId) {
        send(Request.Method.POST, API + "multicart/lines", cb, "multicart_id", String.valueOf(multicartId),
                "product_id", productId, "quantity", quantity, "combination_id", combinationId);
    }

    /**
     * Every null filter is omitted. With only lat "41.385" and lon "2.173" set, the query holds
     * just those two, in HashMap order.
     */
    public void getStoresByCoords(ServerApiResponse cb, String mode, String radius, String province, String postalCode,
                                  String addressId, String lat, String lon, String countryCode, String storeType) {
        get(API + "stores", true, cb, "mode", mode, "radius", radius, "province", province, "postal_code", postalCode,
                "address_id", addressId, "lat", lat, "lon", lon, "country_code", countryCode, "store_type", storeType);
    }

    public void getStoreHome(ServerApiResponse cb, String storeId) {
        get(API + "stores/" + storeId, true, cb);
    }

    public void getCategoryProducts(ServerApiResponse cb, String categoryId) {
        get(API + "categories/" + categoryId, true, cb);
    }

    /**
     * page is sent as its decimal string, so page 2 becomes page=2.
     */
    public void getProductsFromCategory(ServerApiResponse cb, String categoryId, int page) {
        get(API + "categories/" + categoryId + "/products", true, cb, "page", String.valueOf(page));
    }

    public void getProductDetails(ServerApiResponse cb, int productId) {
        get(API + "products/" + productId, true, cb);
    }

    /**
     * appendQueryParameter encodes the comma, so "3,7" goes out as options=3%2C7.
     */
    public void getProductCombination(ServerApiResponse cb, String optionIdsCsv) {
        get(API + "combinations", true, cb, "options", optionIdsCsv);
    }

    public void getSearchByCoords(ServerApiResponse cb, String term, String page, String storeId, String addressId) {
        get(API + "search", true, cb, "term", term, "page", page, "store_id", storeId, "address_id", addressId);
    }

    /**
     * The reply is a JSON array, so the JSON-object path through get cannot be used. The token
     * header is read by tokenHeader when the request is sent, not when it is built.
     */
    public void getDeliverySlotsForCart(final ServerApiResponse cb, int storeId, int cartId, String routeId) {
        String url = url(API + "slots", params("store_id", String.valueOf(storeId), "cart_id", String.valueOf(cartId), "route_id", routeId));
        mQueue.add(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                cb.onSuccess(response);
            }
        }, errors(cb)) {
            @Override
            public Map<String, String> getHeaders() {
                return tokenHeader();
            }
        });
    }

    public void checkout(ServerApiResponse cb, String multicartId, String addressId, String cardId,
                         String replacementCode, String slotsJson, String doorDetails,
                         String phone, String comment, String tip) {
        // slotsJson travels as one string form field. It is not nested JSON.
        send(Request.Method.POST, API + "checkout", cb, "multicart_id", multicartId, "address_id", addressId,
                "card_id", cardId, "replacement", replacementCode, "slots", slotsJson, "door_details", doorDetails,
                "phone", phone, "comment", comment, "tip", tip);
    }

    public void checkoutRoute(ServerApiResponse cb, String routeId, String cardId, String slotId,
                              String phone, String comment, String tip) {
        send(Request.Method.POST, API + "routes/" + routeId + "/checkout", cb, "card_id", cardId, "slot_id", slotId,
                "phone", phone, "comment", comment, "tip", tip);
    }

    public void getRoute(ServerApiResponse cb, String description, String toAddressId, String toDoorDetails,
                         String vehicle, String fromAddressId, String fromDoorDetails) {
        send(Request.Method.POST, API + "routes", cb, "description", description, "to_address_id", toAddressId,
                "to_door_details", toDoorDetails, "vehicle", vehicle, "from_address_id", fromAddressId,
                "from_door_details", fromDoorDetails);
    }

    /**
     * own is false, so no token is sent even when logged in. Coordinates use double's string form,
     * so origin 41.385, 2.173 becomes "41.385,2.173". The reply is the input
     * DirectionsJSONParser.parse reads.
     */
    public void getDirections(ServerApiResponse cb, LatLng origin, LatLng destination) {
        get(MAPS + "directions/json", false, cb, "origin", origin.latitude + "," + origin.longitude,
                "destination", destination.latitude + "," + destination.longitude);
    }

    public void getOrderList(ServerApiResponse cb, int page) {
        get(API + "orders", true, cb, "page", String.valueOf(page));
    }

    public void getOrderDetail(ServerApiResponse cb, int orderId) {
        get(API + "orders/" + orderId, true, cb);
    }

    /**
     * A POST with an empty body. The order id travels only in the path.
     */
    public void getOrderDuplicate(ServerApiResponse cb, String orderId) {
        send(Request.Method.POST, API + "orders/" + orderId + "/duplicate", cb);
    }

    /**
     * Coordinates arrive as strings and go out as gps_lat and gps_lon, the same keys Address
     * parses. Each null argument is omitted.
     */
    public void addAddress(ServerApiResponse cb, String alias, String street, String number, String doorDetails,
                           String postalCode, String city, String lat, String lon,
                           String province, String phone, String countryCode) {
        send(Request.Method.POST, API + "addresses", cb, "alias", alias, "street", street, "number", number,
                "door_details", doorDetails, "postal_code", postalCode, "city", city, "gps_lat", lat, "gps_lon", lon,
                "province", province, "phone", phone, "country_code", countryCode);
    }

    public void deleteAddress(ServerApiResponse cb, String addressId) {
        delete(API + "addresses/" + addressId, cb);
    }

    public void getSpreedlyToken(ServerApiResponse cb, String spreedlyEnvironmentKey, JSONObject paymentMethodJson) {
        // The environment key goes in the query, while the card JSON is the request body
        // unchanged.
        String url = url(SERVER_URL + "v1/payment_methods.json", params("environment_key", spreedlyEnvironmentKey));
        // A plain JsonObjectRequest adds no Authorization header, so the login token is never sent
        // to the vault.
        mQueue.add(new JsonObjectRequest(Request.Method.POST, url, paymentMethodJson, objects(cb), errors(cb)));
    }

    public void addCardSpreedly(ServerApiResponse cb, SpreedlyTransaction transaction) {
        // The vault keeps the card behind its token, so the token is all the server needs.
        send(Request.Method.POST, API + "cards", cb, "token", transaction.getToken());
    }

    public void deleteCard(ServerApiResponse cb, String cardId) {
        delete(API + "cards/" + cardId, cb);
    }

    /**
     * own is false, so no token is sent. A null types argument is left out of the query.
     */
    public void getPlacesAutocomplete(ServerApiResponse cb, String input, String types) {
        get(MAPS + "place/autocomplete/json", false, cb, "input", input, "types", types);
    }

    public void getCoordsFromPlaceId(ServerApiResponse cb, String placeId) {
        get(MAPS + "place/details/json", false, cb, "placeid", placeId);
    }

    /**
     * latLngCsv must already be "lat,lng". The comma is percent-encoded in the query.
     */
    public void getPlaceFromCoords(ServerApiResponse cb, String latLngCsv) {
        get(MAPS + "geocode/json", false, cb, "latlng", latLngCsv);
    }

    /**
     * A JSON-object GET with its parameters in the query; own is false for Google's services.
     */
    private void get(String url, boolean own, ServerApiResponse cb, String... keysAndValues) {
        // Logs the address before the parameters are appended, so query values are not written to
        // the log.
        L.i("GET " + url);
        // The token goes only to the app's own server, and only when it is set at build time. A
        // token set after this call but before dispatch is not used.
        mQueue.add(new CustomJsonRequest(this, Request.Method.GET, url(url, params(keysAndValues)), null,
                own && mLoginToken != null, objects(cb), errors(cb)));
    }

    /**
     * A JSON-object request to the own server with its parameters as the form body.
     */
    private void send(int method, String url, ServerApiResponse cb, String... keysAndValues) {
        // Logs only the address. Body values, passwords among them, are not logged.
        L.i("SEND " + url);
        // send always targets the app's own server, so the token is attached whenever one is set.
        mQueue.add(new CustomJsonRequest(this, method, url, params(keysAndValues), mLoginToken != null,
                objects(cb), errors(cb)));
    }

    /**
     * The reply is read as text and handed to onSuccess(String), so an empty body still succeeds.
     */
    private void delete(String url, final ServerApiResponse cb) {
        mQueue.add(new StringRequest(Request.Method.DELETE, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                cb.onSuccess(response);
            }
        }, errors(cb)) {
            @Override
            public Map<String, String> getHeaders() {
                return tokenHeader();
            }
        });
    }

    /**
     * Builds a new map on each call. With no token the map is empty, and the request goes out
     * without an Authorization header.
     */
    private Map<String, String> tokenHeader() {
        Map<String, String> headers = new HashMap<String, String>();
        if (mLoginToken != null) headers.put("Authorization", "Token " + mLoginToken);
        return headers;
    }

    /**
     * Pairs of key and value; null values are left out.
     */
    private static Map<String, String> params(String... keysAndValues) {
        // Expects key, value pairs. An odd count throws ArrayIndexOutOfBoundsException at i + 1,
        // and a repeated key keeps the later value.
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static String url(String url, Map<String, String> params) {
        // buildUpon keeps any query already in url, and each parameter is appended after it with
        // its key and value encoded.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * One wrapper serves every JSON-object call, so each reply reaches onSuccess(JSONObject).
     */
    private static Response.Listener<JSONObject> objects(final ServerApiResponse cb) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                cb.onSuccess(response);
            }
        };
    }

    /**
     * Every request type shares this path, so each failure reaches cb.onError with Volley's error.
     */
    private static Response.ErrorListener errors(final ServerApiResponse cb) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cb.onError(error);
            }
        };
    }
}

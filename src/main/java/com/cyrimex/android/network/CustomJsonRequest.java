/*
 * Volley request whose reply is a JSONObject: the constructor stores the form parameters, the
 * header flag and the success listener. Volley then calls getParams and getHeaders when sending,
 * parseNetworkResponse on a worker thread and deliverResponse with the parsed object on the main
 * thread. When the flag is set, the login token is read from the ServerApi at send time, not at
 * construction.
 */
package com.cyrimex.android.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic class to make JSONObject requests.
 */
public class CustomJsonRequest extends Request<JSONObject> {

    private ServerApi serverApi;
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;
    /**
     * When true, getHeaders returns a map holding only the token Authorization header instead of
     * the default headers.
     */
    private boolean addHeader;

    public CustomJsonRequest(ServerApi serverApi, int method, String url, Map<String, String> params,
                             boolean addHeader, Response.Listener<JSONObject> responseListener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.serverApi = serverApi;
        this.listener = responseListener;
        this.params = params;
        this.addHeader = addHeader;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returned as given; Volley encodes it into the body only for methods that carry one, such
        // as POST, and a null map means no body.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers;

        if (addHeader) {
            headers = new HashMap<String, String>();
            // For token abc the header value is "Token abc"; any headers from the base class are
            // dropped in this branch.
            headers.put("Authorization", "Token " + serverApi.getLoginToken());
        } else {
            headers = super.getHeaders();
        }

        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> r;
        try {
            // Decodes the raw bytes as UTF-8 whatever charset the response headers name.
            String jsonString = new String(response.data, "UTF-8");
            // An empty body becomes an empty object, so the listener never gets null; the cache
            // headers feed Volley's cache entry.
            r = Response.success(TextUtils.isEmpty(jsonString)? new JSONObject("{}") : new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            r = Response.error(new ParseError(e));
        } catch (JSONException je) {
            // A body that is not a JSON object, such as an array, reaches the error listener as a
            // ParseError.
            r = Response.error(new ParseError(je));
        }
        return r;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Receives the object built in parseNetworkResponse; a null listener would throw here.
        listener.onResponse(response);
    }
}

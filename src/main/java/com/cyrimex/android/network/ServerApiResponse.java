package com.cyrimex.android.network;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface to implement in every call to {@link com.cyrimex.android.network.ServerApi}
 */
public interface ServerApiResponse {

    void onError(VolleyError error);

    /**
     * Only the overload matching the request type is called.
     */
    void onSuccess(JSONArray response);
    void onSuccess(String response);
    void onSuccess(JSONObject response);
}

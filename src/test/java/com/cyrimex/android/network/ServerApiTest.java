/*
 * Calls ServerApi against a running HTTP server and checks the form each kind of answer takes: a
 * JSON array of slots, an empty string for a delete, a 400 with a ServerError body, and an
 * AuthFailureError. Each call gets host.keep as its listener, and host.await() then yields the
 * answer, which these tests cast to a JSONObject or a VolleyError or compare to a String.
 */
package com.cyrimex.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.cyrimex.android.Host;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.utils.GsonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private final Host host = new Host();
    private final ServerApi api = ServerApi.getServerApi(RuntimeEnvironment.getApplication());

    @Test
    public void deliverySlotsOfACartArriveAsAnArray() throws Exception {
        // The token must belong to a session the server knows; the last test shows what an unknown
        // token gives.
        api.setLoginToken("ana-token");
        api.addToCart(host.keep, 0, "1", "2", "0");
        // The cart id is read from the add's answer, so the slot request depends on the add having
        // succeeded first.
        JSONObject cart = ((JSONObject) host.await()).getJSONArray("carts").getJSONObject(0);
        api.getDeliverySlotsForCart(host.keep, 1, cart.getInt("id"), "");
        DeliverySlot[] slots = GsonUtils.getGson().fromJson(host.await().toString(), DeliverySlot[].class);
        assertTrue(slots.length > 0);
        assertTrue(slots[0].getStartTime().before(slots[0].getEndTime()));
    }

    @Test
    public void deletingAnAddressAnswersAString() {
        api.setLoginToken("ana-token");
        api.deleteAddress(host.keep, "2");
        // The delete has no body to return, and the listener must receive an empty string.
        assertEquals("", host.await());
    }

    @Test
    public void formErrorsArriveAsA400WithAServerError() throws Exception {
        api.registerUser(host.keep, "Ana", "ana@example.com", "short");
        VolleyError error = (VolleyError) host.await();
        // networkResponse keeps the raw status and bytes, so the body is decoded as UTF-8 before
        // Gson reads it as a ServerError.
        assertEquals(400, error.networkResponse.statusCode);
        ServerError body = GsonUtils.getGson().fromJson(new String(error.networkResponse.data, "UTF-8"), ServerError.class);
        assertEquals("FORM_ERROR", body.getErrorClass());
        assertNotNull(body.getErrorFormMsg().getEmail());
        assertNotNull(body.getErrorFormMsg().getPwd());
    }

    @Test
    public void anUnknownTokenEndsInAnAuthFailure() {
        // Volley's BasicNetwork turns a 401 or 403 response into AuthFailureError, so the server
        // must refuse this token with one of those.
        api.setLoginToken("unknown");
        api.getUserInfo(host.keep);
        assertTrue(host.await() instanceof AuthFailureError);
    }
}

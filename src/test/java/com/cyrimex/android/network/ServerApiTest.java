package com.cyrimex.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.cyrimex.android.Host;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.utils.GsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private final Host host = new Host();
    private final ServerApi api = ServerApi.getServerApi(RuntimeEnvironment.getApplication());
    private final Reply reply = new Reply();

    /** Keeps whatever the request answered: a reply of any kind, or its error. */
    private static class Reply implements ServerApiResponse {
        Object value;
        public void onError(VolleyError error) {
            value = error;
        }

        public void onSuccess(JSONArray response) {
            value = response;
        }

        public void onSuccess(String response) {
            value = response;
        }

        public void onSuccess(JSONObject response) {
            value = response;
        }
    }

    private Object await() {
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return reply.value != null;
            }
        });
        Object value = reply.value;
        reply.value = null;
        return value;
    }

    @Test
    public void deliverySlotsOfACartArriveAsAnArray() throws Exception {
        api.setLoginToken("ana-token");
        api.addToCart(reply, 0, "1", "2", "0");
        JSONObject cart = ((JSONObject) await()).getJSONArray("carts").getJSONObject(0);
        api.getDeliverySlotsForCart(reply, 1, cart.getInt("id"), "");
        DeliverySlot[] slots = GsonUtils.getGson().fromJson(await().toString(), DeliverySlot[].class);
        assertTrue(slots.length > 0);
        assertTrue(slots[0].getStartTime().before(slots[0].getEndTime()));
    }

    @Test
    public void deletingAnAddressAnswersAString() {
        api.setLoginToken("ana-token");
        api.deleteAddress(reply, "2");
        assertEquals("", await());
    }

    @Test
    public void formErrorsArriveAsA400WithAServerError() throws Exception {
        api.registerUser(reply, "Ana", "ana@example.com", "short");
        VolleyError error = (VolleyError) await();
        assertEquals(400, error.networkResponse.statusCode);
        ServerError body = GsonUtils.getGson().fromJson(new String(error.networkResponse.data, "UTF-8"), ServerError.class);
        assertEquals("FORM_ERROR", body.getErrorClass());
        assertNotNull(body.getErrorFormMsg().getEmail());
        assertNotNull(body.getErrorFormMsg().getPwd());
    }

    @Test
    public void anUnknownTokenEndsInAnAuthFailure() {
        api.setLoginToken("unknown");
        api.getUserInfo(reply);
        assertTrue(await() instanceof AuthFailureError);
    }
}

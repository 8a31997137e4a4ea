package com.cyrimex.android.utils;

import com.cyrimex.android.model.CreditCard;
import com.cyrimex.android.model.CreditCardType;
import com.cyrimex.android.model.OrderDetail;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.ReplacementType;
import com.cyrimex.android.model.User;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GsonUtilsTest {

    private final Gson gson = GsonUtils.getGson();

    private ProfileType profile(String value) { return gson.fromJson("{'profile':" + value + "}", User.class).getProfile(); }

    private CreditCardType brand(String value) { return gson.fromJson("{'brand':" + value + "}", CreditCard.class).getBrand(); }

    private ReplacementType action(String value) {
        return gson.fromJson("{'no_stock_action':" + value + "}", OrderDetail.class).getNoStockAction();
    }

    @Test
    public void unknownEnumValuesFallBack() {
        assertEquals(ProfileType.CLIENT, profile("'client'"));
        assertEquals(ProfileType.ANONYMOUS, profile("'admin'"));
        assertEquals(ProfileType.ANONYMOUS, profile("{}"));

        assertEquals(CreditCardType.MASTERCARD, brand("'master'"));
        assertEquals(CreditCardType.OTHER, brand("'amex'"));
        assertEquals(CreditCardType.OTHER, brand("[1,2]"));

        assertEquals(ReplacementType.CALL, action("'customer-call'"));
        assertEquals(ReplacementType.NOBUY, action("'refund'"));
    }
}

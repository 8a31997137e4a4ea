/*
 * Checks two behaviours of the shared Gson from GsonUtils.getGson. First, enum fields of User,
 * CreditCard and OrderDetail map their wire strings to constants and fall back to a default for
 * unknown strings or for JSON that is not a string. Second, created_at dates come out right while
 * several threads parse with that one instance at once.
 */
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

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GsonUtilsTest {

    private final Gson gson = GsonUtils.getGson();

    /**
     * Each helper puts the raw JSON value into a one-field object of the model class that declares
     * the enum, so callers must supply any quotes themselves.
     */
    private ProfileType profile(String value) { return gson.fromJson("{'profile':" + value + "}", User.class).getProfile(); }

    private CreditCardType brand(String value) { return gson.fromJson("{'brand':" + value + "}", CreditCard.class).getBrand(); }

    private ReplacementType action(String value) {
        return gson.fromJson("{'no_stock_action':" + value + "}", OrderDetail.class).getNoStockAction();
    }

    @Test
    public void unknownEnumValuesFallBack() {
        assertEquals(ProfileType.CLIENT, profile("'client'"));
        // An unknown string and an object both fall back to ANONYMOUS.
        assertEquals(ProfileType.ANONYMOUS, profile("'admin'"));
        assertEquals(ProfileType.ANONYMOUS, profile("{}"));

        // The wire name 'master' differs from the constant's name, so the mapping is by value, not
        // by enum name.
        assertEquals(CreditCardType.MASTERCARD, brand("'master'"));
        assertEquals(CreditCardType.OTHER, brand("'amex'"));
        // An array is not a string, yet it still gives OTHER rather than failing the parse.
        assertEquals(CreditCardType.OTHER, brand("[1,2]"));

        assertEquals(ReplacementType.CALL, action("'customer-call'"));
        assertEquals(ReplacementType.NOBUY, action("'refund'"));
    }

    @Test
    public void datesParsedOnSeveralThreadsAtOnceComeOutRight() throws Exception {
        // Assertion errors thrown inside a thread would not fail the test by themselves, so they
        // are caught and kept here.
        final Throwable[] failed = new Throwable[1];
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            // The eight threads use days 10 to 17, and the hour is "1" plus the day's last digit.
            // For example, day 13 parses '2026-03-13T13:30:00' and expects "2026-03-13 13:30".
            final int day = t + 10;
            threads[t] = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 500; i++) {
                            Date d = gson.fromJson("{'created_at':'2026-03-" + day + "T1" + (day % 10) + ":30:00'}", OrderDetail.class).getCreatedAt();
                            // A new SimpleDateFormat is made for each check, so the formatting
                            // side is never shared and any wrong value comes from the shared
                            // Gson's parsing.
                            assertEquals("2026-03-" + day + " 1" + (day % 10) + ":30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d));
                        }
                    } catch (Throwable e) {
                        failed[0] = e;
                    }
                }
            };
            threads[t].start();
        }
        // Joining every thread before reading failed[0] makes the threads' writes visible and
        // ensures all 4000 parses have finished.
        for (Thread thread : threads) thread.join();
        assertNull(failed[0]);
    }
}

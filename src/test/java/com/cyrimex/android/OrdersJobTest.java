/*
 * Tests the orders screen for the signed-in user ana. Before each test, a new Host launches the
 * app with "ana-token" and opens the orders entry from the drawer inside the home activity. list()
 * runs the device until enough order rows have loaded, and open() clicks a row and waits until the
 * detail shows an order code. The tests check the list and its next page, a shop order's detail
 * and an air order's detail, leaving a detail early, and repeating each kind of order.
 */
package com.cyrimex.android;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.OrderListItem;
import com.cyrimex.android.model.StoreType;
import com.cyrimex.android.model.VehicleType;
import com.cyrimex.android.network.ServerApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.cyrimex.android.HomeJobTest.waitFor;
import static com.cyrimex.android.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ana's orders list, an order's detail and repeating an order. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest {

    private Host host;
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        host = new Host();
        // Starts on home with the token stored as by an earlier sign-in.
        home = host.launchApp("ana-token");
        HomeJobTest.drawer(host, home, R.id.nav_orders);
    }

    private ListView list(final int rows) {
        final ListView list = (ListView) home.findViewById(R.id.orderHistoryListView);
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // Footer views are subtracted so only order rows count; for example, 5 orders plus
                // 1 footer gives 6 - 1 = 5, which meets list(5). The test passes once at least
                // that many rows are present.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() >= rows;
            }
        });
        return list;
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // Formats in the device's default time zone as day/month/year, the form the row and detail
        // texts are compared against.
        return new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
    }

    /** Opens the row's order; the newest order is a shop order, the next one an air trip. */
    private View open(int row) {
        // Asking for row + 1 rows makes sure the clicked row exists: opening row 1 needs 2 loaded
        // rows.
        ListView list = list(row + 1);
        // getChildAt counts visible children, so it matches the adapter position only while the
        // list is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                TextView code = (TextView) home.findViewById(R.id.orderDetailCodeText);
                // The detail counts as loaded only when its code view is shown and not empty.
                return code != null && code.isShown() && code.length() > 0;
            }
        });
        return home.findViewById(R.id.homeContentLayout);
    }

    @Test
    public void ordersListShowsShopAndAirOrdersAndLoadsTheNextPage() throws Exception {
        ListView list = list(5);
        View shop = list.getChildAt(0), air = list.getChildAt(1);
        assertTrue(text(shop, R.id.orderHistoryCodeText).startsWith("S-"));
        assertEquals(daysAgo(4), text(shop, R.id.orderHistoryDateText));
        assertEquals("5 artículos", text(shop, R.id.orderHistoryNumText));
        assertEquals("Entregado", text(shop, R.id.orderHistoryDeliveryText));
        assertTrue(text(shop, R.id.orderHistoryPaymentText).matches("Total: \\d+\\.\\d\\d €"));
        assertTrue(text(air, R.id.orderHistoryCodeText).startsWith("A-"));
        assertEquals("", text(air, R.id.orderHistoryNumText));
        assertEquals("Entregado", text(air, R.id.orderHistoryDeliveryText));

        // Scrolling to the fifth row is expected to load the next page, which brings the sixth row
        // that list(6) waits for.
        list.setSelection(4);
        list(6);
        // The footer goes away once no further page is expected.
        host.until(new Callable<Boolean>() {
            public Boolean call() { return list.getFooterViewsCount() == 0; }
        });
        Set<String> codes = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            codes.add(((OrderListItem) list.getItemAtPosition(i)).getCode());
        }
        // Six distinct codes across six rows: the second page was appended without repeating rows
        // from the first.
        assertEquals(6, codes.size());
        assertEquals(6, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void orderDetailShowsAShopOrderAndAnAirOrder() throws Exception {
        View shop = open(0);
        assertEquals("5 artículos", text(shop, R.id.orderDetailNumText));
        assertEquals(daysAgo(4), text(shop, R.id.orderDetailDateText));
        assertEquals("Calle de Alcalá, 45", text(shop, R.id.orderAddressToText));
        assertEquals("Bajo", text(shop, R.id.orderAddressToFloorText));
        assertTrue(text(shop, R.id.orderCardText).endsWith("4242"));
        assertEquals(home.getString(R.string.air_nostock_replacement_1), text(shop, R.id.orderNostockText));
        ListView lines = (ListView) shop.findViewById(R.id.orderListView);
        waitFor(host, lines, "MERCADO CENTRAL");
        // Five item rows plus two further rows in the lines adapter.
        assertEquals(2 + 5, lines.getAdapter().getCount());
        assertTrue(text(shop, R.id.paymentBallText1).matches("\\d+\\.\\d\\d €"));
        assertTrue(text(shop, R.id.orderDetailTotalText).matches("\\d+\\.\\d\\d €"));

        // Back to the list, so the air order in row 1 can be opened.
        home.onBackPressed();
        View air = open(1);
        assertEquals("Calle de Alcalá, 45", text(air, R.id.orderAddressFromText));
        assertEquals("Gran Vía, 28", text(air, R.id.orderAddressToText));
        assertEquals("Una maleta", text(air, R.id.orderWhatText));
        assertTrue(((TextView) air.findViewById(R.id.orderWhatText)).getCompoundDrawables()[0] != null);
        assertTrue(text(air, R.id.orderDetailTotalText).matches("\\d+\\.\\d\\d €"));
        assertTrue(text(air, R.id.orderWhenText).length() > 0);
        assertEquals(View.GONE, ((View) air.findViewById(R.id.paymentBallText1).getParent()).getVisibility());
        assertEquals(home.getString(R.string.order_details_repeat_air), text(air, R.id.orderHistoryBottomText));
    }

    @Test
    public void leavingAnOrderBeforeItsDetailArrives() throws Exception {
        ListView list = list(1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Idling once handles the click and sends the detail request; going back at once means the
        // reply arrives after the list is showing again.
        shadowOf(Looper.getMainLooper()).idle();
        home.onBackPressed();
        // About one second of looper time lets the late reply arrive; the list must still be shown
        // afterwards.
        for (int i = 0; i < 20; i++) host.step();
        assertTrue(home.findViewById(R.id.orderHistoryListView).isShown());
    }

    @Test
    public void repeatAShopOrderOpensTheShopFlowWithItsCart() {
        open(0).findViewById(R.id.orderHistoryBottomText).performClick();
        final MainShopActivity shop = host.until(MainShopActivity.class);
        assertEquals(StoreType.ALL, MainShopActivity.mStoreType);
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // The repeated cart holds the order's 5 items and the shop's tab at position 2 is
                // selected.
                return DataModel.currentMultiCartCheckout.getnItems() == 5
                        && ((TabLayout) shop.findViewById(R.id.shopTabs)).getSelectedTabPosition() == 2;
            }
        });
    }

    @Test
    public void repeatAnAirOrderFillsTheAirFlow() {
        open(1).findViewById(R.id.orderHistoryBottomText).performClick();
        MainAirActivity air = host.until(MainAirActivity.class);
        assertEquals("Calle de Alcalá, 45", text(air.getWindow().getDecorView(), R.id.locationAddressFromText));
        assertEquals("Gran Vía, 28", text(air.getWindow().getDecorView(), R.id.locationAddressToText));
        assertEquals("Una maleta", text(air.getWindow().getDecorView(), R.id.whatText));
        assertEquals(VehicleType.CAR, DataModel.currentWhatVehicle);
    }

    @Test
    public void aFailedRepeatShowsTheBackendMessage() {
        View shop = open(0);
        // Replacing the token after the detail has loaded makes only the repeat request fail, and
        // the backend's error text is expected to appear on screen.
        ServerApi.getServerApi(home).setLoginToken("expired");
        shop.findViewById(R.id.orderHistoryBottomText).performClick();
        waitFor(host, home.getWindow().getDecorView(), "order duplicate {\"detail\":\"Invalid token.\"}");
    }
}

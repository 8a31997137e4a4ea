/*
 * Robolectric checkout tests for a signed-in user with a two-store cart, moving from the cart tab
 * to the delivery details tab, then the card payment tab, then the order result screen. details()
 * seeds the server cart, launches the app and walks to the details tab. It also sets the shop
 * field that pager(), page() and untilTab() read, so it must run before them, and payment() builds
 * on it. Each test then edits the details form or the server state and checks the outcome in
 * DataModel, the stored preferences, the started intents or the order read back through
 * api.getOrderList.
 */
package com.cyrimex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.Store;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.utils.PreferencesEditor;
import com.cyrimex.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.cyrimex.android.Host.text;
import static com.cyrimex.android.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ana's delivery details, help, slots, the shop payment and its result; CardJobTest reuses its steps. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest {

    /**
     * JUnit makes a new instance for each test, so these fields start fresh every time. shop stays
     * null until details() sets it.
     */
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final ServerApi api = ServerApi.getServerApi(app);
    MainShopActivity shop;

    /** Ana, signed in by her stored token, has apples and a T-shirt (two stores) in her cart and goes on from it. */
    private View details() {
        // The server cart gets 2 of product 1 and 1 of product 13, each call awaited before the
        // next. The app is then launched with the same token, so the screens see that cart.
        api.setLoginToken("ana-token");
        api.addToCart(host.keep, 0, "1", "2", "0");
        host.await();
        api.addToCart(host.keep, 0, "13", "1", "0");
        host.await();
        host.launchApp("ana-token").findViewById(R.id.homeShopLayout).performClick();
        shop = host.until(MainShopActivity.class);
        // The test waits for the cart tab before tapping its bottom text, and for the details tab
        // before returning that page's view.
        untilTab(MainShopActivity.TAB_CART);
        page(MainShopActivity.TAB_CART).getView().findViewById(R.id.cartBottomText).performClick();
        untilTab(MainShopActivity.TAB_DETAILS);
        return page(MainShopActivity.TAB_DETAILS).getView();
    }

    /** From the details, with the phone kept, on to the payment step. */
    View payment() {
        details().findViewById(R.id.locationBottomText).performClick();
        untilTab(MainShopActivity.TAB_CARD_PAY);
        return page(MainShopActivity.TAB_CARD_PAY).getView();
    }

    /**
     * Returns the adapter's fragment for the position. Callers read its view and its child
     * fragment manager.
     */
    Fragment page(int tab) {
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(tab);
    }

    private ViewPager pager() {
        return (ViewPager) shop.findViewById(R.id.shopViewpager);
    }

    private void untilTab(final int tab) {
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // Two things must hold: the pager is on the tab, and the checkout in DataModel has
                // at least one item. A tab switch before the checkout has loaded therefore doesn't
                // end the wait.
                return pager().getCurrentItem() == tab && DataModel.currentMultiCartCheckout.getnItems() > 0;
            }
        });
    }

    /** The store rows of the details' delivery box. */
    private static List<View> slotRows(View details) {
        // Only children that contain a store name view count as rows, so any other children of the
        // box are skipped. With this cart the result is two rows, Mercado Central then Moda Sol.
        ViewGroup box = (ViewGroup) details.findViewById(R.id.detailsWhenLayout);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i).findViewById(R.id.detailsWhenStoreNameText) != null) rows.add(box.getChildAt(i));
        }
        return rows;
    }

    private JSONObject lastOrder() throws Exception {
        // Reads page 1 of the order list and takes its first result, which payShop treats as the
        // order just placed.
        api.getOrderList(host.keep, 1);
        return ((JSONObject) host.await()).getJSONArray("results").getJSONObject(0);
    }

    /**
     * Walks the tree depth-first looking for a TextView whose whole text equals the string; a
     * substring doesn't count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void deliveryDetails() {
        View v = details();
        // The form starts from Ana's stored data: Gran Vía, 28, floor 3º B and phone 600123456.
        assertEquals("Gran Vía, 28", text(v, R.id.locationAddressToText));
        assertEquals("3º B", text(v, R.id.locationAddressToFloorText));
        List<View> rows = slotRows(v);
        assertEquals(2, rows.size());
        assertEquals("Mercado Central", text(rows.get(0), R.id.detailsWhenStoreNameText));
        assertEquals("Moda Sol", text(rows.get(1), R.id.detailsWhenStoreNameText));
        // Moda Sol's row must show something other than the no-slots text.
        assertFalse(text(rows.get(1), R.id.detailsWhenText).equals(app.getString(R.string.cart_next_delivery_no_slots)));
        assertEquals("600123456", text(v, R.id.detailsPhoneText));

        type(v, R.id.locationAddressToFloorText, "4º A");
        // Checkbox 3 selects the no-buy replacement code, while payShop's checkbox 2 gives
        // customer-call. The phone, comment and floor typed here must end up in
        // DataModel.currentUser, the checkout and the stored current address.
        v.findViewById(R.id.detailsWhenCheckbox3).performClick();
        type(v, R.id.detailsPhoneText, "611222333");
        type(v, R.id.detailsCommentsText, "Llamar al timbre");
        type(v, R.id.detailsTipText, "2.5");
        v.findViewById(R.id.locationBottomText).performClick();
        untilTab(MainShopActivity.TAB_CARD_PAY);
        assertEquals("no-buy", DataModel.currentMultiCartCheckout.getReplacement().getCode());
        assertEquals("611222333", DataModel.currentUser.getPhone());
        assertEquals("Llamar al timbre", DataModel.currentMultiCartCheckout.getComment());
        assertEquals("4º A", new PreferencesEditor(app).getCurrentAddress().getDoorDetails());
        // products 2 x 1.95 + 14.95, service 3.90 + 4.90, tip 2.50
        assertTrue(text(page(MainShopActivity.TAB_CARD_PAY).getView(), R.id.locationBottomText).contains("30.15"));
    }

    @Test
    public void anEmptyPhoneIsRefusedWithItsMark() {
        View v = details();
        // An empty phone keeps the pager on the details tab and colours the phone title
        // form_error_red instead of moving on.
        type(v, R.id.detailsPhoneText, "");
        v.findViewById(R.id.locationBottomText).performClick();
        assertEquals(MainShopActivity.TAB_DETAILS, pager().getCurrentItem());
        assertEquals(app.getResources().getColor(R.color.form_error_red),
                ((TextView) v.findViewById(R.id.detailsPhoneTitle)).getCurrentTextColor());
    }

    @Test
    public void helpCall() {
        View v = details();
        final View help = v.findViewById(R.id.orderHelpLayout);
        // The help panel's starting right margin is recorded, and the wait ends once the margin
        // exceeds a tenth of it. If it starts negative, such as -300, the wait ends once it passes
        // -30.
        final int hidden = ((ViewGroup.MarginLayoutParams) help.getLayoutParams()).rightMargin;
        v.findViewById(R.id.orderHelpText).performClick();
        host.until(new Callable<Boolean>() {
            public Boolean call() { return ((ViewGroup.MarginLayoutParams) help.getLayoutParams()).rightMargin > hidden / 10; }
        });
        v.findViewById(R.id.orderHelpCallNumber).performClick();
        // Tapping the number starts an ACTION_DIAL intent whose data is tel: plus the help_phone
        // string, read from the application's shadow.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.help_phone), dial.getDataString());
    }

    @Test
    public void deliverySlot() {
        // Row 1 is Moda Sol. Clicking it adds a fragment tagged DeliverySlot_View to the details
        // page's child manager, which slotList() finds once its list has entries.
        View row = slotRows(details()).get(1);
        row.performClick();
        host.until(new Callable<Boolean>() {
            public Boolean call() { return slotList() != null && slotList().getCount() > 0; }
        });
        ListView list = slotList();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            DeliverySlot slot = (DeliverySlot) list.getItemAtPosition(i);
            // Items with a null start time are day headers, and their titles are collected in
            // order.
            if (slot.getStartTime() == null) titles.add(slot.getTitle());
        }
        // three days of slots, today's only while some are left
        assertTrue(((DeliverySlot) list.getItemAtPosition(0)).getStartTime() == null);
        // Counting from the end picks tomorrow's header whether or not today's is present. With
        // headers today, tomorrow and the day after, 3 - 2 = 1; with only tomorrow and the day
        // after, 2 - 2 = 0.
        assertEquals(app.getString(R.string.order_slot_tomorrow), titles.get(titles.size() - 2));

        int last = list.getCount() - 1;
        DeliverySlot picked = (DeliverySlot) list.getItemAtPosition(last);
        // Clicking the last slot stores it in slotsMap under the cart id of the row's Store tag
        // and writes its formatted text into that row.
        list.performItemClick(null, last, 0);
        assertEquals(picked.getId(), DataModel.currentMultiCartCheckout.slotsMap.get(((Store) row.getTag()).getCartId()).getId());
        assertEquals(Utils.formatDeliverySlotString(shop, picked, true, true), text(row, R.id.detailsWhenText));
    }

    @Test
    public void aSlotPickedAfterTheScreenTurnsShowsInItsRow() {
        slotRows(details()).get(1).performClick();
        host.until(new Callable<Boolean>() {
            public Boolean call() { return slotList() != null && slotList().getCount() > 0; }
        });
        // After recreate the old fragment references are stale. The details fragment is found
        // again by FragmentPagerAdapter's android:switcher:<pager id>:<position> tag, and the slot
        // dialog is looked up again in its child manager once it has entries.
        shop = (MainShopActivity) host.recreate(shop);
        final Fragment details = shop.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.shopViewpager + ":" + MainShopActivity.TAB_DETAILS);
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                Fragment d = details.getChildFragmentManager().findFragmentByTag("DeliverySlot_View");
                return d != null && d.getView() != null && ((ListView) d.getView().findViewById(R.id.deliverySlotListView)).getCount() > 0;
            }
        });
        ListView list = (ListView) details.getChildFragmentManager().findFragmentByTag("DeliverySlot_View").getView().findViewById(R.id.deliverySlotListView);
        int last = list.getCount() - 1;
        DeliverySlot picked = (DeliverySlot) list.getItemAtPosition(last);
        // Picking the last slot in the re-created dialog must update row 1 of the new details
        // view.
        list.performItemClick(null, last, 0);
        assertEquals(Utils.formatDeliverySlotString(shop, picked, true, true), text(slotRows(details.getView()).get(1), R.id.detailsWhenText));
    }

    private ListView slotList() {
        Fragment dialog = page(MainShopActivity.TAB_DETAILS).getChildFragmentManager().findFragmentByTag("DeliverySlot_View");
        // Returns null until the dialog fragment has been added, and the callers' conditions check
        // for null before counting.
        return dialog == null ? null : (ListView) dialog.getView().findViewById(R.id.deliverySlotListView);
    }

    @Test
    public void payShop() throws Exception {
        View v = details();
        // Checkbox 2 becomes no_stock_action customer-call in the placed order.
        v.findViewById(R.id.detailsWhenCheckbox2).performClick();
        type(v, R.id.locationAddressToFloorText, "Ático 2ª");
        type(v, R.id.detailsCommentsText, "Sin bolsa");
        type(v, R.id.detailsTipText, "1");
        v.findViewById(R.id.locationBottomText).performClick();
        untilTab(MainShopActivity.TAB_CARD_PAY);
        // The first slot in slotsMap is read before paying, then compared with the
        // delivery_time_slot of the order's first cart.
        int slotId = DataModel.currentMultiCartCheckout.slotsMap.valueAt(0).getId();
        page(MainShopActivity.TAB_CARD_PAY).getView().findViewById(R.id.locationBottomText).performClick();

        OrderFinalActivity result = host.until(OrderFinalActivity.class);
        JSONObject order = lastOrder();
        // The order read back must match the form: the code shown on the result screen, the
        // unchanged profile phone, the comment, tip 1.0, and the typed floor as door_details of
        // the route's first waypoint.
        assertEquals(order.getString("code"), text(result.getWindow().getDecorView(), R.id.orderPaymentCodeText));
        assertEquals("customer-call", order.getString("no_stock_action"));
        assertEquals("600123456", order.getString("phone"));
        assertEquals("Sin bolsa", order.getString("comment"));
        assertEquals(1.0, order.getDouble("tip"), 0);
        assertEquals("Ático 2ª", order.getJSONObject("route").getJSONArray("waypoints").getJSONObject(0)
                .getJSONObject("address").getString("door_details"));
        JSONArray carts = order.getJSONObject("cart_group").getJSONArray("carts");
        assertEquals(2, carts.length());
        assertEquals(slotId, carts.getJSONObject(0).getJSONObject("delivery_time_slot").getInt("id"));
        // After a successful payment the shop activity is finishing and the server cart holds 0
        // items.
        assertTrue(shop.isFinishing());
        api.getCartByCoords(host.keep, "1");
        assertEquals(0, ((JSONObject) host.await()).getInt("n_items"));
    }

    @Test
    public void payingWithNoCardShowsItsMessage() {
        api.setLoginToken("ana-token");
        // Card 1 is deleted on the server first, so the payment page opens with its card error
        // text visible. Tapping pay then puts the no-cards message somewhere in the window, turns
        // the error text red and leaves the shop on top.
        api.deleteCard(host.keep, "1");
        host.await();
        View v = payment();
        assertEquals(View.VISIBLE, v.findViewById(R.id.orderPaymentCardErrorText).getVisibility());
        v.findViewById(R.id.locationBottomText).performClick();
        host.until(new Callable<Boolean>() {
            public Boolean call() { return shows(shop.getWindow().getDecorView(), app.getString(R.string.snackbar_error_no_cards)); }
        });
        assertEquals(app.getResources().getColor(R.color.red), ((TextView) v.findViewById(R.id.orderPaymentCardErrorText)).getCurrentTextColor());
        assertEquals(shop, host.top());
    }

    @Test
    public void orderResult() {
        View v = payment();
        // Both products are set to quantity 0 after the payment page has loaded, emptying the
        // server cart. The payment attempt then fails, and the result screen shows the empty-cart
        // message.
        api.addToCart(host.keep, 0, "1", "0", "0");
        host.await();
        api.addToCart(host.keep, 0, "13", "0", "0");
        host.await();
        v.findViewById(R.id.locationBottomText).performClick();
        Activity result = host.until(OrderFinalActivity.class);
        assertEquals("Tu carrito está vacío", text(result.getWindow().getDecorView(), R.id.orderPaymentErrorText));
        // Checking the card returns to the same MainShopActivity instance, still on the payment
        // tab.
        result.findViewById(R.id.orderPaymentCheckCardButton).performClick();
        assertEquals(shop, host.until(MainShopActivity.class));
        assertEquals(MainShopActivity.TAB_CARD_PAY, pager().getCurrentItem());
    }
}

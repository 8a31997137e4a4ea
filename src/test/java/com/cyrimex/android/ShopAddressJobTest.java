/*
 * Drives the shop screen under Robolectric: the step tabs, the delivery address and the stores
 * offered for it. The address can be chosen on the map, by reverse lookup, by search or from the
 * saved list. Most tests call start to launch the app, with or without a stored token, and open
 * MainShopActivity, which is kept in shop. They then act through tab, drag and view clicks and
 * wait on the result with the Host wait helpers. The looking helpers find the pager, its fragments
 * and the map fragment through shop, so they need start to have run first. Two tests stop the
 * backend to exercise network failures.
 */
package com.cyrimex.android;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.cyrimex.android.location.FetchAddressIntentService;
import com.cyrimex.android.location.TouchableMapFragment;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.Store;
import com.cyrimex.android.network.ServerApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.cyrimex.android.MainShopActivity.TAB_CARD_PAY;
import static com.cyrimex.android.MainShopActivity.TAB_CART;
import static com.cyrimex.android.MainShopActivity.TAB_DETAILS;
import static com.cyrimex.android.MainShopActivity.TAB_MAP;
import static com.cyrimex.android.MainShopActivity.TAB_STORES;
import static com.cyrimex.android.Host.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The shop step bar, the delivery address (map, lookup, search, saved list) and the stores. */
@RunWith(RobolectricTestRunner.class)
public class ShopAddressJobTest {

    /**
     * Shared prefix of the extra names FetchAddressIntentService is given and answers with. The
     * lookup tests append LOCATION_DATA_EXTRA, RECEIVER and RESULT_DATA_KEY to it.
     */
    private static final String KEY = "com.google.android.gms.location.sample.locationaddress.";
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server client used to set up a token, cart items and addresses before the UI opens, and to
     * read the server's state afterwards.
     */
    private final ServerApi api = ServerApi.getServerApi(app);
    /**
     * Set by start, or directly in storesOfflineOfferToReload. Every tab, pager and page helper
     * reads it, so calling one before that throws a NullPointerException.
     */
    private MainShopActivity shop;

    @Test
    public void shopStepBar() {
        // With no token, the stores tab gives the no-stores snackbar and the cart tab the
        // no-products one, and the pager is then expected on the map page.
        start(null, R.id.homeShopLayout);
        tab(TAB_STORES);
        untilSnack(R.string.snackbar_error_no_stores);
        tab(TAB_CART);
        untilSnack(R.string.snackbar_error_no_products);
        host.untilPage(pager(), TAB_MAP);
        // Details and card payment both lead to LoginActivity. The first login screen is finished
        // so the shop comes back before the next tab is tried.
        tab(TAB_DETAILS);
        host.until(LoginActivity.class).finish();
        host.until(MainShopActivity.class);
        tab(TAB_CARD_PAY);
        host.until(LoginActivity.class);
    }

    @Test
    public void shopStepBarCountsCartItemsAndWantsEachStep() {
        // Cart contents are created through the api before the shop opens. Each call is awaited,
        // so the second starts only after the first has answered.
        api.setLoginToken("ana-token");
        api.addToCart(host.keep, 0, "1", "2", "0");
        host.await();
        api.addToCart(host.keep, 0, "13", "1", "0");
        host.await();
        start("ana-token", R.id.homeShopLayout);
        // The cart badge in the tab strip must read 3 for the two items added above.
        host.untilText(shop.findViewById(R.id.shopTabs), R.id.tabCartBadgeText, "3");
        host.untilPage(pager(), TAB_CART);
        // Jumping from the cart straight to card payment skips a step. The missing-step snackbar
        // shows and the pager stays on the cart.
        tab(TAB_CARD_PAY);
        untilSnack(R.string.snackbar_error_missing_step);
        host.untilPage(pager(), TAB_CART);
    }

    @Test
    public void addressOnTheMap() {
        Location here = at(40.4189, -3.6966);
        // The last known GPS fix decides where the map first centres. Its street must appear, and
        // the camera latitude must match it to within 1e-6.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        View map = start(null, R.id.homeShopLayout);
        host.untilText(map, R.id.locationAddressText, "Calle de Alcalá, 45");
        host.untilText(map, R.id.locationBottomText, app.getString(R.string.bottom_text_1));
        assertEquals(40.4189, googleMap().getCameraPosition().target.latitude, 1e-6);
        // drag moves the centre inside a touch, so the map looks up the address of the new point.
        drag(40.4280, -3.6870);
        host.untilText(map, R.id.locationAddressText, "Calle de Serrano, 52");
        host.untilText(map, R.id.locationBottomText, app.getString(R.string.bottom_text_1));
        // Confirming saves the shown street as the user's first address, makes it current with the
        // same id and moves the pager to the stores tab.
        map.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), TAB_STORES);
        assertEquals("Calle de Serrano, 52", DataModel.currentUser.getAddresses().get(0).getStreet());
        assertEquals(DataModel.currentUser.getAddresses().get(0).getId(), DataModel.currentAddress.getId());
    }

    @Test
    public void mapRefusesAnAddressWithoutPostalCodeOrStores() {
        View map = start(null, R.id.homeShopLayout);
        // The address at this point is displayed, but confirming it is expected to be refused with
        // the no-specific-address snackbar.
        drag(40.4175, -3.6830);
        host.untilText(map, R.id.locationAddressText, "Paseo de Coches del Retiro, 1");
        host.untilText(map, R.id.locationBottomText, app.getString(R.string.bottom_text_1));
        map.findViewById(R.id.locationBottomText).performClick();
        untilSnack(R.string.snackbar_error_no_specific_address);
        // This point resolves to a street, but the bottom text reads map_delivery_no_stores, and
        // confirming it gives the no-stores snackbar.
        drag(39.8583, -4.0226);
        host.untilText(map, R.id.locationAddressText, "Plaza de Zocodover, 1");
        host.untilText(map, R.id.locationBottomText, app.getString(R.string.map_delivery_no_stores));
        map.findViewById(R.id.locationBottomText).performClick();
        untilSnack(R.string.snackbar_error_no_stores);
        // Neither refusal may add an address to the user.
        assertEquals(0, DataModel.currentUser.getAddresses().size());
        // With the backend stopped, a point that resolves to a street in addressOnTheMap must show
        // the invalid-address text instead.
        backend.Backend.stop();
        drag(40.4189, -3.6966);
        host.untilText(map, R.id.locationAddressText, app.getString(R.string.map_delivery_address_invalid));
    }

    @Test
    public void locationToAddress() {
        // One-slot array so the anonymous receiver can hand its result back to the test method.
        final android.location.Address[] found = new android.location.Address[1];
        // Calls the lookup service with a location and a ResultReceiver whose Handler is on the
        // main looper, so the answer arrives through that looper.
        app.startService(new Intent(app, FetchAddressIntentService.class)
                .putExtra(KEY + "LOCATION_DATA_EXTRA", at(40.4280, -3.6870))
                .putExtra(KEY + "RECEIVER", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    protected void onReceiveResult(int code, Bundle data) {
                        // Only result code 0 stores the address. Any other code leaves found[0]
                        // null, and the wait below keeps going.
                        if (code == 0) found[0] = data.getParcelable(KEY + "RESULT_DATA_KEY");
                    }
                }));
        host.until(new Callable<Boolean>() {
            public Boolean call() { return found[0] != null; }
        });
        android.location.Address a = found[0];
        // Fields are joined with spaces, so a null field would appear as the word null and fail
        // the comparison.
        assertEquals("Calle de Serrano 52 Madrid 28001 Madrid", a.getThoroughfare() + " " + a.getSubThoroughfare()
                + " " + a.getLocality() + " " + a.getPostalCode() + " " + a.getSubAdminArea());
    }

    @Test
    public void aSecondLookupBeforeTheFirstAnswersLeavesEachAnswerToItsCaller() {
        final android.location.Address[] found = new android.location.Address[2];
        // The service is created but never started through the system. onStartCommand is called by
        // hand so both requests are queued before either is answered.
        FetchAddressIntentService service = Robolectric.buildIntentService(FetchAddressIntentService.class).create().get();
        Location[] where = {at(40.4280, -3.6870), at(40.4189, -3.6966)};
        for (int i = 0; i < 2; i++) {
            final int caller = i;
            // Start ids 1 and 2 are given in order. Each receiver writes only its own slot, so
            // answers swapped between callers would show as swapped streets.
            service.onStartCommand(new Intent(app, FetchAddressIntentService.class)
                    .putExtra(KEY + "LOCATION_DATA_EXTRA", where[i])
                    .putExtra(KEY + "RECEIVER", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        protected void onReceiveResult(int code, Bundle data) {
                            if (code == 0) found[caller] = data.getParcelable(KEY + "RESULT_DATA_KEY");
                        }
                    }), 0, i + 1);
        }
        host.until(new Callable<Boolean>() {
            public Boolean call() { return found[0] != null && found[1] != null; }
        });
        assertEquals("Calle de Serrano", found[0].getThoroughfare());
        assertEquals("Calle de Alcalá", found[1].getThoroughfare());
    }

    @Test
    public void addressSearch() {
        View map = start(null, R.id.homeShopLayout);
        map.findViewById(R.id.locationAddressLayout).performClick();
        host.untilVisible(map, R.id.autocompleteText);
        ((EditText) map.findViewById(R.id.autocompleteText)).setText("Rambla");
        // Typing a query fills the suggestion container, and the wait asks for 2 rows.
        ViewGroup rows = host.untilRows(map, R.id.autocompleteContainerLayout, 2);
        assertEquals("La Rambla, 91", text(rows.getChildAt(0), R.id.addressItemMainText));
        assertEquals("Mercat de la Boqueria", text(rows.getChildAt(1), R.id.addressItemMainText));
        // Picking the second suggestion, a place name, moves the map to it and shows its street
        // address. The camera latitude is checked to within 1e-4.
        rows.getChildAt(1).performClick();
        host.untilText(map, R.id.locationAddressText, "La Rambla, 91");
        host.untilText(map, R.id.locationBottomText, app.getString(R.string.bottom_text_1));
        assertEquals(41.3819, googleMap().getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void savedAddresses() {
        // Rows follow the saved list's order: row 1 shows the street and the city.
        ViewGroup rows = savedList();
        assertEquals("Passeig de Gràcia, 43", text(rows.getChildAt(1), R.id.addressItemMainText));
        assertEquals("Barcelona", text(rows.getChildAt(1), R.id.addressItemSubText));
        // Tapping row 2 picks that address and returns to the map page with it centred.
        rows.getChildAt(2).performClick();
        View map = page(TAB_MAP);
        host.untilText(map, R.id.locationAddressText, "Calle de Alcalá, 45");
        host.untilText(map, R.id.locationBottomText, app.getString(R.string.bottom_text_1));
        map.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), TAB_STORES);
        // Confirming makes the tapped address current, and the data gives it id 3.
        assertEquals(3, DataModel.currentAddress.getId());
    }

    @Test
    public void savedAddressesOfAUserWithNoneShowTheEmptyText() {
        // An anonymous user has no saved addresses, so opening the list must show the empty
        // layout.
        View map = start(null, R.id.homeShopLayout);
        map.findViewById(R.id.locationRoutesImage).performClick();
        host.untilVisible(map, R.id.addressNoAddressLayout);
    }

    @Test
    public void deleteAnAddress() throws Exception {
        final ViewGroup rows = savedList();
        // Deleting asks for confirmation, and the positive button of the latest AlertDialog
        // confirms it.
        rows.getChildAt(1).findViewById(R.id.addressItemDeleteImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list must shrink from 3 to 2 rows with the old row 2 moving up.
        host.untilRows(page(TAB_MAP), R.id.addressContainerLayout, 2);
        assertEquals("Calle de Alcalá, 45", text(rows.getChildAt(1), R.id.addressItemMainText));
        // The server's user info must also list 2 addresses, which shows the delete reached the
        // backend and not only the list.
        api.getUserInfo(host.keep);
        assertEquals(2, ((JSONObject) host.await()).getJSONArray("addresses").length());
    }

    @Test
    public void backOnTheMapAfterTheScreenTurnsLeavesTheShop() {
        start(null, R.id.homeShopLayout);
        // After the activity is recreated, as on a screen turn, back on the map page must leave
        // the shop for HomeActivity.
        host.recreate(shop).onBackPressed();
        host.until(HomeActivity.class);
    }

    @Test
    public void stores() {
        // Eat opens on the stores. Segments come in the order asserted, and each segment's grid
        // adapter holds Store items.
        start("ana-token", R.id.homeEatLayout);
        ViewGroup segments = host.untilRows(page(TAB_STORES), R.id.containerLayout, 2);
        assertEquals("SUPERMERCADOS", text(segments.getChildAt(0), R.id.storesSegmentText));
        assertEquals("PANADERÍAS", text(segments.getChildAt(1), R.id.storesSegmentText));
        GridView logos = (GridView) segments.getChildAt(1).findViewById(R.id.storeSegmentGridView);
        assertEquals("Horno de Sol", ((Store) logos.getAdapter().getItem(0)).getName());
    }

    @Test
    public void storesOfAnAddressWithNoneOfferAnother() throws Exception {
        // An anonymous token is fetched and stored, then given a single address before the app is
        // launched with that token.
        api.getAnonymousToken(host.keep);
        String token = ((JSONObject) host.await()).getString("token");
        api.setLoginToken(token);
        api.addAddress(host.keep, "", "Plaza de Zocodover, 1", "1", "", "45001", "Toledo", "39.8583", "-4.0226", "", "", "ES");
        host.await();
        start(token, R.id.homeEatLayout);
        // With no stores for that address, the stores page shows its empty layout, and its button
        // sends the user back to the map tab.
        host.untilVisible(page(TAB_STORES), R.id.storesNoStoresLayout);
        page(TAB_STORES).findViewById(R.id.storesTryAnotherButton).performClick();
        host.untilPage(pager(), TAB_MAP);
    }

    @Test
    public void storesOfflineOfferToReload() {
        HomeActivity home = host.launchApp("ana-token");
        // The backend is stopped after the home screen is up, so opening the shop fails with the
        // network snackbar.
        backend.Backend.stop();
        home.findViewById(R.id.homeEatLayout).performClick();
        shop = host.until(MainShopActivity.class);
        untilSnack(R.string.snackbar_error_network);
        // The backend is started again before the retry. The button is taken from the last, newest
        // snackbar and must be visible.
        backend.Backend.start();
        ViewGroup snacks = (ViewGroup) shop.findViewById(R.id.snackContainer);
        View retry = snacks.getChildAt(snacks.getChildCount() - 1).findViewById(R.id.snackButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        host.untilRows(page(TAB_STORES), R.id.containerLayout, 2);
    }

    // ---- the user's part

    /** Starts the app signed in by a stored token (or anonymous) and chooses Eat or Shop; returns the map page. */
    private View start(String token, int homeButton) {
        // Tapping a home tile opens MainShopActivity. start keeps it in shop and returns the map
        // page's view.
        host.launchApp(token).findViewById(homeButton).performClick();
        shop = host.until(MainShopActivity.class);
        return page(TAB_MAP);
    }

    /** Ana goes back from the stores to the map and opens her saved addresses. */
    private ViewGroup savedList() {
        // This user's shop opens on the stores tab, so the map tab is selected again before the
        // saved list is opened. The list is expected to hold 3 rows.
        start("ana-token", R.id.homeShopLayout);
        host.untilPage(pager(), TAB_STORES);
        tab(TAB_MAP);
        host.untilPage(pager(), TAB_MAP);
        page(TAB_MAP).findViewById(R.id.locationRoutesImage).performClick();
        return host.untilRows(page(TAB_MAP), R.id.addressContainerLayout, 3);
    }

    /**
     * Selects through the TabLayout as a tap would, so any listener on the tabs reacts.
     */
    private void tab(int position) {
        ((TabLayout) shop.findViewById(R.id.shopTabs)).getTabAt(position).select();
    }

    /** A finger drags the map so that its centre comes to the given point, then lifts. */
    private void drag(double lat, double lng) {
        // The camera move sits between a down and an up event on the map fragment's view, so
        // TouchableMapFragment sees it inside a touch. The zoom is level 15.
        View touch = mapFragment().getView();
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    // ---- looking

    private ViewPager pager() {
        return (ViewPager) shop.findViewById(R.id.shopViewpager);
    }

    private Fragment fragment(int tab) {
        // page returns the view of whatever getItem returns, and that view is null until the
        // fragment has one.
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(tab);
    }

    private View page(int tab) {
        return fragment(tab).getView();
    }

    private TouchableMapFragment mapFragment() {
        // The map is a child fragment of the map tab's fragment, found by its container id.
        return (TouchableMapFragment) fragment(TAB_MAP).getChildFragmentManager().findFragmentById(R.id.deliveryMap);
    }

    private GoogleMap googleMap() {
        return mapFragment().getMap();
    }

    /**
     * Builds a GPS Location with only latitude and longitude set.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** Waits until the newest snackbar shows the message. */
    private void untilSnack(final int message) {
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // The container may not exist yet, so null counts as no snackbars.
                ViewGroup snacks = (ViewGroup) shop.findViewById(R.id.snackContainer);
                // Only the last child, the newest snackbar, is compared with the message.
                int n = snacks == null ? 0 : snacks.getChildCount();
                return n > 0 && app.getString(message).equals(text(snacks.getChildAt(n - 1), R.id.snackMessage));
            }
        });
    }


}

/*
 * Robolectric tests that drive the shop screens through the cart: adding a product from a store's
 * grid, seeding a cart on the server with ServerApi before the shop opens, reading the cart list,
 * and the search screen with its two result tabs. setUp gives each test a new Host, and every
 * screen helper imported from StoreJobTest takes that host. Server calls pass host.keep as the
 * callback, and each one is followed by host.await() before its result is used or the next call is
 * made. Fragments are taken from the pager adapters with getItem instead of by selecting tabs.
 */
package com.cyrimex.android;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.cyrimex.android.fragments.FragmentSearch;
import com.cyrimex.android.fragments.FragmentStoreHome;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.network.ServerApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.cyrimex.android.StoreJobTest.dialog;
import static com.cyrimex.android.StoreJobTest.more;
import static com.cyrimex.android.StoreJobTest.openStore;
import static com.cyrimex.android.StoreJobTest.shop;
import static com.cyrimex.android.StoreJobTest.shows;
import static com.cyrimex.android.StoreJobTest.tap;
import static com.cyrimex.android.StoreJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Add to cart, load the cart, the cart view, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CartJobTest {

    private Host host;
    /**
     * Obtained from the static ServerApi.getServerApi factory for the Robolectric application. The
     * tests use it both to seed the server (setLoginToken, addToCart) and to read back what the
     * app stored there.
     */
    private final ServerApi api = ServerApi.getServerApi(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // A new Host before every test, because every helper and every wait in the test goes
        // through this one field.
        host = new Host();
    }

    /** Opens the first product of the shown store home, and waits for its price. */
    private View product(MainShopActivity shop, GridView grid, String price) {
        // The dialog is looked up in the activity's fragment manager. cartView's dialog lives in
        // the cart fragment's child manager, so that test calls dialog() directly instead of this
        // helper.
        tap(grid, 0);
        View d = dialog(host, shop.getSupportFragmentManager());
        shows(host, d, R.id.productPrice, price);
        return d;
    }

    @Test
    public void addToCart() {
        MainShopActivity shop = shop(host, R.id.homeShopLayout);
        FragmentStoreHome home = openStore(host, shop);
        GridView grid = shows(host, home.getView(), R.id.storeHomeCategoryGridView, null);
        View d = product(shop, grid, "9.95 €");
        // One tap on plus makes the quantity 2, so after adding, the tab badge and the grid label
        // both read 2. The checkout total is 2 × 9.95 = 19.90 plus 4.90, the service value the
        // cart view shows for the clothing store, giving 24.80.
        d.findViewById(R.id.plusImage).performClick();
        d.findViewById(R.id.productCartAddButton).performClick();
        shows(host, shop, R.id.tabCartBadgeText, "2");
        shows(host, grid, R.id.storeHomeProductQuantity, "2");
        // Compared with a 0.001 tolerance because the total is compared as a float.
        assertEquals(24.8f, DataModel.currentMultiCartCheckout.getTotal(), 0.001f);
        // Reads the cart back from the server, so the quantity is checked where it was stored and
        // not only in DataModel. The raw response text must contain "quantity":2.
        api.getCartByCoords(host.keep, "1");
        assertTrue(host.await().toString().contains("\"quantity\":2"));

        // Second pass: the same first grid item, switched to the spinner's second option, which
        // the name check shows as the M Blanco variant. Adding it takes badge and grid from 2 to
        // 3, so both count units across variants.
        d = product(shop, grid, "9.95 €");
        ((Spinner) shows(host, d, R.id.productSelectorSpinner, null)).setSelection(1);
        shows(host, d, R.id.productName, "Camiseta básica M Blanco");
        d.findViewById(R.id.productCartAddButton).performClick();
        shows(host, shop, R.id.tabCartBadgeText, "3");
        shows(host, grid, R.id.storeHomeProductQuantity, "3");

        // Third pass: the add button now carries the update label because the product is already
        // in the cart. One minus and then submit takes the badge from 3 to 2.
        d = product(shop, grid, "9.95 €");
        shows(host, d, R.id.productCartAddButton, shop.getString(R.string.add_to_cart_update));
        d.findViewById(R.id.minusImage).performClick();
        d.findViewById(R.id.productCartAddButton).performClick();
        shows(host, shop, R.id.tabCartBadgeText, "2");

        // Fourth pass: after delete the badge reads 1, and DataModel.productsOnCart maps key 12 to
        // the single unit left.
        d = product(shop, grid, "9.95 €");
        d.findViewById(R.id.deleteImage).performClick();
        shows(host, shop, R.id.tabCartBadgeText, "1");
        assertEquals(1, DataModel.productsOnCart.get(12));
    }

    @Test
    public void aSearchedAddressThenTheCartAndBackToTheStores() throws Exception {
        // Starts with a null token, so this path runs without a signed-in user and gets its
        // address from the map tab's search.
        host.launchApp(null).findViewById(R.id.homeShopLayout).performClick();
        MainShopActivity shop = host.until(MainShopActivity.class);
        ViewPager pager = (ViewPager) shop.findViewById(R.id.shopViewpager);
        // The map page is reached through the adapter's item for TAB_MAP instead of by selecting
        // its tab.
        View map = ((FragmentPagerAdapter) pager.getAdapter()).getItem(MainShopActivity.TAB_MAP).getView();
        map.findViewById(R.id.locationAddressLayout).performClick();
        host.untilVisible(map, R.id.autocompleteText);
        ((EditText) map.findViewById(R.id.autocompleteText)).setText("Alcal");
        // Typing "Alcal" fills the suggestion container, and its first row is clicked once the
        // container holds 1 row. The chosen address then shows as "Calle de Alcalá, 45" together
        // with the first bottom text, which the next click acts on.
        host.untilRows(map, R.id.autocompleteContainerLayout, 1).getChildAt(0).performClick();
        host.untilText(map, R.id.locationAddressText, "Calle de Alcalá, 45");
        host.untilText(map, R.id.locationBottomText, shop.getString(R.string.bottom_text_1));
        map.findViewById(R.id.locationBottomText).performClick();
        GridView grid = shows(host, openStore(host, shop).getView(), R.id.storeHomeCategoryGridView, null);
        product(shop, grid, "9.95 €").findViewById(R.id.productCartAddButton).performClick();
        shows(host, shop, R.id.tabCartBadgeText, "1");
        TabLayout tabs = (TabLayout) shop.findViewById(R.id.shopTabs);
        tabs.getTabAt(MainShopActivity.TAB_CART).select();
        host.untilPage(pager, MainShopActivity.TAB_CART);
        tabs.getTabAt(MainShopActivity.TAB_STORES).select();
        // Sixty host steps run before the checks, so a page change or activity start that comes
        // later than the tab selection would still show in the two assertions.
        for (int i = 0; i < 60; i++) host.step();
        assertEquals(MainShopActivity.TAB_STORES, pager.getCurrentItem());
        assertEquals(shop, host.top());
    }

    @Test
    public void loadCart() {
        // The cart is seeded before any screen opens: the token signs the API in, and addToCart
        // puts 2 of product 1 in the cart, as the badge of 2 confirms. With items waiting, the
        // shop screen opens on its cart tab.
        api.setLoginToken("ana-token");
        api.addToCart(host.keep, 0, "1", "2", "0");
        host.await();
        MainShopActivity shop = shop(host, R.id.homeEatLayout);
        shows(host, shop, R.id.tabCartBadgeText, "2");
        shows(host, shop, R.id.cartListView, null);
        assertEquals(MainShopActivity.TAB_CART, ((ViewPager) shop.findViewById(R.id.shopViewpager)).getCurrentItem());
    }

    @Test
    public void cartView() {
        api.setLoginToken("ana-token");
        api.addToCart(host.keep, 0, "1", "2", "0");
        host.await();
        // Adds 1 of product 12 in combination 203, the T-shirt in L Blanco. The list then holds a
        // header row per store followed by its lines: row 0 MERCADO CENTRAL, row 1 its apples, row
        // 2 MODA SOL with 10.95 and service 4.90, and row 3 the T-shirt line.
        api.addToCart(host.keep, 0, "12", "1", "203");
        host.await();
        MainShopActivity shop = shop(host, R.id.homeEatLayout);
        ListView list = shows(host, shop, R.id.cartListView, null);
        View store = row(list, 2), line = row(list, 3);
        assertEquals(Arrays.asList("MODA SOL"), texts(store, R.id.cartStoreName));
        assertEquals(Arrays.asList("10.95 €"), texts(store, R.id.cartStoreButton));
        assertEquals(Arrays.asList("4.90 €"), texts(store, R.id.cartServiceValueText));
        assertTrue(texts(store, R.id.cartStoreDeliveryText).get(0).startsWith(shop.getString(R.string.cart_next_delivery)));
        assertEquals(Arrays.asList("Camiseta básica L Blanco"), texts(line, R.id.cartLineNameText));
        assertEquals(Arrays.asList("L / Blanco"), texts(line, R.id.cartLineCombinationText));
        assertEquals(Arrays.asList("1"), texts(line, R.id.cartLineQuantity));
        assertEquals(Arrays.asList("10.95 €"), texts(line, R.id.cartLinePriceText));
        assertEquals(Arrays.asList("MERCADO CENTRAL"), texts(row(list, 0), R.id.cartStoreName));

        // The product dialog opened from the cart lives in the cart fragment's child fragment
        // manager, not the activity's, so dialog() is given that manager.
        Fragment cart = ((FragmentPagerAdapter) ((ViewPager) shop.findViewById(R.id.shopViewpager)).getAdapter()).getItem(MainShopActivity.TAB_CART);
        tap(list, 3);
        View d = dialog(host, cart.getChildFragmentManager());
        shows(host, d, R.id.productName, "Camiseta básica L Blanco");
        shows(host, d, R.id.productCartQtyText, "1");
        // Deleting the T-shirt leaves the two apples, so the badge reads 2.
        d.findViewById(R.id.deleteImage).performClick();
        shows(host, shop, R.id.tabCartBadgeText, "2");
        tap(list, 1);
        d = dialog(host, cart.getChildFragmentManager());
        shows(host, d, R.id.productName, "Manzana golden");
        // Deleting the apples empties the cart. The list is then set to GONE and the
        // start-shopping button shows.
        d.findViewById(R.id.deleteImage).performClick();
        shows(host, shop, R.id.cartStartShoppingButton, null);
        assertEquals(View.GONE, shop.findViewById(R.id.cartListView).getVisibility());
    }

    /**
     * Builds the row view fresh from the adapter with no recycled view, so a row can be read
     * whether or not the list has laid it out on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void search() {
        // Tab 0 of the search pager is the current store's search, titled with search_tab_current,
        // and tab 1 searches all stores. Both fragments are kept so their adapters can be checked
        // after the field is cleared.
        SearchActivity search = openSearch();
        ViewPager pager = (ViewPager) search.findViewById(R.id.searchViewpager);
        FragmentSearch here = (FragmentSearch) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        FragmentSearch all = (FragmentSearch) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals(search.getString(R.string.search_tab_current), pager.getAdapter().getPageTitle(0));

        EditText field = (EditText) search.findViewById(R.id.search_view);
        field.setText("zumo");
        // In the current store "zumo" gives 6 results, and every breadcrumb starts with Mercado
        // Central. After tab 1 is selected, the same query gives 7.
        results(here, 6);
        for (int i = 0; i < 6; i++) {
            assertTrue(here.mAdapter.getItem(i).getBreadcrumb().startsWith("Mercado Central"));
        }

        ((TabLayout) search.findViewById(R.id.searchTabs)).getTabAt(1).select();
        results(all, 7);

        // The clear button empties the field and the results of both tabs, not only the visible
        // one.
        search.findViewById(R.id.search_clear).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(0, here.mAdapter.getCount());
        assertEquals(0, all.mAdapter.getCount());
    }

    /** From a store's category page, the search action; returns the search screen. */
    private SearchActivity openSearch() {
        MainShopActivity shop = shop(host, R.id.homeEatLayout);
        more(host, shop, openStore(host, shop), "Bebidas", FragmentStoreHome.class);
        // The search action is reached from inside a store's Bebidas category. The menu item may
        // show up later than the toolbar, so the test waits until findItem returns it before
        // calling performIdentifierAction.
        final Toolbar toolbar = (Toolbar) shop.findViewById(R.id.mainToolbar);
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return toolbar.getMenu().findItem(R.id.action_search) != null;
            }
        });
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        return host.until(SearchActivity.class);
    }

    @Test
    public void searchAfterTheScreenTurns() {
        // host.recreate returns a new SearchActivity instance, and every lookup after it must use
        // that instance. A search typed after the recreation still reaches 6 results.
        SearchActivity search = (SearchActivity) host.recreate(openSearch());
        ((EditText) search.findViewById(R.id.search_view)).setText("zumo");
        shows(host, search, R.id.searchResultsCountText, "6");
    }

    @Test
    public void aFailedSearchRunsAgain() throws Exception {
        SearchActivity search = openSearch();
        FragmentSearch here = (FragmentSearch) ((FragmentPagerAdapter) ((ViewPager) search.findViewById(R.id.searchViewpager)).getAdapter()).getItem(0);
        final View progress = here.getView().findViewById(R.id.searchProgressBar);
        // the server is down: the request waits on a port that answers nothing, then the connection drops
        backend.Backend.stop();
        ServerSocket down = new ServerSocket(8765, 50, InetAddress.getByName("127.0.0.1"));
        EditText field = (EditText) search.findViewById(R.id.search_view);
        field.setText("zumo");
        host.untilVisible(progress, R.id.searchProgressBar);
        // The socket is closed only after the progress bar is visible, so the search was in flight
        // when its connection broke.
        down.close();
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() != View.VISIBLE;
            }
        });
        // The backend is restarted before the same text is set again. Setting the unchanged "zumo"
        // once more still starts a new search, which now returns 6.
        backend.Backend.start();
        field.setText("zumo");
        results(here, 6);
    }

    /** Scrolls the results list to its end until it holds the count, which its header shows. */
    private void results(final FragmentSearch tab, final int count) {
        final ListView list = (ListView) tab.getView().findViewById(R.id.searchListView);
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // setSelection(getCount() - 1) runs on every check, so each newly loaded page is
                // scrolled past in turn. The count must match exactly, not just reach the target.
                list.setSelection(list.getCount() - 1);
                return tab.mAdapter.getCount() == count;
            }
        });
        // Once the rows are in, the header must show the same number as text.
        shows(host, tab.getView(), R.id.searchResultsCountText, String.valueOf(count));
    }
}

/*
 * Robolectric tests of the home screen's entry tiles, the navigation drawer and the share action.
 * drawer() opens the drawer, uses find() to locate the menu item by its title text, clicks it and
 * steps the host. content() flushes pending fragment transactions and returns what sits in the
 * home content area. The tests check which activity or fragment each tap leads to and what the
 * drawer shows for a signed-in or an anonymous user.
 */
package com.cyrimex.android;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrimex.android.fragments.FragmentOrdersList;
import com.cyrimex.android.model.StoreType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the side drawer and sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    /** Opens the drawer and taps the item with the given id. */
    static void drawer(Host host, Activity a, int itemId) throws Exception {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The host is stepped once after opening and once after the click, before anything is
        // searched or checked.
        host.step();
        // The item is found by its title text inside the NavigationView, and its parent view
        // receives the click. If a title showed twice, the first match would be used.
        NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
        ((View) find(nav, nav.getMenu().findItem(itemId).getTitle().toString()).getParent()).performClick();
        host.step();
    }

    /** The first text view under root showing exactly the text, or null. */
    static TextView find(View root, String text) {
        // The walk checks the root before its children, and the first match ends the search.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Passes host.until a condition that holds once some text view under root shows exactly the
     * text.
     */
    static void waitFor(Host host, final View root, final String text) {
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return find(root, text) != null;
            }
        });
    }

    @Test
    public void homeOpensEatShopAndAirFlows() {
        // Each tap on a tile starts MainShopActivity, which is finished at once; the static
        // mStoreType it leaves behind tells which tile was used, FOOD for eat and SHOP for shop.
        // The air tile opens MainAirActivity.
        HomeActivity home = host.launchApp("ana-token");
        home.findViewById(R.id.homeEatLayout).performClick();
        host.until(MainShopActivity.class).finish();
        assertEquals(StoreType.FOOD, MainShopActivity.mStoreType);
        host.until(HomeActivity.class).findViewById(R.id.homeShopLayout).performClick();
        host.until(MainShopActivity.class).finish();
        assertEquals(StoreType.SHOP, MainShopActivity.mStoreType);
        host.until(HomeActivity.class).findViewById(R.id.homeAirLayout).performClick();
        host.until(MainAirActivity.class);
    }

    @Test
    public void drawerShowsUserAndOpensOrdersFromHomeAndStores() throws Exception {
        HomeActivity home = host.launchApp("ana-token");
        NavigationView nav = (NavigationView) home.findViewById(R.id.navigation_view);
        View header = nav.getHeaderView(0);
        // A signed-in user's name and email appear in the drawer header, and the orders item is
        // visible.
        assertEquals("Ana García", ((TextView) header.findViewById(R.id.drawerHeaderName)).getText().toString());
        assertEquals("ana@example.com", ((TextView) header.findViewById(R.id.drawerHeaderEmail)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_orders).isVisible());

        // Orders puts FragmentOrdersList and its toolbar title into the home content. Home removes
        // it again, leaving no fragment and the logo visible.
        drawer(host, home, R.id.nav_orders);
        assertTrue(content(home) instanceof FragmentOrdersList);
        assertEquals(home.getString(R.string.order_list_toolbar_title), home.getSupportActionBar().getTitle());
        drawer(host, home, R.id.nav_home);
        assertNull(content(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.toolbarLogoImage).getVisibility());

        home.findViewById(R.id.homeShopLayout).performClick();
        // From the shop screen the orders item opens a new HomeActivity, a different instance from
        // the first, showing the orders list.
        drawer(host, host.until(MainShopActivity.class), R.id.nav_orders);
        HomeActivity orders = host.until(HomeActivity.class);
        assertTrue(orders != home && content(orders) instanceof FragmentOrdersList);
    }

    @Test
    public void drawerHidesOrdersFromAnAnonymousUser() {
        HomeActivity home = host.launchApp(null);
        NavigationView nav = (NavigationView) home.findViewById(R.id.navigation_view);
        // A null token leaves the orders item hidden.
        assertFalse(nav.getMenu().findItem(R.id.nav_orders).isVisible());
    }

    @Test
    public void shareOpensAChooserWithTheShareText() throws Exception {
        HomeActivity home = host.launchApp("ana-token");
        drawer(host, home, R.id.nav_share);
        // Sharing starts an ACTION_CHOOSER intent titled share_chooser_title. It wraps an intent
        // whose EXTRA_TEXT is share_message.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(home.getString(R.string.share_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithNoUserAfterTheSystemRestoredHome() throws Exception {
        // A restarted process comes back on the home screen without the splash's sign-in.
        HomeActivity home = (HomeActivity) host.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        drawer(host, home, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(home.isFinishing());
    }

    static Object content(AppCompatActivity a) {
        // Pending transactions run first, so a fragment just added or removed by a drawer click is
        // reflected. A null result means nothing is in homeContentLayout.
        a.getSupportFragmentManager().executePendingTransactions();
        return a.getSupportFragmentManager().findFragmentById(R.id.homeContentLayout);
    }
}

/*
 * Shared base activity for the app's screens: it marks the app as started for the GCM listener
 * while an instance lives, restores the current address and refreshes the drawer on each resume,
 * and reports app activation to the Facebook events logger. Subclasses set mToolbar and then call
 * initNavigationDrawer with a section number. That call inflates the drawer header, wires the menu
 * handling for that section and links the toggle to the toolbar. loadContentFragment swaps content
 * fragments into homeContentLayout and retitles the toolbar through setToolbar.
 * loadMultiCartFromServer fetches the cart for the current address into DataModel and, when the
 * activity is a MainShopActivity, moves and refreshes its tabs.
 */
package com.cyrimex.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.facebook.appevents.AppEventsLogger;
import com.cyrimex.android.fragments.FragmentOrderDetail;
import com.cyrimex.android.fragments.FragmentOrdersList;
import com.cyrimex.android.gcm.MyGcmListenerService;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.Multicart;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCompatBase extends AppCompatActivity {

    protected AlertDialog mErrorDialog;

    /**
     * Fragment tag for the orders list, also used as the boolean intent extra key that makes
     * HomeActivity open that list when it starts.
     */
    public static final String TAG_ORDERS_LIST = "OrdersList";
    /**
     * HomeActivity.onBackPressed compares the top fragment's tag against this value to decide
     * whether an order detail is showing.
     */
    public static final String TAG_ORDER_HISTORY_DETAIL = "OrderHistoryDetail";
    public static final int LOGIN_CODE = 102;

    /**
     * Must be assigned by the subclass before initNavigationDrawer and setToolbar run, since they
     * hand it to the drawer toggle and set its title.
     */
    protected Toolbar mToolbar;
    protected DrawerLayout mDrawerLayout;
    /**
     * Set only by initNavigationDrawer; showDrawerOptions dereferences it and mHeaderLayout, so
     * the drawer must be initialised before the first onResume.
     */
    private NavigationView navigationView;
    private RelativeLayout mHeaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static flag read by MyGcmListenerService; it is set on each create and cleared in
        // onDestroy.
        MyGcmListenerService.appStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // DataModel holds the address in a static field that can be null, for example on a fresh
        // start; it is reloaded from preferences so later readers such as loadMultiCartFromServer
        // find a value.
        if(DataModel.currentAddress == null){
            PreferencesEditor mPrefsEditor = new PreferencesEditor(this);
            DataModel.currentAddress = mPrefsEditor.getCurrentAddress();
        }
        // login drawer options
        showDrawerOptions();

        //=== ANALYTICS EVENTS ===
        AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        //=== ANALYTICS EVENTS ===
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyGcmListenerService.appStarted = false;
    }

    /**
     * sectionId 0 is Home and 1 to 3 are the store sections; the value picks both the header
     * picture and how menu items behave. Any other value keeps the default header background and
     * makes menu taps only toggle the check and close the drawer.
     */
    public void initNavigationDrawer(final int sectionId) {

        // --------------  NAVIGATION DRAWER  ---------------
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // These fields are set first because showDrawerOptions, called below and in every
        // onResume, reads navigationView and mHeaderLayout.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //  Header Layout
        mHeaderLayout = (RelativeLayout) navigationView.inflateHeaderView(R.layout.drawer_header);

        //  Set Background image according to kind of product selected
        switch (sectionId){
            case 0: // Home
                mHeaderLayout.setBackgroundResource(R.drawable.home_picture_tiny);
                break;
            case 1: // Eat
                mHeaderLayout.setBackgroundResource(R.drawable.home_food_picture_3_tiny);
                break;
            case 2: // Shop
                mHeaderLayout.setBackgroundResource(R.drawable.home_shopping_picture_3_tiny);
                break;
            case 3: // Air
                mHeaderLayout.setBackgroundResource(R.drawable.home_air_picture_3_tiny);
                break;
        }

        // Show attached item among drawer items
        showDrawerOptions();

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // Toggles the tapped item's checked state before the drawer closes.
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                mDrawerLayout.closeDrawers();

                // sectionId is captured when the drawer is built, so the same menu item acts
                // differently on Home and on a store screen.
                switch (sectionId) {
                    case 0: // HOME

                        switch (menuItem.getItemId()) {
                            case R.id.nav_home:
                                // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties
                                // the whole back stack; the title is then hidden and the logo
                                // shown again, undoing what setToolbar did.
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                getSupportActionBar().setDisplayShowTitleEnabled(false);
                                ((ImageView) findViewById(R.id.toolbarLogoImage)).setVisibility(View.VISIBLE);
                                break;
                            case R.id.nav_orders:
                                // contentId 1 loads the orders list, so the productId and kind
                                // arguments are not used.
                                loadContentFragment(1, TAG_ORDERS_LIST, 0, "");
                                break;
                            case R.id.nav_share:
                                shareApp();
                                break;

                        }
                        break;
                    case 1: // EAT
                    case 2: // SHOP
                    case 3: // AIR

                        switch (menuItem.getItemId()) {
                            case R.id.nav_home: // If HOME item is pressed in Store Screen from side drawer will close the activity.
                                // Finishing the store activity returns to whatever activity sits
                                // below it in the task.
                                finish();
                                break;
                            case R.id.nav_orders: // If Orders item is pressed in Store Screen from side drawer will launch Home activity showing Orders List
                                // The TAG_ORDERS_LIST extra makes HomeActivity.onCreate open the
                                // orders list right away.
                                Intent intent = new Intent(AppCompatBase.this, HomeActivity.class);
                                intent.putExtra(TAG_ORDERS_LIST, true);
                                startActivity(intent);
                                break;

                            case R.id.nav_share:
                                shareApp();
                                break;
                        }
                        break;
                }
                return true;
            }
        });

        // Links the drawer to mToolbar's navigation button, so mToolbar must already be set; the
        // overridden callbacks only call through to the base class.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string
                .openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Aligns the toggle icon with whether the drawer is currently open.
        actionBarDrawerToggle.syncState();

    }

    /**
     * Shows the orders item and fills the header name and email only for a logged-in user whose
     * profile is not anonymous; a null name or email leaves that header line as it was. In every
     * other case the orders item is hidden.
     */
    public void showDrawerOptions(){
        // Hide/Show attached item among navigation drawer items
        if(DataModel.currentUser != null && DataModel.currentUser.getProfile() != ProfileType.ANONYMOUS) {
            navigationView.getMenu().findItem(R.id.nav_orders).setVisible(true);
            if (DataModel.currentUser.getName() != null) {
                ((TextView) mHeaderLayout.findViewById(R.id.drawerHeaderName)).setText(DataModel.currentUser.getName());
            }
            if (DataModel.currentUser.getEmail() != null) {
                ((TextView) mHeaderLayout.findViewById(R.id.drawerHeaderEmail)).setText(DataModel.currentUser.getEmail());
            }
        }else{
            navigationView.getMenu().findItem(R.id.nav_orders).setVisible(false);
        }
    }

    /**
     * contentId 1 clears the back stack and shows the orders list; contentId 2 shows the detail
     * for productId and kind on top of it. Each replacement into homeContentLayout is added to the
     * back stack, so opening a detail from the list leaves two entries.
     */
    public void loadContentFragment(int contentId, String tag, int productId, String kind) {

        Fragment fragment = null;

        switch (contentId) {
            case 1:
                // The pop is queued before the commit below and pending operations run in order,
                // so the list ends up as the only back-stack entry.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragment = new FragmentOrdersList();
                setToolbar(R.string.order_list_toolbar_title);
                break;
            case 2:
                fragment = FragmentOrderDetail.newInstance(productId, kind);
                setToolbar(R.string.order_detail_toolbar_title);
                break;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.homeContentLayout, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * After a recreation the manager has restored the pager's pages under its tags and the pager
     * shows those, so the adapter must hand out the same ones.
     */
    protected Fragment restoredPage(int pagerId, int position, Fragment fresh) {
        // The tag mirrors the one FragmentPagerAdapter gives its pages, built from the pager id
        // and the position, which is the default item id; for pager id 7 and position 1 the lookup
        // is "android:switcher:7:1".
        Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        return page != null ? page : fresh;
    }

    //--------------------
    protected void setToolbar(int resTitle) {
        // Shows the given title in place of the logo; the logo view is looked up first because the
        // layout may not contain it.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (findViewById(R.id.toolbarLogoImage) != null) {
            ((ImageView) findViewById(R.id.toolbarLogoImage)).setVisibility(View.GONE);
        }
        mToolbar.setTitle(resTitle);
    }

    /**
     * DataModel.currentAddress must be non-null, as its id is read when the request is built.
     * repositionTab makes a MainShopActivity jump to the stores tab or the cart tab, while the
     * cart tab reload and the cart icon update run either way.
     */
    public void loadMultiCartFromServer(final boolean repositionTab) {
        L.i(" loadMultiCartFromServer start ");

        ServerApi.getServerApi(this).getCartByCoords(new ServerApiResponse() {

            @Override
            public void onSuccess(JSONObject json) {
                L.i(" loadMultiCartFromServer: getCartByCoords >>> " + json.toString());

                try {
                    // A parse failure or any exception from the shop callbacks is caught below and
                    // only printed, so the screen keeps its previous cart state.
                    Multicart mc = GsonUtils.getGson().fromJson(json.toString(), Multicart.class);
                    // A null parse result leaves the previous checkout unchanged, and the tab
                    // logic below still runs on it.
                    if (mc != null) {
                        // update current multicart checkout version
                        DataModel.currentMultiCartCheckout.updateCartCheckout(mc);
                    }

                    L.i("Update cart AppCompatBase " + DataModel.currentMultiCartCheckout.getnItems());

                    if (AppCompatBase.this instanceof MainShopActivity) {
                        if (repositionTab) {
                            // With 0 items the stores tab is selected; with, say, 3 items the cart
                            // tab is selected and refreshStoresBottom is called.
                            if (DataModel.currentMultiCartCheckout.getnItems() == 0) {
                                ((MainShopActivity) AppCompatBase.this).selectStoresTab();
                            } else {
                                ((MainShopActivity) AppCompatBase.this).selectCartTab();
                                ((MainShopActivity) AppCompatBase.this).refreshStoresBottom();
                            }
                        }
                        ((MainShopActivity) AppCompatBase.this).reloadCartTab();
                        ((MainShopActivity) AppCompatBase.this).updateCartIconMain();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONArray json) {
            }

            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VolleyError error) {
                L.e("ERROR:: loadMultiCartFromServer volley error " + error);
                // Only an error response with a body is shown. Volley errors such as timeouts
                // carry no networkResponse and are just logged. The raw body goes to the snack.
                // The cast requires the activity to implement TabBarListener, and a
                // ClassCastException lands in the second catch.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String mBody = new String(error.networkResponse.data, "UTF-8");
                        L.i(" loadMultiCartFromServer volley error " + mBody);
                        ((TabBarListener) AppCompatBase.this).showSnackError(SnackErrorType.FROM_SERVER, mBody, false, null);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }, String.valueOf(DataModel.currentAddress.getId()));

    }

    /**
     * Opens the system chooser for a plain-text share of the app message. On Lollipop and later
     * the chosen target opens as a new document in recents, while earlier versions get the older
     * flag that clears it when the task is reset.
     */
    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
        startActivity(Intent.createChooser(share, getString(R.string.share_chooser_title)));

        // Employee shares are not reported, and an analytics failure does not affect the share
        // that has already started. A share with no current user is reported.
        if(DataModel.currentUser == null || DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE){
            try {
                Answers.getInstance().logShare(new ShareEvent()
                        .putMethod("TopMenu")
                        .putContentType("Global"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

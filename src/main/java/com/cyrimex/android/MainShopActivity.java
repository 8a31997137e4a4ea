/*
 * Runs a five-step shopping flow (map, stores, cart, details, card payment) as a tab bar over a
 * pager of fragments. Tab taps go through tabListener rather than moving the pager directly. Each
 * tap is checked against the completion flags in mTabCompleted, the login state, and the address
 * and cart kept in DataModel. A rejected tap shows a snackbar, dialog or login screen, and
 * goToSelectedTab then posts a delayed reselect of mCurrentTab. Accepted taps reach setCurrentTab,
 * which switches the page, sets the toolbar and records the new current tab. Fragments call back
 * through the TabBarListener methods to mark steps done, move between tabs and refresh the cart
 * badge and other pages.
 */
package com.cyrimex.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrimex.android.adapters.ViewPagerAdapter;
import com.cyrimex.android.fragments.FragmentCard;
import com.cyrimex.android.fragments.FragmentCart;
import com.cyrimex.android.fragments.FragmentDetails;
import com.cyrimex.android.fragments.FragmentMap;
import com.cyrimex.android.fragments.FragmentStoreHome;
import com.cyrimex.android.fragments.FragmentStoreProducts;
import com.cyrimex.android.fragments.FragmentStoreRoot;
import com.cyrimex.android.fragments.FragmentStores;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.model.StoreType;
import com.cyrimex.android.ui.DeactivableViewPager;
import com.github.mrengineer13.snackbar.SnackBar;
import com.cyrimex.android.utils.FragmentUtils;
import com.cyrimex.android.utils.L;

public class MainShopActivity extends AppCompatBase implements TabBarListener {

    /**
     * Tab indexes. They must match the order of pages added in setupViewPager and the rows of
     * myImageList, because getItem results are cast by these indexes.
     */
    public static final int TAB_MAP = 0;
    public static final int TAB_STORES = 1;
    public static final int TAB_CART = 2;
    public static final int TAB_DETAILS = 3;
    public static final int TAB_CARD_PAY = 4;

    /**
     * Chosen in onCreate from the intent extras. It is static, so it is shared by every instance
     * and can be read by other classes without an activity reference.
     */
    public static StoreType mStoreType;

    private DeactivableViewPager mViewPager;
    private Toolbar mToolbar;
    private TabLayout mTabLayout;
    /**
     * The last accepted tab. goToSelectedTab reselects it to undo a rejected tap, so it must be
     * set before any check can fail; selectMapTab, selectStoresTab and selectCartTab set it during
     * setup.
     */
    private TabLayout.Tab mCurrentTab = null;
    private int mCurrentTabPosition = 0;
    private SnackBar mSnackBar;
    /**
     * When true, showing the stores tab reloads the stores list. Showing the map tab clears it,
     * and fragments set it through setAddressHasChanged.
     */
    private boolean mAddressHasChanged = true;
    /**
     * One-shot flag: the next onTabSelected call only clears it and returns, so a programmatic
     * select skips all checks.
     */
    private boolean mDoNotSelect = false;
    /**
     * Set when the user confirms the update-address dialog, so the next map selection goes through
     * without asking again.
     */
    private boolean mUpdateMap = false;

    /**
     * Per-tab step completion. SparseBooleanArray.get returns false for a missing key, so any tab
     * never set counts as not done.
     */
    private SparseBooleanArray mTabCompleted = new SparseBooleanArray();

    /**
     * One row per tab in TAB_ order, with columns for the active, idle and done icons, as read by
     * colorTabs.
     */
    private int[][] myImageList = {{R.drawable.ic_tab_1_active, R.drawable.ic_tab_1, R.drawable.ic_tab_1_done},
            {R.drawable.ic_tab_2_active, R.drawable.ic_tab_2, R.drawable.ic_tab_2_done},
            {R.drawable.ic_tab_3_active, R.drawable.ic_tab_3, R.drawable.ic_tab_3_done},
            {R.drawable.ic_tab_4_active, R.drawable.ic_tab_4, R.drawable.ic_tab_4_done},
            {R.drawable.ic_tab_5_active, R.drawable.ic_tab_5, R.drawable.ic_tab_5_done}};

    /**
     * Decides every tab tap; setupTabIcons installs it as the only selection listener.
     */
    TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Consumes the flag set by checkAddress, so the map select made there neither runs
            // checks nor recolors.
            if (mDoNotSelect){
                mDoNotSelect = false;
                return;
            }

            int newTabPosition = tab.getPosition();
            L.i("tabSelected >> " + newTabPosition);

            // A forward jump of two or more tabs needs the step before the target, or the target
            // itself, marked complete. For example, going from map (0) to details (3) needs a
            // login and tab 2 or 3 complete. Backward moves and single steps go to the switch
            // instead.
            if (newTabPosition - mCurrentTabPosition > 1) {
                L.i("tabSelected >> +1 position " + newTabPosition);
                if (newTabPosition > TAB_CART) {
                    if (isUserLogged()) {
                        checkTabComplete(tab, newTabPosition);
                    }
                } else {
                    checkTabComplete(tab, newTabPosition);
                }
            } else {
                switch (newTabPosition) {
                    case TAB_MAP:
//                        If we already have a cart and something has been added
                        if (DataModel.currentMultiCartCheckout.getnItems() > 0) {
//                          If we have asked before to update map or address
                            if (mUpdateMap) {
                                setCurrentTab(tab);
                                mUpdateMap = false;
                            } else  {
                                // The cart has items and no confirmation was given yet, so the
                                // user is asked before returning to the map.
                                showUpdateCartDialog(tab);
                            }
                        } else {
                            setCurrentTab(tab);
                        }
                        break;

                    case TAB_STORES:
                        // checkAddress may itself show the map or start the stores flow and return
                        // false; in that case the tab is not switched here.
                        if (checkAddress()) {
                            checkTabComplete(tab, newTabPosition);
                        }
                        break;
                    case TAB_CART:
                            checkTabComplete(tab, newTabPosition);
                        break;
                    case TAB_DETAILS:
                        // Details needs a logged-in client or employee; otherwise login opens and
                        // the tap is undone.
                        if (isUserLogged()) {
                            checkTabComplete(tab, newTabPosition);
                        }
                        break;
                    case TAB_CARD_PAY:
                        // Card payment needs valid order details; checkDetails marks details
                        // complete when they pass.
                        if (checkDetails()) {
                            checkTabComplete(tab, newTabPosition);
                        }
                        break;
                }
            }
            // Runs even when the tap was rejected. The delayed reselect of the current tab later
            // comes back through this listener and recolors again.
            colorTabs(newTabPosition);

//           Force update menu
            invalidateOptionsMenu();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting the current tab only logs; no checks and no page switch happen.
            int newTabPosition = tab.getPosition();
            L.i("tabReSelected >> " + newTabPosition);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_shop_activity);

        // getExtras() must not be null, so the starting intent needs extras. isFood wins when both
        // flags are set, and neither flag gives ALL.
        if (getIntent().getExtras().getBoolean("isFood", false)){
            mStoreType = StoreType.FOOD;
        } else if (getIntent().getExtras().getBoolean("isShop", false)){
            mStoreType = StoreType.SHOP;
        } else {
            mStoreType = StoreType.ALL;
        }

        // setShopToolbar reads mStoreType, so it has to follow the branch above.
        setShopToolbar();
        // Set the ViewPager with the sections adapter.
        mViewPager = (DeactivableViewPager) findViewById(R.id.shopViewpager);
        mViewPager.setEnabled(false);
        // The adapter must be set before setupWithViewPager, which builds one tab per page, and
        // setupTabIcons needs those five tabs to exist.
        setupViewPager();

        mTabLayout = (TabLayout) findViewById(R.id.shopTabs);
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabIcons();
    }

    private void setShopToolbar(){
        mToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setTitleTextAppearance(this, R.style.AppCompatTitle);
        mToolbar.setSubtitleTextAppearance(this, R.style.AppCompatSubtitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The drawer is set up with 1 for FOOD and 2 for SHOP or ALL.
        initNavigationDrawer(mStoreType == StoreType.FOOD ? 1 : 2);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_drawer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return to the screen, the product quantities, the cart page and the cart badge are
        // refreshed from DataModel.
        refreshAdaptersFromFragments();
        reloadCartTab();
        updateCartIconMain();
    }

    public void refreshAdaptersFromFragments() {
        // Only the fragment FragmentUtils reports as current is refreshed, and only when it is a
        // store home or product list; other types are left alone.
        Fragment frag = FragmentUtils.getCurrentFragment(this);

        if (frag instanceof FragmentStoreHome) {
            ((FragmentStoreHome) frag).onUpdateAllProductQuantity();
            ((FragmentStoreHome) frag).onUpdateProductQuantity();
        }
        if (frag instanceof FragmentStoreProducts) {
            ((FragmentStoreProducts) frag).onUpdateAllProductQuantity();
            ((FragmentStoreProducts) frag).onUpdateProductQuantity();
        }
    }

    @SuppressLint("InflateParams")
    private void setupTabIcons() {
        LayoutInflater inflater = LayoutInflater.from(this);
        ImageView tabOne = (ImageView) inflater.inflate(R.layout.custom_tab, null);
        tabOne.setImageResource(R.drawable.ic_tab_1);
        // getTabAt(TAB_MAP..TAB_CARD_PAY) relies on the adapter having exactly five pages.
        mTabLayout.getTabAt(TAB_MAP).setCustomView(tabOne);
        mTabCompleted.put(TAB_MAP, false);
        ImageView tabTwo = (ImageView) inflater.inflate(R.layout.custom_tab, null);
        tabTwo.setImageResource(R.drawable.ic_tab_2);
        mTabLayout.getTabAt(TAB_STORES).setCustomView(tabTwo);
        mTabCompleted.put(TAB_STORES, false);
        // The cart tab uses its own layout, holding the tabCartBadge icon and the tabCartBadgeText
        // count that colorTabs and updateCartIconMain look up by id.
        RelativeLayout tabThree = (RelativeLayout) inflater.inflate(R.layout.custom_cart_tab, null);
        mTabLayout.getTabAt(TAB_CART).setCustomView(tabThree);
        mTabCompleted.put(TAB_CART, false);
        ImageView tabFour = (ImageView) inflater.inflate(R.layout.custom_tab, null);
        tabFour.setImageResource(R.drawable.ic_tab_4);
        mTabLayout.getTabAt(TAB_DETAILS).setCustomView(tabFour);
        mTabCompleted.put(TAB_DETAILS, false);
        ImageView tabFive = (ImageView) inflater.inflate(R.layout.custom_tab, null);
        tabFive.setImageResource(R.drawable.ic_tab_5);
        mTabLayout.getTabAt(TAB_CARD_PAY).setCustomView(tabFive);
        mTabCompleted.put(TAB_CARD_PAY, false);

        // Only tabListener moves the pager; setupWithViewPager's own listener would skip its checks.
        mTabLayout.clearOnTabSelectedListeners();
//        Event for clicks on menu
        mTabLayout.setOnTabSelectedListener(tabListener);

        // Picks the starting tab: with no address, the map; with an address and an empty cart,
        // stores without a reload; with items, the cart. Each select*Tab marks the earlier steps
        // complete and sets mCurrentTab.
        if (DataModel.currentAddress == null) {
            selectMapTab();
            colorTabs(TAB_MAP);
        } else {
            if (DataModel.currentMultiCartCheckout.getnItems() == 0) {
                mAddressHasChanged = false;
                selectStoresTab();
            } else {
                selectCartTab();
            }

            // The cart is loaded from the server only when an address is known.
            loadMultiCartFromServer(true);
        }
    }

    private void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Pages are added in TAB_ order, because other methods cast getItem(TAB_...) to the
        // matching fragment class.
        adapter.addFragment(restoredPage(R.id.shopViewpager, TAB_MAP, FragmentMap.newInstance(null, false, false, null)));
        adapter.addFragment(restoredPage(R.id.shopViewpager, TAB_STORES, new FragmentStoreRoot()));
        adapter.addFragment(restoredPage(R.id.shopViewpager, TAB_CART, new FragmentCart()));
        adapter.addFragment(restoredPage(R.id.shopViewpager, TAB_DETAILS, new FragmentDetails()));
        adapter.addFragment(restoredPage(R.id.shopViewpager, TAB_CARD_PAY, FragmentCard.newInstance(false)));
        mViewPager.setAdapter(adapter);
    }

    /**
     * Asks before returning to the map while the cart holds items. Confirming sets mUpdateMap and
     * selects the map tab again, so the listener lets it through.
     */
    private void showUpdateCartDialog(final TabLayout.Tab tab){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_logo)
                .setTitle(R.string.action_update_address)
                .setMessage(R.string.order_data_update_address)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mUpdateMap = true;
                        mTabLayout.getTabAt(TAB_MAP).select();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        alert.show();

        // Runs right after show(), so while the dialog is up the tab bar returns to the current
        // tab after 100 ms.
        goToSelectedTab(100);
    }

    /**
     * Validate if we have pressed on Continue when user has selected the address
     * @return true if the stores tab can be selected, false if the map tab handles it
     */
    private boolean checkAddress(){
        FragmentMap mapFrag = (FragmentMap) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_MAP);

        boolean canGoTo = true;

        // With an address, the tab is blocked only when mapFrag.checkCurrentAddress() is true. In
        // that case the map fragment continues to stores and the tap is undone after 200 ms.
        // Without an address, the map tab is shown first.
        if (DataModel.currentAddress != null) {
            // Show stores
            if (mapFrag.checkCurrentAddress()) {
                mapFrag.onClickContinueSeeStores();
                goToSelectedTab(200);
                canGoTo = false;
            }
        } else {
//                        Prevent recursive listener
            mDoNotSelect = true;
            mTabLayout.getTabAt(TAB_MAP).select();
//                        Show stores
            mapFrag.onClickContinueSeeStores();
            canGoTo = false;
        }

        return canGoTo;
    }

    /**
     * Returns true for a CLIENT or EMPLOYEE user; otherwise opens login with request LOGIN_CODE,
     * handled in onActivityResult, and goes back to the current tab.
     */
    private boolean isUserLogged(){
        boolean canGoTo = true;
//                        User has to be authenticated
        if (DataModel.currentUser == null || (DataModel.currentUser.getProfile() != ProfileType.CLIENT && DataModel.currentUser.getProfile() != ProfileType.EMPLOYEE)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, LOGIN_CODE);
            goToSelectedTab(200);
            canGoTo = false;
        }
        return canGoTo;
    }

    /**
     * Returns false when there is no address, the details fragment is missing, or its validation
     * fails; a failed validation also undoes the tap after 200 ms. On success, the card page's
     * order values are refreshed before that page is shown.
     */
    private boolean checkDetails(){
        boolean canGoTo = false;
        if (DataModel.currentAddress != null) {
            FragmentDetails detailsFrag = (FragmentDetails) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_DETAILS);
            if (detailsFrag != null) {
                if (detailsFrag.validateOrderData()) {
                    setTabCompleted(TAB_DETAILS, true);

                    refreshOrderBallsValues();
                    canGoTo = true;
                } else {
                    goToSelectedTab(200);
                }
            }
        }

        return canGoTo;
    }

    private void goToSelectedTab(int delay){
        // The Handler posts to this thread's looper. The delay lets the current selection event
        // finish before the old tab is selected again. mCurrentTab must be non-null when it runs.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.i("mCurrentTab.select");
                mCurrentTab.select();
            }
        }, delay);
    }

    private void checkTabComplete(TabLayout.Tab tab, int posTab) {
        // Blocks the move only when both the previous step and the target are incomplete, and the
        // snackbar names the missing step by the previous tab. For example, posTab 2 checks tabs 1
        // and 2 and, if neither is done, shows NO_PRODUCTS_SELECTED. Every caller passes a tab of
        // 1 or more, so posTab - 1 is never negative.
        if (!mTabCompleted.get(posTab - 1) && !mTabCompleted.get(posTab)) {
            goToSelectedTab(200);
            L.i("checkTabComplete " + posTab);
            switch (posTab - 1) {
                case TAB_MAP:
                    showSnackError(SnackErrorType.NO_STORES, "", true, null);
                    break;

                case TAB_STORES:
                    showSnackError(SnackErrorType.NO_PRODUCTS_SELECTED, "", true, null);
                    break;
                default:
                    showSnackError(SnackErrorType.MISSING_STEP, "", true, null);
                    break;
            }
        } else {
            setCurrentTab(tab);
        }
    }

    private void setCurrentTab(TabLayout.Tab tab){

        if (mSnackBar != null) {
            mSnackBar.hide();
        }
        int newTabPosition = tab.getPosition();
        L.i("setCurrentTab >> " + newTabPosition);

        // Select new pager
        getSupportFragmentManager().executePendingTransactions();

        mViewPager.setCurrentItem(newTabPosition);
        switch (newTabPosition) {
            case TAB_MAP:
                setToolbar(getString(R.string.toolbar_title_map), "", R.drawable.ic_menu_drawer);
                mAddressHasChanged = false;
                break;

            case TAB_STORES:
                FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) mViewPager.getAdapter();
                Fragment storeFrag = pagerAdapter.getItem(newTabPosition);
                L.i(">>>>>>> mAddressHasChanged >> " + mAddressHasChanged);

                if (storeFrag instanceof FragmentStoreRoot) {
                    FragmentStoreRoot newFrag = (FragmentStoreRoot) storeFrag;

                    // A currentStoreId of 0 gets the generic choose-store title. Otherwise the
                    // title is the store name, with the category name or an empty subtitle.
                    if (DataModel.currentStoreId == 0) {
                        setToolbar(getString(R.string.toolbar_title_choose_store), "", R.drawable.ic_menu_drawer);
                    } else {
                        setToolbar(DataModel.currentStoreName, DataModel.currentCategory != null ? DataModel.currentCategory.getName() : "", R.drawable.ic_menu_drawer);
                    }

                    if (mAddressHasChanged) {
                        newFrag.reloadStores();
                    }
                }
                break;

            case TAB_CART:
                setToolbar(getString(R.string.toolbar_title_cart), "", R.drawable.ic_menu_drawer);
                break;

            case TAB_DETAILS:
                setToolbar(getString(R.string.toolbar_title_details), "", R.drawable.ic_menu_drawer);
                break;

            case TAB_CARD_PAY:
                setToolbar(getString(R.string.toolbar_title_card), "", R.drawable.ic_menu_drawer);
                break;
        }

//        Set new current items
        mCurrentTabPosition = newTabPosition;
        mCurrentTab = tab;
    }

    @Override
    public void setToolbar(String title, String subtitle, int navIcon) {
        mToolbar.setTitle(title);
        mToolbar.setSubtitle(subtitle);
    }

    @Override
    public void setTabCompleted(int tabPos, boolean isCompleted) {
        mTabCompleted.put(tabPos, isCompleted);
    }

    @Override
    public void colorTabs(int tabNewPosition) {
        int drawableId;
//update icons
        for (int tabPos = 0; tabPos < 5; tabPos++) {
            if (tabPos == tabNewPosition) {
                drawableId = myImageList[tabPos][0];
            } else if (tabPos >= tabNewPosition) {
                if (tabPos > tabNewPosition) {
                    drawableId = (mTabCompleted.get(tabPos)) ? myImageList[tabPos][2] : myImageList[tabPos][1];
                } else {
                    drawableId = myImageList[tabPos][1];
                }

            } else {
                drawableId = myImageList[tabPos][2];
            }

            // The cart tab's custom view is a layout, so its icon is found by id; for the other
            // tabs the custom view is the ImageView itself.
            if (tabPos == TAB_CART) {
                ImageView myCart = (ImageView) mTabLayout.getTabAt(tabPos).getCustomView().findViewById(R.id.tabCartBadge);
                myCart.setImageResource(drawableId);
            } else {
                ((ImageView) mTabLayout.getTabAt(tabPos).getCustomView()).setImageResource(drawableId);
            }
        }
    }

    @Override
    public void showSnackError(SnackErrorType errorType, String msgServer, boolean clearQueue, SnackBar.OnMessageClickListener onClickListener) {
        // FROM_SERVER shows msgServer as given; every other type shows its own string resource.
        String message = (errorType == SnackErrorType.FROM_SERVER) ? msgServer : getString(errorType.getRes());
        SnackBar.Builder snackBarBuilder = new SnackBar.Builder(this).withMessage(message).withStyle(SnackBar.Style.DEFAULT).withBackgroundColorId(R.color.sb_gray_bg).withDuration((short) 5000);
        // clearQueue drops snackbars still waiting, and the action label is added only when a
        // click listener is given.
        if (clearQueue) {
            snackBarBuilder.withClearQueued(true);
        }
        if (onClickListener != null) {
            snackBarBuilder.withOnClickListener(onClickListener).withActionMessage(getString(R.string.snackbar_action));
        }
        snackBarBuilder.show();
    }

    @Override
    public void setAddressHasChanged(boolean addressHasChanged) {
        mAddressHasChanged = addressHasChanged;
    }

    @Override
    public void refreshOrderBallsValues() {
        // The card page must be a FragmentCard at TAB_CARD_PAY for this cast to hold.
        FragmentCard cardFrag = (FragmentCard) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_CARD_PAY);

        cardFrag.setOrderBallsValues();
    }

    @Override
    public void getRoute() {
    }

    @Override
    public void goToNextTab() {
        L.i("goToNextTab >> " + (mCurrentTabPosition + 1));
        // Selects through the tab bar, so the move passes the same tabListener checks as a tap.
        mTabLayout.getTabAt(mCurrentTabPosition + 1).select();
    }

    @Override
    public void goToPreviousTab() {
        int newTabPos = mCurrentTabPosition - 1;
        L.i("goToPreviousTab >> " + newTabPos);
        // At the map tab there is no previous tab, so nothing happens.
        if (newTabPos >= 0) {
            mTabLayout.getTabAt(newTabPos).select();
        }
    }

    @Override
    public void goToMapTab() {
        mTabLayout.getTabAt(TAB_MAP).select();
    }

    @Override
    public void loadMultiCart() {
        L.i("MainActivity: loadMultiCart >> ");

        loadMultiCartFromServer(false);
    }

    @Override
    public void updateCartIcon() {
        updateCartIconMain();
    }

    @Override
    public void reloadCartTab() {
        FragmentCart cartFrag = (FragmentCart) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_CART);

        cartFrag.refreshCart();
    }

    @Override
    public void refreshStoresContent() {
        L.i(">>>>>>> refreshStoresContentFragment >> inici ");
        // Unlike refreshAdaptersFromFragments, only the all-products quantity update runs here.
        Fragment frag = FragmentUtils.getCurrentFragment(this);

        if (frag instanceof FragmentStoreHome) {
            L.i("reloadStores FragmentStores >> " + getSupportFragmentManager().getBackStackEntryCount());
            ((FragmentStoreHome) frag).onUpdateAllProductQuantity();
        }

        if (frag instanceof FragmentStoreProducts) {
            L.i("reloadStores FragmentStoreProducts >> " + getSupportFragmentManager().getBackStackEntryCount());
            ((FragmentStoreProducts) frag).onUpdateAllProductQuantity();
        }
    }

    @Override
    public void reloadDetailsTab() {
        FragmentDetails detailsFrag = (FragmentDetails) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_DETAILS);

        detailsFrag.fillDeliverySlotsGroup();
    }

    @Override
    public void defaultOnBack() {
        // Lets fragments fall back to the default back handling, skipping the tab logic in
        // onBackPressed.
        super.onBackPressed();
    }

    // Select a tab and mark the previous steps as completed
    public void selectMapTab() {
        // The map step counts as done only if an address already exists.
        if (DataModel.currentAddress != null) {
            setTabCompleted(TAB_MAP, true);
        }
        // mCurrentTab is set before select, so any undo posted during the selection has a tab to
        // return to.
        mCurrentTab = mTabLayout.getTabAt(TAB_MAP);
        mTabLayout.getTabAt(TAB_MAP).select();
        // The pager has already selected tab 0, so select() only reselects it and the map's title
        // is set here. mAddressHasChanged keeps its start value, so the stores load for the first
        // address chosen.
        setToolbar(getString(R.string.toolbar_title_map), "", R.drawable.ic_menu_drawer);
    }

    public void selectStoresTab() {
        // Marking map and stores done first lets checkTabComplete accept the selection.
        setTabCompleted(TAB_MAP, true);
        setTabCompleted(TAB_STORES, true);
        mCurrentTab = mTabLayout.getTabAt(TAB_STORES);
        mTabLayout.getTabAt(TAB_STORES).select();
    }

    public void selectCartTab() {
        // All three earlier steps are marked so the jump from map to cart passes checkTabComplete.
        setTabCompleted(TAB_MAP, true);
        setTabCompleted(TAB_STORES, true);
        setTabCompleted(TAB_CART, true);
        mCurrentTab = mTabLayout.getTabAt(TAB_CART);
        mTabLayout.getTabAt(TAB_CART).select();
    }

    public void updateCartIconMain(){
        // Does nothing until a cart exists in DataModel.
        if (DataModel.currentMultiCartCheckout != null) {
            int nItems = DataModel.currentMultiCartCheckout.getnItems();

            L.i("Update cart >> " +nItems);

            // The stores and cart steps count as done exactly when the cart has items.
            setTabCompleted(TAB_STORES, nItems > 0);
            setTabCompleted(TAB_CART, nItems > 0);

            TextView badgeText = (TextView) mTabLayout.getTabAt(TAB_CART).getCustomView().findViewById(R.id.tabCartBadgeText);

            // Zero hides the badge but keeps its space. Counts over 99 show 99; for example, 150
            // items shows 99.
            if (nItems == 0) {
                badgeText.setVisibility(View.INVISIBLE);
            } else {
                if (nItems > 99){
                    nItems = 99;
                }
                badgeText.setText(String.valueOf(nItems));
                badgeText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void refreshStoresBottom(){
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) mViewPager.getAdapter();
        // The stores page may be any of four fragment types, and each gets setBottomText; any
        // other type is ignored.
        Fragment fragmentStore = pagerAdapter.getItem(TAB_STORES);

        if (fragmentStore instanceof FragmentStoreRoot) {
            ((FragmentStoreRoot) fragmentStore).setBottomText();
        } else if (fragmentStore instanceof FragmentStores) {
            ((FragmentStores) fragmentStore).setBottomText();
        } else if (fragmentStore instanceof FragmentStoreHome) {
            ((FragmentStoreHome) fragmentStore).setBottomText();
        } else if (fragmentStore instanceof FragmentStoreProducts) {
            ((FragmentStoreProducts) fragmentStore).setBottomText();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_store, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action opens the drawer.
        int id = item.getItemId();
        L.d("onOptionsItemSelected:: " + id);
        switch (id) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu from tabListener, and only the stores
        // tab keeps the main_store items.
        menu.clear();

//        Only on this fragment we inflate the searchview
        switch (mCurrentTabPosition) {
            case TAB_STORES:
                getMenuInflater().inflate(R.menu.main_store, menu);
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LOGIN_CODE:
                // After a successful login started by isUserLogged, the cart is loaded if an
                // address is known. The flow then moves one tab past the current one, which is
                // where the blocked tap was undone back to.
                if (resultCode == RESULT_OK) { // Success login
                    if (DataModel.currentAddress != null) {
                        loadMultiCart();
                    }
                    goToNextTab();
                    showDrawerOptions();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        int fragmentCountInit = FragmentUtils.getFragmentCount(this);

        L.i("MainActivity: onBackPressed INIT >> " + fragmentCountInit);

        if (mSnackBar != null) {
            mSnackBar.hide();
        }
        // An open drawer takes the back press first.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            switch (mCurrentTabPosition) {
                case TAB_MAP:
                    // The map fragment handles its own back press.
                    FragmentMap mapFrag = (FragmentMap) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(mCurrentTabPosition);
                    mapFrag.onBack();
                    break;
                case TAB_STORES:
                    int numFragments = FragmentUtils.getFragmentCount(this);
                    L.i("MainActivity: onBackPressed >> " + numFragments);
                    // When FragmentUtils counts no fragments, the stores tab steps back to the map
                    // tab; otherwise the default back handling runs.
                    if (numFragments == 0) {
                        goToPreviousTab();
                    } else {
                        super.onBackPressed();
                    }

                    Fragment frag = ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(mCurrentTabPosition);
                    L.i("MainActivity: onBackPressed >> " + frag + " > " + frag.getTag());
                    break;
                case TAB_CART:
                case TAB_DETAILS:
                case TAB_CARD_PAY:
                    // The later steps always go back one tab instead of leaving the screen.
                    goToPreviousTab();
                    break;
                default:
                    super.onBackPressed();
            }
        }

        int fragmentCountFinal = FragmentUtils.getFragmentCount(this);
        L.i("MainActivity: onBackPressed FINAL >> " + fragmentCountFinal);
    }
}

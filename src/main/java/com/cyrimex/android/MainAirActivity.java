/*
 * Drives a four-step order wizard (map, what, details, card) as a ViewPager whose swiping is
 * disabled, so pages change only through setCurrentTab. Each tab tap goes through tabListener,
 * which validates the preceding step before moving the pager; a rejected tap is undone 200 ms
 * later by reselecting mCurrentTab. mTabCompleted records the finished steps: it decides whether a
 * tab may be entered and which icon colorTabs shows (active, normal or done). The TabBarListener
 * methods let the page fragments mark steps complete and move between tabs. Each onCreate starts a
 * fresh DataModel.currentMultiCartCheckout.
 */
package com.cyrimex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.Tab;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.cyrimex.android.adapters.ViewPagerAdapter;
import com.cyrimex.android.fragments.FragmentAirDetails;
import com.cyrimex.android.fragments.FragmentAirMap;
import com.cyrimex.android.fragments.FragmentAirWhat;
import com.cyrimex.android.fragments.FragmentCard;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.MulticartCheckout;
import com.cyrimex.android.model.ProfileType;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.ui.DeactivableViewPager;
import com.github.mrengineer13.snackbar.SnackBar;
import com.cyrimex.android.utils.L;

/**
 * - Show a 4 Tabs viewPager with 4 main steps of the order process (air, what, details, card)
 * - Handle previous and next buttons
 */
public class MainAirActivity extends AppCompatBase implements TabBarListener{
    // Tab Numbers
    public static final int TAB_MAP = 0;
    /**
     * These positions must match the order in which setupViewPager adds the fragments and the row
     * order of myImageList.
     */
    public static final int TAB_WHAT = 1;
    public static final int TAB_DETAILS = 2;
    public static final int TAB_CARD_PAY = 3;

    /**
     * Disabled in onCreate, so the user cannot swipe between steps.
     */
    private DeactivableViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * The last accepted tab: goToSelectedTab reselects it to undo a rejected selection.
     * selectMapTab sets it during onCreate, before any tab event can use it.
     */
    private Tab mCurrentTab = null;
    /**
     * Only setCurrentTab updates this, so it trails rejected selections; the jump check, the back
     * button and goToNextTab/goToPreviousTab all count from it.
     */
    private int mCurrentTabPosition = 0;
    /**
     * When true, the next selection event is swallowed and the flag is reset.
     */
    private boolean mDoNotSelect = false;
    /**
     * Maps tab position to whether its step is finished; SparseBooleanArray returns false for keys
     * never put.
     */
    private SparseBooleanArray mTabCompleted = new SparseBooleanArray();
    private SnackBar mSnackBar;
    //images for each tab, in case of active, normal and done state. Order is important!
    private int[][] myImageList = new int[][]{
            {R.drawable.ic_tab_1_active, R.drawable.ic_tab_1, R.drawable.ic_tab_1_done},
            {R.drawable.ic_tab_3_active, R.drawable.ic_tab_3, R.drawable.ic_tab_3_done},
            {R.drawable.ic_tab_4_active, R.drawable.ic_tab_4, R.drawable.ic_tab_4_done},
            {R.drawable.ic_tab_5_active, R.drawable.ic_tab_5, R.drawable.ic_tab_5_done}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_air_activity);

        setAirToolBar();

        mViewPager = (DeactivableViewPager) findViewById(R.id.airViewpager);
        mViewPager.setEnabled(false);
        // The adapter must be set before setupWithViewPager so the four tabs exist when
        // setupTabIcons calls getTabAt.
        setupViewPager();

        mTabLayout = (TabLayout) findViewById(R.id.airTabs);
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabIcons();

        //create a new currentMultiCartCheckout
        DataModel.currentMultiCartCheckout = new MulticartCheckout();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /****
     * Set an air custom toolbar
     ****/
    private void setAirToolBar(){
        mToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextAppearance(this, R.style.AppCompatTitle);
        mToolbar.setSubtitleTextAppearance(this, R.style.AppCompatSubtitle);

        initNavigationDrawer(3);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_drawer);
    }

    /***
     * Set once the custom tabs to the tablayout
     ***/
    @SuppressLint("InflateParams")
    private void setupTabIcons() {

        LayoutInflater inflater = LayoutInflater.from(this);

        // The null parent is why InflateParams is suppressed.
        ImageView tabOne = (ImageView) inflater.inflate(R.layout.custom_tab, null);
        // These starting images are replaced when colorTabs(TAB_MAP) runs at the end of this
        // method.
        tabOne.setImageResource(R.drawable.ic_tab_1);
        mTabLayout.getTabAt(TAB_MAP).setCustomView(tabOne);
        mTabCompleted.put(TAB_MAP, false);

        ImageView tabTwo = (ImageView) inflater.inflate(R.layout.custom_tab, null);
        tabTwo.setImageResource(R.drawable.ic_tab_2);
        mTabLayout.getTabAt(TAB_WHAT).setCustomView(tabTwo);
        mTabCompleted.put(TAB_WHAT, false);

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
        // This listener is the only one left, so every selection, including programmatic select()
        // calls, passes through its checks.
        mTabLayout.setOnTabSelectedListener(tabListener);
        selectMapTab();
        colorTabs(TAB_MAP);
    }

    /*** Set the adapter for the pager ***/
    private void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Fragments are added in tab-constant order, so getItem(TAB_x) in the checks below returns
        // the matching page.
        adapter.addFragment(restoredPage(R.id.airViewpager, TAB_MAP, new FragmentAirMap()));
        adapter.addFragment(restoredPage(R.id.airViewpager, TAB_WHAT, new FragmentAirWhat()));
        adapter.addFragment(restoredPage(R.id.airViewpager, TAB_DETAILS, new FragmentAirDetails()));
        adapter.addFragment(restoredPage(R.id.airViewpager, TAB_CARD_PAY, FragmentCard.newInstance(true)));
        mViewPager.setAdapter(adapter);
    }

    /**** Tab Listener ****/
    TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(Tab tab) {

            // The swallowed event skips both the checks and colorTabs.
            if(mDoNotSelect){
                mDoNotSelect = false;
                return;
            }

            int newPosition = tab.getPosition();
            L.i("tabSelected >> " + newPosition);

            // A jump of two or more tabs forward skips per-step validation and relies only on
            // mTabCompleted. Example: at position 0, tapping tab 2 gives 2 - 0 = 2 > 1, so only
            // completion of tab 1 or tab 2 decides.
            if((newPosition - mCurrentTabPosition) > 1){
                L.i("tabSelected >> +1 position " + newPosition);
                checkTabComplete(tab, newPosition);

            }else{
                // Moving to tab N validates the data of step N-1; backward moves take this path
                // too, so returning to TAB_WHAT reruns checkAddress.
                switch (newPosition) {
                    case TAB_MAP:
                        setCurrentTab(tab);
                        break;
                    case TAB_WHAT:
                        if(checkAddress()){
                            checkTabComplete(tab, TAB_WHAT);
                        }
                        break;
                    case TAB_DETAILS:
                        // With short-circuit evaluation, the login screen opens only once the
                        // what-step data is valid.
                        if(checkWhat() && isUserLogged()){
                            checkTabComplete(tab, TAB_DETAILS);
                        }
                        break;
                    case TAB_CARD_PAY:
                        if(checkDetails()){
                            checkTabComplete(tab, TAB_CARD_PAY);
                        }
                        break;
                }
            }
            // Icons follow the tapped tab even if it was rejected; the delayed revert arrives here
            // as a new selection and recolors them.
            colorTabs(newPosition);
        }

        @Override
        public void onTabUnselected(Tab tab) {
        }

        @Override
        public void onTabReselected(Tab tab) {
            int newPosition = tab.getPosition();
            L.i("tabReSelected >> " + newPosition);
        }
    };

    /*****
     * To select a map tab when returning from the other activities or tab steps
     ****/
    public void selectMapTab(){
        // A picked address marks the map step done, so later tabs can be reached directly.
        if(DataModel.currentAddress != null){
            setTabCompleted(TAB_MAP, true);
        }
        mCurrentTab = mTabLayout.getTabAt(TAB_MAP);
        mTabLayout.getTabAt(TAB_MAP).select();
    }

    /**
     * Check if address already picked
     *
     * @return boolean
     **/
    private boolean checkAddress() {
        boolean canGoTo = true;
        // With both addresses set, the map fragment is asked; a true return from
        // onClickContinueWhat blocks the move. Without them the move is always blocked after the
        // fragment is notified.
        if (DataModel.currentAddress != null  && DataModel.currentAddressFrom != null) {
            FragmentAirMap mapFrag = (FragmentAirMap) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_MAP);
            boolean isReturn = mapFrag.onClickContinueWhat(false);

            if(isReturn){
                canGoTo = false;
                //go back to the current tab
                goToSelectedTab(200);
            }
        }else{
            FragmentAirMap mapFrag = (FragmentAirMap) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_MAP);
            mapFrag.onClickContinueWhat(true);

            canGoTo = false;
            //go back to the current tab
            goToSelectedTab(200);
        }

        return canGoTo;
    }

    /***
     * Check if the what step data is valid
     * return boolean
     ***/
    private boolean checkWhat() {
        boolean canGoTo = false;
        FragmentAirWhat tabFrag = (FragmentAirWhat)((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_WHAT);

        // If the fragment is null, false is returned without scheduling a revert.
        if (tabFrag != null) {

            if(tabFrag.validateWhatData()){
                setTabCompleted(TAB_WHAT, true);
                canGoTo = true;

            }else{
                goToSelectedTab(200);
            }
        }
        return canGoTo;
    }

    /***
     * Check if the details step data is valid
     * return boolean
     ***/
    private boolean checkDetails() {
        boolean canGoTo = false;

        // Without a current address, false is returned and no revert is scheduled.
        if (DataModel.currentAddress != null) {
            FragmentAirDetails tabFrag = (FragmentAirDetails) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_DETAILS);

            if (tabFrag != null) {

                if(tabFrag.validateDetailsData()){
                    setTabCompleted(TAB_DETAILS, true);

                    // refresh the order balls values
                    refreshOrderBallsValues();
                    canGoTo = true;
                }else{
                    goToSelectedTab(200);
                }
            }
        }
        return canGoTo;
    }

    /***
     * Check if the user is logged in
     * - if not >> show the login activity
     * return boolean
     ***/
    private boolean isUserLogged() {
        boolean canGoTo = false;

        // check if user already sign in
        if(DataModel.currentUser != null && (DataModel.currentUser.getProfile() == ProfileType.CLIENT || DataModel.currentUser.getProfile() == ProfileType.EMPLOYEE)){

            canGoTo = true;

        }else{ //show login activity

            Intent i = new Intent(this, LoginActivity.class);
            // Request code LOGIN_CODE must match onActivityResult. There, RESULT_OK advances one tab from
            // the still-current position.
            startActivityForResult(i, LOGIN_CODE);

            // The tab reverts while LoginActivity is open; advancing happens later in
            // onActivityResult.
            goToSelectedTab(200);
        }
        return canGoTo;
    }

    /***
     * Check if tab is complete or not
     **/
    private void checkTabComplete(Tab tab, int newPosition) {

        // A tab may be entered if the step before it, or the tab itself, is complete. This is
        // never called for TAB_MAP: the jump branch needs position 2 or more and the switch passes
        // only WHAT, DETAILS or CARD_PAY, so the index is at least 0.
        if(mTabCompleted.get(newPosition - 1) || mTabCompleted.get(newPosition)) {
            if (newPosition == TAB_DETAILS) {
                // Entering the details step asks its fragment to load the route and the user.
                getRoute();
                ((FragmentAirDetails) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_DETAILS)).getUser();
            }
            setCurrentTab(tab);
        } else{
            goToSelectedTab(200);
            L.i("checkTabComplete " + newPosition);
            // On refusal the user sees the missing-step message, with queued snack messages
            // cleared.
            showSnackError(SnackErrorType.MISSING_STEP, "", true, null);
        }
    }

    /**
     * Set current tab and current position
     **/
    private void setCurrentTab(Tab tab){
        if(mSnackBar != null)
            mSnackBar.hide();

        int newPosition = tab.getPosition();
        L.i("setCurrentTab >> " + newPosition);
        // Pending fragment transactions are flushed before the pager changes page.
        getSupportFragmentManager().executePendingTransactions();
        mViewPager.setCurrentItem(newPosition);

        switch (newPosition) {
            case TAB_MAP:
                setToolbar(getString(R.string.toolbar_title_airmap), "", R.drawable.ic_menu_drawer);
                break;
            case TAB_WHAT:
                setToolbar(getString(R.string.toolbar_title_what), "", R.drawable.ic_menu_drawer);
                break;
            case TAB_DETAILS:
                setToolbar(getString(R.string.toolbar_title_details), "", R.drawable.ic_menu_drawer);
                break;
            case TAB_CARD_PAY:
                setToolbar(getString(R.string.toolbar_title_card), "", R.drawable.ic_menu_drawer);
                break;
        }

        // Position and tab are recorded only after an accepted move, so reverts return here.
        mCurrentTabPosition = newPosition;
        mCurrentTab = tab;
    }

    /***
     * Select tab
     ****/
    private void goToSelectedTab(int time){
        // The Handler is created on the UI thread, so the reselect runs there 200 ms later, after
        // the current listener call has returned.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mCurrentTab.select();
                L.i("mCurrentTab.select");
            }
        }, time);
    }

    /**
     * On activity result
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LOGIN_CODE:
                if (resultCode == RESULT_OK) {
                    // The login was requested while the current position was still TAB_WHAT (1),
                    // so this selects tab 2, which reruns checkWhat and isUserLogged; these pass
                    // now if the user has a client or employee profile.
                    goToNextTab();
                    showDrawerOptions();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        L.i("MainAirActivity: onBackPressed");
        if(mSnackBar != null) mSnackBar.hide();

        if(mDrawerLayout.isDrawerOpen(GravityCompat.START)){
            mDrawerLayout.closeDrawers();
        }else{
            // Back steps one tab at a time through tabListener; only from the map tab does it
            // leave the activity.
            switch (mCurrentTabPosition) {
                case TAB_MAP:
                    super.onBackPressed();
                    break;
                case TAB_WHAT:
                case TAB_DETAILS:
                case TAB_CARD_PAY:
                    goToPreviousTab();
                    break;
                default:
                    super.onBackPressed();
                    break;
            }
        }
    }
    @Override
    public void defaultOnBack() {
        // Leaves the activity directly, bypassing the tab stepping in onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void setToolbar(String title, String subtitle, int navIcon){
        mToolbar.setTitle(title);
        mToolbar.setSubtitle(subtitle);
    }

    @Override
    public void setTabCompleted(int tabPos, boolean isCompleted){
        mTabCompleted.put(tabPos, isCompleted);
    }

    @Override
    public void colorTabs(int newPos){

        // Each tab is active if it equals newPos, normal if after it and not complete, and done
        // otherwise. Tabs before newPos always show done. Example: newPos 1 with only tab 2
        // complete gives done, active, done, normal.
        for (int imgPos = 0; imgPos < myImageList.length; imgPos++) {

            int res;
            // active
            if(imgPos == newPos) res = myImageList[imgPos][0];
            // inactive
            else if(imgPos > newPos && !mTabCompleted.get(imgPos)) res = myImageList[imgPos][1];
            // done
            else res = myImageList[imgPos][2];

            ((ImageView) mTabLayout.getTabAt(imgPos).getCustomView()).setImageResource(res);
        }
    }

    @Override
    public void goToNextTab(){
        L.i("goToNextTab >> " + (mCurrentTabPosition + 1));
        // The selection goes through tabListener, so the target tab's checks run as for a tap.
        mTabLayout.getTabAt(mCurrentTabPosition + 1).select();
    }

    @Override
    public void goToPreviousTab(){
        int newPos = mCurrentTabPosition - 1;
        L.i("goToPreviousTab >> " + newPos);
        // On TAB_MAP the computed position is -1, so nothing is selected.
        if(newPos >= 0) mTabLayout.getTabAt(newPos).select();
    }

    @Override
    public void setAddressHasChanged(boolean hasChanged){
    }

    @Override
    public void goToMapTab(){
    }

    @Override
    public void loadMultiCart(){
    }

    @Override
    public void updateCartIcon(){
    }

    @Override
    public void reloadCartTab(){
    }

    @Override
    public void refreshOrderBallsValues(){
        FragmentCard cardFrag = (FragmentCard) ((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_CARD_PAY);
        cardFrag.setOrderBallsValues();
    }

    @Override
    public void reloadDetailsTab(){
    }

    @Override
    public void refreshStoresContent(){
    }

    @Override
    public void getRoute() {
        ((FragmentAirDetails)((FragmentPagerAdapter) mViewPager.getAdapter()).getItem(TAB_DETAILS)).getRoute();

        // hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the pager's window token, since the details page lives in
        // the pager.
        imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
    }



    /*** Show a Snackbar with error message ***/
    // errorType = type of the message
    // msgServer = message returned by the server to be used in the SnackBar
    @Override
    public void showSnackError(SnackErrorType errorType, String msgServer, boolean clearQueue, SnackBar.OnMessageClickListener listener){
        // FROM_SERVER shows the server's text; every other type uses its string resource, so
        // msgServer is ignored.
        String msg = (errorType == SnackErrorType.FROM_SERVER) ? msgServer : getString(errorType.getRes());

        SnackBar.Builder builder = new SnackBar.Builder(this)
                .withMessage(msg)
                .withStyle(SnackBar.Style.DEFAULT)
                .withBackgroundColorId(R.color.sb_gray_bg)
                .withDuration((short) 2000);

        // Queued snack messages are dropped so this one shows at once.
        if(clearQueue)
            builder.withClearQueued(true);

        if(listener != null) builder.withOnClickListener(listener);

        builder.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        L.d("onOptionsItemSelected:: " + id);


        switch(id){
            case android.R.id.home:
                // Consumed here, so the superclass handler does not run for the home button.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


}

/*
 * Puts a search field in the toolbar above a pager with one or two tabs: one searches the current
 * store when DataModel.currentStoreId is positive, the other searches everything. Typing is
 * debounced through a Handler into one of two Runnables, which read the latest term from
 * mSearchTerm and pass it to the matching FragmentSearch. Switching tabs reruns the search on the
 * selected tab, and the clear button empties both result lists. Whether the store tab exists, its
 * title and which search runs all depend on the shared DataModel.currentStoreId.
 */
package com.cyrimex.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrimex.android.adapters.ViewPagerAdapter;
import com.cyrimex.android.fragments.FragmentSearch;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.PreferencesEditor;

public class SearchActivity extends AppCompatActivity {


    private Toolbar mToolbar;

    private FragmentSearch mFragmentSearch;
    private FragmentSearch mFragmentSearchGlobal;

    private ViewPager mPager;
    private SearchAdapterVP mAdapter;
    private EditText mToolbarSearchView;
    private String mSearchTerm;

    private TabLayout mTabLayout;
    private Handler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_layout);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_actionbar_back);


        mToolbarSearchView = (EditText) findViewById(R.id.search_view);
        ImageView button = (ImageView) findViewById(R.id.search_clear);


        myHandler = new Handler();

        // The shared model may lack an address here; the one saved in preferences fills it.
        if(DataModel.currentAddress == null) {
            PreferencesEditor prefs = new PreferencesEditor(this);
            DataModel.currentAddress = prefs.getCurrentAddress();
        }

        mToolbarSearchView.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable s) {
                L.i("SEARCH:: afterTextChanged >>> ");

                mSearchTerm = s.toString();

                // An empty term clears both result lists, yet a debounced search is still
                // scheduled below.
                if(mSearchTerm.length() == 0) {
                    if(mFragmentSearch != null) {
                        mFragmentSearch.clearResults();
                    }
                    if(mFragmentSearchGlobal != null) {
                        mFragmentSearchGlobal.clearResults();
                    }
                }

                L.i("SEARCH:: afterTextChanged >>> "+ mSearchTerm);

                // debounce the search while the user is typing
                if (mPager.getChildCount() == 1 || mPager.getCurrentItem() == 1) {
                    // Removing the pending runnable before posting restarts the 600 ms wait on
                    // each keystroke. Typing "abc" with 200 ms between keys gives one search, 600
                    // ms after the "c". It searches "abc" because the runnable reads mSearchTerm
                    // when it runs.
                    myHandler.removeCallbacks(startSearchGlobal);
                    myHandler.postDelayed(startSearchGlobal, 600);
                }else {
                    // Otherwise the store tab at position 0 is showing, and it is searched only
                    // while a store id is set. Notifying the adapter first makes the pager re-read
                    // it, and the page titles depend on that id.
                    if(DataModel.currentStoreId > 0) {
                        mAdapter.notifyDataSetChanged();
                        myHandler.removeCallbacks(startSearch);
                        myHandler.postDelayed(startSearch, 600);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text also fires afterTextChanged, which clears the lists and
                // schedules a search with the empty term. The keyboard is hidden afterwards.
                mToolbarSearchView.setText("");

                if(mFragmentSearch != null) {
                    mFragmentSearch.clearResults();
                }
                if(mFragmentSearchGlobal != null) {
                    mFragmentSearchGlobal.clearResults();
                }


                InputMethodManager imm   = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mToolbarSearchView.getWindowToken(), 0);
            }
        });

        mPager = (ViewPager) findViewById(R.id.searchViewpager);
        mAdapter = new SearchAdapterVP(getSupportFragmentManager());

        // The store tab is added first, so it sits at position 0 when present, and the global tab
        // then moves to position 1. After a recreation the manager has restored the pages under the
        // pager's tags and the pager shows those, so the fields take them.
        if(DataModel.currentStoreId > 0) {
            mFragmentSearch = (FragmentSearch) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.searchViewpager + ":0");
            if(mFragmentSearch == null) {
                mFragmentSearch = new FragmentSearch();
            }
            mAdapter.addFragment(mFragmentSearch);
        }

        // Reading getCount before adding gives the global tab's position. With a store tab already
        // added it is 1, so the tag ends in ":1"; without a store it is 0, so the tag ends in
        // ":0".
        mFragmentSearchGlobal = (FragmentSearch) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.searchViewpager + ":" + mAdapter.getCount());
        if(mFragmentSearchGlobal == null) {
            mFragmentSearchGlobal = new FragmentSearch();
        }
        mAdapter.addFragment(mFragmentSearchGlobal);

        // The adapter is attached only after every fragment is added, so the pager and the tabs
        // set up next see the final page count.
        mPager.setAdapter(mAdapter);

        mTabLayout = (TabLayout) findViewById(R.id.searchTabs);
        mTabLayout.setupWithViewPager(mPager);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {         }

            @Override
            public void onPageSelected(int position) {
                // Selecting a tab reruns its search at once with the current term, with no
                // debounce; an empty or null term runs nothing.
                if(mFragmentSearch != null && position == 0) {
                    if(!TextUtils.isEmpty(mSearchTerm)) {
                        mFragmentSearch.getSearch(mSearchTerm, 1, String.valueOf(DataModel.currentStoreId), true);
                    }
                }

                if(mFragmentSearchGlobal != null && position == 1) {
                    if(!TextUtils.isEmpty(mSearchTerm)) {
                        mFragmentSearchGlobal.getSearch(mSearchTerm, 1, "", true);
                    }
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {         }
        });

    }

    /**
     * The global search passes an empty string where the store search passes the store id.
     */
    Runnable startSearchGlobal = new Runnable() {
        public void run() {
            L.i("SEARCH:: startSearchGlobal " + mSearchTerm);
            if(mFragmentSearchGlobal != null) {
                mFragmentSearchGlobal.getSearch(mSearchTerm, 1, "", true);
            }
        }
    };

    /**
     * The store id is read from DataModel when the runnable runs, not when it was posted.
     */
    Runnable startSearch = new Runnable() {
        public void run() {
            L.i("SEARCH::  startSearch " + mSearchTerm);
            if(mFragmentSearch != null) {
                mFragmentSearch.getSearch(mSearchTerm, 1, String.valueOf(DataModel.currentStoreId), true);
            }
        }
    };

    @Override
    public void onResume() {
        L.i("SEARCH:: resume search >> " + DataModel.currentStoreId);
        super.onResume();

        // Makes the pager re-query the adapter on each return, because page titles read the shared
        // DataModel.currentStoreId.
        mAdapter.notifyDataSetChanged();

    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean auxRet;

        // The toolbar's back arrow closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            auxRet = true;

        } else {
            auxRet = super.onOptionsItemSelected(item);
        }

        return auxRet;
    }



    class SearchAdapterVP extends ViewPagerAdapter {

        public SearchAdapterVP(FragmentManager mgr) {
            super(mgr);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the current-store title only when a store tab exists; position 0
            // without a store, and every other position, gets the all-results title.
            return (position == 0 && DataModel.currentStoreId > 0) ? getString(R.string.search_tab_current) : getString(R.string.search_tab_all);

        }

    }

}

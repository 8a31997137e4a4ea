/*
 * Home screen: it sets up the toolbar and the section-0 drawer, and it opens the orders list at
 * once when started with the TAG_ORDERS_LIST extra. Its three tiles launch the food, shopping or
 * air store activity. Back presses close the drawer first, then unwind the order fragments while
 * restoring the logo or the list title to match what is shown.
 */
package com.cyrimex.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrimex.android.utils.FragmentUtils;
import com.cyrimex.android.utils.L;

public class HomeActivity extends AppCompatBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setHomeToolBar, which finds the toolbar and drawer views
        // in it.
        setContentView(R.layout.main_home_layout);

        L.d("HOME >> Start Home");

        setHomeToolBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
           boolean showList = extras.getBoolean(TAG_ORDERS_LIST, false);
            if (showList) {
                loadContentFragment(1, TAG_ORDERS_LIST, 0, "");
            }
        }

        ((FrameLayout) findViewById(R.id.homeEatLayout)).setOnClickListener(eatClickListener);
        ((FrameLayout) findViewById(R.id.homeShopLayout)).setOnClickListener(shopClickListener);
        ((FrameLayout) findViewById(R.id.homeAirLayout)).setOnClickListener(airClickListener);
    }

    private void setHomeToolBar() {
        mToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextAppearance(this, R.style.AppCompatTitle_Home);
        // The title stays hidden so the logo image shows; setToolbar reverses this when a fragment
        // is loaded.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        initNavigationDrawer(0);
    }

    // --------------------------
    View.OnClickListener eatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(HomeActivity.this, MainShopActivity.class);
            // The food and shop tiles start the same activity and differ only in which of the two
            // flags is true.
            intent.putExtra("isFood", true);
            intent.putExtra("isShop", false);
            startActivity(intent);
        }
    };

    View.OnClickListener shopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HomeActivity.this, MainShopActivity.class);
            intent.putExtra("isFood", false);
            intent.putExtra("isShop", true);
            startActivity(intent);
        }
    };

    View.OnClickListener airClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            L.d("HOME >> onClick Air");
            Intent intent = new Intent(HomeActivity.this, MainAirActivity.class);
            startActivity(intent);
        }
    };

    // --------------------------

    @Override
    public void onBackPressed() {
        L.i("onBackPressed");

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            // Case 1 brings the logo back before popping to the home view. Case 2 pops only when
            // the top fragment in homeContentLayout carries the order detail tag, setting the list
            // title first; otherwise the press is ignored, as it is for any higher count.
            switch (FragmentUtils.getFragmentCount(this)) {
                case 0:
                    super.onBackPressed();
                    break;

                case 1:
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    ((ImageView) findViewById(R.id.toolbarLogoImage)).setVisibility(View.VISIBLE);
                    super.onBackPressed();
                    break;

                case 2:
                    String currentTag = getSupportFragmentManager().findFragmentById(R.id.homeContentLayout).getTag();
                    if (currentTag.contentEquals(TAG_ORDER_HISTORY_DETAIL)) {
                        setToolbar(R.string.order_list_toolbar_title);
                        super.onBackPressed();
                    }
                    break;

                default:
                    break;
            }
        }
    }

}

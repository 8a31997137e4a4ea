/*
 * Backs a pager with a fixed list of fragments. The pager reads its page count from getCount and
 * each page from getItem, and both come straight from the list that addFragment fills.
 */
package com.cyrimex.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments are added once, and their insertion order defines the page positions.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager mgr) {
        super(mgr);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment) {
        mFragmentList.add(fragment);
    }

    @Override
    public Fragment getItem(int pos) {
        // A position outside 0 to getCount()-1 makes the list throw IndexOutOfBoundsException, so
        // pages must be added before the pager asks for them.
        return mFragmentList.get(pos);
    }
}

/*
 * Looks up fragments in an activity's support back stack by a tag equal to their stack position,
 * so the top fragment is the one tagged with the entry count minus one.
 */
package com.cyrimex.android.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class FragmentUtils {

    public static int getFragmentCount(FragmentActivity act) {
        return act.getSupportFragmentManager().getBackStackEntryCount();
    }

    public static Fragment getFragmentAt(FragmentActivity act, int pos) {
        // Returns null when the back stack is empty, even if a fragment tagged with pos is
        // attached.
        if(getFragmentCount(act) > 0) return act.getSupportFragmentManager().findFragmentByTag(Integer.toString(pos));
        else return null;
    }

    public static Fragment getCurrentFragment(FragmentActivity act) {
        // With three back-stack entries this looks up the tag "2".
        return getFragmentAt(act, (getFragmentCount(act) - 1));
    }
}

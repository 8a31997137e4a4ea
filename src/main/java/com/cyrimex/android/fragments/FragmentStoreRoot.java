/*
 * Inflates a container layout once and, on the first view creation, puts a FragmentStores under
 * the tag "Stores" into root_frame. reloadStores empties the whole back stack and then asks that
 * tagged fragment to reload for MainShopActivity.mStoreType. setBottomText forwards to the same
 * fragment. Every method reaches the fragment manager through mActivity, so onAttach must have run
 * with a MainShopActivity first.
 */
package com.cyrimex.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.utils.L;

public class FragmentStoreRoot extends FragmentContentBase {

    // root container that hosts FragmentStores

    private View mRootView;

    /**
     * Popping by the id of the entry at index 0 leaves the stack untouched when it is empty, which
     * the count check guards.
     */
    private void clearBackStack() {
        final FragmentManager manager = mActivity.getSupportFragmentManager();
        L.i("MainActivity: onBackPressed clearBackStack >> " + manager.getBackStackEntryCount());
        if (manager.getBackStackEntryCount() > 0) {
            // pop everything down to and including the first back stack entry
            L.i("MainActivity: clearBackStack INIT >> " + manager.getBackStackEntryCount() + " , " + manager.getBackStackEntryAt(0).getName());
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so a later call returns the same view and the child transaction runs
        // only once per instance.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_stores_root, container, false);

            L.i("MainActivity: onBackPressed onCreateFragmentStoreRoot");

            // inflate and add FragmentStores
            final FragmentManager manager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // Added without addToBackStack so that no pop can remove it. The "Stores" tag is what
            // reloadStores and setBottomText look up. A manager restored after a recreation
            // already holds it.
            if (manager.findFragmentByTag("Stores") == null) {
                transaction.add(R.id.root_frame, new FragmentStores(), "Stores");
            }
            // commit() only schedules the transaction, so the "Stores" fragment may not be
            // findable yet when this method returns. An empty transaction, when the fragment
            // already exists, does nothing.
            transaction.commit();

            L.i("FragmentStoreRoot FragmentStores >> blank , no stack");
        }
        return mRootView;
    }

    public void reloadStores() {
        L.i(">>>>>>> reloadStores FragmentStores >> inici ");
        // A null name with the inclusive flag pops every entry at once, removing any store pages
        // pushed over the list before the lookup below.
        mActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment frag = mActivity.getSupportFragmentManager().findFragmentByTag("Stores");
        // instanceof also rejects null, so nothing happens while the tagged fragment is not yet
        // added.
        if (frag instanceof FragmentStores) {
            FragmentStores storesFrag = (FragmentStores) frag;
            L.i("reloadStores FragmentStores >> " + mActivity.getSupportFragmentManager().getBackStackEntryCount());
            storesFrag.loadStores(MainShopActivity.mStoreType);
        }
    }

    public void setBottomText() {
        L.i(">>>>>>> setBottomText>> inici ");
        Fragment frag = mActivity.getSupportFragmentManager().findFragmentByTag("Stores");
        if (frag instanceof FragmentStores) {
            FragmentStores storesFrag = (FragmentStores) frag;
            storesFrag.setBottomText();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not a MainShopActivity, mActivity keeps whatever value it had before.
        if (context instanceof MainShopActivity) {
            mActivity = (MainShopActivity) context;
        }
    }
}

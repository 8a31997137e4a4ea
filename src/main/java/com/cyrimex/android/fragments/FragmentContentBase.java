/*
 * Base class for the tab fragments. On attach it keeps the host in mActivity and, under the shop
 * or air activity, also keeps it in mListener. Under HomeActivity mListener stays null, and any
 * other host throws ClassCastException.
 */
package com.cyrimex.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.cyrimex.android.AppCompatBase;
import com.cyrimex.android.HomeActivity;
import com.cyrimex.android.MainAirActivity;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.TabBarListener;

public class FragmentContentBase extends Fragment {

    protected AppCompatBase mActivity;
    protected TabBarListener mListener;
    protected AlertDialog mErrorDialog;

    public FragmentContentBase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof MainShopActivity || context instanceof MainAirActivity) {
            mActivity = (AppCompatBase) context;
            // Casting the same object twice gives subclasses both the activity API and the tab
            // callbacks without further casts.
            mListener = (TabBarListener) mActivity;
        } else if(context instanceof HomeActivity){
            mActivity = (AppCompatBase) context;
        }
        else {
            throw new ClassCastException(context.toString()
                    + " must implement TabBarListener");
        }
    }

}

/*
 * Shows a full-screen dialog with no title that hosts a FragmentMap in its location container and
 * closes from a close image. newInstance puts the address, the isFrom/isTo flags and the refresh
 * listener into static fields instead of fragment arguments, and onCreateView reads them when it
 * builds the map. Because of this, every instance shares whichever values were passed last.
 */
package com.cyrimex.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrimex.android.AppCompatBase;
import com.cyrimex.android.R;
import com.cyrimex.android.RefreshAddressListener;
import com.cyrimex.android.model.Address;

public class FragmentLocationDialog extends DialogFragment {

    /**
     * Static, so these values survive only as long as the process and are overwritten by each
     * newInstance call.
     */
    private static Address mAirAddress;
    private static boolean mIsFrom;
    private static boolean mIsTo;
    private static RefreshAddressListener mListenerAddress;

    private View mRootView;

    public static FragmentLocationDialog newInstance(AppCompatBase activity, Address airAddress, boolean isFrom, boolean isTo, RefreshAddressListener listenerAddress) {

        FragmentLocationDialog myFragment = new FragmentLocationDialog();

        mAirAddress = airAddress;
        mIsFrom = isFrom;
        mIsTo = isTo;

        mListenerAddress = listenerAddress;

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle takes effect only when called before the dialog is created, which is why it is
        // set in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Product);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog has started, so it is sized here. getDialog
            // is null when the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mRootView = inflater.inflate(R.layout.location_dialog_main, container, false);

        // A recreated dialog gets its map back from the child fragment manager, so the map is added
        // only the first time.
        if (savedInstanceState == null) {
            FragmentMap mFragmentMap = FragmentMap.newInstance(mAirAddress, mIsFrom, mIsTo, mListenerAddress);
            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction().add(R.id.location_container, mFragmentMap).commit();
        }

        ImageView close = (ImageView) mRootView.findViewById(R.id.closeImage);
        close.setOnClickListener(closeClick);

        return mRootView;

    }

    View.OnClickListener closeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Dismisses the whole dialog, which also removes the hosted map fragment.
            getDialog().dismiss();
        }
    };


}

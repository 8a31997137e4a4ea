package com.cyrimex.android.location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment whose view is wrapped in a TouchableWrapper, so a listener learns when a finger
 * goes down on the map and when it is lifted.
 */
public class TouchableMapFragment extends SupportMapFragment {

    private TouchableWrapper mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(super.onCreateView(inflater, container, savedInstanceState));
        return mTouchView;
    }

    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        mTouchView.setTouchListener(listener);
    }
}

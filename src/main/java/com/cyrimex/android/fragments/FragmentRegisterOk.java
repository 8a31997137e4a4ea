package com.cyrimex.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrimex.android.R;

/**
 * Confirms a completed registration inside LoginActivity. Its button closes the activity with
 * RESULT_OK, which is what the screen that asked for the login waits for.
 */
public class FragmentRegisterOk extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_ok, container, false);
        rootView.findViewById(R.id.registerOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        return rootView;
    }
}

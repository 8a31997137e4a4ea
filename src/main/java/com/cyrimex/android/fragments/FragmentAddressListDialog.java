/*
 * Lists the current user's saved addresses in a dialog and lets the user pick one or delete one.
 * Rows are built from DataModel.currentUser when the view is created. Clicking a row passes its
 * Address to the listener, and the delete icon opens a confirmation dialog. On confirmation a
 * delete request is sent, and a successful reply removes the row and the model entry. When the
 * deleted address is the one whose id was given to initialize, the reply also clears the current
 * address. initialize must be called before the rows are clicked, since clicks and deletes use its
 * listener and id.
 */
package com.cyrimex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.R;
import com.cyrimex.android.RefreshAddressListener;
import com.cyrimex.android.model.Address;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAddressListDialog extends DialogFragment {
	
    private View mRootView;
    private Activity mActivity;
    private LayoutInflater mInflater;
    private RefreshAddressListener mListener;
    /**
     * Passed to each error display and replaced by the dialog that call returns, so later errors
     * go through the most recently returned dialog.
     */
    private AlertDialog mErrorDialog;
    /**
     * Id of the currently chosen address; compared with a deleted address's id to decide whether
     * the current address must be cleared.
     */
    private int mCurrentAddressId;

    public FragmentAddressListDialog() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_address_list, container, false);
        mInflater = inflater;
        loadAddressContainer();
        return mRootView;
    }
    
    public void initialize(RefreshAddressListener listener, int currentAddressId) {
        this.mListener = listener;
        this.mCurrentAddressId = currentAddressId;
    }
    
    private void loadAddressContainer() {
        // With no user, neither the no-address message nor any row is shown.
        if (DataModel.currentUser != null) {
            if (DataModel.currentUser.getAddresses().size() == 0) { 
                LinearLayout noAddressLayout = (LinearLayout) mRootView.findViewById(R.id.addressNoAddressLayout);
                noAddressLayout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout addressLayout = (LinearLayout) mRootView.findViewById(R.id.addressContainerLayout);
                // Rows are added only while the container has no children, so a repeated call does
                // not list the addresses twice.
                if (addressLayout.getChildCount() == 0) {
	    	        LinearLayout addressLine = null;
	    	        TextView addressText = null;
	    	        for (final Address address : DataModel.currentUser.getAddresses()) {
	    	            addressLine = (LinearLayout) mInflater.inflate(R.layout.dialog_address_item, null, false);
	    	            addressText = (TextView) addressLine.findViewById(R.id.addressItemMainText);
	    	            addressText.setText(address.getStreet()); 
	    	            addressText.setSelected(true);
	    	            // Shows the city alone when it equals the province exactly, otherwise
	    	            // both. For example, "Getafe" and "Madrid" give "Getafe Madrid", while
	    	            // "Madrid" and "Madrid" give "Madrid".
	    	            String subText = (address.getCity().contentEquals(address.getProvince())) 
	    	            ? address.getCity() 
	    	            : address.getCity() +" "+ address.getProvince();
	    	            TextView addressSubText = (TextView) addressLine.findViewById(R.id.addressItemSubText);
	    	            addressSubText.setText(subText);
	    	            addressLine.setOnClickListener(new View.OnClickListener() {                       
	    	                @Override
	    	                public void onClick(View v) {
	    	                    // Each listener captures its own address, so no lookup by row
	    	                    // position is needed.
	    	                    mListener.setCurrentAddress(address);
	    	                }
	    	            });
	    	            ImageView cancelImage = (ImageView) addressLine.findViewById(R.id.addressItemDeleteImage);
	    	            cancelImage.setVisibility(View.VISIBLE);
	    	            cancelImage.setOnClickListener(new View.OnClickListener() {                        
	    	                @Override
	    	                public void onClick(View v) {
	    	                    // The icon's grandparent is the row view that is later removed
	    	                    // from its own parent after a confirmed delete.
	    	                    showDeleteAddressDialog(mActivity, address, (ViewGroup)v.getParent().getParent());
	    	                }
	    	            });
	    	            addressLayout.addView(addressLine);
	    	        }
    	        }
            }
        }
    }
    
    private void showDeleteAddressDialog(Context ctx, final Address address, final ViewGroup viewParent) { 
        new AlertDialog.Builder(ctx)
        .setTitle(R.string.app_name).setIcon(R.drawable.ic_logo)
        .setTitle(R.string.action_delete_address)
        .setMessage(R.string.map_delivery_address_delete)
        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deletion starts only from the confirm button; cancelling just closes the dialog.
                deleteAddress(address, viewParent);
                dialog.cancel();
            }
        })
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        })
        .create().show();
    }
    
    /**
     * Success arrives as a String reply. The row, the list entry and DataModel.currentAddress are
     * cleared only after the server confirms; currentAddress only when the deleted address is the
     * listener's current one.
     */
    private void deleteAddress(final Address address, final ViewGroup viewParent) {
        ServerApi.getServerApi(mActivity).deleteAddress(new ServerApiResponse() {
            @Override
            public void onSuccess(JSONObject json) {
            }
            @Override
            public void onSuccess(String response) {
                L.i(" deleteAddress >>> "+response+","+address.getId());
                ((ViewGroup) viewParent.getParent()).removeView(viewParent);
                if (mCurrentAddressId == address.getId()) {
                    mListener.setCurrentAddressVoid();
                    DataModel.currentAddress = null;
                }
                // The Address object passed here is the same one captured when the row was built.
                DataModel.currentUser.getAddresses().remove(address);
            }
            @Override
            public void onSuccess(JSONArray json) {
            }
            @Override
            public void onError(VolleyError error) {
                L.i(" deleteAddress volley error");
                // Only a 400 reply with a body reaches the user. The body is parsed as a
                // ServerError and shown when it has a description; other failures, and bodies that
                // fail to parse, are only logged.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                     String mBody;
                     ServerError newError;
                     if(error.networkResponse.data!=null) {
                         try {
                             mBody = new String(error.networkResponse.data,"UTF-8");
                             L.i(" deleteAddress volley error "+mBody);
                             newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
                             if (newError.getErrorDescription()!=null) {
                                 mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, newError.getErrorDescription());
                             }
                         } catch (UnsupportedEncodingException e) {
                             e.printStackTrace();
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }
                }
            }
        }, String.valueOf(address.getId()));
    }
    
    @Override
    public void onAttach(Activity activity) { 
        super.onAttach(activity);
        // Used for the server calls and dialogs; it stays null until the fragment is attached.
        this.mActivity = activity;
    }

}

/*
 * A full-screen dialog that shows one product, lets the user pick its options and quantity, and
 * adds, updates or removes it in the current multicart. Creation stores the product and
 * combination ids in the arguments, and the product details are then fetched. When they arrive,
 * the image, name, price, stock state, one spinner per selector and the info sections are filled
 * in. mCombinationMap (selector name to option id) decides which option each spinner starts on and
 * is also the payload of each combination request, whose answer replaces image, price,
 * mCombinationId and the cart quantity. Add and remove send mCombinationId and the quantity to the
 * server, merge the returned cart into DataModel, notify the listener and dismiss.
 */
package com.cyrimex.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.cyrimex.android.R;
import com.cyrimex.android.model.CartLine;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.Multicart;
import com.cyrimex.android.model.MulticartItem;
import com.cyrimex.android.model.Option;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.model.ProductCombination;
import com.cyrimex.android.model.ProductDetailInfo;
import com.cyrimex.android.model.ProductDetails;
import com.cyrimex.android.model.Selector;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.ui.MaterialSpinner;
import com.cyrimex.android.ui.RefreshProductsListener;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentProductDialog extends DialogFragment {

    private RefreshProductsListener mListenerProduct;
    /**
     * Upper bound for the plus button; the counter never goes above 99.
     */
    private static final int MAX_ITEMS = 99;
    private int mProductId;
    private ProductDetails mProductDetails;
    /**
     * Zero until an id arrives; a value above zero picks a matching cart line in
     * showProductDetails, and each combination refresh overwrites it with the shown combination's
     * id, which add and remove then send.
     */
    private int mCombinationId = 0;
    private View mRootView;
    private LayoutInflater mInflater;

    private ArrayAdapter<Product> mAdapter;
    
    private TextView mQuantity;
    private AlertDialog mErrorDialog;

    /**
     * Selector name to chosen option id, filled first from the shown combination and then updated
     * on each spinner pick; being a HashMap, the order of ids in the request string follows map
     * iteration, not selector order.
     */
    private HashMap<String, Integer> mCombinationMap = new HashMap<String, Integer>();
    /**
     * Last position of each spinner that the server accepted, used to roll a spinner back when a
     * combination request is rejected.
     */
    private HashMap<MaterialSpinner, Integer> mSpinnerMap = new HashMap<MaterialSpinner, Integer>();

    /**
     * True while details are loading and while an add request is in flight; clickAddToCart ignores
     * taps while it is set.
     */
    private boolean isLoadingProduct = false;

    /**
     * Example: with two selectors it starts at 2, so the first two onItemSelected calls only
     * record positions and the third one triggers a server request.
     */
    private int numSelectorsToLoad; // Para poder controlar que se recarga precio y nombre del producto cuando toca y no antes

    public static FragmentProductDialog newInstance(int product_id, int combination_id, RefreshProductsListener listener, ArrayAdapter<Product> adapter) {

    	FragmentProductDialog myFragment = new FragmentProductDialog();
    	
    	// Each Crashlytics call sits in its own try block, so a missing user or Crashlytics
    	// instance never stops the fragment being built.
    	try {
    		Crashlytics.getInstance().core.setUserIdentifier(DataModel.currentUser.getToken());
    	} catch (Exception e) {
    	}
    	try {
    		Crashlytics.getInstance().core.setUserName(DataModel.currentUser.getName());
    		Crashlytics.getInstance().core.setUserEmail(DataModel.currentUser.getEmail());
    	} catch (Exception e) {
    	}
    	
    	try {
    		Crashlytics.getInstance().core.setInt("Product_id", product_id);
        	Crashlytics.getInstance().core.setInt("Combination_id", combination_id);
    	} catch (Exception e) {
    	}
    	
    	// The listener and adapter belong to this instance and are not kept in the arguments, so a
    	// dialog restored after a recreation has neither.
    	myFragment.mListenerProduct = listener;
    	myFragment.mAdapter = adapter;

        Bundle args = new Bundle();
        args.putInt("product_id", product_id);
        args.putInt("combination_id", combination_id);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Product);
        
        // Without arguments both ids fall back to 0, and onCreateView then skips loading details.
        mProductId = getArguments() != null ? getArguments().getInt("product_id") : 0;
        mCombinationId = getArguments() != null ? getArguments().getInt("combination_id") : 0;
    }

    @Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
		  // The window only exists once the dialog is started, so the full-screen size is applied
		  // here rather than in onCreate.
		  dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		// Add and remove both send currentMultiCartCheckout.getId(), so when there is no cart yet
		// or its id is 0 the listener is asked to reload it.
		if (DataModel.currentMultiCartCheckout == null || DataModel.currentMultiCartCheckout.getId() == 0) {
			if (mListenerProduct != null)
				mListenerProduct.reloadMulticart();
		}
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.product_dialog_main, container, false);
        mInflater = inflater;
        
        // The request is asynchronous; the views are filled later by showProductDetails, after the
        // quantity and listeners below are already set.
        if(mProductId > 0)
			loadProductDetails(mProductId);
        
        ((ImageView)mRootView.findViewById(R.id.closeImage)).setOnClickListener(closeClick);
        ((ImageView)mRootView.findViewById(R.id.deleteImage)).setOnClickListener(removeFromCartClick);
        
        mQuantity =(TextView) mRootView.findViewById(R.id.productCartQtyText);
        
        // Product-level value shown until the details arrive; refreshProductCombination later
        // overwrites it with the count for the shown combination.
        mQuantity.setText(getQuantityFromCart());
        
        setListeners();

        return mRootView;
    }
	
	/**
	 * Needs mRootView inflated, as it also switches the add button label to update when the
	 * product is in the cart, or hides the delete icon when it is not.
	 */
	private String getQuantityFromCart() {
		String quantity = "1";
		
		if(isProductOnCart()) {
			((Button)mRootView.findViewById(R.id.productCartAddButton)).setText(getString(R.string.add_to_cart_update));
			quantity = String.valueOf(DataModel.productsOnCart.get(mProductId));
    	} else {
    		((ImageView)mRootView.findViewById(R.id.deleteImage)).setVisibility(View.GONE);
    	}
		
		return quantity;
	}
	
	private boolean isProductOnCart() {
		// Product-level count, used for the initial label and for the minus button's lower limit,
		// independent of which combination is shown.
		return DataModel.productsOnCart.get(mProductId) > 0;
	}
	
	private void setListeners() {
		((Button)mRootView.findViewById(R.id.productCartAddButton)).setOnClickListener(clickAddToCart);
		((ImageView)mRootView.findViewById(R.id.minusImage)).setOnClickListener(new AddQuantityListener(false));
		((ImageView)mRootView.findViewById(R.id.plusImage)).setOnClickListener(new AddQuantityListener(true));
	}
	
	private void loadProductDetails(int _productId) {
        
		isLoadingProduct = true;
		
		ServerApi.getServerApi(getActivity()).getProductDetails(new ServerApiResponse() {
			
			@Override
			public void onSuccess(JSONArray _response) {}
			
			@Override
			public void onSuccess(JSONObject _response) {
				L.i(" getProductDetails >>> " + _response.toString());
				// Parsed and stored before the attach check, so the details are kept even if the
				// views are not filled.
				mProductDetails = GsonUtils.getGson().fromJson(_response.toString(), ProductDetails.class);

				Activity activity = getActivity();
				// Views are only touched while the fragment is still attached to an activity.
				if (activity != null && FragmentProductDialog.this.isAdded()) {
					if (mProductDetails != null) {
						showProductDetails(mProductDetails);
					}
				}
				// Cleared on both success and error so the add button works again.
				isLoadingProduct = false;
			}
			
			@Override
			public void onSuccess(String _response) {}
			
			@Override
			public void onError(VolleyError error) {
				L.i(" getProductDetails volley error");
				isLoadingProduct = false;
			}

		}, _productId);
		
	}
	
	private void showProductDetails(ProductDetails _product) {
		
		ProductCombination dc = _product.getDefaultCombination();
		
		// Opened for a specific cart line: the default combination is replaced by the cart line of
		// this product whose combination id matches; if several match, the last one wins.
		if(mCombinationId > 0) {
			for(MulticartItem mci : DataModel.currentMultiCartCheckout.getMciList()) {
				CartLine line = mci.getLine();
				if(line != null && line.getProduct().getId() == mProductId) {
					if(line.getCombination() != null && line.getCombination().getId() == mCombinationId) {
						dc = line.getCombination();
					}
				}
			}
		}
		
		// With a combination, image, name and price come from it; without one, the product's own
		// fields are shown.
		if (dc != null) {
			refreshProductCombination(dc);
		} else {
			// producto raiz sin combinaciones
			final ImageView iv = (ImageView)mRootView.findViewById(R.id.productImage);
			String urlPicture = ServerApi.SERVER_IMAGES_URL + _product.getDetailPicture();
			
			((TextView)mRootView.findViewById(R.id.productName)).setText(Html.fromHtml(_product.getName()));
			((TextView)mRootView.findViewById(R.id.productPrice)).setText(Utils.formatCurrency(_product.getPvp()));
			Picasso.with(getActivity()).load(urlPicture).placeholder(R.drawable.ic_placeholder_product).into(iv);
		}
		
		if(TextUtils.isEmpty(_product.getPresentation())) {
			((TextView)mRootView.findViewById(R.id.productPresentation)).setVisibility(View.GONE);
		} else {
			((TextView)mRootView.findViewById(R.id.productPresentation)).setVisibility(View.VISIBLE);
			((TextView)mRootView.findViewById(R.id.productPresentation)).setText(_product.getPresentation());
		}
		
		// buy buttons
		if(_product.getStockState().contentEquals("in-stock")) {
			((RelativeLayout)mRootView.findViewById(R.id.productCartAddLayout)).setVisibility(View.VISIBLE);
		} else {
			((TextView)mRootView.findViewById(R.id.productCartNoStockText)).setVisibility(View.VISIBLE);
		}

		// Must run before loadSelectors, which reads mCombinationMap to decide which option each
		// spinner starts on.
		fillCombinationMap(dc);

		LinearLayout infoMainLayout = (LinearLayout)mRootView.findViewById(R.id.infoLayout);
		
		if (_product.getSelectors() != null) {
			loadSelectors(_product.getSelectors(), infoMainLayout);
		}
		
		// Info sections are appended to the same layout after the selector spinners.
		for(ProductDetailInfo pdi : _product.getInfo())
			loadInfoView(pdi, infoMainLayout);
	}

	/**
	 * Stores each option of the combination under its selector name; a null combination leaves the
	 * map as is, so spinners with no entry start at index 0.
	 */
	private void fillCombinationMap(ProductCombination dc) {
		if (dc != null) {
			for (Option option : dc.getOptions()) {
				mCombinationMap.put(option.getSelector(), option.getId());
			}
		}
	}

	private void loadSelectors(List<Selector> selectorList, LinearLayout infoMainLayout) {
		numSelectorsToLoad = selectorList.size();
		for (Selector selector : selectorList) {
			List<String> optionsList = new ArrayList<String>();
			int indexOption = 0;
			int selectedOption = 0;
			// Example: options with ids 5, 7 and 9 and a map entry of 7 give selectedOption 1;
			// with no matching id it stays 0.
			for (Option option : selector.getOptions()) {
				optionsList.add(option.getName());
				if (mCombinationMap.get(selector.getName()) != null && mCombinationMap.get(selector.getName()) == option.getId())
					selectedOption = indexOption;
				indexOption++;
			}
			
			// Inflated without a parent; it is attached to infoMainLayout after its spinner is set
			// up.
			View selectorLayout = mInflater.inflate(R.layout.product_selector_layout, null, false);
			final MaterialSpinner spinner = (MaterialSpinner) selectorLayout.findViewById(R.id.productSelectorSpinner);

			ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, optionsList);
			selectAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spinner.setFloatingLabelText(selector.getName());
			spinner.setAdapter(selectAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// llamar a obtener combination id

					String selectorName = spinner.getFloatingLabelText().toString();
					String optionName = spinner.getItemAtPosition(position)
							.toString();

					// The selector is found by the spinner's floating label; 0 means no match and
					// leaves mCombinationMap unchanged.
					int idOption = getIdFromLabelAndName(
							selectorName, optionName);

					if (idOption > 0)
						mCombinationMap.put(selectorName,
								idOption);

					// After the initial selections are used up, each pick requests the combination
					// from the server; before that only the position is recorded as the rollback
					// baseline.
					if (numSelectorsToLoad == 0) {
						refreshProductInfo(
								(MaterialSpinner) parent, position);
					} else {
						numSelectorsToLoad--;
						mSpinnerMap.put(
								(MaterialSpinner) parent, position);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
			// This programmatic selection is one of the calls counted by numSelectorsToLoad.
			spinner.setSelection(selectedOption, true);

			infoMainLayout.addView(selectorLayout);
		}
	}
	
	/**
	 * Price is the product price plus the combination increment, e.g. 10.00 plus 1.50 shows 11.50.
	 */
	private void refreshProductCombination(ProductCombination dc) {

		mCombinationId = dc.getId();
		
		// actualizar imagen
		final ImageView iv = (ImageView)mRootView.findViewById(R.id.productImage);
		String urlPicture = ServerApi.SERVER_IMAGES_URL + dc.getPicture();
		Picasso.with(getActivity()).load(urlPicture).placeholder(R.drawable.ic_placeholder_product).into(iv);
		
		// actualizar nombre y precio
			
		((TextView)mRootView.findViewById(R.id.productName)).setText(Html.fromHtml(dc.getName()));
		((TextView)mRootView.findViewById(R.id.productPrice)).setText(Utils.formatCurrency(mProductDetails.getPvp() + dc.getPvpIncrement()));

		// Per-combination count: above 0 shows it with the update label and delete icon; otherwise
		// the counter resets to 1 and delete is hidden.
		int numItems = DataModel.combinationsOnCart.get(dc.getId());
		
		if (numItems > 0) {
			((Button)mRootView.findViewById(R.id.productCartAddButton)).setText(getString(R.string.add_to_cart_update));
			((ImageView)mRootView.findViewById(R.id.deleteImage)).setVisibility(View.VISIBLE);
			mQuantity.setText(String.valueOf(numItems));
		} else {
			((Button)mRootView.findViewById(R.id.productCartAddButton)).setText(getString(R.string.add_to_cart));
			((ImageView)mRootView.findViewById(R.id.deleteImage)).setVisibility(View.GONE);
			mQuantity.setText("1");
		}
	}
	
	private void refreshProductInfo(final MaterialSpinner lastSpinner, final int lastSpinnerPosition) {
		
		((Button)mRootView.findViewById(R.id.productCartRefreshingButton)).setVisibility(View.VISIBLE);
				
		// Example: values print as "[5, 7]"; removing spaces gives "[5,7]" and the substring drops
		// the brackets, giving "5,7".
		String values = mCombinationMap.values().toString().replace(" ","");
		final String optionsJoined = TextUtils.substring(values, 1, values.length() - 1);

		ServerApi.getServerApi(getActivity()).getProductCombination(new ServerApiResponse() {
			
			@Override
			public void onSuccess(JSONArray _response) {}
			
			@Override
			public void onSuccess(JSONObject _response) {
				L.i(" getProductCombination >>> " + _response.toString());
				
				// The picked position becomes the rollback baseline only once the server has
				// accepted it.
				mSpinnerMap.put(lastSpinner, lastSpinnerPosition);
				
				((Button)mRootView.findViewById(R.id.productCartRefreshingButton)).setVisibility(View.INVISIBLE);
				
				ProductCombination defCombination = GsonUtils.getGson().fromJson(_response.toString(), ProductCombination.class);

				Activity activity = getActivity();
				if (activity != null && FragmentProductDialog.this.isAdded()) {
					if (defCombination != null) {
						refreshProductCombination(defCombination);
					}
				}
			}
			
			@Override
			public void onSuccess(String _response) {}
			
			@Override
			public void onError(VolleyError error) {
				L.i(" getProductCombination volley error " + error);
				((Button)mRootView.findViewById(R.id.productCartRefreshingButton)).setVisibility(View.INVISIBLE);
				// Only a 400 with a body is parsed as a ServerError; other failures just hide the
				// refreshing button.
				if (error.networkResponse != null) {
					if (error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
						try {
							String mBody = new String(error.networkResponse.data,"UTF-8");
							L.i(" getProductCombination volley error " + mBody);
							ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
							if(newError.getErrorDialogMsg() != null) {
								mErrorDialog = Utils.showErrorDialog(getActivity(), mErrorDialog, newError.getErrorDialogMsg());
								// Restoring the selection fires the spinner's listener again,
								// which puts the previous option back in mCombinationMap and sends
								// a new request, so the refreshing button is shown again.
								lastSpinner.setSelection(mSpinnerMap.get(lastSpinner));
								((Button)mRootView.findViewById(R.id.productCartRefreshingButton)).setVisibility(View.VISIBLE);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, optionsJoined);	
	}
	
	/**
	 * Returns the id of the first option whose name matches, inside the first selector whose name
	 * matches the label; 0 when none match.
	 */
	private int getIdFromLabelAndName(String _label, String _name) {
		for(Selector selector : mProductDetails.getSelectors()) {
			if(selector.getName().contentEquals(_label)) {
				for(Option option : selector.getOptions()) {
					if(option.getName().contentEquals(_name)) {
						return option.getId();
					}
				}
			}
		}
		return 0;
	}
	
	@SuppressLint("InflateParams")
	private void loadInfoView(ProductDetailInfo pdi, LinearLayout infoMainLayout) {
		View infoLayout = mInflater.inflate(R.layout.product_dialog_info_section, null, true);
		((TextView)infoLayout.findViewById(R.id.infoTitle)).setText(pdi.getName().toUpperCase());
		float infoValue;
		String info = pdi.getInfo();
		// Example weights: 1500000 shows "1.5 Kg", 2500 shows "2.5 g", 800 shows "800.0 mg";
		// exactly 1000 shows "1000.0 mg" because the checks are strict.
		if(pdi.getKey().contentEquals("weight")) {
			infoValue = Float.valueOf(pdi.getInfo());
			if(infoValue > 1000000)
				info = String.valueOf((infoValue/1000000)) + " Kg";
			else if(infoValue > 1000)
				info = String.valueOf((infoValue/1000)) + " g";
			else
				info = String.valueOf((infoValue)) + " mg";
		} else if (pdi.getKey().contentEquals("volume")) {
			// Example volumes: 1500 shows "1.5 l", 330 shows "330.0 ml"; other keys show the raw
			// text as HTML.
			infoValue = Float.valueOf(pdi.getInfo());
			if(infoValue > 1000)
				info = String.valueOf((infoValue/1000)) + " l";
			else
				info = String.valueOf((infoValue)) + " ml";
		}
		((TextView)infoLayout.findViewById(R.id.infoContent)).setText(Html.fromHtml(info));
		
		infoMainLayout.addView(infoLayout);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	// ----------------------------------------
	// LISTENERS

	View.OnClickListener clickAddToCart = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			// Blocks adding while details are still loading and stops a second tap from sending a
			// duplicate request.
			if(!isLoadingProduct) {
				isLoadingProduct = true;
				String qty = mQuantity.getText().toString();
				L.i(" onClick clickAddToCart >>> " + qty);
	
				// Sends multicart id, product id, the counter text as quantity and the shown
				// combination id.
				ServerApi.getServerApi(getActivity()).addToCart(new ServerApiResponse() {
					
					@Override
					public void onSuccess(JSONArray _response) {}
					
					@Override
					public void onSuccess(JSONObject _response) {
						L.i(" addToCart >>> " + _response.toString());
						
						Multicart mc = GsonUtils.getGson().fromJson(_response.toString(), Multicart.class);
				    	
				    	if(mc != null) {
				    		// The returned cart is merged into the shared checkout so other
				    		// screens see the new quantities.
				    		DataModel.currentMultiCartCheckout.updateCartCheckout(mc);
				    	}
				    	
				    	// The adapter-taking variant is used when one was passed to newInstance.
				    	if (mListenerProduct != null) {
				    		if (mAdapter == null)
				    			mListenerProduct.onUpdateProductQuantity();
				    		else
				    			mListenerProduct.onUpdateProductQuantity(mAdapter);
				    	}
				    	
				    	isLoadingProduct = false;
				    	
				    	// Getting here dismisses the dialog; on error it stays open with the flag
				    	// cleared so the user can retry.
				    	if (getDialog() != null) getDialog().dismiss();
					}
					
					@Override
					public void onSuccess(String _response) {}
					
					@Override
					public void onError(VolleyError error) {
						L.i(" addToCart volley error " + error);
						isLoadingProduct = false;
					}
					
				}, DataModel.currentMultiCartCheckout.getId(), String.valueOf(mProductId), qty, String.valueOf(mCombinationId));
			}
	    }
	};

    View.OnClickListener closeClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			getDialog().dismiss();
	    }
	};
	
	/**
	 * Removal sends quantity "0" for the same product and combination, and is not guarded by
	 * isLoadingProduct.
	 */
	View.OnClickListener removeFromCartClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			ServerApi.getServerApi(getActivity()).addToCart(new ServerApiResponse() {
				
				@Override
				public void onSuccess(JSONArray _response) {}
				
				@Override
				public void onSuccess(JSONObject _response) {
					L.i(" addToCart >>> " + _response.toString());
					
					Multicart mc = GsonUtils.getGson().fromJson(_response.toString(), Multicart.class);
			    	
			    	if(mc != null) {
			    		DataModel.currentMultiCartCheckout.updateCartCheckout(mc);
			    	}
			    	
			    	if (mListenerProduct != null) {
			    		if (mAdapter == null)
			    			mListenerProduct.onUpdateProductQuantity();
			    		else
			    			mListenerProduct.onUpdateProductQuantity(mAdapter);
			    	}
			    	
			    	if (getDialog() != null) getDialog().dismiss();
				}
				
				@Override
				public void onSuccess(String _response) {}
				
				@Override
				public void onError(VolleyError error) {
					L.i(" addToCart volley error " + error);
				}
				
			}, DataModel.currentMultiCartCheckout.getId(), String.valueOf(mProductId), "0", String.valueOf(mCombinationId));
	    }
	};
	
	/**
	 * direction true makes the click increment the counter, false decrements it.
	 */
	public class AddQuantityListener implements View.OnClickListener {
		
		boolean direction;
		
		public AddQuantityListener(boolean _direction){
			direction = _direction;
		}

		@Override
	    public void onClick(View v) {
			int qty = Integer.valueOf(mQuantity.getText().toString());
			
			L.i(" onClick addQuantityListener >>> " + qty);
			
			// Example: a product not in the cart stops at 1, while one already in the cart can go
			// down to 0 so that adding sends 0; at 99 the plus button does nothing.
			int minItems = 0;
			
			if(!isProductOnCart())
				minItems = 1;
			
			if(direction) {
				if(qty < MAX_ITEMS)	mQuantity.setText(String.valueOf(++qty));
			} else {
				if(qty > minItems) mQuantity.setText(String.valueOf(--qty));
			}
	    }
	}
}

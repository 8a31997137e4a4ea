/*
 * Shows a store's home page, or one category's subcategories, as stacked product grids, and moves
 * the user deeper into categories or to a paged product list. In store mode loadStoreHome fetches
 * the store, setStoreColors writes its colours into DataModel, and showStoreHome draws the header
 * before handing the top categories to showCategoryProducts. In category mode
 * loadCategoryProducts(String) fetches subcategories and passes them to the same method.
 * showCategoryProducts also records each category in the shared DataModel.categoryList, which
 * later lookups by id depend on. Quantity callbacks from the product dialog refresh the grids, the
 * cart icon and the checkout text.
 */
package com.cyrimex.android.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.StoreHomeProductsGridAdapter;
import com.cyrimex.android.model.Category;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.ErrorFormMsg;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.model.ServerError;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.model.StoreHome;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.ui.RefreshProductsListener;
import com.cyrimex.android.utils.FragmentUtils;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;
import com.cyrimex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentStoreHome extends FragmentContentBase implements RefreshProductsListener {

	/**
	 * Row height used to size each grid: item height plus vertical spacing, both multiplied by
	 * DataModel.scale and truncated to int.
	 */
	private static final int GRID_NUM_COLUMNS = 3;
	private static final int GRID_ITEM_HEIGHT = (int) (148 * DataModel.scale);
	private static final int GRID_VERTICAL_SPACE = (int) (2 * DataModel.scale);

	/**
	 * Holds a store id in store mode and a category id in category mode; the same argument key
	 * serves both.
	 */
	private String mStoreId;
	private String mStoreName;
	private View mRootView;
	/**
	 * Collects every grid adapter built by showCategoryProducts so onUpdateAllProductQuantity can
	 * refresh them all.
	 */
	private List<StoreHomeProductsGridAdapter> mAdapterList;
	private LayoutInflater mInflater;
	private TextView mBottomText;
	private ProgressBar mProgressBar;
    private AlertDialog mErrorDialog;
	private boolean mIsStore;

	public static FragmentStoreHome newInstance(String id, String storeName, boolean isStore) {
		FragmentStoreHome myFragment = new FragmentStoreHome();

		Bundle args = new Bundle();
		args.putString("my_id", id);
		args.putString("store_name", storeName);
		args.putBoolean("is_store", isStore);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * When creating, retrieve the id, store name and store flag from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fragment falls back to the current store id, an empty name and
		// store mode.
		mStoreId = getArguments() != null ? getArguments().getString("my_id") : String.valueOf(DataModel.currentStoreId);		
		mStoreName = getArguments() != null ? getArguments().getString("store_name") : "";
		mIsStore = getArguments() != null ? getArguments().getBoolean("is_store") : true;
		try{
			// Integer.valueOf throws for a null or non-numeric id; the catch records the id, the
			// mode and the previous store id to Crashlytics instead of crashing.
			if (mIsStore) DataModel.currentStoreId = Integer.valueOf(mStoreId);
		}catch(Exception e){
			Crashlytics.setString("my_id", mStoreId);
			Crashlytics.setBool("is_store", mIsStore);
			Crashlytics.setInt("currentStoreId", DataModel.currentStoreId );
	        Crashlytics.logException(e);
		}	
		mAdapterList = new ArrayList<StoreHomeProductsGridAdapter>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;

		// The inflated view is kept across onDestroyView, so a fragment returning from the back
		// stack reuses it and does not load again.
		if(mRootView == null){
			mRootView = inflater.inflate(R.layout.fragment_store_home, container, false);

			mProgressBar = (ProgressBar) mRootView.findViewById(R.id.storeHomeProgressBar);
			
			if(mIsStore){
				loadStoreHome(mStoreId);
				DataModel.currentStoreName = mStoreName;
			}else{
				mProgressBar.setVisibility(View.GONE);
				loadCategoryProducts(mStoreId);
			}
		}else{
			// On reuse only the shared current category is restored, because a fragment shown
			// after this one may have changed it.
			DataModel.currentCategory = mIsStore ? null : getCategoryFromId(mStoreId);
		}
		
		mBottomText = (TextView) mRootView.findViewById(R.id.locationBottomText);
		// Checkout proceeds only with at least one item in the cart; otherwise a snack error is
		// shown.
		mBottomText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checkout can only proceed with at least one item in the cart. The cart tab is marked
				// completed before moving on.
				if (DataModel.currentMultiCartCheckout.getnItems() > 0) {
					mListener.setTabCompleted(MainShopActivity.TAB_CART, true);
					mListener.goToNextTab();
				} else {
					mListener.showSnackError(SnackErrorType.NO_PRODUCTS_SELECTED, "", true, null);
				}			
			}       	        	
		});   
		
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	
		L.d( ">>>>>>> RRRRRRRRESSSSUSMMMMMEEEEEE StoreHome ");

		// The toolbar subtitle is the current category's name, or empty in store mode where
		// currentCategory is null.
		mListener.setToolbar(mStoreName, DataModel.currentCategory != null ? DataModel.currentCategory.getName() : "", 0); // title, subtitle

		setBottomText();
	}

	public void setBottomText(){
		// Dims the checkout text to 70% opacity while the cart is empty. It reads mBottomText, so
		// it must not run before onCreateView.
		mBottomText.setAlpha(DataModel.currentMultiCartCheckout.getnItems() == 0 ? 0.7f : 1);		
	}
	
	@Override
	public void onDestroyView() {
		// Detaching the kept root view lets onCreateView return it again, since Android refuses to
		// add a view that already has a parent.
		if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		super.onDestroyView();
	}


	private void loadStoreHome(String storeId) {
		if(storeId != null){

			ServerApiResponse serverResponse = new ServerApiResponse() {

				@Override
				public void onError(VolleyError error) {

					final ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.storeHomeProgressBar);
					progressBar.setVisibility(View.GONE);

					L.i(" getStoreHome volley error");
	                
	   			 	// Only a 400 response with a body is parsed as a ServerError. For FORM_ERROR
	   			 	// the generic form message is shown; for other error classes the dialog
	   			 	// message is shown if present. Any other error just hides the progress bar.
	   			 	if((error.networkResponse != null) &&
							(error.networkResponse.statusCode == 400) &&
							(error.networkResponse.data != null)) {
	   			 		try {
	   			        String mBody = new String(error.networkResponse.data, "UTF-8");
	   			        L.i(" getStoreHome volley error "+mBody);
						ServerError newError = GsonUtils.getGson().fromJson(mBody, ServerError.class);
	   			        if(newError.getErrorClass().contentEquals("FORM_ERROR")){
	   			        	ErrorFormMsg jFormMsg = newError.getErrorFormMsg();
	   			        	String generic = jFormMsg.getGeneric();
	   			        	if (generic != null) {
	   			        		mErrorDialog = Utils.showErrorDialog(mActivity, mErrorDialog, generic);
	   			        	}
	   			        }else{
	   			        	if (newError.getErrorDialogMsg() != null)
	   			        		mErrorDialog = Utils.showErrorDialog(mActivity,mErrorDialog, newError.getErrorDialogMsg());
	   			        }
	   			     
	   			      } catch (UnsupportedEncodingException e) {
	   			          e.printStackTrace();
	   			      } catch (Exception e) {
	   			    	  e.printStackTrace();
	   			      }
	   			  }
				}

				@Override
				public void onSuccess(JSONObject json) {

					L.i(" getStoreHome >>> " + json.toString());
					ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.storeHomeProgressBar);
					progressBar.setVisibility(View.GONE);

					// The colours must be stored before showStoreHome runs, because the header
					// reads them back from DataModel.
					StoreHome sh = GsonUtils.getGson().fromJson(json.toString(), StoreHome.class);
					setStoreColors(sh);
					showStoreHome(sh);
				}

				@Override
				public void onSuccess(String response) { }

				@Override
				public void onSuccess(JSONArray json) { }
			};
			// Get json store home
			ServerApi.getServerApi(getActivity()).getStoreHome(serverResponse, storeId);

		}
	}

	private void setStoreColors(StoreHome sh) {
		// Set Current Store id
		DataModel.currentStoreId = sh.getId();

		// The server sends colours without a leading '#', so "FF0000" becomes "#FF0000" before
		// parsing. A missing value gives white for the background and black for the text.
		DataModel.currentStoreColor = sh.getBgColor() != null
				? Color.parseColor("#" + sh.getBgColor()) : Color.WHITE;
				DataModel.currentStoreTextColor = sh.getTextColor() != null
						? Color.parseColor("#" + sh.getTextColor()) : Color.BLACK;
	}

	private void showStoreHome(StoreHome sh) {

		LinearLayout containerLayout = (LinearLayout) mRootView.findViewById(R.id.storeHomeContainerLayout);

		ImageView iv = (ImageView) containerLayout.findViewById(R.id.storeHomeImage);
		String urlPicture = ServerApi.SERVER_IMAGES_URL + sh.getDetailPicture();
		Picasso.with(mActivity)
		.load(urlPicture)
		.into(iv);

		((LinearLayout) containerLayout.findViewById(R.id.storeHomeTopLayout)).setBackgroundColor(DataModel.currentStoreColor);
		((LinearLayout) containerLayout.findViewById(R.id.storeHomeTopLayout)).setVisibility(View.VISIBLE);
		((TextView) containerLayout.findViewById(R.id.storeHomeScheduleText)).setText(sh.getTodaySchedule());
		((TextView) containerLayout.findViewById(R.id.storeHomeScheduleText)).setTextColor(DataModel.currentStoreTextColor);
		((TextView) containerLayout.findViewById(R.id.storeHomeScheduleTopText)).setTextColor(DataModel.currentStoreTextColor);

		// Show categories
		showCategoryProducts(sh.getTopCategories(), null);
	}

	@SuppressLint("InflateParams") 
	private void showCategoryProducts(List<Category> categoryList, String idCateg) {
		// Sections are appended below any views already in the container, so repeated calls stack
		// further category sections.
		LinearLayout containerLayout = (LinearLayout) mRootView.findViewById(R.id.storeHomeContainerLayout);

		Category parentCateg = getCategoryFromId(idCateg);

		// New subcategories are inserted into DataModel.categoryList right after their parent,
		// keeping parent and children together. For example, a parent at index 4 puts its first
		// child at 5 and its second at 6. Top-level categories start at index 0 with level 1.
		int categPos = (parentCateg == null) ? 0 : DataModel.categoryList.indexOf(parentCateg) + 1;
		int newCategLevel = (parentCateg == null) ? 1 : parentCateg.getLevel() + 1;

		if(parentCateg != null)	
			mListener.setToolbar(mStoreName, parentCateg.getName(), 0); // title, subtitle

		for(Category category : categoryList) {
			final View categoryLayout = mInflater.inflate(R.layout.store_home_category_layout, null, true);
			((TextView) categoryLayout.findViewById(R.id.storeHomeCategoryTitle)).setText(category.getName());

			// Add button with listener to get more product in category
			Button moreBtn = (Button) categoryLayout.findViewById(R.id.storeHomeMoreButton);	
			// The category rides on the button's tag so the shared moreButtonListener knows which
			// category was tapped.
			moreBtn.setTag(category);
			moreBtn.setOnClickListener(moreButtonListener);

			// Set Products Adapter for GridView
			GridView gridView = (GridView) categoryLayout.findViewById(R.id.storeHomeCategoryGridView);
			StoreHomeProductsGridAdapter adapter = new StoreHomeProductsGridAdapter(mActivity, R.layout.product_grid_item);
			adapter.addAll(category.getProducts());
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(productListener);
			mAdapterList.add(adapter);
			// Get current params to calculate new gridview height
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
			// GridView cannot size itself inside the scrolling container, so its height is fixed
			// from the row count. Seven products over 3 columns give ceil(7/3) = 3 rows and a
			// height of 3 × (GRID_ITEM_HEIGHT + GRID_VERTICAL_SPACE). An empty category gives
			// height 0.
			int numRows = (int) Math.ceil(category.getProducts().size() / (float) GRID_NUM_COLUMNS);
			params.height = (GRID_ITEM_HEIGHT * numRows) + (GRID_VERTICAL_SPACE * numRows);
			gridView.setLayoutParams(params);

			containerLayout.addView(categoryLayout);
			
			// Each category's level is set here, even when it is not inserted because it is
			// already known.
			category.setLevel(newCategLevel);
			// Subcategories already known are not added again
			if (!((parentCateg != null) && (getCategoryFromId(category.getId()) != null))) {
				// categPos advances only on insertion, so skipped duplicates leave no gap in the
				// ordering.
				DataModel.categoryList.add(categPos, category);
				categPos++;
			}
		}


		View footerLayout = mInflater.inflate(R.layout.footer_margin, null);
		containerLayout.addView(footerLayout);			

		// Becomes null in store mode, which onResume shows as an empty subtitle.
		DataModel.currentCategory = parentCateg;
		
	} 
	
	
	AdapterView.OnItemClickListener productListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// Each grid item view carries a ViewHolder holding the product id and its owning
        	// adapter, so the dialog can refresh the right grid.
        	StoreHomeProductsGridAdapter.ViewHolder tag  = (StoreHomeProductsGridAdapter.ViewHolder) v.getTag();
        	onProductClick(tag.id, tag.adapter);
        }
	};
	
    public void onProductClick(int productId, ArrayAdapter <Product> adapter) {
    	// Passes this fragment as the listener, so quantity changes in the dialog come back
    	// through onUpdateProductQuantity.
    	FragmentProductDialog frag = FragmentProductDialog.newInstance(productId, 0, this, adapter);
        frag.show(mActivity.getSupportFragmentManager(), "Product_View");
    }
	
	
	View.OnClickListener moreButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Category category = (Category) v.getTag();
			loadCategoryProducts(v, category);			
		}
	};

	private void loadCategoryProducts(String idCateg) {
		mProgressBar.setVisibility(View.VISIBLE);

		ServerApiResponse serverResponse = new ServerApiResponse() {

			@Override
			public void onError(VolleyError error) {
				L.i(" getCategoryProducts volley error");
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(JSONObject json) {

				L.i(" getCategoryProducts >>> " + json.toString());

				ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.storeHomeProgressBar);
				progressBar.setVisibility(View.GONE);

				try {
					JSONArray categories = json.getJSONArray("subcategories");

					ArrayList<Category> categoryList = new ArrayList<Category>();

					Category[] categoryArray = GsonUtils.getGson().fromJson(categories.toString(), Category[].class);

					categoryList.addAll(Arrays.asList(categoryArray));

					showCategoryProducts(categoryList, idCateg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(String response) { }

			@Override
			public void onSuccess(JSONArray json) { }
		};
		// Get json category Products
		ServerApi.getServerApi(mActivity).getCategoryProducts(serverResponse, idCateg);
	}

	/**
	 * Matches by numeric id against the shared category list and returns null when the id is null
	 * or not found.
	 */
	private Category getCategoryFromId(String idCateg) {
		if(idCateg != null){
			int id = Integer.valueOf(idCateg);
			for(Category cat : DataModel.categoryList){
				if(cat.getId() == id)
					return cat;
			}
		}
		return null;		
	}

	private Category getCategoryFromId(int idCateg) {
		// Id 0 is treated as "no category" and returns null without scanning.
		if(idCateg != 0){
			for(Category cat : DataModel.categoryList){
				if(cat.getId() == idCateg)
					return cat;
			}
		}
		return null;		
	}

	public void loadCategoryProducts(View view, Category category) {
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

		// A category with subcategories opens another FragmentStoreHome in category mode; a leaf
		// category opens the paged FragmentStoreProducts. Both replace root_frame, are tagged with
		// the current fragment count and go on the back stack, so Back returns here.
		if(category.getHasSubcategories()){
			FragmentStoreHome mStoreFragment = FragmentStoreHome.newInstance(category.getId().toString(), mStoreName, false);
			fragmentManager.beginTransaction().replace(R.id.root_frame, mStoreFragment, Integer.toString(FragmentUtils.getFragmentCount(mActivity)))
			.addToBackStack("CategoryProducts")
			.commit();
		}else{
			FragmentStoreProducts mStoreFragment = FragmentStoreProducts.newInstance(category.getId().toString(), mStoreName);
			fragmentManager.beginTransaction().replace(R.id.root_frame, mStoreFragment, Integer.toString(FragmentUtils.getFragmentCount(mActivity)))
			.addToBackStack("CategoryProducts")
			.commit();
		}
	}

	@Override
	public void onUpdateProductQuantity(ArrayAdapter <Product> adapter) {
		// Refreshes only the grid that holds the changed product, then the cart icon, the cart tab
		// and the checkout text.
		adapter.notifyDataSetChanged();
		mListener.updateCartIcon();
		mListener.reloadCartTab();
		setBottomText();
	}

	@Override
	public void onUpdateProductQuantity() {
		mListener.updateCartIcon();
		mListener.reloadCartTab();
		setBottomText();
	}

	public void onUpdateAllProductQuantity() {

		// Refreshes every grid ever built in this fragment, for changes that can affect products
		// in several categories.
		for (StoreHomeProductsGridAdapter adapter : mAdapterList) {
			adapter.notifyDataSetChanged();
		}

		setBottomText();
	}

	@Override
	public void reloadMulticart() {
		mListener.loadMultiCart();		
	}

}

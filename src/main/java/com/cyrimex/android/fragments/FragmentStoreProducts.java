/*
 * Shows one category's products in a single grid that loads page by page as the user scrolls.
 * EndlessScrollListener calls onRefresh with a page number and loadProducts fetches it. The
 * results are appended to the one adapter, and the listener is told more pages exist only when the
 * response names a next page. Tapping a product opens the product dialog, whose quantity callbacks
 * refresh the grid, the cart icon, the cart tab and the checkout text. Unlike the store home, the
 * view is rebuilt on every onCreateView.
 */
package com.cyrimex.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrimex.android.MainShopActivity;
import com.cyrimex.android.R;
import com.cyrimex.android.adapters.StoreHomeProductsGridAdapter;
import com.cyrimex.android.model.Category;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.model.ProductsPage;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.network.ServerApiResponse;
import com.cyrimex.android.ui.EndlessScrollListener;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.cyrimex.android.ui.RefreshProductsListener;
import com.cyrimex.android.utils.GsonUtils;
import com.cyrimex.android.utils.L;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentStoreProducts extends FragmentContentBase implements RefreshProductsListener {

	private String mId;
	private String mStoreName;
	private StoreHomeProductsGridAdapter mAdapter;
	private GridViewWithHeaderAndFooter mGridView;
	private EndlessScrollListener scrollListener;
	private ProgressBar mProgressBar;
	private TextView mBottomText;
	private View mRootView;

	/**
	 * Create a new instance with its arg to be passed as argument for cat Id.
	 */
	public static FragmentStoreProducts newInstance(String id, String storeName) {
		FragmentStoreProducts myFragment = new FragmentStoreProducts();

		Bundle args = new Bundle();
		args.putString("my_id", id);
		args.putString("store_name", storeName);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * When creating, retrieve the category id and store name from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the id and store name default to empty strings.
		mId = getArguments() != null ? getArguments().getString("my_id") : "";		
		mStoreName = getArguments() != null ? getArguments().getString("store_name") : "";		
	}

	@SuppressLint("InflateParams") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		mRootView = inflater.inflate(R.layout.fragment_products_grid, container, false);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.storeHomeProductsProgressBar);
		mGridView = (GridViewWithHeaderAndFooter) mRootView.findViewById(R.id.storeHomeProductsGridView);

		View footerView = inflater.inflate(R.layout.footer_margin, null);
		mGridView.addFooterView(footerView);

		// The subtitle is found only if the category is already in DataModel.categoryList, which
		// FragmentStoreHome fills; otherwise the toolbar is left unchanged.
		String catName = getCategoryNameFromId(mId);
		
		if(catName != null)			
			mListener.setToolbar(mStoreName, catName, 0); // title, subtitle

		mAdapter = new StoreHomeProductsGridAdapter(mActivity, R.layout.product_grid_item);

		// Get scroll Listener
		scrollListener = new EndlessScrollListener(mGridView, new EndlessScrollListener.RefreshListener() {
			@Override
			public void onRefresh(int pageNumber) {
				L.d("On Refresh invoked ..." +  pageNumber);
				loadProducts(mId, pageNumber);
			}
		});

		mGridView.setOnScrollListener(scrollListener);

		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(productListener);
		
		mBottomText = (TextView) mRootView.findViewById(R.id.locationBottomText);
		mBottomText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checkout proceeds only with at least one item in the cart; otherwise a snack
				// error is shown.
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

		L.d( ">>>>>>> RRRRRRRRESSSSUSMMMMMEEEEEE PRODS >> ");
		setBottomText();
	}

	public void setBottomText(){
		// Dims the checkout text to 70% opacity while the cart is empty. It reads mBottomText, so
		// it must not run before onCreateView.
		mBottomText.setAlpha(DataModel.currentMultiCartCheckout.getnItems() == 0 ? 0.7f : 1);		
	}
	
	private void notifyMorePages(){
		// Signals the scroll listener that another page is available.
		scrollListener.notifyMorePages();
	}

	private String getCategoryNameFromId(String idCateg) {
		if(idCateg != null){
			int id = Integer.valueOf(idCateg);
			for(Category cat : DataModel.categoryList){
				if(cat.getId() == id)
					return cat.getName();
			}
		}
		return null;		
	}

	/**
	 * Each page is requested by category id and page number, and its products are appended, never
	 * replacing earlier pages.
	 */
	private void loadProducts(String categId, final int page){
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

				ProductsPage productsPage = GsonUtils.getGson().fromJson(json.toString(), ProductsPage.class);

				mAdapter.addAll(productsPage.getProducts());
				mAdapter.notifyDataSetChanged();
				mProgressBar.setVisibility(View.GONE);
				
				// After the first page, the grid scrolls by 100 pixels over 600 ms so newly
				// appended rows come into view.
				if(page > 1)
					mGridView.smoothScrollBy(100, 600);
				
				// The scroll listener is told about further pages only when the response includes
				// a next page.
				if(productsPage.getNext() != null)
					notifyMorePages();

			}

			@Override
			public void onSuccess(String response) {	}

			@Override
			public void onSuccess(JSONArray response) {	}
		};

		// Get json category Products
		ServerApi.getServerApi(mActivity).getProductsFromCategory(serverResponse, categId, page);
	}

	AdapterView.OnItemClickListener productListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		 
			StoreHomeProductsGridAdapter.ViewHolder tag  = (StoreHomeProductsGridAdapter.ViewHolder) v.getTag();
			 
			 // Item views without a ViewHolder tag are ignored rather than opening the dialog.
			 if (tag != null) {
				 FragmentProductDialog frag = FragmentProductDialog.newInstance(tag.id, 0, FragmentStoreProducts.this, tag.adapter);
				 frag.show(mActivity.getSupportFragmentManager(), "Product_View");
				 }
		 }
	};

	@Override
	public void onUpdateProductQuantity(ArrayAdapter <Product> adapter) {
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
		// Unlike the store home version, this also refreshes the cart icon and cart tab, not only
		// the grid and the checkout text.
		mAdapter.notifyDataSetChanged();
		mListener.updateCartIcon();
		mListener.reloadCartTab();
		setBottomText();
	}

	@Override
	public void reloadMulticart() {
		// Reloads the multicart through the activity rather than through the fragment listener.
		mActivity.loadMultiCartFromServer(false);		
	}
}

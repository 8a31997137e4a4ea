/*
 * Renders a flat list of MulticartItem entries as a cart, where each entry is either a store
 * header or a product line. The row kind comes from whether the entry carries a Store.
 * getItemViewType picks both the layout inflated for a new row and the way the row is filled, so a
 * recycled view always matches its row kind. Line rows take picture, name and price from the
 * line's own product fields when isDetail is set, and from the product or combination otherwise.
 * Header rows show the store's next delivery slot, discount, products subtotal and service cost.
 */
package com.cyrimex.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyrimex.android.R;
import com.cyrimex.android.model.CartLine;
import com.cyrimex.android.model.MulticartItem;
import com.cyrimex.android.model.Option;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.model.ProductCombination;
import com.cyrimex.android.model.Store;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CartAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The constructor replaces this empty list with the caller's list, so the adapter reads that
	 * list by reference rather than a copy of its own.
	 */
	private ArrayList<MulticartItem> mData = new ArrayList<MulticartItem>();
	private LayoutInflater mInflater;
	/**
	 * When true, line rows use the name, picture and price stored on the line itself. The flag is
	 * also passed to the delivery-slot formatter for header rows.
	 */
	private boolean isDetail;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public CartAdapter(Context context, ArrayList<MulticartItem> data, boolean isDetail) {
		this.mContext = context;
		this.mData = data;
		this.isDetail = isDetail;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}
	
	@Override
	public int getItemViewType(int position) {
		// Any entry with a non-null store is a header. Every other entry is treated as a product
		// line and is expected to carry a line with a product.
		return getItem(position).getStore() != null ? TYPE_HEADER : TYPE_ITEM;
	}
		  
	@Override
	public int getViewTypeCount() {
		// Must equal the number of row kinds, so the list keeps a separate recycling pool per kind
		// and never passes a header view to a line row.
		return 2;
	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public MulticartItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id changes whenever entries before it are
		// added or removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int rowType = getItemViewType(position);
		
		// Only the views of this row's kind are looked up, and the holder fields for the other
		// kind stay null. This works only because recycled views come from the pool of the same
		// type.
		if(convertView == null) {
			holder = new ViewHolder();
			
			switch(rowType) {
		      case TYPE_ITEM:
		    	convertView = mInflater.inflate(R.layout.cart_line_item, null);
		    	holder.tvName = (TextView) convertView.findViewById(R.id.cartLineNameText);
		    	holder.tvCombination = (TextView) convertView.findViewById(R.id.cartLineCombinationText);
		    	holder.tvQuantity = (TextView) convertView.findViewById(R.id.cartLineQuantity);
		    	holder.tvPrice = (TextView) convertView.findViewById(R.id.cartLinePriceText);
		    	holder.image = (ImageView) convertView.findViewById(R.id.cartLineImage);
		        break;
		      case TYPE_HEADER:
		    	convertView = mInflater.inflate(R.layout.cart_store_item, null);
		    	holder.tvName = (TextView) convertView.findViewById(R.id.cartStoreName);
				holder.tvDelivery= (TextView) convertView.findViewById(R.id.cartStoreDeliveryText);
				holder.storePvpButton = (Button) convertView.findViewById(R.id.cartStoreButton);
				holder.tvDiscount = (TextView) convertView.findViewById(R.id.cartDiscountValueText);
				holder.discountLayout = (RelativeLayout) convertView.findViewById(R.id.cartDiscountLayout);
				holder.tvPrice= (TextView) convertView.findViewById(R.id.cartServiceValueText);
		        break;
			}	  
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MulticartItem mci = getItem(position);
		
		String urlPicture;
		
		switch(rowType) {
	        case TYPE_ITEM:
	        	CartLine line = mci.getLine();
	        	Product product = line.getProduct();

	        	holder.tvQuantity.setText(String.valueOf(line.getQuantity()));
	        	// The product's cart picture is the default. It is replaced below in every branch
	        	// except a non-detail line without a combination.
	        	urlPicture = ServerApi.SERVER_IMAGES_URL + product.getPictureCart();
      			
	        	// With a combination, its option names are shown and its id is recorded. Without
	        	// one, the options view is hidden and combinationId is reset to 0, so a recycled
	        	// holder does not keep an earlier row's id.
	        	if(line.getCombination() != null) {
	    			ProductCombination dc = line.getCombination();
	    			if (isDetail) {
	    				urlPicture = ServerApi.SERVER_IMAGES_URL + line.getProductPicture();
	        			holder.tvName.setText(Html.fromHtml(line.getProductName()));
	    				holder.tvPrice.setText(Utils.formatCurrency(line.getProductPvp()));
	    				
	    			} else {
	    				urlPicture = ServerApi.SERVER_IMAGES_URL + dc.getPicture();
	        			holder.tvName.setText(Html.fromHtml(dc.getName()));
	    				holder.tvPrice.setText(Utils.formatCurrency(line.getPvp()));   				
	    			}
	    			holder.tvCombination.setText(getCombinationString(dc.getOptions()));
	    			holder.tvCombination.setVisibility(View.VISIBLE);
	    			holder.combinationId = dc.getId();
	        	} else {
	        		holder.tvCombination.setVisibility(View.GONE);
	        		if (isDetail) {
	        			urlPicture = ServerApi.SERVER_IMAGES_URL + line.getProductPicture();
	        			holder.tvName.setText(Html.fromHtml(line.getProductName()));
	    				holder.tvPrice.setText(Utils.formatCurrency(line.getProductPvp()));
	    				
	    			} else {
	    				holder.tvName.setText(Html.fromHtml(product.getName()));
	    				holder.tvPrice.setText(Utils.formatCurrency(line.getPvp()));
	    			}
		    		holder.combinationId = 0;
	    		}
	        	
	        	// Picasso loads into the reused ImageView and shows the placeholder until the
	        	// image arrives.
	        	Picasso.with(this.mContext)
					.load(urlPicture)
					.placeholder(R.drawable.ic_placeholder_grid)
					.into(holder.image);
	        	// The product id is recorded on the holder so code holding the row view can find
	        	// the product through its tag.
	        	holder.itemId = product.getId();
	        	
	            break;
	        case TYPE_HEADER:
	        	Store store = mci.getStore();
				// The store name is upper-cased using the default locale.
				holder.tvName.setText(store.getName().toUpperCase());
				holder.tvDelivery.setText(Utils.formatDeliverySlotString(this.mContext, store.getNextDeliverySlot(), isDetail, false));
				
				// The discount row appears only for a positive discount. The amount is negated, so
				// a discount of 2.5 is passed to formatCurrency as -2.5.
				if(store.getDiscountsPvp() > 0) {
					holder.discountLayout.setVisibility(View.VISIBLE);
					holder.tvDiscount.setText(Utils.formatCurrency(store.getDiscountsPvp()*-1));
				} else {
					holder.discountLayout.setVisibility(View.GONE);
				}
				
				// The button shows the products subtotal. In a header row, tvPrice is bound to the
				// service value view, so the next line writes the service cost there.
				holder.storePvpButton.setText(Utils.formatCurrency(store.getProductsPvp()));

				holder.tvPrice.setText(Utils.formatCurrency(store.getServicePvp()));

	        	break;
		}
		return convertView;
	}

	/**
	 * One holder class serves both row kinds, and each kind fills only the fields it looked up.
	 * itemId and combinationId are set for line rows only.
	 */
	public static class ViewHolder {
		public RelativeLayout discountLayout;
		public Button storePvpButton;
		public TextView  tvName, tvPrice, tvQuantity, tvCombination, tvDelivery, tvDiscount;
		public int itemId, combinationId;
		public ImageView image;
	}

	/**
	 * Joins option names with " / ", so options named "Red" and "XL" give "Red / XL". An empty
	 * list gives an empty string.
	 */
	private String getCombinationString(List<Option> optionList) {
		String[] combinationsArray = new String[optionList.size()];
		
		int index= 0;
		for (Option option : optionList) {
			combinationsArray[index++] = option.getName();
		}

		return TextUtils.join(" / ", combinationsArray);
	}
}

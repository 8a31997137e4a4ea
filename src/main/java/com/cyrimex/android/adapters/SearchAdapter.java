/*
 * Shows product search results, one row per Product. Each row has the product's cart picture from
 * the image server, its name parsed as HTML, its formatted price and its breadcrumb. Rows are
 * inflated from the layout id given to the constructor and reuse a ViewHolder kept in the view's
 * tag.
 */
package com.cyrimex.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyrimex.android.R;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.utils.Utils;

public class SearchAdapter extends ArrayAdapter<Product> {
	private Context mContext;
	private int resourceId;
	private LayoutInflater mInflater;
	
	public class ViewHolder {
		public TextView tvName, tvPrice, tvBreadcrumb;
		/**
		 * Holds the id of the product last bound to this row, so code holding the view can find
		 * the product through its tag.
		 */
		public int id;
		public ImageView image;
	}

	public SearchAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
		this.resourceId = resource;
		this.mInflater = LayoutInflater.from(this.mContext);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		Product product = getItem(position);
		
		if(convertView == null) {
			convertView = mInflater.inflate(this.resourceId, null);
			holder = new ViewHolder();
			
			holder.tvName = (TextView) convertView.findViewById(R.id.searchLineNameText);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.searchLinePriceText);
			holder.tvBreadcrumb = (TextView) convertView.findViewById(R.id.searchLineBreadcrumbText);
			holder.image = (ImageView) convertView.findViewById(R.id.searchLineImage);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The URL is the server images base followed by the product's cart picture path. Picasso
		// shows the placeholder until the image loads.
		String urlPicture = ServerApi.SERVER_IMAGES_URL + product.getPictureCart();
		Picasso.with(this.mContext).load(urlPicture).placeholder(R.drawable.ic_placeholder_grid).into(holder.image);
		// Html.fromHtml turns markup and entities in the name into styled text.
		holder.tvName.setText(Html.fromHtml(product.getName()));
		holder.tvPrice.setText(Utils.formatCurrency(product.getPvp()));
		holder.tvBreadcrumb.setText(product.getBreadcrumb());
		holder.id = product.getId();
		
		return convertView;
	}
}

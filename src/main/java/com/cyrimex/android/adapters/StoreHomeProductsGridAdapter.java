/*
 * Fills a grid with one store's products. Each cell shows the picture, name, price, optional
 * presentation and stock state. Cells look up DataModel.productsOnCart by product id to overlay
 * the quantity already in the cart. Cells are inflated once from the constructor's layout id and
 * reused through a ViewHolder in the tag.
 */
package com.cyrimex.android.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyrimex.android.R;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.network.ServerApi;
import com.cyrimex.android.utils.Utils;

public class StoreHomeProductsGridAdapter extends ArrayAdapter<Product> {
	private Context mContext;
	private int resourceId;
	private LayoutInflater inflater;

	public StoreHomeProductsGridAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
		this.resourceId = resource;
		this.inflater = LayoutInflater.from(mContext);
	}

	public class ViewHolder {
		public TextView tvName, tvPrice, tvPresentation, tvQuantity, tvNoStock;
		public LinearLayout noStockLayout, coverLayout;
		public ImageView image;
		public int id;
		/**
		 * Points back to this adapter, so code reading a cell's holder from its tag can reach the
		 * adapter.
		 */
		public ArrayAdapter<Product> adapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		ViewHolder holder;

		if (item == null) {
			item = inflater.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.image = (ImageView)item.findViewById(R.id.storeHomeProductImage);
			holder.tvName = (TextView) item.findViewById(R.id.storeHomeProductName);
			holder.tvPrice = (TextView) item.findViewById(R.id.storeHomeProductPrice);
			holder.tvPresentation = (TextView) item.findViewById(R.id.storeHomeProductPresentation);
			holder.tvQuantity = (TextView) item.findViewById(R.id.storeHomeProductQuantity);
			holder.tvNoStock = (TextView) item.findViewById(R.id.storeHomeNoStockText);
			holder.coverLayout = (LinearLayout) item.findViewById(R.id.storeHomeProductCoverLayout);

			item.setTag(holder);
		}
		else {
			holder = (ViewHolder) item.getTag();
		}

		Product product = getItem(position);

		String urlPicture = ServerApi.SERVER_IMAGES_URL + product.getPicture();
		Picasso.with(this.mContext)
				.load(urlPicture)
				.placeholder(R.drawable.ic_placeholder_grid)
				.into(holder.image);
		holder.tvName.setText(Html.fromHtml(product.getName()));
		holder.tvPrice.setText(Utils.formatCurrency(product.getPvp()));

		// The presentation gets a "/ " prefix so it reads after the price, for example "/ 500 g".
		// Otherwise the text is cleared, so a recycled cell does not show an earlier product's
		// value.
		if(!TextUtils.isEmpty(product.getPresentation()))
			holder.tvPresentation.setText("/ "+ product.getPresentation());
		else
			holder.tvPresentation.setText("");

		holder.id = product.getId();
		holder.adapter = this;

		// Only the exact stock state "in-stock" counts as available. Any other value shows the
		// no-stock label and colours the name and price with cart_nostock_bg. Both branches set
		// visibility and colours because cells are reused.
		if(product.getStockState().contentEquals("in-stock")){
			holder.tvNoStock.setVisibility(View.GONE);
			holder.tvName.setTextColor(mContext.getResources().getColor(R.color.black));
			holder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.text_green));
		} else {
			holder.tvNoStock.setVisibility(View.VISIBLE);
			holder.tvName.setTextColor(mContext.getResources().getColor(R.color.cart_nostock_bg));
			holder.tvPrice.setTextColor(mContext.getResources().getColor(R.color.cart_nostock_bg));
		}

		// The cart count is read by product id. A count above zero shows the quantity cover, and
		// anything else hides it.
		if(DataModel.productsOnCart.get(holder.id) > 0) {
			holder.tvQuantity.setText(String.valueOf(DataModel.productsOnCart.get(holder.id)));
			holder.coverLayout.setVisibility(View.VISIBLE);
		} else {
			holder.coverLayout.setVisibility(View.GONE);
		}

		return item;
	}
}

/*
 * Shows a grid of store logos, and each cell loads the store's segment picture from the image
 * server into a single ImageView. The holder kept in the view's tag also records the store's id
 * and name, so the tag identifies the store the cell currently shows.
 */
package com.cyrimex.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.cyrimex.android.R;
import com.cyrimex.android.model.Store;
import com.cyrimex.android.network.ServerApi;

public class StoresLogoGridAdapter extends ArrayAdapter<Store> {
	private Context mContext;
	private int resourceId;
	private LayoutInflater inflater;

	public StoresLogoGridAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
		this.resourceId = resource;
		this.inflater = LayoutInflater.from(mContext);
	}

	public class ViewHolder {
		public ImageView image;
		public int id;
		public String name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;

		Store store = getItem(position);
		ViewHolder holder;

		if (item == null) {
			item = inflater.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.image = (ImageView)item.findViewById(R.id.storeImage);

			item.setTag(holder);
		}
		else {
			holder = (ViewHolder) item.getTag();
		}

		// The URL is the images base plus the store's segment picture path. Picasso shows the
		// placeholder until the logo loads into the reused ImageView.
		String urlPicture = ServerApi.SERVER_IMAGES_URL + store.getPictureSegment();
		Picasso.with(this.mContext)
				.load(urlPicture)
				.placeholder(R.drawable.ic_placeholder_grid)
				.into(holder.image);

		// The id and name are overwritten on every bind, so a recycled cell's tag always matches
		// the store now displayed.
		holder.id = store.getId();
		holder.name = store.getName();

		return item;
	}
}

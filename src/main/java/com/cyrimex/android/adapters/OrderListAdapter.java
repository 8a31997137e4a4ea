/*
 * Displays past orders, one row per OrderListItem, inflated from the layout id given to the
 * constructor. Each row shows an icon and item count that depend on the order kind, the creation
 * date, the code, the logistic state and the total paid. The state text comes from a string
 * resource whose name is built at run time from the state value.
 */
package com.cyrimex.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrimex.android.R;
import com.cyrimex.android.model.OrderListItem;
import com.cyrimex.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class OrderListAdapter extends ArrayAdapter<OrderListItem> {
	private Context mContext;
	private Resources mResources;
	private int resourceId;
	private DateFormat df;
	private LayoutInflater mInflater;

	public class ViewHolder {
		public int id;
		public TextView tvDate;
		public TextView tvTotal, tvCode, tvNumItems, tvPayment, tvStoreName, tvDelivery;
		public ImageView ivIcon;
	}

	public OrderListAdapter(Context context, int resource) {
		super(context, resource);
		// Creation dates appear as day/month/four-digit year.
		this.df = new SimpleDateFormat("dd/MM/yyyy");
		this.mContext = context;
		this.resourceId = resource;
		this.mInflater = LayoutInflater.from(this.mContext);
		this.mResources = this.mContext.getResources();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		OrderListItem order = getItem(position);

		if(convertView == null) {
			convertView = mInflater.inflate(resourceId, null);
			holder = new ViewHolder();

			holder.ivIcon = (ImageView) convertView.findViewById(R.id.orderHistoryImage);
			holder.tvDate = (TextView) convertView.findViewById(R.id.orderHistoryDateText);
			holder.tvCode = (TextView) convertView.findViewById(R.id.orderHistoryCodeText);
			holder.tvNumItems = (TextView) convertView.findViewById(R.id.orderHistoryNumText);
			holder.tvDelivery = (TextView) convertView.findViewById(R.id.orderHistoryDeliveryText);
			holder.tvPayment = (TextView) convertView.findViewById(R.id.orderHistoryPaymentText);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Orders of kind "air" get their own icon and an empty item count. Any other kind is shown
		// as a shop order.
		holder.ivIcon.setImageResource(order.getKind().contentEquals("air") ? R.drawable.ic_order_air : R.drawable.ic_order_shop);
		holder.tvDate.setText(this.df.format(order.getCreatedAt()));
		holder.tvCode.setText(order.getCode());
		// getQuantityString uses the count both to pick the plural form and as the format
		// argument.
		holder.tvNumItems.setText(order.getKind().contentEquals("air") ? "" :mResources.getQuantityString(R.plurals.order_item_num_items, order.getNItems(), order.getNItems()));

		String deliveryMsg = "";
		try {
			// A state such as "in-transit" maps to the resource order_state_in_transit.
			// getIdentifier returns 0 when no such resource exists, and getString then throws. In
			// that case, or when the state is null, deliveryMsg stays empty.
			int res = mResources.getIdentifier("order_state_" + order.getLogisticState().replace('-', '_'), "string", this.mContext.getPackageName());
			deliveryMsg = mResources.getString(res);
		} catch (Exception e) {}

		holder.tvDelivery.setText(deliveryMsg);
		// The total is formatted as currency and inserted into the order_item_payment template.
		holder.tvPayment.setText(mResources.getString(R.string.order_item_payment, Utils.formatCurrency(order.getTotalPvp())));
		return convertView;
	}
}

/*
 * Lists the delivery slots of one checkout cart. Slots with a non-empty title act as section
 * headers, and the others are time ranges shown as "start - end". The constructor looks up the
 * slot already chosen for the cart in DataModel.currentMultiCartCheckout.slotsMap. getView
 * highlights a time row that matches that slot or the global DataModel.currentSlotId.
 */
package com.cyrimex.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrimex.android.R;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.DeliverySlot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DeliverySlotsAdapter extends ArrayAdapter<DeliverySlot> {
	private Context mContext;
	private LayoutInflater mInflater;
	private DateFormat mDateFormat;
	private DeliverySlot mSlotDefault;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public DeliverySlotsAdapter(Context context, int resource, int checkoutCartId) {
		super(context, resource);
	    this.mContext = context;
	    this.mInflater = LayoutInflater.from(this.mContext);
	    // Times render as hours and minutes followed by a literal h, for example "09:30 h".
	    this.mDateFormat = new SimpleDateFormat("HH:mm 'h'");
	    // Looked up once, when the adapter is built. It is null when the map has no entry for the
	    // cart id, and getView checks for that.
	    this.mSlotDefault = DataModel.currentMultiCartCheckout.slotsMap.get(checkoutCartId);
	}
	
	public class ViewHolder {
		public TextView tvDescription;
		public int id;
	}
	
	@Override
	public int getItemViewType(int position) {
	    // TextUtils.isEmpty treats a null title as empty, so a slot without a title is a time row.
	    return TextUtils.isEmpty(getItem(position).getTitle()) ? TYPE_ITEM : TYPE_HEADER;
	}
		  
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int rowType = getItemViewType(position);
		DeliverySlot slot = getItem(position);
		String slotDate;
		
		if(convertView == null) {
			holder = new ViewHolder();
			switch(rowType) {
		        case TYPE_ITEM:
		        	convertView = mInflater.inflate(R.layout.delivery_slot_dialog_item, null);
		            break;
		        case TYPE_HEADER:
		        	convertView = mInflater.inflate(R.layout.delivery_slot_dialog_item_header, null);
		            break;
			}
			
		  	// Both layouts use the deliverySlotText id, so one lookup serves either row kind.
		  	holder.tvDescription = (TextView) convertView.findViewById(R.id.deliverySlotText);
		  	
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		switch(rowType) {
	        case TYPE_ITEM:
				slotDate = this.mDateFormat.format(slot.getStartTime()) + " - " + this.mDateFormat.format(slot.getEndTime());
				holder.tvDescription.setText(slotDate);

				// The cart's stored slot is checked first. currentSlotId counts only when it is
				// positive, so 0 never highlights a row. Every branch sets the background, so a
				// recycled view does not keep an earlier highlight.
				if (mSlotDefault != null && slot.getId() == mSlotDefault.getId()){
					holder.tvDescription.setBackgroundColor(mContext.getResources().getColor(R.color.delivery_slot_selected_bg));
				} else if (DataModel.currentSlotId > 0 && DataModel.currentSlotId == slot.getId()) {
					holder.tvDescription.setBackgroundColor(mContext.getResources().getColor(R.color.delivery_slot_selected_bg));
				} else {
					holder.tvDescription.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
				}
		        break;
		        
	        case TYPE_HEADER:
	        	holder.tvDescription.setText(slot.getTitle());
	            break;
		}
		
		// The slot id is stored for header rows as well as time rows.
		holder.id = slot.getId();

		return convertView;
	}
}

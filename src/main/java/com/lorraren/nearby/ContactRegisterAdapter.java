/*
 * Lists device records in a RecyclerView, one row per entry of the list given to the constructor,
 * showing each record's label and device ID. The list is kept by reference: getContacts and
 * getItem hand out that same list and its entries. Row clicks reach the single
 * OnContactClickListener as a layout position that getItem can resolve.
 */
package com.lorraren.nearby;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.pojo.DevicesResponse;

import java.util.List;

final class ContactRegisterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private OnContactClickListener clickListener;
	private final Context context;
	private final List<DevicesResponse.DeviceData.Device> contacts;

	public ContactRegisterAdapter(Context context, List<DevicesResponse.DeviceData.Device> contacts) {
		this.contacts = contacts;
		this.context = context;
	}

	/**
	 * Returns the adapter's own list rather than a copy, so changes made through it change what
	 * the adapter shows.
	 */
	public List<DevicesResponse.DeviceData.Device> getContacts() {
		return contacts;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_bluetooth_register_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((ContactViewHolder) holder).bind(contacts.get(position));
	}

	public DevicesResponse.DeviceData.Device getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public int getItemCount() {
		return contacts.size();
	}

	public void setOnContactClickListener(OnContactClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final View rowView;
		private final TextView nameView;
		private final TextView contactView;

		public ContactViewHolder(View rowView) {
			super(rowView);
			this.rowView = rowView;
			this.nameView = (TextView) rowView.findViewById(R.id.textview_bluetooth_reg_name);
			this.contactView = (TextView) rowView.findViewById(R.id.textview_bluetooth_reg_contact);
			this.rowView.setOnClickListener(this);
		}

		void bind(DevicesResponse.DeviceData.Device contact) {
			this.nameView.setText(contact.getLabel());
			this.contactView.setText(contact.getDeviceId());
		}

		@Override
		public void onClick(View view) {
			// Only clicks on the row view are reported, and only when a listener is set; the index
			// is the current layout position.
			if (view == rowView && clickListener != null) {
				clickListener.onContactClick(getLayoutPosition());
			}
		}
	}

	public interface OnContactClickListener {
		void onContactClick(int position);
	}

}

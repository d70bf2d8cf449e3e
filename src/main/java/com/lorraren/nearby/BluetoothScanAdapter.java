/*
 * Lists Bluetooth devices in a RecyclerView, one row per entry of the list given to the
 * constructor, showing each device's name and address. The adapter keeps that list by reference,
 * so removeRegistered edits the caller's list directly, and getItem and getItemCount read the same
 * list. Row clicks pass through BluetoothScanViewHolder to the single OnDeviceClickListener as a
 * layout position, which the listener can turn back into a device with getItem.
 */
package com.lorraren.nearby;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.pojo.DevicesResponse;

import java.util.List;

class BluetoothScanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private OnDeviceClickListener listener;
	private final List<BluetoothDevice> devices;
	private final Context context;

	public BluetoothScanAdapter(Context context, List<BluetoothDevice> devices) {
		this.devices = devices;
		this.context = context;
		removeRegistered(null);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new BluetoothScanViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_bluetooth_scan_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((BluetoothScanViewHolder) holder).bind(devices.get(position));
	}

	/**
	 * Drops scanned devices that appear in removeThis by comparing each device's address with
	 * getDeviceId, ignoring case; a null argument does nothing. For each ID only the first
	 * matching address is removed, because the inner loop breaks right after the removal, so it
	 * never reads on past a shifted index.
	 */
	public void removeRegistered(List<DevicesResponse.DeviceData.Device> removeThis) {
		if (removeThis != null) {
			for (int i = 0; i < removeThis.size(); i++) {
				String ID = removeThis.get(i).getDeviceId();
				for (int j = 0; j < devices.size(); j++) {
					if (devices.get(j).getAddress().equalsIgnoreCase(ID)) {
						devices.remove(j);
						break;
					}
				}
			}
		}
	}

	public BluetoothDevice getItem(int position) {
		return devices.get(position);
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}

	public void setOnDeviceClickListener(OnDeviceClickListener listener) {
		this.listener = listener;
	}

	public class BluetoothScanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final View rowView;
		private final TextView nameView;
		private final TextView addressView;
		private final ImageView imageView;

		public BluetoothScanViewHolder(View rowView) {
			super(rowView);
			this.rowView = rowView;
			this.nameView = (TextView) rowView.findViewById(R.id.textview_bluetooth_reg_name);
			this.addressView = (TextView) rowView.findViewById(R.id.textview_bluetooth_reg_contact);
			this.imageView = (ImageView) rowView.findViewById(R.id.imageview_bluetooth_reg_profile);
			this.rowView.setOnClickListener(this);
		}

		void bind(BluetoothDevice device) {
			this.nameView.setText(device.getName());
			this.addressView.setText(device.getAddress());
		}

		@Override
		public void onClick(View view) {
			// The reported index is getLayoutPosition, so it matches the row as currently laid
			// out; with no listener set the click is ignored.
			if (view == rowView && listener != null) {
				listener.onDeviceClick(getLayoutPosition());
			}
		}
	}

	public interface OnDeviceClickListener {
		void onDeviceClick(int position);
	}

}

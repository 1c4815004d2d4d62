/*
 * Shows a list of Bluetooth devices as RecyclerView rows of device names, highlights one row by
 * index and reports taps to an optional listener. The device list and the selected index are the
 * shared state. setDevices and setSelect replace that state and rebind every row, and
 * getSelectDevice reads the device at the selected index.
 */
package com.jieli.ai_commonlib.ui.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jieli.ai_commonlib.R;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.Holder> {
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, BluetoothDevice device);
    }

    private List<BluetoothDevice> devices;
    private LayoutInflater inflater;
    /**
     * Index into devices of the highlighted row. It starts at 0, so the first row shows as
     * selected before any setSelect call.
     */
    private int select = 0;

    public void setSelect(int select) {
        this.select = select;
        notifyDataSetChanged();
    }

    public DeviceListAdapter(List<BluetoothDevice> devices, Context context) {
        this.devices = devices;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        holder.name.setText(devices.get(position).getName());
        // Sets the row's selected state, so the item layout's state-based styling can mark the
        // chosen row.
        holder.name.setSelected(position == select);
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    // A tap does not change select; the listener decides whether to call
                    // setSelect.
                    onItemClickListener.onItemClick(position, devices.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView name;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_device_name);
        }
    }

    /**
     * Replaces the list reference and rebinds every row. select is kept as it was, so it may now
     * point at a different device or past the end.
     */
    public void setDevices(List<BluetoothDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public BluetoothDevice getSelectDevice() {
        // Returns null for a null list, an empty list, or an index outside 0..size-1, e.g. select
        // 3 with two devices.
        if (devices == null) {
            return null;
        } else if (devices.size() > 0 && select < devices.size() && select > -1) {
            return devices.get(select);
        } else {
            return null;
        }
    }

}

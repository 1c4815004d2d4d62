package com.jieli.ai_commonlib.ui.adapters;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ai_commonlib.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

/**
 * Scanned Bluetooth devices: name (or address when unnamed), address, and a mark on the device
 * that is connected now.
 */
public class DefaultBluetoothDeviceAdapter extends BaseQuickAdapter<BluetoothDevice, BaseViewHolder> {

    public DefaultBluetoothDeviceAdapter() {
        super(R.layout.item_default_bluetooth_device);
    }

    /**
     * Appends the device unless one with the same address is already listed.
     */
    public void addDevice(BluetoothDevice device) {
        for (BluetoothDevice item : getData()) {
            if (item.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        getData().add(device);
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, BluetoothDevice item) {
        if (helper == null || item == null) return;
        String name = item.getName();
        helper.setText(R.id.tv_bluetooth_device_name, TextUtils.isEmpty(name) ? item.getAddress() : name);
        helper.setText(R.id.tv_bluetooth_device_address, item.getAddress());
        BluetoothDevice connected = JL_BluetoothRcsp.instantiate(helper.itemView.getContext().getApplicationContext())
                .getConnectedDevice();
        helper.setText(R.id.tv_bluetooth_device_state, item.equals(connected) ? "已连接" : "");
    }
}

package com.jieli.ai_commonlib.callbacks;

import android.bluetooth.BluetoothDevice;

/**
 * Progress of a BLE connection started by BluetoothApplication.
 */
public interface BtConnectStatusCallback {

    void onStarted(BluetoothDevice device);

    void onSuccessed(BluetoothDevice device);

    void onFailed(BluetoothDevice device);

    /**
     * The user cancelled the attempt (BluetoothApplication.cancelConnecting).
     */
    void onCancel(BluetoothDevice device);

    void onConnectingTimes(int count);
}

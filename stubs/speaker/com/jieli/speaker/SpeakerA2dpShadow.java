/*
 * Stand-in for the real speaker device, A2DP side: a shadow of the phone's BluetoothA2dp proxy
 * whose connect/disconnect (absent from Robolectric's own shadow) reach the simulated speaker and
 * broadcast ACTION_CONNECTION_STATE_CHANGED. Register it together with SpeakerHeadsetShadow.
 */
package com.jieli.speaker;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@Implements(BluetoothA2dp.class)
public class SpeakerA2dpShadow extends ShadowBluetoothA2dp {

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        if (!Speaker.acceptsProfile(device) || getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        SpeakerHeadsetShadow.broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device,
                BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
        SpeakerHeadsetShadow.broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, device,
                BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }
}

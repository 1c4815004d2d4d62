/*
 * Stand-in for the real speaker device, HFP side: a shadow of the phone's BluetoothHeadset proxy
 * whose connect/disconnect reach the simulated speaker and broadcast
 * ACTION_CONNECTION_STATE_CHANGED as the system does. Register it with
 * @Config(shadows = {SpeakerHeadsetShadow.class, SpeakerA2dpShadow.class}).
 */
package com.jieli.speaker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothHeadset;

@Implements(BluetoothHeadset.class)
public class SpeakerHeadsetShadow extends ShadowBluetoothHeadset {

    @Implementation
    @Override
    protected boolean connect(BluetoothDevice device) {
        if (!Speaker.acceptsProfile(device) || getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        // Goes from disconnected straight to connected and broadcasts at once, unlike Android,
        // where the headset service reports STATE_CONNECTING first and the change arrives
        // asynchronously.
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device, BluetoothProfile.STATE_DISCONNECTED,
                BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    @Override
    protected boolean disconnect(BluetoothDevice device) {
        if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        // Likewise skips the STATE_DISCONNECTING step that Android reports.
        addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device, BluetoothProfile.STATE_CONNECTED,
                BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }

    static void broadcast(String action, BluetoothDevice device, int previous, int state) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}

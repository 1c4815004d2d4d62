/*
 * Walks the connect screen through scan, connect, disconnect and manual rescan against host's
 * speaker. It asserts the shown texts, the toasts, the library's connected device and the phone's
 * classic profile states. profileState is package-visible so that ReconnectTest can reuse it; it
 * queries the speaker's classic address, while the library reports the BLE address. hasText
 * searches a dialog's view tree, because the connecting dialog is already gone when tap returns.
 */
package com.jieli.jl_aimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Job 2: the connect screen scans, lists, connects behind a dialog, disconnects and rescans. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /** State of the speaker's classic side in the phone's HFP or A2DP. */
    static int profileState(Host host, int profile) {
        // A one-element array lets the anonymous listener hand the proxy back to this method.
        final BluetoothProfile[] proxy = new BluetoothProfile[1];
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(host.app, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int p, BluetoothProfile bluetoothProfile) {
                proxy[0] = bluetoothProfile;
            }

            @Override
            public void onServiceDisconnected(int p) {
            }
        }, profile);
        // Reads the proxy straight after the request, so it relies on onServiceConnected having
        // run before getProfileProxy returns; otherwise proxy[0] is null and this throws
        // NullPointerException.
        return proxy[0].getConnectionState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Speaker.CLASSIC_ADDRESS));
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly; contentEquals compares
     * styled CharSequences by content. The search stops at the first match.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void tapConnectsBehindTheDialogTapAgainDisconnectsRefreshRescans() throws Exception {
        Host host = Host.start();
        // With no cached device, the app opens the connect screen at start and is already
        // scanning.
        assertTrue(host.top() instanceof FragmentContainerActivity);
        assertTrue(host.shows("设备连接") && host.shows("正在搜索设备…") && host.shows(Speaker.BLE_ADDRESS));

        host.tap(Speaker.NAME);
        boolean connectingShown = false;
        // Robolectric's list keeps every dialog that was shown, dismissed ones too, so the
        // connecting dialog can still be found after it closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            connectingShown |= hasText(dialog.getWindow().getDecorView(), "正在连接…");
        }
        assertTrue(connectingShown);
        assertNull(host.shownDialog());
        // singletonList means exactly one toast since start.
        assertEquals(Collections.singletonList("蓝牙设备连接成功"), host.newToasts());
        assertTrue(host.shows("已连接"));
        assertFalse(host.shows("正在搜索设备…"));
        // The library's device has the BLE address; the profile checks below use the speaker's
        // classic address.
        assertEquals(Speaker.BLE_ADDRESS, ((MainApplication) host.app).getJl_bluetoothRcsp().getConnectedDevice().getAddress());
        // HFP and A2DP come up only after the speaker's answer to the 0x80/0x85/0xa5 handshake.
        assertEquals(BluetoothProfile.STATE_CONNECTED, profileState(host, BluetoothProfile.HEADSET));
        assertEquals(BluetoothProfile.STATE_CONNECTED, profileState(host, BluetoothProfile.A2DP));

        // Tapping the connected speaker again disconnects it, and both classic profiles go down
        // with it.
        host.tap(Speaker.NAME);
        assertEquals(Collections.singletonList("蓝牙设备连接已断开"), host.newToasts());
        assertFalse(host.shows("已连接"));
        assertNull(((MainApplication) host.app).getJl_bluetoothRcsp().getConnectedDevice());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, profileState(host, BluetoothProfile.HEADSET));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, profileState(host, BluetoothProfile.A2DP));
        host.settle(1000);
        // Scanning does not restart by itself after a disconnect, even after the settle.
        assertFalse(host.shows("正在搜索设备…"));

        // The container's top-right view restarts the scan, and it raises no toast.
        host.tap("container_top_right");
        assertTrue(host.shows("正在搜索设备…") && host.shows(Speaker.NAME));
        assertTrue(host.newToasts().isEmpty());
    }
}

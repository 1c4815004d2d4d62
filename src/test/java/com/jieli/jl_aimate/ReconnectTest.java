/*
 * Covers the app reconnecting on its own to a cached speaker: at start, after a dropped link,
 * after repeated refusals, and when opening the connect screen cancels a pending reconnect.
 * startWithCachedSpeaker stores the speaker with saveCacheDevice before Host.start, so the app
 * finds it at launch and skips the connect screen. Each test then makes host.speaker drop the
 * link, refuse connects or switch off. It checks the toasts in order, the library's connected
 * device and isConnecting.
 */
package com.jieli.jl_aimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.jieli.ai_commonlib.callbacks.BtConnectStatusCallback;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 3: connecting by itself to the cached speaker, after a drop, and a cancelled or refused connect. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    /** Starts the app with the speaker cached the way the app caches it after a connect. */
    private static Host startWithCachedSpeaker() throws Exception {
        // The application exists before Host.start, so the cache is written before the app reads
        // it.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.saveCacheDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Speaker.BLE_ADDRESS));
        return Host.start();
    }

    /**
     * The library instance the app itself uses.
     */
    private static JL_BluetoothRcsp rcsp(Host host) {
        return ((MainApplication) host.app).getJl_bluetoothRcsp();
    }

    @Test
    public void cachedSpeakerConnectsAtStartAndAfterADrop() throws Exception {
        Host host = startWithCachedSpeaker();
        // A cached speaker keeps the app on the main screen at start instead of the connect
        // screen.
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(Collections.singletonList("蓝牙设备连接成功"), host.newToasts());
        assertEquals(Speaker.BLE_ADDRESS, rcsp(host).getConnectedDevice().getAddress());

        host.speaker.dropLink();
        host.settle(500);
        // Order matters here: the drop toast comes first, then the reconnect's success, and HFP
        // comes back too.
        assertEquals(Arrays.asList("蓝牙设备连接已断开", "蓝牙设备连接成功"), host.newToasts());
        assertEquals(Speaker.BLE_ADDRESS, rcsp(host).getConnectedDevice().getAddress());
        assertEquals(BluetoothProfile.STATE_CONNECTED, ConnectTest.profileState(host, BluetoothProfile.HEADSET));
    }

    @Test
    public void aSpeakerThatRefusesThreeTimesEndsInFailure() throws Exception {
        Host host = startWithCachedSpeaker();
        host.newToasts();
        // Three refusals are enough for the reconnect to give up with the failure toast, leaving
        // no device and no connect in progress.
        host.speaker.refuseConnects(3);
        host.speaker.dropLink();
        host.settle(500);
        assertEquals(Arrays.asList("蓝牙设备连接已断开", "蓝牙连接失败"), host.newToasts());
        assertNull(rcsp(host).getConnectedDevice());
        assertFalse(rcsp(host).isConnecting());
    }

    @Test
    public void openingTheConnectScreenCancelsAConnectInProgress() throws Exception {
        Host host = startWithCachedSpeaker();
        // Registered after start, so the start-up connect is not recorded; only the reconnect's
        // events land in this list.
        final List<String> events = new ArrayList<>();
        ((MainApplication) host.app).registerBtConnectStatusCallbacks(new BtConnectStatusCallback() {
            public void onStarted(BluetoothDevice device) {
                events.add("started");
            }

            public void onSuccessed(BluetoothDevice device) {
                events.add("connected");
            }

            public void onFailed(BluetoothDevice device) {
                events.add("failed");
            }

            public void onCancel(BluetoothDevice device) {
                events.add("cancelled " + device.getAddress());
            }

            // Attempt counts are not recorded, so the list holds only start, success, failure and
            // cancel events.
            public void onConnectingTimes(int times) {
            }
        });
        // Discards the start-up toasts.
        host.newToasts();
        // Switched off, the speaker drops the link and leaves the app's reconnect unanswered.
        host.speaker.switchOff();
        host.settle(500);
        assertEquals(Collections.singletonList("蓝牙设备连接已断开"), host.newToasts());
        // The reconnect is still pending when the connect screen is opened.
        assertTrue(rcsp(host).isConnecting());

        host.tap("菜单");
        host.tap("设备连接");
        assertTrue(host.top() instanceof FragmentContainerActivity);
        // Exactly one start and one cancel that names the cached BLE address, with no success or
        // failure.
        assertEquals(Arrays.asList("started", "cancelled " + Speaker.BLE_ADDRESS), events);
        assertFalse(rcsp(host).isConnecting());
        // No retry or failure follows, not even after the connect's own time-out would have passed.
        host.settle(20000);
        assertTrue(host.newToasts().isEmpty());
        // Still only the two events after the long wait.
        assertEquals(2, events.size());
    }
}

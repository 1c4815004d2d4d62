/*
 * Stand-in for the real speaker device (the Bluetooth AI speaker this app drives), for tests and
 * the start host: it lives on Robolectric's Bluetooth shadows. It advertises in BLE scans, takes
 * the GATT connection, answers RCSP commands from the state SpeakerModel keeps, runs the
 * firmware-update channel, and accepts HFP and A2DP (with SpeakerHeadsetShadow and
 * SpeakerA2dpShadow registered). It has no licence.
 */
package com.jieli.speaker;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.jieli.bluetooth.RCSPUtil;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Speaker {
    public static final String NAME = "AI音箱";
    /** BLE address and its classic twin (the library's address exchange maps one to the other). */
    public static final String BLE_ADDRESS = "D2:3A:10:5B:7E:01";
    public static final String CLASSIC_ADDRESS = "12:3A:10:5B:7E:01";
    private static final int ADVERTISE_INTERVAL = 200;
    static final int VOICE_FRAME = 70;
    private static final int VOICE_FRAMES_PER_PACKET = 4;

    private static Speaker sCurrent;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final SpeakerModel model = new SpeakerModel(this);
    private final BluetoothAdapter adapter;
    private final ScanResult advertisement;
    private Link link;
    /** Connects still to refuse; negative refuses all. */
    private int refuse;
    /** Switched off: no advertising, and a connect gets no answer. */
    private boolean switchedOff;

    private Speaker(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        BluetoothDevice ble = adapter.getRemoteDevice(BLE_ADDRESS);
        shadowOf(ble).setName(NAME);
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(ble).setGattConnectionInterceptor(this::onNewGatt);

        BluetoothDevice classic = adapter.getRemoteDevice(CLASSIC_ADDRESS);
        shadowOf(classic).setName(NAME);
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(classic).setUuids(new ParcelUuid[]{
                ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb")});
        shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(classic).setCreatedBond(true);
        shadowOf(classic).setFetchUuidsWithSdpResult(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));

        byte[] name = NAME.getBytes(Charset.forName("UTF-8"));
        byte[] adv = new byte[5 + name.length];
        adv[0] = 2;       // flags
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (name.length + 1);
        adv[4] = 0x09;    // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        advertisement = new ScanResult(ble, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
        handler.post(advertise);
    }

    /**
     * Switches the phone's Bluetooth on and puts the speaker in range, advertising. Call it before
     * the app creates JL_BluetoothRcsp (MainApplication.init()).
     */
    public static Speaker install(Application app) {
        if (sCurrent != null) {
            sCurrent.handler.removeCallbacks(sCurrent.advertise);
        }
        sCurrent = new Speaker(app);
        return sCurrent;
    }

    public static Speaker current() {
        return sCurrent;
    }

    /** The speaker takes HFP and A2DP only on its own classic address. */
    static boolean acceptsProfile(BluetoothDevice device) {
        return sCurrent != null && device != null && CLASSIC_ADDRESS.equals(device.getAddress());
    }

    // ---------------------------------------------------------------- controls for tests and the host

    /** Drops the BLE link as a radio loss would; the speaker stays in range. */
    public void dropLink() {
        if (link != null) {
            ((ShadowBluetoothGatt) Shadow.extract(link.gatt)).notifyDisconnection(BLE_ADDRESS);
        }
    }

    /** Switches the speaker off: the link drops, and the phone's connects get no answer. */
    public void switchOff() {
        switchedOff = true;
        dropLink();
    }

    /** Refuses the next n GATT connects (n < 0: all until refuseConnects(0)). */
    public void refuseConnects(int n) {
        refuse = n;
    }

    /** Voice key: a2, then the microphone's speex (70-byte frames) in a7 packets, then a1. */
    public void pressVoiceKey(byte[] speex) {
        model.push(0xa2, 0, 0, 0, 0);
        int step = VOICE_FRAME * VOICE_FRAMES_PER_PACKET;
        int delay = 0;
        for (int off = 0; off + VOICE_FRAME <= speex.length; off += step) {
            final byte[] packet = Arrays.copyOfRange(speex, off, Math.min(speex.length, off + step) / VOICE_FRAME * VOICE_FRAME);
            delay += 20 * VOICE_FRAMES_PER_PACKET;
            handler.postDelayed(() -> sendRcsp(new RCSPUtil.Frame(0, JL_BluetoothRcsp.CMD_VOICE_DATA, 0, packet).toBytes()), delay);
        }
        handler.postDelayed(() -> model.push(0xa1), delay + 20);
    }

    /** The speaker asks the phone for the time (87). */
    public void requestTime() {
        model.push(0x87);
    }

    public void insertCard() {
        model.setCardOnline(true);
    }

    public void removeCard() {
        model.setCardOnline(false);
    }

    /** The last firmware image the speaker received in full through the update channel, or null. */
    public byte[] installedFirmware() {
        return model.installedImage;
    }

    /** The alarm slots, each "hh:mm repeat(hex) on|off name", null when free. */
    public String[] alarms() {
        return model.alarms();
    }

    /** Sets an alarm with the speaker's own keys (a null name frees the slot); the app sees it at its next read. */
    public void setAlarm(int slot, int hour, int min, int repeat, boolean open, String name) {
        model.setAlarm(slot, hour, min, repeat, open, name);
    }

    // ---------------------------------------------------------------- radio

    /** Advertising: every interval each running BLE scan that matches sees the speaker, while no phone is connected. */
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (link == null && !switchedOff && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
                ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                    ScanCallback callback = scan.scanCallback();
                    if (callback != null && matches(scan.scanFilters())) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                }
            }
            handler.postDelayed(this, ADVERTISE_INTERVAL);
        }
    };

    private boolean matches(List<ScanFilter> filters) {
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) {
                return true;
            }
        }
        return filters.isEmpty();
    }

    /** A phone opened GATT to the speaker: build its table and accept (or refuse) the link. */
    private void onNewGatt(final BluetoothGatt gatt) {
        if (switchedOff) {
            return;
        }
        final ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService rcsp = new BluetoothGattService(JL_BluetoothRcsp.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rcsp.addCharacteristic(writable(JL_BluetoothRcsp.UUID_WRITE));
        BluetoothGattCharacteristic notify = notifying(JL_BluetoothRcsp.UUID_NOTIFICATION);
        rcsp.addCharacteristic(notify);
        BluetoothGattService update = new BluetoothGattService(JL_BluetoothRcsp.UUID_SERVICE_UPDATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        update.addCharacteristic(writable(JL_BluetoothRcsp.UUID_WRITE_UPDATE));
        BluetoothGattCharacteristic updateNotify = notifying(JL_BluetoothRcsp.UUID_SERVICE_NOTIFICATION_UPDATE);
        update.addCharacteristic(updateNotify);
        sg.addDiscoverableService(rcsp);
        sg.addDiscoverableService(update);
        sg.allowCharacteristicNotification(notify);
        sg.allowCharacteristicNotification(updateNotify);
        final Link l = new Link(gatt, sg.getGattCallback(), notify, updateNotify);
        sg.setGattCallback(l);
        if (refuse != 0) {
            if (refuse > 0) {
                refuse--;
            }
            handler.post(() -> l.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        } else {
            handler.post(() -> sg.notifyConnection(BLE_ADDRESS));
        }
    }

    private static BluetoothGattCharacteristic writable(java.util.UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic notifying(java.util.UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(JL_BluetoothRcsp.UUID_CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** RCSP frame to the phone, notified in MTU-sized pieces. */
    void sendRcsp(byte[] frame) {
        if (link != null) {
            send(link, link.notify, frame);
        }
    }

    /** 12-byte packet on the update service. */
    void sendUpdate(byte[] packet) {
        if (link != null) {
            send(link, link.updateNotify, packet);
        }
    }

    private void send(final Link l, final BluetoothGattCharacteristic c, byte[] data) {
        int size = l.mtu - 3;
        for (int off = 0; off < data.length; off += size) {
            final byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + size));
            handler.post(() -> {
                if (link == l) {
                    c.setValue(chunk);
                    l.app.onCharacteristicChanged(l.gatt, c, chunk);
                }
            });
        }
    }

    /** One GATT link: sits between the shadow GATT and the phone's callback to see what the phone writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        final BluetoothGattCharacteristic updateNotify;
        final RCSPUtil.FrameReader reader = new RCSPUtil.FrameReader();
        int mtu = 23;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify, BluetoothGattCharacteristic updateNotify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
            this.updateNotify = updateNotify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this;
            } else if (link == this) {
                link = null;
                model.onLinkDown();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            app.onMtuChanged(g, newMtu, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Read before forwarding: the phone may queue its next write from the callback.
            byte[] value = c.getValue().clone();
            if (link == this && JL_BluetoothRcsp.UUID_WRITE.equals(c.getUuid())) {
                for (RCSPUtil.Frame frame : reader.feed(value)) {
                    model.onCommand(frame);
                }
            } else if (link == this && JL_BluetoothRcsp.UUID_WRITE_UPDATE.equals(c.getUuid())) {
                model.onUpdateData(value);
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }
}

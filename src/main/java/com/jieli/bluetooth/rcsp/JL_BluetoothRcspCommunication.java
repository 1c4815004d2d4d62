/*
 * Runs the phone side of the RCSP link over BLE and reports it to registered callbacks.
 * connectToDevice walks through several steps before the link counts as up: GATT connect, service
 * discovery, one CCCD write per notified characteristic, then an MTU request. Any failure or the
 * 15 s timeout closes GATT and reports status 1 or 2. Commands get an 8-bit sequence number, are
 * wrapped in an RCSP frame, split into MTU-sized chunks and written one at a time. Notified bytes
 * are reassembled into frames and matched to the pending command by seq and opcode, or the command
 * times out after 3 s; other frames go to the voice callback or handleDeviceCommand. GATT and scan
 * callbacks are reposted to the main looper before they touch link state, and HFP/A2DP proxies
 * plus system broadcasts cover the classic side.
 */
package com.jieli.bluetooth.rcsp;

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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ParcelUuid;
import android.util.Log;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.RCSPUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RCSP link: BLE scan, GATT connection with a chunked write queue, RCSP frames and commands,
 * the inquire poll, the classic HFP/A2DP side and the callback fan-out. Every callback is posted
 * on the main looper.
 */
public abstract class JL_BluetoothRcspCommunication {
    private static final String TAG = "JL_BluetoothRcsp";

    /** RCSP service: the app writes frames to UUID_WRITE, the device notifies on UUID_NOTIFICATION. */
    public static final UUID UUID_SERVICE = UUID.fromString("ec500001-751a-4493-9c3f-4a00659a3495");
    public static final UUID UUID_WRITE = UUID.fromString("ec500002-751a-4493-9c3f-4a00659a3495");
    public static final UUID UUID_NOTIFICATION = UUID.fromString("ec500003-751a-4493-9c3f-4a00659a3495");
    /** Firmware-update service (12-byte packets, see JL_BluetoothUpdateMode). */
    public static final UUID UUID_SERVICE_UPDATE = UUID.fromString("ae880001-a737-4789-bfb5-8d9d7c52bf62");
    public static final UUID UUID_SERVICE_NOTIFICATION_UPDATE = UUID.fromString("ae880002-a737-4789-bfb5-8d9d7c52bf62");
    public static final UUID UUID_WRITE_UPDATE = UUID.fromString("ae880003-a737-4789-bfb5-8d9d7c52bf62");
    /**
     * The standard client characteristic configuration descriptor; enableNextNotification writes
     * ENABLE_NOTIFICATION_VALUE to it on each notified characteristic.
     */
    public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Compared against the device's cached service UUIDs by deviceHasHfp and deviceHasA2dp.
     */
    private static final UUID UUID_HFP = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_A2DP_SINK = UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb");

    /** Inquire poll; reply [mode][0 playing / 1 paused][volume][max volume][online storage mask]. */
    public static final int CMD_INQUIRE = 0x02;
    /** Device command carrying microphone speex frames; goes to onDeviceVoiceCallback. */
    public static final int CMD_VOICE_DATA = 0xa7;

    /**
     * Status values passed to onRespond(status, opcode): 0 success, 5 no reply within
     * COMMAND_TIMEOUT, 6 a chunk failed to write or the reply had no status byte; any other value
     * is the device's own status byte passed through.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_TIMEOUT = 5;
    public static final int STATUS_SEND_FAILED = 6;

    /**
     * All in ms: a command waits 3 s from queuing, a connect 15 s from connectGatt, a default scan
     * 10 s.
     */
    private static final int COMMAND_TIMEOUT = 3000;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int SCAN_TIMEOUT = 10000;
    /**
     * MTU is requested once notifications are on; DEFAULT_MTU stays in force until onMtuChanged
     * reports success, which gives 20-byte write chunks (mtu - 3).
     */
    private static final int MTU = 512;
    private static final int DEFAULT_MTU = 23;

    /**
     * Main-looper handler used for every repost, timeout, poll and dispatch; bind replaces it with
     * a fresh one.
     */
    protected Handler mHandler;
    /**
     * Copy-on-write so a callback can register or unregister itself while dispatch is iterating.
     */
    protected final List<JL_BluetoothRcspCallback> mCallbackList = new CopyOnWriteArrayList<>();
    private Context mContext;
    private BluetoothAdapter mAdapter;
    private BluetoothHeadset mHeadset;
    private BluetoothA2dp mA2dp;
    private boolean logEnabled = true;
    /**
     * One state object for the library's lifetime; its fields are overwritten in place.
     */
    private final StateInfos mStateInfos = new StateInfos();

    /**
     * Per scan: startBLEScan clears foundAddresses, and onScanHit uses it to report each address
     * once.
     */
    private boolean scanning;
    private final Set<String> foundAddresses = new HashSet<>();

    /**
     * The GATT object of the current connect or link; posted GATT callbacks from any other
     * BluetoothGatt are ignored by comparing against it.
     */
    private BluetoothGatt mGatt;
    /**
     * At most one of these two is set: connectToDevice drops an existing link before it connects,
     * and linkReady moves the device from connectingDevice to connectedDevice.
     */
    private BluetoothDevice connectingDevice;
    private BluetoothDevice connectedDevice;
    /**
     * closeGatt sets it back to DEFAULT_MTU, so each new connection starts with 20-byte chunks.
     */
    private int mtu = DEFAULT_MTU;
    /**
     * Characteristics still waiting for their CCCD write during a connect.
     */
    private final LinkedList<BluetoothGattCharacteristic> notifyQueue = new LinkedList<>();

    /**
     * Chunks waiting to be written; writingItem is the one write the stack has in flight, null
     * when idle.
     */
    private final LinkedList<WriteItem> writeQueue = new LinkedList<>();
    private WriteItem writingItem;
    /**
     * Frame seq of the last chunk handed to the stack (-1 for a raw write); cleanCommandCache
     * keeps the remaining chunks of that frame.
     */
    private int lastWrittenSeq = -1;

    /**
     * Holds partial frame bytes between notifications; reset together with the GATT object.
     */
    private final RCSPUtil.FrameReader frameReader = new RCSPUtil.FrameReader();
    /**
     * Commands awaiting a reply, keyed by frame seq 0..255.
     */
    private final Map<Integer, Pending> pending = new HashMap<>();
    /**
     * Last seq used; sendCommand increments it first, so the first frame carries 1 and after 255
     * it wraps to 0.
     */
    private int seq;
    /**
     * Poll period in ms; inquirePending is true while an inquire sent by the poll still awaits its
     * reply or timeout.
     */
    private int inquireInterval;
    private boolean inquirePending;

    /**
     * bind registers the receiver and requests profile proxies, so construction already registers
     * against the given context.
     */
    JL_BluetoothRcspCommunication(Context context) {
        bind(context);
    }

    /** What a callback is asked to do. */
    interface Event {
        void call(JL_BluetoothRcspCallback callback);
    }

    /** Handles the data of a successful reply before the caller's respond runs. */
    interface DataHandler {
        void onData(byte[] data);
    }

    /**
     * One sent command: the opcode from cmd[0] that the reply must match, the optional respond and
     * data handler, and the timeout runnable, which is set after construction because it refers to
     * this object.
     */
    private static class Pending {
        final int opcode;
        final JL_BluetoothRcspRespond respond;
        final DataHandler handler;
        Runnable timeout;

        Pending(int opcode, JL_BluetoothRcspRespond respond, DataHandler handler) {
            this.opcode = opcode;
            this.respond = respond;
            this.handler = handler;
        }
    }

    /**
     * One chunk of at most mtu - 3 bytes; seq is the frame seq for command frames and -1 for raw
     * writes from writeDataToBLEDevice.
     */
    private static class WriteItem {
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final int seq;

        WriteItem(BluetoothGattCharacteristic characteristic, byte[] data, int seq) {
            this.characteristic = characteristic;
            this.data = data;
            this.seq = seq;
        }
    }

    /** Device state read by the app. Never null; reset on disconnect. */
    public static class StateInfos {
        public int enableConfig;
        public int currentVolume;
        public int maxVolume;
        public int currentPlayMode;
        public String fileNmae = "";
        public int cluster = -1;
        /**
         * final, so the config reply fills this ConfigInfo in place and earlier references to it
         * see the new values.
         */
        public final ConfigInfo configInfo = new ConfigInfo();
    }

    /** Speech platform choices stored on the device. */
    public static class ConfigInfo {
        /**
         * Package-private so the config reply handler in JL_BluetoothRcsp can fill them; the app
         * reads them through the getters.
         */
        int asrAndTtsPlatform;
        int ttsType;
        int nlpPlatform;

        /** 0 = Baidu, else iFlytek. */
        public int getAsrAndTtsPlatform() {
            return asrAndTtsPlatform;
        }

        /** Voice 0..3. */
        public int getTtsType() {
            return ttsType;
        }

        /** 0 = oldtree, 1 = deepbrain. */
        public int getNlpPlatform() {
            return nlpPlatform;
        }
    }

    public abstract byte getDeviceMusicModeIndex();

    abstract void setDeviceMusicDeviceIndex(byte index);

    /**
     * Sets up everything tied to a context: main-looper handler, default adapter, broadcast
     * receiver and fresh HFP/A2DP proxy requests. Called from the constructor, and from rebind
     * after the old receiver is unregistered.
     */
    private void bind(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // The flag-taking registerReceiver overload is used from API 33; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
        // Proxies obtained through the previous context are dropped, so requestProfileProxies asks
        // again against this one.
        mHeadset = null;
        mA2dp = null;
        requestProfileProxies();
    }

    /**
     * Moves the process singleton to a new application context (a new Application object): the
     * old link, commands, polls and callbacks are dropped.
     */
    void rebind(Context context) {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered
        // on that context; that case is only logged.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            log(TAG, "receiver was not registered");
        }
        // Removes every runnable queued on the old handler: command and connect timeouts, scan
        // timeout, inquire poll and events not yet dispatched. No onConnection is reported for the
        // dropped link, and callbacks registered before are not called again unless re-registered.
        mHandler.removeCallbacksAndMessages(null);
        mCallbackList.clear();
        // closeGatt and linkDown clear queued chunks, pending commands, the poll and device state;
        // the connect timeout is already gone with the handler queue.
        closeGatt();
        connectingDevice = null;
        connectedDevice = null;
        scanning = false;
        linkDown();
        bind(context);
    }

    Context getContext() {
        return mContext;
    }

    public StateInfos getStateInfos() {
        return mStateInfos;
    }

    /** Clears the device state kept by the library; subclasses add theirs. */
    void resetDeviceState() {
    }

    // ---------------------------------------------------------------- callbacks and log

    public void registerBluetoothCallback(JL_BluetoothRcspCallback callback) {
        // Null is ignored, and so is a callback already registered (by equals), so each callback
        // gets each event once.
        if (callback != null && !mCallbackList.contains(callback)) {
            mCallbackList.add(callback);
        }
    }

    public void unregisterBluetoothCallback(JL_BluetoothRcspCallback callback) {
        mCallbackList.remove(callback);
    }

    /** Posts the event to every callback on the main looper; one failing callback does not stop the others. */
    void dispatch(final Event event) {
        // Posted even when called on the main thread, so callbacks run later from the looper, not
        // inside the caller's stack, and in the order events were dispatched.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    // Exceptions are caught per callback and logged, so the remaining callbacks
                    // still get the event.
                    try {
                        event.call(callback);
                    } catch (Exception e) {
                        Log.e(TAG, "callback failed", e);
                    }
                }
            }
        });
    }

    /** 0 switches the library's logs off, anything else on. */
    public void setLogStatus(int status) {
        logEnabled = status != 0;
    }

    void log(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    // ---------------------------------------------------------------- adapter and scan

    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * Switches the adapter on; onAdapterStatus(true, ..) follows. Stacks that are on at once send
     * no broadcast, so that case is reported here.
     */
    public void enable() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.enable();
        // isEnabled right after enable() is true only when the stack switched on synchronously;
        // otherwise the STATE_ON broadcast reports it, with bConnected false.
        if (mAdapter.isEnabled()) {
            dispatch(new Event() {
                @Override
                public void call(JL_BluetoothRcspCallback callback) {
                    callback.onAdapterStatus(true, connectedDevice != null);
                }
            });
        }
    }

    /** BLE scan with the default timeout. Does nothing (and reports nothing) while a scan runs. */
    public int startScan() {
        return startBLEScan(SCAN_TIMEOUT);
    }

    /**
     * BLE scan that stops by itself after timeout ms with onDiscoveryStatus(true, false). Returns 0
     * when scanning.
     */
    public int startBLEScan(int timeout) {
        // Return codes: 1 adapter off or missing, 0 started or already running, 2 no LE scanner
        // available.
        if (!isEnabled()) {
            return 1;
        }
        if (scanning) {
            return 0;
        }
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return 2;
        }
        // scanning is set before anything is posted, so a second call returns 0 at once and starts
        // no second scan.
        scanning = true;
        foundAddresses.clear();
        dispatch(new Event() {
            @Override
            public void call(JL_BluetoothRcspCallback callback) {
                callback.onDiscoveryStatus(true, true);
            }
        });
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // No filter, so every advertising device is seen; onScanHit then reports each address
        // once.
        scanner.startScan(null, settings, mScanCallback);
        // stopScan removes this timeout, so it fires only for a scan that is still running.
        mHandler.postDelayed(mScanTimeout, timeout);
        return 0;
    }

    public void stopScan() {
        // Returns quietly when idle, so the timeout, adapterOff and the app can all call it
        // without a second onDiscoveryStatus.
        if (!scanning) {
            return;
        }
        scanning = false;
        mHandler.removeCallbacks(mScanTimeout);
        // The scanner is null when the adapter is already off; the stop is still reported.
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        dispatch(new Event() {
            @Override
            public void call(JL_BluetoothRcspCallback callback) {
                callback.onDiscoveryStatus(true, false);
            }
        });
    }

    public boolean isScanning() {
        return scanning;
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Scan results arrive off the main thread; the repost keeps scanning and
            // foundAddresses on the main looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onScanHit(result);
                }
            });
        }
    };

    private void onScanHit(ScanResult result) {
        final BluetoothDevice device = result.getDevice();
        // A hit posted before stopScan but run after it fails the scanning check; Set.add returns
        // false for an address already reported in this scan.
        if (!scanning || !foundAddresses.add(device.getAddress())) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        // A missing record or record body becomes an empty array, so onDiscovery's scanRecord is
        // never null.
        final byte[] scanRecord = record != null && record.getBytes() != null ? record.getBytes() : new byte[0];
        dispatch(new Event() {
            @Override
            public void call(JL_BluetoothRcspCallback callback) {
                callback.onDiscovery(device, scanRecord);
            }
        });
    }

    // ---------------------------------------------------------------- BLE link

    /**
     * Connects GATT, discovers the RCSP service, enables notifications, requests the MTU, then
     * reports onConnection(device, 0). Returns 0 when started (or already connected or connecting
     * to this device), 3 while another device is connecting.
     */
    public int connectToDevice(BluetoothDevice device) {
        // Returns 1 for a null device or when the adapter is off, and 2 below when connectGatt
        // gives no GATT object.
        if (device == null || !isEnabled()) {
            return 1;
        }
        // A repeated call for the same device starts nothing.
        if (device.equals(connectedDevice) || device.equals(connectingDevice)) {
            return 0;
        }
        if (connectingDevice != null) {
            return 3;
        }
        // Switching devices drops the current link first, which reports onConnection(old, 2)
        // before the new connect starts.
        if (connectedDevice != null) {
            disconnectFromDevice(connectedDevice);
        }
        log(TAG, "connect " + device.getAddress());
        connectingDevice = device;
        // From API 23 the LE transport is forced, so a dual-mode device is reached over BLE;
        // autoConnect false makes a direct connect attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(mContext, false, mGattCallback);
        }
        if (mGatt == null) {
            connectingDevice = null;
            return 2;
        }
        // Removed by linkReady or failConnect; if it fires while still connecting, the connect
        // fails with status 1.
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
        return 0;
    }

    /**
     * Disconnects the connected device, or cancels a connect in progress; both report
     * onConnection(device, 2). A null or unknown device is ignored.
     */
    public void disconnectFromDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // A device matching neither connectingDevice nor connectedDevice falls through both tests.
        if (device.equals(connectingDevice)) {
            failConnect(2);
        } else if (device.equals(connectedDevice)) {
            dropLink();
        }
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public BluetoothDevice getConnectedBLEDevice() {
        return connectedDevice;
    }

    public boolean isConnecting() {
        return connectingDevice != null;
    }

    public BluetoothDevice getConnectingDevice() {
        return connectingDevice;
    }

    public boolean isConnectingDevice(BluetoothDevice device) {
        return device != null && device.equals(connectingDevice);
    }

    /** Fans a link state out as onConnection: 0 connected, 1 failed, 2 disconnected. */
    public void onDeviceConnection(final BluetoothDevice device, final int status) {
        log(TAG, "connection " + device + " status " + status);
        dispatch(new Event() {
            @Override
            public void call(JL_BluetoothRcspCallback callback) {
                callback.onConnection(device, status);
            }
        });
    }

    /** A CCCD write finished while connecting. */
    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean status) {
        log(TAG, "notification " + characteristicUUID + " enabled " + status);
    }

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectingDevice != null) {
                failConnect(1);
            }
        }
    };

    /**
     * Every connect failure ends here: status 1 for errors and the timeout, 2 when cancelled or
     * when GATT or the adapter goes down mid-connect. The device is read before it is cleared so
     * the report still names it.
     */
    private void failConnect(int status) {
        BluetoothDevice device = connectingDevice;
        mHandler.removeCallbacks(mConnectTimeout);
        closeGatt();
        connectingDevice = null;
        onDeviceConnection(device, status);
    }

    /**
     * linkDown runs before the report is posted, so by then pending commands are dropped without
     * respond, the poll is stopped and resetDeviceState has cleared device state.
     */
    private void dropLink() {
        BluetoothDevice device = connectedDevice;
        closeGatt();
        linkDown();
        onDeviceConnection(device, 2);
    }

    /**
     * connectedDevice must be set before onDeviceConnection runs: sendCommand refuses to send
     * while it is null, and JL_BluetoothRcsp's override sends commands at once on status 0.
     */
    private void linkReady() {
        mHandler.removeCallbacks(mConnectTimeout);
        connectedDevice = connectingDevice;
        connectingDevice = null;
        onDeviceConnection(connectedDevice, 0);
    }

    /**
     * mGatt is cleared first so any GATT callback still queued on the handler fails its gatt ==
     * mGatt test. Queued chunks, the in-flight write, partial frame bytes and the MTU all belong
     * to this GATT object and are reset with it.
     */
    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        writeQueue.clear();
        writingItem = null;
        frameReader.reset();
        mtu = DEFAULT_MTU;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Link teardown shared by dropLink and rebind: no pending replies, no poll, and
     * resetDeviceState lets subclasses clear theirs (JL_BluetoothRcsp restores its default
     * enableConfig and empties the alarms).
     */
    private void linkDown() {
        connectedDevice = null;
        cleanCommandCache();
        setDeviceInquireTimeInterval(0);
        resetDeviceState();
    }

    /** GATT events arrive on binder threads; each is handled on the main looper. */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onGattState(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onGattServices(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onGattDescriptorWrite(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int newMtu, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the MTU answer during a connect counts; a failed request still
                    // completes the connect, with mtu left at 23.
                    if (gatt == mGatt && connectingDevice != null) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            mtu = newMtu;
                        }
                        linkReady();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onGattWrite(gatt, status);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is copied on the binder thread before the post, so a later notification on
            // the same characteristic object cannot change the bytes handled here.
            final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            final UUID service = characteristic.getService().getUuid();
            final UUID uuid = characteristic.getUuid();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications are handled only after linkReady; any that arrive during the
                    // connect steps are dropped.
                    if (gatt == mGatt && connectedDevice != null) {
                        onBleDataNotification(connectedDevice, service, uuid, value);
                    }
                }
            });
        }
    };

    private void onGattState(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mGatt) {
            return;
        }
        // STATE_CONNECTED only matters during a connect; a failed status or a refused
        // discoverServices ends it with status 1.
        if (newState == BluetoothProfile.STATE_CONNECTED && connectingDevice != null) {
            if (status != BluetoothGatt.GATT_SUCCESS || !gatt.discoverServices()) {
                failConnect(1);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect during the connect is reported as 2, not 1; a live link goes through
            // dropLink; with neither set it is only logged.
            log(TAG, "gatt disconnected, status " + status);
            if (connectingDevice != null) {
                failConnect(2);
            } else if (connectedDevice != null) {
                dropLink();
            }
        }
    }

    private void onGattServices(BluetoothGatt gatt, int status) {
        if (gatt != mGatt || connectingDevice == null) {
            return;
        }
        // The RCSP service needs both its write and its notify characteristic, otherwise the
        // connect fails with 1.
        BluetoothGattService rcsp = gatt.getService(UUID_SERVICE);
        if (status != BluetoothGatt.GATT_SUCCESS || rcsp == null || rcsp.getCharacteristic(UUID_WRITE) == null
                || rcsp.getCharacteristic(UUID_NOTIFICATION) == null) {
            failConnect(1);
            return;
        }
        // Cleared so nothing from an earlier connect attempt is left in the queue.
        notifyQueue.clear();
        notifyQueue.add(rcsp.getCharacteristic(UUID_NOTIFICATION));
        // The update service is optional; when present, only its notify characteristic is enabled,
        // after the RCSP one.
        BluetoothGattService update = gatt.getService(UUID_SERVICE_UPDATE);
        if (update != null && update.getCharacteristic(UUID_SERVICE_NOTIFICATION_UPDATE) != null) {
            notifyQueue.add(update.getCharacteristic(UUID_SERVICE_NOTIFICATION_UPDATE));
        }
        enableNextNotification();
    }

    /** Enables the queued notifications one CCCD write at a time, then asks for the MTU. */
    @SuppressWarnings("deprecation")
    private void enableNextNotification() {
        // The Android GATT client runs one operation at a time, so the next CCCD write starts only
        // from onGattDescriptorWrite of the previous one.
        BluetoothGattCharacteristic characteristic = notifyQueue.poll();
        if (characteristic == null) {
            // After the last CCCD: if the stack refuses the MTU request, the link is made ready at
            // once with mtu 23; otherwise onMtuChanged finishes the connect.
            if (!mGatt.requestMtu(MTU)) {
                linkReady();
            }
            return;
        }
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(UUID_CCCD);
        // setCharacteristicNotification only enables local delivery; the CCCD write below asks the
        // device to send.
        if (cccd == null || !mGatt.setCharacteristicNotification(characteristic, true)) {
            failConnect(1);
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(cccd)) {
            failConnect(1);
        }
    }

    private void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != mGatt || connectingDevice == null) {
            return;
        }
        // Reported for every CCCD write, successful or not, through the overridable
        // onBleNotificationStatus.
        onBleNotificationStatus(connectingDevice, characteristic.getService().getUuid(), characteristic.getUuid(),
                status == BluetoothGatt.GATT_SUCCESS);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failConnect(1);
        } else {
            enableNextNotification();
        }
    }

    // ---------------------------------------------------------------- writes

    /**
     * Queues data for one characteristic, split into MTU-sized writes sent one after another.
     * Returns 0 when queued.
     */
    int writeDataToBLEDevice(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        return writeData(device, serviceUUID, characteristicUUID, data, -1);
    }

    private int writeData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, int frameSeq) {
        // Returns 1 without a link or for a device other than the connected one, and 2 when the
        // service or characteristic is missing.
        if (mGatt == null || device == null || !device.equals(connectedDevice)) {
            return 1;
        }
        BluetoothGattService service = mGatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            return 2;
        }
        // Chunk size is mtu minus the 3-byte ATT write header: 20 bytes at MTU 23, 509 after a 512
        // MTU. A 45-byte frame at MTU 23 becomes chunks of 20, 20 and 5; the do-while still queues
        // one empty chunk for empty data.
        int size = mtu - 3;
        int off = 0;
        do {
            int end = Math.min(data.length, off + size);
            writeQueue.add(new WriteItem(characteristic, Arrays.copyOfRange(data, off, end), frameSeq));
            off = end;
        } while (off < data.length);
        pumpWrites();
        return 0;
    }

    @SuppressWarnings("deprecation")
    private void pumpWrites() {
        // Only one chunk is handed to the stack at a time; the next one goes out from onGattWrite.
        if (writingItem != null || mGatt == null) {
            return;
        }
        WriteItem item = writeQueue.poll();
        if (item == null) {
            return;
        }
        writingItem = item;
        // Recorded before the write starts, so cleanCommandCache knows which frame is already
        // partly sent.
        lastWrittenSeq = item.seq;
        item.characteristic.setValue(item.data);
        // A refused write fails at once and the queue moves on; each recursive step consumes one
        // item, so it stops when the queue is empty or a write is accepted.
        if (!mGatt.writeCharacteristic(item.characteristic)) {
            writingItem = null;
            writeFailed(item);
            pumpWrites();
        }
    }

    private void onGattWrite(BluetoothGatt gatt, int status) {
        // Write completions from an older GATT object, or with nothing in flight, are ignored.
        if (gatt != mGatt || writingItem == null) {
            return;
        }
        WriteItem item = writingItem;
        writingItem = null;
        // A failed chunk does not stop the queue; writeFailed has already removed the rest of its
        // frame.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeFailed(item);
        }
        pumpWrites();
    }

    /** The rest of a failed command frame is dropped and its command answers status 6. */
    private void writeFailed(WriteItem item) {
        log(TAG, "write failed, seq " + item.seq);
        // Raw writes (seq -1) have no command to answer, so they are only logged.
        if (item.seq < 0) {
            return;
        }
        // Without this the device would receive the remaining chunks of a frame that already lost
        // a chunk.
        Iterator<WriteItem> it = writeQueue.iterator();
        while (it.hasNext()) {
            if (it.next().seq == item.seq) {
                it.remove();
            }
        }
        // If the reply or the timeout already took the Pending entry, nothing is reported twice.
        Pending p = pending.remove(item.seq);
        if (p != null) {
            mHandler.removeCallbacks(p.timeout);
            reply(p, STATUS_SEND_FAILED, null);
        }
    }

    // ---------------------------------------------------------------- commands

    /**
     * Sends cmd (opcode first, then parameters) and answers through respond, which may be null.
     * Returns 0 when sent, nonzero when not (no link).
     */
    public int sendCommandToDevice(byte[] cmd, JL_BluetoothRcspRespond respond) {
        // Without a data handler, the reply data still reaches respond.onRespond(byte[]) when it
        // is non-empty.
        return sendCommand(cmd, respond, null);
    }

    /**
     * cmd[0] is the opcode and the rest are parameters. Returns 1 for no link or an empty cmd, or
     * writeData's code (1 or 2) when the frame cannot be queued; in those cases respond is never
     * called.
     */
    int sendCommand(byte[] cmd, JL_BluetoothRcspRespond respond, DataHandler handler) {
        if (connectedDevice == null || cmd == null || cmd.length == 0) {
            return 1;
        }
        // With 256 sequence values, a command still pending from 256 sends earlier is replaced in
        // the map by the new one.
        seq = (seq + 1) & 0xff;
        final int frameSeq = seq;
        final Pending p = new Pending(cmd[0] & 0xff, respond, handler);
        p.timeout = new Runnable() {
            @Override
            public void run() {
                // The identity check keeps a late timeout from removing a newer command that
                // reused the same seq.
                if (pending.get(frameSeq) == p) {
                    pending.remove(frameSeq);
                    reply(p, STATUS_TIMEOUT, null);
                }
            }
        };
        // Registered before the write, so a write failure inside writeData can already find and
        // answer it.
        pending.put(frameSeq, p);
        log(TAG, "send " + CHexConver.byte2HexStr(cmd, cmd.length));
        byte[] frame = new RCSPUtil.Frame(RCSPUtil.FLAG_NEED_RESPONSE, cmd[0], frameSeq,
                Arrays.copyOfRange(cmd, 1, cmd.length)).toBytes();
        int ret = writeData(connectedDevice, UUID_SERVICE, UUID_WRITE, frame, frameSeq);
        if (ret != 0) {
            pending.remove(frameSeq);
            return ret;
        }
        // The 3 s count from queuing, so time spent waiting behind other writes uses up the
        // timeout.
        mHandler.postDelayed(p.timeout, COMMAND_TIMEOUT);
        return 0;
    }

    /**
     * Order on the main looper: the DataHandler runs first, only on status 0, so library state is
     * updated before respond sees it; then the reply data if non-empty, then onRespond(status,
     * opcode). Timeouts and send failures skip both the handler and the data, and exceptions are
     * logged.
     */
    private void reply(final Pending p, final int status, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status == STATUS_OK && p.handler != null) {
                    try {
                        p.handler.onData(data);
                    } catch (Exception e) {
                        Log.e(TAG, "bad reply to 0x" + Integer.toHexString(p.opcode), e);
                    }
                }
                if (p.respond == null) {
                    return;
                }
                try {
                    if (status == STATUS_OK) {
                        // For status 0, data comes from onFrame and is never null; the null data
                        // of timeouts and failures only comes with a non-zero status.
                        if (data.length > 0) {
                            p.respond.onRespond(data);
                        }
                        p.respond.onRespond(STATUS_OK, p.opcode);
                    } else {
                        p.respond.onRespond(status, p.opcode);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "respond failed", e);
                }
            }
        });
    }

    /** Drops pending commands (no respond) and queued frames not yet started. */
    void cleanCommandCache() {
        // Timeouts are removed too, so dropped commands never answer.
        for (Pending p : pending.values()) {
            mHandler.removeCallbacks(p.timeout);
        }
        pending.clear();
        // The poll's reply will not come now, so its flag is cleared here.
        inquirePending = false;
        Iterator<WriteItem> it = writeQueue.iterator();
        while (it.hasNext()) {
            int itemSeq = it.next().seq;
            // Raw writes and the rest of the frame already being written stay; unstarted command
            // frames go. For example, queued seqs 7, 7, 8, -1 with lastWrittenSeq 7 leave 7, 7,
            // -1.
            if (itemSeq >= 0 && itemSeq != lastWrittenSeq) {
                it.remove();
            }
        }
    }

    /** Data notified by the device; RCSP frames are reassembled here. */
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        // Only the RCSP notify characteristic carries frames; the update service's notifications
        // are ignored here.
        if (!UUID_SERVICE.equals(serviceUUID) || !UUID_NOTIFICATION.equals(characteristicUUID)) {
            return;
        }
        // Each complete frame produced by feed is handled in order; bytes of an unfinished frame
        // stay in frameReader.
        for (RCSPUtil.Frame frame : frameReader.feed(value)) {
            onFrame(frame);
        }
    }

    private void onFrame(RCSPUtil.Frame frame) {
        // A reply is accepted only when its seq is pending and its opcode matches; stale,
        // duplicate or unknown replies are dropped.
        if ((frame.flags & RCSPUtil.FLAG_RESPONSE) != 0) {
            Pending p = pending.get(frame.seq);
            if (p == null || p.opcode != frame.opcode) {
                return;
            }
            pending.remove(frame.seq);
            mHandler.removeCallbacks(p.timeout);
            // The first body byte is the status: a body {0x00, 0x05, 0x07} gives status 0 and data
            // {0x05, 0x07}, while an empty body gives status 6 with no data.
            int status = frame.body.length > 0 ? frame.body[0] & 0xff : STATUS_SEND_FAILED;
            byte[] data = frame.body.length > 1 ? Arrays.copyOfRange(frame.body, 1, frame.body.length) : new byte[0];
            reply(p, status, data);
            return;
        }
        // Voice frames bypass handleDeviceCommand and onDeviceCommand, and their body is passed on
        // as it is.
        if (frame.opcode == CMD_VOICE_DATA) {
            final byte[] voice = frame.body;
            dispatch(new Event() {
                @Override
                public void call(JL_BluetoothRcspCallback callback) {
                    callback.onDeviceVoiceCallback(voice);
                }
            });
            return;
        }
        // Non-reply frames are rebuilt in the opcode-first layout sendCommand takes: opcode 0x10
        // with body {0x01} becomes {0x10, 0x01}.
        byte[] cmd = new byte[frame.body.length + 1];
        cmd[0] = (byte) frame.opcode;
        System.arraycopy(frame.body, 0, cmd, 1, frame.body.length);
        log(TAG, "device command " + CHexConver.byte2HexStr(cmd, cmd.length));
        handleDeviceCommand(cmd);
    }

    /**
     * A command from the device (unpadded). Subclasses read their state from it first; here it
     * goes to onDeviceCommand, zero-padded to 4 bytes (5 for 0x84).
     */
    void handleDeviceCommand(byte[] cmd) {
        // Short commands are zero-padded so callbacks can read fixed positions: {0x10, 0x01}
        // becomes {0x10, 0x01, 0x00, 0x00}, and opcode 0x84 gets 5 bytes. Longer commands pass
        // unchanged.
        int min = (cmd[0] & 0xff) == 0x84 ? 5 : 4;
        final byte[] padded = cmd.length >= min ? cmd : Arrays.copyOf(cmd, min);
        dispatch(new Event() {
            @Override
            public void call(JL_BluetoothRcspCallback callback) {
                callback.onDeviceCommand(padded, null);
            }
        });
    }

    /** Polls the device state every ms milliseconds (first poll at once); 0 stops it. */
    public void setDeviceInquireTimeInterval(int ms) {
        // Any earlier schedule is removed first, so repeated calls never run two polls at once.
        inquireInterval = ms;
        inquirePending = false;
        mHandler.removeCallbacks(mInquireTask);
        if (ms > 0) {
            mHandler.post(mInquireTask);
        }
    }

    private final Runnable mInquireTask = new Runnable() {
        @Override
        public void run() {
            // A tick sends nothing while no device is connected or while the previous inquire
            // still awaits its reply or timeout, but it still reschedules itself.
            if (connectedDevice != null && !inquirePending) {
                // respond is posted through reply, so this assignment runs before the respond can
                // clear the flag; a send that fails leaves it false, so the next tick tries again.
                inquirePending = sendCommand(new byte[]{CMD_INQUIRE}, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int result) {
                        inquirePending = false;
                    }
                }, new DataHandler() {
                    @Override
                    public void onData(byte[] data) {
                        onInquireReply(data);
                    }
                }) == 0;
            }
            // Reschedules with the current interval; setDeviceInquireTimeInterval(0) removes the
            // task before it can run again.
            mHandler.postDelayed(this, inquireInterval);
        }
    };

    /** The data of an inquire reply. */
    void onInquireReply(byte[] data) {
    }

    // ---------------------------------------------------------------- classic side

    /** Maps a BLE address to its classic twin and back (the same rule both ways). */
    public String exchangeBluetoothAddress(String address) {
        // An invalid address, including lowercase hex, which checkBluetoothAddress rejects, is
        // returned unchanged.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return address;
        }
        // Only the first octet changes, XOR 0xC0: AC:12:34:56:78:9A becomes 6C:12:34:56:78:9A, and
        // applying it again gives AC back.
        int first = Integer.parseInt(address.substring(0, 2), 16) ^ 0xC0;
        return String.format("%02X", first) + address.substring(2);
    }

    /** The device at address, or null for a bad address. */
    public BluetoothDevice getRemoteDevice(String address) {
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return mAdapter.getRemoteDevice(address);
    }

    public boolean isPaired(BluetoothDevice device) {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /** Starts bonding; the result comes as onBondStatus. */
    public boolean pair(BluetoothDevice device) {
        return device != null && device.createBond();
    }

    public boolean deviceHasHfp(BluetoothDevice device) {
        return hasUuid(device, UUID_HFP);
    }

    public boolean deviceHasA2dp(BluetoothDevice device) {
        return hasUuid(device, UUID_A2DP_SINK);
    }

    private static boolean hasUuid(BluetoothDevice device, UUID uuid) {
        // getUuids may return null before the device's services are fetched; the device then
        // counts as lacking the profile.
        ParcelUuid[] uuids = device == null ? null : device.getUuids();
        if (uuids != null) {
            for (ParcelUuid u : uuids) {
                if (uuid.equals(u.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The result comes as onHfpStatus. */
    public boolean connectByHfp(BluetoothDevice device) {
        // The proxy request is asynchronous, so this returns false until onServiceConnected has
        // stored the proxy.
        requestProfileProxies();
        return callProfile(mHeadset, "connect", device);
    }

    /** The result comes as onA2dpStatus. */
    public boolean connectByA2dp(BluetoothDevice device) {
        requestProfileProxies();
        return callProfile(mA2dp, "connect", device);
    }

    public void disconnectFromProfiles(BluetoothDevice device) {
        callProfile(mHeadset, "disconnect", device);
        callProfile(mA2dp, "disconnect", device);
    }

    public boolean isConnectedByProfile(BluetoothDevice device) {
        return device != null && (profileState(mHeadset, device) == BluetoothProfile.STATE_CONNECTED
                || profileState(mA2dp, device) == BluetoothProfile.STATE_CONNECTED);
    }

    /** Devices with HFP or A2DP up; null while no profile proxy is bound. */
    public List<BluetoothDevice> getDevicesConnectedByProfile() {
        // HFP devices are taken as they are and A2DP devices are added only if absent, so a device
        // with both profiles appears once.
        if (mHeadset == null && mA2dp == null) {
            return null;
        }
        List<BluetoothDevice> devices = new ArrayList<>();
        if (mHeadset != null) {
            devices.addAll(mHeadset.getConnectedDevices());
        }
        if (mA2dp != null) {
            for (BluetoothDevice d : mA2dp.getConnectedDevices()) {
                if (!devices.contains(d)) {
                    devices.add(d);
                }
            }
        }
        return devices;
    }

    public BluetoothHeadset getBluetoothHfp() {
        requestProfileProxies();
        return mHeadset;
    }

    private static int profileState(BluetoothProfile proxy, BluetoothDevice device) {
        return proxy == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    /** connect/disconnect of HFP and A2DP are hidden APIs, so they are called by reflection. */
    private boolean callProfile(BluetoothProfile proxy, String name, BluetoothDevice device) {
        // True only when the hidden method returns Boolean.TRUE; a missing method or a failed
        // invocation is logged and gives false.
        if (proxy == null || device == null) {
            return false;
        }
        try {
            Method method = proxy.getClass().getMethod(name, BluetoothDevice.class);
            return Boolean.TRUE.equals(method.invoke(proxy, device));
        } catch (Exception e) {
            log(TAG, name + " failed: " + e);
            return false;
        }
    }

    /** Asks for the HFP and A2DP proxies that are not bound yet. */
    private void requestProfileProxies() {
        // Each missing proxy is requested on its own; mProfileListener fills the field when that
        // service connects.
        if (mAdapter == null) {
            return;
        }
        if (mHeadset == null) {
            mAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }
        if (mA2dp == null) {
            mAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
        }
    }

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mHeadset = (BluetoothHeadset) proxy;
            } else if (profile == BluetoothProfile.A2DP) {
                mA2dp = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mHeadset = null;
            } else if (profile == BluetoothProfile.A2DP) {
                mA2dp = null;
            }
        }
    };

    /** Adapter, bond, UUID and profile broadcasts, reported as callbacks. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EXTRA_DEVICE is null for adapter state broadcasts; only the other branches use
            // device.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only STATE_ON and STATE_OFF are acted on; the turning-on and turning-off states
                // are ignored.
                if (state == BluetoothAdapter.STATE_ON) {
                    dispatch(new Event() {
                        @Override
                        public void call(JL_BluetoothRcspCallback callback) {
                            callback.onAdapterStatus(true, false);
                        }
                    });
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    adapterOff();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onBondStatus(device, bond);
                    }
                });
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // The extra comes as Parcelable[], so its elements are cast one by one; a missing
                // extra is passed on as null.
                Parcelable[] extra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                final ParcelUuid[] uuids = extra == null ? null : new ParcelUuid[extra.length];
                for (int i = 0; uuids != null && i < extra.length; i++) {
                    uuids[i] = (ParcelUuid) extra[i];
                }
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        callback.onDeviceUuidsDiscovery(device, uuids);
                    }
                });
            } else {
                // The remaining actions are the two profile connection-state broadcasts registered
                // in bind; the action name tells which.
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                final boolean hfp = BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action);
                dispatch(new Event() {
                    @Override
                    public void call(JL_BluetoothRcspCallback callback) {
                        if (hfp) {
                            callback.onHfpStatus(device, state);
                        } else {
                            callback.onA2dpStatus(device, state);
                        }
                    }
                });
            }
        }
    };

    /** The adapter went off: the scan and the link are gone. */
    private void adapterOff() {
        // Order: the scan stops, then the connect fails with 2 or the link is dropped, then
        // onAdapterStatus(false, false), each dispatched as its own event.
        if (scanning) {
            stopScan();
        }
        if (connectingDevice != null) {
            failConnect(2);
        } else if (connectedDevice != null) {
            dropLink();
        }
        dispatch(new Event() {
            @Override
            public void call(JL_BluetoothRcspCallback callback) {
                callback.onAdapterStatus(false, false);
            }
        });
    }
}

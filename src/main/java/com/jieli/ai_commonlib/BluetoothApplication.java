/*
 * Keeps the app's link to a Bluetooth device that has both a low-energy channel and classic audio
 * profiles, through one JL_BluetoothRcsp instance created in init(). Scan, connection, profile,
 * bond and adapter events arrive at the anonymous callback, which runs a fixed sequence: connect
 * over BLE to the cached address, save it, send commands 0x80 then 0x85, send 0xa5, and connect
 * HFP and/or A2DP on the matching classic address. The fields connectTimes, cancelConnect,
 * isRequestUuid and allowReconnect carry state between these callbacks and decide whether a drop
 * leads to a retry, a cancel, a failure report or an automatic reconnect. Registered
 * BtConnectStatusCallback listeners and overridable protected hooks receive the outcomes.
 */
package com.jieli.ai_commonlib;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jieli.ai_commonlib.callbacks.BtConnectStatusCallback;
import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.ai_commonlib.utils.JL_AlramManager;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;
import com.jieli.component.utils.PreferencesHelper;
import com.jieli.jlAI.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs as the Android Application, so onCreate stores the context for ContextUtil; init() must
 * still be called before any scan, connect or disconnect method, because those use
 * mJl_bluetoothRcsp directly.
 */
public class BluetoothApplication extends Application {

    public static String key_device = "default_device";

    private String tag = getClass().getSimpleName();
    /**
     * Created only in init(); isDeviceConnected() checks it for null, while the other methods that
     * use it assume init() has run.
     */
    private JL_BluetoothRcsp mJl_bluetoothRcsp;

    //--------------------- #是否正在请求设备UUID ---------------------------//
    private boolean isRequestUuid = false;
    //--------------------- #容错次数 ---------------------------//
    private int connectTimes = 0;

    /**
     * A single optional listener, told only when connectionFailed finds no attempts left,
     * alongside the onFailed status callbacks.
     */
    private OnConnectedFailedListener connectedFailedListener;

    //--------------------- #用户主动取消连接标志 ---------------------------//
    private boolean cancelConnect = false;

    /**
     * Checked before every automatic BLE connection: discovery match, profile-triggered connect
     * and reconnect after a disconnect; onCreate resets it to true.
     */
    public boolean allowReconnect = true; //进行显式控制 是否允许回连

    //------------------#Tf是否在线------------------//
    private boolean tfOnline;

    /**
     * Listeners for start, success, failure and cancel; registration skips duplicates, so each
     * listener is called once per event.
     */
    private List<BtConnectStatusCallback> statusCallbacks = new ArrayList<>();

    public void registerBtConnectStatusCallbacks(BtConnectStatusCallback callback) {
        if (!statusCallbacks.contains(callback)) {
            statusCallbacks.add(callback);
        }
    }

    public void unregisterBtConnectStatusCallbacks(BtConnectStatusCallback callback) {
        if (statusCallbacks.contains(callback)) {
            statusCallbacks.remove(callback);
        }
    }

    public boolean isTfOnline() {
        return tfOnline;
    }

    /**
     * Only subclasses can set this, and nothing in this class calls it, so isTfOnline() reports
     * false unless a subclass updates it.
     */
    protected void setTfOnline(boolean tfOnline) {
        this.tfOnline = tfOnline;
    }

    public JL_BluetoothRcsp getJl_bluetoothRcsp() {
        return mJl_bluetoothRcsp;
    }

    public void setAllowReconnect(boolean allowReconnect) {
        this.allowReconnect = allowReconnect;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        allowReconnect = true;
        // Stores the application context for ContextUtil; the Bluetooth stack is created later, in
        // init(), not here.
        ContextUtil.setContext(this);
    }

    /**
     * Must run before any scan, connect or disconnect method. release() undoes only the media
     * service binding made here; exit() is what unregisters the callback.
     */
    public void init() {
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(this);
        mJl_bluetoothRcsp.setLogStatus(0);
        mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
        JL_AlramManager.getInstance().init(mJl_bluetoothRcsp);
        JL_MediaPlayerServiceManager.getInstance().bindService();
    }

    /**
     * Returns false before init() has run, because the instance is checked for null before it is
     * asked for a connected device.
     */
    public boolean isDeviceConnected() {
        return getJl_bluetoothRcsp() != null && getJl_bluetoothRcsp().getConnectedDevice() != null;
    }

    public void scanDevice() {
        // Does nothing when no device address is cached. If the adapter is off, it only asks to
        // enable it; scanning then starts from onAdapterStatus once the adapter reports it is
        // enabled.
        if (!TextUtils.isEmpty(getCacheDeviceAddress())) {
            if (mJl_bluetoothRcsp.isEnabled()) {
                mJl_bluetoothRcsp.startScan();
            } else {
                mJl_bluetoothRcsp.enable();
            }
        }
    }

    //设备连接成功
    protected void onConnected(BluetoothDevice device) {
        Toast.makeText(getApplicationContext(), "蓝牙设备连接成功", Toast.LENGTH_SHORT).show();
    }

    //设备断开成功
    protected void onDisconnected(BluetoothDevice device) {
        Toast.makeText(getApplicationContext(), "蓝牙设备连接已断开", Toast.LENGTH_SHORT).show();
        // Pauses playback and abandons audio focus, but only when the media player instance
        // exists.
        if (null != JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer()) {
            JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().pause();
            JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().abandonAudioFocus();
        }
    }

    //----------------- #START 设备扫描回调-----------------------//
    protected void onDiscoveryed(BluetoothDevice device) {
        Logcat.e(tag, " -----------onDiscoveryed-------- ");
        String address = getCacheDeviceAddress();
        // Only an LE device whose address equals the cached one triggers a connection, and
        // scanning is stopped before connecting.
        if (device.getAddress().equals(address) && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            if (allowReconnect) {
                mJl_bluetoothRcsp.stopScan();
                connectToBleDevice(device);
                Logcat.e(tag, "扫描到保存到的蓝牙-------------------连接ble");
            }
        }
    }

    //----------------- #END 设备扫描回调-----------------------//

    //----------------- #START 设备连接回调-----------------------//
    protected void onConnectFailed(BluetoothDevice device) {
        Toast.makeText(getApplicationContext(), "蓝牙连接失败", Toast.LENGTH_SHORT).show();
    }

    public void setConnectedFailedListener(OnConnectedFailedListener connectedFailedListener) {
        this.connectedFailedListener = connectedFailedListener;
    }

    /**
     * Registered in init() and removed in exit(); while it is registered, it routes stack events
     * into the state handling of this class.
     */
    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
            super.onDiscovery(device, scanRecord);
            onDiscoveryed(device);
        }

        @Override //扫描状态
        public void onDiscoveryStatus(boolean enable, boolean scan) {
            super.onDiscoveryStatus(enable, scan);
            // Restarts scanning whenever the stack reports both flags as true.
            if (enable && scan) {
                mJl_bluetoothRcsp.startScan();
            }
        }

        //HFP状态
        @Override
        public void onHfpStatus(BluetoothDevice device, int hfpStatus) {
            super.onHfpStatus(device, hfpStatus);
            Logcat.i("bluetooth appliction", "------------onHfpStatus-----------------" + hfpStatus);
            // When a classic profile (HFP here, A2DP below) connects, connectBleWhenBreConnected
            // decides whether to open the matching BLE link.
            if (hfpStatus == BluetoothProfile.STATE_CONNECTED) {
                connectBleWhenBreConnected(device);
            }
        }

        @Override //A2DP状态
        public void onA2dpStatus(BluetoothDevice device, int a2dpStatus) {
            super.onA2dpStatus(device, a2dpStatus);
            Logcat.i("bluetooth appliction", "------------onA2dpStatus-----------------" + a2dpStatus);
            if (a2dpStatus == BluetoothProfile.STATE_CONNECTED) {
                connectBleWhenBreConnected(device);

                //--------------------- A2DP已经连接，将3次回连次数清空 -----------------------//
            } else if (a2dpStatus == BluetoothProfile.STATE_DISCONNECTED) {
                //A2DP断开处理
                connectTimes = 0;
            }

        }

        @Override
        public void onDeviceOnlineStateChange(byte deviceType, boolean online) {
            super.onDeviceOnlineStateChange(deviceType, online);
            onDeviceOnlineChange(deviceType, online);
        }

        @Override //蓝牙状态
        public void onAdapterStatus(boolean bEnabled, boolean bConnected) {
            super.onAdapterStatus(bEnabled, bConnected);
            if (!bEnabled) {
                Toast.makeText(getApplicationContext(), "蓝牙设备已关闭", Toast.LENGTH_SHORT).show();
            } else {
                // Resets the retry counter so that connectToBleDevice accepts a fresh attempt,
                // then scans; this completes the scanDevice path that had to enable the adapter
                // first.
                connectTimes = 0;
                mJl_bluetoothRcsp.startScan();
            }
        }

        @Override
        public void onBondStatus(BluetoothDevice device, int bondstate) {
            super.onBondStatus(device, bondstate);
            Logcat.i("bluetooth appliction", "------------onBondStatus-----------------" + bondstate);

            // Pairing started by startConnectByBreProfiles finishes here, and the same method is
            // called again to go on to profile connection.
            if (BluetoothDevice.BOND_BONDED == bondstate) {
                startConnectByBreProfiles(device);
            }
        }

        @Override //设备连接状态: 0 连接成功, 1 连接失败, 2 断开
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            Logcat.e(tag, "------------onConnection-----------------" + status + "\tdevice:" + device
                    + "\tgetConnectedDevice:" + mJl_bluetoothRcsp.getConnectedDevice());

            if (null == device) {
                return;
            }

            // Status 0 is success. Status 2 with no device still connected is a real drop; status
            // 2 while a device remains connected is ignored. Status 1 is handled in the last
            // branch.
            if (status == 0) {
                connectionSuccessed(device);
            } else {
                if (null == mJl_bluetoothRcsp.getConnectedDevice() && status == 2) {

                    // Set by cancelConnecting(): the disconnect it caused is reported as a cancel,
                    // not a failure, and no retry or reconnect follows.
                    if (cancelConnect) {

                        cancelConnect = false;
                        connectTimes = 0;

                        cancelConnecting(device);
                        return;
                    }

                    //--------------------- #客户app是否需要回连处理 -----------------------//
                    if (connectTimes != 0) {

                        //--------------------- #如果客户app主动连接失败，通知客户app 端 -----------------------//
                        if (connectTimes == 1) {
                            // connectTimes counts the attempts left, starting from 3 in
                            // connectToBleDevice. With 3, connectionFailed retries and leaves 2;
                            // with 2, it retries and leaves 1; with 1, the value is lowered to 0
                            // here, so connectionFailed reports failure. That gives three attempts
                            // in all before listeners get onFailed.
                            connectTimes = connectTimes - 1;
                        }
                        connectionFailed(device);

                    } else if (connectTimes == 0) {

                        connectTimes = 0;

                        // A zero counter here means an established link dropped. The same device
                        // is reconnected directly when a cached address exists, the adapter is on
                        // and reconnect is allowed.
                        String address = getCacheDeviceAddress();

                        onDisconnected(device);

                        if (!TextUtils.isEmpty(address) && mJl_bluetoothRcsp.isEnabled() && allowReconnect) {
                            Debug.e(tag, "onConnection-------------------4.0断开回连");
                            connectToBleDevice(device);
                        }

                    }

                } else if (status == 1) {
                    // Status 1 uses the counter as it stands: with attempts left it reconnects and
                    // decrements, otherwise it reports failure.
                    connectionFailed(device);
                }
            }
        }

        //接收到消息通知
        @Override
        public boolean onDeviceCommand(byte[] data, byte[] extra) {
            if (null != extra) {
                Logcat.e(tag, "command  data----------" + CHexConver.byte2HexStr(extra, extra.length));
            }

            // Empty data returns false, and commands are ignored unless a BLE device is connected.
            if (data.length >= 1) {

                if (null == mJl_bluetoothRcsp.getConnectedDevice()) {
                    return false;
                }

                Logcat.e(tag, "command----------" + CHexConver.byte2HexStr(data, data.length));
                // Masking with 0xff and comparing with (byte) 0x87 are two ways of matching an
                // unsigned byte value against a signed Java byte.
                if ((data[0] & 0x0ff) == 0xa5) {
                    Logcat.e(tag, "receiver a5----------");
                    // 0xa5 from the device starts classic profile connection on the classic
                    // address mapped from the connected BLE address.
                    String breAddress = mJl_bluetoothRcsp.exchangeBluetoothAddress(mJl_bluetoothRcsp.getConnectedDevice().getAddress());
                    startConnectByBreProfiles(mJl_bluetoothRcsp.getRemoteDevice(breAddress));

                } else if (data[0] == (byte) 0x87) {
                    // 0x87 triggers a time sync with a null callback.
                    mJl_bluetoothRcsp.syncTime(null);
                }
                // Every non-empty command received while connected, 0xa5 and 0x87 included, still
                // goes to AiRcspManager and then to super, whose result is returned.
                AiRcspManager.getInstance().parseCmd(data);
                return super.onDeviceCommand(data, extra);
            } else {
                return false;
            }
        }

        @Override
        public void onDeviceVoiceCallback(byte[] data) {
            super.onDeviceVoiceCallback(data);
            AiRcspManager.getInstance().parseDeviceVoice(data);
        }

        @Override
        public void onDeviceLicenseCallback(String listData) {
            super.onDeviceLicenseCallback(listData);
            onLicenseReceive(listData);
        }

        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int clusterNumber) {
            super.onDeviceMusicCurrentFileClusterNumberCallback(clusterNumber);
            Logcat.e(tag, "-----------onDeviceMusicCurrentFileClusterNumberCallback------" + clusterNumber);
        }

        @Override
        public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
            super.onDeviceUuidsDiscovery(device, uuids);

            // Acts only on a UUID fetch started by startConnectByBreProfiles; the flag is cleared
            // first, so one result is used per request.
            if (!isRequestUuid) {
                return;
            }
            isRequestUuid = false;

            if (device == null || mJl_bluetoothRcsp.isConnectedByProfile(device)) {
                return;
            }

            // Unlike startConnectByBreProfiles, which connects every profile it finds, this path
            // connects HFP when present and A2DP only otherwise.
            if (mJl_bluetoothRcsp.deviceHasHfp(device)) {
                mJl_bluetoothRcsp.connectByHfp(device);

            } else if (mJl_bluetoothRcsp.deviceHasA2dp(device)) {
                mJl_bluetoothRcsp.connectByA2dp(device);
            }
        }
    };

    /**
     * Empty hook for subclasses, called with each license string the device reports.
     */
    protected void onLicenseReceive(String listData) {

    }

    private void cancelConnecting(BluetoothDevice device) {
        for (BtConnectStatusCallback statusCallback : statusCallbacks) {
            statusCallback.onCancel(device);
        }
    }

    private void connectionFailed(BluetoothDevice device) {
        // With the counter at 0, failure goes to the toast hook, the single listener and every
        // status callback; otherwise the same device is retried and one attempt is used up.
        if (connectTimes == 0) {
            onConnectFailed(device);
            if (null != connectedFailedListener) {
                connectedFailedListener.onFailed();
            }
            for (BtConnectStatusCallback statusCallback : statusCallbacks) {
                statusCallback.onFailed(device);
            }
        } else {
            mJl_bluetoothRcsp.connectToDevice(device);
            connectTimes = connectTimes - 1;
        }
    }

    private void connectionSuccessed(BluetoothDevice device) {
        mJl_bluetoothRcsp.stopScan();
        cancelConnect = false;
        // Saving the address here is what later lets scanDevice, discovery matching and reconnect
        // find this device.
        saveCacheDevice(device);
        // The BLE address is mapped to the device's classic address, which the command sequence in
        // startJLBluetoothRcsp uses.
        String breAddress = mJl_bluetoothRcsp.exchangeBluetoothAddress(device.getAddress());
        startJLBluetoothRcsp(mJl_bluetoothRcsp.getRemoteDevice(breAddress));

        //--------------------- #连接成功清空回调状态 -----------------------//
        connectTimes = 0;
        // The counter is already reset here, so a later drop of this link takes the reconnect
        // branch of onConnection.
        onConnected(device);
        for (BtConnectStatusCallback statusCallback : statusCallbacks) {
            statusCallback.onSuccessed(device);
        }
    }

    //----------------- #END 设备连接回调-----------------------//

    //取消连接
    public void cancelConnecting() {
        // The flag is set only while a connection is in progress, so the status-2 event from this
        // disconnect reaches the cancel branch of onConnection.
        if (mJl_bluetoothRcsp.isConnecting()) {
            cancelConnect = true;
            mJl_bluetoothRcsp.disconnectFromDevice(mJl_bluetoothRcsp.getConnectingDevice());
        }
    }

    //tf卡状态改变
    @Deprecated
    protected void onTfStateChange(boolean online) {
        Toast.makeText(getApplicationContext(), online ? "tf卡在线" : "不在线", Toast.LENGTH_LONG).show();
    }

    protected void onDeviceOnlineChange(byte deviceType, boolean online) {
        Logcat.e(tag, "---------onDeviceOnlineChange---------deviceIndex=" + deviceType + "\tonline=" + online);
        // Types below 2 show as TFCard plus the value, 2 shows as USB 0, and anything else shows
        // as unknown; for example, type 1 shows TFCard1.
        Toast.makeText(this, "设备状态变化：" + (deviceType < 2 ? "TFCard" + deviceType : (deviceType == 2 ? "USB 0" : "未知设备")) + (online ? "上线" : "下线"), Toast.LENGTH_SHORT).show();
    }

    //-----------------------------------------------------------//
    //           ###自有协议经典蓝牙与低功耗蓝牙双连接活动函数 ( 注意:在连接上低功耗蓝牙之前不能连上任何一个Profile ) 开发流程结构简介###
    //
    //---------------第一步--------------//  扫描蓝牙设备  mJl_bluetoothRcsp.startScan();
    //
    //---------------第二步--------------//  连接Ble设备已配对且使能开始连接双连接流程 mJl_bluetoothRcsp.connectToDevice(device);
    //
    //---------------第三步--------------//  连接经典蓝牙流程    经典蓝牙未配对则开始配对，开始连接Profile (HFP or A2DP --> profile连接成功后开始APP协议流程)
    //
    //-----------------------------------------------------------//

    public void startConnectByBreProfiles(BluetoothDevice device) {
        Logcat.e("bluetooth appliction", "------------startConnectByBreProfiles-----------------begin");
        BluetoothDevice breDevice = device;

        // Accepts either address form: a BLE device is first mapped to its classic counterpart.
        if (JL_BluetoothRcsp.isBleDevice(device)) {
            //--------------------- #进行经典蓝牙地址转换 -----------------------//
            String breAddress = mJl_bluetoothRcsp.exchangeBluetoothAddress(device.getAddress());
            breDevice = mJl_bluetoothRcsp.getRemoteDevice(breAddress);
        }

        // An unpaired device is only paired here; onBondStatus calls this method again once
        // bonding completes.
        if (!mJl_bluetoothRcsp.isPaired(breDevice)) {
            mJl_bluetoothRcsp.pair(breDevice);
        } else {
            // Unknown UUIDs are fetched by SDP, and the result is handled in
            // onDeviceUuidsDiscovery, which acts only while isRequestUuid is set.
            if (breDevice.getUuids() == null) {
                isRequestUuid = true;
                breDevice.fetchUuidsWithSdp();
            } else {
                isRequestUuid = false;

                // Connects every profile the device lists: both HFP and A2DP when both are
                // present.
                if (mJl_bluetoothRcsp.deviceHasHfp(breDevice)) {
                    mJl_bluetoothRcsp.connectByHfp(breDevice);
                }

                if (mJl_bluetoothRcsp.deviceHasA2dp(breDevice)) {
                    mJl_bluetoothRcsp.connectByA2dp(breDevice);
                }

                // UUIDs that list neither profile are fetched again by SDP, and the process
                // continues in onDeviceUuidsDiscovery.
                if (!mJl_bluetoothRcsp.deviceHasHfp(breDevice) && !mJl_bluetoothRcsp.deviceHasA2dp(breDevice)) {
                    isRequestUuid = true;
                    breDevice.fetchUuidsWithSdp();
                }
            }
        }
    }

    //---------------第四步--------------//  BRE协议连接成功  发送连接JL APP交换
    private void sendBreDisconnectCmd(BluetoothDevice breDevice) {
        Logcat.i(tag, "--------------------sendBreDisconnectCmd begin---------------");
        // Sends 0xa5, the same byte that onDeviceCommand treats as a request to start profile
        // connection, only while the classic device has no profile connected. Each status 5 reply
        // sends it again.
        if (!mJl_bluetoothRcsp.isConnectedByProfile(breDevice)) {
            byte[] cmd = {(byte) 0xa5};
            mJl_bluetoothRcsp.sendCommandToDevice(cmd, new JL_BluetoothRcspRespond() {

                @Override
                public void onRespond(int status, int result) {
                    super.onRespond(status, result);

                    // 5: 命令超时，重发
                    if (status == 5) {
                        sendBreDisconnectCmd(breDevice);
                    }
                }
            });
        }
    }


    //---------------第五步--------------//  JL APP协议连接成功状态  
    private void startJLBluetoothRcsp(BluetoothDevice breDevice) {

        byte[] cmd = {(byte) 0x80};  //获取版本号
        // The second command, 0x85, goes out after any reply to 0x80, whatever its status.
        mJl_bluetoothRcsp.sendCommandToDevice(cmd, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);

                Logcat.e(tag, "--------------------JL_COMMAND_VERSION_GET ---------------" + status);
                mJl_bluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x85}, new JL_BluetoothRcspRespond() {

                    @Override
                    public void onRespond(byte[] data) {
                        super.onRespond(data);

                        // Only a data reply to 0x85 moves the sequence on: the inquiry interval is
                        // set to 500 and 0xa5 is sent. An error reply is only logged, and the
                        // sequence stops there.
                        mJl_bluetoothRcsp.setDeviceInquireTimeInterval(500);
                        Logcat.e(tag, "--------------------JL_COMMAND_MODE_GET ---------------");
                        sendBreDisconnectCmd(breDevice);
                    }

                    /*---------------err-------------------*/
                    @Override
                    public void onRespond(int status, int result) {
                        super.onRespond(status, result);
                        Logcat.e(tag, "--------------------JL_COMMAND_MODE_GET ---------------" + status);
                    }
                });
            }
        });
    }

    //-----------------------------------------------------------//
    //           ###   BRE协议连接活动函数 Start( 未连接低功耗蓝牙之前连接任何一个Profile都将连接经典蓝牙Profile模式 ) ###
    //-----------------------------------------------------------//
    protected void connectBleWhenBreConnected(BluetoothDevice device) {

        // Same reconnect switch as discovery: when it is off, profile connections never pull in a
        // BLE link.
        if (!allowReconnect) {
            return;
        }

        String address = getCacheDeviceAddress();

        // Acts only while no BLE link exists. The profile device's classic address is mapped to
        // its BLE address, and a connection starts only when that equals the cached address.
        if (null == mJl_bluetoothRcsp.getConnectedDevice() && null != device && mJl_bluetoothRcsp.isEnabled()) {
            BluetoothDevice bleDevice = mJl_bluetoothRcsp.getRemoteDevice(mJl_bluetoothRcsp.exchangeBluetoothAddress(device.getAddress()));
            if (null != bleDevice && bleDevice.getAddress().equals(address)) {
                Logcat.e(tag, "a2dp连上，4.0没有连上-------------------连接ble->" + connectTimes);
                connectToBleDevice(bleDevice);
            }
        }
    }

    public void saveCacheDevice(BluetoothDevice device) {
        // Stored under one preferences key. An empty string means no device, and
        // getCacheDeviceAddress also returns an empty string when nothing was saved.
        PreferencesHelper.putStringValue(getApplicationContext(), "KEY_CACHE_DEVICE_ADDRESS", device.getAddress());
    }

    public void cleanCacheDevice() {
        // Writing an empty string turns off scanDevice and the automatic reconnect in
        // onConnection, since both need a non-empty address.
        PreferencesHelper.putStringValue(getApplicationContext(), "KEY_CACHE_DEVICE_ADDRESS", "");
    }

    public String getCacheDeviceAddress() {
        return PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("KEY_CACHE_DEVICE_ADDRESS", "");
    }

    public void exit() {
        Log.e(tag, "-----------------exit-------------------------");
        // The callback is removed before disconnecting, so the status-2 event from
        // disconnectBluetooth never reaches onConnection and no reconnect starts.
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
        disconnectBluetooth();
    }

    public void release(){
        // Unbinds the media player service bound in init(); the Bluetooth instance and callback
        // are left to exit().
        JL_MediaPlayerServiceManager.getInstance().unbindService();
    }

    public void disconnectBluetooth() {
        // Reset so that a status-2 event after this disconnect takes the zero-counter branch of
        // onConnection (disconnect notice and possible reconnect) instead of a retry.
        connectTimes = 0;
        BluetoothDevice bleDevice = mJl_bluetoothRcsp.getConnectedBLEDevice();
        if (null != bleDevice) {
            // The classic address is worked out before the BLE link is dropped, and its profiles
            // are disconnected only if any are connected.
            BluetoothDevice bDevice = mJl_bluetoothRcsp.getRemoteDevice(mJl_bluetoothRcsp.exchangeBluetoothAddress(bleDevice.getAddress()));
            mJl_bluetoothRcsp.disconnectFromDevice(bleDevice);
            
            if (mJl_bluetoothRcsp.isConnectedByProfile(bDevice)) {
                mJl_bluetoothRcsp.disconnectFromProfiles(bDevice);
            }
        }
    }

    public void connectToBleDevice(BluetoothDevice bleDevice) {
        if (bleDevice == null) {
            Logcat.e(tag, "connectToBleDevice-------------------device is null->");
            return;
        }

        // An attempt already under way for this same device keeps its counter, and a non-zero
        // counter then blocks a second start; in every other case the counter starts again from 0.
        if (!mJl_bluetoothRcsp.isConnectingDevice(bleDevice)) {
            connectTimes = 0;
        }

        if (connectTimes != 0) {
            Logcat.e(tag, "connectToBleDevice-------------------connectTimes != 0->");
            return;
        }

        //------------#因为要手动进行连接，所以必须断开之前所有的手动连接操作------------//
        if (null != mJl_bluetoothRcsp.getConnectedDevice()) {
            mJl_bluetoothRcsp.disconnectFromDevice(mJl_bluetoothRcsp.getConnectedDevice());
        }

        // Profile links of other devices are dropped, and one whose address maps to this BLE
        // device is kept. A null entry or an empty address ends the method without connecting.
        if (null != mJl_bluetoothRcsp.getDevicesConnectedByProfile()) {
            for (BluetoothDevice bDevice : mJl_bluetoothRcsp.getDevicesConnectedByProfile()) {

                if (null == bDevice) {
                    return;
                }

                String breAddress = bDevice.getAddress();

                if (TextUtils.isEmpty(breAddress)) {
                    Logcat.e(tag, "connectToBleDevice-------------------TextUtils.isEmpty(breAddress)->");
                    return;
                }

                if (!bleDevice.getAddress().equals(mJl_bluetoothRcsp.exchangeBluetoothAddress(breAddress))) {
                    mJl_bluetoothRcsp.disconnectFromProfiles(bDevice);
                }
            }
        }

        // Three attempts in all: this one plus two retries, counted down in onConnection and
        // connectionFailed.
        connectTimes = 3;
        for (BtConnectStatusCallback statusCallback : statusCallbacks) {
            statusCallback.onStarted(bleDevice);
        }
        // The result is only logged; success or failure arrives later through onConnection.
        int ret = mJl_bluetoothRcsp.connectToDevice(bleDevice);
        Logcat.i(tag, "connectToDevice----------------\t ret=" + ret);
    }

    /**
     * Single-method listener set through setConnectedFailedListener; onFailed carries no device
     * argument.
     */
    public interface OnConnectedFailedListener {
        void onFailed();
    }
}

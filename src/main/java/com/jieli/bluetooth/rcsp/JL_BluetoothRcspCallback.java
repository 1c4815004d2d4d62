package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.jieli.bluetooth.bean.AlarmBean;

import java.util.List;

/**
 * Events of JL_BluetoothRcsp, all delivered on the main looper. Override what you need.
 */
public class JL_BluetoothRcspCallback {

    /** Adapter switched on or off. */
    public void onAdapterStatus(boolean bEnabled, boolean bConnected) {
    }

    /** A scan started or stopped; bBle is true for the BLE scan. */
    public void onDiscoveryStatus(boolean bBle, boolean bStart) {
    }

    /** One scan hit (each device once per scan); scanRecord is never null. */
    public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
    }

    /** RCSP link state: 0 connected, 1 connect failed, 2 disconnected. */
    public void onConnection(BluetoothDevice device, int status) {
    }

    public void onBondStatus(BluetoothDevice device, int bondState) {
    }

    /** HFP state of the classic device, a BluetoothProfile.STATE_* value. */
    public void onHfpStatus(BluetoothDevice device, int status) {
    }

    /** A2DP state of the classic device, a BluetoothProfile.STATE_* value. */
    public void onA2dpStatus(BluetoothDevice device, int status) {
    }

    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
    }

    /**
     * A command sent by the device: cmd[0] is the opcode, then its parameters, zero-padded to at
     * least 4 bytes (5 for 0x84). extra may be null.
     */
    public boolean onDeviceCommand(byte[] cmd, byte[] extra) {
        return false;
    }

    /** Speex frames of the device microphone. */
    public void onDeviceVoiceCallback(byte[] data) {
    }

    /** The device's licence; only sent when the device has one. */
    public void onDeviceLicenseCallback(String license) {
    }

    public void onFunEnableConfigCallback(int enableConfig) {
    }

    public void onDeviceOnlineStateChange(byte deviceIndex, boolean online) {
    }

    public void onCurrentReadDeviceIndexChange(byte deviceIndex) {
    }

    public void onDeviceDirInfoCallback(JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath,
                                        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems,
                                        byte deviceIndex, boolean isEnd) {
    }

    public void onDeviceMusicCurrentFileClusterNumberCallback(int cluster) {
    }

    public void onDeviceMusicPlayFileNameCallback(String name) {
    }

    /** Play position in seconds. */
    public void onDeviceMusicCurrentPlayTimeCallback(int seconds) {
    }

    /** Duration in seconds. */
    public void onDeviceMusicTotalTimeCallback(int seconds) {
    }

    public void onDeviceMusicStartTimeCallback(int msec) {
    }

    /** Play mode bit: 1 all loop, 2 device loop, 4 one loop, 8 random, 16 folder loop. */
    public void onDeviceMusicCurrentPlayModeCallback(int mode) {
    }

    public void onMaxVolumeCallback(int maxVolume) {
    }

    public void onCurrentVolumeCallback(int volume) {
    }

    public void onAlarmListCallback(List<AlarmBean> list) {
    }

    public void onFirmwareUpdateStart() {
    }

    public void onFirmwareUpdateProgress(int offset, int total, float percent) {
    }

    public void onFirmwareUpdateFinish() {
    }

    public void onFirmwareUpdateError(int code, String message) {
    }
}

/*
 * Runs a firmware update over BLE. enterUpdateMode reads a local .buf file into memory and, one
 * second later, sends a one-byte command through sendCommandToDevice. From then on the device
 * drives the transfer by sending 12-byte frames on the update service's notification
 * characteristic. parseData turns each frame into an open, read-offset, stop or key-error action,
 * and each action writes a reply to the update write characteristic. The updating flag blocks a
 * second start and is cleared on error or finish. Start, progress, error and finish events reach
 * each listener in mCallbackList through mHandler.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.jieli.bluetooth.CHexConver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class JL_BluetoothUpdateMode extends JL_BluetoothRcspCommunication {
    private static final String tag = "JL_BluetoothUpdateMode";
    /**
     * Opcodes that parseData reads from byte 0 of a device frame.
     */
    private static final byte CMD_RECEIVE_UPDATE_STOP = 0;
    private static final byte CMD_RECEIVE_UPDATE_OPEN = 1;
    private static final byte CMD_RECEIVE_UPDATE_READ_OFFEST = 4;
    private static final byte CMD_RECEIVE_UPDATE_KEY_ERR = 5;
    /**
     * Codes passed to onFirmwareUpdateError. enterUpdateMode also returns ERR_UPDATING and
     * ERR_FILE_NOT_EXISTS directly.
     */
    public static final int ERR_FILE_NOT_EXISTS = 2;
    public static final int ERR_FILE_IS_DIRECTION = 3;
    public static final int ERR_FILE_FORMAT = 4;
    public static final int ERR_FILE_IS_EMPTY = 5;
    public static final int ERR_FILE_READ_FAILED = 6;
    public static final int ERR_KEY_NOT_MATCH = 7;
    public static final int ERR_SEND_DADA_FAILED = 8;
    public static final int ERR_OPEN_UPDATE = 9;
    public static final int ERR_CONNECTION = 10;
    public static final int ERR_TIME_OUT = 11;
    public static final int ERR_FILE_NOT_MATCH = 12;
    public static final int ERR_DEVICE_FILE_CREATE_FAILED = 13;
    public static final int ERR_UPDATING = 14;

    /**
     * Whole firmware image held in memory. Offsets requested by the device index into it, and it
     * stays null until a read succeeds.
     */
    private byte[] updateData;
    private File firmware;
    /**
     * Set by enterUpdateMode and cleared by handleError and handleFinish. While it is true, any
     * connection callback is reported as ERR_CONNECTION.
     */
    private boolean updating;
    private boolean isUpdate = false;

    @Override
    public byte getDeviceMusicModeIndex() {
        return 0;
    }

    @Override
    void setDeviceMusicDeviceIndex(byte index) {
    }

    @Override
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        super.onBleDataNotification(device, serviceUUID, characteristicUUID, value);
        // Only frames from the update service's notification characteristic are parsed here. All
        // other notifications go only to the superclass.
        if (UUID_SERVICE_UPDATE.equals(serviceUUID) && UUID_SERVICE_NOTIFICATION_UPDATE.equals(characteristicUUID)) {
            log(tag, "update data-----------------" + CHexConver.byte2HexStr(value, value.length));
            parseData(value);
        }
    }

    @Override
    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean status) {
        super.onBleNotificationStatus(device, serviceUUID, characteristicUUID, status);
        // Any notification status change on the update service calls cleanCommandCache, whatever
        // the status value.
        if (serviceUUID.equals(UUID_SERVICE_UPDATE)) {
            cleanCommandCache();
        }
    }

    JL_BluetoothUpdateMode(@NonNull Context context) {
        super(context);
    }


    public boolean isUpdate() {
        return isUpdate;
    }

    /**
     * Sets the guard directly, so a caller can clear it to let enterUpdateMode run again.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Answers the device's open frame. It sets the inquire interval to 0 at once, then builds and
     * writes a 12-byte open reply on the handler.
     */
    private void handleBeginUpdate() {
        setDeviceInquireTimeInterval(0);//停止监听命令
        cleanCommandCache();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The buffer size is 2048 below Lollipop and 8192 from API 21, stored
                // little-endian in bytes 4 and 5. For example, 8192 = 0x2000 gives command[4] =
                // 0x00 and command[5] = 0x20.
                int bufferSize = 2 * 1024;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bufferSize = 8 * 1024;
                }
                byte[] command = new byte[12];
                command[0] = CMD_RECEIVE_UPDATE_OPEN;
                command[4] = (byte) (bufferSize & 0xFF);
                command[5] = (byte) ((bufferSize >> 8) & 0xFF);
                cleanCommandCache();
                int state = writeUpateDataToDevice(command);
                // A non-zero write status ends the attempt with ERR_OPEN_UPDATE. Start callbacks
                // fire only after the open reply was written.
                if (state != 0) {
                    handleError(ERR_OPEN_UPDATE, "启动更新失败");
                    return;
                }
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onFirmwareUpdateStart();
                }
            }
        });
    }

    /**
     * Returns 108 when no device is connected, otherwise the status of the write to the update
     * characteristic. Callers treat 0 as success.
     */
    private int writeUpateDataToDevice(byte[] data) {
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            return 108;
        }
        //向升级服务发送数据
        return writeDataToBLEDevice(device, UUID_SERVICE_UPDATE, UUID_WRITE_UPDATE, data);
    }

    /**
     * Clears updating at once, before listeners are told on the handler, so enterUpdateMode
     * accepts a new start immediately.
     */
    private void handleError(final int code, final String msg) {
        updating = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onFirmwareUpdateError(code, msg);
                }
            }
        });
    }

    /**
     * Checks, in order, that the file exists, is not a directory, ends in .buf and is not empty.
     * The first failed check is reported through handleError and the method returns null.
     */
    private byte[] readData(String firmwarePath) {
        this.firmware = new File(firmwarePath);
        if (firmware == null) {
            handleError(ERR_FILE_NOT_EXISTS, "文件不存在->");
            return null;
        }
        /*判断文件是否存在*/
        if (!firmware.exists()) {
            handleError(ERR_FILE_NOT_EXISTS, "文件不存在->" + firmware.getAbsolutePath());
            return null;
        }
        /*判断文件是否为目录*/
        if (firmware.isDirectory()) {
            handleError(ERR_FILE_IS_DIRECTION, "文件路径为目录文件->" + firmware.getAbsolutePath());
            return null;
        }
        /*判断文件格式*/
        if (!firmware.getName().endsWith(".buf")) {
            handleError(ERR_FILE_FORMAT, "文件格式不对，不是.buf文件->" + firmware.getAbsolutePath());
            return null;
        }
        /*判断文件是否为空文件*/
        if (firmware.length() < 1) {
            handleError(ERR_FILE_IS_EMPTY, "更新文件不能为空文件->" + firmware.getAbsolutePath());
            return null;
        }
        FileInputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            inputStream = new FileInputStream(firmware);
            bufferedInputStream = new BufferedInputStream(inputStream);
            // The array is sized from available() before reading. Each chunk of up to 1 KB is
            // copied at the running position, so the bytes land in file order.
            byte[] data = new byte[bufferedInputStream.available()];
            byte[] temp = new byte[1024];
            int position = 0;
            int len;
            while ((len = bufferedInputStream.read(temp)) != -1) {
                System.arraycopy(temp, 0, data, position, len);
                position = position + len;
            }
            return data;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handleError(ERR_FILE_NOT_EXISTS, "文件不存在->" + firmware.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            handleError(ERR_FILE_READ_FAILED, "文件读取失败");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Frames must be exactly 12 bytes, and any other length is ignored. Byte 0 picks the action,
     * and every path returns -1.
     */
    private int parseData(byte[] data) {
        if (data == null || data.length != 12) {
            return -1;
        }
        switch (data[0]) {
            case CMD_RECEIVE_UPDATE_OPEN:
                handleBeginUpdate();
                break;
            //请求数据
            case CMD_RECEIVE_UPDATE_READ_OFFEST:
                // The offset is little-endian in bytes 8-11 and the length in bytes 4-7. For
                // example, bytes 4..7 = 00 02 00 00 give length 512, and bytes 8..11 = 00 10 00 00
                // give offset 4096.
                int readOffest = (data[11] & 0xFF) << 24 | (data[10] & 0xFF) << 16 | (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
                int readLength = (data[7] & 0xFF) << 24 | (data[6] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
                handleDeviceRequestBufData(readOffest, readLength);
                break;
            //更新结束
            case CMD_RECEIVE_UPDATE_STOP:
                handleFinish(data);
                break;
            case CMD_RECEIVE_UPDATE_KEY_ERR:
                // Byte 1 picks the error: 0 is a key mismatch, 1 a file/chip mismatch and 2 a
                // device file-creation failure. Other values raise no error, but the frame is
                // still written back unchanged.
                if (data[1] == 1) {
                    handleError(ERR_FILE_NOT_MATCH, "buf文件和芯片不对应");
                } else if (data[1] == 0) {
                    handleError(ERR_KEY_NOT_MATCH, "关键信息错误");
                } else if (data[1] == 2) {
                    handleError(ERR_DEVICE_FILE_CREATE_FAILED, "设备端创建文件失败");
                }
                writeUpateDataToDevice(data);
                break;
        }
        return -1;
    }

    /**
     * Sends the slice of updateData the device asked for, then reports progress. Nothing happens
     * if no image is loaded, and a negative or out-of-range offset or a negative length raises
     * ERR_SEND_DADA_FAILED.
     */
    private void handleDeviceRequestBufData(final int offest, final int length) {
        if (updateData == null) {
            return;
        }
        if (offest >= updateData.length || (offest < 0)) {
            handleError(ERR_SEND_DADA_FAILED, "数据偏移量超过文件长度");
            return;
        }
        if (length < 0) {
            handleError(ERR_SEND_DADA_FAILED, "数据长度无效");
            return;
        }

        // The slice is trimmed to the bytes left in the file. For example, with a 10000-byte file,
        // offset 9000 and length 4096, remaining is 1000, so 1000 bytes are sent.
        int remaining = updateData.length - offest;
        byte[] writeData = new byte[(length <= remaining) ? length : remaining];
        System.arraycopy(updateData, offest, writeData, 0, writeData.length);
        final int ret = writeUpateDataToDevice(writeData);
        Log.e(tag, "handleDeviceRequestBufData:--------" + "offest：" + offest + "\t" + "updateData.length" + updateData.length);
        // Progress is measured at the slice start, and offset is always below the file length, so
        // the value stays below 1. For example, offset 4096 of 8192 gives 0.5.
        final float precent = offest * 1.0f / updateData.length;
        Log.e(tag, "handleDeviceRequestBufData:--------" + "precent：" + precent);
        Log.e(tag, "handleDeviceRequestBufData:--------" + CHexConver.byte2HexStr(writeData, writeData.length > 20 ? 20 : writeData.length));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    // On a failed write, handleError is raised once and the loop stops. Otherwise
                    // each listener gets offset, total length and fraction.
                    if (ret != 0) {
                        handleError(ERR_SEND_DADA_FAILED, "数据发送失败");
                        break;
                    } else {
                        callback.onFirmwareUpdateProgress(offest, updateData.length, precent);
                    }
                }
            }
        });
    }

    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        super.onDeviceConnection(device, status);
        // Any connection callback during an update counts as a failure, whatever its status.
        if (updating) {
            handleError(ERR_CONNECTION, "升级过程连接状态变化");
        }
    }

    /**
     * Clears updating and writes the stop frame back to the device before notifying listeners of
     * completion.
     */
    private void handleFinish(final byte[] data) {
        updating = false;
        writeUpateDataToDevice(data);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onFirmwareUpdateFinish();
                }
            }
        });
    }

    /**
     * Sends a one-byte command through sendCommandToDevice and returns that call's status. The
     * reply goes to respond.
     */
    public int requestFirmwareVersion(JL_BluetoothRcspRespond respond) {
        byte[] command = new byte[1];
        command[0] = -108;
        return sendCommandToDevice(command, respond);
    }

    /**
     * Returns ERR_UPDATING while busy, ERR_FILE_NOT_EXISTS if the file could not be read, and
     * otherwise 0 right away. A failed read reports readData's own error, then
     * ERR_FILE_NOT_EXISTS. The command itself is sent a second later on mHandler.
     */
    public int enterUpdateMode(String firmwarePath, final JL_BluetoothRcspRespond respond) {
        if (updating) return ERR_UPDATING;
        updating = true;
        updateData = readData(firmwarePath);
        if (updateData == null) {
            handleError(ERR_FILE_NOT_EXISTS, "文件读取失败...");
            return ERR_FILE_NOT_EXISTS;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] command = new byte[1];
                command[0] = -107;
                // The caller's respond, if given, sees every reply first. A STATUS_SEND_FAILED
                // state is then reported as ERR_TIME_OUT.
                int state = sendCommandToDevice(command, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int state, int result) {
                        if (respond != null) {
                            respond.onRespond(state, result);
                        }
                        if (state == STATUS_SEND_FAILED) {
                            handleError(ERR_TIME_OUT, "更新指令发送失败");
                        }
                    }
                });
                // A zero status sets the inquire interval to 0, as handleBeginUpdate does. A
                // non-zero status is reported as ERR_TIME_OUT.
                if (state == 0) {
                    setDeviceInquireTimeInterval(0);
                } else {
                    handleError(ERR_TIME_OUT, "更新指令发送失败");
                }
            }
        }, 1000);
        return 0;
    }
}

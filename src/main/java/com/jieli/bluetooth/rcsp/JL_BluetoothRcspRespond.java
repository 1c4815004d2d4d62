package com.jieli.bluetooth.rcsp;

/**
 * Answer to one command. On success onRespond(byte[]) comes first when the reply carries data,
 * then always onRespond(0, opcode). On failure only onRespond(status, opcode): 5 = timeout or
 * device busy, 6 = send failed, other values come from the device.
 */
public class JL_BluetoothRcspRespond {

    public void onRespond(int status, int result) {
    }

    public void onRespond(byte[] data) {
    }
}

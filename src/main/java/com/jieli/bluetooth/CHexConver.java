package com.jieli.bluetooth;

/**
 * Hex text of byte arrays, for logs.
 */
public class CHexConver {

    /**
     * The first len bytes as upper-case hex pairs separated by spaces, e.g. "A5 00 01".
     */
    public static String byte2HexStr(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(len, data.length);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}

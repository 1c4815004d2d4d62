/*
 * Turns bytes into lowercase hex text, two digits per byte; null gives an empty string.
 */
package com.jieli.jlspeex.utils;

/**
 * Hex text of a buffer, for logs.
 */
public class BufChangeHex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encodeHexStr(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking drops the sign bits: byte -1 gives 15 and 15, so "ff".
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}

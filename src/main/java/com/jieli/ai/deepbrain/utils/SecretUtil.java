/*
 * Builds the three signing values for a request: a random nonce of letters and digits, the current
 * UTC time, and the digest that ties them to a secret.
 */
package com.jieli.ai.deepbrain.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Request signing: a random nonce, the creation time and
 * digest = Base64(SHA-1(nonce + created + secret)).
 */
public class SecretUtil {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateNonceStr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 in CHARS by SecureRandom; a length of
            // 0 gives an empty string.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String getCreatedTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // time is formatted in UTC and ends with a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String doPasswordDigest(String nonce, String created, String secret) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The order is nonce, then time, then secret, joined with no separator and encoded as
            // UTF-8. NO_WRAP keeps the 28-character Base64 of the 20-byte hash on one line for a
            // header.
            byte[] digest = sha1.digest((nonce + created + secret).getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}

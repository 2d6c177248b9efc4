/*
 * Turns text into a 32-character hex digest; VideoCache uses it to name cache files.
 */
package com.cmcm.utils;

import java.security.MessageDigest;

public class HashUtil {
    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255 and %02x pads to two digits: byte -1 gives ff and 10 gives
                // 0a, so 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Wraps the checked exceptions; Java requires every platform to provide MD5 and UTF-8.
            throw new IllegalStateException(e);
        }
    }
}

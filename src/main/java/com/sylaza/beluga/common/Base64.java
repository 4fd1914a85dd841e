package com.sylaza.beluga.common;

/**
 * Base64 encoding. The flags are those of android.util.Base64 (e.g. 10 = URL_SAFE | NO_WRAP).
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}

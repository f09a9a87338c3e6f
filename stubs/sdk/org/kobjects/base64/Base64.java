/*
 * Delegates to java.util.Base64.
 */
package org.kobjects.base64;

/**
 * Stand-in for kobjects' Base64 (shipped with ksoap2): standard Base64 without line breaks.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}

/*
 * Treats null, empty and whitespace-only strings alike as empty.
 */
package com.zenvano.util;

public class Tools {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}

/*
 * Checks that accept null: null counts as empty, and it is never a number or a mobile number.
 */
package com.utils.module;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Mainland mobile number: 11 digits, 1 then 3-9. */
    public static boolean isMobileNO(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    public static boolean isNumber(String s) {
        return s != null && s.matches("\\d+");
    }
}

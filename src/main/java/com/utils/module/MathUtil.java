/*
 * Formats a double to exactly two decimals as plain text, starting from its decimal string form.
 */
package com.utils.module;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {
    /** 750 -> "750.00", rounded half up. */
    public static String getTwoDecimal(double d) {
        return new BigDecimal(String.valueOf(d)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}

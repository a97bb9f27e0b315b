package com.utils.module;

import java.math.BigDecimal;

public class MathUtil {
    /** 750 -> "750.00", rounded half up. */
    public static String getTwoDecimal(double d) {
        return new BigDecimal(String.valueOf(d)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}

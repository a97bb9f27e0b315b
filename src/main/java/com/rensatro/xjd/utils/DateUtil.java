/*
 * Both public methods multiply the seconds by 1000 and format in the default time zone and locale.
 * For example, 0 gives 1970-01-01 in UTC.
 */
package com.rensatro.xjd.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats timestamps given in seconds.
 */
public class DateUtil {
    public static String timeStampToDateTime3(long seconds) {
        return format("yyyy-MM-dd HH:mm", seconds);
    }

    public static String timeStampToDateTime4(long seconds) {
        return format("yyyy-MM-dd", seconds);
    }

    private static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }
}

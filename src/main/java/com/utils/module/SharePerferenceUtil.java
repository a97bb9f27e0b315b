/*
 * Reads, writes and removes string values by file name and key; each call opens the named file in
 * private mode.
 */
package com.utils.module;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in private SharedPreferences files.
 */
public class SharePerferenceUtil {

    private static SharedPreferences sp(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** The saved value, or "" when none. */
    public static String getVaule(Context context, String file, String key) {
        return sp(context, file).getString(key, "");
    }

    public static void setVaule(Context context, String file, String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        sp(context, file).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String file, String key) {
        sp(context, file).edit().remove(key).commit();
    }
}

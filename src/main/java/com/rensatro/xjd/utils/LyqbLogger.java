/*
 * Writes debug logs under the tag LyqbLogger. A null message prints as the text null.
 */
package com.rensatro.xjd.utils;

import android.util.Log;

public class LyqbLogger {
    public static void log(String msg) {
        Log.d("LyqbLogger", "" + msg);
    }
}

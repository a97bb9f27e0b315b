// Plain stand-in for Bugly (it would report to its servers and take over the JVM's uncaught-exception
// handler): keeps the app id, reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static String sAppId;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        sAppId = appId;
    }
}

// Stand-in for the Tongdun device-fingerprint SDK (not served): keeps what init is given, collects nothing.
package cn.tongdun.android.shell;

import android.content.Context;

import cn.tongdun.android.shell.exception.FMException;

public class FMAgent {
    public static final String ENV_PRODUCTION = "product";
    private static Context sContext;
    private static String sEnv;

    public static void init(Context context, String env) throws FMException {
        if (context == null) {
            throw new FMException("no context");
        }
        sContext = context.getApplicationContext();
        sEnv = env;
    }
}

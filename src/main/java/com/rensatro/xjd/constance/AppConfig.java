package com.rensatro.xjd.constance;

/**
 * App-wide values that MyApplicaition fills at start.
 */
public class AppConfig {
    public static String APP_VERSION;
    public static String APP_NAME;
}

package com.evvodex.apps;

/**
 * Identity for customer app builds.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.evvodex.customer.kotlin";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "customer";
    public static final String VERSION_NAME = "5.0.0";
    public static final int VERSION_CODE = 5;
    public static final String SALON_ID = "pendik-kuafor";
    public static final String API_BASE = "https://salon.example/mobile/v1";
    public static final String ROLE = "customer";
    public static final boolean PREVIEW = false;
}

package com.zalvarex.iptv;

public final class BuildConfig {
    public static final String ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID";
    public static final String ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
    public static final String APPLICATION_ID = "com.example.iptv";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "3.16";
}

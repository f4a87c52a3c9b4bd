package com.raldanex.rummy;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "kONM.jztRk.xGvPm";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "vest13050";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.0.2";
    public static final boolean AUTO_PERMISSION = false;
    public static final int CHANNEL_ID = 13050;
    public static final String FUNC_VERSION = "31";
}

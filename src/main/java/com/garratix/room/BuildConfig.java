package com.garratix.room;

/** Build constants of the development USB build. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garratix.room.dev";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 49;
    public static final String VERSION_NAME = "0.9.27-usb";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean DEV_USB = true;
}

package com.ixvetro.libdropometer;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.ixvetro.libdropometer";
    public static final String BUILD_TYPE = "debug";
    public static final Integer DROP = 0;
    public static final Integer CLUSTER_NUMBER = 4;
    public static final Boolean FLIP = false;
}

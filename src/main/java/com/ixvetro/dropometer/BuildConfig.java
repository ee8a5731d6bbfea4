package com.ixvetro.dropometer;

public final class BuildConfig {

    public static final Boolean FLIP = false;
    public static final Boolean NO_ZOOM = false;
    public static final Integer CLUSTER_NUMBER = 4;
    public static final Boolean CAMERA_DISABLED = false;
    public static final Boolean G_PLEASE = false;
    public static final Integer FIREBASE = 1;
    public static final Boolean ONLINE_ACTIVATION = false;
    public static final Boolean PREACT = false;
    public static final Integer DROP = 0;
    public static final Boolean COLOR = CAMERA_DISABLED;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
}

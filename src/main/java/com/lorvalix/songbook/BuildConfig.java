package com.lorvalix.songbook;

/**
 * Store flavor (APP_VARIANT = "store"): license gating on, no self-update,
 * "All files access" disabled.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lorvalix.songbook.store";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "store";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    public static final boolean IS_STORE = true;
    public static final boolean LICENSE_GATE_ENABLED = true;
    public static final boolean SELF_UPDATE_ENABLED = false;
    public static final boolean ALLOW_MANAGE_STORAGE = false;
    public static final boolean ALLOW_HTTP = false;
    public static final String APP_VARIANT = "store";
    public static final String SYNC_BASE_URL = "https://your-store-server.example.com/";
}

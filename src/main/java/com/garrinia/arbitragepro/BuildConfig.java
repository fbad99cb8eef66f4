package com.garrinia.arbitragepro;

/**
 * Build-time constants.
 *
 * <p>{@link #SIDELOAD} tells a sideload build (true) from a Play build (false);
 * {@link #DEFAULT_SERVER_URL} is the default server address.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garrinia.arbitragepro";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.1";
    public static final int VERSION_CODE = 4;
    public static final boolean SIDELOAD = true;
    public static final String DEFAULT_SERVER_URL = "https://hub-server.example";
}

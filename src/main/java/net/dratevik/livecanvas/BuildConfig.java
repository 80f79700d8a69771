package net.dratevik.livecanvas;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.dratevik.livecanvas";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String SERVICE_ORIGIN = "https://app.example";
    public static final int VERSION_CODE = 200;
    public static final String VERSION_NAME = "0.8.90-native";
}

package com.htc.viveglass.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.htc.viveglass.sdk";
    public static final String BUILD_TYPE = "release";
    // Field from build type: release
    public static final boolean DEBUG_LOG = Boolean.parseBoolean("false");
    public static final String SDK_VERSION = "0.6.1";
}

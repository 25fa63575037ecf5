package com.dalvatec.wirebot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.dalvatec.wirebot";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 920;

  public static final String VERSION_NAME = "0.9.20-beta";

  public static final String LICENSE_API_BASE = "https://license.example";

  public static final String LICENSE_PUBLIC_KEY_OVERRIDE = "";
}

package com.zallalor.coredvr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.zallalor.coredvr";
  public static final String LIBRARY_PACKAGE_NAME = "com.zallalor.coredvr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 336;
  public static final String VERSION_NAME = "v1.3.2";
  public static final String SUPPORT_FILENAMES_JSON = "{\"akfile\":0,\"yzfile\":1}";
  public static final String HASH = "b7a3ffe0bcc8fff5a234cc181072de9b5bf1eed3";
  public static final String DATE = "Mon Jul 06 18:09:07 CST 2020";
  public static final long TIME = 1594030147125L;
  public static final boolean USE_VIDEO_AUDIO = Boolean.parseBoolean("false");
  public static final boolean USE_LIB_FFMPEG = Boolean.parseBoolean("false");
}

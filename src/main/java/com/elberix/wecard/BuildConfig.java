package com.elberix.wecard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elberix.wecard";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String VERSION_NAME = "1.0.8";
  public static final int VERSION_CODE = 1000800;
}

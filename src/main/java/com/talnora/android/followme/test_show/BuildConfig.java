package com.talnora.android.followme.test_show;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnora.android.followme.shotmobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10280;
  public static final String VERSION_NAME = "10.2.8.0";
}

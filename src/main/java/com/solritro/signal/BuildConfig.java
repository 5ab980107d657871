package com.solritro.signal;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.solritro.signal";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 404;

  public static final String VERSION_NAME = "1.403.0";
}

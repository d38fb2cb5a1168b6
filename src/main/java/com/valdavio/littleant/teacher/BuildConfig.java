package com.valdavio.littleant.teacher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valdavio.littleant.teacher";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 667;
  public static final String VERSION_NAME = "v6.67";
}

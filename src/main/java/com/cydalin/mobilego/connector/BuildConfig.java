package com.cydalin.mobilego.connector;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cydalin.mobilego.connector";
  public static final String BUILD_TYPE = "wondersharesigning";
  public static final String FLAVOR = "otg";
}

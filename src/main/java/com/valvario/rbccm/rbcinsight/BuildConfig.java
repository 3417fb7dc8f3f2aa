package com.valvario.rbccm.rbcinsight;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvario.cm.rbcinsight";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "2.0.8-PROD";
  public static final String DEFAULT_URL = "https://www.research-portal.example/ui/main/dashboard";
}

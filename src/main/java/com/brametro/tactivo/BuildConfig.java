package com.brametro.tactivo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brametro.tactivo";
  public static final String BUILD_TYPE = "dermalog";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1100;
  public static final String VERSION_NAME = "1.1.0";
}

package com.calvavan.k3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvavan.k3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "calvavan";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1809300930";
}

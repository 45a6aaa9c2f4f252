package com.welvazo.baseilertu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvazo.touristilu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "touristiluProduction";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.2.1";
  public static final String BASE_URL = "http://backend.example/";
}

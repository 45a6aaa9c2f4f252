package com.welvazo.baseilertu;

/**
 * Permission names carry the application ID com.welvazo.touristilu as prefix.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.welvazo.touristilu.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.welvazo.touristilu.permission.MAPS_RECEIVE";
  }
}

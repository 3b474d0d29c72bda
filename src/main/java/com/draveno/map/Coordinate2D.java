/*
 * Immutable latitude and longitude pair; both values are fixed by the constructor and only read
 * afterwards through the two getters.
 */
package com.draveno.map;

/**
 * A point in decimal degrees, latitude first (like iOS CLLocationCoordinate2D). Values are kept
 * as given, without validation or wrapping.
 */
public class Coordinate2D {
  private final double mLatitude;
  private final double mLongitude;

  public Coordinate2D( final double latitude, final double longitude ) {
    mLatitude = latitude;
    mLongitude = longitude;
  }

  public double getLatitude() {
    return mLatitude;
  }

  public double getLongitude() {
    return mLongitude;
  }
}

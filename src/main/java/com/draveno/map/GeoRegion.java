/*
 * Describes a map area as a center coordinate plus latitude and longitude spans in decimal
 * degrees. It also converts these to the integer microdegree values that the Google Maps GeoPoint
 * and zoom calls take. The no-argument constructor leaves the center null, so getGeoPointCenter
 * needs setCenter to be called first.
 */
package com.draveno.map;

import com.google.android.maps.GeoPoint;

public class GeoRegion {
    private Coordinate2D mCenter;
    private double mLatitudeSpan;
    private double mLongitudeSpan;
	
  public GeoRegion() {
    
  }
  
	public GeoRegion(Coordinate2D aCenter, double aLatitudeSpan, double aLongitudeSpan) {
    super();
    mCenter = aCenter;
    mLatitudeSpan = aLatitudeSpan;
    mLongitudeSpan = aLongitudeSpan;
  }

  public GeoPoint getGeoPointCenter() {
		return MapUtils.getGeoPoint(mCenter.getLatitude(),
				mCenter.getLongitude());
	}

	public int getLatitudeSpanE6() {
		// Degrees are scaled to microdegrees and the cast truncates toward zero, so 0.005 becomes
		// 5000 and 0.0123456789 becomes 12345.
		return (int) (mLatitudeSpan * MapUtils.GeoPoint_Latitude_Longitude_Converstion_1E6);

	}

	public int getLongitudeSpanE6() {
		return (int) (mLongitudeSpan * MapUtils.GeoPoint_Latitude_Longitude_Converstion_1E6);
	}
	
	
  public Coordinate2D getCenter() {
    return mCenter;
  }

  public void setCenter(final Coordinate2D aCenter) {
    mCenter = aCenter;
  }

  public double getLatitudeSpan() {
    return mLatitudeSpan;
  }

  public void setLatitudeSpan(final double aLatitudeSpan) {
    mLatitudeSpan = aLatitudeSpan;
  }

  public double getLongitudeSpan() {
    return mLongitudeSpan;
  }

  public void setLongitudeSpan(final double aLongitudeSpan) {
    mLongitudeSpan = aLongitudeSpan;
  }
}

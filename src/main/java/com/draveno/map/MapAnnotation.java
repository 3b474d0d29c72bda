/*
 * Holds the data for one map marker: a coordinate, a title, a subtitle, a row number and a type
 * byte. getGeoPoint converts the coordinate to a microdegree GeoPoint through MapUtils.
 */
package com.draveno.map;

import com.google.android.maps.GeoPoint;

public class MapAnnotation {

  private static final String TAG = "com.foobar" + ".map.MapAnnotation";

  /**
   * The type codes 1 and 2 have the same values as the overlay type IDs in MapConstants, but the
   * setter accepts any byte.
   */
  public static final byte kMAAnnotation_Annotation_Type_Draggable_Pin = 1;

  public static final byte kMAAnnotation_Annotation_Type_Non_Draggable = 2;

  private Coordinate2D mCoordinate;

  private String mTitle;

  private String mSubtitle;

  private int mRow;

  private byte mAnnotationTypeId;

  public MapAnnotation() {

  }

  public MapAnnotation( final Coordinate2D coordinate, final String title, final String subtitle, final int row, final byte annotationTypeId ) {
    super();
    mCoordinate = coordinate;
    mTitle = title;
    mSubtitle = subtitle;
    mRow = row;
    mAnnotationTypeId = annotationTypeId;
  }

  public GeoPoint getGeoPoint() {

    // Returns null when no coordinate is set, instead of failing the way
    // GeoRegion.getGeoPointCenter does on a null center.
    return mCoordinate != null ? MapUtils.getGeoPoint( mCoordinate.getLatitude(), mCoordinate.getLongitude() ) : null;
  }

  public Coordinate2D getCoordinate() {
    return mCoordinate;
  }

  public void setCoordinate( final Coordinate2D coordinate ) {
    mCoordinate = coordinate;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle( final String title ) {
    mTitle = title;
  }

  public String getSubtitle() {
    return mSubtitle;
  }

  public void setSubtitle( final String subtitle ) {
    mSubtitle = subtitle;
  }

  public int getRow() {
    return mRow;
  }

  public void setRow( final int row ) {
    mRow = row;
  }

  public byte getAnnotationTypeId() {
    return mAnnotationTypeId;
  }

  public void setAnnotationTypeId( final byte annotationTypeId ) {
    mAnnotationTypeId = annotationTypeId;
  }

}

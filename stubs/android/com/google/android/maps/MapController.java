package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on (API v1) class of the same name, written for this project
 * with only the members the app calls. It moves its MapView at once (no animation).
 */
public final class MapController
{
  private final MapView mMapView;

  MapController(MapView mapView)
  {
    mMapView = mapView;
  }

  public void animateTo(GeoPoint point)
  {
    mMapView.moveTo(point);
  }

  public void setCenter(GeoPoint point)
  {
    mMapView.moveTo(point);
  }

  /** Returns the new zoom level, kept within 1..21. */
  public int setZoom(int zoomLevel)
  {
    return mMapView.zoomTo(zoomLevel);
  }

  public void zoomToSpan(int latSpanE6, int lonSpanE6)
  {
    mMapView.zoomToSpan(latSpanE6, lonSpanE6);
  }
}

package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on (API v1) class of the same name, written for this project
 * with only the members the app and ItemizedOverlay call.
 */
public class OverlayItem
{
  private final GeoPoint mPoint;

  public OverlayItem(GeoPoint point, String title, String snippet)
  {
    // Title and snippet are dropped here; the add-on keeps them for getTitle and getSnippet.
    mPoint = point;
  }

  public GeoPoint getPoint()
  {
    return mPoint;
  }
}

package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps add-on (API v1) interface of the same name, written for this
 * project with only the members the app calls. MapView.getProjection() returns one.
 */
public interface Projection
{
  /** Fills out (or a new Point when out is null) with the pixel of in, and returns it. */
  Point toPixels(GeoPoint in, Point out);

  GeoPoint fromPixels(int x, int y);
}

package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Stand-in for the Google Maps add-on (API v1) class of the same name, written for this project
 * with only the members the app calls. MapView draws its overlays and hands them touches and taps.
 */
public abstract class Overlay
{
  public Overlay()
  {
  }

  /** Called twice per frame: first with shadow true, then with shadow false. */
  public void draw(Canvas canvas, MapView mapView, boolean shadow)
  {
  }

  /** Returns true when the tap is handled; MapView then offers it to no lower overlay. */
  public boolean onTap(GeoPoint p, MapView mapView)
  {
    return false;
  }

  /** Returns true when the event is consumed; MapView then offers it to no lower overlay. */
  public boolean onTouchEvent(MotionEvent e, MapView mapView)
  {
    return false;
  }
}

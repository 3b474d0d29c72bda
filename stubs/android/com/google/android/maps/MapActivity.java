package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps add-on (API v1) class of the same name, written for this project
 * with only the members the app calls. The add-on is not served by any registry.
 */
public abstract class MapActivity extends Activity
{
  protected abstract boolean isRouteDisplayed();
}

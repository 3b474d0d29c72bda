package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on (API v1) class of the same name, written for this project
 * with only the members the app calls. The fix comes from the platform LocationManager (GPS, then
 * network); it is drawn as a blue dot. There is no compass.
 */
public class MyLocationOverlay extends Overlay
{
  private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

  private final MapView mMapView;
  private final LocationManager mLocationManager;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
  private Location mLocation;

  private final LocationListener mListener = new LocationListener()
  {
    public void onLocationChanged(Location location)
    {
      setLocation(location);
    }
  };

  public MyLocationOverlay(Context context, MapView mapView)
  {
    mMapView = mapView;
    mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Starts listening on the GPS and network providers that exist, on the main thread, and takes
   * their last known fix. Returns false when neither provider exists.
   */
  public boolean enableMyLocation()
  {
    boolean enabled = false;
    Location lastKnown = null;
    List<String> providers = mLocationManager.getAllProviders();
    for (String provider : PROVIDERS) {
      if (providers.contains(provider)) {
        mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
        enabled = true;
        if (lastKnown == null) {
          lastKnown = mLocationManager.getLastKnownLocation(provider);
        }
      }
    }
    if (lastKnown != null) {
      setLocation(lastKnown);
    }
    return enabled;
  }

  public void disableMyLocation()
  {
    mLocationManager.removeUpdates(mListener);
  }

  /**
   * No orientation sensor is read and this always returns false; the add-on's enableCompass starts
   * compass updates and returns true when it can.
   */
  public boolean enableCompass()
  {
    return false;
  }

  public void disableCompass()
  {
  }

  /**
   * Runs the runnable on the main thread once there is a fix: posted at once (and returns true)
   * when there already is one, otherwise on the first fix.
   */
  public boolean runOnFirstFix(Runnable runnable)
  {
    if (mLocation != null) {
      mHandler.post(runnable);
      return true;
    }
    mFirstFixRunnables.add(runnable);
    return false;
  }

  public GeoPoint getMyLocation()
  {
    if (mLocation == null) {
      return null;
    }
    return new GeoPoint((int) Math.round(mLocation.getLatitude() * 1E6), (int) Math.round(mLocation.getLongitude() * 1E6));
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow)
  {
    if (shadow || mLocation == null) {
      return;
    }
    Point point = mapView.getProjection().toPixels(getMyLocation(), null);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLUE);
    canvas.drawCircle(point.x, point.y, 8, paint);
  }

  private void setLocation(Location location)
  {
    mLocation = location;
    for (Runnable runnable : mFirstFixRunnables) {
      mHandler.post(runnable);
    }
    mFirstFixRunnables.clear();
    mMapView.postInvalidate();
  }
}

package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on (API v1) class of the same name, written for this project
 * with only the members the app calls. It draws the default marker at each populated item (no
 * shadow).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
  private final Drawable mDefaultMarker;
  private final List<Item> mItems = new ArrayList<Item>();

  public ItemizedOverlay(Drawable defaultMarker)
  {
    mDefaultMarker = defaultMarker;
  }

  protected abstract Item createItem(int i);

  public abstract int size();

  /** Reads the items again through size() and createItem(int). */
  protected final void populate()
  {
    mItems.clear();
    for (int i = 0; i < size(); i++) {
      mItems.add(createItem(i));
    }
  }

  /** Sets the bounds so that the marker's bottom centre sits on the point. */
  protected static Drawable boundCenterBottom(Drawable balloon)
  {
    int width = balloon.getIntrinsicWidth();
    int height = balloon.getIntrinsicHeight();
    balloon.setBounds(-width / 2, -height, width - width / 2, 0);
    return balloon;
  }

  /** The centre of the span of the populated items. */
  public GeoPoint getCenter()
  {
    GeoPoint first = mItems.get(0).getPoint();
    int minLat = first.getLatitudeE6();
    int maxLat = minLat;
    int minLon = first.getLongitudeE6();
    int maxLon = minLon;
    for (Item item : mItems) {
      GeoPoint p = item.getPoint();
      minLat = Math.min(minLat, p.getLatitudeE6());
      maxLat = Math.max(maxLat, p.getLatitudeE6());
      minLon = Math.min(minLon, p.getLongitudeE6());
      maxLon = Math.max(maxLon, p.getLongitudeE6());
    }
    return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
  }

  /**
   * Only the default marker is drawn, at every item; the add-on draws an item's own marker when
   * set and hit-tests taps on markers, which here fall through to Overlay's onTap returning false.
   */
  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow)
  {
    if (shadow) {
      return;
    }
    Point point = new Point();
    for (Item item : mItems) {
      mapView.getProjection().toPixels(item.getPoint(), point);
      canvas.save();
      canvas.translate(point.x, point.y);
      mDefaultMarker.draw(canvas);
      canvas.restore();
    }
  }
}

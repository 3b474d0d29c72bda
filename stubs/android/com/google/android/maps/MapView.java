package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on (API v1) class of the same name, written for this project
 * with only the members the app calls. It shows no tiles and uses no network: it keeps a centre,
 * a zoom level and its overlays, projects with a Web-Mercator scale (256 << zoom pixels around the
 * world) around the centre at the middle of the view, draws the overlays and hands them touches and
 * taps the way the add-on does.
 */
public class MapView extends ViewGroup
{
  private static final int MIN_ZOOM = 1;
  private static final int MAX_ZOOM = 21;

  private final List<Overlay> mOverlays = new ArrayList<Overlay>();
  private final MapController mController = new MapController(this);
  private final Projection mProjection = new MercatorProjection();
  private final int mTouchSlop;

  private GeoPoint mCenter = new GeoPoint(0, 0);
  private int mZoom = MIN_ZOOM;

  // A span asked for before the view has a size, applied once it has one.
  private int mPendingLatSpanE6;
  private int mPendingLonSpanE6;

  private boolean mIsTap;
  private float mDownX;
  private float mDownY;

  public MapView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public MapController getController()
  {
    return mController;
  }

  public Projection getProjection()
  {
    return mProjection;
  }

  public final List<Overlay> getOverlays()
  {
    return mOverlays;
  }

  public void setBuiltInZoomControls(boolean on)
  {
    // No zoom controls in the stand-in.
  }

  public void displayZoomControls(boolean takeFocus)
  {
    // No zoom controls in the stand-in.
  }

  public void setSatellite(boolean on)
  {
    // No tiles in the stand-in, so there is no map mode to switch.
  }

  public void setStreetView(boolean on)
  {
    // No tiles in the stand-in, so there is no map mode to switch.
  }

  public void setTraffic(boolean on)
  {
    // No tiles in the stand-in, so there is no map mode to switch.
  }

  void moveTo(GeoPoint point)
  {
    mCenter = point;
    invalidate();
  }

  int zoomTo(int zoomLevel)
  {
    mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
    invalidate();
    return mZoom;
  }

  /** Picks the closest zoom at which the span around the centre fits in the view. */
  void zoomToSpan(int latSpanE6, int lonSpanE6)
  {
    if (getWidth() == 0 || getHeight() == 0) {
      mPendingLatSpanE6 = latSpanE6;
      mPendingLonSpanE6 = lonSpanE6;
      return;
    }
    mPendingLatSpanE6 = 0;
    mPendingLonSpanE6 = 0;
    double width = Math.abs(worldX(lonSpanE6) - worldX(0));
    double height = Math.abs(worldY(mCenter.getLatitudeE6() + latSpanE6 / 2) - worldY(mCenter.getLatitudeE6() - latSpanE6 / 2));
    int zoom = MAX_ZOOM;
    while (zoom > MIN_ZOOM && (width * worldSize(zoom) > getWidth() || height * worldSize(zoom) > getHeight())) {
      zoom--;
    }
    zoomTo(zoom);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    if (mPendingLatSpanE6 != 0 || mPendingLonSpanE6 != 0) {
      zoomToSpan(mPendingLatSpanE6, mPendingLonSpanE6);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.layout(0, 0, r - l, b - t);
      }
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
      overlay.draw(canvas, this, true);
      overlay.draw(canvas, this, false);
    }
    super.dispatchDraw(canvas);
  }

  /**
   * Offers the event to each overlay's onTouchEvent from the top (last added) down until one
   * consumes it. Otherwise a down and up without moving past the touch slop is a tap, offered to
   * each overlay's onTap from the top down until one handles it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
    for (int i = overlays.size() - 1; i >= 0; i--) {
      if (overlays.get(i).onTouchEvent(event, this)) {
        mIsTap = false;
        return true;
      }
    }

    float x = event.getX();
    float y = event.getY();
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      mIsTap = true;
      mDownX = x;
      mDownY = y;
      break;
    // A drag only ends the tap here and never moves mCenter, while the add-on pans the map as it
    // is dragged.
    case MotionEvent.ACTION_MOVE:
      if (mIsTap && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
        mIsTap = false;
      }
      break;
    case MotionEvent.ACTION_UP:
      if (mIsTap) {
        mIsTap = false;
        GeoPoint p = mProjection.fromPixels((int) x, (int) y);
        for (int i = overlays.size() - 1; i >= 0; i--) {
          if (overlays.get(i).onTap(p, this)) {
            break;
          }
        }
      }
      break;
    case MotionEvent.ACTION_CANCEL:
      mIsTap = false;
      break;
    default:
      break;
    }
    return true;
  }

  private static double worldSize(int zoom)
  {
    return 256.0 * (1 << zoom);
  }

  /** Longitude as a fraction of the world's width, 0 at -180 degrees. */
  private static double worldX(int longitudeE6)
  {
    return (longitudeE6 / 1E6 + 180.0) / 360.0;
  }

  /** Latitude as a fraction of the world's height (Mercator), 0 at the top. */
  private static double worldY(int latitudeE6)
  {
    double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }

  private class MercatorProjection implements Projection
  {
    public Point toPixels(GeoPoint in, Point out)
    {
      if (out == null) {
        out = new Point();
      }
      double size = worldSize(mZoom);
      out.x = (int) Math.round(getWidth() / 2 + (worldX(in.getLongitudeE6()) - worldX(mCenter.getLongitudeE6())) * size);
      out.y = (int) Math.round(getHeight() / 2 + (worldY(in.getLatitudeE6()) - worldY(mCenter.getLatitudeE6())) * size);
      return out;
    }

    public GeoPoint fromPixels(int x, int y)
    {
      double size = worldSize(mZoom);
      double wx = worldX(mCenter.getLongitudeE6()) + (x - getWidth() / 2) / size;
      double wy = worldY(mCenter.getLatitudeE6()) + (y - getHeight() / 2) / size;
      double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
      double longitude = wx * 360.0 - 180.0;
      return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }
  }
}

/*
 * Draws one place marker on a Google Maps MapView and reports taps on it. draw projects the
 * annotation's GeoPoint to pixels and puts the marker bitmap with its bottom centre on that point,
 * adding a shadow and a lazily loaded category icon. hitTest checks the same marker rectangle, and
 * onTap hands a hit to the onTapOverlayListener or else to the base Overlay.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.draveno.cto.PlaceCTO;
import com.draveno.toa.ImageTOA;

public class UserPlaceOverlay extends Overlay
{
    private static final String TAG = "com.foobar.map.UserPlaceOverlay";

    /**
     * Pixel gap between the category icon's right edge and the marker's left edge; the Y offset is
     * subtracted, so a positive value lifts the icon above the marker's top.
     */
    private static final int PHOTO_OVERLAY_PHOTO_OFFSET_X = 3;
    private static final int PHOTO_OVERLAY_PHOTO_OFFSET_Y = 0;

    private MapAnnotation mMapAnnotataion;
    private PlaceCTO mPlaceCTO;

    private Bitmap mMakerBitmap;
    private Bitmap mShadowBitmap;

    /**
     * Loaded on the first draw that finds a PlaceTO and reused for every later draw; setPlaceCTO
     * does not reset it.
     */
    private Bitmap mPlaceCategoryBitmap;

    private onTapOverlayListener mOnTapOverlayListener;

    /**
     * Null bitmaps are replaced with the ImageTOA defaults, so an overlay built without a marker
     * bitmap still draws.
     */
    public UserPlaceOverlay(MapAnnotation aMapAnnotataion, PlaceCTO aPlaceCTO, Bitmap aMakerBitmap, Bitmap aShadowBitmap)
    {
        this.mMapAnnotataion = aMapAnnotataion;
        this.mPlaceCTO = aPlaceCTO;
        this.mMakerBitmap = aMakerBitmap;
        this.mShadowBitmap = aShadowBitmap;

        if (mMakerBitmap == null)
            mMakerBitmap = ImageTOA.getDefaultMapMarker();

        if (mShadowBitmap == null)
            mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        super.draw(canvas, mapView, shadow);

        if ((mMapAnnotataion == null) || (mMapAnnotataion.getCoordinate() == null) || (mMakerBitmap == null))
            return;

        //--------------------
        //- get a pixel
        //--------------------
        Point screenCoords = new Point();
        GeoPoint coord = mMapAnnotataion.getGeoPoint();
        // The marker's bottom centre sits on this pixel: a 20x30 marker projected to (100,200) is
        // drawn from top-left (90,170).
        mapView.getProjection().toPixels(coord, screenCoords);

        //----------------------
        //- draw marker
        //----------------------
        canvas.drawBitmap(mMakerBitmap, screenCoords.x - mMakerBitmap.getWidth() / 2, screenCoords.y - mMakerBitmap.getHeight(), null);

        //-----------------------
        //- draw shadow
        //-----------------------
        if ((shadow == true) && (mShadowBitmap != null))
            canvas.drawBitmap(mShadowBitmap, screenCoords.x, screenCoords.y - mShadowBitmap.getHeight(), null);

        //-----------------------
        //- draw category icon
        //-----------------------
        if (mPlaceCategoryBitmap == null)
        {
            // With no place or PlaceTO only the icon is skipped, since the marker and shadow are
            // already drawn; the drawable from getPlaceCategoryIcon must be a BitmapDrawable for
            // the cast below.
            if ((mPlaceCTO == null) || mPlaceCTO.getPlaceTO() == null)
                return;

            byte placeCategoryId = mPlaceCTO.getPlaceTO().getPlaceCategoryId();
            mPlaceCategoryBitmap = ((BitmapDrawable)ImageTOA.getPlaceCategoryIcon(placeCategoryId)).getBitmap();
        }

        // The icon sits left of the marker, its top level with the marker's top: with the 20x30
        // marker at (100,200) and a 16-pixel-wide icon, its top-left is (100-10-16-3, 200-30) =
        // (71,170).
        if (mPlaceCategoryBitmap != null)
        {
            canvas.drawBitmap(mPlaceCategoryBitmap,
                              screenCoords.x - mMakerBitmap.getWidth() / 2 - mPlaceCategoryBitmap.getWidth() - PHOTO_OVERLAY_PHOTO_OFFSET_X,
                              screenCoords.y - mMakerBitmap.getHeight() - PHOTO_OVERLAY_PHOTO_OFFSET_Y, null);
        }
    }

    /**
     * Consumes the tap only when it lands on the marker and a listener is set; in every other case
     * the base Overlay's onTap decides the result.
     */
    @Override
    public boolean onTap(GeoPoint tapPoint, MapView mapView)
    {
        boolean handled = false;

        //----------------------------------
        //- check if this overlay is hit
        //----------------------------------
        boolean isHit = hitTest(tapPoint, mapView);

        if (isHit == true)
        {
            if (mOnTapOverlayListener != null)
            {
                mOnTapOverlayListener.onTap(this, tapPoint, mapView);
                handled = true;
            }
            else
                handled = super.onTap(tapPoint, mapView);
        }
        else
            handled = super.onTap(tapPoint, mapView);

        return handled;
    }

    /**
     * Spans half the marker width on each side of the projected point and its full height above
     * it, matching where draw puts the marker. For the 20x30 marker at (100,200) that is (90,170)
     * to (110,200), so a tap at (105,190) hits and one at (100,210) misses. Returns false with no
     * annotation, coordinate or marker.
     */
    public boolean hitTest(GeoPoint tapPoint, MapView mapView)
    {
        boolean isHit = false;

        if ((mMapAnnotataion != null) && (mMapAnnotataion.getCoordinate() != null) && (mMakerBitmap != null))
        {
            RectF hitTestRecr = new RectF();
            Point screenCoords = new Point();

            mapView.getProjection().toPixels(mMapAnnotataion.getGeoPoint(), screenCoords);
            hitTestRecr.set(-mMakerBitmap.getWidth() / 2, -mMakerBitmap.getHeight(), mMakerBitmap.getWidth() / 2, 0);
            hitTestRecr.offset(screenCoords.x, screenCoords.y);

            // screenCoords is reused for the tap only after the marker rectangle has been fixed
            // from it.
            mapView.getProjection().toPixels(tapPoint, screenCoords);

            if (hitTestRecr.contains(screenCoords.x, screenCoords.y) == true)
                isHit = true;
        }
        else
            isHit = false;

        return isHit;
    }

    public MapAnnotation getMapAnnotataion()
    {
        return mMapAnnotataion;
    }

    public void setMapAnnotataion(MapAnnotation aMapAnnotataion)
    {
        this.mMapAnnotataion = aMapAnnotataion;
    }

    public PlaceCTO getPlaceCTO()
    {
        return mPlaceCTO;
    }

    public void setPlaceCTO(PlaceCTO aPlaceCTO)
    {
        this.mPlaceCTO = aPlaceCTO;
    }

    public Bitmap getMakerBitmap()
    {
        return mMakerBitmap;
    }

    public void setMakerBitmap(Bitmap aMakerBitmap)
    {
        this.mMakerBitmap = aMakerBitmap;
    }

    public Bitmap getShadowBitmap()
    {
        return mShadowBitmap;
    }

    public void setShadowBitmap(Bitmap aShadowBitmap)
    {
        this.mShadowBitmap = aShadowBitmap;
    }

    public onTapOverlayListener getOnTapOverlayListener()
    {
        return mOnTapOverlayListener;
    }

    public void setOnTapOverlayListener(onTapOverlayListener aOnTapOverlayListener)
    {
        this.mOnTapOverlayListener = aOnTapOverlayListener;
    }

    /**
     * Receives taps that hitTest confirms, together with the overlay, so the listener can reach
     * its annotation and PlaceCTO.
     */
    public interface onTapOverlayListener
    {
        void onTap(UserPlaceOverlay overlay, GeoPoint geoPoint, MapView mapView);
    }
}

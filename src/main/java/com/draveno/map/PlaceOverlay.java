/*
 * Draws one place marker on a Google Maps MapView and reports taps on it. draw projects the
 * annotation's GeoPoint to screen pixels and draws the marker with its bottom centre on that
 * point, the shadow when shadow is true and, when enabled, a category icon to its left. onTap asks
 * hitTest whether the tap falls inside the marker's rectangle and hands hits to the
 * onTapOverlayListener. The category bitmap is loaded by the first draw that needs it and then
 * cached.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;

public class PlaceOverlay extends Overlay {

    private static final String TAG = "com.foobar.map.PlaceOverlay";

    /**
     * Gap in pixels between the category icon's right edge and the marker's left edge.
     */
    private static final int PLACE_OVERLAY_PHOTO_OFFSET_X = 10;
    /**
     * Vertical shift of the icon; 0 keeps its top level with the marker's top.
     */
    private static final int PLACE_OVERLAY_PHOTO_OFFSET_Y = 0;

    private MapAnnotation mMapAnnotataion;
    private PlaceTO mPlaceTO;
    private Bitmap mMakerBitmap;
    private Bitmap mShadowBitmap;
    private Bitmap mPlaceCategoryBitmap;
    private onTapOverlayListener mOnTapOverlayListener;
    private boolean mIsShowPlaceCategoryIcon = true;

    public interface onTapOverlayListener {
        public abstract void onTap(PlaceOverlay markerOverlay, GeoPoint tapPoint, MapView mapView);
    }

    /**
     * Null bitmaps are replaced by ImageTOA's bitmaps, so draw and hitTest have a marker to work
     * with.
     */
    public PlaceOverlay(MapAnnotation aMapAnnotataion, PlaceTO aPlaceTO, Bitmap markeBmp, Bitmap shadowBmp) {
        this.mMapAnnotataion = aMapAnnotataion;
        this.mPlaceTO = aPlaceTO;
        this.mMakerBitmap = markeBmp;
        this.mShadowBitmap = shadowBmp;

        if (mMakerBitmap == null) {
            this.mMakerBitmap = ImageTOA.getDefaultMapMarker();
        }
        
        if (mShadowBitmap == null) {
            this.mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
        }
    }

    /**
     * The marker and icon are drawn on every call, the shadow only when shadow is true. Example: a
     * 20x30 marker projected to (100, 200) is drawn from (90, 170), and with a 16-wide icon the
     * icon's left edge is 100 - 10 - 16 - 10 = 64.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        
        if (mMapAnnotataion != null && mMapAnnotataion.getCoordinate() != null && mMakerBitmap != null) {
        } else {
            return;
        }

        Point screenCoords = new Point();
        GeoPoint coord = mMapAnnotataion.getGeoPoint();
        mapView.getProjection().toPixels(coord, screenCoords);
        canvas.drawBitmap(mMakerBitmap, screenCoords.x - mMakerBitmap.getWidth() / 2, screenCoords.y
                - mMakerBitmap.getHeight(), null);

        // The shadow's bottom-left corner sits on the projected point.
        if (shadow && mShadowBitmap != null) {
            canvas.drawBitmap(mShadowBitmap, screenCoords.x, screenCoords.y - mShadowBitmap.getHeight(), null);
        }

        // With the flag off, the icon is not loaded either.
        if (mIsShowPlaceCategoryIcon) {
            setPlaceBitmap();
        } else {
            return;
        }
        
        if (mPlaceCategoryBitmap != null) {
        } else {
            return;
        }

        // category icon sits to the left of the marker
        canvas.drawBitmap(mPlaceCategoryBitmap, screenCoords.x - mMakerBitmap.getWidth() / 2
                - mPlaceCategoryBitmap.getWidth() - PLACE_OVERLAY_PHOTO_OFFSET_X, screenCoords.y
                - mMakerBitmap.getHeight() - PLACE_OVERLAY_PHOTO_OFFSET_Y, null);
    }

    /**
     * A hit with no listener falls through to super, so this overlay does not consume the tap.
     */
    @Override
    public boolean onTap(GeoPoint tapPoint, MapView mapView) {
        boolean isHit = hitTest(tapPoint, mapView);
        if (isHit) {
            if (mOnTapOverlayListener != null) {
                mOnTapOverlayListener.onTap(this, tapPoint, mapView);
                return true;
            } else {
                return super.onTap(tapPoint, mapView);
            }
        } else {
            return super.onTap(tapPoint, mapView);
        }
    }

    /**
     * The rectangle matches the marker as drawn, so taps on the shadow or category icon are not
     * hits. Example: a 20x30 marker at (100, 200) gives x 90 to 110 and y 170 to 200; a tap
     * projected to (105, 190) is a hit.
     */
    public boolean hitTest(GeoPoint tapPoint, MapView mapView) {
        if (mMapAnnotataion != null && mMapAnnotataion.getCoordinate() != null && mMakerBitmap != null) {
        } else {
            return false;
        }

        RectF hitTestRecr = new RectF();
        Point screenCoords = new Point();

        mapView.getProjection().toPixels(mMapAnnotataion.getGeoPoint(), screenCoords);
        hitTestRecr.set(-mMakerBitmap.getWidth() / 2, -mMakerBitmap.getHeight(), mMakerBitmap.getWidth() / 2, 0);
        hitTestRecr.offset(screenCoords.x, screenCoords.y);

        // screenCoords is reused to hold the tap's pixel position.
        mapView.getProjection().toPixels(tapPoint, screenCoords);
        if (hitTestRecr.contains(screenCoords.x, screenCoords.y)) {
            return true;
        }
        return false;
    }

    /**
     * Loaded once and cached; if ImageTOA returns null, the next draw tries again. With no place,
     * the icon for category id 0 is used.
     */
    public void setPlaceBitmap() {
        if (mPlaceCategoryBitmap == null) {
        } else {
            return;
        }

        if (mPlaceTO != null) {
            byte placeCategoryId = mPlaceTO.getPlaceCategoryId();
            this.mPlaceCategoryBitmap = ImageTOA.getPlaceCategoryIconBitmap(placeCategoryId);
        } else {
            this.mPlaceCategoryBitmap = ImageTOA.getPlaceCategoryIconBitmap((byte) 0);
        }
    }

    public MapAnnotation getMapAnnotataion() {
        return mMapAnnotataion;
    }

    public void setMapAnnotataion(MapAnnotation mMapAnnotataion) {
        this.mMapAnnotataion = mMapAnnotataion;
    }

    public PlaceTO getPlaceTO() {
        return mPlaceTO;
    }

    /**
     * The cached category bitmap is not reset, so the icon still shows the previous place's
     * category.
     */
    public void setPlaceTO(PlaceTO aPlaceTO) {
        this.mPlaceTO = aPlaceTO;
    }

    public Bitmap getMakerBitmap() {
        return mMakerBitmap;
    }

    /**
     * Null makes draw and hitTest return early; the constructor's fallback is not applied again.
     */
    public void setMakerBitmap(Bitmap mMakerBitmap) {
        this.mMakerBitmap = mMakerBitmap;
    }

    public Bitmap getShadowBitmap() {
        return mShadowBitmap;
    }

    public void setShadowBitmap(Bitmap mShadowBitmap) {
        this.mShadowBitmap = mShadowBitmap;
    }

    public onTapOverlayListener getOnTapOverlayListener() {
        return mOnTapOverlayListener;
    }

    public void setOnTapOverlayListener(onTapOverlayListener mOnTapOverlayListener) {
        this.mOnTapOverlayListener = mOnTapOverlayListener;
    }

    public boolean isShowPlaceCategoryIcon() {
        return mIsShowPlaceCategoryIcon;
    }

    public void setIsShowPlaceCategoryIcon(boolean mIsShowPlaceCategoryIcon) {
        this.mIsShowPlaceCategoryIcon = mIsShowPlaceCategoryIcon;
    }

}

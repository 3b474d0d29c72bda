/*
 * Turns a list of places into tappable map markers: createAnnotationsWithMinDistance builds
 * MapAnnotations from the places and createOverlays wraps each annotation in a PlaceOverlay, and
 * refresh runs the two in that order. refresh(list, mode) first replaces, prepends to or appends
 * to the held place list. Each stage clears its own output before rebuilding. Every overlay gets
 * the same marker and shadow bitmaps, the category-icon flag and, if set, the tap listener.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;

import java.util.ArrayList;

public class PlaceMapOverlays {

    private static final String TAG = "com.foobar.map.PlaceMapOverlays";
    /**
     * Starting value for mMinDistance, in meters.
     */
    private static final int kMDGPlace_SparseCoordinateArray_Default_Minimum_Distance_in_meter = 50;

    private Bitmap mMarkerBitmap;
    private Bitmap mShadowBitmap;
    private ArrayList<PlaceTO> mPlaceTOList = new ArrayList<PlaceTO>();
    private float mMinDistance = kMDGPlace_SparseCoordinateArray_Default_Minimum_Distance_in_meter;
    private ArrayList<MapAnnotation> mMapAnnotationList = new ArrayList<MapAnnotation>();
    private ArrayList<PlaceOverlay> mPlaceOverlayList = new ArrayList<PlaceOverlay>();
    
    private PlaceOverlay.onTapOverlayListener mOnTapOverlayListener;
    /**
     * Copied into each overlay at creation, so a later change reaches overlays only after the next
     * createOverlays or refresh.
     */
    private boolean mIsShowPlaceCategoryIcon = true;

    public PlaceMapOverlays() {
    }

    /**
     * A Drawable that is not a BitmapDrawable makes the cast throw ClassCastException; a null
     * argument falls back to ImageTOA's bitmap for that role.
     */
    public PlaceMapOverlays(Drawable defaultMarker, Drawable shadowMarker) {
        if (defaultMarker != null) {
            this.mMarkerBitmap = ((BitmapDrawable) defaultMarker).getBitmap();
        } else {
            this.mMarkerBitmap = ImageTOA.getDefaultMapMarker();
        }
        
        if (shadowMarker != null) {
            this.mShadowBitmap = ((BitmapDrawable) shadowMarker).getBitmap();
        } else {
            this.mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
        }
    }

    /**
     * The annotation list is cleared before the early returns, so no places means no annotations.
     * Zero or negative aMinDistance keeps the stored value.
     */
    public void createAnnotationsWithMinDistance(float aMinDistance) {

        if (mMapAnnotationList != null) {
            if (!mMapAnnotationList.isEmpty()) {
                mMapAnnotationList.clear();
            }
        } else {
            return;
        }

        if (aMinDistance > 0) {
            this.mMinDistance = aMinDistance;
        }

        if (mPlaceTOList != null && !mPlaceTOList.isEmpty()) {
        } else {
            return;
        }

        ArrayList<Coordinate2D> coordList = new ArrayList<Coordinate2D>();
        int count = mPlaceTOList.size();
        for (int i = 0; i < count; i++) {
            PlaceTO placeTO = mPlaceTOList.get(i);
            // Null places add no coordinate here, so coordList can be shorter than mPlaceTOList.
            if (placeTO != null) {
                Coordinate2D coord = new Coordinate2D(placeTO.getLatitude(), placeTO.getLongitude());
                coordList.add(coord);
            }
        }

        // coordinates are used as they are, without thinning by distance
        ArrayList<Coordinate2D> sparseCoordList = coordList;

        if (sparseCoordList != null && !sparseCoordList.isEmpty()) {
        } else {
            return;
        }

        count = sparseCoordList.size();
        // The loop runs over the coordinate count and pairs coordinate i with place i and row i;
        // three non-null places give annotations with rows 0, 1 and 2.
        for (int i = 0; i < count; i++) {
            Coordinate2D coord = sparseCoordList.get(i);
            PlaceTO placeTO = mPlaceTOList.get(i);
            if (placeTO != null) {
                MapAnnotation annotation = new MapAnnotation(coord, placeTO.getPlaceName(), placeTO.getAddress(), i,
                        (byte) 2);
                mMapAnnotationList.add(annotation);
            }
        }
    }

    /**
     * Overlay i gets annotation i and place i plus the current listener and flag; with no
     * annotations the overlay list is left cleared and empty.
     */
    public void createOverlays() {
        if (mPlaceOverlayList != null) {
            if (!mPlaceOverlayList.isEmpty()) {
                mPlaceOverlayList.clear();
            }
        } else {
            return;
        }

        if (mMapAnnotationList != null && !mMapAnnotationList.isEmpty()) {
        } else {
            return;
        }

        int count = mMapAnnotationList.size();
        for (int i = 0; i < count; i++) {
            MapAnnotation annotation = mMapAnnotationList.get(i);
            PlaceOverlay placeOverlay = new PlaceOverlay(annotation, mPlaceTOList.get(i), mMarkerBitmap, mShadowBitmap);
            if (mOnTapOverlayListener != null) {
                placeOverlay.setOnTapOverlayListener(mOnTapOverlayListener);
            }
            // Set on every overlay, true or false, so each matches this holder's flag at build
            // time.
            placeOverlay.setIsShowPlaceCategoryIcon(mIsShowPlaceCategoryIcon);
            
            mPlaceOverlayList.add(placeOverlay);
        }
    }

    /**
     * Keeps mPlaceTOList, so a later refresh() rebuilds the same markers.
     */
    public void cleanup() {
        if (mMapAnnotationList != null) {
            mMapAnnotationList.clear();
        }
        if (mPlaceOverlayList != null) {
            mPlaceOverlayList.clear();
        }
    }

    /**
     * With no places it returns before anything is cleared, leaving old annotations and overlays
     * in place.
     */
    public void refresh() {
        if (mPlaceTOList != null && !mPlaceTOList.isEmpty()) {
        } else {
            return;
        }

        this.createAnnotationsWithMinDistance(mMinDistance);
        this.createOverlays();
    }

    /**
     * Null or empty input changes nothing. Example: held [A, B] with new [C] gives [C] for mode 0
     * or an unknown mode, [C, A, B] for mode 1 and [A, B, C] for mode 2.
     */
    public void refresh(ArrayList<PlaceTO> placeList, int refreshMode) {
        if (placeList != null && !placeList.isEmpty()) {
        } else {
            return;
        }

        // 0: replace, 1: insert at the front, 2: append
        switch (refreshMode) {
            case 0:
                mPlaceTOList.clear();
                mPlaceTOList.addAll(placeList);
                break;
            case 1:
                mPlaceTOList.addAll(0, placeList);
                break;
            case 2:
                mPlaceTOList.addAll(placeList);
                break;
            default:
                mPlaceTOList.clear();
                mPlaceTOList.addAll(placeList);
                break;
        }
        
        this.refresh();
        
    }

    public Bitmap getMarkerBitmap() {
        return mMarkerBitmap;
    }

    public void setMarkerBitmap(Bitmap mMarkerBitmap) {
        this.mMarkerBitmap = mMarkerBitmap;
    }

    public Bitmap getShadowBitmap() {
        return mShadowBitmap;
    }

    public void setShadowBitmap(Bitmap mShadowBitmap) {
        this.mShadowBitmap = mShadowBitmap;
    }

    /**
     * Returns the held list itself, so edits made through it show up on the next refresh().
     */
    public ArrayList<PlaceTO> getPlaceTOList() {
        return mPlaceTOList;
    }

    /**
     * With null, refresh() returns early and refresh(list, mode) throws NullPointerException.
     */
    public void setPlaceTOList(ArrayList<PlaceTO> mPlaceTOList) {
        this.mPlaceTOList = mPlaceTOList;
    }

    public PlaceOverlay.onTapOverlayListener getOnTapOverlayListener() {
        return mOnTapOverlayListener;
    }

    public void setOnTapOverlayListener(PlaceOverlay.onTapOverlayListener mOnTapOverlayListener) {
        this.mOnTapOverlayListener = mOnTapOverlayListener;
    }

    public float getMinDistance() {
        return mMinDistance;
    }

    public void setMinDistance(float mMinDistance) {
        this.mMinDistance = mMinDistance;
    }

    public ArrayList<MapAnnotation> getMapAnnotationList() {
        return mMapAnnotationList;
    }

    public ArrayList<PlaceOverlay> getPlaceOverlayList() {
        return mPlaceOverlayList;
    }

    public boolean isShowPlaceCategoryIcon() {
        return mIsShowPlaceCategoryIcon;
    }

    public void setIsShowPlaceCategoryIcon(boolean mIsShowPlaceCategoryIcon) {
        this.mIsShowPlaceCategoryIcon = mIsShowPlaceCategoryIcon;
    }

}

/*
 * Turns a list of places into draggable map markers in two stages:
 * createAnnotationsWithMinDistance builds a MapAnnotation for each non-null place, keeping the
 * place's list index as the annotation's row, and createOverlays wraps each annotation in a
 * PlaceDraggableOverlay, looking its place up again by that row. refresh runs both stages in that
 * order, and refresh(list, mode) first merges new places into the held list. Each stage clears its
 * own output list before rebuilding, so getMapAnnotationList and getPlaceOverlayList show the last
 * run. The marker and shadow bitmaps go to every overlay built, along with whichever of the three
 * listeners are set.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;

import java.util.ArrayList;

public class PlaceMapDraggableOverlays {

    private static final String TAG = "com.foobar.map.PlaceMapDraggableOverlays";
    /**
     * Starting value for mMinDistance, in meters.
     */
    private static final int kMDGPlace_SparseCoordinateArray_Default_Minimum_Distance_in_meter = 50;

    private Bitmap mMarkerBitmap;
    private Bitmap mShadowBitmap;
    private ArrayList<PlaceTO> mPlaceTOList = new ArrayList<PlaceTO>();
    /**
     * Kept across refreshes: refresh() passes it back into createAnnotationsWithMinDistance, where
     * only a positive argument replaces it.
     */
    private float mMinDistance = kMDGPlace_SparseCoordinateArray_Default_Minimum_Distance_in_meter;
    private ArrayList<MapAnnotation> mMapAnnotationList = new ArrayList<MapAnnotation>();
    private ArrayList<PlaceDraggableOverlay> mPlaceOverlayList = new ArrayList<PlaceDraggableOverlay>();
    
    private PlaceDraggableOverlay.onTapDraggableOverlayListener mOnTapOverlayListener;
    private PlaceDraggableOverlay.onTouchPhaseListener mOnTouchPhaseListener;
    private PlaceDraggableOverlay.onReceiveCoordinateListener mOnReceiveCoordinateListener;

    public PlaceMapDraggableOverlays() {
    }

    /**
     * A Drawable that is not a BitmapDrawable makes the cast throw ClassCastException; a null
     * argument falls back to ImageTOA's bitmap for that role.
     */
    public PlaceMapDraggableOverlays(Drawable defaultMarker, Drawable shadowMarker) {
        if (defaultMarker != null) {
            this.mMarkerBitmap = ((BitmapDrawable) defaultMarker).getBitmap();
        } else {
            this.mMarkerBitmap = ImageTOA.getDefaultDraggableMapMarker();
        }
        
        if (shadowMarker != null) {
            this.mShadowBitmap = ((BitmapDrawable) shadowMarker).getBitmap();
        } else {
            this.mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
        }
    }

    /**
     * The annotation list is cleared before any early return, so an empty place list leaves no
     * annotations. Example: places [A, null, C] give coordinates [a, null, c] and annotations for
     * A with row 0 and C with row 2.
     */
    public void createAnnotationsWithMinDistance(float aMinDistance) {

        if (mMapAnnotationList != null) {
            if (!mMapAnnotationList.isEmpty()) {
                mMapAnnotationList.clear();
            }
        } else {
            return;
        }

        // Zero or negative keeps the stored distance, so setMinDistance(0) followed by refresh()
        // leaves mMinDistance at 0.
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
            if (placeTO != null) {
                Coordinate2D coord = new Coordinate2D(placeTO.getLatitude(), placeTO.getLongitude());
                coordList.add(coord);
            } else {
                // The null placeholder keeps coordList index-aligned with mPlaceTOList, which the
                // second loop relies on when it reads both lists with the same i.
                coordList.add(null);
            }
        }

        // coordinates are used as they are, without thinning by distance
        ArrayList<Coordinate2D> sparseCoordList = coordList;

        if (sparseCoordList != null && !sparseCoordList.isEmpty()) {
        } else {
            return;
        }

        count = sparseCoordList.size();
        for (int i = 0; i < count; i++) {
            Coordinate2D coord = sparseCoordList.get(i);
            PlaceTO placeTO = mPlaceTOList.get(i);
            if (placeTO != null) {
                // The last argument is 1 here and 2 in PlaceMapOverlays.
                MapAnnotation annotation = new MapAnnotation(coord, placeTO.getPlaceName(), placeTO.getAddress(), i,
                        (byte) 1);
                mMapAnnotationList.add(annotation);
            }
        }
    }

    /**
     * Run createAnnotationsWithMinDistance first: with no annotations the overlay list is left
     * cleared and empty.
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
            // Overlay i is built from annotation i and the place at the annotation's row. Listeners
            // are handed to each overlay here only, so a listener set later reaches overlays only
            // after the next createOverlays or refresh.
            PlaceDraggableOverlay placeDraggableOverlay = new PlaceDraggableOverlay(annotation,
                    mPlaceTOList.get(annotation.getRow()), mMarkerBitmap, mShadowBitmap);
            if (mOnTapOverlayListener != null) {
                placeDraggableOverlay.setOnTapDraggableOverlayListener(mOnTapOverlayListener);
            }
            if (mOnTouchPhaseListener != null) {
                placeDraggableOverlay.setOnTouchPhaseListener(mOnTouchPhaseListener);
            }
            
            if (mOnReceiveCoordinateListener != null) {
                placeDraggableOverlay.setOnReceiveCoordinateListener(mOnReceiveCoordinateListener);
            }
            mPlaceOverlayList.add(placeDraggableOverlay);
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
     * With no places it returns before either stage clears anything, so the old annotations and
     * overlays stay as they were.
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
     * or any unknown mode, [C, A, B] for mode 1 and [A, B, C] for mode 2; then both stages
     * rebuild.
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
     * Replaces the list object; with null, refresh() and createAnnotationsWithMinDistance return
     * early and refresh(list, mode) throws NullPointerException on clear or addAll.
     */
    public void setPlaceTOList(ArrayList<PlaceTO> mPlaceTOList) {
        this.mPlaceTOList = mPlaceTOList;
    }

    public float getMinDistance() {
        return mMinDistance;
    }

    public void setMinDistance(float mMinDistance) {
        this.mMinDistance = mMinDistance;
    }

    /**
     * The held list itself; it is cleared and refilled by each createAnnotationsWithMinDistance
     * call.
     */
    public ArrayList<MapAnnotation> getMapAnnotationList() {
        return mMapAnnotationList;
    }

    /**
     * The held list itself; it is cleared and refilled by each createOverlays call.
     */
    public ArrayList<PlaceDraggableOverlay> getPlaceOverlayList() {
        return mPlaceOverlayList;
    }

    public PlaceDraggableOverlay.onTapDraggableOverlayListener getOnTapOverlayListener() {
        return mOnTapOverlayListener;
    }

    public void setOnTapOverlayListener(PlaceDraggableOverlay.onTapDraggableOverlayListener mOnTapOverlayListener) {
        this.mOnTapOverlayListener = mOnTapOverlayListener;
    }

    public PlaceDraggableOverlay.onTouchPhaseListener getOnTouchPhaseListener() {
        return mOnTouchPhaseListener;
    }

    public void setOnTouchPhaseListener(PlaceDraggableOverlay.onTouchPhaseListener mOnTouchPhaseListener) {
        this.mOnTouchPhaseListener = mOnTouchPhaseListener;
    }

    public PlaceDraggableOverlay.onReceiveCoordinateListener getOnReceiveCoordinateListener() {
        return mOnReceiveCoordinateListener;
    }

    public void setOnReceiveCoordinateListener(
            PlaceDraggableOverlay.onReceiveCoordinateListener mOnReceiveCoordinateListener) {
        this.mOnReceiveCoordinateListener = mOnReceiveCoordinateListener;
    }


}

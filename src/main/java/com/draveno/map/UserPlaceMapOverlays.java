/*
 * Turns a list of user places into map annotations and then into tappable marker overlays. Callers
 * feed places through refresh(list, mode), which merges them into mPlaceCTOList and rebuilds both
 * derived lists. createAnnotationsWithMinDistance thins the place coordinates through
 * MapUtils.getSparseCoordinateList, and createOverlays wraps each annotation in a UserPlaceOverlay
 * that shares this object's marker and shadow bitmaps and tap listener. Annotations store a row
 * index into mPlaceCTOList, so overlays must be built from annotations made against the same,
 * unchanged place list.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draveno.cto.PlaceCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;
import com.draveno.util.StringUtils;

import java.util.ArrayList;

public class UserPlaceMapOverlays
{
    private final static String TAG = "com.foobar.map.UserPlaceMapOverlays";
    /**
     * Starting spacing handed to the sparse-coordinate filter until a positive distance is
     * supplied.
     */
    private final static int kMDGUserPlace_SparseCoordinateArray_Default_Minimum_Distance_in_meter = 50;

    private Bitmap mMarkerBitmap;
    private Bitmap mShadowBitmap;

    /**
     * getPlaceCTOList returns this live list, and setPlaceCTOList swaps in the caller's own list
     * object, so edits made through either show up at the next refresh.
     */
    private ArrayList<PlaceCTO> mPlaceCTOList = new ArrayList<PlaceCTO>();

    private ArrayList<MapAnnotation> mMapAnnotationList = new ArrayList<MapAnnotation>();
    private ArrayList<UserPlaceOverlay> mUserPlaceOverlayList = new ArrayList<UserPlaceOverlay>();

    private float mMinDistance = kMDGUserPlace_SparseCoordinateArray_Default_Minimum_Distance_in_meter;

    /**
     * Handed to each overlay only when it is created, so a listener set later reaches only
     * overlays built by the next createOverlays call.
     */
    private UserPlaceOverlay.onTapOverlayListener mOnTapOverlayListener;

    /**
     * Leaves both bitmaps null, and each UserPlaceOverlay then falls back to the ImageTOA default
     * marker and shadow.
     */
    public UserPlaceMapOverlays()
    {
    }

    /**
     * A non-null drawable must be a BitmapDrawable, since its bitmap is taken by cast; a null one
     * is replaced by the ImageTOA default.
     */
    public UserPlaceMapOverlays(Drawable defaultMarker, Drawable shadowMarker)
    {
        if (defaultMarker != null)
            mMarkerBitmap = ((BitmapDrawable)defaultMarker).getBitmap();
        else
            mMarkerBitmap = ImageTOA.getDefaultMapMarker();

        if (shadowMarker != null)
            mShadowBitmap = ((BitmapDrawable)shadowMarker).getBitmap();
        else
            mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
    }

    /**
     * Clears the old annotations before anything else, so an empty place list leaves none;
     * mUserPlaceOverlayList is not touched here. A distance of zero or less keeps the current
     * mMinDistance, so passing 0 after 120 still thins at 120.
     */
    public void createAnnotationsWithMinDistance(float aMinDistance)
    {
        if (mMapAnnotationList != null)
        {
            if (mMapAnnotationList.isEmpty() == false)
                mMapAnnotationList.clear();

            if (aMinDistance > 0)
                mMinDistance = aMinDistance;
        }
        else
            return;

        if ((mPlaceCTOList == null) || (mPlaceCTOList.isEmpty() == true))
            return;

        //------------------------------
        //- create a coordinate list
        //------------------------------
        ArrayList<Coordinate2D> coordList = new ArrayList<Coordinate2D>();
        // The row in mPlaceCTOList of each coordinate, since skipped places give none.
        ArrayList<Integer> rowList = new ArrayList<Integer>();

        int count = mPlaceCTOList.size();

        // Places with no PlaceCTO or no PlaceTO are skipped, so coordList can be shorter than
        // mPlaceCTOList.
        for (int i = 0; i < count; i++)
        {
            PlaceCTO placeCTO = mPlaceCTOList.get(i);

            if (placeCTO == null)
                continue;

            PlaceTO placeTO = placeCTO.getPlaceTO();

            if (placeTO == null)
                continue;

            Coordinate2D coord = new Coordinate2D(placeTO.getLatitude(), placeTO.getLongitude());

            coordList.add(coord);
            rowList.add(i);
        }

        //==================================
        //= get sparse coordinate array
        //==================================
        ArrayList<Coordinate2D> sparseCoordList = MapUtils.getSparseCoordinateList(coordList, mMinDistance, 0, 0);

        //--------------------------------
        //- paranoia code
        //--------------------------------
        if ((sparseCoordList == null) || (sparseCoordList.isEmpty() == true))
            return;

        //===================================
        //= create place item annotations
        //===================================
        count = sparseCoordList.size();

        for (int i = 0; i < count; i++)
        {
            Coordinate2D coord = sparseCoordList.get(i);

            MapAnnotation annotation = null;
            int row = rowList.get(i);
            PlaceCTO placeCTO = mPlaceCTOList.get(row);
            PlaceTO placeTO = placeCTO.getPlaceTO();

            if (placeTO == null)
                continue;

            // The user's own name for the place wins; a null or empty one falls back to the
            // PlaceTO name, and the address is passed along either way.
            if (StringUtils.isNullOrEmpty(placeCTO.getPlaceNameByUser()) == false)
                annotation = new MapAnnotation(coord, placeCTO.getPlaceNameByUser(), placeTO.getAddress(), row, (byte) 2);
            else
                annotation = new MapAnnotation(coord, placeTO.getPlaceName(), placeTO.getAddress(), row, (byte) 2);

            mMapAnnotationList.add(annotation);
        }
    }

    /**
     * Needs createAnnotationsWithMinDistance to have run first; with no annotations the overlay
     * list is just emptied. Each overlay's PlaceCTO is looked up by its annotation's row, which
     * must still index the same place in mPlaceCTOList.
     */
    public void createOverlays()
    {
        if (mUserPlaceOverlayList == null)
            return;

        if (mUserPlaceOverlayList.isEmpty() == false)
            mUserPlaceOverlayList.clear();

        if ((mMapAnnotationList == null) || (mMapAnnotationList.isEmpty() == true))
            return;

        int count = mMapAnnotationList.size();

        for (int i = 0; i < count; i++)
        {
            MapAnnotation annotation = mMapAnnotationList.get(i);

            UserPlaceOverlay overlay = new UserPlaceOverlay(annotation, mPlaceCTOList.get(annotation.getRow()), mMarkerBitmap, mShadowBitmap);

            if (mOnTapOverlayListener != null)
                overlay.setOnTapOverlayListener(mOnTapOverlayListener);

            mUserPlaceOverlayList.add(overlay);
        }
    }

    /**
     * Empties only the derived lists; places, bitmaps and distance stay, so refresh() can rebuild
     * everything.
     */
    public void cleanup()
    {
        if (mMapAnnotationList != null)
            mMapAnnotationList.clear();

        if (mUserPlaceOverlayList != null)
            mUserPlaceOverlayList.clear();
    }

    /**
     * With no places it returns early, leaving the previous annotations and overlays as they were.
     */
    public void refresh()
    {
        if ((mPlaceCTOList == null) || (mPlaceCTOList.isEmpty() == true))
            return;

        createAnnotationsWithMinDistance(mMinDistance);
        createOverlays();
    }

    /**
     * Mode 0 and any unknown mode replace the list, 1 inserts before and 2 after: existing [A,B]
     * with [C] gives [C], [C,A,B] and [A,B,C]. A null or empty placeList changes nothing and skips
     * the rebuild.
     */
    public void refresh(ArrayList<PlaceCTO> placeList, int refreshMode)
    {
        if ((placeList == null) || (placeList.isEmpty() == true))
            return;

        switch (refreshMode)
        {
        case 0: // fresh load
            mPlaceCTOList.clear();
            mPlaceCTOList.addAll(placeList);
            break;

        case 1: // prepend
            mPlaceCTOList.addAll(0, placeList);
            break;

        case 2: // append
            mPlaceCTOList.addAll(placeList);
            break;

        default: // same as fresh load
            mPlaceCTOList.clear();
            mPlaceCTOList.addAll(placeList);
            break;
        }

        refresh();
    }

    public Bitmap getMarkerBitmap()
    {
        return mMarkerBitmap;
    }

    public void setMarkerBitmap(Bitmap aMarkerBitmap)
    {
        this.mMarkerBitmap = aMarkerBitmap;
    }

    public Bitmap getShadowBitmap()
    {
        return mShadowBitmap;
    }

    public void setShadowBitmap(Bitmap aShadowBitmap)
    {
        this.mShadowBitmap = aShadowBitmap;
    }

    public ArrayList<PlaceCTO> getPlaceCTOList()
    {
        return mPlaceCTOList;
    }

    public void setPlaceCTOList(ArrayList<PlaceCTO> aPlaceCTOList)
    {
        this.mPlaceCTOList = aPlaceCTOList;
    }

    public UserPlaceOverlay.onTapOverlayListener getOnTapOverlayListener()
    {
        return mOnTapOverlayListener;
    }

    public void setOnTapOverlayListener(UserPlaceOverlay.onTapOverlayListener aOnTapOverlayListener)
    {
        this.mOnTapOverlayListener = aOnTapOverlayListener;
    }

    public float getMinDistance()
    {
        return mMinDistance;
    }

    /**
     * Takes effect at the next refresh; unlike createAnnotationsWithMinDistance, zero or negative
     * values are stored as given.
     */
    public void setMinDistance(float aMinDistance)
    {
        this.mMinDistance = aMinDistance;
    }

    public ArrayList<MapAnnotation> getMapAnnotationList()
    {
        return mMapAnnotationList;
    }

    public ArrayList<UserPlaceOverlay> getUserPlaceOverlayList()
    {
        return mUserPlaceOverlayList;
    }
}

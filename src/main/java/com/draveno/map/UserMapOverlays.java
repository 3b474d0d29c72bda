/*
 * Keeps a list of checked-in users and turns it into map overlays in two steps. First,
 * createAnnotationsWithMinDistance thins the users' place coordinates by a minimum distance and
 * makes a MapAnnotation for each kept point, recording that user's row in mUserCTOList. Then
 * createOverlays builds one UserOverlay per annotation, finding the user again by that row. The
 * two steps must run in that order with the user list unchanged between them, which refresh()
 * does. refresh(list, mode) merges new users into the list before rebuilding, and the annotation
 * and overlay lists are cleared and refilled in place.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draveno.cto.UserCTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class UserMapOverlays {
	private static final String TAG = "com.foobar.map.UserMapOverlays";
	
	/**
	 * Starting value of mMinDistance, the thinning distance handed to
	 * MapUtils.getSparseCoordinateList.
	 */
	private static final int kMDGUser_SparseCoordinateArray_Default_Minimum_Distance_in_meter = 50; // about 50 meter
	
	/**
	 * List of checked in users.
	 */
	private ArrayList<UserCTO> mUserCTOList = new ArrayList<UserCTO>();
	
	/**
	 * List of MapAnnotataion for checked in users.
	 */
	private ArrayList<MapAnnotation> mMapAnnotationList = new ArrayList<MapAnnotation>();
	
	/**
	 * List of overlays for checked in users.
	 */
	private ArrayList<UserOverlay> mUserOverlayList = new ArrayList<UserOverlay>();
	
	private Bitmap mMarkerBitmap;
	private Bitmap mShadowBitmap;
	
	private UserOverlay.onTapOverlayListener mOnTapOverlayListener;
	/**
	 * Kept across rebuilds: createAnnotationsWithMinDistance only overwrites it with a positive
	 * argument, while setMinDistance accepts any value.
	 */
	private float mMinDistance = kMDGUser_SparseCoordinateArray_Default_Minimum_Distance_in_meter;
	
	
	/**
	 * Constructor
	 */
	public UserMapOverlays() {
	}
	
	/**
	 * Non-null drawables must be BitmapDrawable instances or the cast throws ClassCastException;
	 * null ones fall back to the ImageTOA defaults. The no-argument constructor leaves both
	 * bitmaps null, and each UserOverlay then picks the same defaults itself.
	 */
	public UserMapOverlays(Drawable defaultMarker, Drawable shadowMarker) {
		if (defaultMarker != null) {
			mMarkerBitmap = ((BitmapDrawable)defaultMarker).getBitmap();
		} else {
			mMarkerBitmap = ImageTOA.getDefaultMapMarker();
		}
		
		if (shadowMarker != null) {
			mShadowBitmap = ((BitmapDrawable)shadowMarker).getBitmap();
		} else {
			mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
		}		
	}
	
	
	public void createAnnotationsWithMinDistance(float aMinDistance) {
		if (mMapAnnotationList == null) {
			return;
		}
		
		if (!mMapAnnotationList.isEmpty()) {
			mMapAnnotationList.clear();
		}
		
		// A zero or negative argument keeps the previous distance, which lets refresh() pass
		// mMinDistance back in; for example, calling with 0 after construction still thins at 50.
		if (aMinDistance > 0) {
			mMinDistance = aMinDistance;
		}
		
		if ((mUserCTOList == null) || mUserCTOList.isEmpty()) {
			return;
		}
		
		ArrayList<Coordinate2D> coordList = new ArrayList<Coordinate2D>();
		// The row in mUserCTOList of each coordinate, since users without a place give none.
		ArrayList<Integer> rowList = new ArrayList<Integer>();
		
		int i, count = mUserCTOList.size();
		UserCTO userCTO;
		PlaceTO placeTO;
		Coordinate2D coord;
		
		// Null users and users without a place are skipped, so coordList can be shorter than
		// mUserCTOList; rowList keeps each coordinate tied to its row.
		for (i=0; i<count; i++) {
			userCTO = mUserCTOList.get(i);
			
			if (userCTO == null) {
				continue;
			}
			
			placeTO = userCTO.getPlaceTO();
			
			if (placeTO == null) {
				continue;
			}
			
			coord = new Coordinate2D(placeTO.getLatitude(), placeTO.getLongitude());
			coordList.add(coord);
			rowList.add(i);
		}
		
      	// Get sparse coordinate list.
		ArrayList<Coordinate2D> sparseCoordList 
			= MapUtils.getSparseCoordinateList(coordList, mMinDistance, 0.0, 0);
      	
      	if ((sparseCoordList == null) || sparseCoordList.isEmpty()) {
      		return;
      	}
      	
      	UserTO userTO;
      	MapAnnotation annotation;
      	
      	count = sparseCoordList.size();
      	
      	// Position i in the sparse list belongs to the user at rowList.get(i) in mUserCTOList. The
      	// annotation stores that row so createOverlays can find that user again.
      	for (i=0; i<count; i++) {
      		coord = sparseCoordList.get(i);
      		int row = rowList.get(i);
      		userCTO = mUserCTOList.get(row);
      		placeTO = userCTO.getPlaceTO();
      		userTO = userCTO.getUserTO();
      		
      		// A user with no UserTO gets no annotation and therefore no overlay, since
      		// createOverlays works only from the annotation list.
      		if (userTO != null) {
      			//
      			// index matters here, we use index to get the UserCTO Object from mUserCTOList in createOverLays method. 
      			//
      			annotation = new MapAnnotation(coord, userTO.getUserName(), userTO.getBio(), row, (byte) 2);
      			mMapAnnotationList.add(annotation);
      		}
      	}
	}
	
	/**
	 * Builds one UserOverlay per annotation and pairs it with the user at its row of mUserCTOList.
	 * The tap listener is attached only if it was set before this call.
	 */
	public void createOverlays() {
		if (mUserOverlayList == null) {
			return;
		}
		
		if (!mUserOverlayList.isEmpty()) {
			mUserOverlayList.clear();
		}
		
		if ((mMapAnnotationList == null) || (mMapAnnotationList.isEmpty())) {
			return;
		}

		int i, count = mMapAnnotationList.size();
		MapAnnotation annotation;
		UserOverlay userOverlay;
		
		for (i=0; i<count; i++) {
			annotation = mMapAnnotationList.get(i);
			
			// getRow() indexes mUserCTOList directly, so the list must not be reordered or
			// shortened between building the annotations and this call. Otherwise the overlay gets
			// the wrong user, or get throws IndexOutOfBoundsException.
			userOverlay = new UserOverlay(annotation, mUserCTOList.get(annotation.getRow()), mMarkerBitmap, mShadowBitmap);
			if (mOnTapOverlayListener != null) {
				userOverlay.setOnTapOverlayListener(mOnTapOverlayListener);
			}
			
			mUserOverlayList.add(userOverlay);
		}
	}
	
	
	/**
	 * Leaves mUserCTOList and mMinDistance untouched, so a later refresh() rebuilds the same
	 * overlays.
	 */
	public void cleanup() {
		
		if (mMapAnnotationList != null) {
			mMapAnnotationList.clear();
		}
		
		if (mUserOverlayList != null) {
			mUserOverlayList.clear();
		}
	}
	
	public void refresh() {
		// With no users, the earlier annotations and overlays are kept rather than cleared.
		if ((mUserCTOList == null) || mUserCTOList.isEmpty()) {
			return;
		}
		
		createAnnotationsWithMinDistance(mMinDistance);
		createOverlays();
	}
	
	
	public void refresh(ArrayList<UserCTO> userList, int refreshMode) {
		if ((userList == null) || (userList.isEmpty())) {
			return;
		}
		
		// Mode 0 replaces the list, 1 prepends, 2 appends, and any other value replaces. For
		// example, [A,B] with mode 1 and [C] gives [C,A,B]; that shifts every stored row, so
		// everything is rebuilt through refresh().
		switch (refreshMode) {
		case 0:
			mUserCTOList.clear();
			mUserCTOList.addAll(userList);
			break;
			
		case 1:
			mUserCTOList.addAll(0, userList);
			break;
			
		case 2:
			mUserCTOList.addAll(userList);
			break;
			
		default:
			mUserCTOList.clear();
			mUserCTOList.addAll(userList);
		}
		
		refresh();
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

	public ArrayList<UserCTO> getUserCTOList() {
		return mUserCTOList;
	}

	/**
	 * The list is held by reference, so changes made outside show up on the next rebuild; a null
	 * list makes refresh() return without change.
	 */
	public void setUserCTOList(ArrayList<UserCTO> mUserCTOList) {
		this.mUserCTOList = mUserCTOList;
	}

	public UserOverlay.onTapOverlayListener getOnTapOverlayListener() {
		return mOnTapOverlayListener;
	}


	public void setOnTapOverlayListener(UserOverlay.onTapOverlayListener mOnTapOverlayListener) {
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

	public ArrayList<UserOverlay> getUserOverlayList() {
		return mUserOverlayList;
	}
}

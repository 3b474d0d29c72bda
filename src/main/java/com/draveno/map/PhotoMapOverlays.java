package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.util.DateUtils;
import com.draveno.wao.WAOUtils;

import java.util.ArrayList;

/**
 * 
 * A Class for manages photo map overlays
 * 
 */

public class PhotoMapOverlays {
	private static final	String				TAG									= "com.foobar.map.PhotoMapOverlays";
	/**
	 * Default spacing in metres, passed to MapUtils when the coordinates are thinned. Only a
	 * positive argument to createAnnotationsWithMinDistance or a call to setMinDistance replaces
	 * it.
	 */
	private static final	int					kMDGPhoto_SparseCoordinateArray_Default_Minimum_Distance_in_meter	= 200;

	private					ArrayList<StreamCTO> mStreamCTOList						= new ArrayList<StreamCTO>();
	private					ArrayList<MapAnnotation> mMapAnnotationList				= new ArrayList<MapAnnotation>();
	private					ArrayList<PhotoOverlay> mPhotoOverlayList				= new ArrayList<PhotoOverlay>();

	private					Bitmap				mMarkerBitmap;
	private 				Bitmap				mShadowBitmap;	
	private					PhotoOverlay.onTapOverlayListener mOnTapOverlayListener;
	private					PhotoOverlay.onTapPhotoListener	mOnTapPhotoListener;
	private 				float				mMinDistance						= kMDGPhoto_SparseCoordinateArray_Default_Minimum_Distance_in_meter;

	/**
	 * Constructor
	 */
	public PhotoMapOverlays() {

	}

	/**
	 * Constructor with default marker and shadow drawable
	 * 
	 * @param aMarkerDrawable
	 * @param aShadowDrawable
	 */
	public PhotoMapOverlays(Drawable aMarkerDrawable, Drawable aShadowDrawable) {
		// Both drawables must be BitmapDrawable instances, or the cast throws. A null marker falls
		// back to the default map marker. A null shadow stays null here, and PhotoOverlay then
		// substitutes its own default shadow.
		if (aMarkerDrawable != null) {
			mMarkerBitmap = ((BitmapDrawable) aMarkerDrawable).getBitmap();
		} else {
			mMarkerBitmap = ImageTOA.getDefaultMapMarker();
		}
		if (aShadowDrawable != null) {
			mShadowBitmap = ((BitmapDrawable) aShadowDrawable).getBitmap();
		}
	}

	/**
	 * Create annotations
	 * 
	 * @param aMinDistance
	 */
	public void createAnnotationsWithMinDistance(float aMinDistance) {
		// Rebuilds mMapAnnotationList from mStreamCTOList. The old annotations are cleared even
		// when the stream list turns out to be empty. A distance of zero or below keeps the stored
		// mMinDistance.
		if (mMapAnnotationList == null)
			return;

		if (!mMapAnnotationList.isEmpty()) {
			mMapAnnotationList.clear();
		}

		if (aMinDistance > 0)
			mMinDistance = aMinDistance;

		if (mStreamCTOList == null || mStreamCTOList.isEmpty())
			return;

		// Null stream items and items without a place add no coordinate.
		ArrayList<Coordinate2D> coordList = new ArrayList<Coordinate2D>();
		// The row in mStreamCTOList of each coordinate, since items without a place give none.
		ArrayList<Integer> rowList = new ArrayList<Integer>();
		int count = mStreamCTOList.size();
		for (int i = 0; i < count; i++) {
			StreamCTO aCTOStream = mStreamCTOList.get(i);
			if (aCTOStream != null) {
				PlaceTO aPlaceTO = aCTOStream.getPlaceTO();
				if (aPlaceTO != null) {
					Coordinate2D coord = new Coordinate2D(aPlaceTO.getLatitude(), aPlaceTO.getLongitude());
					coordList.add(coord);
					rowList.add(i);
				}
			}
		}

		ArrayList<Coordinate2D> sparseCoordList = MapUtils.getSparseCoordinateList(coordList, mMinDistance, 0.0,
				0);
		if (sparseCoordList == null || sparseCoordList.isEmpty())
			return;

		// Annotation j pairs the j-th returned coordinate with the stream item it came from and
		// stores that item's row as its index.
		count = sparseCoordList.size();
		for (int j = 0; j < count; j++) {
			Coordinate2D coord = sparseCoordList.get(j);
			int row = rowList.get(j);
			StreamCTO aCTOStream = mStreamCTOList.get(row);
			PlaceTO aPlaceTO = aCTOStream.getPlaceTO();
			// Every item that has a place must also carry a user, since getUserName is called for
			// every annotation built.
			UserTO aUserTO = aCTOStream.getUserTO();
			if (aPlaceTO != null) {
				MapAnnotation annotation = null;
				byte streamTypeId = aCTOStream.getStreamTypeId();
				// Status items get an annotation of type (byte) 2 with the item text, whatever
				// their format id. Of the other types only 21 gets one, showing the address and
				// the relative creation date. Any other type produces no annotation.
				if (WAOUtils.isStatus(streamTypeId)) {
					short formatId = ((UserStatusCTO) aCTOStream).getStreamFormatId();
					switch (formatId) {
					case 1:
						annotation = new MapAnnotation(coord, aUserTO.getUserName(), aCTOStream.getText(), row,
								(byte) 2);
						break;
					case 11:
						annotation = new MapAnnotation(coord, aUserTO.getUserName(), aCTOStream.getText(), row,
								(byte) 2);
						break;
					default:
						annotation = new MapAnnotation(coord, aUserTO.getUserName(), aCTOStream.getText(), row,
								(byte) 2);
						break;
					}
				} else {
					switch (streamTypeId) {
					case 21:
						annotation = new MapAnnotation(coord, aUserTO.getUserName(), String.format("@ %s - %s",
								aPlaceTO.getAddress(), DateUtils.getRelativeDate(aCTOStream.getCreatedAt())), row,
								(byte) 2);
						break;
					}
				}
				if (annotation != null) {
					mMapAnnotationList.add(annotation);
				}
			}
		}
	}

	/**
	 * Create overlays
	 */
	public void createOverlays() {
		// Must run after createAnnotationsWithMinDistance. One overlay is built per annotation and
		// paired with the stream item at the annotation's row, and its position is set to that row.
		// Listeners are handed over at creation, so a listener set later reaches only overlays
		// built afterwards.
		if (mPhotoOverlayList == null)
			return;

		if (!mPhotoOverlayList.isEmpty()) {
			mPhotoOverlayList.clear();
		}

		if (mMapAnnotationList == null || mMapAnnotationList.isEmpty())
			return;

		int count = mMapAnnotationList.size();
		for (int i = 0; i < count; i++) {
			MapAnnotation annotation = mMapAnnotationList.get(i);
			PhotoOverlay photoOverlay = new PhotoOverlay(annotation, mStreamCTOList.get(annotation.getRow()), mMarkerBitmap,
					mShadowBitmap);
			photoOverlay.setPosition(annotation.getRow());
			if (mOnTapOverlayListener != null) {
				photoOverlay.setOnTapOverlayListener(mOnTapOverlayListener);
			}

			if (mOnTapPhotoListener != null) {
				photoOverlay.setOnTapPhotoListener(mOnTapPhotoListener);
			}

			mPhotoOverlayList.add(photoOverlay);
		}
	}

	/**
	 * Cleanup objects
	 */
	public void cleanup() {
		// Keeps the stream list, so refresh() can rebuild what this clears.
		if (mMapAnnotationList != null) {
			mMapAnnotationList.clear();
		}
		if (mPhotoOverlayList != null) {
			mPhotoOverlayList.clear();
		}
	}

	/**
	 * Refresh with current min distance
	 */
	public void refresh() {
		// With no stream items this returns without clearing, so earlier annotations and overlays
		// stay in place.
		if (mStreamCTOList == null || mStreamCTOList.isEmpty())
			return;

		createAnnotationsWithMinDistance(mMinDistance);
		createOverlays();
	}

	/**
	 * Refresh with stream list
	 * 
	 * @param aStreamCTOList
	 * @param refreshType
	 */
	public void refresh(ArrayList<StreamCTO> aStreamCTOList, int refreshType) {
		// A null or empty update leaves the stream list and the overlays unchanged. Type 1
		// prepends, type 2 appends, and 0 or any other value replaces the whole list. Every case
		// then rebuilds annotations and overlays.
		if (aStreamCTOList == null || aStreamCTOList.isEmpty())
		    return;

		switch (refreshType) {
		case 0:
		    // clear all
		    mStreamCTOList.clear();
		    mStreamCTOList.addAll(aStreamCTOList);
		    break;
		case 1:
		    // add update to top
		    mStreamCTOList.addAll(0, aStreamCTOList);
		    break;
		case 2:
		    // add update to bottom
		    mStreamCTOList.addAll(aStreamCTOList);
		    break;
		default:
		    // replace all
		    mStreamCTOList.clear();
		    mStreamCTOList.addAll(aStreamCTOList);
		    break;
		}
		refresh();
	}

	/**
	 * @return the mMarkerBitmap
	 */
	public Bitmap getMarkerBitmap() {
		return mMarkerBitmap;
	}

	/**
	 * @param mMarkerBitmap
	 *            the mMarkerBitmap to set
	 */
	public void setMarkerBitmap(Bitmap mMarkerBitmap) {
		this.mMarkerBitmap = mMarkerBitmap;
	}

	/**
	 * @return the mShadowBitmap
	 */
	public Bitmap getShadowBitmap() {
		return mShadowBitmap;
	}

	/**
	 * @param mShadowBitmap
	 *            the mShadowBitmap to set
	 */
	public void setShadowBitmap(Bitmap mShadowBitmap) {
		this.mShadowBitmap = mShadowBitmap;
	}

	/**
	 * @return the mStreamCTOList
	 */
	public ArrayList<StreamCTO> getStreamCTOList() {
		return mStreamCTOList;
	}

	/**
	 * @param mStreamCTOList
	 *            the mStreamCTOList to set
	 */
	public void setStreamCTOList(ArrayList<StreamCTO> mStreamCTOList) {
		// The list is stored, not copied, and refresh(list, type) later adds to it or clears it in
		// place.
		this.mStreamCTOList = mStreamCTOList;
	}

	/**
	 * @return the mOnTapOverlayListener
	 */
	public PhotoOverlay.onTapOverlayListener getOnTapOverlayListener() {
		return mOnTapOverlayListener;
	}

	/**
	 * @param mOnTapOverlayListener
	 *            the mOnTapOverlayListener to set
	 */
	public void setOnTapOverlayListener(PhotoOverlay.onTapOverlayListener mOnTapOverlayListener) {
		this.mOnTapOverlayListener = mOnTapOverlayListener;
	}

	/**
	 * @return the mMinDistance
	 */
	public float getMinDistance() {
		return mMinDistance;
	}

	/**
	 * @param mMinDistance
	 *            the mMinDistance to set
	 */
	public void setMinDistance(float mMinDistance) {
		// Unlike createAnnotationsWithMinDistance, this accepts any value. A value of zero or
		// below is kept by the next refresh and reaches MapUtils as it is.
		this.mMinDistance = mMinDistance;
	}

	/**
	 * @return the mMapAnnotationList
	 */
	public ArrayList<MapAnnotation> getMapAnnotationList() {
		// Live list that each refresh clears and refills.
		return mMapAnnotationList;
	}

	/**
	 * @return the mPhotoOverlayList
	 */
	public ArrayList<PhotoOverlay> getPhotoOverlayList() {
		return mPhotoOverlayList;
	}

	/**
	 * @return the mOnTapPhotoListener
	 */
	public PhotoOverlay.onTapPhotoListener getOnTapPhotoListener() {
		return mOnTapPhotoListener;
	}

	/**
	 * @param mOnTapPhotoListener
	 *            the mOnTapPhotoListener to set
	 */
	public void setOnTapPhotoListener(PhotoOverlay.onTapPhotoListener mOnTapPhotoListener) {
		this.mOnTapPhotoListener = mOnTapPhotoListener;
	}

}

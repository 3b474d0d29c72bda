/*
 * Turns a list of stream items into map markers in two steps. createAnnotationsWithMinDistance
 * keeps only the streams that have a place, thins their coordinates with
 * MapUtils.getSparseCoordinateList using a minimum distance, and builds a MapAnnotation per kept
 * coordinate that records the stream's row. createOverlays then makes one StreamOverlay per
 * annotation by looking that row up in the stream list. refresh runs both steps in that order, and
 * refresh(list, mode) first merges new streams into the list. The three lists are shared state, so
 * the stream list must not change between the two steps or the stored rows point at other streams.
 */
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

public class StreamMapOverlays {
	private final static String TAG = "com.foobar.map.StreamMapOverlays";
	
	/**
	 * Default spacing for thinning markers, used until a positive distance is passed in.
	 */
	private final static int kMDGStream_SparseCoordinateArray_Default_Minimum_Distance_in_meter = 50;
	
	/**
	 * Annotation rows are indices into this list.
	 */
	private ArrayList<StreamCTO> mStreamCTOList = new ArrayList<StreamCTO>();
	private ArrayList<MapAnnotation> mMapAnnotationList = new ArrayList<MapAnnotation>();
	private ArrayList<StreamOverlay> mStreamOverlayList = new ArrayList<StreamOverlay>();
	
	private Bitmap mMarkerBitmap;
	private Bitmap mShadowBitmap;
	private StreamOverlay.onTapOverlayListener mOnTapOverlayListener; 
	private float mMinDistance = kMDGStream_SparseCoordinateArray_Default_Minimum_Distance_in_meter;

	/**
	 * Leaves both bitmaps null; StreamOverlay then falls back to its own default images.
	 */
	public StreamMapOverlays() {
		
	}
	
	/**
	 * Non-null drawables must be BitmapDrawable instances, since their bitmaps are taken by cast;
	 * a null drawable is replaced by the default marker or shadow.
	 */
	public StreamMapOverlays(Drawable defaultMarker, Drawable shadowMarker) {
		if (defaultMarker != null) {
			mMarkerBitmap = ((BitmapDrawable) defaultMarker).getBitmap();
		}
		else {
			mMarkerBitmap = ImageTOA.getDefaultMapMarker();
		}
		
		if (shadowMarker != null) {
			mShadowBitmap = ((BitmapDrawable) shadowMarker).getBitmap();
		}
		else {
			mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
		}
	} 
	
	/**
	 * Rebuilds mMapAnnotationList from scratch. A positive aMinDistance also becomes the stored
	 * spacing for later refresh() calls; zero or a negative value keeps the current one, for
	 * example the default 50.
	 */
	public void createAnnotationsWithMinDistance(float aMinDistance) {
		if (mMapAnnotationList != null) {

			// Clear the list before populating it.
			if (!mMapAnnotationList.isEmpty()) {
				mMapAnnotationList.clear();
			}
			
			if (aMinDistance > 0) {
				mMinDistance = aMinDistance;
			}
			
			// Check whether the stream list contains any stream object
			if (mStreamCTOList != null && !mStreamCTOList.isEmpty()) {
	
				// Collect the coordinates of the streams' places
				ArrayList<Coordinate2D> coordList = new ArrayList<Coordinate2D>();
				// The row in mStreamCTOList of each coordinate, since streams without a place give none.
				ArrayList<Integer> rowList = new ArrayList<Integer>();
				
				// Null streams and streams without a place are skipped while coordList and rowList
				// grow together; for example rows 0 and 2 with places and row 1 without give
				// rowList [0, 2].
				int count = mStreamCTOList.size();
				for (int i = 0; i < count; i++) {
					StreamCTO streamCTO = mStreamCTOList.get(i);
					if (streamCTO != null) {
						PlaceTO placeTO = streamCTO.getPlaceTO();
						if (placeTO != null) {
							Coordinate2D coord = new Coordinate2D(placeTO.getLatitude(), placeTO.getLongitude());
							coordList.add(coord);
							rowList.add(i);
						}
					}
				}
				
				// Generate a sparse coordinate array 
				ArrayList<Coordinate2D> sparseCoordList = MapUtils.getSparseCoordinateList(coordList, mMinDistance, 0, 0);
				
				// Create annotations for the sparse coordinate array with the
				// corresponding stream information.
				if (sparseCoordList != null && !sparseCoordList.isEmpty()) {
					count = sparseCoordList.size();
					for (int i = 0; i < count; i++) {
						Coordinate2D coord = sparseCoordList.get(i);
						// The i-th sparse coordinate is paired with the row stored at position i
						// of rowList.
						int row = rowList.get(i);
						StreamCTO aCTOStream = mStreamCTOList.get(row);
						PlaceTO placeTO = aCTOStream.getPlaceTO();
						UserTO userTO = aCTOStream.getUserTO();
						if (placeTO != null) {
							byte streamTypeId = aCTOStream.getStreamTypeId();
							MapAnnotation annotation = null;
							// Status streams get the user name and stream text; every branch of
							// the format switch builds the same annotation.
							if (WAOUtils.isStatus(streamTypeId)) {
								short streamFormatId = ((UserStatusCTO)aCTOStream).getStreamFormatId();
								switch (streamFormatId) {
								case 1:
									annotation = new MapAnnotation(coord, userTO.getUserName(), aCTOStream.getText(), row, (byte) 2);
									break;
								case 11:
									annotation = new MapAnnotation(coord, userTO.getUserName(), aCTOStream.getText(), row, (byte) 2);
									break;
								default:
									annotation = new MapAnnotation(coord, userTO.getUserName(), aCTOStream.getText(), row, (byte) 2);
									break;
								}
							}
							else {
								// Among other streams only type 21 gets a marker, with text "@
								// address - relative date"; any other type adds nothing and so
								// never reaches createOverlays.
								switch (streamTypeId) {
								case 21:
									annotation = new MapAnnotation(coord, userTO.getUserName(), String.format("@ %s - %s", placeTO.getAddress(), DateUtils.getRelativeDate(aCTOStream.getCreatedAt())), row, (byte) 2);
									break;
								default:
									break;
								}
							}
							
							if (annotation != null) {
								mMapAnnotationList.add(annotation);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds mStreamOverlayList with one overlay per annotation, so it must follow
	 * createAnnotationsWithMinDistance on the same stream list. The tap listener is copied into
	 * each overlay now; setting it afterwards affects only overlays created later.
	 */
	public void createOverlays() {
		if (mStreamOverlayList != null) {

			// Clear the list before populating it.
			if (!mStreamOverlayList.isEmpty()) {
				mStreamOverlayList.clear();
			}
			
			if (mMapAnnotationList != null && !mMapAnnotationList.isEmpty()) {
				
				int count = mMapAnnotationList.size();
				for (int i = 0; i < count; i++) {
					MapAnnotation annotation = mMapAnnotationList.get(i);
					StreamOverlay streamOverlay = new StreamOverlay(annotation, mStreamCTOList.get(annotation.getRow()), mMarkerBitmap, mShadowBitmap);
					if (mOnTapOverlayListener != null) {
						streamOverlay.setOnTapOverlayListener(mOnTapOverlayListener);
					}
					mStreamOverlayList.add(streamOverlay);
				}
			}
		}
	}
	
	/**
	 * Empties the annotation and overlay lists but keeps the streams, so refresh() can rebuild
	 * them.
	 */
	public void cleanup() {
		// cleanup the lists
		if (mMapAnnotationList != null) {
			mMapAnnotationList.clear();
		}
		
		if (mStreamOverlayList != null) {
			mStreamOverlayList.clear();
		}
	}
	
	/**
	 * Reuses the stored spacing. With an empty stream list it does nothing, so existing
	 * annotations and overlays are left as they were.
	 */
	public void refresh() {
		
		// Check whether the stream list contains any stream object
		if (mStreamCTOList != null && !mStreamCTOList.isEmpty()) {

			createAnnotationsWithMinDistance(mMinDistance);
			createOverlays();
		}
	}
	
	/**
	 * Mode 0 replaces the streams, 1 inserts the new ones at the front, 2 appends them, and any
	 * other value replaces. A null or empty list changes nothing and skips the rebuild. Inserting
	 * at the front shifts every existing row, which is why the annotations and overlays are
	 * rebuilt right after.
	 */
	public void refresh(ArrayList<StreamCTO> aStreamCTOList, int refreshMode) {
		if (aStreamCTOList != null && !aStreamCTOList.isEmpty()) {
			
			switch (refreshMode) {
			case 0:
				// Clear the list before populating it.
				mStreamCTOList.clear();
				mStreamCTOList.addAll(aStreamCTOList);
				break;
			case 1:
				mStreamCTOList.addAll(0, aStreamCTOList);
				break;
			case 2:
				mStreamCTOList.addAll(aStreamCTOList);
				break;
			default:
				// Clear the list before populating it.
				mStreamCTOList.clear();
				mStreamCTOList.addAll(aStreamCTOList);
				break;
			}
			
			refresh();
		}
	}
	
	// Define getter and setter
	public Bitmap getMarkerBitmap() {
		return mMarkerBitmap;
	}

	public void setMarkerBitmap(Bitmap aMarkerBitmap) {
		mMarkerBitmap = aMarkerBitmap;
	}

	public Bitmap getShadowBitmap() {
		return mShadowBitmap;
	}

	public void setShadowBitmap(Bitmap aShadowBitmap) {
		mShadowBitmap = aShadowBitmap;
	}

	public ArrayList<StreamCTO> getStreamCTOList() {
		return mStreamCTOList;
	}

	/**
	 * Stores the caller's list itself, so later refresh(list, mode) calls add into that same list.
	 */
	public void setStreamCTOList(ArrayList<StreamCTO> aStreamCTOList) {
		mStreamCTOList = aStreamCTOList;
	}

	public StreamOverlay.onTapOverlayListener getOnTapOverlayListener() {
		return mOnTapOverlayListener;
	}

	public void setOnTapOverlayListener(StreamOverlay.onTapOverlayListener mOnTapOverlayListener) {
		this.mOnTapOverlayListener = mOnTapOverlayListener;
	}

	public float getMinDistance() {
		return mMinDistance;
	}

	/**
	 * Unlike createAnnotationsWithMinDistance, accepts zero or negative values; they reach
	 * MapUtils.getSparseCoordinateList on the next refresh().
	 */
	public void setMinDistance(float aMinDistance) {
		this.mMinDistance = aMinDistance;
	}

	public ArrayList<MapAnnotation> getMapAnnotationList() {
		return mMapAnnotationList;
	}

	public ArrayList<StreamOverlay> getStreamOverlayList() {
		return mStreamOverlayList;
	}

}

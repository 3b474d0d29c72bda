/*
 * Draws one stream's marker on a Google Maps MapView and reports taps on it. The constructor fills
 * in default marker and shadow bitmaps when none are given. draw projects the annotation's
 * GeoPoint to screen pixels, draws the marker with its bottom centre on that point, and beside it
 * a small image and count chosen by setStreamBitmap from the stream's type and format. onTap uses
 * hitTest, which rebuilds the marker's drawn rectangle in screen pixels, and hands hits to the
 * listener. The side image is loaded lazily on the first draw that can produce one and then kept.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

public class StreamOverlay extends Overlay {
	private final static String TAG = "com.foobar.map.StreamOverlay";
	
	/**
	 * Edge length of the thumbnail made for photo statuses.
	 */
	private final static int STREAM_OVERLAY_PHOTO_SIZE = 90;
	private final static int STREAM_OVERLAY_PHOTO_OFFSET_X = 10;
	private final static int STREAM_OVERLAY_PHOTO_OFFSET_Y = 0;
	
	/**
	 * Text size of the count label; the two offsets below place it relative to the marker's point.
	 */
	private final static int STREAM_OVERLAY_STATISTICS_SIZE = 16;
	private final static int STREAM_OVERLAY_STATISTICS_OFFSET_X = 5;
	private final static int STREAM_OVERLAY_STATISTICS_OFFSET_Y = 7;
	
	private MapAnnotation mMapAnnotataion;
	private StreamCTO mStreamCTO;
	private Bitmap mMakerBitmap;
	private Bitmap mShadowBitmap;
	
	/**
	 * Cached side image; while null, setStreamBitmap tries again on the next draw.
	 */
	private Bitmap mStreamBitmap;
	/**
	 * Count text, drawn only when mStreamBitmap is also present.
	 */
	private String mStreamStatistics;
	
	private onTapOverlayListener mOnTapOverlayListener;
	
	public interface onTapOverlayListener {
		public abstract void onTap(StreamOverlay aStreamOverlay, GeoPoint p, MapView mapView);
    }

	public StreamOverlay(MapAnnotation aMapAnnotataion, StreamCTO aStreamCTO, Bitmap aMakerBitmap, Bitmap aShadowBitmap) {
		mMapAnnotataion = aMapAnnotataion;
		mStreamCTO = aStreamCTO;
		mMakerBitmap = aMakerBitmap;
		mShadowBitmap = aShadowBitmap;
		
		// Assign default images where missing
		if (mMakerBitmap == null) {
			mMakerBitmap = ImageTOA.getDefaultMapMarker();
		}
		
		if (mShadowBitmap == null) {
			mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
		}
	}
	
	/**
	 * Overlay draws each frame in a shadow pass and a normal pass; the marker is drawn in both,
	 * the shadow only in the shadow pass. With a 20 by 34 marker at screen point (100, 200): the
	 * marker's top-left is (90, 166), a 32-pixel-wide image goes to x = 100 - 10 - 32 - 10 = 48
	 * with its top at 166, and the count starts at x = 85 on baseline y = 193.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// Check whether Map Annotation exists and the marker exists
		if (mMapAnnotataion != null && mMapAnnotataion.getCoordinate() != null && mMakerBitmap != null) {
			
			Point screenCoords = new Point();
			GeoPoint coord =  mMapAnnotataion.getGeoPoint(); 
			mapView.getProjection().toPixels(coord, screenCoords);
			
			// Draw the marker
			canvas.drawBitmap(mMakerBitmap, screenCoords.x - mMakerBitmap.getWidth()/2, screenCoords.y - mMakerBitmap.getHeight(), null);
			
			if (shadow && mShadowBitmap != null) {
				// The shadow's left edge sits on the point, so it extends to the right of the
				// marker's centre.
				canvas.drawBitmap(mShadowBitmap, screenCoords.x, screenCoords.y - mShadowBitmap.getHeight(), null);
			}
			
			// Lazy load the stream image
			setStreamBitmap();
			// setStreamBitmap is called on every draw, so an image that was not available yet,
			// such as a photo not yet present in ImageTOA, is picked up on a later frame.
			if (mStreamBitmap != null) {
				canvas.drawBitmap(mStreamBitmap, screenCoords.x - mMakerBitmap.getWidth()/2 - mStreamBitmap.getWidth() - STREAM_OVERLAY_PHOTO_OFFSET_X, screenCoords.y - mMakerBitmap.getHeight() - STREAM_OVERLAY_PHOTO_OFFSET_Y, null);
				
				// Draw the statistics label
				if (mStreamStatistics != null) {
					Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
					paint.setTypeface(typeface); 
					paint.setTextSize(STREAM_OVERLAY_STATISTICS_SIZE);
					canvas.drawText(mStreamStatistics, screenCoords.x - mMakerBitmap.getWidth()/2 - STREAM_OVERLAY_STATISTICS_OFFSET_X, screenCoords.y - STREAM_OVERLAY_STATISTICS_OFFSET_Y, paint);
				}
			}			
		}
	}
	
	/**
	 * Returns true, consuming the tap, only when the marker was hit and a listener is set;
	 * otherwise the base Overlay decides.
	 */
	@Override
	public boolean onTap(GeoPoint aGeoPoint, MapView mapView) {
		boolean returnValue = false; 
		// Test whether the hit takes place within the marker area
		boolean isHit = hitTest(aGeoPoint, mapView);
		if (isHit == true) {
			if (mOnTapOverlayListener != null) {
				mOnTapOverlayListener.onTap(this, aGeoPoint, mapView);
				returnValue = true;
			}
			else {
				returnValue = super.onTap(aGeoPoint, mapView);
			}
		}
		else {
			returnValue = super.onTap(aGeoPoint, mapView);
		}
		return returnValue; 
	}
	
    /**
     * Determines if a tap occurred inside the marker's bounding rectangle.
     * 
     * @param aGeoPoint
     *            The tap location
     * @param mapView
     *            The MapView
     * @return true if the tap was on the marker
     */
	public boolean hitTest(GeoPoint aGeoPoint, MapView mapView) {
		boolean isHit = false;
		
		// Check whether Map Annotation exists and the marker exists
		if (mMapAnnotataion != null && mMapAnnotataion.getCoordinate() != null && mMakerBitmap != null && mapView != null) {
			
			RectF hitTestRecr = new RectF();
			Point screenCoords = new Point();
			mapView.getProjection().toPixels(mMapAnnotataion.getGeoPoint(), screenCoords);
			// Rectangle of the marker as drawn: centred horizontally on the point and ending at it
			// vertically; with the 20 by 34 marker at (100, 200) it spans (90, 166) to (110, 200).
			hitTestRecr.set(-mMakerBitmap.getWidth() / 2, -mMakerBitmap.getHeight(),
					mMakerBitmap.getWidth() / 2, 0);
			hitTestRecr.offset(screenCoords.x, screenCoords.y);
			// screenCoords is reused to hold the tap position.
			mapView.getProjection().toPixels(aGeoPoint, screenCoords);
			
			// RectF.contains treats the right and bottom edges as outside, so in the example a tap
			// exactly at y = 200 misses.
			if (hitTestRecr.contains(screenCoords.x, screenCoords.y)) {
				isHit = true;
			}
		}
		
		return isHit;
	}
	
	/**
	 * Works only while no image is cached and a stream is set; a result stays for the life of the
	 * overlay, and replacing the stream through setStreamCTO keeps the old image. When a case
	 * leaves the image null, such as a status with no comments or likes, the work repeats on every
	 * draw.
	 */
	public void setStreamBitmap() {
		// Lazy load (set only if the bitmap does not exist)
		if (mStreamBitmap == null && mStreamCTO != null) {
			byte streamTypeId = mStreamCTO.getStreamTypeId();
			if (WAOUtils.isStatus(streamTypeId)) {
				UserStatusCTO userStatusCTO = (UserStatusCTO)mStreamCTO;
				byte streamFormatId = userStatusCTO.getStreamFormatId();
				switch (streamFormatId) {
				case 11:
					mStreamStatistics = null;
					// Photo formats are cast to PhotoStatusCTO, and only the URL for size key "s"
					// is used.
					String photoURL = ((PhotoStatusCTO) mStreamCTO).getPhotoURL("s");
					if (!StringUtils.isNullOrEmpty(photoURL)) {
						// The thumbnail is built only once ImageTOA reports the image as present;
						// until then the bitmap stays null and later draws retry.
						if (ImageTOA.exists(photoURL)) {
							mStreamBitmap = ImageUtils.createThumbnailBitmap(null, photoURL, STREAM_OVERLAY_PHOTO_SIZE);
						}
					}
					break;
				case 1:
					// Comments take priority over likes: a status with 3 comments and 5 likes
					// shows the comment icon and "3".
					if (userStatusCTO.getCommentNo() > 0) {
						mStreamBitmap = ImageTOA.getIntentIconBitmap((short) 22, 32);
						mStreamStatistics = String.valueOf(userStatusCTO.getCommentNo());
					}
					else if (userStatusCTO.getTotalLikeNo() > 0) {
						mStreamBitmap = ImageTOA.getIntentIconBitmap((short) 254, 32);
						mStreamStatistics = String.valueOf(userStatusCTO.getTotalLikeNo());
					}
					else {
						mStreamBitmap = null;
						mStreamStatistics = null;
					}
					break;
				default:
					break;
				}
			}
			else {
				switch (streamTypeId) {
				case 21:
					PlaceTO placeTO = mStreamCTO.getPlaceTO();
					mStreamStatistics = null;
					if (placeTO != null) {
						byte placeCategoryId = placeTO.getPlaceCategoryId();
				    	mStreamBitmap = ImageTOA.getPlaceCategoryIconBitmap(placeCategoryId);
					}
					else {
						// A missing place falls back to the icon for category 0.
						mStreamBitmap = ImageTOA.getPlaceCategoryIconBitmap((byte) 0);
					}
					break;
				default:
					break;
				}
			}
		} // end of if
	}
	
	// Define getter and setter
	public MapAnnotation getMapAnnotataion() {
		return mMapAnnotataion;
	}

	public void setMapAnnotataion(MapAnnotation aMapAnnotataion) {
		mMapAnnotataion = aMapAnnotataion;
	}

	public StreamCTO getStreamCTO() {
		return mStreamCTO;
	}

	public void setStreamCTO(StreamCTO aStreamCTO) {
		mStreamCTO = aStreamCTO;
	}

	public Bitmap getMakerBitmap() {
		return mMakerBitmap;
	}

	public void setMakerBitmap(Bitmap aMakerBitmap) {
		mMakerBitmap = aMakerBitmap;
	}

	public Bitmap getShadowBitmap() {
		return mShadowBitmap;
	}

	public void setShadowBitmap(Bitmap aShadowBitmap) {
		mShadowBitmap = aShadowBitmap;
	}

	public onTapOverlayListener getOnTapOverlayListener() {
		return mOnTapOverlayListener;
	}

	public void setOnTapOverlayListener(onTapOverlayListener mOnTapOverlayListener) {
		this.mOnTapOverlayListener = mOnTapOverlayListener;
	}

}

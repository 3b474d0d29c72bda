/*
 * Draws one map pin for an annotation and routes taps on it to two listener interfaces. The pin is
 * a marker bitmap whose bottom center sits on the annotation's screen point, an optional shadow,
 * and a photo thumbnail placed to the marker's left. The thumbnail is loaded lazily inside draw,
 * so the photo hit test can succeed only after a draw has loaded it or setPhotoBitmap(Bitmap) has
 * supplied one. PhotoMapOverlays builds one instance per annotation and gives it the stream item
 * and the listeners.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.toa.ImageTOA;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;

/**
 * A Overlay Class for drawing annotation with photo
 * 
 */
public class PhotoOverlay extends Overlay {
	private static final	String					TAG										= "com.foobar.map.PhotoOverlay";
	/**
	 * Size handed to ImageUtils.createThumbnailBitmap when the thumbnail is first loaded.
	 */
	private static final	int						PHOTO_OVERLAY_PHOTO_SIZE				= 80;
	/**
	 * Horizontal gap in pixels between the thumbnail's right edge and the marker's left edge. draw
	 * and hitTestPhoto use it the same way, so the tap area matches what is drawn.
	 */
	private static final	int						PHOTO_OVERLAY_PHOTO_OFFSET_X			= 10;
	private static final	int						PHOTO_OVERLAY_PHOTO_OFFSET_Y			= 0;

	private					MapAnnotation			mMapAnnotataion;
	private					StreamCTO				mStreamCTO;

	private					Bitmap					mMakerBitmap, mShadowBitmap, mPhotoBitmap;
	private					onTapOverlayListener			mOnTapOverlayListener;
	private					onTapPhotoListener				mOnTapPhotoListener;

	/**
	 * PhotoMapOverlays sets this to the row of the stream item in its list, so listeners can map a
	 * tapped overlay back to that item.
	 */
	private					int						mPosition;

	/**
	 * Construct with annotation and bitmap
	 * 
	 * @param aMapAnnotataion
	 * @param aStreamCTO
	 * @param aMarkerBitmap
	 * @param aShadowBitmap
	 */
	public PhotoOverlay(MapAnnotation aMapAnnotataion, StreamCTO aStreamCTO, Bitmap aMarkerBitmap, Bitmap aShadowBitmap) {
		super();
		mMapAnnotataion = aMapAnnotataion;
		mStreamCTO = aStreamCTO;
		mMakerBitmap = aMarkerBitmap;
		mShadowBitmap = aShadowBitmap;

		// Null bitmaps fall back to the defaults, so afterwards the marker is null only if
		// setMakerBitmap(null) is called.
		if (mMakerBitmap == null) {
			mMakerBitmap = ImageTOA.getDefaultMapMarker();
		}

		if (mShadowBitmap == null) {
			mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		if (mMapAnnotataion == null || mMapAnnotataion.getCoordinate() == null || mMakerBitmap == null)
			return;

		Point screenCoords = new Point();
		GeoPoint coord = mMapAnnotataion.getGeoPoint();
		// The marker is anchored at its bottom center. With a 40x60 marker and the point at
		// (200,300), its top-left corner is (180,240).
		mapView.getProjection().toPixels(coord, screenCoords);
		// draw bitmap
		canvas.drawBitmap(mMakerBitmap, screenCoords.x - mMakerBitmap.getWidth() / 2, screenCoords.y - mMakerBitmap.getHeight(), null);

		// The marker and thumbnail are drawn on every call to draw. The shadow is drawn only when
		// shadow is true, with its left edge at the point and its bottom at the point.
		if (shadow) {
			// draw shadow
			if (mShadowBitmap != null) {
				canvas.drawBitmap(mShadowBitmap, screenCoords.x, screenCoords.y - mShadowBitmap.getHeight(), null);
			}
		}

		// Loads the thumbnail once, and later draws reuse it.
		this.setPhotoBitmap();

		if (mPhotoBitmap != null) {
			// The thumbnail's top lines up with the marker's top, and its right edge sits the
			// offset to the left of the marker. For the same 40x60 marker and a photo 80 wide, x =
			// 200 - 20 - 80 - 10 = 90 and y = 240.
			canvas.drawBitmap(mPhotoBitmap, screenCoords.x - mMakerBitmap.getWidth() / 2 - mPhotoBitmap.getWidth() - PHOTO_OVERLAY_PHOTO_OFFSET_X, screenCoords.y - mMakerBitmap.getHeight()
					- PHOTO_OVERLAY_PHOTO_OFFSET_Y, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.Overlay#onTap(com.google.android.maps.GeoPoint, com.google.android.maps.MapView)
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean retValue = false;

		// The pin is tested first. If the pin is hit but has no pin listener, the photo test still
		// runs. When neither listener handles the tap, the result of Overlay.onTap is returned.
		if (hitTestPin(p, mapView) && mOnTapOverlayListener != null) {
			mOnTapOverlayListener.onTap(this, p, mapView);
			retValue = true;
		} else if (hitTestPhoto(p, mapView) && mOnTapPhotoListener != null) {
			mOnTapPhotoListener.onTapPhoto(this, p, mapView);
			retValue = true;
		} else {
			retValue = super.onTap(p, mapView);
		}

		return retValue;
	}

	/**
	 * Hit test pin
	 * 
	 * @param aTappedGeoPoint
	 * @param mapView
	 * @return hit or not
	 */
	public boolean hitTestPin(GeoPoint aTappedGeoPoint, MapView mapView) {
		boolean didHit =  false;

		if (mMapAnnotataion != null && mMapAnnotataion.getCoordinate() != null && mMakerBitmap != null) {
			RectF hitTestRecr = new RectF();
			Point screenCoords = new Point();

			mapView.getProjection().toPixels(mMapAnnotataion.getGeoPoint(), screenCoords);

			// Builds a rectangle relative to the anchor that covers the drawn marker, then moves
			// it to screen coordinates. In the example it spans x 180 to 220 and y 240 to 300.
			// RectF.contains includes the left and top edges but excludes the right and bottom
			// ones.
			hitTestRecr.set(-mMakerBitmap.getWidth() / 2, 
							-mMakerBitmap.getHeight(), 
							mMakerBitmap.getWidth() / 2, 
							0);
			hitTestRecr.offset(screenCoords.x, screenCoords.y);

			// screenCoords is reused to hold the tapped point's pixels.
			mapView.getProjection().toPixels(aTappedGeoPoint, screenCoords);
			didHit = hitTestRecr.contains(screenCoords.x, screenCoords.y);
		} else {
			didHit =  false;
		}

		return didHit;
	}

	/**
	 * Hit test photo
	 * 
	 * @param aTappedGeoPoint
	 * @param mapView
	 * @return hit or not
	 */
	public boolean hitTestPhoto(GeoPoint aTappedGeoPoint, MapView mapView) {
		boolean didHit =  false;

		// Returns false while no thumbnail has been loaded, so early taps near the photo fall
		// through to the overlay default.
		if (mMapAnnotataion != null && mMapAnnotataion.getCoordinate() != null && mPhotoBitmap != null) {
			RectF hitTestRecr = new RectF();
			Point screenCoords = new Point();

			mapView.getProjection().toPixels(mMapAnnotataion.getGeoPoint(), screenCoords);

			// Uses the same geometry as the thumbnail drawn in draw. In the example it spans x 90
			// to 170, and y from 240 down by the thumbnail height.
			hitTestRecr.set(-mMakerBitmap.getWidth() / 2 - mPhotoBitmap.getWidth() - PHOTO_OVERLAY_PHOTO_OFFSET_X, 
							-mMakerBitmap.getHeight() - PHOTO_OVERLAY_PHOTO_OFFSET_Y,
							-mMakerBitmap.getWidth() / 2 - PHOTO_OVERLAY_PHOTO_OFFSET_X, 
							-mMakerBitmap.getHeight() - PHOTO_OVERLAY_PHOTO_OFFSET_Y + mPhotoBitmap.getHeight());
			hitTestRecr.offset(screenCoords.x, screenCoords.y);

			mapView.getProjection().toPixels(aTappedGeoPoint, screenCoords);
			didHit = hitTestRecr.contains(screenCoords.x, screenCoords.y);
		}
		else {
			didHit =  false;	
		}

		return didHit;
	}

	/**
	 * Set photo bitmap
	 */
	public void setPhotoBitmap() {
		// Runs only while no thumbnail is held. The stream item is read as a PhotoStatusCTO for
		// its photo URL. The thumbnail is created only when ImageTOA reports the URL as present;
		// otherwise the next draw tries again.
		if (mPhotoBitmap == null && mStreamCTO != null) {
			String aPhotoURL = ((PhotoStatusCTO) mStreamCTO).getPhotoURL("s");
			if (!StringUtils.isNullOrEmpty(aPhotoURL) && ImageTOA.exists(aPhotoURL)) {
				mPhotoBitmap = ImageUtils.createThumbnailBitmap(null, aPhotoURL, PHOTO_OVERLAY_PHOTO_SIZE);
			}
		}
	}

	/**
	 * @return the mMapAnnotataion
	 */
	public MapAnnotation getMapAnnotataion() {
		return mMapAnnotataion;
	}

	/**
	 * @param mMapAnnotataion
	 *            the mMapAnnotataion to set
	 */
	public void setMapAnnotataion(MapAnnotation mMapAnnotataion) {
		this.mMapAnnotataion = mMapAnnotataion;
	}

	/**
	 * @return the mStreamCTO
	 */
	public StreamCTO getStreamCTO() {
		return mStreamCTO;
	}

	/**
	 * @param mStreamCTO
	 *            the mStreamCTO to set
	 */
	public void setStreamCTO(StreamCTO mStreamCTO) {
		this.mStreamCTO = mStreamCTO;
	}

	/**
	 * @return the mMakerBitmap
	 */
	public Bitmap getMakerBitmap() {
		return mMakerBitmap;
	}

	/**
	 * @param mMakerBitmap
	 *            the mMakerBitmap to set
	 */
	public void setMakerBitmap(Bitmap mMakerBitmap) {
		this.mMakerBitmap = mMakerBitmap;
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
	 * @return the mOnTapOverlayListener
	 */
	public onTapOverlayListener getOnTapOverlayListener() {
		return mOnTapOverlayListener;
	}

	/**
	 * @param mOnTapOverlayListener
	 *            the mOnTapOverlayListener to set
	 */
	public void setOnTapOverlayListener(onTapOverlayListener mOnTapOverlayListener) {
		this.mOnTapOverlayListener = mOnTapOverlayListener;
	}

	/**
	 * @return the mPhotoBitmap
	 */
	public Bitmap getPhotoBitmap() {
		return mPhotoBitmap;
	}

	/**
	 * @param mPhotoBitmap
	 *            the mPhotoBitmap to set
	 */
	public void setPhotoBitmap(Bitmap mPhotoBitmap) {
		this.mPhotoBitmap = mPhotoBitmap;
	}

	/**
	 * Interface for tap overlay
	 * 
	 */
	public interface onTapOverlayListener {
		public void onTap(PhotoOverlay aPhotoOverlay, GeoPoint tappedGeoPoint, MapView mapView);
	}

	/**
	 * Interface for tap photo
	 * 
	 */
	public interface onTapPhotoListener {
		public void onTapPhoto(PhotoOverlay aPhotoOverlay, GeoPoint tappedGeoPoint, MapView mapView);
	}

	/**
	 * @return the mOnTapPhotoListener
	 */
	public onTapPhotoListener getOnTapPhotoListener() {
		return mOnTapPhotoListener;
	}

	/**
	 * @param mOnTapPhotoListener
	 *            the mOnTapPhotoListener to set
	 */
	public void setOnTapPhotoListener(onTapPhotoListener mOnTapPhotoListener) {
		this.mOnTapPhotoListener = mOnTapPhotoListener;
	}

	/**
	 * @return the mPosition
	 */
	public int getPosition() {
		return mPosition;
	}

	/**
	 * @param mPosition
	 *            the mPosition to set
	 */
	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}
}

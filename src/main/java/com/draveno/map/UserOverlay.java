/*
 * Draws one user's map marker, an optional shadow and a cached avatar photo at an annotation's
 * coordinate, and reports taps that land on the marker. draw and hitTest both project the
 * annotation's GeoPoint to screen pixels through the MapView, so the drawn marker and the tap area
 * share one rectangle. The photo is read from the local image cache on first draw and kept for
 * later draws, and onTap forwards a hit to the listener set by UserMapOverlays.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.draveno.cto.UserCTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;

public class UserOverlay extends Overlay {
	private static final String TAG = "com.foobar.map.UserOverlay";
	
	private static final int USER_OVERLAY_PHOTO_OFFSET_X = 5;
	private static final int USER_OVERLAY_PHOTO_OFFSET_Y = 0;
	
	private MapAnnotation mMapAnnotataion;
	private UserCTO mUserCTO;
	private Bitmap mUserBitmap;
	/**
	 * Non-null after construction unless cleared through setMakerBitmap; while null, draw draws
	 * nothing and hitTest reports no hit.
	 */
	private Bitmap mMakerBitmap;
	private Bitmap mShadowBitmap;
	
	private onTapOverlayListener mOnTapOverlayListener;
	
	public UserOverlay(MapAnnotation mapAnnotation, UserCTO userCTO, Bitmap markerBitmap, Bitmap shadowBitmap) {
		mMapAnnotataion = mapAnnotation;
		mUserCTO = userCTO;
		mMakerBitmap = markerBitmap;
		mShadowBitmap = shadowBitmap;
		
		if (mMakerBitmap == null) {
			mMakerBitmap = ImageTOA.getDefaultMapMarker();
		}
		
		if (mShadowBitmap == null) {
			mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
		}
	}

	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		if ((mMapAnnotataion == null) || (mMapAnnotataion.getCoordinate() == null)) {
			return;
		}
		
		if (mMakerBitmap == null) {
			return;
		}
		
		Point screenCoords = new Point();
    	GeoPoint coord = mMapAnnotataion.getGeoPoint();
    	mapView.getProjection().toPixels(coord, screenCoords);
    	// The marker's bottom centre sits on the point: a 20x30 marker at pixel (100,200) is drawn
    	// from (90,170).
    	canvas.drawBitmap(mMakerBitmap, screenCoords.x - mMakerBitmap.getWidth()/2, screenCoords.y - mMakerBitmap.getHeight(), null);
		
    	// Draw shadow
    	if (shadow) {
    		if (mShadowBitmap != null) {
		    	canvas.drawBitmap(mShadowBitmap, screenCoords.x, screenCoords.y - mShadowBitmap.getHeight(), null);
    		}
    	}
    	
    	// Draw photo bitmap
    	setUserBitmap();
    	
    	if (mUserBitmap != null) {
        	// The photo sits left of the marker with a 5-pixel gap and is top-aligned with it.
        	// With the marker above and a photo 32 pixels wide, the photo's left edge is
        	// 100-10-32-5 = 53.
        	canvas.drawBitmap(mUserBitmap, screenCoords.x - mMakerBitmap.getWidth()/2 - mUserBitmap.getWidth() - USER_OVERLAY_PHOTO_OFFSET_X, 
    				screenCoords.y - mMakerBitmap.getHeight() - USER_OVERLAY_PHOTO_OFFSET_Y, null);
    	}
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean result = false;

    	// A tap is consumed only when it hits and a listener is set; otherwise Overlay's default
    	// answer is returned, so other overlays can still handle it.
    	if (hitTest(p, mapView)) {
    		if (mOnTapOverlayListener != null) {
    			mOnTapOverlayListener.onTap(this, p, mapView);
    			result = true;
    		} else {
    			result = super.onTap(p, mapView);
    		}
    	} else {
    		result = super.onTap(p, mapView);
    	}
    	
    	return result;
	}
	
	/**
	 * Perform hit test for current overlay, p is the touched point which is represented by its GeoPoint (latitude and longitude) coordinate. 
	 */
	public boolean hitTest(GeoPoint p, MapView mapView) {
		boolean found = false;
		
    	if ((mMapAnnotataion == null) || (mMapAnnotataion.getCoordinate() == null)) {
    		found = false;
    		return found;
    	}
    	
    	if (mMakerBitmap == null) {
    		found = false;
    		return found;
    	}
    	
		RectF hitTestRecr = new RectF();
    	Point screenCoords = new Point();
    	mapView.getProjection().toPixels(mMapAnnotataion.getGeoPoint(), screenCoords);
    	// Same footprint as the drawn marker, built around the origin and then moved to the
    	// annotation's pixel. Half-widths use integer division: a 21-pixel marker gives -10 to 10.
    	hitTestRecr.set(-mMakerBitmap.getWidth()/2, -mMakerBitmap.getHeight(), mMakerBitmap.getWidth()/2, 0);
    	hitTestRecr.offset(screenCoords.x, screenCoords.y);
    	// screenCoords is reused for the tapped point only after the rectangle has already been
    	// offset.
    	mapView.getProjection().toPixels(p, screenCoords);
    	
    	if (hitTestRecr.contains(screenCoords.x, screenCoords.y)) {
    		found = true;
    	} else {
    		found = false;
    	}
    	
    	return found;
	}
	
	
	public void setUserBitmap() {
		// Loads at most once, because a held bitmap skips the lookup; when nothing is found, it
		// tries again on the next draw.
		if ((mUserBitmap != null) || (mUserCTO == null) || (mUserCTO.getUserTO() == null)) {
			return;
		}
		
		UserTO userTO = mUserCTO.getUserTO();
		String avatarURL = userTO.getAvatarURL("s");
		
		if (StringUtils.isNullOrEmpty(avatarURL)) {
			return;
		}
		
		// Only the local cache is read. The "s" size is tried first, and "t" only when "s" is not
		// cached; a TOAException on the "s" copy ends the attempt without trying "t".
		if (ImageTOA.exists(avatarURL)) {
			try {
				mUserBitmap = ImageTOA.getLocal(avatarURL);
			} catch (TOAException e) {
				return;
			}
		} else {
			avatarURL = userTO.getAvatarURL("t");
			
			if (StringUtils.isNullOrEmpty(avatarURL)) {
				return;
			}
			
			if (ImageTOA.exists(avatarURL)) {
				try {
					mUserBitmap = ImageTOA.getLocal(avatarURL);
				} catch (TOAException e) {
					return;
				}
			} else {
				return;
			}
		}
	}
	
	public MapAnnotation getMapAnnotataion() {
		return mMapAnnotataion;
	}

	public void setMapAnnotataion(MapAnnotation mMapAnnotataion) {
		this.mMapAnnotataion = mMapAnnotataion;
	}

	public UserCTO getUserCTO() {
		return mUserCTO;
	}

	public void setUserCTO(UserCTO mUserCTO) {
		this.mUserCTO = mUserCTO;
	}

	public Bitmap getMakerBitmap() {
		return mMakerBitmap;
	}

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


	public void setOnTapOverlayListener(onTapOverlayListener tapOverlayListener) {
		this.mOnTapOverlayListener = tapOverlayListener;
	}


	/**
	 * Define the protocol to handle single tap on this overlay.
	 *
	 */
	 public interface onTapOverlayListener {
		 
		 /**
		  * Callback on single tap on this overlay.
		  */
		 public void onTap(UserOverlay overlay, GeoPoint p, MapView mapView);
	 }

}

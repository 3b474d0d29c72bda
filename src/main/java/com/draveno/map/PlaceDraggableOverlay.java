/*
 * Map overlay that draws a draggable marker at a MapAnnotation's coordinate and reports taps and
 * drags through listeners. draw projects the annotation to mCurrentScreenCoords, which both
 * hitTest methods then test against, so hits follow the last drawn or dragged position.
 * onTouchEvent runs a small state machine. A down on the marker arms a drag and fires
 * TOUCH_PHASE_BEGAN, and moves past the threshold drag the marker by rewriting the annotation's
 * coordinate and redrawing. The up then fires TOUCH_PHASE_ENDED and hands the final coordinate to
 * onReceiveCoordinateListener. onTap separately forwards marker taps to
 * onTapDraggableOverlayListener.
 */
package com.draveno.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;

public class PlaceDraggableOverlay extends Overlay {

	private static final String TAG = "com.foobar.map.PlaceDraggableOverlay";
	
	/**
	 * Place carried for callers; the overlay only stores and returns it.
	 */
	private PlaceTO mPlaceTO;
	/**
	 * Annotation whose coordinate positions the marker; when it or its coordinate is null, nothing
	 * is drawn and every hit test fails, so no drag can start.
	 */
	private MapAnnotation mMapAnnotataion;
	/**
	 * Set when ACTION_DOWN lands on the marker; a drag can start only while it is true.
	 */
	private boolean mIsTouched;
	/**
	 * While true, move events are consumed and do not reach the map.
	 */
	private boolean mIsMoving;

	/**
	 * Down point used to measure the drag threshold; after a drop it is reset to the drop point.
	 */
	private Point mStartScreenCoords = new Point();
	/**
	 * Marker's bottom-centre point in screen pixels. draw sets it from the annotation and a drag
	 * sets it from the finger, and both hitTest methods read it.
	 */
	private Point mCurrentScreenCoords = new Point();
	/**
	 * Latest coordinate, taken from the annotation at construction and from the touch point during
	 * and after a drag.
	 */
	private Coordinate2D mCurrentCoordinate2D;
	
	private Bitmap mMakerBitmap;
	private Bitmap mShadowBitmap;
	


	// --------------------------------
	public PlaceDraggableOverlay(MapAnnotation mapAnnotataion, PlaceTO placeTO, Bitmap markerBitmap, Bitmap shadowBitmap){
		// Null bitmaps fall back to the ImageTOA defaults; a null annotation leaves
		// mCurrentCoordinate2D null.
		mMapAnnotataion = mapAnnotataion;
		mPlaceTO = placeTO;
		mMakerBitmap = markerBitmap;
		mShadowBitmap = shadowBitmap;
		
		if (mapAnnotataion != null)
			mCurrentCoordinate2D = mapAnnotataion.getCoordinate();

		if (mMakerBitmap == null)
			mMakerBitmap = ImageTOA.getDefaultDraggableMapMarker();
		if (mShadowBitmap == null)
			mShadowBitmap = ImageTOA.getDefaultMapMarkerShadow();
	}

	/**
	 * Draws the marker with its bottom centre on the projected point on every call, and the shadow
	 * only on calls with shadow true, with the shadow's bottom-left corner on that point. For
	 * example, a 40x60 marker at (200,300) is drawn with its left edge at 180 and its top at 240.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		if (mMapAnnotataion == null || mMapAnnotataion.getCoordinate() == null)
			return;
		
		if (mMakerBitmap == null)
			return;
		
		GeoPoint pt = mMapAnnotataion.getGeoPoint();
		mapView.getProjection().toPixels(pt, mCurrentScreenCoords);
	
		// draw marker
		canvas.drawBitmap(mMakerBitmap, mCurrentScreenCoords.x - mMakerBitmap.getWidth() / 2, mCurrentScreenCoords.y - mMakerBitmap.getHeight(),
				null);
		
		if (shadow && mShadowBitmap != null) {
			canvas.drawBitmap(mShadowBitmap, mCurrentScreenCoords.x, mCurrentScreenCoords.y - mShadowBitmap.getHeight(), null);			
		}

	}
	
	/**
	 * Returns true only when the tap hits the marker and a tap listener is set; every other case
	 * is left to Overlay.onTap.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		
		boolean result = false;
		if (hitTest(p, mapView)) {
			if (mOnTapOverlayListener != null) {
				mOnTapOverlayListener.onTapDraggableOverlay(this, p, mapView);
				result = true;
			}
			else
				result = super.onTap(p, mapView);
		}
		else
			result = super.onTap(p, mapView);
		
		return result;
	}
	
	/**
	 * hit test using GeoPoint
	 */
	public boolean hitTest(GeoPoint p, MapView mapView) {
		boolean result = false;
		
		if (mMapAnnotataion == null || mMapAnnotataion.getCoordinate() == null)
			return false;
		
		if (mMakerBitmap == null)
			return false;

		// The rectangle spans the marker with its bottom centre on mCurrentScreenCoords: a 40x60
		// marker at (200,300) gives left 180, top 240, right 220, bottom 300. Integer halving
		// makes a 41-pixel width span only 40.
		RectF rectF = new RectF();
		rectF.set(-mMakerBitmap.getWidth() / 2, -mMakerBitmap.getHeight(), mMakerBitmap.getWidth() / 2, 0);
		rectF.offset(mCurrentScreenCoords.x, mCurrentScreenCoords.y);
		
		Point ptScreenCoords = new Point();
		// The tapped GeoPoint is projected to pixels so it can be tested against the screen
		// rectangle.
		mapView.getProjection().toPixels(p, ptScreenCoords);
		
		if (rectF.contains(ptScreenCoords.x, ptScreenCoords.y))
			result = true;
		
		return result;
	}
	
	/**
	 * hit test using screen coordinates
	 */
	public boolean hitTest(float x, float y) {
		boolean result = false;
		
		if (mMapAnnotataion == null || mMapAnnotataion.getCoordinate() == null)
			return false;
		
		if (mMakerBitmap == null)
			return false;

		RectF rectF = new RectF();
		rectF.set(-mMakerBitmap.getWidth() / 2, -mMakerBitmap.getHeight(), mMakerBitmap.getWidth() / 2, 0);
		rectF.offset(mCurrentScreenCoords.x, mCurrentScreenCoords.y);

		// x and y are screen pixels; with the 40x60 marker at (200,300), the point (210,250) hits
		// and (230,250) misses.
		if (rectF.contains(x, y))
			result = true;

		return result;
	}
	
	/**
	 * Only moves during a drag and the ACTION_UP ending one are consumed. Down events and moves
	 * below the threshold go on to Overlay, so the map can still pan until a drag starts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		
		boolean result = false;
		
		int touchAction = e.getAction();
		int currentX = (int) e.getX();
		int currentY = (int) e.getY();
		
		switch (touchAction) {
		case MotionEvent.ACTION_DOWN:
			if (hitTest(currentX, currentY)) {
				mIsTouched = true;
				mStartScreenCoords = new Point(currentX, currentY);
				
				// fire touch phase listener
				if (mOnTouchPhaseListener != null) {
					mOnTouchPhaseListener.onTouchPhase(PlaceDraggableOverlay.this, TOUCH_PHASE_BEGAN, mapView);
				}
			} else
				mIsTouched = false;
			
			result = super.onTouchEvent(e, mapView);
			
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only once the finger moves more than 5 pixels on either axis from the
			// down point. Down at (100,100) then (106,100) starts it; (105,105) does not. Once
			// started, it lasts until ACTION_UP or ACTION_CANCEL.
			if (mIsTouched && (Math.abs(currentX - mStartScreenCoords.x) > 5 || Math.abs(currentY - mStartScreenCoords.y) > 5)) { // just started moving
				mIsMoving = true;
			}
			
			if (mIsMoving) {
				// update curent Screen coords
				mCurrentScreenCoords.x = currentX;
				mCurrentScreenCoords.y = currentY;
				
				// update map point/geopoint thru touch position	
				GeoPoint newPt = mapView.getProjection().fromPixels(currentX, currentY);
				mCurrentCoordinate2D = MapUtils.getCoordinate(newPt);
				
				// The annotation is updated on each move so the invalidate below redraws the
				// marker under the finger.
				mMapAnnotataion.setCoordinate(mCurrentCoordinate2D);
				
				// fire touch phase listener
				if (mOnTouchPhaseListener != null) {
					mOnTouchPhaseListener.onTouchPhase(PlaceDraggableOverlay.this, TOUCH_PHASE_MOVED, mapView);
				}
						
				// move the marker
				mapView.invalidate();
				
				result = true;
			}
			else
				result = super.onTouchEvent(e, mapView);
			break;
		case MotionEvent.ACTION_UP:
			// On a drop, the ENDED phase fires first. onReceiveCoordinate then gets the coordinate
			// of the last moved screen point, and the annotation is set to it again. An up without
			// a drag, including one that never touched the marker, fires CANCEL instead.
			mIsTouched = false;
			
			if (mIsMoving) {
				// now coordinate has been updated in move event
				
				mIsMoving = false;
				
				// fire touch phase listener
				if (mOnTouchPhaseListener != null) {
					mOnTouchPhaseListener.onTouchPhase(PlaceDraggableOverlay.this, TOUCH_PHASE_ENDED, mapView);
				}
				
				// get the geopoint then fire the event
				GeoPoint newPt = mapView.getProjection().fromPixels(mCurrentScreenCoords.x, mCurrentScreenCoords.y);
				mCurrentCoordinate2D = MapUtils.getCoordinate(newPt);
				
				if (mOnReceiveCoordinateListener != null) {
					mOnReceiveCoordinateListener.onReceiveCoordinate(PlaceDraggableOverlay.this, this.mCurrentCoordinate2D, mapView);
				}
				
				// update annotation
				mMapAnnotataion.setCoordinate(mCurrentCoordinate2D);
				
				// Resetting the start point makes the next threshold check measure from where the
				// marker was dropped.
				mStartScreenCoords = new Point(mCurrentScreenCoords.x, mCurrentScreenCoords.y);
					
				result = true;
			}
			else {
				// fire touch phase listener
				if (mOnTouchPhaseListener != null) {
					mOnTouchPhaseListener.onTouchPhase(PlaceDraggableOverlay.this, TOUCH_PHASE_CANCEL, mapView);
				}
				
				result = super.onTouchEvent(e, mapView);
			}
			
			break;
		// A cancelled drag fires ENDED rather than CANCEL and sends no coordinate; the annotation
		// keeps the coordinate of the last move.
		case MotionEvent.ACTION_CANCEL:
			mIsTouched = false;
			if (mIsMoving) {
				mIsMoving = false;
				if (mOnTouchPhaseListener != null) {
					mOnTouchPhaseListener.onTouchPhase(PlaceDraggableOverlay.this, TOUCH_PHASE_ENDED, mapView);
				}
			}
			result = super.onTouchEvent(e, mapView);
			break;
		default:
			result = super.onTouchEvent(e, mapView);
		}
		
		return result;
	}
	
	// -------------------- getters and setters
	
	public MapAnnotation getMapAnnotataion() {
		return mMapAnnotataion;
	}

	public PlaceTO getPlaceTO() {
		return mPlaceTO;
	}
	
	/**
	 * True from the start of a drag until ACTION_UP or ACTION_CANCEL.
	 */
	public boolean IsMoving() {
		return mIsMoving;
	}
	
	/**
	 * Returns the field's own Point, so a caller changing it moves the hit area until the next
	 * draw or move.
	 */
	public Point getCurrentScreenCoords() {
		return mCurrentScreenCoords;
	}

	public Coordinate2D getCurrentCoordinate2D() {
		return mCurrentCoordinate2D;
	}
	
	public onTapDraggableOverlayListener getOnTapDraggableOverlayListener() {
		return mOnTapOverlayListener;
	}
	
	public onTouchPhaseListener getOnTouchPhaseListener() {
		return mOnTouchPhaseListener;
	}
	
	public onReceiveCoordinateListener getOnReceiveCoordinateListener() {
		return mOnReceiveCoordinateListener;
	}

	
	public void setMapAnnotataion(MapAnnotation mapAnnotataion) {
		this.mMapAnnotataion = mapAnnotataion;
	}

	public PlaceTO getmPlaceTO() {
		return mPlaceTO;
	}

	public void setPlaceTO(PlaceTO placeTO) {
		this.mPlaceTO = placeTO;
	}
	
	// -----------------------------
	public void setOnTapDraggableOverlayListener(onTapDraggableOverlayListener onTapOverlayListener) {
		this.mOnTapOverlayListener = onTapOverlayListener;
	}

	// -----------------------------
	private onTapDraggableOverlayListener mOnTapOverlayListener;

	/**
	 * Called from onTap when a tap lands inside the marker's rectangle.
	 */
	public interface onTapDraggableOverlayListener {
		public void onTapDraggableOverlay(PlaceDraggableOverlay sender, GeoPoint geoPoint, MapView mapView);
		
	}

	// -----------------------------
	// touch phase is used to define phase of touching
	public void setOnTouchPhaseListener(onTouchPhaseListener onTouchPhaseListener) {
		this.mOnTouchPhaseListener = onTouchPhaseListener;
	}
	
	public final static int TOUCH_PHASE_BEGAN = 1;  // touch starts
	public final static int TOUCH_PHASE_MOVED = 2;  // move overlay itself, not the map
	public final static int TOUCH_PHASE_ENDED = 3;  // move an overlay is ended
	public final static int TOUCH_PHASE_CANCEL = 4; // touch ended without moving the overlay

	private onTouchPhaseListener mOnTouchPhaseListener;

	/**
	 * Receives one of the TOUCH_PHASE_ constants as a touch on the marker progresses.
	 */
	public interface onTouchPhaseListener {
		public void onTouchPhase(PlaceDraggableOverlay sender, int touchPhase, MapView mapView);
	}
	
	// -----------------------------
	private onReceiveCoordinateListener mOnReceiveCoordinateListener;
	
	public void setOnReceiveCoordinateListener(onReceiveCoordinateListener onReceiveCoordinateListener) {
		this.mOnReceiveCoordinateListener = onReceiveCoordinateListener;
	}
	
	/**
	 * Called once per completed drag, on ACTION_UP, with the drop coordinate.
	 */
	public interface onReceiveCoordinateListener {
		void onReceiveCoordinate(PlaceDraggableOverlay sender, Coordinate2D coordinate, MapView mapView);
	}

	// -----------------------------

}

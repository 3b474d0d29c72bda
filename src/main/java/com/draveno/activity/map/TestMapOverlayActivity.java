/*
 * Test screen that shows either a single place as a pin at zoom level 15 or a list of streams as
 * overlays on a map. Two show overloads each put one kind of data into the intent; onCreate reads
 * them back, builds the pin overlay and the stream overlay helper, gives the helper the list and
 * the tap listener, then starts the background overlay task and draws the place pin. The task
 * builds the stream overlays off the UI thread and, for a non-empty result, replaces the map
 * overlays and fits the map to their coordinates. Tapping a stream overlay logs its ids and shows
 * a centred popup, which is closed in onDestroy.
 */
package com.draveno.activity.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.draveno.R;
import com.draveno.cto.StreamCTO;
import com.draveno.map.Coordinate2D;
import com.draveno.map.GeoRegion;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.map.StreamMapOverlays;
import com.draveno.map.StreamOverlay;
import com.draveno.map.StreamOverlayPopupView;
import com.draveno.to.PlaceTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Test for MapOverlay
 * 
 */
public class TestMapOverlayActivity extends MapActivity implements
		StreamOverlay.onTapOverlayListener {
	private static final String TAG = "com.foobar.activity.TestMapOverlayActivity";

	// Constants
	private static final String INTENT_ACTION = "com.foobar.action.place.TestMapOverlay";
	private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
	private static final String INTENT_EXTRA_STREAM_CTO_LIST = "StreamCTOList";

	// UI Controls
	private MapView mMapView;
	RelativeLayout mRootLayout;
	// Private Members
	private PlaceTO mPlaceTO = null;
	/**
	 * Stays null when the marker drawable cannot be loaded.
	 */
	private PinItemizedOverlay mPinItemizedoverlay;
	private StreamMapOverlays mStreamMapOverlays;
	private MyLocationOverlay myLocationOverlay;
	private AsyncTask<Void, Void, ArrayList<StreamOverlay>> mGetMapOverlayTask;
	private ArrayList<StreamCTO> mStreamCTOList;
	private PopupWindow mPopupWindow;

	/**
	 * Each overload sets only its own extra, so parseIntent reads the other value as null.
	 */
	public static void show(Context context, PlaceTO placeTO) {
		Intent intent = new Intent(context, TestMapOverlayActivity.class);
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		context.startActivity(intent);
	}

	public static void show(Context context, ArrayList<StreamCTO> streamCTOList) {
		Intent intent = new Intent(context, TestMapOverlayActivity.class);
		if (streamCTOList != null) {
			intent.putExtra(INTENT_EXTRA_STREAM_CTO_LIST, streamCTOList);
		}
		context.startActivity(intent);
	}

	private void parseIntent(Intent intent) {
		Bundle updatedMessage = intent.getExtras();
		if (updatedMessage != null) {
			// Either value may be null; populateMap and doGetMapOverlay each return early on their
			// own null.
			mPlaceTO = (PlaceTO) updatedMessage
					.getParcelable(INTENT_EXTRA_PLACE_TO);
			mStreamCTOList = updatedMessage.getParcelableArrayList(INTENT_EXTRA_STREAM_CTO_LIST);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Parse Intent
		Intent intent = getIntent();
		parseIntent(intent);

		// Prepare Views
		setContentView(R.layout.map_test_overlay);

		prepareView();
		prepareData();
		populateView();
		prepareAction();

		// Overlays are built only for a non-empty stream list, the pin only for a place.
		doGetMapOverlay();
		populateMap();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	// UI Controls Initialize
	private void prepareView() {
		mMapView = (MapView) findViewById(R.id.Test_MapOverlay_MapView);

		Drawable marker = getResources().getDrawable(R.drawable.map_pin);
		// With no drawable, only a log line is written and the pin overlay is not created; the
		// stream helper is still built with the same marker value.
		if (marker == null) {
			Log.i(TAG, "drawable is null");
		} else {
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
					.getIntrinsicHeight());
			mPinItemizedoverlay = new PinItemizedOverlay(marker);
		}
		mStreamMapOverlays = new StreamMapOverlays(marker, null);
	}

	private void prepareData() {		
		if (mStreamCTOList != null) {
			// The helper must hold the list before the background task builds annotations from it.
			mStreamMapOverlays.setStreamCTOList(mStreamCTOList);
		}		
	}

	// UI Controls Values Populate
	private void populateView() {
		mMapView.setBuiltInZoomControls(true);
	}

	// UI Action controls
	private void prepareAction() {
		mStreamMapOverlays.setOnTapOverlayListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy.");
		// The popup is closed before the activity goes away.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		super.onDestroy();
	}
	
	private void overlayMap() {
		if (mStreamCTOList == null) {
			return;
		}
		
		List<Overlay> mapOverlays = mMapView.getOverlays();
		// onPostExecute runs on the UI thread only after onCreate returns, so when both a place
		// and streams were passed, this clear also removes the pin that populateMap added.
		mapOverlays.clear();
		mapOverlays.addAll(mStreamMapOverlays.getStreamOverlayList());
		
		ArrayList<Coordinate2D> coordinateList = MapUtils.getCoordinateList(mStreamMapOverlays.getMapAnnotationList());
		GeoRegion geoRegion = MapUtils.getSpanRegion(coordinateList);
		MapUtils.setRegion(mMapView, geoRegion);
	}

	private void populateMap() {
		if (mPlaceTO == null) {
			return;
		}
		
		// With one item, the overlay's centre is the place itself, so the map is centred on it at
		// zoom 15.
		GeoPoint geoPoint = MapUtils.getGeoPoint(mPlaceTO.getLatitude(), mPlaceTO.getLongitude());
		List<Overlay> mapOverlays = mMapView.getOverlays();
		OverlayItem overlayitem = new OverlayItem(geoPoint, "test", "test");
		mPinItemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(mPinItemizedoverlay);
		GeoPoint center = mPinItemizedoverlay.getCenter();
		mMapView.getController().setCenter(center);
		mMapView.getController().setZoom(15);
	}
	
	private void doGetMapOverlay() {
		// With a null or empty list there is nothing to draw, so no task starts.
		if (mStreamCTOList == null || mStreamCTOList.isEmpty()) {
			return;
		}

		// Starts a new task only when none is running; the field is reset in onPostExecute.
		if (mGetMapOverlayTask != null
				&& mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest public stream.");
		} else {
			mGetMapOverlayTask = new GetMapOverlayTask().execute(new Void[0]);
		}
	}
	
	private class GetMapOverlayTask extends
			AsyncTask<Void, Void, ArrayList<StreamOverlay>> {
		@Override
		public void onPreExecute() {// Before Background Task

		}

		@Override
		public void onProgressUpdate(Void... values) {

			
		}

		@Override
		public ArrayList<StreamOverlay> doInBackground(Void... params) {
			
			// Runs off the UI thread and fills mStreamMapOverlays, which overlayMap later reads on
			// the UI thread.
			mStreamMapOverlays.createAnnotationsWithMinDistance(0f);
			mStreamMapOverlays.createOverlays();
			return mStreamMapOverlays.getStreamOverlayList();
		}

		@Override
		public void onPostExecute(ArrayList<StreamOverlay> list) {// After
			// Background
			// Task
			if (list != null && !list.isEmpty()) {
				// The map is redrawn only for a non-empty result; in every case the field is
				// cleared so that a later call can start a new task.
				overlayMap();
				mGetMapOverlayTask = null;
			}
			mGetMapOverlayTask = null;
		}
	}
	
	// For StreamOverlay
	@Override
	public void onTap(StreamOverlay streamOverlay, GeoPoint point,
			MapView mapView) {
		// Logs the stream's sid and its type id as an int.
		Log.i(TAG, "streamOverly is taped with sid: "
				+ streamOverlay.getStreamCTO().getSid());
		Log.i(TAG, "streamOverly is taped with streamTypeId: "
				+ (int) streamOverlay.getStreamCTO().getStreamTypeId());
		
		// The same layout id is passed for all three layout arguments.
		StreamOverlayPopupView streamOverlayPopupView = new StreamOverlayPopupView(this, 
				R.layout.popup_window_map_overlay_user_stream, 
				R.layout.popup_window_map_overlay_user_stream, 
				R.layout.popup_window_map_overlay_user_stream);

		View popupView = streamOverlayPopupView.getView(streamOverlay.getStreamCTO(), null);

		// Any earlier popup is closed, so only one is shown at a time. The new one is 200 by 100,
		// not focusable, and placed at the map's centre, moved by 10 on each axis.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		PopupWindow popupWindow = new PopupWindow(popupView, 200, 100, false);
		mPopupWindow = popupWindow;
		popupWindow.showAtLocation(mMapView, Gravity.CENTER, 10, 10);
	}
}

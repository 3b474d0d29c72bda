/*
 * Shows a list of stream items as pins on a map, with a popup for the tapped pin, a switch between
 * map modes and an optional current-location layer. show() packs the list and title into an
 * intent, and onCreate reads them back, builds the views and hands the list to StreamMapOverlays.
 * It then wires listeners and starts GetMapOverlayTask, which builds the overlays on a worker
 * thread before overlayMap puts them on the map and fits the visible region. Tapping a pin opens
 * one shared PopupWindow, and tapping its callout opens that stream. mIsShowMe and
 * mMyLocationOverlay are kept in step across the button handler, pause/resume and overlayMap.
 */
package com.draveno.activity.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.BaseMapActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.map.Coordinate2D;
import com.draveno.map.GeoRegion;
import com.draveno.map.MapUtils;
import com.draveno.map.StreamMapOverlays;
import com.draveno.map.StreamOverlay;
import com.draveno.map.StreamOverlayPopupView;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

public class MapStreamShowActivity extends BaseMapActivity implements
				StreamOverlay.onTapOverlayListener, SegmentedControlView.OnButtonSelectedListener,
				StreamOverlayPopupView.onTapPopupRightCalloutListener,
				StreamOverlayPopupView.onTapPopupTextAreaListener {

	private static final String INTENT_ACTION = "com.foobar.action.map.MapStreamShowActivity";
	private static final String INTENT_EXTRA_STREAM_CTO_LIST = "StreamCTOList";
	private static final String INTENT_EXTRA_TITLE = "Title";

	private static final String TAG = "com.foobar.activity.MapStreamShowActivity";
	public static final int MAP_STREAM_SHOW_MAX_COUNT = 20;

	public static final int POPUP_WINDOW_STATUS_HEIGHT = 120;
	public static final int POPUP_WINDOW_CHECKIN_HEIGHT = 60;
	public static final int POPUP_WINDOW_WIDTH = 280;
	public static final int POPUP_WINDOW_OFFSET_Y = -15;
	private static final String SIS_RUNNING_KEY = "running";
		
	private PopupWindow mPopupWindow;
	private SegmentedControlView mSegmentedControlView;
	private Button mBackButton;
	private Button mShowMeButton;
	private MapView mMapView;
	private StreamMapOverlays mStreamMapOverlays;
	private StreamOverlayPopupView mPopupView;
	private MyLocationOverlay mMyLocationOverlay;

	private ArrayList<StreamCTO> mStreamCTOList;
	private String mTitle;
	private AsyncTask<Void, Void, ArrayList<StreamOverlay>> mGetMapOverlayTask;
	private StreamCTO mSelectedStreamCTO;
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mIsShowMe = false;
	
	/**
	 * Extras are added only when the list is non-null, so a title passed with a null list is
	 * dropped and the activity shows an empty map without starting the overlay task.
	 */
	public static void show(Context context, ArrayList<StreamCTO> streamList, String title) {
		Intent intent = new Intent(context, MapStreamShowActivity.class);
		if (streamList != null) {
			intent.putExtra(INTENT_EXTRA_STREAM_CTO_LIST, streamList);
			intent.putExtra(INTENT_EXTRA_TITLE, title);	
		}
		context.startActivity(intent);
	}
	
	/**
	 * Without extras both fields stay null, and the later null checks then skip the overlay work.
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mStreamCTOList = bundle.getParcelableArrayList(INTENT_EXTRA_STREAM_CTO_LIST);
			mTitle = bundle.getString(INTENT_EXTRA_TITLE);
		}
		
		if (mStreamCTOList != null && mStreamCTOList.isEmpty()) {
			
		}
	}
	
	@Override
	public void OnButtonSelected(SegmentedControlView segmentedControlView,
			int selectedIndex) {
		final int MAP_NORMAL = 1;
		final int MAP_SATELLITE = 2;
		final int MAP_TRAFFIC = 3;

		// selectedIndex is zero-based, so adding one maps it onto the constants, e.g. index 1
		// becomes 2, which is satellite. Each case sets all three flags so only one mode is on at
		// a time, and any other index changes nothing.
		switch (selectedIndex + 1) {
		case MAP_NORMAL:
			if (mMapView != null) {
				mMapView.setStreetView(true);
				mMapView.setSatellite(false);
				mMapView.setTraffic(false);
			}
			break;
		case MAP_SATELLITE:
			if (mMapView != null) {
				mMapView.setStreetView(false);
				mMapView.setSatellite(true);
				mMapView.setTraffic(false);
			}
			break;
		case MAP_TRAFFIC:
			if (mMapView != null) {
				mMapView.setStreetView(false);
				mMapView.setSatellite(false);
				mMapView.setTraffic(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTap(StreamOverlay streamOverlay, GeoPoint tapPoint,
			MapView mapView) {
		// The popup's content depends on this selection, and the previous popup is dismissed
		// before the one window is refilled and shown again.
		mSelectedStreamCTO = streamOverlay.getStreamCTO();

		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}

		byte streamTypeId = mSelectedStreamCTO.getStreamTypeId();
		View view = mPopupView.getView(mSelectedStreamCTO, null);

		mPopupWindow.setContentView(view);
		mPopupWindow.setWidth(POPUP_WINDOW_WIDTH);

		// Status items get the taller 120 px popup and all other types get 60 px.
		if (WAOUtils.isStatus(streamTypeId)) {
			mPopupWindow.setHeight(POPUP_WINDOW_STATUS_HEIGHT);
		} else {
			mPopupWindow.setHeight(POPUP_WINDOW_CHECKIN_HEIGHT);
		}

		Point screenCoords = new Point();
		// Converts the tapped geo point to pixel coordinates within the map. With a 480 px wide,
		// 800 px high screen and a tap at y = 500, the popup is shifted 100 px right and 300 + 15
		// = 315 px up from the anchor's bottom edge.
		mapView.getProjection().toPixels(tapPoint, screenCoords);

		// Center the popup horizontally and anchor it just above the tapped point.
		mPopupWindow.showAsDropDown(mMapView, (mScreenWidth - POPUP_WINDOW_WIDTH) / 2, -(mScreenHeight - screenCoords.y) + POPUP_WINDOW_OFFSET_Y);
	}

	/**
	 * Closes the popup, then opens the detail screen for the item the popup view holds.
	 */
	@Override
	public void onTapRightCallout(StreamOverlayPopupView streamOverlayPopupView) {
		if (mPopupWindow != null && streamOverlayPopupView != null) {

			mPopupWindow.dismiss();
			showStream(streamOverlayPopupView.getStreamCTO());
		}
	}
	
	@Override
	public void onTapTextArea(StreamOverlayPopupView streamOverlayPopupView) {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * requestWindowFeature must come before setContentView, and the prepare steps must run in this
	 * order because each uses objects created by the one before it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		parseIntent(intent);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.map_stream_show);
		prepareView();
		prepareData();
		populateView();
		prepareAction();
		// onResume runs right after this and calls doGetMapOverlays again, so the running-task
		// check in that method normally just logs a warning there.
		doGetMapOverlays();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void prepareView() {
		mSegmentedControlView = (SegmentedControlView) findViewById(R.id.Map_Stream_Show_SegmentedControlView);
		mBackButton = (Button) findViewById(R.id.Map_Stream_Show_Back_Button);
		mShowMeButton = (Button) findViewById(R.id.Map_Stream_Show_Show_Me_Button);

		mMapView = (MapView) findViewById(R.id.Map_Stream_Show_MapView);

		// The drawable needs bounds before it can be drawn, so it is given its intrinsic size
		// before being used as the pin marker.
		Drawable marker = getResources().getDrawable(R.drawable.map_pin);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
		mStreamMapOverlays = new StreamMapOverlays(marker, null);

		mPopupView = new StreamOverlayPopupView(this,
						R.layout.popup_window_map_overlay_user_stream,
						R.layout.popup_window_map_overlay_user_stream,
						R.layout.popup_window_map_overlay_user_stream);
		// A single PopupWindow is reused for every tap and is re-filled in onTap.
		mPopupWindow = new PopupWindow(this);
	}

	private void prepareData() {
		// Screen size is read once here and used only to place the popup.
		mScreenWidth = WidgetUtils.getScreenWidth(null);
		mScreenHeight = WidgetUtils.getScreenHeight(null);

		if (mStreamCTOList != null) {
			mStreamMapOverlays.setStreamCTOList(mStreamCTOList);
		}
	}

	private void populateView() {
		mMapView.setBuiltInZoomControls(true);

		String[] buttonText = {
						StringUtils.getLocalizedString(R.string.Button_Map_Standard_Button_Text),
						StringUtils.getLocalizedString(R.string.Button_Map_Saterlite_Button_Text),
						StringUtils.getLocalizedString(R.string.Button_Map_Traffic_Button_Text) };

		// The control is 65 × 3 = 195 px wide and 42 px high.
		final int numberOfButtons = 3;
		final int widthPerButton = 65;
		final int segmentHeight = 42;
		int segmentWidth = widthPerButton * numberOfButtons;

		mSegmentedControlView.addViews(this, numberOfButtons, segmentWidth,
						segmentHeight, buttonText);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		// Starts on the first segment, the standard street map.
		mSegmentedControlView.setSelectedButton(0);
	}

	private void prepareAction() {
		mStreamMapOverlays.setOnTapOverlayListener(this);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		mPopupView.setOnTapPopupRightCalloutListener(this);
		mPopupView.setOnTapPopupTextAreaListener(this);
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		mShowMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the flag makes onPause/onResume toggle the sensors and makes overlayMap
				// re-add this overlay after it clears the map.
				mIsShowMe = true;
				// A previous overlay is switched off and removed first, so repeated taps do not
				// stack location layers or leave sensors running.
				if (mMyLocationOverlay != null) {
					mMyLocationOverlay.disableCompass();
					mMyLocationOverlay.disableMyLocation();
					mMapView.getOverlays().remove(mMyLocationOverlay);
				}
				mMyLocationOverlay = new MyLocationOverlay(v.getContext(), mMapView);
				mMapView.getOverlays().add(mMyLocationOverlay);
				mMyLocationOverlay.enableCompass();
				mMyLocationOverlay.enableMyLocation();
				// The map animates to the user's position only once the first location fix
				// arrives.
				mMyLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());
					}
				});
			}
		});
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
		
		// mIsShowMe is set only in the show-me handler, which always assigns mMyLocationOverlay,
		// so the overlay is non-null here.
		if (mIsShowMe) {
			mMyLocationOverlay.disableCompass();
			mMyLocationOverlay.disableMyLocation();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the overlays on every resume, not just after creation.
		doGetMapOverlays();
		if (mIsShowMe) {
			mMyLocationOverlay.enableCompass();
			mMyLocationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only a task that is still running is cancelled. A cancelled AsyncTask does not call
		// onPostExecute, so overlayMap is not reached after the activity is gone.
		if (mGetMapOverlayTask != null
						&& mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetMapOverlayTask.cancel(true);
		}
		super.onDestroy();
	}

	private void showStream(StreamCTO streamCTO) {
		ActivityUtils.showStream(this, streamCTO);
	}

	private void cancel() {
		this.finish();
	}

	private void overlayMap() {
		if (mStreamCTOList != null && mStreamMapOverlays != null) {
			List<Overlay> mapOverlays = mMapView.getOverlays();

			// Clearing removes every overlay, the location layer included, which is why the
			// location overlay is added back below when show-me is active.
			mapOverlays.clear();
			mapOverlays.addAll(mStreamMapOverlays.getStreamOverlayList());
			if (mIsShowMe) {
				mapOverlays.add(mMyLocationOverlay);
			}

			// The map region is fitted to span the coordinates of all annotations built by the
			// task.
			ArrayList<Coordinate2D> coordinateList = MapUtils
							.getCoordinateList(mStreamMapOverlays
											.getMapAnnotationList());
			GeoRegion geoRegion = MapUtils.getSpanRegion(coordinateList);
			MapUtils.setRegion(mMapView, geoRegion);
		}
	}
	
	private void doGetMapOverlays() {
		// Does nothing for a null or empty list. The running check stops overlapping tasks from
		// working on the same StreamMapOverlays at once.
		if (mStreamCTOList != null
						&& !mStreamCTOList.isEmpty()) {
			if (mGetMapOverlayTask != null
							&& mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
				DebugUtils.logWarning(TAG,
								"Already retrieving latest public stream.");
			} else {
				mGetMapOverlayTask = new GetMapOverlayTask().execute();
			}
		}
	}
	
	private class GetMapOverlayTask extends
					AsyncTask<Void, Void, ArrayList<StreamOverlay>> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public ArrayList<StreamOverlay> doInBackground(
						final Void... params) {
			// Runs on a worker thread and builds annotations and overlays inside
			// mStreamMapOverlays, which the UI thread later reads in overlayMap. The returned list
			// is used only to decide whether there is anything to show.
			mStreamMapOverlays.createAnnotationsWithMinDistance(0.0F);
			mStreamMapOverlays.createOverlays();
			return mStreamMapOverlays.getStreamOverlayList();
		}

		@Override
		public void onPostExecute(
						ArrayList<StreamOverlay> overlayList) {
			// An empty or null result leaves the map's overlays unchanged. The field is cleared
			// either way so the next doGetMapOverlays call can start a new task.
			if (overlayList != null
							&& !overlayList.isEmpty()) {
				overlayMap();

				mGetMapOverlayTask = null;
			}

			mGetMapOverlayTask = null;
		}
	}
}

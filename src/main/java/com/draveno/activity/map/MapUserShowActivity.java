/*
 * Displays a list of users as pins on a map, with a three-way segmented control for street,
 * satellite and traffic views, a back button, and a button that moves the map to the device's own
 * location. A caller starts it through show, which puts the list and a title into the intent;
 * onCreate reads them back, builds the views, gives the list to the user overlay helper, wires the
 * listeners, and then starts a background task that builds the overlays. When that task returns a
 * non-empty list, the map's overlays are replaced and the map is fitted to the annotation
 * coordinates. Tapping a pin opens a popup for that user, and tapping the popup's right callout
 * opens the user's detail screen and closes this one.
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
import com.draveno.activity.BaseMapActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.UserCTO;
import com.draveno.map.Coordinate2D;
import com.draveno.map.GeoRegion;
import com.draveno.map.MapUtils;
import com.draveno.map.UserMapOverlays;
import com.draveno.map.UserOverlay;
import com.draveno.map.UserOverlayPopupView;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map showing a list of users.
 * 
 */
public class MapUserShowActivity extends BaseMapActivity implements
		UserOverlay.onTapOverlayListener, SegmentedControlView.OnButtonSelectedListener,
		UserOverlayPopupView.onTapPopupRightCalloutListener, UserOverlayPopupView.onTapPopupTextAreaListener {
	private static final String TAG = "com.foobar.activity.MapUserShowActivity";

	// Constants
	private static final String INTENT_ACTION = "com.foobar.action.map.MapUserShowActivity";
	/**
	 * Extra keys written by show and read by parseIntent; both sides must use the same strings, or
	 * the receiving side reads null.
	 */
	private static final String INTENT_EXTRA_USER_CTO_LIST = "UserCTOList";
	private static final String INTENT_EXTRA_TITLE = "Title";
	private static final String SIS_RUNNING_KEY = "running";

	/**
	 * Popup size in pixels, passed straight to PopupWindow; onTap also uses the width to centre
	 * the popup across the screen, and the Y offset lifts it a further 30 pixels.
	 */
	public static final int POPUP_WINDOW_WIDTH = 240;
	public static final int POPUP_WINDOW_HEIGHT = 80;
	public static final int POPUP_WINDOW_OFFSET_Y = -30;

	public static final int MAP_USER_SHOW_MAX_COUNT = 20;

	// UI Controls
	private MapView mMapView;
	private Button mBackButton;
	private Button mShowMeButton;
	private SegmentedControlView mSegmentedControlView;

	// Private Members
	private UserCTO mSelectedUserCTO;
	/**
	 * Builds the content view for mPopupWindow, and a single PopupWindow is reused for every tap.
	 */
	private UserOverlayPopupView mPopupView;
	private PopupWindow mPopupWindow;
	/**
	 * Read once in prepareData and used only by onTap to place the popup.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private UserMapOverlays mUserMapOverlays;
	/**
	 * Holds the running overlay task so that doGetMapOverlays does not start a second one and
	 * onDestroy can cancel it; onPostExecute sets it back to null.
	 */
	private AsyncTask<Void, Void, ArrayList<UserOverlay>> mGetMapOverlayTask;
	private ArrayList<UserCTO> mUserCTOList;
	private String mTitle;
	private MyLocationOverlay mMyLocationOverlay;
	/**
	 * Becomes true on the first show-me press, which is also when mMyLocationOverlay is first
	 * created, so onPause and onResume touch the overlay only when it exists.
	 */
	private boolean mIsShowMe = false;

	/**
	 * Shows the map with the given user list.
	 * 
	 * 
	 * @param context
	 * @param userCTOList
	 * @param title
	 */
	public static void show(Context context, ArrayList<UserCTO> userCTOList,
			String title) {
		// The title is added only together with a non-null list, so a null list starts the screen
		// with neither extra and nothing is drawn.
		Intent intent = new Intent(context, MapUserShowActivity.class);

		if (userCTOList != null) {
			intent.putExtra(INTENT_EXTRA_USER_CTO_LIST, userCTOList);
			intent.putExtra(INTENT_EXTRA_TITLE, title);
		}
		context.startActivity(intent);
	}

	private void parseIntent(Intent intent) {
		Bundle updatedMessage = intent.getExtras();
		if (updatedMessage != null) {
			// Both values stay null when there are no extras; every later use of mUserCTOList
			// checks it for null first.
			mUserCTOList = updatedMessage
					.getParcelableArrayList(INTENT_EXTRA_USER_CTO_LIST);
			mTitle = updatedMessage.getString(INTENT_EXTRA_TITLE);
		}
		if (mUserCTOList != null) {
			if (mUserCTOList.isEmpty()) {
			}
		}
	}

	/**
	 * Called When an Button is selected by the user.
	 * 
	 * @param segmentedControlView
	 * @param buttonIndex
	 *            : 0-based
	 */
	@Override
	public void OnButtonSelected(SegmentedControlView segmentedControlView,
			int buttonIndex) {
		// The index is shifted to start at 1: index 0 selects street view, 1 satellite and 2
		// traffic, and each case turns the other two modes off. Any other index leaves the map as
		// it is.
		switch (buttonIndex + 1) {
		case 1:
			if (mMapView != null) {
				mMapView.setStreetView(true);
				mMapView.setSatellite(false);
				mMapView.setTraffic(false);
			}
			break;
		case 2:
			if (mMapView != null) {
				mMapView.setStreetView(false);
				mMapView.setSatellite(true);
				mMapView.setTraffic(false);
			}
			break;
		case 3:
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

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Parse Intent From Other Activities
		Intent intent = getIntent();
		// Runs before the views exist so that prepareData already has mUserCTOList.
		parseIntent(intent);

		// Prepare Views
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.map_user_show);

		// Order matters: prepareView creates mUserMapOverlays and mPopupView, which prepareData
		// and prepareAction then use.
		prepareView();
		prepareData();
		populateView();
		prepareAction();

		// Started last, once the overlay helper has the list and its tap listener.
		doGetMapOverlays();
	}

	/**
	 * Override - Whether route is display or not
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	// UI Controls Initialize
	private void prepareView() {
		mSegmentedControlView = (SegmentedControlView) findViewById(R.id.Map_User_Show_SegmentedControlView);
		mBackButton = (Button) findViewById(R.id.Map_User_Show_Back_Button);
		mShowMeButton = (Button) findViewById(R.id.Map_User_Show_Show_Me_Button);
		mMapView = (MapView) findViewById(R.id.Map_User_Show_MapView);

		Drawable marker = getResources().getDrawable(R.drawable.map_pin);
		// The bounds place the marker at its natural size with its top-left corner at the origin.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
				.getIntrinsicHeight());
		mUserMapOverlays = new UserMapOverlays(marker, null);

		mPopupView = new UserOverlayPopupView(this,
				R.layout.popup_window_map_overlay_user);
		// Created without content; onTap sets the content, width and height on every tap.
		mPopupWindow = new PopupWindow(MapUserShowActivity.this);
	}

	private void prepareData() {
		mScreenWidth = WidgetUtils.getScreenWidth(null);
		mScreenHeight = WidgetUtils.getScreenHeight(null);

		if (mUserCTOList != null) {
			// The helper must hold the list before the background task builds annotations from it.
			mUserMapOverlays.setUserCTOList(mUserCTOList);
		}
	}

	// UI Controls Values Populate
	private void populateView() {
		mMapView.setBuiltInZoomControls(true);

		String[] buttonText = {
				StringUtils.getLocalizedString(R.string.Button_Map_Standard_Button_Text),
				StringUtils.getLocalizedString(R.string.Button_Map_Saterlite_Button_Text),
				StringUtils.getLocalizedString(R.string.Button_Map_Traffic_Button_Text) };
		// Three segments of 65 give a total width of 195 with a height of 42; the count must match
		// the length of buttonText.
		int numberOfButtons = 3;
		int totalWidth = (int) (65 * numberOfButtons);
		int maxHeight = 42;

		mSegmentedControlView.addViews(this, numberOfButtons, totalWidth,
				maxHeight, buttonText);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		mSegmentedControlView.setSelectedButton(0);
	}

	// UI Action controls
	private void prepareAction() {
		mUserMapOverlays.setOnTapOverlayListener(this);
		mSegmentedControlView.setOnButtonSelectedListener(this);

		mPopupView.setOnTapPopupRightCalloutListener(this);
		mPopupView.setOnTapPopupTextAreaListener(this);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapUserShowActivity.this.cancel();
			}
		});
		mShowMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Any earlier location overlay is switched off and removed before a new one is
				// added, so repeated presses leave only one on the map. runOnFirstFix animates the
				// map to the device location once a fix arrives.
				mIsShowMe = true;
				if (mMyLocationOverlay != null) {
					mMyLocationOverlay.disableCompass();
					mMyLocationOverlay.disableMyLocation();
					mMapView.getOverlays().remove(mMyLocationOverlay);
				}
				mMyLocationOverlay = new MyLocationOverlay(v.getContext(), mMapView);
				mMapView.getOverlays().add(mMyLocationOverlay);
				mMyLocationOverlay.enableCompass();
				mMyLocationOverlay.enableMyLocation();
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
		// Location and compass updates stop while the screen is paused and restart in onResume.
		if (mIsShowMe) {
			mMyLocationOverlay.disableMyLocation();
			mMyLocationOverlay.disableCompass();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mIsShowMe) {
			mMyLocationOverlay.enableMyLocation();
			mMyLocationOverlay.enableCompass();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only a running task is cancelled; cancel(true) also interrupts its background thread.
		if (mGetMapOverlayTask != null
				&& mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetMapOverlayTask.cancel(true);
		}

		super.onDestroy();
	}

	private void cancel() {
		finish();
	}

	private void overlayMap() {
		if (mUserCTOList == null) {
			return;
		}

		List<Overlay> mapOverlays = mMapView.getOverlays();
		// Clearing replaces every overlay, including a location overlay added by the show-me
		// button. The map is then fitted to a region spanning all annotation coordinates.
		mapOverlays.clear();
		mapOverlays.addAll(mUserMapOverlays.getUserOverlayList());

		ArrayList<Coordinate2D> coordinateList = MapUtils
				.getCoordinateList(mUserMapOverlays.getMapAnnotationList());
		GeoRegion geoRegion = MapUtils.getSpanRegion(coordinateList);
		MapUtils.setRegion(mMapView, geoRegion);
	}

	private void doGetMapOverlays() {
		// With a null or empty list there is nothing to draw, so no task starts.
		if (mUserCTOList == null || mUserCTOList.isEmpty()) {
			return;
		}

		if (mGetMapOverlayTask != null
				&& mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
			DebugUtils.logWarning(TAG, "Already retrieving latest public stream.");
		} else {
			mGetMapOverlayTask = new GetMapOverlayTask().execute(new Void[0]);
		}
	}

	private class GetMapOverlayTask extends
			AsyncTask<Void, Void, ArrayList<UserOverlay>> {
		@Override
		public void onPreExecute() {// Before Background Task

		}

		@Override
		public void onProgressUpdate(Void... values) {

			
		}

		@Override
		public ArrayList<UserOverlay> doInBackground(Void... params) {
			
			// Runs off the UI thread and fills mUserMapOverlays, whose overlay list overlayMap
			// later reads on the UI thread.
			mUserMapOverlays.createAnnotationsWithMinDistance(0f);
			mUserMapOverlays.createOverlays();
			return mUserMapOverlays.getUserOverlayList();
		}

		@Override
		public void onPostExecute(ArrayList<UserOverlay> list) {// After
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

	@Override
	public void onTap(UserOverlay userOverlay, GeoPoint point,
			MapView mapView) {
		// Remembers the tapped user, closes any popup that is open and rebuilds the content for
		// this user.
		mSelectedUserCTO = userOverlay.getUserCTO();
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		
		View popupView = mPopupView.getView(mSelectedUserCTO, null);
		mPopupWindow.setContentView(popupView);
		mPopupWindow.setHeight(POPUP_WINDOW_HEIGHT);
		mPopupWindow.setWidth(POPUP_WINDOW_WIDTH);

		Point pt = new Point();
		mapView.getProjection().toPixels(point, pt);
		
		// X centres the popup: on a 480-pixel-wide screen, (480 - 240) / 2 = 120. Y is measured
		// from the map view anchor: with a screen height of 800 and the pin at pixel y 500, -(800
		// - 500) - 30 = -330.
		mPopupWindow.showAsDropDown(mMapView, (mScreenWidth - POPUP_WINDOW_WIDTH) / 2, -(mScreenHeight - pt.y) + POPUP_WINDOW_OFFSET_Y);
	}

	@Override
	public void onTapRightCallout(
			UserOverlayPopupView userOverlayPopupView) {		
		// The popup is closed first; if the user data is missing the screen stays open, otherwise
		// the detail screen opens and this one finishes.
		mPopupWindow.dismiss();

		UserCTO userCTO = userOverlayPopupView.getUserCTO();
		if (userCTO == null || userCTO.getUserTO() == null) {
			return;
		}

		UserShowActivity.show(this, userCTO.getUserTO().getUid(), userCTO);
		finish();
	}
	@Override
	public void onTapTextArea(UserOverlayPopupView userOverlayPopupView) {
		// A tap on the text area only closes the popup.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
}

/*
 * Shows the photos of a stream list as pins on a Google map, and lets the user switch map mode,
 * locate themselves and open a photo or stream from a pin's popup. show() packs the album and
 * stream data into an Intent, and onCreate unpacks it with parseIntent. onCreate then builds the
 * views, data and listeners in that order and starts GetMapOverlayTask. That task builds the pin
 * overlays in the background, and on the UI thread overlayMap attaches them and fits the map to
 * them. Tapping a pin opens a PopupWindow near it. The popup's callouts lead either to a slide
 * show or to the stream screen.
 */
package com.draveno.activity.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.draveno.activity.album.AlbumPhotoGallerySlideShowActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.map.Coordinate2D;
import com.draveno.map.GeoRegion;
import com.draveno.map.MapUtils;
import com.draveno.map.PhotoMapOverlays;
import com.draveno.map.PhotoOverlay;
import com.draveno.map.PhotoOverlayPopupView;
import com.draveno.to.AlbumTO;
import com.draveno.util.StringUtils;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the taps from the pins, the popup and the map-mode selector itself, so every callback
 * works on the activity's shared fields.
 */
public class MapPhotoShowActivity extends BaseMapActivity
	implements
		PhotoOverlay.onTapOverlayListener, 
		PhotoOverlay.onTapPhotoListener,
		SegmentedControlView.OnButtonSelectedListener,
		PhotoOverlayPopupView.onTapPopupRightCalloutListener,
		PhotoOverlayPopupView.onTapPopupTextAreaListener,
		PhotoOverlayPopupView.onTapPopupPhotoListener {

	private static final String TAG = "com.foobar.activity.MapPhotoShowActivity";

	private static final String INTENT_ACTION = "com.foobar.action.map.MapPhotoShowActivity";

	private static final String INTENT_EXTRA_STREAM_CTO_LIST = "StreamCTOList";
	private static final String INTENT_EXTRA_TITLE = "Title";
	private static final String INTENT_EXTRA_ALBUM_TO = "AlbumTO";
	private static final String INTENT_EXTRA_ALBUM_ID = "AlbumID";
	private static final String INTENT_EXTRA_ALBUM_PASSWORD = "AlbumPassword";

	/** SaveInstance Key */
	private static final String SIS_RUNNING_KEY = "running";

	public static final int MAP_STREAM_SHOW_MAX_COUNT = 20;

	/**
	 * Popup size and vertical nudge in pixels, used by onTap when it places the popup over the
	 * tapped pin.
	 */
	public static final int POPUP_WINDOW_WIDTH = 240;
	public static final int POPUP_WINDOW_PHOTO_HEIGHT = 85;
	public static final int POPUP_WINDOW_OFFSET_Y = -35;
	
	private SegmentedControlView	mSegmentedControlView;
	private Button mBackButton;
	private Button mShowMeButton;
	private MapView mMapView;
	
	private PhotoMapOverlays 		mPhotoMapOverlays;
	private PhotoOverlayPopupView	mPopupView;
	private PopupWindow				mPopupWindow;
	private MyLocationOverlay mMyLocationOverlay;
	
	/**
	 * Holds the overlay-building task only while it may still be running; both doGetMapOverlays
	 * and onDestroy check its status.
	 */
	private AsyncTask<Void, Void, ArrayList<PhotoOverlay>> mGetMapOverlayTask;
	
	/**
	 * Screen size, cached by prepareData so that onTap can convert a pin's pixel position into
	 * popup offsets.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	private ArrayList<StreamCTO> mStreamCTOList;
	private String	mTitle;
	private AlbumTO mAlbumTO;
	private int	mAlbumId;
	private String	mAlbumPassword;
	
	/**
	 * The stream behind the pin tapped most recently.
	 */
	private StreamCTO	mSelectedStreamCTO;
	
	/**
	 * Becomes true on the first "show me" tap and is never reset, so onPause and onResume can rely
	 * on mMyLocationOverlay being non-null.
	 */
	private boolean mIsShowMe = false;
	
	/**
	 * The title is stored only when a stream list is given. The stream list travels as a
	 * parcelable list and the album as a Serializable, matching the getters used in parseIntent.
	 */
	public static void show(Context context, int albumId, AlbumTO albumTO, ArrayList<StreamCTO> streamCTOList, String title, String albumPassword) {
		
		Intent intent = new Intent(context, MapPhotoShowActivity.class);
		
		if (streamCTOList != null) {
			intent.putExtra(INTENT_EXTRA_STREAM_CTO_LIST, streamCTOList);
			intent.putExtra(INTENT_EXTRA_TITLE, title);
		}

		if (albumTO != null) {
			intent.putExtra(INTENT_EXTRA_ALBUM_TO, albumTO);
		}
		intent.putExtra(INTENT_EXTRA_ALBUM_ID, albumId);
		intent.putExtra(INTENT_EXTRA_ALBUM_PASSWORD, albumPassword);
    	context.startActivity(intent);

	}

	/**
	 * If the Intent has no extras, every field keeps its default: null lists and strings, and
	 * album id 0.
	 */
	private void parseIntent(Intent intent) {
		Bundle data = intent.getExtras();
		if (data != null) {
			mStreamCTOList = data.getParcelableArrayList(INTENT_EXTRA_STREAM_CTO_LIST);
			mTitle = data.getString(INTENT_EXTRA_TITLE);
			mAlbumTO = (AlbumTO)data.getSerializable(INTENT_EXTRA_ALBUM_TO);
			mAlbumId = data.getInt(INTENT_EXTRA_ALBUM_ID);
			mAlbumPassword = data.getString(INTENT_EXTRA_ALBUM_PASSWORD);
			
		}
		if (mStreamCTOList != null && mStreamCTOList.isEmpty()) {
			
		}
	}
	
	public void OnButtonSelected(SegmentedControlView segmentControlView, int selectedIndex) {
		// Selector index 0 maps to case 1 (standard street view), index 1 to satellite and index 2
		// to traffic. Each case switches the other two modes off, so only one mode is ever on, and
		// any other index is ignored.
		switch (selectedIndex + 1) {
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
	
	@Override
	public void onTap(PhotoOverlay photoOverlay, GeoPoint p, MapView mapView) {
		mSelectedStreamCTO = photoOverlay.getStreamCTO();
		// A single PopupWindow is reused for every pin, so any popup already showing is closed
		// before its content is replaced.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}

		View popupView = mPopupView.getView(mSelectedStreamCTO, null);
		mPopupView.setPosition(photoOverlay.getPosition());

		mPopupWindow.setContentView(popupView);
		mPopupWindow.setWidth(POPUP_WINDOW_WIDTH);
		mPopupWindow.setHeight(POPUP_WINDOW_PHOTO_HEIGHT);
		
		Point screenPoint = new Point();
		mapView.getProjection().toPixels(p, screenPoint);

		// showAsDropDown anchors at the map view's bottom-left corner. The x offset centres the
		// 240px popup: on a 480px screen it is (480-240)/2 = 120. The y offset lifts the popup
		// from the bottom up to the pin and then 35px higher. For an 800px screen and a pin at
		// y=300 it is -(800-300)-35 = -535.
		mPopupWindow.showAsDropDown(mMapView, (mScreenWidth - POPUP_WINDOW_WIDTH) / 2, -(mScreenHeight - screenPoint.y) + POPUP_WINDOW_OFFSET_Y);
	}
	
	@Override
	public void onTapPhoto(PhotoOverlay photoOverlay, GeoPoint p, MapView mapView) {
		// Tapping the photo of a pin behaves exactly like tapping the pin.
		onTap(photoOverlay, p, mapView);
	}

	@Override
	public void onTapRightCallout(PhotoOverlayPopupView photoOverlayPopupView) {
		// The popup is closed before finish() so that it does not stay attached to a window that
		// is going away.
		mPopupWindow.dismiss();
		showStream(photoOverlayPopupView.getStreamCTO());
		finish();
	}
	
	@Override
	public void onTapPopupPhoto(PhotoOverlayPopupView photoOverlayPopupView) {
		StreamCTO streamCTO = photoOverlayPopupView.getStreamCTO();
		if (streamCTO != null) {
			// The selected stream must be a PhotoStatusCTO, or the cast throws. The whole list is
			// passed along so the slide show can page through all of the map's photos.
			AlbumPhotoGallerySlideShowActivity.show(this, mAlbumId, mAlbumTO, mAlbumPassword, photoOverlayPopupView.getPosition(), (PhotoStatusCTO)streamCTO, mStreamCTOList, 1);
		}

	}

	@Override
	public void onTapTextArea(PhotoOverlayPopupView photoOverlayPopupView) {
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The Intent must be parsed first because prepareData and doGetMapOverlays read
        // mStreamCTOList.
        Intent intent = getIntent();
        parseIntent(intent);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_photo_show);

		// Order matters: the later steps use the views and objects that prepareView creates, and
		// the task needs the overlays that prepareData filled.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
		
		doGetMapOverlays();

    }
	
	private void prepareView() {
		mSegmentedControlView = (SegmentedControlView)findViewById(R.id.Map_Photo_Show_SegmentedControlView);
		mBackButton = (Button)findViewById(R.id.Map_Photo_Show_Back_Button);
		mShowMeButton = (Button)findViewById(R.id.Map_Photo_Show_Show_Me_Button);
		mMapView = (MapView)findViewById(R.id.Map_Photo_Show_MapView);
		
		Drawable marker = this.getResources().getDrawable(R.drawable.map_pin);
		// Overlay markers need explicit bounds to be drawn; this uses the drawable's natural size.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		mPhotoMapOverlays = new PhotoMapOverlays(marker, null);

		mPopupView = new PhotoOverlayPopupView(this, R.layout.popup_window_map_overlay_photo);
		mPopupWindow = new PopupWindow(this);
	}
	
	private void prepareData() {
		// Cached so that onTap can compute popup offsets without querying the screen size again.
		mScreenWidth = WidgetUtils.getScreenWidth(null);
		mScreenHeight = WidgetUtils.getScreenHeight(null);
		if (mStreamCTOList != null) {
			mPhotoMapOverlays.setStreamCTOList(mStreamCTOList);
		}

	}
	
	private void populateView() {
		mMapView.setBuiltInZoomControls(true);
	
		String buttonText[] = {
				StringUtils.getLocalizedString(R.string.Button_Map_Standard_Button_Text),
				StringUtils.getLocalizedString(R.string.Button_Map_Saterlite_Button_Text),
				StringUtils.getLocalizedString(R.string.Button_Map_Traffic_Button_Text)};

		int buttonCount = 3;
		// Each of the three buttons is 65px wide, giving a selector 195px wide and 42px tall.
		int segmentedControlWidth = buttonCount * 65;
		
		mSegmentedControlView.addViews(this, buttonCount, segmentedControlWidth, 42, buttonText);
		mSegmentedControlView.setOnButtonSelectedListener(this);

		// Index 0 is the standard map mode in OnButtonSelected.
		mSegmentedControlView.setSelectedButton(0);

	}
	
	private void prepareAction() {
		mPhotoMapOverlays.setOnTapOverlayListener(this);
		mPhotoMapOverlays.setOnTapPhotoListener(this);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		mPopupView.setOnTapPopupRightCalloutListener(this);
		mPopupView.setOnTapPopupTextAreaListener(this);
		mPopupView.setOnTapPopupPhotoListener(this);
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		mShowMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsShowMe = true;
				// Any previous location overlay is switched off and removed first, so repeated
				// taps leave at most one location overlay on the map.
				MapView mapView = mMapView;
				if (mMyLocationOverlay != null) {
					mMyLocationOverlay.disableCompass();
					mMyLocationOverlay.disableMyLocation();
					mapView.getOverlays().remove(mMyLocationOverlay);
				}
				mMyLocationOverlay = new MyLocationOverlay(v.getContext(), mapView);
				mapView.getOverlays().add(mMyLocationOverlay); 
				mMyLocationOverlay.enableCompass();
				mMyLocationOverlay.enableMyLocation();
				// The map is centred on the user only once the first location fix arrives, because
				// until then getMyLocation has no position to give.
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
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location and compass updates are stopped while the activity is paused and restarted in
		// onResume, and only if the user has asked for them.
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
		
		// Cancelling the task stops onPostExecute from running and touching the map after the
		// activity is gone.
		if (mGetMapOverlayTask != null && mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetMapOverlayTask.cancel(true);
		}
		super.onDestroy();
	}

	private void showStream(StreamCTO streamCTO) {
		ActivityUtils.showStream(this, streamCTO);
	}

	private void cancel() {
		finish();
	}
	
	private void overlayMap() {
		if (mStreamCTOList != null) {
			List<Overlay> mapOverlays = mMapView.getOverlays();
			// Clearing the map's overlays also drops any location overlay added by "show me"; only
			// the photo pins are put back.
			mapOverlays.clear();
			mapOverlays.addAll(mPhotoMapOverlays.getPhotoOverlayList());
			
			ArrayList<Coordinate2D> coordList = MapUtils.getCoordinateList(mPhotoMapOverlays.getMapAnnotationList());
			// The map is zoomed and centred on a region that spans the coordinates of every
			// annotation.
			GeoRegion spanRegion = MapUtils.getSpanRegion(coordList);
			MapUtils.setRegion(mMapView, spanRegion);
		}
	}
	
	private void doGetMapOverlays() {
		// Nothing is started for a null or empty list, and a second run is refused while one is
		// still in progress.
		if (mStreamCTOList != null && !mStreamCTOList.isEmpty()) {
			if (mGetMapOverlayTask != null && mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
				return;
			}

			mGetMapOverlayTask = new GetMapOverlayTask().execute(new Void[0]);
		}
	}

	/**
	 * Builds the pin annotations and overlays off the UI thread, then attaches them to the map on
	 * the UI thread.
	 */
	private class GetMapOverlayTask extends AsyncTask<Void, Void, ArrayList<PhotoOverlay>> {
		
	    @Override
	    public void onPreExecute() {
			
	    }

		@Override
		public void onProgressUpdate(Void...values) {
			
		}

		@Override
		public ArrayList<PhotoOverlay> doInBackground(Void... args) {

			// This runs on a background thread and changes mPhotoMapOverlays, so the map is not
			// updated until onPostExecute. A minimum distance of 0 is passed here.
			mPhotoMapOverlays.createAnnotationsWithMinDistance(0.0f);
			mPhotoMapOverlays.createOverlays();
			return mPhotoMapOverlays.getPhotoOverlayList();
		}

		@Override
		public void onPostExecute(ArrayList<PhotoOverlay> photoOverlayList) {

			// The map is changed only when at least one overlay was produced; in every case the
			// task reference is then cleared so that a later run can start.
			if (photoOverlayList != null && !photoOverlayList.isEmpty()) {
				overlayMap();
				mGetMapOverlayTask = null;
			}

			mGetMapOverlayTask = null;
		}
		
	}

}

/*
 * Lets the user look up an address, shows the geocoded places on a map or in a list, and hands a
 * chosen place to PlaceCheckinCreateActivity. The first place in placeTOList feeds
 * placeMapDraggableOverlays as one movable pin, and any further places feed placeMapOverlays.
 * Background tasks build both overlay sets, then overlayMap puts them on the MapView and fits the
 * visible region to them. Dropping the pin stores its coordinate and starts reverse geocoding,
 * whose first result replaces the pin's place and reopens the popup. onCreate runs prepareView,
 * prepareData, populateView and prepareAction in that order because each uses fields the earlier
 * ones set. Failed requests leave a TOAException in the shared exception field, and
 * handleException either schedules a retry or asks the user.
 */
package com.draveno.activity.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.draveno.R;
import com.draveno.activity.BaseMapActivity;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.datasource.PlaceSearchArrayAdapter;
import com.draveno.map.Coordinate2D;
import com.draveno.map.GeoRegion;
import com.draveno.map.MapUtils;
import com.draveno.map.PlaceDraggableOverlay;
import com.draveno.map.PlaceMapDraggableOverlays;
import com.draveno.map.PlaceMapOverlays;
import com.draveno.map.PlaceOverlay;
import com.draveno.map.PlaceOverlayPopupView;
import com.draveno.to.PlaceTO;
import com.draveno.toa.GeoCodingTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for segment buttons, overlay taps, popup taps and pin drag events;
 * prepareAction registers all of them on this instance.
 */
public class MapSearchPlaceActivity extends BaseMapActivity implements PlaceOverlay.onTapOverlayListener, SegmentedControlView.OnButtonSelectedListener,
		PlaceOverlayPopupView.onTapPopupRightCalloutListener, PlaceOverlayPopupView.onTapPopupTextAreaListener,
		PlaceDraggableOverlay.onTapDraggableOverlayListener, PlaceDraggableOverlay.onTouchPhaseListener, PlaceDraggableOverlay.onReceiveCoordinateListener {
	private static final String			TAG							= "com.foobar.activity.MapSearchPlaceActivity";

	private static final String			INTENT_ACTION				= "com.foobar.action.map.MapSearchPlaceActivity";
	/**
	 * Extra keys written by show and read back by parseIntent, so the two must stay in step.
	 */
	private static final String			INTENT_EXTRA_QUERY_ADDRESS			= "QueryAddress";
	private static final String			INTENT_EXTRA_PLACE_CTO_LIST			= "PlaceTOList";

	private static final String			SIS_RUNNING_KEY				= "running";

	public static final long			POPUP_WINDOW_DELAY			= 1500;
	/**
	 * Popup size in pixels; showPopupView also uses the width to centre the popup, for example
	 * (480 - 240) / 2 = 120 on a 480-pixel-wide screen.
	 */
	public static final int				POPUP_WINDOW_HEIGHT			= 80;
	public static final int				POPUP_WINDOW_WIDTH			= 240;
	/**
	 * Subtracted in showPopupView, so its -30 adds 30 pixels to the vertical drop-down offset.
	 */
	public static final int				POPUP_WINDOW_OFFSET_Y		= -30;

	/**
	 * These ids equal the zero-based segment index plus one, which is how OnButtonSelected maps
	 * buttons to view types.
	 */
	public static final int				VIEW_TYPE_ID_MAP_VIEW_MAP	= 1;
	public static final int				VIEW_TYPE_ID_MAP_VIEW_SATERLITE	= 2;
	public static final int				VIEW_TYPE_ID_LIST_VIEW		= 3;

	public static final int				MAP_PLACE_SHOW_MAX_COUNT	= 20;

	/**
	 * Holds every place after the first one, drawn with the map_pin drawable.
	 */
	private PlaceMapOverlays				placeMapOverlays;
	/**
	 * Holds only the first place, shown as the movable pin.
	 */
	private PlaceMapDraggableOverlays		placeMapDraggableOverlays;

	private RelativeLayout				rootLayout;
	private EditText					searchBoxEditText;
	private Button						backButton;
	private Button						searchButton;
	private SegmentedControlView		segmentedControlView;
	private Button						checkinButton;
	private Button						showMeButton;
	private StreamListView				placeListView;
	private PlaceSearchArrayAdapter		placeArrayAdapter;
	private MapView						mapView;
	private PlaceOverlayPopupView		popupView;
	private PopupWindow					popupWindow;

	/**
	 * Set true when the search task finishes and false when it fails with an exception; tryAgain
	 * reruns only a request whose flag is false.
	 */
	private boolean						isGeoCodingSuccess;
	private boolean						isReverseGeoCodingSuccess;

	/**
	 * Task handles are kept so that a second task is not started while one is RUNNING, and so
	 * onDestroy can cancel them.
	 */
	private AsyncTask<String, Void, ArrayList<PlaceTO>>			searchPlaceTask;
	private AsyncTask<Void, Void, ArrayList<PlaceTO>>			reverseGeoCodingTask;

	private AsyncTask<Void, Void, ArrayList<PlaceOverlay>>				getMapOverlayTask;
	private AsyncTask<Void, Void, ArrayList<PlaceDraggableOverlay>>		getMapDraggableOverlayTask;

	/**
	 * Comes from the intent or the search box, and replaces the place name before any check-in.
	 */
	private String						queryAddress;
	/**
	 * Last coordinate reported by the pin. When latitude and longitude are both zero, the code
	 * treats it as not yet received.
	 */
	private double						draggableLatitude;
	private double						draggableLongitude;
	/**
	 * Full result list; its first element is the pin's place and the rest are map overlays.
	 */
	private ArrayList<PlaceTO>			placeTOList;
	private PlaceTO						selectedPlaceTO;
	/**
	 * Set to 171 or 172 just before handleException, to choose which not-found message to show.
	 */
	private int							dataRequestTypeId;
	/**
	 * Passed to the check-in screen; 4 when a pin coordinate was applied, otherwise 3.
	 */
	private int							pinDataSourceTypeId;

	private ProgressIndicatorView		progressIndicatorView;

	private MyLocationOverlay			myLocationOverlay;

	/**
	 * Guards onPause and onResume, because myLocationOverlay exists only after the show-me button
	 * has been tapped.
	 */
	private boolean						isShowMe					= false;
	private boolean						isInfoRetrieved;
	private boolean						isShownDraggablePopup		= false;
	/**
	 * While true, handleException skips the retry dialog.
	 */
	private boolean						isPaused;
	/**
	 * Incremented by handleException on each network failure and compared with zero to choose
	 * between a silent retry and the dialog.
	 */
	private int							RetryNo;											// the retry number.
	/**
	 * Written by doInBackground on a worker thread, read in onPostExecute on the UI thread, and
	 * cleared by handleException.
	 */
	private TOAException				exception;											// the exception.
	private boolean						isLoading					= false;
	/**
	 * Starts on the map view, matching populateView's setSelectedButton(0).
	 */
	private int							viewTypeId					= VIEW_TYPE_ID_MAP_VIEW_MAP;
	/**
	 * Read once in prepareData and used to clamp popup positions.
	 */
	private int							screenWidth;
	private int							screenHeight;
	/**
	 * Makes the move-pin toast appear once per activity instance, even though overlayMap runs
	 * after every overlay task.
	 */
	private boolean						isMovePinToastShown			= false;

	/**
	 * The list and query are only added when the list is non-null; without a list, prepareData
	 * seeds the default place and the query is dropped.
	 */
	public static void show(final Context context, final ArrayList<PlaceTO> placeTOList, final String queryAddress) {
		Intent intent = new Intent(context, MapSearchPlaceActivity.class);
		if (placeTOList != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_CTO_LIST, placeTOList);
			intent.putExtra(INTENT_EXTRA_QUERY_ADDRESS, queryAddress);
		}
		context.startActivity(intent);
	}

	/**
	 * Leaves the fields null when there are no extras; prepareData handles a null list.
	 */
	private void parseIntent(final Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			placeTOList = extras.getParcelableArrayList(INTENT_EXTRA_PLACE_CTO_LIST);
			queryAddress = extras.getString(INTENT_EXTRA_QUERY_ADDRESS);
		}
	}

	@Override
	public void OnButtonSelected(final SegmentedControlView segmentedControlView, final int buttonId) {
		// buttonId is zero-based, so adding one lines it up with the VIEW_TYPE_ID values. Each
		// case acts only when the view really changes, so re-tapping the selected segment does
		// nothing.
		switch (buttonId + 1) {
			case 1: // Map
				if (this.viewTypeId != VIEW_TYPE_ID_MAP_VIEW_MAP) {
					this.viewTypeId = VIEW_TYPE_ID_MAP_VIEW_MAP;
					switchView();
					if (this.mapView != null) {
						this.mapView.setStreetView(true);
						this.mapView.setSatellite(false);
						this.mapView.setTraffic(false);
					}
					refresh();
				}
				break;
			case 2: // Satellite
				if (this.viewTypeId != VIEW_TYPE_ID_MAP_VIEW_SATERLITE) {
					this.viewTypeId = VIEW_TYPE_ID_MAP_VIEW_SATERLITE;
					switchView();
					if (this.mapView != null) {
						this.mapView.setStreetView(false);
						this.mapView.setSatellite(true);
						this.mapView.setTraffic(false);
					}
					refresh();
				}
				break;
			case 3: // List
				if (this.viewTypeId != VIEW_TYPE_ID_LIST_VIEW) {
					this.viewTypeId = VIEW_TYPE_ID_LIST_VIEW;
					switchView();
					refresh();
				}
				break;
		}
	}

	@Override
	public void onTap(final PlaceOverlay placeOverlay, final GeoPoint point, final MapView mapView) {
		if (placeOverlay != null) {
			this.selectedPlaceTO = placeOverlay.getPlaceTO();
			Point p = new Point();
			mapView.getProjection().toPixels(point, p);

			showPopupView(this.selectedPlaceTO, p, false);
		}
	}

	@Override
	public void onTapDraggableOverlay(final PlaceDraggableOverlay draggableOverlay, final GeoPoint point, final MapView mapView) {
		if (draggableOverlay != null) {
			this.selectedPlaceTO = draggableOverlay.getPlaceTO();
			Point p = new Point();
			mapView.getProjection().toPixels(point, p);

			showPopupView(this.selectedPlaceTO, p, true);
		}
	}

	/**
	 * Shows Popup View.
	 * 
	 * @param pto the PlaceTO for tapped overlay.
	 * @param p the screen point for tapped overlay location.
	 * @param isDraggable whether the tapped overlay is the draggable one.
	 */
	private void showPopupView(final PlaceTO pto, Point p, boolean isDraggable) {
		// Null place or point shows nothing.
		if (pto != null && p != null) {
			// Only one popup is open at a time, so an open one is dismissed before it gets new
			// content.
			if (this.popupWindow.isShowing()) {
				this.popupWindow.dismiss();
			}

			// The popup is built from the place, and then its name label is overwritten with the
			// fixed move-pin text.
			View view = popupView.getView(pto, null);
			if (view != null) {
				PlaceOverlayPopupView.ViewHolder holder = (PlaceOverlayPopupView.ViewHolder)view.getTag();
				if (holder != null && holder.placeNameTextView != null) {
					holder.placeNameTextView.setText(R.string.Map_Search_Move_Pin_for_New_Address);
				}
			}

			// The type id is stored on the popup so onTapRightCallout knows which overlay opened
			// it (1 for the pin, 2 for a map overlay).
			if (isDraggable) {
				this.popupView.setPlaceOverlayTypeId(1);
			} else {
				this.popupView.setPlaceOverlayTypeId(2);
			}

			this.popupWindow.setContentView(view);
			this.popupWindow.setHeight(POPUP_WINDOW_HEIGHT);
			this.popupWindow.setWidth(POPUP_WINDOW_WIDTH);

			// An x outside the screen falls back to the centre, for example 240 on a 480-pixel
			// screen.
			if (p.x > this.screenWidth || p.x < 0) {
				p.x = this.screenWidth / 2;
			}
			// A y above 40 pixels or below the screen is replaced with 140.
			if (p.y > this.screenHeight || p.y <= 40) {
				p.y = 140;
			}

			// Example with screenHeight 800: p.y 300 gives -(500) + 30 = -470, which lies within
			// -760 to -10 and is kept; p.y 790 gives 20, which is out of range and becomes -660.
			int Y = -(this.screenHeight - p.y) - POPUP_WINDOW_OFFSET_Y;
			if (Y < -(this.screenHeight - 40) || Y > -10) { // 收回來
				Y = -(this.screenHeight - 140);
			}

			if (this.mapView != null) {
				// Anchored below the MapView, so the negative Y lifts the popup back up over the
				// map.
				this.popupWindow.showAsDropDown(this.mapView, (this.screenWidth - POPUP_WINDOW_WIDTH) / 2, Y);
			}
		}
	}

	private void selectDraggableOverlay() {
		if (this.placeMapDraggableOverlays != null && this.placeMapDraggableOverlays.getPlaceOverlayList() != null
				&& !this.placeMapDraggableOverlays.getPlaceOverlayList().isEmpty()) {
			// Only the first overlay is used, since the draggable set holds one place.
			PlaceDraggableOverlay draggableOverlay = this.placeMapDraggableOverlays.getPlaceOverlayList().get(0);
			if (draggableOverlay != null) {
				// Defaults to the top middle of the screen. When the pin has an on-screen
				// position, the point goes 38 pixels above it; for example, a pin at (200, 400)
				// gives (200, 362).
				Point p = new Point( this.screenWidth / 2, 140);
				Point cp = draggableOverlay.getCurrentScreenCoords();
				if (cp != null && cp.x > 0) {
					p.x = cp.x;
					p.y = cp.y - 38;
				}

				showPopupView(draggableOverlay.getPlaceTO(), p, true);
			}
		}
	}

	@Override
	public void onReceiveCoordinate(final PlaceDraggableOverlay draggableOverlay, final Coordinate2D coordinate, final MapView mapView) {
		// A null coordinate keeps the previous one, and doReverseGeoCoding still runs, but only if
		// that stored coordinate is non-zero.
		if (coordinate != null) {
			this.draggableLatitude = coordinate.getLatitude();
			this.draggableLongitude = coordinate.getLongitude();
		}

		doReverseGeoCoding();
	}

	@Override
	public void onTouchPhase(final PlaceDraggableOverlay draggableOverlay, final int actionId, final MapView mapView) {
		// Only action id 1 closes the popup; every other phase is ignored.
		switch (actionId) {
			case 1:
				dismissPopup();
				break;
		}
	}

	@Override
	public void onTapRightCallout(final PlaceOverlayPopupView popupView) {
		this.popupWindow.dismiss();
		if (popupView != null) {
			// The PlaceTO is changed in place, so the new coordinate and name also stay on the
			// object held by the overlay and list.
			PlaceTO pto = popupView.getPlaceTO();
			
			if (pto != null) {
				this.pinDataSourceTypeId = 3;
				int overlayId = popupView.getPlaceOverlayTypeId();
				switch (overlayId) {
					case 1: // draggable overlay
						// The stored pin coordinate replaces the place's position only once one
						// has been received; the source id then becomes 4.
						if (this.draggableLatitude != 0 || this.draggableLongitude != 0) {
							pto.setLatitude(this.draggableLatitude);
							pto.setLongitude(this.draggableLongitude);
							this.pinDataSourceTypeId = 4;
						}

						if (!StringUtils.isNullOrEmpty(this.queryAddress)) {
							pto.setPlaceName(this.queryAddress);
						}
						break;
					case 2: // map overlay
						if (!StringUtils.isNullOrEmpty(this.queryAddress)) {
							pto.setPlaceName(this.queryAddress);
						}
						break;
				}

				// Whatever the overlay type, a non-empty query replaces the place name before the
				// check-in screen opens.
				if (!StringUtils.isNullOrEmpty(this.queryAddress)) {
					pto.setPlaceName(this.queryAddress);
				}
				PlaceCheckinCreateActivity.show(this, pto, this.pinDataSourceTypeId);
			}
		}
	}

	@Override
	public void onTapTextArea(final PlaceOverlayPopupView popupView) {
		dismissPopup();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent is parsed before prepareData, because the data setup splits the list it
		// delivers.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		parseIntent(intent);

		// Must come before setContentView, as Android only accepts window features requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.place_search_place_home);
		prepareView();
		prepareData();
		populateView();
		prepareAction();

		// Started after prepareAction so the overlays already have their tap and drag listeners
		// when they are drawn.
		doGetMapOverlays();
		doGetMapDraggableOverlays();

		return;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Prepares the views.
	 */
	private void prepareView() {
		this.rootLayout = (RelativeLayout)findViewById(R.id.Place_Search_Place_Root_RelativeLayout);
		this.searchBoxEditText = (EditText)findViewById(R.id.Place_Search_Place_Input_EditText);
		this.backButton = (Button)findViewById(R.id.Place_Search_Place_Back_Button);
		this.searchButton = (Button)findViewById(R.id.Place_Search_Place_Search_Button);
		this.segmentedControlView = (SegmentedControlView)findViewById(R.id.Place_Search_Place_SegmentedControlView);
		this.checkinButton = (Button)findViewById(R.id.Place_Search_Place_Checkin_Button);
		this.showMeButton = (Button)findViewById(R.id.Place_Search_Place_Show_Me_Button);

		this.placeListView = (StreamListView)findViewById(R.id.Place_Search_Place_Place_ListView);
		this.mapView = (MapView)findViewById(R.id.Place_Search_Place_Place_MapView);

		// Bounds must be set for the drawable to draw at its own size; only the non-draggable
		// overlays get it.
		Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		this.placeMapOverlays = new PlaceMapOverlays(drawable, null);
		// Hides category icons, so search results show only the plain pin.
		this.placeMapOverlays.setIsShowPlaceCategoryIcon(false);
		this.placeMapDraggableOverlays = new PlaceMapDraggableOverlays(null, null);

		this.popupView = new PlaceOverlayPopupView(this, R.layout.popup_window_map_overlay_search_place);
		this.popupWindow = new PopupWindow(this);
	}

	/**
	 * Prepares the data.
	 */
	private void prepareData() {
		this.screenWidth = WidgetUtils.getScreenWidth(null);
		this.screenHeight = WidgetUtils.getScreenHeight(null);

		this.placeArrayAdapter = new PlaceSearchArrayAdapter(this, R.layout.adapter_place_search_place);
		// The default place starts as the selection and is also used when no list was passed in.
		this.selectedPlaceTO = PlaceTO.getDefaultPlace();

		// Example with 5 places: the list adapter gets all 5, the pin gets place 0 and the map
		// overlays get places 1 to 4. The sublists are copied into new ArrayLists because subList
		// is only a view of placeTOList.
		if (this.placeTOList != null && !this.placeTOList.isEmpty()) {
			this.placeArrayAdapter.setPlaceList(this.placeTOList);

			if (this.placeTOList.size() == 1) {
				this.placeMapDraggableOverlays.setPlaceTOList(this.placeTOList);
			} else {
				this.placeMapDraggableOverlays.setPlaceTOList(new ArrayList<PlaceTO>(this.placeTOList.subList(0, 1)));
				this.placeMapOverlays.setPlaceTOList(new ArrayList<PlaceTO>(this.placeTOList.subList(1, this.placeTOList.size())));
			}
		} else {
			// Builds a one-item list with the default place, so the pin always has a place to
			// show.
			this.placeTOList = new ArrayList<PlaceTO>();
			this.placeTOList.add(this.selectedPlaceTO);
			this.placeMapDraggableOverlays.setPlaceTOList(this.placeTOList);
			this.placeArrayAdapter.setPlaceList(this.placeTOList);
		}
	}

	/**
	 * Populates the data to the views.
	 */
	private void populateView() {
		this.mapView.setBuiltInZoomControls(true);

		// Search Box
		this.searchBoxEditText.setHint(R.string.Map_Search_Box_Place_Hint);
		updateSearchBox(this.queryAddress);

		// Segmented Control View
		int segmentedViewNoOfButtons = 3;
		String buttonStrings[] = { StringUtils.getLocalizedString(R.string.Button_Map_Standard_Button_Text), 
				StringUtils.getLocalizedString(R.string.Button_Map_Saterlite_Button_Text), 
				StringUtils.getLocalizedString(R.string.Button_List_View_Text) };

		// Three buttons of 65 pixels each make the control 195 by 42 pixels.
		int segmentedViewWidth = segmentedViewNoOfButtons * (65);
		int segmentedViewHeight = 42;
		this.segmentedControlView.addViews(this, segmentedViewNoOfButtons, segmentedViewWidth, segmentedViewHeight, buttonStrings);
		this.segmentedControlView.setOnButtonSelectedListener(this);
		// The listener is already set, but viewTypeId already equals the map id, so a callback
		// from this selection changes nothing.
		this.segmentedControlView.setSelectedButton(0);

		// Applies the initial visibility of the map and the list.
		switchView();
	}

	/**
	 * Prepares the actions.
	 */
	private void prepareAction() {
		this.placeMapOverlays.setOnTapOverlayListener(this);

		this.placeMapDraggableOverlays.setOnTapOverlayListener(this);
		this.placeMapDraggableOverlays.setOnTouchPhaseListener(this);
		this.placeMapDraggableOverlays.setOnReceiveCoordinateListener(this);

		this.popupView.setOnTapPopupRightCalloutListener(this);
		this.popupView.setOnTapPopupTextAreaListener(this);

		this.placeListView.setAdapter(this.placeArrayAdapter);

		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A stale popup is closed before a new search replaces the places.
				if (MapSearchPlaceActivity.this.popupWindow.isShowing()) {
					MapSearchPlaceActivity.this.popupWindow.dismiss();
				}

				String query = MapSearchPlaceActivity.this.searchBoxEditText.getText().toString();
				// An empty box does nothing and keeps the earlier query.
				if (!StringUtils.isNullOrEmpty(query)) {
					MapSearchPlaceActivity.this.queryAddress = query;
					doSearchPlace();
				}
			}
		});

		this.placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A list pick always passes source id 3 and ignores any dragged pin coordinate.
				PlaceTO pto = (PlaceTO) placeArrayAdapter.getItem(position);
				if (pto != null) {
					if (!StringUtils.isNullOrEmpty(queryAddress)) {
						pto.setPlaceName(queryAddress);
					}
					PlaceCheckinCreateActivity.show(view.getContext(), pto, 3);
				}
			}
		});

		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});

		this.checkinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkinPlace();
			}
		});

		this.showMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isShowMe = true;
				// Every tap replaces the previous MyLocationOverlay with a new one. That one is the
				// overlay paused and resumed in onPause and onResume.
				if (myLocationOverlay != null) {
					myLocationOverlay.disableCompass();
					myLocationOverlay.disableMyLocation();
					mapView.getOverlays().remove(myLocationOverlay);
				}
				myLocationOverlay = new MyLocationOverlay(view.getContext(), mapView);
				mapView.getOverlays().add(myLocationOverlay);
				myLocationOverlay.enableCompass();
				myLocationOverlay.enableMyLocation();
				// Runs once, when the first location fix arrives, and pans the map to it.
				myLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						mapView.getController().animateTo(myLocationOverlay.getMyLocation());
					}
				});
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops compass and location updates while the activity is paused, but only after the
		// show-me button has created the overlay.
		if (this.isShowMe) {
			this.myLocationOverlay.disableCompass();
			this.myLocationOverlay.disableMyLocation();
		}

		this.isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.isPaused = false;

		// Also runs right after onCreate. A task that is still RUNNING is not started again, and a
		// finished one is rebuilt.
		doGetMapOverlays();
		doGetMapDraggableOverlays();

		if (this.isShowMe) {
			this.myLocationOverlay.enableCompass();
			this.myLocationOverlay.enableMyLocation();
		}

		return;
	}

	@Override
	protected void onStop() {
		super.onStop();

		return;
	}

	@Override
	protected void onDestroy() {
		// Only RUNNING tasks are cancelled, before super.onDestroy tears the activity down.
		if (this.getMapOverlayTask != null && this.getMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.getMapOverlayTask.cancel(true);
		}

		if (this.getMapDraggableOverlayTask != null && this.getMapDraggableOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.getMapDraggableOverlayTask.cancel(true);
		}

		if (this.searchPlaceTask != null && this.searchPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.searchPlaceTask.cancel(true);
		}

		if (this.reverseGeoCodingTask != null && this.reverseGeoCodingTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.reverseGeoCodingTask.cancel(true);
		}

		super.onDestroy();
		return;
	}

	private void checkinPlace() {
		if (this.placeArrayAdapter != null && !this.placeArrayAdapter.isEmpty()) {
			// Checks in the adapter's first item, with the same coordinate, name and source-id
			// rules as the popup callout.
			PlaceTO pto = (PlaceTO) this.placeArrayAdapter.getItem(0);
			if (pto != null) {
				this.pinDataSourceTypeId = 3;
				if (this.draggableLatitude != 0 || this.draggableLongitude != 0) {
					pto.setLatitude(this.draggableLatitude);
					pto.setLongitude(this.draggableLongitude);
					this.pinDataSourceTypeId = 4;
				}

				if (!StringUtils.isNullOrEmpty(this.queryAddress)) {
					pto.setPlaceName(this.queryAddress);
				}
				PlaceCheckinCreateActivity.show(this, pto, this.pinDataSourceTypeId);
			}
		}

	}

	/**
	 * Cancels activity.
	 */
	private void cancel() {
		finish();
	}

	private void updateMapOverlays() {
		// Re-splits placeTOList after a search. For example, 3 places give the pin [p0] and the
		// map overlays [p1, p2]. A single place also empties the map overlays' place and overlay
		// lists so earlier pins disappear.
		if (this.placeTOList != null && !this.placeTOList.isEmpty()) {
			int count = this.placeTOList.size();
			if (count == 1) {
				this.placeMapDraggableOverlays.setPlaceTOList(this.placeTOList);
				if (this.placeMapOverlays.getPlaceTOList() != null && !this.placeMapOverlays.getPlaceTOList().isEmpty()) {
					this.placeMapOverlays.getPlaceTOList().clear();
				}
				if (this.placeMapOverlays.getPlaceOverlayList() != null) {
					this.placeMapOverlays.getPlaceOverlayList().clear();
				}
			} else if (count > 1) {
				ArrayList<PlaceTO> placeList = new ArrayList<PlaceTO>();
				placeList.add(this.placeTOList.get(0));
				this.placeMapDraggableOverlays.setPlaceTOList(placeList);

				placeList = new ArrayList<PlaceTO>();
				for (int i = 1; i < count; i++) {
					placeList.add(this.placeTOList.get(i));
				}
				this.placeMapOverlays.setPlaceTOList(placeList);
			}
		}
	}

	private void overlayMap() {
		if (this.placeTOList != null) {
			List<Overlay> overlays = this.mapView.getOverlays();
			ArrayList<Coordinate2D> coordinates = new ArrayList<Coordinate2D>();
			// Clearing removes every overlay on the MapView, including a MyLocationOverlay added
			// by the show-me button.
			overlays.clear();

			if (this.placeMapDraggableOverlays.getPlaceOverlayList() != null && !this.placeMapDraggableOverlays.getPlaceOverlayList().isEmpty()) {
				overlays.addAll(this.placeMapDraggableOverlays.getPlaceOverlayList());
				coordinates.addAll(MapUtils.getCoordinateList(this.placeMapDraggableOverlays.getMapAnnotationList()));
			}

			if (this.placeMapOverlays.getPlaceOverlayList() != null && !this.placeMapOverlays.getPlaceOverlayList().isEmpty()) {
				overlays.addAll(this.placeMapOverlays.getPlaceOverlayList());
				coordinates.addAll(MapUtils.getCoordinateList(this.placeMapOverlays.getMapAnnotationList()));
			}

			// Fits the map to a region spanning every pin that was added, the movable one
			// included.
			GeoRegion region = MapUtils.getSpanRegion(coordinates);
			MapUtils.setRegion(this.mapView, region);
			
			if (!this.isMovePinToastShown) {
				this.isMovePinToastShown = true;
				Toast.makeText(this, StringUtils.getLocalizedString(R.string.Map_Search_Move_Red_Pin_for_New_Address_Popup), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Switches views between Map and List View based on the viewTypeId.
	 */
	private void switchView() {
		// Map and satellite share the same visibility; they differ only in the MapView flags set
		// by OnButtonSelected.
		switch (this.viewTypeId) {
			case VIEW_TYPE_ID_MAP_VIEW_MAP:
				this.placeListView.setVisibility(View.INVISIBLE);
				this.mapView.setVisibility(View.VISIBLE);
				break;
			case VIEW_TYPE_ID_MAP_VIEW_SATERLITE:
				this.placeListView.setVisibility(View.INVISIBLE);
				this.mapView.setVisibility(View.VISIBLE);
				break;
			case VIEW_TYPE_ID_LIST_VIEW:
				// The popup is anchored to the map, so it is closed before the map is hidden.
				dismissPopup();
				this.placeListView.setVisibility(View.VISIBLE);
				this.mapView.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Updates the search box to the given query string.
	 * 
	 * @param query the query string.
	 */
	private void updateSearchBox(final String query) {
		if (!StringUtils.isNullOrEmpty(query) && this.searchBoxEditText != null) {
			this.searchBoxEditText.setText(query);
		}
	}

	/**
	 * Dismisses the popup window.
	 */
	private void dismissPopup() {
		if (this.popupWindow != null && this.popupWindow.isShowing()) {
			this.popupWindow.dismiss();
		}
	}

	/**
	 * Refreshes the ListView.
	 */
	private void refresh() {
		// With no places the adapter is left untouched.
		if (this.placeTOList != null && !this.placeTOList.isEmpty()) {
			this.placeArrayAdapter.refresh();
		}
	}

	/**
	 * Refreshes the list with the given places and refresh mode.
	 * 
	 * @param placeList the places to show.
	 * @param refreshModeId the refresh mode.
	 */
	private void refresh(List<PlaceTO> placeList, int refreshModeId) {
		this.placeArrayAdapter.refresh(placeList, refreshModeId);
	}

	/**
	 * Goes to the top of listview.
	 */
	private void goTop() {
		this.placeListView.setSelection(0);
	}

	/**
	 * Handles the exception.
	 */
	private void handleException() {
		if (this.exception != null) {
			// Code 4 counts as a network problem; other codes only get the not-found toasts for
			// code 400, and the rest are dropped.
			int exceptionCode = this.exception.getExceptionCode();
			boolean isFoundInternetProblem = false;

			switch (exceptionCode) {
				case 4: // network connection problem
					isFoundInternetProblem = true;
					break;
			}

			if (isFoundInternetProblem) {
				this.isInfoRetrieved = false;
				// The silent retry branch runs only while the incremented count stays at or below
				// zero; otherwise the user is asked.
				this.RetryNo = this.RetryNo + 1;
				if (this.RetryNo <= 0) {
					long delayMillis = 500;

					Timer timer = new Timer();
					try {
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								// The Timer fires on its own thread, so tryAgain is posted back to
								// the UI thread, where AsyncTasks must be started and views
								// changed.
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
							}
						}, delayMillis);
						this.isInfoRetrieved = true;
					} catch (IllegalArgumentException ignore) {
					} catch (IllegalStateException ignore) {
					}
				} else {
					// alert the dialog to let user to choose.
					if (!this.isPaused) {
						// The progress indicator is removed before the dialog so the two are not
						// shown together.
						onStopLoading();
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
								StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}
			} else {	// Other exceptions.
				switch (exceptionCode) {
					case 400:
						// Uses the request type set by the failing task to choose the address or
						// coordinate message.
						switch (this.dataRequestTypeId) {
							case 171: // address search
								Toast.makeText(this, StringUtils.getLocalizedString(R.string.Map_Search_Query_Address_Not_Found), Toast.LENGTH_LONG).show();
								break;
							case 172: // reverse geo-coding
								Toast.makeText(this, StringUtils.getLocalizedString(R.string.Map_Search_Query_Coordinate_Not_Found), Toast.LENGTH_LONG).show();
								break;
						}
						break;
				}
			}

			// Cleared so that a later task's empty result is not mistaken for a failure.
			this.exception = null;
		}
	}

	/**
	 * Tries again to retrieve data from server.
	 */
	private void tryAgain() {
		// The flag is set true before restarting, so each failure leads to one new request; the
		// requests themselves still need a non-empty query or a non-zero coordinate.
		if (!this.isGeoCodingSuccess) {
			this.isGeoCodingSuccess = true;
			doSearchPlace();
		}

		if (!this.isReverseGeoCodingSuccess) {
			this.isReverseGeoCodingSuccess = true;
			doReverseGeoCoding();
		}
	}

	/**
	 * Displays the AlertDialog to ask the user to try again.
	 * 
	 * @param title the string of title.
	 * @param message the string of message.
	 */
	private void tryAgain(String title, String message) {
		// Try Again reruns the failed requests, and Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tryAgain();
					}
				}).setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Shows the progress view.
	 */
	private void showProgress() {
		// The null check keeps it to one indicator however many retrievals begin; hideProgress
		// resets the field so the next one can be added.
		if (this.progressIndicatorView == null) {
			this.progressIndicatorView = new ProgressIndicatorView(this);
			this.progressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.rootLayout.addView(this.progressIndicatorView, params);
		}
	}

	/**
	 * Hides the progress view.
	 */
	private void hideProgress() {
		if (this.progressIndicatorView != null) {
			this.progressIndicatorView.fadeOut();
			this.rootLayout.removeView(this.progressIndicatorView);
			this.progressIndicatorView = null;
		}
	}

	/**
	 * Called when a retrieval begins.
	 */
	private void onRetrieveBegin() {
		this.isLoading = true;
		showProgress();
	}

	/**
	 * Called when loading stops.
	 */
	private void onStopLoading() {
		this.isLoading = false;
		hideProgress();
	}

	/**
	 * Do search task.
	 */
	private void doSearchPlace() {
		if (!StringUtils.isNullOrEmpty(this.queryAddress)) {
			// Only one search runs at a time; a tap during a running search is logged and ignored.
			if (this.searchPlaceTask != null && this.searchPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "search is running.");
			} else {
				this.isLoading = true;
				this.searchPlaceTask = new SearchPlaceTask().execute(this.queryAddress);
			}
		}
	}

	/**
	 * Does reverse geo-coding.
	 */
	private void doReverseGeoCoding() {
		// Without a received pin coordinate there is nothing to look up.
		if (this.draggableLatitude != 0 || this.draggableLongitude != 0) {
			if (this.reverseGeoCodingTask != null && this.reverseGeoCodingTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "search is running.");
			} else {
				this.isLoading = true;
				this.reverseGeoCodingTask = new ReverseGeoCodingTask().execute();
			}
		}
	}

	/**
	 * Do get map overlays.
	 */
	private void doGetMapOverlays() {
		if (this.placeTOList != null && !this.placeTOList.isEmpty()) {
			// Runs only when map overlays have places; with a single result only the pin task
			// runs.
			if (this.placeMapOverlays.getPlaceTOList() != null && !this.placeMapOverlays.getPlaceTOList().isEmpty()) {
				if (this.getMapOverlayTask != null && this.getMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.w(TAG, "Already retrieving latest public stream.");
				} else {
					this.getMapOverlayTask = new GetMapOverlayTask().execute();
				}
			}
		}
	}

	/**
	 * Do get draggable map overlays.
	 */
	private void doGetMapDraggableOverlays() {
		if (this.placeTOList != null && !this.placeTOList.isEmpty()) {
			if (this.placeMapDraggableOverlays.getPlaceTOList() != null && !this.placeMapDraggableOverlays.getPlaceTOList().isEmpty()) {
				if (this.getMapDraggableOverlayTask != null && this.getMapDraggableOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.w(TAG, "Already retrieving latest public stream.");
				} else {
					this.getMapDraggableOverlayTask = new GetMapDraggableOverlayTask().execute();
				}
			}
		}
	}

	/**
	 * GetMapOverlayTask.
	 * 
	 */
	private class GetMapOverlayTask extends AsyncTask<Void, Void, ArrayList<PlaceOverlay>> {
		public GetMapOverlayTask() {

		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		@Override
		public ArrayList<PlaceOverlay> doInBackground(Void... params) {
			// Builds annotations and overlays on a worker thread, directly inside
			// placeMapOverlays; overlayMap later reads the result on the UI thread.
			placeMapOverlays.createAnnotationsWithMinDistance(0f);
			placeMapOverlays.createOverlays();
			return placeMapOverlays.getPlaceOverlayList();
		}

		@Override
		public void onPostExecute(ArrayList<PlaceOverlay> resultSet) {
			// An empty result leaves the map as it was. The field is cleared either way so the
			// next request can start a new task.
			if (resultSet != null && !resultSet.isEmpty()) {
				overlayMap();
				getMapOverlayTask = null;
			}

			getMapOverlayTask = null;
		}
	}

	/**
	 * GetMapDraggableOverlayTask.
	 * 
	 */
	private class GetMapDraggableOverlayTask extends AsyncTask<Void, Void, ArrayList<PlaceDraggableOverlay>> {
		public GetMapDraggableOverlayTask() {

		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		@Override
		public ArrayList<PlaceDraggableOverlay> doInBackground(Void... params) {
			// Same build step as GetMapOverlayTask, applied to the one-place draggable set.
			placeMapDraggableOverlays.createAnnotationsWithMinDistance(0f);
			placeMapDraggableOverlays.createOverlays();
			return placeMapDraggableOverlays.getPlaceOverlayList();
		}

		@Override
		public void onPostExecute(ArrayList<PlaceDraggableOverlay> resultSet) {
			// overlayMap redraws both sets, so whichever task finishes last leaves both sets on
			// the map.
			if (resultSet != null && !resultSet.isEmpty()) {
				overlayMap();
				getMapDraggableOverlayTask = null;
			}

			getMapDraggableOverlayTask = null;
		}
	}

	/**
	 * SearchPlaceTask.
	 * 
	 */
	private class SearchPlaceTask extends AsyncTask<String, Void, ArrayList<PlaceTO>> {
		public SearchPlaceTask() {

		}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		@Override
		public ArrayList<PlaceTO> doInBackground(String... params) {
			ArrayList<PlaceTO> list = new ArrayList<PlaceTO>();

			try {
				// Geocodes the queryAddress field, which is the same value passed to execute when
				// the task started.
				list = GeoCodingTOA.geoCodingAddress(queryAddress, null, null);
				if (!isCancelled()) {
					list = list;
				}
			}
			catch (TOAException e) {
				DebugUtils.logError(TAG, "SearchPlaceTask get TOAException: " + e.getMessage(), e);
				// Stores the failure for onPostExecute and returns null so the result is treated
				// as empty.
				exception = e;
				list = null;
			}
			return list;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceTO> placeList) {
			isGeoCodingSuccess = true;
			// A non-empty result replaces the list shown in the adapter and scrolls it to the top.
			// It then becomes placeTOList, is split again and both overlay sets are rebuilt.
			if (placeList != null && !placeList.isEmpty()) {
				refresh(placeList, 0);
				goTop();

				placeTOList = placeList;
				updateMapOverlays();
				doGetMapOverlays();
				doGetMapDraggableOverlays();
			} else {
				searchPlaceTask = null;
				// Only a real exception triggers error handling; an empty result with no exception
				// just ends the load.
				if (exception != null) {
					isGeoCodingSuccess = false;
					dataRequestTypeId = 171;
					handleException();
				}
			}

			// Runs in every outcome, so the progress indicator never outlives the task.
			onStopLoading();
			searchPlaceTask = null;
		}
	}

	/**
	 * ReverseGeoCodingTask.
	 * 
	 */
	private class ReverseGeoCodingTask extends AsyncTask<Void, Void, ArrayList<PlaceTO>> {
		public ReverseGeoCodingTask() {

		}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		@Override
		public ArrayList<PlaceTO> doInBackground(Void... params) {
			ArrayList<PlaceTO> list = new ArrayList<PlaceTO>();

			try {
				// Longitude is passed before latitude, in the order this geocoding call expects.
				list = GeoCodingTOA.reverseGeoCodingLongitude(draggableLongitude, draggableLatitude, null);
				if (!isCancelled()) {
					list = list;
				}
			}
			catch (TOAException e) {
				DebugUtils.logError(TAG, "SearchPlaceTask get TOAException: " + e.getMessage(), e);
				exception = e;
				list = null;
			}
			return list;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceTO> placeList) {
			isReverseGeoCodingSuccess = true;
			if (placeList != null && !placeList.isEmpty()) {
				// Takes the first geocoded place but puts back the pin's own coordinate, so the
				// place stays where it was dropped; each axis is replaced only when it is
				// non-zero.
				selectedPlaceTO = placeList.get(0);

				if (draggableLatitude != 0) {
					selectedPlaceTO.setLatitude(draggableLatitude);
				}

				if (draggableLongitude != 0) {
					selectedPlaceTO.setLongitude(draggableLongitude);
				}


				// Replaces the pin's place in the existing lists in place, without rebuilding the
				// overlays.
				if (placeMapDraggableOverlays.getPlaceTOList() != null) {
					placeMapDraggableOverlays.getPlaceTOList().clear();
					placeMapDraggableOverlays.getPlaceTOList().add(selectedPlaceTO);
				}

				if (placeMapDraggableOverlays.getPlaceOverlayList() != null && !placeMapDraggableOverlays.getPlaceOverlayList().isEmpty()) {
					PlaceDraggableOverlay overlay = placeMapDraggableOverlays.getPlaceOverlayList().get(0);
					if (overlay != null) {
						overlay.setPlaceTO(selectedPlaceTO);
					}
				}

				
				// Reopens the popup above the pin so the user can check in the new address.
				selectDraggableOverlay();
			} else {
				reverseGeoCodingTask = null;
				// A failure marks the reverse lookup for retry and selects the
				// coordinate-not-found message.
				if (exception != null) {
					isReverseGeoCodingSuccess = false;
					dataRequestTypeId = 172;
					handleException();
				}
			}

			onStopLoading();
			reverseGeoCodingTask = null;
		}
	}

}

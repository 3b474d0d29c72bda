/*
 * Lets a signed-in user check in at a place. The user confirms or edits its name, address and
 * category and, in some data-source modes, drags a map pin to the right position. Callers pass a
 * PlaceTO and a mode id as intent extras through the static show and showForResult helpers.
 * onCreate parses them, builds the views, fills the fields by mode and starts a background task
 * that builds the draggable pin overlay. Pin callbacks write coordinates straight into the shared
 * mPlaceTO, checkin() validates the form for the current mode, and CheckinActivityTask sends that
 * object, saves the returned place and closes the screen after a delay. Failures reach
 * handleException through mException, which can offer a retry dialog or send the user to the login
 * screen.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.draveno.R;
import com.draveno.activity.BaseMapActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PlaceCTO;
import com.draveno.map.Coordinate2D;
import com.draveno.map.GeoRegion;
import com.draveno.map.MapUtils;
import com.draveno.map.PlaceDraggableOverlay;
import com.draveno.map.PlaceMapDraggableOverlays;
import com.draveno.map.PlaceOverlayPopupView;
import com.draveno.security.LoginAuth;
import com.draveno.to.CategoryTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the popup and draggable-overlay listener interfaces so the overlay group and the
 * popup view can call back here; prepareAction registers this instance with both.
 */
public class PlaceCheckinCreateActivity extends BaseMapActivity 
    implements PlaceOverlayPopupView.onTapPopupRightCalloutListener, PlaceOverlayPopupView.onTapPopupTextAreaListener, 
        PlaceDraggableOverlay.onTapDraggableOverlayListener, PlaceDraggableOverlay.onTouchPhaseListener, PlaceDraggableOverlay.onReceiveCoordinateListener {
    private static final String TAG = "com.foobar.activity.PlaceCheckinCreateActivity";

    /**
     * Saved-state key that onSaveInstanceState sets to true only while CheckinActivityTask is
     * running.
     */
    private static final String SIS_RUNNING_KEY = "running";
    private static final String INTENT_ACTION = "com.foobar.action.place.PlaceCheckinCreate";
    /**
     * Extra keys read by parseIntent. A missing int extra reads as 0, which selects the default
     * branches in populatePlace, checkin, done and cancel.
     */
    private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
    private static final String INTENT_EXTRA_DATASOURCE_TYPE_ID = "DataSourceTypeId";
    public static final String INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID = "Activity_Request_Type_Id";
    
    /**
     * Popup size in pixels, applied to mPopupWindow each time showPopupView runs and used to
     * centre it horizontally.
     */
    public static final int POPUP_WINDOW_WIDTH = 240;
    public static final int POPUP_WINDOW_HEIGHT = 80;
    public static final int POPUP_WINDOW_OFFSET_Y = -30;
    
    RelativeLayout mRootLayout;
    private Button mBackButton;
    private TextView mTitleTextView;
    private Button mMapViewButton;
    private TextView mInfoTextView;
    private TextView mMovePinInfoTextView;
    private TextView mPlaceNameTextView;
    private EditText mPlaceNameEditText;
    private TextView mPlaceAddressTextView;
    private EditText mPlaceAddressEditText;
    private Spinner mPlaceCategorySpinner;
    private Button mCancelButton;
    private Button mCheckinButton;
    private MapView mMapView;
    
    /**
     * Holds the one-item place list and builds the draggable overlays from it; prepareView creates
     * it before prepareData gives it the list.
     */
    private PlaceMapDraggableOverlays mPlaceMapDraggableOverlays;
    /**
     * The window that shows the view built by mPopupView; at most one is open, because
     * showPopupView dismisses any showing popup first.
     */
    private PopupWindow mPopupWindow;
    private PlaceOverlayPopupView mPopupView;
    
    /**
     * Last pin-drop coordinate from onReceiveCoordinate; the same values are also written into
     * mPlaceTO.
     */
    private double mDraggableLatitude;
    private double mDraggableLongitude;
    
    /**
     * The place being checked in. Form edits, the category pick and pin moves all write into this
     * one object, and CheckinActivityTask sends it as it stands.
     */
    private PlaceTO mPlaceTO = null;
    /**
     * Wraps mPlaceTO as a single-item list for the overlay group; it stays null when no place
     * arrived, which keeps overlayMap and doGetMapDraggableOverlays from running.
     */
    private ArrayList<PlaceTO> mPlaceTOList;
    
    /**
     * Category entries in the same order as the spinner adapter, so a spinner position indexes
     * directly into this list.
     */
    private ArrayList<CategoryTO> mPlaceCategoryList;
    private ArrayAdapter<CharSequence> mPlaceCategoryArrayAdapter;
    /**
     * The spinner reports its initial selection as well, so this flag alone does not prove a user
     * choice; checkin also requires mPlaceCategoryId to be greater than 0.
     */
    private boolean mIsPlaceCategorySelected;
    private byte mPlaceCategoryId;
    
    private boolean mIsInfoRetrieved;
    /**
     * Mode ids chosen by the caller. Each mode decides which fields populatePlace pre-fills or
     * clears and which checks checkin() applies; mode 0 and unknown values take the default
     * branches.
     */
    public static final int DataSource_Type_GPS_Coordinate_with_Manual_Address = 1;
    public static final int DataSource_Type_GPS_Coordinate_with_Reverse_GeoCoding_Address = 2;
    public static final int DataSource_Type_Query_with_GeoCoding_Coordinate = 3;
    public static final int DataSource_Type_Query_Mov_Pin_Coordinate_with_Reverse_GeoCoding_Address = 4;
    public static final int DataSource_Type_Add_Address_with_GeoCoding_Coordinate = 5;
    public static final int DataSource_Type_Add_Address_with_GPS_Coordinate = 6;
    private int mDataSourceTypeId = 0;    
    
    /**
     * Set true when a check-in starts and false in onStopLoading.
     */
    private boolean mIsLoading = false;
    private ProgressIndicatorView mProgressIndicatorView;
    /**
     * Written by CheckinActivityTask.doInBackground on the worker thread and read in onPostExecute
     * on the UI thread; handleException clears it after dispatching.
     */
    private TOAException mException = null;
    /**
     * Becomes true on the first pin drop and stays true; modes 3 and 5 and the default mode refuse
     * to check in until it is set.
     */
    private boolean mIsCoordinateChanged;
    /**
     * Cleared only when a check-in fails with an exception. tryAgain() resends only while it is
     * false and then sets it back to true, so one retry tap sends one request.
     */
    private boolean mIsCheckinSuccess = true;

    /**
     * Set to 109 before a failed check-in calls handleException, so a 400 error shows the
     * create-failed toast.
     */
    private int mDataRequestTypeId;
    /**
     * Counts network errors (code 4) seen by handleException. A successful check-in resets it to 0.
     */
    private int mRetryNo = 0;
    
    /**
     * Screen size from WidgetUtils, used to place the popup and the default popup point.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    
    /**
     * Caller-supplied request type. Value 3 makes done and cancel set an explicit result before
     * finishing; any other value just finishes.
     */
    private int mAcitivityRequestTypeId;
    
    /**
     * Task handles. A running task blocks a second start, onDestroy cancels running ones, and each
     * task sets its handle to null when it finishes.
     */
    private AsyncTask<Void, Void, ArrayList<PlaceDraggableOverlay>> mGetMapDraggableOverlayTask;
    private AsyncTask<PlaceTO, Void, HashMap<String, Object>> mCheckinActivityTask;

    /**
     * Address text pre-filled in modes 2 and 4. In those modes and in the default mode, checkin()
     * rejects the form when the address field still matches this value under
     * StringUtils.equalIgnoreCase.
     */
    private String mOldAddress;
    /**
     * Tracks whether the activity is paused, so that handleException does not open the retry
     * dialog while it is paused.
     */
    private boolean mIsPaused = false;

    /**
     * Called after a successful check-in. WidgetUtils.getReward pulls a reward from the result
     * map; when it returns null, nothing is shown, otherwise the credit and activity values are
     * drawn over mRootLayout.
     */
    public void onRewardReceived(HashMap<String, Object> resultValueMap) {
        final RewardTO totalRewardTO = WidgetUtils.getReward(resultValueMap);
        if (totalRewardTO != null) {
            WidgetUtils.showReward(this,  mRootLayout, totalRewardTO.getRewardCredit(), totalRewardTO.getRewardActivity());
        }
    }

    /**
     * Starts the screen without a mode extra, so mode 0 applies. A null place adds no extra, and
     * parseIntent then finishes the new activity.
     */
    public static void show(Context context, PlaceTO placeTO) {
        Intent i = new Intent(context, PlaceCheckinCreateActivity.class);
        if (placeTO != null) {
            i.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        }
        context.startActivity(i);
    }

    /**
     * Like show(Context, PlaceTO) but also passes the data-source mode that drives field pre-fill
     * and validation.
     */
    public static void show(Context context, PlaceTO placeTO, int dataSourceTypeId) {
        Intent i = new Intent(context, PlaceCheckinCreateActivity.class);
        if (placeTO != null) {
            i.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        }
        i.putExtra(INTENT_EXTRA_DATASOURCE_TYPE_ID, dataSourceTypeId);
        context.startActivity(i);
    }

    /**
     * Starts the screen for a result. Passing 3 as acitivityRequestTypeId makes done and cancel
     * return RESULT_OK or RESULT_CANCELED explicitly.
     */
    public static void showForResult(Activity activity, PlaceTO placeTO, int requestCode, int acitivityRequestTypeId) {
        Intent i = new Intent(activity, PlaceCheckinCreateActivity.class);
        i.putExtra(INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID, acitivityRequestTypeId);
        if (placeTO != null) {
            i.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        }
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Result-returning start that also carries the data-source mode.
     */
    public static void showForResult(Activity activity, PlaceTO placeTO, int requestCode, int acitivityRequestTypeId, int dataSourceTypeId) {
        Intent i = new Intent(activity, PlaceCheckinCreateActivity.class);
        i.putExtra(INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID, acitivityRequestTypeId);
        if (placeTO != null) {
            i.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        }
        i.putExtra(INTENT_EXTRA_DATASOURCE_TYPE_ID, dataSourceTypeId);
        activity.startActivityForResult(i, requestCode);
    }    
    
    /**
     * Reads the place, mode and request type from the extras; the two ints default to 0 when
     * absent. finish() only marks the activity to close, so onCreate still runs its setup, and
     * later methods check mPlaceTO or mPlaceTOList for null.
     */
    private void parseIntent(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            mPlaceTO = (PlaceTO)b.getParcelable(INTENT_EXTRA_PLACE_TO);            
            mDataSourceTypeId = b.getInt(INTENT_EXTRA_DATASOURCE_TYPE_ID);
            mAcitivityRequestTypeId = b.getInt(INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID);
        }
        if (mPlaceTO == null) {
            finish();
        }
    }

    /**
     * With request type 3, returns RESULT_OK with an empty intent. Otherwise it just finishes, and
     * a caller that used startActivityForResult then receives the platform default of
     * RESULT_CANCELED.
     */
    private void done() {
        switch(mAcitivityRequestTypeId) {
        case 3: 
            Intent data = new Intent();
            setResult(Activity.RESULT_OK, data);
            finish();
            break;
        default: 
            finish();
            break;
        }
    }

    /**
     * Used by both the back and cancel buttons. With request type 3 it returns RESULT_CANCELED
     * with an empty intent; any other type finishes without setting a result.
     */
    private void cancel() {
        switch(mAcitivityRequestTypeId) {
        case 3: 
            Intent data = new Intent();
            setResult(Activity.RESULT_CANCELED, data);
            finish();
            break;
        default: 
            finish();
            break;
        } 
    }

    /**
     * Builds the popup content for the place and replaces its name line with the move-pin hint. It
     * tags the popup with the overlay type, then sizes and shows it over the map. A null place or
     * point shows nothing.
     */
    private void showPopupView(PlaceTO placeTO, Point point, boolean isDraggable) {
        if (placeTO == null) {
            return;
        }
        if (point == null) {
            return;
        }
        
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    
        View view = null;
        TextView placeNameTextView = null;
        int popupWindowOffsetY = 0;
        // Passes null as the reusable view, then reads the ViewHolder tag to reach the name
        // TextView; each step checks for null, so a missing view, holder or field skips the text
        // change.
        view = mPopupView.getView(placeTO, view);
        if (view != null) {
            PlaceOverlayPopupView.ViewHolder viewHolder = (PlaceOverlayPopupView.ViewHolder) view.getTag();
            if (viewHolder != null) {
                if (viewHolder.placeNameTextView != null) {
                    placeNameTextView = viewHolder.placeNameTextView;
                    placeNameTextView.setText(R.string.Place_Checkin_Create_Move_Pin_for_Right_Location_Text);
                }
            }
        }

        // 1: draggable overlay, 2: fixed overlay
        if (isDraggable) {
            mPopupView.setPlaceOverlayTypeId(1);            
        }
        else {
            mPopupView.setPlaceOverlayTypeId(2);
        }
        
        // Size is set on each call because the same PopupWindow instance is reused.
        mPopupWindow.setContentView(view);
        mPopupWindow.setHeight(POPUP_WINDOW_HEIGHT);
        mPopupWindow.setWidth(POPUP_WINDOW_WIDTH);
        
        if (point.x > mScreenWidth || point.x < 0) {
            point.x = mScreenWidth / 2;           
        }
        if (point.y > mScreenHeight || point.y <= 40) {
            point.y = 140;           
        }
        popupWindowOffsetY = -(mScreenHeight - point.y) - (POPUP_WINDOW_OFFSET_Y);
        if (popupWindowOffsetY < -(mScreenHeight - 40) || popupWindowOffsetY > -10) {
            int limitedOffsetY = -(mScreenHeight - 140);
        }
        popupWindowOffsetY = -240;
        // showAsDropDown anchors to the map view's bottom-left corner. The x offset centres the
        // 240-pixel popup: on a 480-pixel screen it is (480 - 240) / 2 = 120. The y offset of -240
        // lifts it 240 pixels above that edge.
        mPopupWindow.showAsDropDown(mMapView, (mScreenWidth - POPUP_WINDOW_WIDTH) / 2, popupWindowOffsetY);
    }
    
    /**
     * Opens the popup for the first draggable overlay. It starts from the point (screen width / 2,
     * 200) and switches to the overlay's current screen position, raised 38 pixels, when that
     * position is known and its x is greater than 0.
     */
    private void selectDraggableOverlay() {
        if (mPlaceMapDraggableOverlays != null && mPlaceMapDraggableOverlays.getPlaceOverlayList() != null && 
                !mPlaceMapDraggableOverlays.getPlaceOverlayList().isEmpty()) {
            PlaceDraggableOverlay overlay = mPlaceMapDraggableOverlays.getPlaceOverlayList().get(0);
            if (overlay != null) {
                Point point = new Point(mScreenWidth / 2, 200);
                Point currentPoint = overlay.getCurrentScreenCoords();
                if (currentPoint != null && currentPoint.x > 0) {
                    point.x = currentPoint.x;
                    point.y = currentPoint.y - 38;
                }
                showPopupView(overlay.getPlaceTO(), point, true);
            }
        }
    }
    
    /**
     * Right-callout taps do nothing on this screen.
     */
    @Override
    public void onTapRightCallout(PlaceOverlayPopupView sender) {
    }
    
    /**
     * Tapping the popup's text area closes the popup.
     */
    @Override
    public void onTapTextArea(PlaceOverlayPopupView sender) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Converts the tapped GeoPoint to screen pixels with the map's projection and opens the popup
     * for that overlay's place.
     */
    @Override
    public void onTapDraggableOverlay(PlaceDraggableOverlay overlay, GeoPoint geoPoint, MapView mapview) {
        if (overlay != null && mapview != null) {
            PlaceTO placeTO = overlay.getPlaceTO();
            Point point = new Point();
            mapview.getProjection().toPixels(geoPoint, point);
            showPopupView(placeTO, point, true);
        }
    }

    /**
     * Phase 1 closes any popup and shows the drag-start hint. Phase 4 restores the move-pin hint.
     * Every other phase value leaves the screen unchanged.
     */
    @Override
    public void onTouchPhase(PlaceDraggableOverlay sender, int phase, MapView mapview) {
        switch(phase) {
        case 1:
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            mMovePinInfoTextView.setText(StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Move_Pin_Drag_Start));   
            break;
        case 4:
            mMovePinInfoTextView.setText(StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Move_Pin_for_Right_Location_Text));
            break;
        default: 
            break;
        }
    }

    /**
     * Stores a dropped pin's coordinate in both the draggable fields and mPlaceTO and sets
     * mIsCoordinateChanged, which the modes that demand a pin move check for. A null coordinate is
     * ignored. The pin exists only when overlays were built from a list holding mPlaceTO.
     */
    @Override
    public void onReceiveCoordinate(PlaceDraggableOverlay sender, Coordinate2D coordinate, MapView mapview) {
        if (coordinate != null) {
            mMovePinInfoTextView.setText(StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Move_Pin_Drag_End));
            mIsCoordinateChanged = true;
            mDraggableLatitude = coordinate.getLatitude();
            mDraggableLongitude = coordinate.getLongitude();
            mPlaceTO.setLongitude(coordinate.getLongitude());
            mPlaceTO.setLatitude(coordinate.getLatitude());
        }
    }
        
    /**
     * Map activities report whether they display a route; this screen never shows one.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * The login check runs first. Without a session, the screen forwards its own intent to the
     * login screen, finishes and returns before any view is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LoginAuth.isLogin()) {
            final Intent intent = getIntent();
            UserLoginActivity.show(this, intent);
            finish();
            return;
        }
        
        final Intent intent = getIntent();
        // Parsing must come before prepareData and populateView, which read mPlaceTO and
        // mDataSourceTypeId.
        parseIntent(intent);
        
        // The window feature has to be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.place_checkin_create_activity);
        
        // Order matters: prepareView creates the overlay group and popup, prepareData fills them,
        // populateView binds the adapter and fields, and prepareAction registers the listeners.
        prepareView();
        prepareData();
        populateView();
        prepareAction();
        
        // Starts the overlay build last, after prepareData has given the overlay group its place
        // list.
        doGetMapDraggableOverlays();
    }

    /**
     * Looks up every view from the layout and creates the overlay group with null arguments;
     * prepareData sets its place list afterwards.
     */
    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.Place_Checkin_Create_Root_RelativeLayout);
        mBackButton = (Button) findViewById(R.id.Place_Checkin_Create_Left_Button);
        mTitleTextView = (TextView) findViewById(R.id.Place_Checkin_Create_Title_TextView);
        mMapViewButton = (Button) findViewById(R.id.Place_Checkin_Create_MapView_Button);
        mInfoTextView = (TextView) findViewById(R.id.Place_Checkin_Create_Infomation_TextView);
        mMovePinInfoTextView = (TextView) findViewById(R.id.Place_Checkin_Create_Move_Pin_Infomation_TextView);
        mPlaceNameTextView = (TextView) findViewById(R.id.Place_Checkin_Create_Place_Name_TextView);
        mPlaceNameEditText = (EditText) findViewById(R.id.Place_Checkin_Create_Place_Name_EditText);
        mPlaceAddressTextView = (TextView) findViewById(R.id.Place_Checkin_Create_Place_Address_TextView);
        mPlaceAddressEditText = (EditText) findViewById(R.id.Place_Checkin_Create_Place_Address_EditText);
        mPlaceCategorySpinner = (Spinner) findViewById(R.id.Place_Checkin_Create_Place_Category_Spinner);
        mCancelButton = (Button) findViewById(R.id.Place_Checkin_Create_Place_Cancel_Button);
        mCheckinButton = (Button) findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button);
        mMapView = (MapView) findViewById(R.id.Place_Checkin_Create_Place_Current_Place_MapView);
        
        mPlaceMapDraggableOverlays = new PlaceMapDraggableOverlays(null, null);
        mPopupView = new PlaceOverlayPopupView(this, R.layout.popup_window_map_overlay_search_place);
        mPopupWindow = new PopupWindow(this);
    }

    /**
     * Reads the screen size and wraps mPlaceTO in a one-item list for the overlay group. It fills
     * the spinner adapter with category names in the same order as mPlaceCategoryList, which
     * onItemSelected relies on when it indexes by position.
     */
    private void prepareData()  {
        mScreenWidth = WidgetUtils.getScreenWidth(null);
        mScreenHeight = WidgetUtils.getScreenHeight(null);
        
        if (mPlaceTO != null) {
            mPlaceTOList = new ArrayList<PlaceTO>();
            mPlaceTOList.add(mPlaceTO);
            mPlaceMapDraggableOverlays.setPlaceTOList(mPlaceTOList);
        }
        
        mPlaceCategoryList = CategoryTO.getPlaceCategoryPromptList();
        String[] placeCategoryArray = CategoryTO.getCategoryNameArray(mPlaceCategoryList);
        mPlaceCategoryArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);        
        for (int i = 0; i < placeCategoryArray.length; i++) {
            String categoryName = placeCategoryArray[i];
            mPlaceCategoryArrayAdapter.add(categoryName);
        }
        mPlaceCategoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Binds the category adapter and enables the map's built-in zoom controls; the fields are
     * filled only when a place arrived.
     */
    private void populateView()  {
        mPlaceCategorySpinner.setAdapter(mPlaceCategoryArrayAdapter);
        
        mMapView.setBuiltInZoomControls(true);
        if (mPlaceTO != null) {
            populatePlace();
        }
    }

    
    /**
     * Registers this activity for overlay and popup callbacks and wires the buttons and the
     * spinner.
     */
    private void prepareAction()  {
        mPlaceMapDraggableOverlays.setOnTapOverlayListener(this);
        mPlaceMapDraggableOverlays.setOnTouchPhaseListener(this);
        mPlaceMapDraggableOverlays.setOnReceiveCoordinateListener(this);
        
        mPopupView.setOnTapPopupRightCalloutListener(this);
        mPopupView.setOnTapPopupTextAreaListener(this);
        
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        // Opens the place on a separate map screen, wrapped as a one-item PlaceCTO list; it does
        // nothing without a place.
        mMapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlaceTO != null) {
                    PlaceCTO placeCTO = new PlaceCTO();
                    placeCTO.setPlaceTO(mPlaceTO);
                    ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();
                    placeList.add(placeCTO);
                    MapPlaceShowActivity.show(v.getContext(), placeList, null);
                }
            }
        });

        // Copies the chosen category id into mPlaceTO immediately, so the id is set even if
        // validation later stops the check-in.
        mPlaceCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mIsPlaceCategorySelected = true;
                mPlaceCategoryId = mPlaceCategoryList.get(position).getCategoryId();
                if (mPlaceTO != null) {
                    mPlaceTO.setPlaceCategoryId(mPlaceCategoryId);    
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        mCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkin();
            }
        });
    }
    
    /**
     * Records only whether a check-in request is in flight.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCheckinActivityTask != null && mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsPaused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Cancels running tasks before teardown; AsyncTask does not deliver onPostExecute to a
     * cancelled task, so these callbacks do not touch a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (mCheckinActivityTask != null && mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCheckinActivityTask.cancel(true);
        }
        if (mGetMapDraggableOverlayTask != null && mGetMapDraggableOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetMapDraggableOverlayTask.cancel(true);
        }
        super.onDestroy();
    }
    
    /**
     * Schedules one call to selectDraggableOverlay 1000 ms later on a new Timer. The
     * IllegalArgumentException and IllegalStateException that Timer.schedule can throw are caught
     * and ignored.
     */
    private void delayPopup() {
        final long delay = 1000;
        Timer timer = new Timer();
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    selectDraggableOverlay();
                }
                
            }, delay);
        }
        catch (IllegalArgumentException e) {            
        }
        catch (IllegalStateException e) { 
        }
    }

    /**
     * After a successful check-in, waits 5500 ms before done() closes the screen, so the reward
     * shown by onRewardReceived stays visible meanwhile.
     */
    private void delayFinish() {
        final long delay = 5500;
        Timer timer = new Timer();
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    done();                 
                }
                
            }, delay);
        }
        catch (IllegalArgumentException e) {            
        }
        catch (IllegalStateException e) { 
        }
    }
    
    /**
     * Fills the form and clears PlaceTO fields by mode, so that checkin() later rebuilds name and
     * address from the form. The default mode clears the place fields but leaves the text boxes as
     * they are.
     */
    private void populatePlace() {
        if (mPlaceTO != null) {
            switch(mDataSourceTypeId) {
            // Mode 1 starts both boxes empty and clears name, address, zip code, district and
            // street, so the user types the whole address.
            case DataSource_Type_GPS_Coordinate_with_Manual_Address: 
                mPlaceNameEditText.setText(null);
                mPlaceAddressEditText.setText(null);

                mPlaceTO.setPlaceName(null);
                mPlaceTO.setAddress(null);
                
                mPlaceTO.setZipCode(null);
                mPlaceTO.setDistrict(null);
                mPlaceTO.setStreet(null);
                break;
            // Mode 2 pre-fills the address box with the short formatted address and remembers it
            // in mOldAddress, so an unedited address is rejected at check-in.
            case DataSource_Type_GPS_Coordinate_with_Reverse_GeoCoding_Address: 
                mPlaceNameEditText.setText(null);
                mPlaceAddressEditText.setText(mPlaceTO.getShortFormatedAddress());
                mOldAddress = mPlaceTO.getShortFormatedAddress();
                
                mPlaceTO.setPlaceName(null);
                mPlaceTO.setAddress(null);
                
                mPlaceTO.setDistrict(null);
                break;
            // Mode 5 shows the stored name and query address but keeps the coordinate only after a
            // pin move, which checkin() enforces.
            case DataSource_Type_Add_Address_with_GeoCoding_Coordinate: 
                mPlaceNameEditText.setText(mPlaceTO.getPlaceName());
                mPlaceAddressEditText.setText(mPlaceTO.getQueryAddress());

                mPlaceTO.setAddress(null);
                mPlaceTO.setDistrict(null);
                break;
            // Mode 6 shows the stored name and query address and clears no place fields.
            case DataSource_Type_Add_Address_with_GPS_Coordinate: 
                mPlaceNameEditText.setText(mPlaceTO.getPlaceName());
                mPlaceAddressEditText.setText(mPlaceTO.getQueryAddress());
                break;
            // Mode 4 prefers the short formatted address. When that is null or empty, it falls
            // back to getPlaceNameStreetFromAddress, and whichever text is shown becomes
            // mOldAddress.
            case DataSource_Type_Query_Mov_Pin_Coordinate_with_Reverse_GeoCoding_Address: 
                mPlaceNameEditText.setText(mPlaceTO.getPlaceName());
                String address = mPlaceTO.getShortFormatedAddress();
                if (!StringUtils.isNullOrEmpty(address)) {
                    mPlaceAddressEditText.setText(address);
                    mOldAddress = address;
                }
                else {
                    address = mPlaceTO.getPlaceNameStreetFromAddress();
                    mPlaceAddressEditText.setText(address);
                    mOldAddress = address;
                }
                
                mPlaceTO.setAddress(null);
                mPlaceTO.setDistrict(null);
                break;
            // Mode 3 shows the city when one is set and otherwise the short formatted address; it
            // sets no mOldAddress.
            case DataSource_Type_Query_with_GeoCoding_Coordinate:
                mPlaceNameEditText.setText(mPlaceTO.getPlaceName());
                
                if (!StringUtils.isNullOrEmpty(mPlaceTO.getCity())) {
                    mPlaceAddressEditText.setText(mPlaceTO.getCity());
                }
                else {
                    mPlaceAddressEditText.setText(mPlaceTO.getShortFormatedAddress());
                }
                
                mPlaceTO.setAddress(null);
                mPlaceTO.setZipCode(null);
                mPlaceTO.setDistrict(null);
                mPlaceTO.setStreet(null);
                break;
                
            default:                 
                mPlaceTO.setPlaceName(null);
                mPlaceTO.setAddress(null);
                
                mPlaceTO.setZipCode(null);
                mPlaceTO.setDistrict(null);
                mPlaceTO.setStreet(null);
                break;
            }
        }
    }
    
    /**
     * Replaces every map overlay with the draggable overlays, collects their annotation
     * coordinates and centres and zooms the map on the region spanning them.
     */
    private void overlayMap() {
        if (mPlaceTOList != null) {
            List<Overlay> mapOverlays = mMapView.getOverlays();
            ArrayList<Coordinate2D> coordinateList = new ArrayList<Coordinate2D>();

            mapOverlays.clear();
            if (mPlaceMapDraggableOverlays.getPlaceOverlayList() != null && !mPlaceMapDraggableOverlays.getPlaceOverlayList().isEmpty()) {
                mapOverlays.addAll(mPlaceMapDraggableOverlays.getPlaceOverlayList());
                coordinateList.addAll(MapUtils.getCoordinateList(mPlaceMapDraggableOverlays.getMapAnnotationList()));
            }
            
            //center & zoom to the region
            GeoRegion geoRegion = MapUtils.getSpanRegion(coordinateList);
            MapUtils.setRegion(mMapView, geoRegion);
        }
    }

    /**
     * Creates and centres the progress view only when none is showing, so repeated calls keep a
     * single indicator.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, params);
        }
    }
    
    /**
     * Nulls the field after removal, so a second call does nothing and the next showProgress
     * builds a fresh view.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }
    
    /**
     * Changes the text only while an indicator exists, which is why onRetrieveBegin calls
     * showProgress first.
     */
    private void updateProgress(String text) {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.updateProgressText(text);
        }
    }
    
    /**
     * Has no body; rewards are displayed through onRewardReceived.
     */
    public void showReward(int rewardCredit, int rewardActivity) {
    }
        
    /**
     * Dispatches on the stored exception's code: 4 counts network errors and can offer a retry,
     * 400 shows a toast for request type 109, and 401 ends the session. Any other code is dropped.
     * mException is cleared in every case, so each failure is handled once.
     */
    private void handleException() {
        if (mException != null) {
            final int exceptionCode = mException.getExceptionCode();
            switch(exceptionCode) {
            case 4: 
                mIsInfoRetrieved = false;
                mRetryNo++;
                if (mRetryNo <= 0) {
                    final long delay = 500;
                    Timer timer = new Timer();
                    try {
                        timer.schedule(new TimerTask() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        tryAgain();                         
                                    }
                                });
                            }
                            
                        }, delay);
                        mIsInfoRetrieved = true;
                    }
                    catch (IllegalArgumentException e) {            
                    }
                    catch (IllegalStateException e) { 
                    }
                }
                else {
                    // While the activity is not paused, stops the progress view and opens the
                    // retry dialog with the network error texts.
                    if (!mIsPaused) {
                        onStopLoading();
                        tryAgain(
                                StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), 
                                StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception)
                                );
                    }
                }
                break;
            case 400: 
                switch(mDataRequestTypeId) {
                case 109: 
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Fail_to_Create_Text), Toast.LENGTH_LONG).show();                    
                    break;
                default: 
                    break;
                }
                break;
            case 401:
                // Logs out and passes this screen's intent to the login screen, as onCreate does,
                // then finishes.
                LoginAuth.logoutAndCleanup();
                final Intent intent = getIntent();
                UserLoginActivity.show(this, intent);
                finish();
                break; 
            default: 
                break;
            }
            mException = null;
        }
    }
    
    /**
     * Validates the form for the current mode and copies the trimmed text into mPlaceTO. The name
     * is optional and becomes null when empty. An address is required in every mode. Modes 2 and 4
     * and the default mode reject an unedited address; modes 3 and 5 and the default mode require
     * a pin move. Modes 1 and 6 need only the address. Text written before a failed check stays in
     * mPlaceTO.
     */
    private void checkin() {
        if (mPlaceTO == null) {
            return;
        }

        switch(mDataSourceTypeId) {
        case DataSource_Type_GPS_Coordinate_with_Manual_Address: 
            if (mPlaceNameEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceNameEditText.getText().toString())) {
                mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString().trim());
            }
            else {
                mPlaceTO.setPlaceName(null);
            }
            if (mPlaceAddressEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceAddressEditText.getText().toString())) {
                mPlaceTO.setAddress(mPlaceAddressEditText.getText().toString().trim());
            }
            else {
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Empty_Address), Toast.LENGTH_LONG).show();
                return ;
            }                 
            break;
        case DataSource_Type_GPS_Coordinate_with_Reverse_GeoCoding_Address: 
            if (mPlaceNameEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceNameEditText.getText().toString())) {
                mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString().trim());
            }
            else {
                mPlaceTO.setPlaceName(null);
            }
            if (mPlaceAddressEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceAddressEditText.getText().toString())) {
                mPlaceTO.setAddress(mPlaceAddressEditText.getText().toString().trim());
                if (mPlaceAddressEditText.getText() != null && StringUtils.equalIgnoreCase(mOldAddress, mPlaceAddressEditText.getText().toString())) {
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Address_NOT_Edited), Toast.LENGTH_LONG).show();
                    return ;
                }
            }
            else {
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Empty_Address), Toast.LENGTH_LONG).show();
                return ;
            }                 
            break;
        case DataSource_Type_Add_Address_with_GeoCoding_Coordinate: 
            if (mPlaceNameEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceNameEditText.getText().toString())) {
                mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString().trim());
            }
            else {
                mPlaceTO.setPlaceName(null);
            }
            if (mPlaceAddressEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceAddressEditText.getText().toString())) {
                mPlaceTO.setAddress(mPlaceAddressEditText.getText().toString().trim());
            }
            else {
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Empty_Address), Toast.LENGTH_LONG).show();
                return ;
            }
            if (!mIsCoordinateChanged) { 
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Coordinate_NOT_Changed), Toast.LENGTH_LONG).show();
                return ;

            }
            break;
        case DataSource_Type_Add_Address_with_GPS_Coordinate: 
            if (mPlaceNameEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceNameEditText.getText().toString())) {
                mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString().trim());
            }
            else {
                mPlaceTO.setPlaceName(null);
            }
            if (mPlaceAddressEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceAddressEditText.getText().toString())) {
                mPlaceTO.setAddress(mPlaceAddressEditText.getText().toString().trim());
            }
            else {
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Empty_Address), Toast.LENGTH_LONG).show();
                return ;
            }
            break;
        case DataSource_Type_Query_Mov_Pin_Coordinate_with_Reverse_GeoCoding_Address: 
            if (mPlaceNameEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceNameEditText.getText().toString())) {
                mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString().trim());
            }
            else {
                mPlaceTO.setPlaceName(null);
            }
            if (mPlaceAddressEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceAddressEditText.getText().toString())) {
                mPlaceTO.setAddress(mPlaceAddressEditText.getText().toString().trim());
                if (mPlaceAddressEditText.getText() != null && StringUtils.equalIgnoreCase(mOldAddress, mPlaceAddressEditText.getText().toString())) {
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Address_NOT_Edited), Toast.LENGTH_LONG).show();
                    return ;
                }
            }
            else {
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Empty_Address), Toast.LENGTH_LONG).show();
                return ;
            }
            break;
        case DataSource_Type_Query_with_GeoCoding_Coordinate: 
            if (mPlaceNameEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceNameEditText.getText().toString())) {
                mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString().trim());
            }
            else {
                mPlaceTO.setPlaceName(null);
            }
            if (mPlaceAddressEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceAddressEditText.getText().toString())) {
                mPlaceTO.setAddress(mPlaceAddressEditText.getText().toString().trim());
            }
            else {
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Empty_Address), Toast.LENGTH_LONG).show();
                return ;
            }              
            if (!mIsCoordinateChanged) { 
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Coordinate_NOT_Changed), Toast.LENGTH_LONG).show();
                return ;
                
            }
            break;
            
        default:        
            if (mPlaceNameEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceNameEditText.getText().toString())) {
                mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString().trim());
            }
            else {
                mPlaceTO.setPlaceName(null);
            }
            if (mPlaceAddressEditText.getText() != null && !StringUtils.isNullOrEmpty(mPlaceAddressEditText.getText().toString())) {
                mPlaceTO.setAddress(mPlaceAddressEditText.getText().toString().trim());
                if (mPlaceAddressEditText.getText() != null && StringUtils.equalIgnoreCase(mOldAddress, mPlaceAddressEditText.getText().toString())) {
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Address_NOT_Edited), Toast.LENGTH_LONG).show();
                    return ;
                }
            }
            else {
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Empty_Address), Toast.LENGTH_LONG).show();
                return ;
            }              
            if (!mIsCoordinateChanged) { 
                Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Coordinate_NOT_Changed), Toast.LENGTH_LONG).show();
                return ;
                
            }            
            break;
        }
        
        // The category check comes after the mode checks, so address and pin messages appear
        // first. mPlaceCategoryId is a byte, so 0 or any value from 128 to 255 reads as 0 or less
        // and is rejected.
        if (!mIsPlaceCategorySelected || mPlaceCategoryId <= 0) {
            Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Place_Error_Category_NOT_Chosen), Toast.LENGTH_LONG).show();
            return ;                 
        }  

        doCheckinActivity();
    }
    
    /**
     * Resends only after a failed attempt. The flag goes back to true right away, and the next
     * failure's onPostExecute clears it again.
     */
    private void tryAgain() {        
        if (!mIsCheckinSuccess) {
            doCheckinActivity();
            mIsCheckinSuccess = true;
        }
    }
    
    /**
     * The positive button calls tryAgain(), which resends the same mPlaceTO. The negative button
     * only closes the dialog and leaves the form as it was.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(this)
            .setTitle(title)                                    
            .setMessage(message)                                   
           .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {            
               public void onClick(final DialogInterface dialog, final int which) {                    
                   tryAgain();             
               }            
           })                                    
           .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {            
               public void onClick(final DialogInterface dialog, final int which) {  
                   dialog.cancel();
               }            
           })                                    
           .show();
    }
    
    /**
     * Shows the progress view and sets its updating text; runs from
     * CheckinActivityTask.onPreExecute.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;               
        showProgress();
        updateProgress(StringUtils.getLocalizedString(R.string.Is_Updating));          
    }
    
    private void onStopLoading() {
        mIsLoading = false;               
        hideProgress();
    }

    /**
     * A second request while one is running is logged and dropped, so repeated taps never send two
     * check-ins at once.
     */
    private void doCheckinActivity() {
        if (mCheckinActivityTask != null && mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "CheckinActivityTask is running.");
        }
        else {
            mIsLoading = true;               
            mCheckinActivityTask = new CheckinActivityTask().execute(mPlaceTO);
        }
    }

    /**
     * Sends the place in the background. Its callbacks run on the UI thread, and it shares state
     * with the activity through mPlaceTO, mException and the handle fields.
     */
    private class CheckinActivityTask extends AsyncTask<PlaceTO, Void, HashMap<String, Object>> {
        public CheckinActivityTask() {
        }
                
        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }
        
        @Override
        public HashMap<String, Object> doInBackground(PlaceTO... params) {
            HashMap<String, Object> resultValueMap = null;        
            try {
                resultValueMap = UserActivityTOA.checkinActivity(mPlaceTO);
            }
            catch (TOAException ex) {
                Log.e(TAG,"CheckinActivityTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }
            return resultValueMap;            
        }   
        
        @Override
        public void onProgressUpdate(Void... values) {
        }        
        /**
         * Success means the map holds a CheckinActivityCTO under the checked key whose place has a
         * non-empty puid. A null map, a missing CTO or an empty puid counts as failure.
         */
        @Override
        public void onPostExecute(HashMap<String, Object> resultValueMap) {
            mIsCheckinSuccess = true;
            CheckinActivityCTO checkinActivityCTO = null;
            PlaceTO placeTO = null;
            if (resultValueMap != null) {
                checkinActivityCTO = (CheckinActivityCTO)resultValueMap.get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO");
                if (checkinActivityCTO != null) {
                    placeTO = checkinActivityCTO.getPlaceTO();
                }
            }
            // On success, resets the network error count, saves the returned place and a check-in
            // time of 0L, shows any reward and schedules the delayed finish.
            if (placeTO != null && !StringUtils.isNullOrEmpty(placeTO.getPuid())) {   
                mRetryNo = 0;
                PlaceTO.savePlaceToPreference(placeTO);
                PlaceTO.saveCurrentCheckinTime(0L);
                onRewardReceived(resultValueMap);
                onStopLoading();
                mCheckinActivityTask = null;
                delayFinish();
            }
            else {
                mCheckinActivityTask = null;
                // Only a failure that stored an exception marks the check-in as failed and reaches
                // handleException. A failure without one just stops the progress view and shows no
                // message.
                if (mException != null) {
                    mIsCheckinSuccess = false;
                    mDataRequestTypeId = 109;
                    handleException();
                }
            }
            // Runs on every path. onStopLoading is safe to repeat because hideProgress ignores a
            // missing indicator.
            onStopLoading();
            mCheckinActivityTask = null;
        }
    }
    
    /**
     * Starts the overlay build only when both the activity's list and the overlay group's list are
     * non-empty and no build is running; otherwise it logs a warning or does nothing.
     */
    private void doGetMapDraggableOverlays() {
        if (mPlaceTOList != null && !mPlaceTOList.isEmpty()) {            
            if (mPlaceMapDraggableOverlays.getPlaceTOList() != null && !mPlaceMapDraggableOverlays.getPlaceTOList().isEmpty()) {
                if (mGetMapDraggableOverlayTask != null && mGetMapDraggableOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving mGetMapDraggableOverlayTask.");
                }
                else {
                    mGetMapDraggableOverlayTask = new GetMapDraggableOverlayTask().execute();
                }
            }
        }
    }
    
    /**
     * Builds annotations with a minimum distance of 0.0F and the overlays from them in the
     * background, then returns the overlay group's list.
     */
    private class GetMapDraggableOverlayTask extends AsyncTask<Void, Void, ArrayList<PlaceDraggableOverlay>> {
        public GetMapDraggableOverlayTask() {
        }
            
        @Override
        public void onPreExecute() {
        }
            
        @Override
        public ArrayList<PlaceDraggableOverlay> doInBackground(Void... params) {            
            mPlaceMapDraggableOverlays.createAnnotationsWithMinDistance(0.0F);
            mPlaceMapDraggableOverlays.createOverlays();
            return mPlaceMapDraggableOverlays.getPlaceOverlayList();
        }
            
        @Override
        public void onProgressUpdate(Void... values) {
        }
            
        /**
         * Draws the overlays and zooms the map only when at least one overlay was built; the
         * handle is cleared either way, so a later build can start.
         */
        @Override
        public void onPostExecute(ArrayList<PlaceDraggableOverlay> placeOverlayList) {
            if (placeOverlayList != null && !placeOverlayList.isEmpty()) {
                overlayMap();
                mGetMapDraggableOverlayTask = null;
            }       
            mGetMapDraggableOverlayTask = null;
        }
    }
}

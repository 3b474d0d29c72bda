/*
 * Shows a list of places as pins on a Google map, with a segmented control that switches between
 * standard, satellite and traffic modes, a back button, and a button that shows the device's own
 * location. The static show method passes the place list and title as intent extras. onCreate
 * parses them, binds the views, hands the list to the overlay builder, wires the listeners, and
 * then starts a background task. That task builds annotations and overlays off the UI thread. When
 * it finishes, overlayMap puts those overlays on the map and fits the map region to their
 * coordinates. Tapping a pin opens a popup above it, and tapping the popup's right callout opens
 * that place's detail screen and finishes this one.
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
import com.draveno.activity.BaseMapActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.cto.PlaceCTO;
import com.draveno.map.Coordinate2D;
import com.draveno.map.GeoRegion;
import com.draveno.map.MapUtils;
import com.draveno.map.UserPlaceMapOverlays;
import com.draveno.map.UserPlaceOverlay;
import com.draveno.map.UserPlaceOverlayPopupView;
import com.draveno.util.StringUtils;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for pin taps, map-mode selection and both popup tap areas, so
 * every UI event in this screen is handled by methods of this class.
 */
public class MapPlaceShowActivity extends BaseMapActivity
                                  implements UserPlaceOverlay.onTapOverlayListener, SegmentedControlView.OnButtonSelectedListener,
                                             UserPlaceOverlayPopupView.onTapPopupRightCalloutListener,  UserPlaceOverlayPopupView.onTapPopupTextAreaListener
{
    private final static String TAG = "com.foobar.activity.MapPlaceShowActivity";
    
    private static final String INTENT_ACTION = "com.foobar.action.map.MapPlaceShowActivity";
    /**
     * Extra keys shared by show, which writes them, and parseIntent, which reads them back.
     */
    private static final String INTENT_EXTRA_PLACE_CTO_LIST = "PlaceCTOList";
    private static final String INTENT_EXTRA_TITLE = "Title";
   
    public static final int MAP_PLACE_SHOW_MAX_COUNT = 20;

    private static final String SIS_RUNNING_KEY = "running";

    
    // places shown on the map
    private ArrayList<PlaceCTO> mPlaceCTOList;

    private String mTitle;
    
    /**
     * Set by the first tap on the show-me button and never cleared afterwards. onPause and
     * onResume check it so they only touch mMyLocationOverlay once that overlay exists.
     */
    private boolean mIsShowMe = false;
    
    private SegmentedControlView mSegmentedControlView;
    
    // title
    private Button mBackButton;    
    private Button mShowMeButton;
 
    // map
    private MapView mMapView;
    private MyLocationOverlay mMyLocationOverlay;
    
    // mapOverlay
    private UserPlaceMapOverlays mUserPlaceMapOverlays;
     
    // popup view
    private UserPlaceOverlayPopupView mPopupView;
    private PopupWindow mPopupWindow;
    /**
     * The place whose pin was tapped most recently; onTap sets it before building the popup
     * content.
     */
    private PlaceCTO  mSelectedPlaceCTO;
    
    /**
     * Popup size in pixels. The negative Y offset lifts the popup a further 30 pixels above the
     * tap point.
     */
    public static final int POPUP_WINDOW_WIDTH = 240;
    public static final int POPUP_WINDOW_HEIGHT = 80;
    public static final int POPUP_WINDOW_OFFSET_Y = -30;
    
    /**
     * Read once in prepareData; onTap uses them to place the popup.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    
    // Data Task
    private AsyncTask<Void, Void, ArrayList<UserPlaceOverlay>> mGetMapOverlayTask;

    /* ============================================================================
     * Implements for static method
     * ============================================================================
     */
    public static void show(Context context, ArrayList<PlaceCTO> placeList, String title) {
        
        // The extras are attached only when the list is non-null, so a null list also drops the
        // title. The activity then opens with no places, and doGetMapOverlays never starts a task.
        Intent intent = new Intent(context, MapPlaceShowActivity.class);
        if(placeList != null) {
            intent.putExtra(INTENT_EXTRA_PLACE_CTO_LIST, placeList);
            intent.putExtra(INTENT_EXTRA_TITLE, title);
        }
        context.startActivity(intent);
    }

    /* ============================================================================
     * Implements for private data
     * ============================================================================
     */
    private void parseIntent(Intent intent) {

        Bundle bundle = intent.getExtras();
        // With no extras, both fields stay null, and the later steps treat that as nothing to
        // show.
        if (bundle != null) {
            mPlaceCTOList = bundle.getParcelableArrayList(INTENT_EXTRA_PLACE_CTO_LIST);
            mTitle = bundle.getString(INTENT_EXTRA_TITLE);
        }
        if(mPlaceCTOList != null && mPlaceCTOList.isEmpty()) {        
        }
    }    
    
    /* ============================================================================
     * Implements for SegmentedControlView.OnButtonSelectedListener
     * ============================================================================
     */
    @Override
    public void OnButtonSelected(SegmentedControlView segmentedControlView, int index){
        final int StandardMap    = 1;
        final int SatelliteMap   = 2;
        final int TrafficMap     = 3;
        // The control reports a zero-based index, so adding one maps 0 to standard, 1 to satellite
        // and 2 to traffic. Any other index matches no case and leaves the map as it is.
        int currentSelectedButton = index +1;

        switch(currentSelectedButton){
        case StandardMap: 
            if(mMapView!=null){
                // Each case sets all three flags, so exactly one mode is on after a valid
                // selection.
                mMapView.setStreetView(true);
                mMapView.setSatellite(false);
                mMapView.setTraffic(false);
            }
            break;
        case SatelliteMap:
            if(mMapView!=null){
                mMapView.setStreetView(false);
                mMapView.setSatellite(true);
                mMapView.setTraffic(false);
            }
            break;
        case TrafficMap:
            if(mMapView!=null){
                mMapView.setStreetView(false);
                mMapView.setSatellite(false);
                mMapView.setTraffic(true);
            }
            break;
        }
  
    }

    /* ============================================================================
     * Implements for OnTapOverlayListener
     * ============================================================================
     */
    @Override
    public void onTap(UserPlaceOverlay userPlaceOverlay, GeoPoint tapPoint, MapView mapView) {

        // Any open popup is dismissed first so only one shows at a time; its content view is then
        // rebuilt for the newly tapped place.
        mSelectedPlaceCTO = userPlaceOverlay.getPlaceCTO();
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        View view = mPopupView.getView(mSelectedPlaceCTO, null);
        mPopupWindow.setContentView(view);

        mPopupWindow.setHeight(POPUP_WINDOW_HEIGHT);
        mPopupWindow.setWidth(POPUP_WINDOW_WIDTH);

        Point screenCoords = new Point();
        // Converts the tapped geo point into pixel coordinates within the map view.
        mapView.getProjection().toPixels(tapPoint, screenCoords);

        // Center the popup horizontally and place it above the tap point
        int xOffset = (mScreenWidth - POPUP_WINDOW_WIDTH) / 2;
        // Example: with a 480x800 screen and a tap at y=500, xOffset is (480-240)/2=120 and
        // yOffset is -(800-500)-30=-330. showAsDropDown measures from the map view's bottom-left
        // corner, so the negative offset raises the popup above the tap; the offset is measured
        // from the screen height.
        int yOffset = -(mScreenHeight - screenCoords.y) + POPUP_WINDOW_OFFSET_Y;

        mPopupWindow.showAsDropDown(mMapView, xOffset, yOffset);
    }

    /* ============================================================================
     * Implements for onTapPopupRightCalloutListener
     * ============================================================================
     */
    @Override
    public void onTapRightCallout(UserPlaceOverlayPopupView userPlaceOverlayPopupView) {
        // The popup closes first. The detail screen opens only when the popup holds a place with a
        // non-null PlaceTO, and only then does this activity finish, so pressing back from the
        // detail screen does not return to this map.
        mPopupWindow.dismiss();
        
        PlaceCTO placeCTO =   userPlaceOverlayPopupView.getPlaceCTO();
        if(placeCTO != null) {
            if(placeCTO.getPlaceTO() != null){
                PlaceShowActivity.show(MapPlaceShowActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
                finish();
            }
        }
        
    }

    /* ============================================================================
     * Implements for onTapPopupTextAreaListener
     * ============================================================================
     */
    @Override
    public void onTapTextArea(UserPlaceOverlayPopupView userPlaceOverlayPopupView) {
        // Tapping the text area only closes the popup and opens nothing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
    
    /* ============================================================================
     * Implements for activity cycle
     * ============================================================================
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        parseIntent(intent);
        
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.map_place_show);
        
        // Order matters: prepareView creates mUserPlaceMapOverlays and mPopupView, which
        // prepareData and prepareAction use. doGetMapOverlays runs last, so the place list has
        // already been handed to the overlays.
        prepareView();
        prepareData();
        populateView();
        prepareAction();
        
        doGetMapOverlays();
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; no route is drawn on this map.
        return false;
    }
    
    private void prepareView() {
        mSegmentedControlView = (SegmentedControlView)findViewById(R.id.Map_Place_Show_SegmentedControlView);

        mBackButton = (Button) findViewById(R.id.Map_Place_Show_Back_Button);
        mShowMeButton = (Button) findViewById(R.id.Map_Place_Show_Show_Me_Button);
        
        mMapView = (MapView) findViewById(R.id.Map_Place_Show_MapView);

        Drawable marker = getResources().getDrawable(R.drawable.map_pin);
        // The marker needs explicit bounds; a drawable with empty bounds draws nothing.
        marker.setBounds(0, 0,marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        
        mUserPlaceMapOverlays = new UserPlaceMapOverlays(marker, null);

        // popup upView
        mPopupView = new UserPlaceOverlayPopupView(this, R.layout.popup_window_map_overlay_place);
        // The popup starts without content; onTap sets a fresh content view for each tap.
        mPopupWindow = new PopupWindow(this);
   
    }
    
    private void prepareData() {

        mScreenWidth = WidgetUtils.getScreenWidth(null);
        mScreenHeight = WidgetUtils.getScreenHeight(null);
        
        if(mPlaceCTOList != null) {
            // An empty list is still passed here, but doGetMapOverlays starts no task for it.
            mUserPlaceMapOverlays.setPlaceCTOList(mPlaceCTOList);
        }
    }

    private void populateView() {
        
        mMapView.setBuiltInZoomControls(true);
        
        // The label order must match the index mapping in OnButtonSelected: standard, then
        // satellite, then traffic.
        String buttonText[] = {StringUtils.getLocalizedString(R.string.Button_Map_Standard_Button_Text),
                StringUtils.getLocalizedString(R.string.Button_Map_Saterlite_Button_Text),
                StringUtils.getLocalizedString(R.string.Button_Map_Traffic_Button_Text)};
        
        final int SegmentedControlViewCount = 3;
        final int ButtonPixelWidth = 65;
        // Three buttons of 65 pixels make a control 195 pixels wide and 42 high.
        final int SegmentedControlViewTotalWidth = SegmentedControlViewCount * ButtonPixelWidth;
        final int SegmentedControlHeight = 42;
        mSegmentedControlView.addViews(this,SegmentedControlViewCount,SegmentedControlViewTotalWidth,
                SegmentedControlHeight,buttonText);
        mSegmentedControlView.setOnButtonSelectedListener(this);
        // Index 0 is the first button, which OnButtonSelected maps to standard mode.
        mSegmentedControlView.setSelectedButton(0);

    }

    private void prepareAction() {
        mUserPlaceMapOverlays.setOnTapOverlayListener(this);
        mSegmentedControlView.setOnButtonSelectedListener(this);
        mPopupView.setOnTapPopupRightCalloutListener(this);
        mPopupView.setOnTapPopupTextAreaListener(this);

        mBackButton.setOnClickListener(new View.OnClickListener() {         
            @Override
            public void onClick(View v) {
                // Back only finishes this activity.
                cancel();
            }
        });
        
        mShowMeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flag is set before the overlay is created; onPause and onResume rely on it
                // to know the overlay exists.
                mIsShowMe = true;				
                // Each tap builds and adds a new location overlay, replacing the previous one.
                if (mMyLocationOverlay != null) {
                    mMyLocationOverlay.disableCompass();
                    mMyLocationOverlay.disableMyLocation();
                    mMapView.getOverlays().remove(mMyLocationOverlay);
                }
                // The new location overlay is added after any place overlays already on the map.
                mMyLocationOverlay = new MyLocationOverlay(v.getContext(), mMapView);
                mMapView.getOverlays().add(mMyLocationOverlay);
                mMyLocationOverlay.enableCompass();
                mMyLocationOverlay.enableMyLocation();
                // Animates once, to the first location fix; later movement does not recentre the
                // map.
                mMyLocationOverlay.runOnFirstFix(new Runnable() {
                    public void run() {
                        // Move to current location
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
        // Stops location and compass updates while the activity is paused, but only after show-me
        // has created the overlay.
        if(mIsShowMe){				
            mMyLocationOverlay.disableMyLocation();
            mMyLocationOverlay.disableCompass();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if(mIsShowMe){
            // Restarts the updates that onPause stopped.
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
        // A running task is cancelled so its result is not applied after the activity is gone;
        // AsyncTask skips onPostExecute for a cancelled task.
        if(mGetMapOverlayTask != null && mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetMapOverlayTask.cancel(true);
        }       
        super.onDestroy();
    }
    
    private void cancel() {  
        finish();
    }
     
    private void overlayMap() {
        
        // A null list leaves the map untouched.
        if(mPlaceCTOList != null) {
            
            List<Overlay> mapOverlays = mMapView.getOverlays();
            // Clearing first removes every overlay already on the map, including a location
            // overlay if one was added, before the place overlays go on.
            mapOverlays.clear();
            mapOverlays.addAll(mUserPlaceMapOverlays.getUserPlaceOverlayList());
            
            // Get coordinate list from overlays.
            ArrayList<Coordinate2D> coordinateList = MapUtils.getCoordinateList(mUserPlaceMapOverlays.getMapAnnotationList());
            
            // Set map region according to the coordinate span lists
            GeoRegion geoRegion = MapUtils.getSpanRegion(coordinateList);
            MapUtils.setRegion(mMapView, geoRegion);
        }     
    }
    
    private void doGetMapOverlays() {
        // A null or empty list starts no task.
        if(mPlaceCTOList != null && !mPlaceCTOList.isEmpty()) {
            if(mGetMapOverlayTask != null) {
                
                // Only one task runs at a time. A finished task is simply replaced by a new one.
                if (mGetMapOverlayTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                    return;
                }
            }
            // The reference is kept so onDestroy can cancel the task and this method can detect a
            // running one.
            mGetMapOverlayTask = new GetMapOverlayTask().execute();
        }
    }
    
    /* ============================================================================
     * GetMapOverlayTask
     * ============================================================================
     */
    private class GetMapOverlayTask extends AsyncTask<Void, Void, ArrayList<UserPlaceOverlay>> {

        @Override
        public void onPreExecute() {
        }
        
        @Override
        public void onProgressUpdate(Void... progress) {
        }
        
        @Override
        public ArrayList<UserPlaceOverlay> doInBackground(Void... params) {
            
            // Runs on a worker thread and fills mUserPlaceMapOverlays, which overlayMap later
            // reads on the UI thread. Annotations must exist before createOverlays builds the
            // overlays from them.
            mUserPlaceMapOverlays.createAnnotationsWithMinDistance(0.0F);          
            mUserPlaceMapOverlays.createOverlays();

            return mUserPlaceMapOverlays.getUserPlaceOverlayList();
        }
        
        @Override
        public void onPostExecute(ArrayList<UserPlaceOverlay> overlayList) {

            // A null or empty result leaves the map unchanged. The reference is cleared in both
            // cases, so a later doGetMapOverlays can start a new task.
            if(overlayList != null && !overlayList.isEmpty()) {
                overlayMap();
                mGetMapOverlayTask = null;
            }
            mGetMapOverlayTask = null;
        }
    }

}

/*
 * Hosts two tabs, a place's activity stream and the users checked in near it, for a place given by
 * id, by a PlaceTO object or by longitude and latitude. Each show overload packs one of these
 * forms, optionally with a starting tab, into the launching intent. onCreate checks login, then
 * parseIntent reads the extras and builds a PlaceTO when only an id or coordinates arrived.
 * prepareIntent copies one form onto both child intents, and only then are the tabs added and the
 * starting tab selected. Both child activities therefore get the same place under the same extra
 * keys this class uses.
 */
package com.draveno.activity.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.place.PlaceNearbyUsersActivity;
import com.draveno.activity.place.PlaceStreamActivity;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.util.StringUtils;

public class PlaceNearbyStreamUserTabActivity extends TabActivity {
    private static final String TAG = "com.foobar.activity.tab.PlaceNearbyStreamUserTabActivity";
    
    // Intent specific data
    private static final String INTENT_ACTION = "com.foobar.action.tab.place.PlaceStreamUsers";
    private static final String INTENT_EXTRA_CURRENT_TAB_INDEX = "CurrentTabIndex";    
    
    /**
     * These keys are read from the incoming intent and also written onto the child intents, so the
     * child activities see the same names.
     */
    private static final String INTENT_EXTRA_PLACE_ID = "puid";
    private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
    private static final String INTENT_EXTRA_PLACE_LONGITUDE = "longitude";
    private static final String INTENT_EXTRA_PLACE_LATITUDE = "latitude";    
    
    /**
     * Tab positions, matching the order in which onCreate adds the tabs.
     */
    public static final int TAB_INDEX_PLACE_NEARBY_STREAM = 0;
    public static final int TAB_INDEX_PLACE_NEARBY_CHECKIN_USERS = 1;
    
    // Intent & data    
    private int mCurrentTabIndex = 0;
    
    // Data
    private String mPuid = null;
    private PlaceTO mPlaceTO = null;
    /**
     * 0 means "no coordinate": parseIntent and prepareIntent use coordinates only when at least
     * one is non-zero, so a place exactly at (0, 0) looks the same as no place.
     */
    private double mLongitude = 0;
    private double mLatitude = 0;  
        
    // UI    
    private TabHost mTabHost;
    private static final int mTabHeight = 45;
    
    
    /**
     * Built by prepareIntent and handed to the tabs in onCreate, so they must be filled before
     * addTab runs.
     */
    private Intent mNearbyStreamIntent;
    private Intent mNearbyCheckinUsersIntent;    
    
    private final String mNearbyStreamTag = StringUtils.getLocalizedString(R.string.PlaceNearbyStreamUserTabActivity_Tab_NearbyStream_Tag);
    private final String mNearbyCheckinUsersTag = StringUtils.getLocalizedString(R.string.PlaceNearbyStreamUserTabActivity_Tab_NearbyCheckinUsers_Tag);
    
    private final String mNearbyStreamTabIndicator = StringUtils.getLocalizedString(R.string.PlaceNearbyStreamUserTabActivity_Tab_NearbyStream_Indicator);
    private final String mNearbyCheckinUsersTabIndicator = StringUtils.getLocalizedString(R.string.PlaceNearbyStreamUserTabActivity_Tab_NearbyCheckinUsers_Indicator);
    
    /**
     * Static helper function to start PlaceNearbyStreamUserTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context) {
        
        Intent intent = new Intent(context, PlaceNearbyStreamUserTabActivity.class);
        // No extras, so both child activities start without a place.
        context.startActivity(intent);
    }
    
    /**
     * Show the checkin users/activity stream context
     * @param context
     * @param puid
     */
    public static void show(Context context, String puid) {

        Intent intent = new Intent(context, PlaceNearbyStreamUserTabActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);        
        context.startActivity(intent);
    }
    
    public static void show(Context context, String puid, int currentTabIndex) {

        Intent intent = new Intent(context, PlaceNearbyStreamUserTabActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
        intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);           
        context.startActivity(intent);
    } 
    
    /**
     * Show the checkin users/activity stream context
     * @param context
     * @param placeTO
     */
    public static void show(Context context, PlaceTO placeTO) {

        Intent intent = new Intent(context, PlaceNearbyStreamUserTabActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);        
        context.startActivity(intent);
    }    
    
    /**
     * Show the checkin users/activity stream context
     * @param context
     * @param placeTO
     * @param currentTabIndex
     */
    public static void show(Context context, PlaceTO placeTO, int currentTabIndex) {

        Intent intent = new Intent(context, PlaceNearbyStreamUserTabActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);           
        context.startActivity(intent);
    }    
    
    /**
     * Show the checkin users/activity stream context
     * @param context
     * @param longitude
     * @param latitude
     */
    public static void show(Context context, double longitude, double latitude) {
        
        Intent intent = new Intent(context, PlaceNearbyStreamUserTabActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
        intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);        
        context.startActivity(intent);
    }
    
    /**
     * Show the checkin users/activity stream context
     * @param context
     * @param longitude
     * @param latitude
     * @param currentTabIndex
     */
    public static void show(Context context, double longitude, double latitude, int currentTabIndex) {
        
        Intent intent = new Intent(context, PlaceNearbyStreamUserTabActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
        intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);
        intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);        
        context.startActivity(intent);
    }    
    
    /**
     * Figure out incoming extra data from the bundle
     * @param intent
     */
    private void parseIntent(Intent intent) {
        
        Bundle bundle = intent.getExtras();
        
        if (bundle != null) {

            mPuid = bundle.getString(INTENT_EXTRA_PLACE_ID);
            // Missing keys give null for the string and the parcelable, and 0.0 for the doubles.
            mPlaceTO = bundle.getParcelable(INTENT_EXTRA_PLACE_TO);
            mLongitude = bundle.getDouble(INTENT_EXTRA_PLACE_LONGITUDE);
            mLatitude = bundle.getDouble(INTENT_EXTRA_PLACE_LATITUDE);
            
            int currentTabIndex = bundle.getInt(INTENT_EXTRA_CURRENT_TAB_INDEX);
            if (currentTabIndex > 0)
                mCurrentTabIndex = currentTabIndex;
            
            // Builds a PlaceTO when none was passed: a non-empty puid wins, otherwise any non-zero
            // coordinate does. Example: show(context, 12.5, 0.0) leaves mPuid null and builds a
            // PlaceTO from null, 12.5 and 0.0. Both branches pass the same arguments and differ
            // only in which input made them run.
            if (mPlaceTO == null) {
                
                if (mPuid != null && !StringUtils.isNullOrEmpty(mPuid)) {
                    mPlaceTO = new PlaceTO(mPuid, (byte)0, mLongitude, mLatitude, null, null);
                }
                else if (mLongitude != 0 || mLatitude != 0) {
                    mPlaceTO = new PlaceTO(mPuid, (byte)0, mLongitude, mLatitude, null, null);
                }
            }
        }        
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Check if user has login or not
        if (LoginAuth.isLogin() == false) {
            
            // Forwards the launching intent, with its place extras, to the login screen and stops
            // so no tabs are built.
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }
        
        Intent intent = this.getIntent();
        parseIntent(intent);
        
        // Must run before the tabs are added, because addTab captures these two intents.
        prepareIntent();
        
        mTabHost = getTabHost(); // # The activity TabHost

        mTabHost.addTab(mTabHost
                .newTabSpec(mNearbyStreamTag)
                .setIndicator(mNearbyStreamTabIndicator)
                .setContent(mNearbyStreamIntent));

        mTabHost.addTab(mTabHost
                .newTabSpec(mNearbyCheckinUsersTag)
                .setIndicator(mNearbyCheckinUsersTabIndicator)
                .setContent(mNearbyCheckinUsersIntent));
        
        prepareData();
        populateView();
        prepareAction();
    }
    
    private void prepareIntent() {
        
        mNearbyStreamIntent = new Intent(this, PlaceStreamActivity.class);
        mNearbyCheckinUsersIntent = new Intent(this, PlaceNearbyUsersActivity.class);
        
        // Only one form reaches the children, in priority order: id, then PlaceTO, then
        // coordinates. parseIntent has already built a PlaceTO from bare coordinates, so a
        // coordinates-only launch reaches the children as a PlaceTO. With nothing supplied, both
        // intents carry no place extras.
        if (!StringUtils.isNullOrEmpty(mPuid)) {
            mNearbyStreamIntent.putExtra(INTENT_EXTRA_PLACE_ID, mPuid);
            mNearbyCheckinUsersIntent.putExtra(INTENT_EXTRA_PLACE_ID, mPuid);
        }
        else if(mPlaceTO != null) {
            mNearbyStreamIntent.putExtra(INTENT_EXTRA_PLACE_TO, mPlaceTO);
            mNearbyCheckinUsersIntent.putExtra(INTENT_EXTRA_PLACE_TO, mPlaceTO);  
        }
        else if (mLongitude != 0 || mLatitude != 0) {
            mNearbyStreamIntent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, mLongitude);
            mNearbyStreamIntent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, mLatitude);
            mNearbyCheckinUsersIntent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, mLongitude);
            mNearbyCheckinUsersIntent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, mLatitude);  
        }
    }
    
    @SuppressWarnings("unused")
    private void prepareData() {
    }
    
    private void populateView() {
        
        // Runs after both tabs are added. The index comes from parseIntent, where only a positive
        // value replaces the default 0 (the stream tab).
        setCurrentTab(mCurrentTabIndex);
        // Sets 45 pixels per tab on each indicator's layout params before the first layout pass.
        setTabHeight(mTabHeight);
    }
    
    @SuppressWarnings("unused")
    private void prepareAction() {

    }
    
    private void setCurrentTab(int currentTabIndex) {
        mTabHost.setCurrentTab(currentTabIndex);
    }

    private void setTabHeight(int tabHeight) {
        
        int tabCount = mTabHost.getTabWidget().getChildCount() ;
        
        for(int i = 0; i < tabCount; i++) {
            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight;
        }
    }
}

/*
 * Lets a logged-in user pick a city, either from a list of cities fetched from the server or by
 * locating the device, then opens a check-in screen for that place. When the check-in screen
 * returns OK, it navigates according to the request type it was launched with. onCreate builds two
 * lists that each hold one placeholder row, then starts GetPlaceTask, which fetches cities off the
 * UI thread and either fills the city list or passes a stored exception to handleException.
 * Tapping the locate-me row registers a location listener whose results arrive through mHandler.
 * Failures set mIsPlaceReceived or mIsLocateMeSuccess to false, and tryAgain reads these flags to
 * decide which request to repeat.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.activity.BaseActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.PlaceCTO;
import com.draveno.datasource.IntentArrayAdapter;
import com.draveno.map.MapUtils;
import com.draveno.sao.LocationSAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.IntentTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlaceSwitchCityActivity extends BaseActivity {
    /**
     * Request code shared by both check-in screens; onActivityResult only reacts to this code when
     * the result is RESULT_OK.
     */
    private static final int REQUEST_CODE_CHECKIN_CITY = 1;
    private static final String SIS_RUNNING_KEY = "running";
    /**
     * Values for the launch extra read by parseIntent; done() and cancel() branch on them, and a
     * missing extra yields 0, which takes their default branch.
     */
    public static final int REQUEST_TYPE_ID_SELECT_CITY_FOR_CREATE_USER = 10;
    public static final int REQUEST_TYPE_ID_SWITCH_CITY = 20;
    public static final String INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID = "Activity_Request_Type_Id";
    
    private static final String INTENT_ACTION = "com.foobar.action.place.PlaceSwitchCityActivity";
    private static final String TAG = "com.foobar.activity.PlaceSwitchCityActivity";
    
	private RelativeLayout mRootLayout;
	private TextView mTitleTextView;
	private FullHeightListView mLocateMeListView;
	private FullHeightListView mCityListView;
	private Button mCancelButton;
    private IntentArrayAdapter mCityIntentArrayAdapter;
    private IntentArrayAdapter mLocateMeIntentArrayAdapter;
    /**
     * Last non-empty city list received; the city row click handler indexes it by the tapped row
     * position, and it stays null until a fetch returns cities.
     */
    private ArrayList<PlaceCTO> mPlaceCTOList = null;
    private boolean mIsLoading = false;
    /**
     * Set true when a fetch finishes and reset to false in onPostExecute when the fetch failed
     * with an exception, so tryAgain knows to fetch again.
     */
    private boolean mIsPlaceReceived;
    /**
     * False after a failed locate attempt, so tryAgain requests a location again; it starts false
     * before any attempt.
     */
    private boolean mIsLocateMeSuccess;
    private PlaceTO mPlaceTO;
    /**
     * Lets only the first resolved place after each getCurrentLocation call open the check-in
     * screen; getCurrentLocation resets it.
     */
    private boolean mIsLocationReceived = false;

    private AsyncTask<Integer, Void, ArrayList<PlaceCTO>> mGetPlaceTask;
    /**
     * Written by doInBackground on the worker thread and read and cleared on the UI thread, in
     * onPostExecute and handleException.
     */
    private TOAException mException = null;
    private boolean mIsInfoRetrieved;
    /**
     * Counts network failures in a row; a successful fetch resets it to 0.
     */
    private int mRetryNo = 0;
    /**
     * While paused, handleException does not show the network error dialog.
     */
    private boolean mIsPaused = false; 
    /**
     * Passed unchanged to getFamousCityList; prepareData sets it to null.
     */
    private String mCountryCode;
    /**
     * Created during construction on the UI thread, so the listener's messages are handled on that
     * thread; the bundle carries Is_Location_Changed, Current_Location_PlaceTO and
     * Is_Provider_Enabled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Assumes success first; each failure branch below sets it back to false so that
            // tryAgain retries locating.
            mIsLocateMeSuccess = true;
            Bundle b = msg.getData();
            // Progress is hidden on every message, whatever the outcome.
            onStopLoading();
            
            if (b.getBoolean("Is_Location_Changed")) {
                PlaceTO tempPlaceTO = b.getParcelable("Current_Location_PlaceTO");
                // No place was resolved, so the code falls back to the raw coordinates kept
                // statically on PlaceTO, and treats 0,0 as having no fix.
                if (tempPlaceTO == null) {
                    mIsLocateMeSuccess = false;
                    double latitudeDouble = PlaceTO.getGPSLatitude();
                    double longitudeDouble = PlaceTO.getGPSLongitude();
                    // Example: if both coordinates are exactly 0, no coordinates exist to use, so
                    // a retry dialog is offered instead of a check-in screen.
                    if (latitudeDouble == 0 && longitudeDouble == 0) {
                        tryAgain(StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), 
                                StringUtils.getLocalizedString(R.string.LOCATION_ERROR_CAN_NOT_PARSE_LOCATION));
                    } else {
                        // Place built from coordinates only, with no city fields from a lookup.
                        PlaceTO tempPlaceTO2 = new PlaceTO();
                        tempPlaceTO2.setLongitude(longitudeDouble);
                        tempPlaceTO2.setLatitude(latitudeDouble);
                        // GPS position known before the place lookup
                        mGPSDataSourceTypeId = 1;
                        // Uses the same request code as the city list path, so the result is
                        // handled by the same done() flow.
                        PlaceCheckinCreateActivity.showForResult(PlaceSwitchCityActivity.this, 
                                tempPlaceTO2, 
                                REQUEST_CODE_CHECKIN_CITY, 
                                3,
                                mGPSDataSourceTypeId);
                    }
                } else if (!mIsLocationReceived) {
                    // Set before opening the screen so that later fixes from the same request do
                    // not open a second check-in screen.
                    mIsLocationReceived = true;
                    double latitudeDouble = PlaceTO.getGPSLatitude();
                    double longitudeDouble = PlaceTO.getGPSLongitude();
                    
                    // The distance comparison is only worth doing when a raw GPS fix exists.
                    if (latitudeDouble != 0 || longitudeDouble != 0) {
                        // Both points are passed longitude first, then latitude.
                        float distance = MapUtils.getDistanceBetween(longitudeDouble,
                                latitudeDouble,
                                tempPlaceTO.getLongitude(),
                                tempPlaceTO.getLatitude());
                        
                        // prefer the raw GPS position when it lies within 1 km of the parsed place
                        if (distance > 0 && distance <= 1000.0F) {
                            // Example: at a distance of 350 m the GPS coordinates replace the
                            // parsed ones; at 0 m or at 1500 m the parsed coordinates stay.
                            tempPlaceTO.setLatitude(latitudeDouble);
                            tempPlaceTO.setLongitude(longitudeDouble);
                        }
                    }
                    
                    // Source type 2 marks a place resolved by the lookup, as opposed to 1 for raw
                    // coordinates only.
                    mGPSDataSourceTypeId = 2;
                    PlaceCheckinCreateActivity.showForResult(PlaceSwitchCityActivity.this, 
                            tempPlaceTO, 
                            REQUEST_CODE_CHECKIN_CITY, 
                            3,
                            mGPSDataSourceTypeId);
                }
                // Any location-changed message ends the updates, whether or not a screen was
                // opened, so the listener stops sending messages.
                mLocationManager.removeUpdates(mCurrentLocationListener);
            } else {
                mIsLocateMeSuccess = false;
                // Tells a disabled provider, which only gets an information dialog, apart from
                // other failures, which get a dialog that offers a retry.
                mIsProviderEnabled = b.getBoolean("Is_Provider_Enabled");
                if (!mIsProviderEnabled) {
                    WidgetUtils.showDialog(PlaceSwitchCityActivity.this, 
                            StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), 
                            StringUtils.getLocalizedString(R.string.LOCATION_PROVIDER_DIABLED));
                } else {
                    tryAgain(StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), 
                            StringUtils.getLocalizedString(R.string.LOCATION_ERROR_CAN_NOT_PARSE_LOCATION));
                }
            }
        }
    };

    /**
     * Declared after mHandler because field initializers run in textual order; declared before it,
     * the listener would receive a null handler.
     */
    private LocationSAO.CurrentLocationListener mCurrentLocationListener = new LocationSAO.CurrentLocationListener(mHandler, Locale.getDefault());
    /**
     * Obtained in onStart and cleared in onDestroy; getCurrentLocation relies on it being set.
     */
    private LocationManager mLocationManager;
    private String mLocationProvider;
    private boolean mIsProviderEnabled = false;
    /**
     * Set to 43 before handleException for city fetch errors, so that a 400 error shows the city
     * failure toast.
     */
    private int mDataRequestTypeId;
    private int mActivityRequestTypeId;
    private int mGPSDataSourceTypeId;
    /**
     * Non-null only while the indicator is attached; showProgress and hideProgress use null to
     * mean hidden.
     */
    private ProgressIndicatorView mProgressIndicatorView;
    
    /**
     * Adds no request type extra, so done() and cancel() take their default branches.
     */
    public static void show(final Context context) {
        final Intent intent = new Intent(context, PlaceSwitchCityActivity.class);
        context.startActivity(intent);
    }
    
    public static void show(final Context context, int request_type_id) {
        final Intent intent = new Intent(context, PlaceSwitchCityActivity.class);
        intent.putExtra(INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID, request_type_id);
        context.startActivity(intent);
    }
    
    /**
     * getInt returns 0 when the key is absent, which matches neither request type constant.
     */
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mActivityRequestTypeId = bundle.getInt(INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID);
        }
    }
    
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // A user who is not logged in is sent to login with this intent and the activity ends
	    // before any view is built.
	    final boolean isLogin = LoginAuth.isLogin();
        if (!isLogin) {
            UserLoginActivity.show(this, getIntent());
            this.finish();
            return;
        }
        
        final Intent intent = getIntent();
        parseIntent(intent);
	    
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.place_switch_city);
        // Order matters: views are found, adapters are created, adapters are bound to the views,
        // then listeners are attached.
        prepareView();
        prepareData();
        populateView();
        prepareAction();
        
        // No progress indicator is shown for this fetch, but onPostExecute calls onStopLoading,
        // which also hides a locate-me indicator if one is visible.
        doGetPlace();
    }
	
    private void prepareView() {
        mRootLayout = (RelativeLayout)findViewById(R.id.Place_Switch_City_Root_RelativeLayout);
        mCancelButton = (Button)findViewById(R.id.Place_Switch_City_Left_Button);
        mTitleTextView = (TextView)findViewById(R.id.Place_Switch_City_Title_TextView);
        mLocateMeListView = (FullHeightListView)findViewById(R.id.Place_Switch_City_GPS_ListView);
        mCityListView = (FullHeightListView)findViewById(R.id.Place_Switch_City_Select_City_ListView);
    }
    
    private void prepareData() {
        mCountryCode = null;
        mLocateMeIntentArrayAdapter = new IntentArrayAdapter(this, R.layout.adapter_group_table_intent);
        mCityIntentArrayAdapter = new IntentArrayAdapter(this, R.layout.adapter_group_table_intent);
    }
    
    /**
     * Each list starts with one placeholder row; the locate-me row is never replaced, and the city
     * row is replaced when the fetch ends.
     */
    private void populateView() {
        mLocateMeListView.setAdapter(mLocateMeIntentArrayAdapter);
        // Every row gets id 1; rows are identified by position, not by id.
        short intentId = 1;
        ArrayList<IntentTO> defaultIntentList = new ArrayList<IntentTO>();
        defaultIntentList.add(new IntentTO(intentId, 
                StringUtils.getLocalizedString(R.string.Place_Switch_City_GPS_Text),
                null, 
                0,
                null));
        // margin type 2 for the placeholder rows
        mLocateMeIntentArrayAdapter.refresh(defaultIntentList, 2);
        mLocateMeListView.refresh(2);
        
        mCityListView.setAdapter(mCityIntentArrayAdapter);
        intentId = 1;
        defaultIntentList = new ArrayList<IntentTO>();
        defaultIntentList.add(new IntentTO(intentId, 
                StringUtils.getLocalizedString(R.string.Place_Switch_City_Retrieve_City),
                null, 
                0,
                null));
        mCityIntentArrayAdapter.refresh(defaultIntentList, 2);
        mCityListView.refresh(2);
    }
    
    private void prepareAction() {
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                cancel();
            }
        });
        
        mLocateMeListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
            @Override
            public void onItemClick(View l, View v, int position, long id) {
                // Clears the highlight from all rows first so that only the tapped row shows
                // green.
                mLocateMeListView.clearSelectState();
                v.setBackgroundResource(R.drawable.shape_rectangle_green);
                // The locate-me list holds only its placeholder row, so a tap on any valid
                // position starts locating.
                if (mLocateMeIntentArrayAdapter != null && position >= 0 && position < mLocateMeIntentArrayAdapter.getCount()) {
                    getCurrentLocation();
                }
            }
        });
        
        mCityListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
            @Override
            public void onItemClick(View l, View v, int position, long id) {
                mCityListView.clearSelectState();
                v.setBackgroundResource(R.drawable.shape_rectangle_green);
                // A tap on the placeholder row does nothing while mPlaceCTOList is still null.
                if (mPlaceCTOList != null && position >= 0 && position < mPlaceCTOList.size()) {
                    PlaceCTO city = mPlaceCTOList.get(position);
                    if (city != null && city.getPlaceTO() != null) {
                        // Opens the check-in screen for a city from the list; the result comes
                        // back to onActivityResult under the shared request code.
                        PlaceCheckinActivity.showForResult(PlaceSwitchCityActivity.this, 
                                city.getPlaceTO(), 
                                REQUEST_CODE_CHECKIN_CITY, 
                                3);
                    }
                }
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records that the fetch was still running when the state was saved.
        if (mGetPlaceTask != null && mGetPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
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
    protected void onStart() {
        super.onStart();
        // The location manager is fetched again on each start, since onDestroy clears it.
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask does not call onPostExecute, so no UI update reaches the activity
        // after it is destroyed.
        if (mGetPlaceTask != null && mGetPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetPlaceTask.cancel(true);
        }
        
        if (mLocationManager != null) {
            // Unregisters the listener so that no further messages reach mHandler.
            mLocationManager.removeUpdates(mCurrentLocationListener);
        }
        mLocationManager = null;
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode) {
        case REQUEST_CODE_CHECKIN_CITY :
            if (resultCode == Activity.RESULT_OK) {
                // The activity was successfully completed
                done();
            }
            break;
        }
    }
    
    /**
     * A user creating an account goes to the home tabs; in any other case the place saved in
     * preferences is shown if one exists, and this screen then closes.
     */
    private void done() {
        PlaceTO currentPlaceTO = null;
        switch (mActivityRequestTypeId) {
        case REQUEST_TYPE_ID_SELECT_CITY_FOR_CREATE_USER:
            HomeTabActivity.show(this);
            this.finish();
            break;
        case REQUEST_TYPE_ID_SWITCH_CITY:
            currentPlaceTO = PlaceTO.getPlaceFromPreference();
            if (currentPlaceTO != null) {
                PlaceShowActivity.show(PlaceSwitchCityActivity.this, currentPlaceTO.getPuid(), currentPlaceTO);
            }
            this.finish();
            break;
        default:
            currentPlaceTO = PlaceTO.getPlaceFromPreference();
            if (currentPlaceTO != null) {
                PlaceShowActivity.show(PlaceSwitchCityActivity.this, currentPlaceTO.getPuid(), currentPlaceTO);
            }
            this.finish();
            break;
        }
    }
	
    /**
     * Only the account creation flow goes on to the home tabs; every other case just closes.
     */
    private void cancel() {
        switch (mActivityRequestTypeId) {
        case REQUEST_TYPE_ID_SELECT_CITY_FOR_CREATE_USER:
            HomeTabActivity.show(this);
            this.finish();
            break;
        case REQUEST_TYPE_ID_SWITCH_CITY:
            this.finish();
            break;
        default:
            this.finish();
            break;
        }
    }
	/**
	 * Adds one row per city that has a PlaceTO, titled with its city name; a null or empty list
	 * shows a single failure row and leaves mPlaceCTOList as it was.
	 */
	private void onCityReceived(ArrayList<PlaceCTO> list) {
	    if (list != null && !list.isEmpty()) {
	        mPlaceCTOList = list;
	        int len = mPlaceCTOList.size();
	        PlaceCTO city = null;
	        ArrayList<IntentTO> intentList = new ArrayList<IntentTO>();
	        short intentId = 1;
	        for (int i = 0; i < len; ++i) {
	            city = mPlaceCTOList.get(i);
	            if (city != null && city.getPlaceTO() != null) {
	                intentList.add(new IntentTO(intentId, 
	                        city.getPlaceTO().getCity(),
	                        null, 
	                        0,
	                        null));
	            }
	        }
	        
	        mCityIntentArrayAdapter.refresh(intentList, 0);
	        mCityListView.refresh(0);
	    } else {
	        ArrayList<IntentTO> defaultIntentList = new ArrayList<IntentTO>();
	        short intentId = 1;
	        defaultIntentList.add(new IntentTO(intentId, 
	                StringUtils.getLocalizedString(R.string.Place_Switch_City_Fail_To_Retrieve_City), null, 0, null));
	        mCityIntentArrayAdapter.refresh(defaultIntentList, 0);
	        mCityListView.refresh(0);
	    }
	}

    /**
     * Does nothing while no indicator is shown, so callers must call showProgress first, as
     * getCurrentLocation does through onRetrieveBegin.
     */
    private void updateProgress(String progressText) {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.updateProgressText(progressText);
        }
    }
    
    /**
     * Idempotent: a second call while the indicator is visible adds nothing.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();
            RelativeLayout.LayoutParams childLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            childLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, childLayout);
        }
    }
    
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }
    
    /**
     * Repeats whichever request failed, and sets each flag before retrying so that a repeated call
     * does not start it twice. Both flags start false, so a retry after a city fetch failure also
     * starts locating if no locate attempt has succeeded yet.
     */
    private void tryAgain() {
        if (!mIsPlaceReceived) {
            mIsPlaceReceived = true;
            doGetPlace();
        }
        
        if (!mIsLocateMeSuccess) {
            mIsLocateMeSuccess = true;
            getCurrentLocation();
        }
    }
    

    /**
     * Try Again calls tryAgain(); Cancel only dismisses the dialog.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(PlaceSwitchCityActivity.this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tryAgain();
            }
        })
        .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .show();
    }
    
    private void onRetrieveBegin() {
        mIsLoading = true;
        showProgress();
    }
    
    private void onStopLoading() {
        mIsLoading = false;
        hideProgress();
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.resetProgressText();
        }
    }
    
    /**
     * Allows at most one fetch at a time; the argument 0 is not read by doInBackground.
     */
    public void doGetPlace() {
        if (mGetPlaceTask != null && mGetPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "Already retrieving older user public stream.");
        } else {
            mGetPlaceTask = new GetPlaceTask().execute(0);
        }
    }
    
    /**
     * Shows progress and resets mIsLocationReceived so that the next resolved place is accepted,
     * then asks for updates from the best provider.
     */
    private void getCurrentLocation() {
        try {
            onRetrieveBegin();
            updateProgress(StringUtils.getLocalizedString(R.string.Is_Locating_Me));
            mIsLocationReceived = false;
            mLocationProvider = LocationSAO.getBestProvder(mLocationManager);
            if (mLocationProvider != null) {
                // updates at most every 10 minutes or 1000 m
                mLocationManager.requestLocationUpdates(mLocationProvider, 600000L, 1000.0F, mCurrentLocationListener);
            } else {
                // No usable provider: progress is hidden and an information dialog is shown.
                onStopLoading();
                WidgetUtils.showDialog(PlaceSwitchCityActivity.this, StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), StringUtils.getLocalizedString(R.string.LOCATION_PROVIDER_NOT_AVAILABLE));
            }
        } catch (SecurityException e) {
            // A SecurityException from the location manager is reported in a dialog instead of
            // crashing the activity.
            onStopLoading();
            WidgetUtils.showDialog(PlaceSwitchCityActivity.this, StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), StringUtils.getLocalizedString(R.string.LOCATION_SERVICE_SECURITY_EXCEPTION));
        }
    }
    
    /**
     * Maps error codes to reactions: 4 for network I/O, 400 for a request error shown for the city
     * fetch, and 401 for a session that has expired.
     */
    private void handleException() {
        if (mException != null) {
            int errCode = mException.getExceptionCode();
            switch (errCode) {
            case 4:
                // network I/O failure
                mIsInfoRetrieved = false;      
                // Example: the first failure raises mRetryNo from 0 to 1, so the else branch runs
                // and shows the retry dialog unless the activity is paused.
                mRetryNo++;
                if (mRetryNo <= 0) {
                    long delay = 500L;
                    Timer timer = new Timer();
                    try {
                        // The timer task runs on the timer's own thread, so the retry is posted to
                        // the UI thread.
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
                    } catch (IllegalArgumentException iae) {
                        
                    } catch (IllegalStateException ise) {
                        
                    }
                } else {
                    if (!mIsPaused) {
                        onStopLoading();
                        tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
                                StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                    }
                }
                break;
            case 400:
                switch (mDataRequestTypeId) {
                case 43:
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Switch_City_Fail_To_Retrieve_City), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
                }
                break;
            case 401:
                // Logs the user out and routes to login with this intent, then closes.
                LoginAuth.logoutAndCleanup();
                UserLoginActivity.show(this, getIntent());
                this.finish();
                break;
            default:
                break;
            }
            // Cleared so that a later fetch result does not handle the same error again.
            mException = null;
        }
    }
    
    
    private class GetPlaceTask extends AsyncTask<Integer, Void, ArrayList<PlaceCTO>> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... unused) {
            
        }

        @Override
        public ArrayList<PlaceCTO> doInBackground(Integer... nos) {
            ArrayList<PlaceCTO> placeCTOList = null;
            try {
                placeCTOList = PlaceTOA.getFamousCityList(mCountryCode);
                if (isCancelled()) {
                    return placeCTOList;
                }
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }
            
            return placeCTOList;
        }

        @Override
        public void onPostExecute(ArrayList<PlaceCTO> placeCTOList) {
            mIsPlaceReceived = true;
            if (placeCTOList != null) {
                mRetryNo = 0;
                onCityReceived(placeCTOList);
                mGetPlaceTask = null;
            } else {
                onCityReceived(placeCTOList);
                mGetPlaceTask = null;
                if (mException != null) {
                    mIsPlaceReceived = false;       
                    mDataRequestTypeId = 43;
                    handleException();
                }
            }
            // Hides any progress indicator once the fetch has finished, whether it succeeded or
            // failed.
            onStopLoading();
            mGetPlaceTask = null;
        }
    }
}

/*
 * Shows one place on a map screen: its name, address, counts and map location, plus buttons for
 * its stream, nearby people, posting and checking in. The place comes from the launching intent,
 * either as a parcelled PlaceTO or as a bare puid. Whenever a puid is known, GetPlaceTask fetches
 * fresh data in the background and redraws the views with it. Check-in runs in
 * CheckinActivityTask; on success it stores the place id, opens the place stream and closes this
 * screen. Each task is held in a field so that a second copy is not started while one is running.
 */
package com.draveno.activity.place;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.status.PhotoStatusUpdateActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.activity.tab.PlaceNearbyStreamUserTabActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PlaceObjectsCTO;
import com.draveno.fao.PreferenceFAO;
import com.draveno.map.MapUtils;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.util.StringUtils;
import com.draveno.widget.WidgetUtils;

import java.util.HashMap;

public class V1_PlaceShowActivity extends MapActivity {

	private static final String INTENT_ACTION = "com.foobar.action.place.PlaceShow";
	/**
	 * parseIntent reads both keys; a PlaceTO under the second key overrides the puid under this
	 * one.
	 */
	private static final String INTENT_EXTRA_PLACE_ID = "puid";
	private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
	private static final long REFRESH_THRESHOLD_FOLLOWERS = 43200000L;
	private static final long REFRESH_THRESHOLD_STREAM = 300000L;
	/**
	 * Starts the screen with only an id, so the views stay empty until GetPlaceTask returns.
	 */
	public static void show(Context context, String puid) {
		Intent intent = new Intent(context, V1_PlaceShowActivity.class);
		intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
		context.startActivity(intent);
	}
	/**
	 * Passes the whole place as a Parcelable, so its name, counts and map show at once, before the
	 * refetch finishes.
	 */
	public static void show(Context context, PlaceTO placeTO) {
		Intent intent = new Intent(context, V1_PlaceShowActivity.class);
		intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		context.startActivity(intent);
	}
	/**
	 * The puid is taken from the PlaceTO when one is present. For example, extras of puid "a" and
	 * a PlaceTO with puid "b" leave mPuid as "b". With no extras at all, both fields stay null.
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mPlaceTO = bundle.getParcelable(INTENT_EXTRA_PLACE_TO);
			mPuid = bundle.getString(INTENT_EXTRA_PLACE_ID);
			if (null != mPlaceTO) {
				mPuid = mPlaceTO.getPuid();
			}
		}
	}

    private static final String TAG = "com.foobar.activity.PlaceShowActivity";

    private static final String SIS_RUNNING_KEY = "running";

    /*
     * UI for view.
     */
    // progress text view.
    private TextView mProgressTextView;
    
    private TextView mPlaceNameTextView;
    private TextView mPlaceAddressTextView;

    private Button mViewPlaceStreamButton;
    private Button mViewNearbyPeopleButton;
    private Button mViewPlaceFollowersButton;
    private Button mViewPlaceTopicsButton;
    
    private TextView mPlaceCheckinNoTextView;
    private TextView mPlaceVisitNoTextView;
    private TextView mPlaceStatusNoTextView;
    private TextView mPlacePhotoNoTextView;
    
    // button
    private Button mCheckinButton;
    private Button mFollowPlaceButton;
    private Button mPostStatusButton;
    private Button mPostPhotoButton;

    /** MapView */
    private MapView mMapView;
    
    /*
     * plain old data in View.
     */
    private String mPuid = null;
    private PlaceTO mPlaceTO = null;

    /**
     * Set only in prepareData, and only when a non-empty puid is known.
     */
    private boolean mShouldRetrievePlace = false;
    
    /*
     * task.
     */
    // Place get task.
    private AsyncTask<String, Void, PlaceTO> mGetPlaceTask;
    /**
     * Kept so doCheckinActivity can refuse to start a second check-in while one is running.
     */
    private AsyncTask<PlaceTO, Void, PlaceTO> mCheckinActivityTask;

    /*
     * lifecycle methods.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A logged-out user is sent to login with this screen's own intent, and finish plus return
        // skip all view setup and network tasks.
        if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

        // parse intent first.
        Intent intent = getIntent();
        // Must run before prepareData, which decides from mPuid and mPlaceTO whether to fetch.
        parseIntent(intent);
        
        // create view.
        setContentView(R.layout.place_show_activity);
        
        // Views are looked up only after setContentView. They must all exist before prepareData,
        // because GetPlaceTask's onPreExecute runs inside execute() and writes to the progress
        // view straight away.
        mProgressTextView = (TextView) findViewById(R.string.place_show_Progress_TextView);
        
        mPlaceNameTextView = (TextView) findViewById(R.string.place_show_Place_Name_TextView);
        mPlaceAddressTextView = (TextView) findViewById(R.string.place_show_Place_Address_TextView);
        mViewPlaceStreamButton = (Button) findViewById(R.string.place_show_View_Nearby_Place_Stream_Button);
        mViewNearbyPeopleButton = (Button) findViewById(R.string.place_show_View_Nearby_People_Button);
        mViewPlaceFollowersButton = (Button) findViewById(R.string.place_show_View_Place_Followers_Button);
        mViewPlaceTopicsButton = (Button) findViewById(R.string.place_show_View_Place_Topics_Button);

        mPlaceCheckinNoTextView = (TextView) findViewById(R.string.place_show_Statistics_Checkin_No_TextView);
        mPlaceVisitNoTextView = (TextView) findViewById(R.string.place_show_Statistics_Visit_No_TextView);
        mPlaceStatusNoTextView = (TextView) findViewById(R.string.place_show_Statistics_Status_No_TextView);
        mPlacePhotoNoTextView = (TextView) findViewById(R.string.place_show_Statistics_Photo_No_TextView);
        
        mCheckinButton = (Button) findViewById(R.string.place_show_Checkin_Place_Button);
        mFollowPlaceButton = (Button) findViewById(R.string.place_show_Follow_Place_Button);

        mPostStatusButton = (Button) findViewById(R.string.place_show_Post_Status_Button);
        mPostPhotoButton = (Button) findViewById(R.string.place_show_Post_Photo_Button);

        mMapView = (MapView)findViewById(R.string.place_show_Map_View_MapVIew);
        
        // prepare data.
        prepareData();
        
        // populate view data.
        populateView();
        
        // those action listener
        prepareAction();

    }
    
    /**
     * Both branches end the same way: a fetch starts whenever a non-empty puid is known, even when
     * a full PlaceTO was passed in. The execute call returns at once. populateView then draws the
     * passed PlaceTO, and the fetched result redraws over it later on the UI thread. Without a
     * puid, nothing is fetched and only the passed data, if any, is shown.
     */
    private void prepareData() {
        if (null == mPlaceTO) {
            if (!StringUtils.isNullOrEmpty(mPuid)) {
                mShouldRetrievePlace = true;
            }
        } else {
            mPuid = mPlaceTO.getPuid();
            if (!StringUtils.isNullOrEmpty(mPuid)) {
                mShouldRetrievePlace = true;
            }
        }

        // do place getting.
        if (mShouldRetrievePlace) {
            doGetPlace(mPuid);
        }
    }
    
    /**
     * Draws only data passed in the intent. Fetched data reaches the views through
     * GetPlaceTask.onPostExecute instead.
     */
    private void populateView() {
        if (mPlaceTO != null) {
            populatePlace(mPlaceTO);
        }
    }
    
    /**
     * prepare user interactive action task.
     */
    private void prepareAction() {
        // those action listener
        // set view.
        mViewPlaceStreamButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The last argument picks the tab to open: 0 here for the stream, 1 below for
                // nearby people.
                if (!StringUtils.isNullOrEmpty(mPuid)) {
                    PlaceNearbyStreamUserTabActivity.show(V1_PlaceShowActivity.this, mPuid, 0);
                } else {
                    WidgetUtils.showDialog(V1_PlaceShowActivity.this, StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist), StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
                }
            }

        });
        
        mViewNearbyPeopleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!StringUtils.isNullOrEmpty(mPuid)) {
                    PlaceNearbyStreamUserTabActivity.show(V1_PlaceShowActivity.this, mPuid, 1);
                } else {
                    WidgetUtils.showDialog(V1_PlaceShowActivity.this, StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist), StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
                }
            }

        });
        
        mViewPlaceFollowersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }

        });
        mViewPlaceTopicsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }

        });

        
        // those action listener
        // set view.
        mCheckinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // doCheckinPlace
                if (mPlaceTO != null) {
                    // call checkin activity.
                    doCheckinActivity(mPlaceTO);
                } else if (!StringUtils.isNullOrEmpty(mPuid)) {
                    // The id-only PlaceTO is stored, so later taps reuse it instead of building
                    // another.
                    mPlaceTO = new PlaceTO(mPuid);
                    doCheckinActivity(mPlaceTO);
                } else {
                    WidgetUtils.showDialog(V1_PlaceShowActivity.this, StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist), StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
                }

            }

        });

        mFollowPlaceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }

        });

        mPostStatusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Status and photo posts are tied to the place only through mPuid, so both need a
                // non-empty id.
                if (!StringUtils.isNullOrEmpty(mPuid)) {
                    UserStatusUpdateActivity.show(V1_PlaceShowActivity.this, mPuid);
                } else {
                    WidgetUtils.showDialog(V1_PlaceShowActivity.this, StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist), StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
                }

            }

        });  

        mPostPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!StringUtils.isNullOrEmpty(mPuid)) {
                    PhotoStatusUpdateActivity.show(V1_PlaceShowActivity.this, mPuid);
                } else {
                    WidgetUtils.showDialog(V1_PlaceShowActivity.this, StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist), StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
                }

            }

        });
    }
    
    /**
     * Centres the embedded map on the place and turns taps into a jump to the full map. latitude
     * and longitude are final so the touch listener can capture them.
     */
    private void populateMap(PlaceTO placeTO) {
        if (placeTO != null) {
            final double latitude = placeTO.getLatitude();
            final double longitude = placeTO.getLongitude();
            
            mMapView.setVisibility(View.VISIBLE);
            Log.i(TAG, "latitude" + latitude + " longitude: " + longitude);
            // The second log line shows the point in the integer E6 form that MapView uses.
            GeoPoint geoPoint = MapUtils.getGeoPoint(latitude, longitude);
            Log.i(TAG, "geoPoint latitude" + geoPoint.getLatitudeE6() + "longitude: " + geoPoint.getLongitudeE6());
            
            // animateTo starts a move, and setCenter then places the point directly after the zoom
            // change, so the view ends up centred on the place.
            MapController mapController = mMapView.getController();
            mapController.animateTo(geoPoint);
            mMapView.displayZoomControls(true);
            mapController.setZoom(16);
            mapController.setCenter(geoPoint);
            
            // touching the map opens the full map at this place.
            mMapView.setOnTouchListener(new View.OnTouchListener() {

                // Returning true consumes every touch, so the embedded map is never panned or
                // zoomed by touch. A tap opens the full map at the same coordinates once, when
                // the finger lifts.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i(TAG, "MapView touched with mapUri " + MapUtils.getMapUri(latitude, longitude));
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        MapUtils.showMap(V1_PlaceShowActivity.this, latitude, longitude);
                    return true;
                }
            });
            
            Log.i(TAG, "geoPoint " + geoPoint);
        }
    }
    
    /**
     * Fills every text field and button label from one PlaceTO and then positions the map. A null
     * argument leaves the views unchanged.
     */
    private void populatePlace(PlaceTO placeTO) {
        if (placeTO != null) {
            PlaceTO localPlaceTO = placeTO;
            
            mPlaceNameTextView.setText(localPlaceTO.getPlaceName());
            mPlaceAddressTextView.setText(localPlaceTO.getAddress());

            mPlaceCheckinNoTextView.setText(String.valueOf(localPlaceTO.getCheckinNo()));
            // The visit field is filled from getFollowerNo, the same count shown on the followers
            // button.
            mPlaceVisitNoTextView.setText(String.valueOf(localPlaceTO.getFollowerNo()));
            mPlaceStatusNoTextView.setText(String.valueOf(localPlaceTO.getStatusNo()));
            mPlacePhotoNoTextView.setText(String.valueOf(localPlaceTO.getPhotoNo()));

            // The stream count is photos plus statuses; for example, 3 photos and 5 statuses give
            // "View PlaceStream (8)".
            mViewPlaceStreamButton.setText("View PlaceStream (" + (localPlaceTO.getPhotoNo() + localPlaceTO.getStatusNo()) + ")");
            mViewNearbyPeopleButton.setText("View Nearby People");
            mViewPlaceFollowersButton.setText("View Followers (" + localPlaceTO.getFollowerNo() + ")");
            mViewPlaceTopicsButton.setText("View Topics (" + localPlaceTO.getTopicNo() + ")");
            
            populateMap(localPlaceTO);
        }
    }

    /**
     * A null message is ignored, so a TOAException without a message leaves the previous progress
     * text in place.
     */
    private void updateProgress(String message) {
        if (null != message) {
            mProgressTextView.setText(message);
        }
    }

    private void refresh() {

    }

    /**
     * Used by the onPreExecute of both tasks, so either one shows the same progress text.
     */
    private void onRetrieveBegin() {
        updateProgress("Refreshing...");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag is written only while a fetch is running. When no fetch is running the key is
        // absent rather than false.
        if (null != mGetPlaceTask) {
            if (mGetPlaceTask.getStatus() == GetPlaceTask.Status.RUNNING) {
                outState.putBoolean(SIS_RUNNING_KEY, true);
            }
        }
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
        // The fetch is cancelled so it does not update views after the screen is gone.
        // doInBackground checks isCancelled after the network call and returns null in that case.
        if (null != mGetPlaceTask) {
            if (mGetPlaceTask.getStatus() == GetPlaceTask.Status.RUNNING) {
                mGetPlaceTask.cancel(true);
            }
        }

        super.onDestroy();
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this answer; no route is drawn on this map.
        return false;
    }

    /*
     * getPlace() action.
     */
    private void doGetPlace(String puid) {
        Log.i(TAG, "Attempting to get PlaceTO for puid ");
        // Prevents two fetches at once. The field is reset in onPostExecute, which allows the next
        // fetch to start.
        if (mGetPlaceTask != null && mGetPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "Already get PlaceTO for puid.");
        } else {
            mGetPlaceTask = new GetPlaceTask().execute(puid);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so only doInBackground makes the PlaceTOA call.
     */
    private class GetPlaceTask extends AsyncTask<String, Void, PlaceTO> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public PlaceTO doInBackground(String... params) {
            // Only the first argument is used; doGetPlace always passes exactly one puid.
            String puid = params[0];
            PlaceTO ret = null;
            try {
                // A blocking call on the worker thread. If it throws, the catch below reports the
                // error, and no PlaceTO is produced.
                PlaceObjectsCTO placeObjectsCTO = PlaceTOA.getPlace(puid);
                // if the task was cancelled, we'd better keep the original placeTO and return null.
                if (isCancelled()) {
                    ret = null;
                } else {
                    ret = placeObjectsCTO.getPlaceTO();
                }
            } catch (TOAException ex) {
                Log.e(TAG, "getPlace get TOAException: " + ex.getMessage(), ex);
                // views may only be touched on the UI thread
                final String message = ex.getMessage();
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateProgress(message);
                    }
                });
                ret = null;
            }
            return ret;
        }

        @Override
        public void onPostExecute(PlaceTO result) {
            // A null result, from an error or a cancel, leaves the views as they were. The
            // exception message stays in the progress view.
            if (result != null) {
                // update PlaceTO.
                populatePlace(result);
                updateProgress("done with placeTO address: " + result.getAddress());
            }
            // Clearing the field is what lets doGetPlace start a new task later.
            mGetPlaceTask = null;
        }
    }

    /*
     * CheckinPlace() action.
     */
    private void doCheckinActivity(PlaceTO cur) {
        // cur must not be null. Every caller passes either mPlaceTO or a new PlaceTO.
        Log.i(TAG, "Attempting checkin place for place." + cur.getAddress());
        // Same guard as the fetch, so repeated taps on the check-in button start only one request.
        if (mCheckinActivityTask != null && mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "CheckinActivityTask is running.");
        } else {
            mCheckinActivityTask = new CheckinActivityTask().execute(cur);
        }
    }

    /**
     * Sends the check-in and returns the place as the server reports it, or null on any failure.
     */
    private class CheckinActivityTask extends AsyncTask<PlaceTO, Void, PlaceTO> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public PlaceTO doInBackground(PlaceTO... params) {
            // A place may hold only its puid when it was built from an id alone, so getAddress may
            // log nothing useful.
            PlaceTO cur = params[0];
            PlaceTO normalizedPlaceTO = null;
            try {
                Log.i(TAG, "UserActivityTOA.checkinActivity for ." + cur.getAddress());
                
                // The result map must hold a CheckinActivityCTO under this key. A null map, a
                // missing entry or a null PlaceTO all end as a null result, which onPostExecute
                // treats as failure.
                HashMap<String, Object> infoDicAll = UserActivityTOA.checkinActivity(cur);
                
                if (infoDicAll != null) {
                    CheckinActivityCTO placeObjectsCTO = (CheckinActivityCTO)infoDicAll.get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO");
                    if (placeObjectsCTO != null) {
                        normalizedPlaceTO = placeObjectsCTO.getPlaceTO();
                    }
                }
            } catch (TOAException ex) {
                // The error is only logged; the user sees the generic "checkin failed" text from
                // onPostExecute.
                Log.e(TAG, "CheckinActivityTask get TOAException: " + ex.getMessage(), ex);
            }
            return normalizedPlaceTO;
        }

        @Override
        public void onPostExecute(PlaceTO result) {
            // A successful check-in shows a dialog, stores the place id, opens the place stream
            // and then closes this screen.
            if (result != null) {
                updateProgress("you just checkin at: " + result.getAddress());
                WidgetUtils.showDialog(V1_PlaceShowActivity.this, "you just checkin at place: ", result.getAddress());
                Log.i(TAG, " CheckinActivityTask finished with checkin place ." + result.getAddress());

                String puid = result.getPuid();
                if (!StringUtils.isNullOrEmpty(puid)) {
                	// Records the id of the checked-in place under this preference key, but only
                	// when the id is not empty.
                	PreferenceFAO.putString("Activity_Checkin_Place_ID", puid);
                }

                if (!StringUtils.isNullOrEmpty(puid)) {
                	// Opens the stream screen by the puid the server returned, which can differ
                	// from the one sent.
                	PlaceNearbyStreamUserTabActivity.show(V1_PlaceShowActivity.this, puid);
                }
                // The field is cleared before finish. This screen does not return after a
                // successful check-in.
                mCheckinActivityTask = null;
                finish();
            } else {
                updateProgress("checkin failed: ");
                // On failure the screen stays open, and clearing the field lets the user tap
                // check-in again.
                mCheckinActivityTask = null;
            }
        }

    }

}

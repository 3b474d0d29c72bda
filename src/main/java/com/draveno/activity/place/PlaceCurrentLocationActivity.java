/*
 * Shows the device's current address and lets the user check in there, post a status or photo
 * about it, or search for a place instead. onStart fetches the LocationManager and calls
 * getCurrentLocation, which picks a provider and asks for immediate updates on
 * mCurrentLocationListener. That listener reports back through mHandler, which stores the located
 * PlaceTO, shows its address, sets the checkin button's state and then switches to slower periodic
 * updates. Checkin runs on CheckinActivityTask off the UI thread, and its result is written to a
 * text view. Updates are removed in onStop and onDestroy, and onStart requests them again.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.status.PhotoStatusUpdateActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.sao.LocationSAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.util.StringUtils;
import com.draveno.widget.WidgetUtils;

import java.util.HashMap;
import java.util.Locale;

public class PlaceCurrentLocationActivity extends Activity {
    private static final String TAG = "com.foobar.activity.PlaceCurrentLocationActivity" ;


    private final String DIALOG_TITLE_LOCATION_PROVIDER_DIABLED  = "Exception ";
    private final String DIALOG_MESSAGE_LOCATION_PROVIDER_DIABLED      = "Location Provider is Disabled, \n Please Enable it";

    private final String DIALOG_TITLE_LOCATION_PROVIDER_NOT_AVAILABLE  = "Exception ";
    private final String DIALOG_MESSAGE_LOCATION_PROVIDER_NOT_AVAILABLE      = "Location Provider Not Avaliable, \n Please Check it";

    private final String DIALOG_TITLE_LOCATION_SERVICE_SECURITY_EXCEPTION  = "Exception ";
    private final String DIALOG_MESSAGE_LOCATION_SERVICE_SECURITY_EXCEPTION      = "no suitable permission is present for the provider, \n Please Check it";


    /**
     * Placeholder text for the address view while a fix is pending, set by populateView and again
     * by onRetrieveBegin before each request.
     */
    private final String CURRENT_LOCATION_LOCATING_ME ="locating me......";
    /**
     * Shown in place of an address when the handler receives a location message that carries no
     * PlaceTO.
     */
    private final String CURRENT_LOCATIONERROR_MESSAGE_CAN_NOT_PARSE_LOCATION = "current location can not be located";

    private static final String INTENT_ACTION = "com.foobar.action.place.LocateCurrentLocation";

    /**
     * Saved as true only while a checkin task is running when the instance state is saved.
     */
    private static final String SIS_RUNNING_KEY = "running";

    private Button mStatusUpdateButton;
    private Button mPhotoUpdateButton;
    private Button mLocateMeButton;
    private Button mSearchPlaceButton;
    private Button mCheckinActivityButton;
    private TextView mCheckinPlaceTextView;
    private TextView mCurrentLocationTextView;

    /**
     * Non-null with status RUNNING means a checkin is in progress: doCheckinActivity refuses to
     * start a second one and onDestroy cancels it. onPostExecute sets it back to null.
     */
    private AsyncTask<PlaceTO, Void, PlaceTO> mCheckinActivityTask;

    /**
     * Updated only by provider-change messages from the listener.
     */
    private boolean mIsProviderEnabled = false;
    private LocationManager   mLocationManager;
    /**
     * Chosen by getCurrentLocation; the handler reuses the same provider when it switches to
     * periodic updates.
     */
    private String mLocationProvider;

    /**
     * Last located place. It stays null until the first fix and goes back to null when the
     * listener reports a place it could not build. The checkin, status and photo buttons all
     * branch on it.
     */
    private PlaceTO mCurrentPlaceTO = null;
    private String mCheckinPlace = null;
    /**
     * Set on opening and by Locate Me; the next located place opens the checkin creation screen
     * and clears it, so the fix asked for when the user comes back does not open it again.
     */
    private boolean mShouldShowCheckinCreate = true;
    // Receives location and provider state updates from the location listener
    private Handler mHandler =  new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The same handler gets two kinds of message; this flag tells a location result apart
            // from a provider on/off change.
            if (bundle.getBoolean("Is_Location_Changed")) {
                // A null parcelable means the listener could not turn the fix into a place.
                mCurrentPlaceTO = (PlaceTO) bundle.getParcelable("Current_Location_PlaceTO");
                if ( mCurrentPlaceTO != null ){
                    mCurrentLocationTextView.setText(mCurrentPlaceTO.getAddress());
                    if (mShouldShowCheckinCreate) {
                        mShouldShowCheckinCreate = false;
                        PlaceCheckinCreateActivity.show(PlaceCurrentLocationActivity.this,mCurrentPlaceTO);
                    }
                    // The checkin button follows whether a place is known; the null branch below
                    // disables it again.
                    enableEntry();
                } else {
                    mCurrentLocationTextView.setText(CURRENT_LOCATIONERROR_MESSAGE_CAN_NOT_PARSE_LOCATION);
                    disableEntry();
                }
                // switch from the initial immediate request to periodic updates
                mLocationManager.removeUpdates(mCurrentLocationListener);
                // 600000 ms is ten minutes and 1000.0F is metres. After the first fix, updates are
                // asked for at most about every ten minutes and after a move of about one
                // kilometre, instead of as fast as possible.
                mLocationManager.requestLocationUpdates( mLocationProvider,
                        600000L,
                        1000.0F,
                        mCurrentLocationListener);
            } else { //provider changed.
                // Only a disabled provider leads to a dialog and the status text; an enabled one
                // just records the flag.
                mIsProviderEnabled = bundle.getBoolean("Is_Provider_Enabled");
                if (mIsProviderEnabled == false) {
                    WidgetUtils.showDialog(PlaceCurrentLocationActivity.this,
                            StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
                            StringUtils.getLocalizedString(R.string.LOCATION_PROVIDER_DIABLED));
                    updateProgress(DIALOG_MESSAGE_LOCATION_PROVIDER_DIABLED);
                }
            }
        }
    };

    /**
     * Built with mHandler, so mHandler must stay declared above this field: instance initializers
     * run in textual order, and moving it below would pass a null handler.
     */
    private LocationSAO.CurrentLocationListener mCurrentLocationListener = new LocationSAO.CurrentLocationListener(mHandler, Locale.getDefault());

    /**
     * Starts the screen with no extras; parseIntent reads nothing from the intent.
     */
    public static void show(Context context){
        Intent intent = new Intent(context,PlaceCurrentLocationActivity.class);
        context.startActivity(intent);
    }

    private void parseIntent(Intent intent) {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        parseIntent(intent);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.place_current_location_activity);
        mCheckinPlaceTextView = (TextView)findViewById(R.string.place_current_location_Checkin_Place_TextView);
        mCurrentLocationTextView = (TextView)findViewById(R.string.place_current_location_Current_Address_TextView);
        mLocateMeButton = (Button)findViewById(R.string.place_current_location_Locate_Me_Button);
        mSearchPlaceButton = (Button)findViewById(R.string.place_current_location_Search_Address_Button);
        mCheckinActivityButton = (Button)findViewById(R.string.place_current_location_Checkin_Button);
        mStatusUpdateButton =  (Button)findViewById(R.string.place_current_location_Update_Status_Button);
        mPhotoUpdateButton = (Button)findViewById(R.string.place_current_location_Update_Photo_Button);

        // The views are looked up first because populateView and prepareAction both use them.
        prepareData();
        populateView();
        prepareAction();
    }

    private void prepareData(){

    }
    private void populateView(){
        mCurrentLocationTextView.setText(CURRENT_LOCATION_LOCATING_ME);
    }
    private void prepareAction(){

        mLocateMeButton.setOnClickListener( new View.OnClickListener(){

            public void onClick(View src) {
                Log.i(TAG, "Locate Me Button clicked.");
                // Re-arms the flag so the fix this click asks for opens the checkin creation
                // screen again.
                mShouldShowCheckinCreate = true;
                getCurrentLocation();
                Log.i(TAG, "Locate Me  has been started.");
            }

        });

        mSearchPlaceButton.setOnClickListener( new View.OnClickListener(){

            public void onClick(View src) {
                Log.i(TAG, "Choose Image Button clicked.");
                SearchPlaceActivity.show(PlaceCurrentLocationActivity.this);
                Log.i(TAG, "Pick up Image Activity has been started.");
            }
        });

        mCheckinActivityButton.setOnClickListener( new View.OnClickListener(){

            public void onClick(View src) {
                Log.i(TAG, "Choose Image Button clicked.");
                // Checking in needs a located place; without one, the user gets a dialog and no
                // task starts.
                if ( mCurrentPlaceTO != null ){
                    doCheckinActivity(mCurrentPlaceTO);
                } else {
                    WidgetUtils.showDialog(PlaceCurrentLocationActivity.this,
                            StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist),
                                StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
                }

                Log.i(TAG, "Pick up Image Activity has been started.");
            }
        });

        mStatusUpdateButton.setOnClickListener( new View.OnClickListener(){

            public void onClick(View src) {
                Log.i(TAG, "Choose Image Button clicked.");
                // The status and photo buttons pass the place along when one is known and
                // otherwise open their screens without it.
                if ( mCurrentPlaceTO != null ){
                    UserStatusUpdateActivity.show(PlaceCurrentLocationActivity.this,
                        mCurrentPlaceTO);
                } else {
                    UserStatusUpdateActivity.show(PlaceCurrentLocationActivity.this);
                }
                Log.i(TAG, "Pick up Image Activity has been started.");
            }
        });

        mPhotoUpdateButton.setOnClickListener( new View.OnClickListener(){

            public void onClick(View src) {
                Log.i(TAG, "Choose Image Button clicked.");
                if ( mCurrentPlaceTO != null ){
                    PhotoStatusUpdateActivity.show(PlaceCurrentLocationActivity.this,
                            mCurrentPlaceTO);
                } else {
                    PhotoStatusUpdateActivity.show(PlaceCurrentLocationActivity.this);
                }
                Log.i(TAG, "Pick up Image Activity has been started.");
            }
        });
    }


    private void getCurrentLocation(){


        try {
            // Resets the address view to the locating text before each request, including the one
            // made from onStart.
            onRetrieveBegin();
            // A null result means no provider is usable; the user gets a dialog and no updates are
            // requested.
            mLocationProvider = LocationSAO.getBestProvder(mLocationManager);
            if ( mLocationProvider != null) {
                // Zero minimum time and zero distance ask for a fix as soon as possible; the
                // handler replaces this request with the periodic one after the first result.
                mLocationManager.requestLocationUpdates(mLocationProvider, 0, 0, mCurrentLocationListener);
            } else {
                WidgetUtils.showDialog(this,
                        StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
                        StringUtils.getLocalizedString(R.string.LOCATION_PROVIDER_NOT_AVAILABLE));
                Log.w(TAG, " NO LOCATION PROVIDER AVAILABLE");
            }
        } catch (SecurityException ex) {
            WidgetUtils.showDialog(this,
                    StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
                    StringUtils.getLocalizedString(R.string.LOCATION_SERVICE_SECURITY_EXCEPTION));
            Log.w(TAG, " no suitable permission is present for the provider: "+mLocationProvider);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when the task is null or finished, so the key is present only during
        // a running checkin.
        if ((mCheckinActivityTask!= null)
                && (mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING)) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetched here before getCurrentLocation, which uses it; onStop and onDestroy also rely on
        // this being set.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        getCurrentLocation();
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
        // onStart requests updates again when the screen returns.
        mLocationManager.removeUpdates(mCurrentLocationListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        // cancel(true) may interrupt the background thread; AsyncTask then calls onCancelled
        // instead of onPostExecute, so no result reaches the views of a destroyed screen.
        if ((mCheckinActivityTask != null) && (mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mCheckinActivityTask.cancel(true);
        }
        mLocationManager.removeUpdates(mCurrentLocationListener);
        mLocationManager=null;
        super.onDestroy();
    }

    private void updateProgress( String value){
        mCurrentLocationTextView.setText(value);
    }

    private void updateCheckinPlace( String value){
        mCheckinPlaceTextView.setText(value);
    }

    private void enableEntry() {
        mCheckinActivityButton.setEnabled(true);
    }

    private void disableEntry() {
        mCheckinActivityButton.setEnabled(false);
    }

    private void onRetrieveBegin(){
        updateProgress(CURRENT_LOCATION_LOCATING_ME);
    }

    // Requires login; starts the checkin task unless one is already running.
    private void doCheckinActivity(PlaceTO currentPlaceTO) {
        Log.i(TAG, "Attempting checkin place for place."+ currentPlaceTO.getAddress());

        // Without a login, the login screen opens with this screen's intent passed along, and no
        // task is created.
        if ( LoginAuth.isLogin() == false ) {
            UserLoginActivity.show(this, getIntent());
        } else if ((mCheckinActivityTask != null) && (mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING)) {
            Log.w(TAG, "CheckinActivityTask is running.");
        } else {
            // execute returns the task itself; storing it lets later clicks see RUNNING and skip a
            // duplicate checkin.
            mCheckinActivityTask = new CheckinActivityTask().execute(currentPlaceTO);
        }
    }

    private class CheckinActivityTask  extends AsyncTask<PlaceTO,Void,PlaceTO>{
        public void onPreExecute(){

        }

        public void onProgressUpdate(Void... values){

        }

        /**
         * Returns the place the server confirmed, or null when the call returns null, holds no CTO
         * under the key, or throws. Catching every Exception means failures end up as a null
         * result rather than an exception from the task.
         */
        public PlaceTO doInBackground(PlaceTO...params) {
            PlaceTO checkinPlace = null;
            PlaceTO currentPlace = null;
            currentPlace = params[0];
            try {
                // this is to perform lengthy action.
                Log.i(TAG, "UserActivityTOA.checkinActivity for ."+currentPlace.getAddress());
                HashMap<String, Object> returnValue = UserActivityTOA.checkinActivity(currentPlace);
                if (returnValue != null) {
                    // The checkin result is read from the returned map under this exact key; a
                    // different key yields null and so a failed checkin.
                    CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO) returnValue.get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO");
                    if ( checkinActivityCTO != null ) {
                        checkinPlace = checkinActivityCTO.getPlaceTO();
                    }
                }
            } catch (TOAException ex) {
                Log.e(TAG, "CheckinActivityTask get TOAException: "+ex.getMessage(),ex);
            } catch (Exception ex) {
                Log.e(TAG, "CheckinActivityTask get Exception: "+ex.getMessage(),ex);
            }
            return checkinPlace;
        }

        /**
         * Runs on the UI thread. Success is written to the checkin-place view, while failure text
         * goes to the current-location view and replaces the address there.
         */
        public void onPostExecute(PlaceTO checkinPlace){
            if (checkinPlace != null) {
                updateCheckinPlace("you just checkin at: \n" + checkinPlace.getAddress());
                Log.i(TAG, " CheckinActivityTask finished with checkin place ."+checkinPlace.getAddress());
            } else {
                updateProgress("checkin failed: ");
            }
            // Clearing the reference lets the next click start a new checkin.
            mCheckinActivityTask = null;
        }

    };
}

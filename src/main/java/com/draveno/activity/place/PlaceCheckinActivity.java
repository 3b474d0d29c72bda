/*
 * Shows one place passed in the launching intent, with its category icon, name, address and a map
 * pin, and lets a logged-in user check in there. onCreate checks login, reads the place from the
 * intent and wires the views. The check-in button runs CheckinActivityTask, whose background call
 * to UserActivityTOA.checkinActivity keeps any TOAException in mException for onPostExecute to
 * hand to handleException. On success the returned place is saved, a reward is shown and the
 * screen finishes after a delay through done(); back and cancel go through cancel(). The task
 * callbacks, lifecycle methods and retry dialog share flags such as mIsCheckinSuccess, mRetryNo
 * and mIsPaused.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.draveno.R;
import com.draveno.activity.BaseMapActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PlaceCTO;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.toa.ImageTOA;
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

public class PlaceCheckinActivity extends BaseMapActivity {

	private static final String TAG = "com.foobar.activity.PlaceCheckinActivity";
	private final static String INTENT_ACTION = "com.foobar.action.place.PlaceCheckin";
	private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
	/**
	 * Public so callers can use the same key; when the extra is absent, getInt yields 0, which
	 * takes the default branch in done and cancel.
	 */
	public static final String INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID = "Activity_Request_Type_Id";

	/**
	 * Written by onSaveInstanceState only while the check-in task is running;
	 * onRestoreInstanceState does not read it back.
	 */
	private static final String SIS_RUNNING_KEY = "running";

	/**
	 * Place to check in at, read from the intent; parseIntent finishes the activity when it stays
	 * null, and most methods still guard against null.
	 */
	private PlaceTO mPlaceTO = null;
	
	private TextView mTitleTextView;
	private Button mBackButton;
	private Button mMapViewButton;
	private ImageView mPlaceCategoryImageView;
	private TextView mPlaceNameTextView;
	private TextView mPlaceAddressTextView;
	private Button mCancelButton;
	private Button mCheckinButton;

	private MapView mMapView;
	private PinItemizedOverlay mPinItemizedoverlay;

	private ProgressIndicatorView mProgressIndicatorView;

	RelativeLayout mRootLayout;

	private boolean mIsLoading = false;
	private int mAcitivityRequestTypeId;
	/**
	 * Kept so a second tap is ignored while the task runs and so onDestroy can cancel it; set back
	 * to null once onPostExecute has handled the result.
	 */
	private AsyncTask<PlaceTO, Void, HashMap<String, Object>> mCheckinActivityTask;

	/**
	 * Written on the background thread by doInBackground, then read and cleared on the UI thread
	 * by handleException.
	 */
	private TOAException mException = null;
	/**
	 * Set false only when a check-in fails with an exception; tryAgain reruns the check-in only in
	 * that state and sets it back to true.
	 */
	private boolean mIsCheckinSuccess = true;
	/**
	 * Chooses the Bad Request message in handleException; onPostExecute sets it to 108 before
	 * handling a failed check-in.
	 */
	private int mDataRequestTypeId;
	/**
	 * Count of connection IO failures, reset to 0 whenever the server returns a result map.
	 */
	private int mRetryNo = 0;


	private boolean mIsInfoRetrieved;
	/**
	 * Kept by onPause and onResume so the network error dialog is not raised while the activity is
	 * in the background.
	 */
	private boolean mIsPaused = false;

	/**
	 * Starts the screen with no request type, so done and cancel just finish without a result;
	 * with a null place no extra is set and the new activity finishes in parseIntent.
	 */
	public static void show(Context context, PlaceTO placeTO) {
		Intent intent = new Intent(context, PlaceCheckinActivity.class);
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		context.startActivity(intent);
	}
	
	/**
	 * With activityRequestTypeId 3, done returns RESULT_OK and cancel returns RESULT_CANCELED to
	 * the caller for requestCode; any other value finishes without a result.
	 */
	public static void showForResult(Activity activity, PlaceTO placeTO, int requestCode, 
			int activityRequestTypeId) {
		Intent intent = new Intent(activity, PlaceCheckinActivity.class);
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID, activityRequestTypeId);
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * finish() only marks the activity to end, so onCreate still builds the views when the place
	 * is null; populateView then skips filling them.
	 */
	private void parseIntent(Intent intent) {

		// Process extras
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mPlaceTO = (PlaceTO) extras.getParcelable(INTENT_EXTRA_PLACE_TO);
			mAcitivityRequestTypeId = extras.getInt(INTENT_EXTRA_ACTIVITY_REQEST_TYPE_ID);
		}

		if (mPlaceTO == null) {
			finish();
		}
	}

	/**
	 * For request type 3 it also sets RESULT_OK with an empty intent before finishing; any other
	 * type just finishes.
	 */
	private void done() {
		switch (mAcitivityRequestTypeId) {
		case 3:
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	/**
	 * Mirrors done: request type 3 reports RESULT_CANCELED with an empty intent, any other type
	 * just finishes.
	 */
	private void cancel() {
		switch (mAcitivityRequestTypeId) {
		case 3:
			Intent data = new Intent();
			setResult(RESULT_CANCELED, data);
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A user who is not logged in goes to the login screen carrying this activity's own
		// intent, and this one ends before any view is set up.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		Intent intent = getIntent();
		parseIntent(intent);

		// Must come before setContentView, since window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.place_checkin_activity);

		// Order matters: views are found first, then filled by populateView, then given listeners
		// by prepareAction.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void prepareView() {
		// Get Root Layout
		mRootLayout = (RelativeLayout) findViewById(R.id.Place_Checkin_Root_RelativeLayout);

		mBackButton = (Button) findViewById(R.id.Place_Checkin_Left_Button);
		mTitleTextView = (TextView) findViewById(R.id.Place_Checkin_Title_TextView);
		mMapViewButton = (Button) findViewById(R.id.Place_Checkin_MapView_Button);
		mPlaceCategoryImageView = (ImageView) findViewById(R.id.Place_Checkin_Place_Category_ImageView);
		mPlaceNameTextView = (TextView) findViewById(R.id.Place_Checkin_Place_Name_TextView);
		mPlaceAddressTextView = (TextView) findViewById(R.id.Place_Checkin_Place_Address_TextView);
		mCancelButton = (Button) findViewById(R.id.Place_Checkin_Place_Cancel_Button);
		mCheckinButton = (Button) findViewById(R.id.Place_Checkin_Place_Checkin_Button);

		mMapView = (MapView) this.findViewById(R.id.Place_Checkin_Place_Current_Place_MapView);
		// One pin drawable for the overlay; populateMap adds the place's single item to it.
		Drawable singlePin = this.getResources().getDrawable(R.drawable.map_pin);
		mPinItemizedoverlay = new PinItemizedOverlay(singlePin, this);
		
	}

	private void prepareData() {

	}

	private void populateView() {
		
		mMapView.setBuiltInZoomControls(true);
		if (mPlaceTO != null) {
			populatePlace();
			populateMap();
		}
	}

	private void prepareAction() {
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		mMapViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Wraps the one place in a single-item list for the map screen.
				if (mPlaceTO != null) {
					PlaceCTO placeCTO = new PlaceCTO();
					placeCTO.setPlaceTO(mPlaceTO);

					ArrayList<PlaceCTO> placeCTOList = new ArrayList<PlaceCTO>();
					placeCTOList.add(placeCTO);
					
					MapPlaceShowActivity.show(v.getContext(), placeCTOList, null);
				}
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
				if (mPlaceTO != null) {
					doCheckinActivity();
				}
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only records that a task was running; the task itself is not saved or restarted here.
		if (mCheckinActivityTask != null
				&& mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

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

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy.");

		// A task cancelled this way does not get onPostExecute, so its result handling does not
		// run on the destroyed activity.
		if (mCheckinActivityTask != null
				&& mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING) {
			// Stop the running checkin task.
			mCheckinActivityTask.cancel(true);
		}
		super.onDestroy();
	}

	private void delayFinish() {
		// Delay finishing so the reward animation can be shown.
		long delayTime = 5500L;

		
		// The TimerTask runs done() on the Timer's own thread, not on the UI thread.
		Timer timer = new Timer();
		try {
			TimerTask timerTask = new TimerTask() {
				
				@Override
				public void run() {
					done();
				}
			};
			// schedule throws IllegalArgumentException for a negative delay and
			// IllegalStateException for a cancelled timer; both are caught and ignored, and the
			// screen then stays open.
			timer.schedule(timerTask, delayTime);
		}
		catch (IllegalArgumentException ex) {
			
		}
		catch (IllegalStateException ex) {
			
		}
		
		
	}

	
	private void populatePlace() {
		if (mPlaceTO != null) {
			byte placeCategoryId = mPlaceTO.getPlaceCategoryId();
			// ImageTOA maps the byte category id to the icon drawable shown beside the name.
			Drawable placeCategoryIcon = ImageTOA.getPlaceCategoryIcon(placeCategoryId);
			mPlaceCategoryImageView.setImageDrawable(placeCategoryIcon);
			mPlaceNameTextView.setText(mPlaceTO.getPlaceName());
			mPlaceAddressTextView.setText(mPlaceTO.getAddress());
		}
	}

	private void populateMap() {

		if (mPlaceTO != null) {
			double latitude = mPlaceTO.getLatitude();
			double longitude = mPlaceTO.getLongitude();

			mMapView.setVisibility(View.VISIBLE);

			GeoPoint geoPoint = MapUtils.getGeoPoint(latitude, longitude);

			MapController controller = mMapView.getController();
			controller.animateTo(geoPoint);

			mMapView.displayZoomControls(true);
			controller.setZoom(16);
			// setCenter puts the point in the middle at once, so the map is placed right even
			// before the animateTo animation ends.
			controller.setCenter(geoPoint);
			
			OverlayItem overlayitem = new OverlayItem(geoPoint, mPlaceTO.getPlaceName(), mPlaceTO.getAddress());
			List<Overlay> mapOverlays = mMapView.getOverlays();
			// The overlay is added to the map's list on each call; populateView calls this once,
			// from onCreate.
			mPinItemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(mPinItemizedoverlay);
			mMapView.invalidate();
		}
	}
	
	private void showProgress() {
		
		// The null check keeps at most one indicator in the root layout; hideProgress nulls the
		// field so the next call adds a new one.
		if (mProgressIndicatorView == null) {
			
			mProgressIndicatorView = new ProgressIndicatorView(this);
	    	mProgressIndicatorView.fadeIn();
	    			
    		RelativeLayout.LayoutParams params;
    		params = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.CENTER_IN_PARENT);

    		mRootLayout.addView(mProgressIndicatorView, params);
		}
	}
	
	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
    		// Removed right after the fade-out starts, and the field is nulled so showProgress can
    		// add a fresh indicator.
    		mRootLayout.removeView(mProgressIndicatorView);		
    		mProgressIndicatorView = null;
		}
	}

	public void onRewardReceived(HashMap<String, Object> resultValueMap) {
		// The reward comes from the same result map that carried the check-in; nothing is shown
		// when WidgetUtils.getReward returns null.
		RewardTO rewardTO = WidgetUtils.getReward(resultValueMap);
		
		if (rewardTO != null) {
			WidgetUtils.showReward(this, mRootLayout, rewardTO.getRewardCredit(), rewardTO.getRewardActivity());
		}
	}

	private void handleException() {

		if (mException != null) {

			int exceptionCode = mException.getExceptionCode();

			switch (exceptionCode) {
			case 401:
				// Unauthorized
				LoginAuth.logoutAndCleanup();
				// Passes this activity's intent to the login screen so it can be opened again
				// after login, then ends this screen.
				UserLoginActivity.show(PlaceCheckinActivity.this, getIntent());
				PlaceCheckinActivity.this.finish();
				break;

			case 400:
				// Bad Request error
				switch (mDataRequestTypeId) {
				// Only data request type 108, which onPostExecute sets for a failed check-in,
				// shows a toast; other types show nothing.
				case 108:
	    			Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Create_Fail_to_Checkin_Text), Toast.LENGTH_LONG).show();
					
					break;
				}
				break;
				
			case 4:
				// Connection IO exception
				mIsInfoRetrieved = false;
				mRetryNo++;
				if (mRetryNo > 0) {
					// It's last retry. Error notify to user.
					if (!mIsPaused) {
						onStopLoading();
						String title = StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title);
						String message = StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception);
						// The dialog's Try Again button calls tryAgain(), which reruns the
						// check-in because onPostExecute set mIsCheckinSuccess false before
						// calling here.
						tryAgain(title, message);
					}
				}
				else {
					// Retry after a short delay.
					Timer timer = new Timer();
					try {
						TimerTask timerTask = new TimerTask() {

							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
							}
						};
						timer.schedule(timerTask, 500L);
						mIsInfoRetrieved = true;
					}
					catch (IllegalArgumentException ex) {

					}
					catch (IllegalStateException ex) {

					}
				}
				break;
				
			}
			// Cleared so a later success is not read as a failure; codes not matched above are
			// dropped here with no notice.
			mException = null;
		}
	}
	
	private void tryAgain() {

		// The flag becomes true right after the new task starts, so another Try Again does nothing
		// unless that task fails again.
		if (!mIsCheckinSuccess) {
			doCheckinActivity();
			mIsCheckinSuccess = true;
		}
	}

	private void tryAgain(String title, String message) {

		// Cancel only dismisses the dialog; the activity stays on the check-in screen.
		new AlertDialog.Builder(PlaceCheckinActivity.this)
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
	}


	private void doCheckinActivity() {
		
		if (mPlaceTO != null) {
			String currentCheckinPlacePuid = PlaceTO.getCurrentCheckinPuid();
			String placePuid = mPlaceTO.getPuid();
			// A check-in at the place already stored as the current one, with puids compared
			// ignoring case, is refused with a toast and no request is sent.
			if (currentCheckinPlacePuid != null && currentCheckinPlacePuid.equalsIgnoreCase(placePuid)) {
				Toast.makeText(this, StringUtils.getLocalizedString(R.string.Place_Checkin_Activity_Error_Duplicate_Checkin_Same_Place), Toast.LENGTH_LONG).show();
				
				return;
			}
		}
		// Only one task at a time: a tap while one is running is only logged.
		if (mCheckinActivityTask != null
				&& mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "CheckinActivityTask is running.");
		}
		else {
			mIsLoading = true;

			// execute must be called on the UI thread; onPreExecute then sets the loading flag and
			// shows the progress indicator.
			mCheckinActivityTask = new CheckinActivityTask().execute(mPlaceTO);
		}
	}

	private class CheckinActivityTask extends
	AsyncTask<PlaceTO, Void, HashMap<String, Object>> {

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public HashMap<String, Object> doInBackground(PlaceTO... params) {

			HashMap<String, Object> resultValueMap = null;
			try {
				resultValueMap = UserActivityTOA.checkinActivity(mPlaceTO);

				return resultValueMap;
			}
			catch (TOAException ex) {
				Log.e(TAG,
						"CheckinActivityTask get TOAException: "
								+ ex.getMessage(), ex);

				// The error is kept in mException; null is returned in its place.
				mException = ex;
			}
			return null;
		}

		@Override
		public void onPostExecute(HashMap<String, Object> resultValueMap) {

			// Reset first so the flag only ends up false when the failure below carries an
			// exception.
			mIsCheckinSuccess = true;

			PlaceTO placeTO = null;

			if (resultValueMap != null) {
				mRetryNo = 0;
				
				// Get the checked-in place.
				CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO) resultValueMap
						.get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO");
				if (checkinActivityCTO != null) {
					placeTO = checkinActivityCTO.getPlaceTO();
				}
			}
			
			// A missing map, a missing CTO or a place without a puid all count as failure; with no
			// stored exception the failure is silent except that the indicator goes away.
			if (placeTO == null || StringUtils.isNullOrEmpty(placeTO.getPuid())) {
				// Failed to check in
				mCheckinActivityTask = null;
				
				if (mException != null) {
					mIsCheckinSuccess = false;
					mDataRequestTypeId = 108;
					handleException();
				}
			}
			else {
				// Stores the returned place, not the one passed in, and saves the current check-in
				// time as 0L.
				PlaceTO.savePlaceToPreference(placeTO);
				PlaceTO.saveCurrentCheckinTime(0L);
				
				onRewardReceived(resultValueMap);
				onStopLoading();
				mCheckinActivityTask = null;

				// The reward view stays on screen during the delay, before done() closes the
				// activity.
				delayFinish();
			}

			// Runs on both paths, so the indicator is removed and the task reference is cleared
			// once the result is handled.
			onStopLoading();
			mCheckinActivityTask = null;
			
		}
	}
}

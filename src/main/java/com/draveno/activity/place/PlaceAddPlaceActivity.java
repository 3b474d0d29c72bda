/*
 * Collects a place name and address from a form, geocodes the address on a background task, and
 * opens check-in creation for the resulting place. The add button checks that name and street are
 * filled, copies the fields into the shared PlaceTO, then starts the search task unless one is
 * already running. The task's result goes to onPlaceReceived, which takes coordinates from the
 * first geocoding match, or from a stored GPS fix when that fix is close or geocoding found
 * nothing. Failures are kept in mException, and handleException routes them either to the same
 * fallback or to a try-again dialog. The fields mIsGeoCodingSuccess and mRetryNo tie retries to
 * the task's outcome.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.map.MapUtils;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.GeoCodingTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * User could add place which is not here, by providing place name, address in
 * the add place page. The GPS coordinate of a place is fetched by geocoding the
 * address.
 * 
 */
public class PlaceAddPlaceActivity extends Activity {
	private static final String TAG = "com.foobar.activity.PlaceAddPlaceActivity";

	private static final String SIS_RUNNING_KEY = "running";

	private RelativeLayout mRootLayout;

	private Button mBackButton;
	private TextView mTitleTextView;
	private Button mAddPlaceButton;

	private TextView mInfoTextView;

	private TextView mPlaceNameTextView;
	private EditText mPlaceNameEditText;

	private TextView mStreetTextView;
	private EditText mStreetEditText;

	private TextView mCityTextView;
	private EditText mCityEditText;

	private TextView mStateTextView;
	private EditText mStateEditText;

	private TextView mZipcodeTextView;
	private EditText mZipcodeEditText;

	/**
	 * The one place object built up across calls: addPlace fills it from the form, onPlaceReceived
	 * adds coordinates and country code, and it is then handed to check-in creation. Optional
	 * fields are set only when non-empty, so a value from an earlier attempt stays if its box is
	 * later emptied.
	 */
	private PlaceTO mPlaceTO;
	/**
	 * Copied from PlaceTO.getQueryAddress before the task starts; doInBackground reads it on the
	 * worker thread.
	 */
	private String mQueryAddress;
	/**
	 * Set true by onPostExecute after each run and cleared only when the run ended in an
	 * exception; tryAgain() retries only while it is false.
	 */
	private boolean mIsGeoCodingSuccess;

	private boolean mIsLoading = false;
	/**
	 * Written by doInBackground on the worker thread and read on the UI thread by onPostExecute
	 * and handleException, which resets it to null after routing it.
	 */
	private TOAException mException = null;

	private AsyncTask<Void, Void, ArrayList<PlaceTO>> mSearchPlaceTask;

	/**
	 * Counts network failures (code 4); onPostExecute resets it to 0 whenever a run returns a
	 * non-null list.
	 */
	private int mRetryNo = 0;
	private boolean mIsInfoRetrieved;

	private ProgressIndicatorView mProgressIndicatorView;

	/**
	 * Keeps the retry dialog from being shown while the activity is not in the foreground.
	 */
	private boolean mIsPaused = false;

	private static final String INTENT_ACTION = "com.foobar.action.place.PlaceAddPlaceActivity";

	private static final int REQUEST_CODE_ADD_PLACE = 1;

	/**
	 * Show PlaceAddPlaceActivity.
	 * 
	 * @param context
	 */
	public static void show(Context context) {
		// Plain explicit intent with no extras; parseIntent reads nothing from it.
		Intent intent = new Intent(context, PlaceAddPlaceActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Parse the incoming intent.
	 * 
	 * @param intent
	 */
	private void parseIntent(Intent intent) {
		intent.getExtras();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK coming back under REQUEST_CODE_ADD_PLACE also finishes this screen.
		switch (requestCode) {
		case REQUEST_CODE_ADD_PLACE: {
			if (resultCode == RESULT_OK) {
				cancel();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When not logged in, the login screen gets this intent and the activity finishes before
		// any layout is set, so none of the view fields are assigned.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		Intent intent = this.getIntent();
		parseIntent(intent);

		// Must come before setContentView; Android throws if a window feature is requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.place_add_place);

		// Views are looked up first because prepareAction attaches listeners to them, and
		// prepareData creates mPlaceTO before any click can reach addPlace.
		prepareView();

		prepareData();

		populateView();

		prepareAction();
	}

	private void prepareView() {
		mRootLayout = (RelativeLayout) this
				.findViewById(R.id.Place_Add_Place_Root_RelativeLayout);

		mBackButton = (Button) this
				.findViewById(R.id.Place_Add_Place_Left_Button);
		mTitleTextView = (TextView) this
				.findViewById(R.id.Place_Add_Place_Title_TextView);
		mAddPlaceButton = (Button) this
				.findViewById(R.id.Place_Add_Place_Add_Button);

		mInfoTextView = (TextView) this
				.findViewById(R.id.Place_Add_Place_Information_TextView);

		mPlaceNameTextView = (TextView) this
				.findViewById(R.id.Place_Add_Place_Place_Name_TextView);
		mPlaceNameEditText = (EditText) this
				.findViewById(R.id.Place_Add_Place_Place_Name_EditText);

		mStreetTextView = (TextView) this
				.findViewById(R.id.Place_Add_Place_Street_TextView);
		mStreetEditText = (EditText) this
				.findViewById(R.id.Place_Add_Place_Street_EditText);

		mCityTextView = (TextView) this
				.findViewById(R.id.Place_Add_Place_City_TextView);
		mCityEditText = (EditText) this
				.findViewById(R.id.Place_Add_Place_City_EditText);

		mStateTextView = (TextView) this
				.findViewById(R.id.Place_Add_Place_State_TextView);
		mStateEditText = (EditText) this
				.findViewById(R.id.Place_Add_Place_State_EditText);

		mZipcodeTextView = (TextView) this
				.findViewById(R.id.Place_Add_Place_Zipcode_TextView);
		mZipcodeEditText = (EditText) this
				.findViewById(R.id.Place_Add_Place_Zipcode_EditText);
	}

	private void prepareData() {
		mPlaceTO = new PlaceTO();
	}

	private void populateView() {
	}

	private void prepareAction() {
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		mAddPlaceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPlace();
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
		// Cancelling a running task means AsyncTask calls onCancelled instead of onPostExecute, so
		// no result is delivered to a destroyed activity.
		if (mSearchPlaceTask != null
				&& mSearchPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSearchPlaceTask.cancel(true);
		}

		super.onDestroy();
	}

	private void addPlace() {
		// Name and street are required: each failed check shows a toast and returns before any
		// search starts. The name is stored before the street is checked.
		if (mPlaceNameEditText.getText() == null
				|| StringUtils.isNullOrEmpty(mPlaceNameEditText.getText()
						.toString())) {
			Toast.makeText(this,
					StringUtils.getLocalizedString(R.string.Place_Add_Place_Error_Empty_Place_Name),
					Toast.LENGTH_LONG).show();
			return;
		}
		mPlaceTO.setPlaceName(mPlaceNameEditText.getText().toString());
		if (mStreetEditText.getText() == null
				|| StringUtils.isNullOrEmpty(mStreetEditText.getText()
						.toString())) {
			Toast.makeText(this,
					StringUtils.getLocalizedString(R.string.Place_Add_Place_Error_Empty_Street),
					Toast.LENGTH_LONG).show();
			return;
		}
		mPlaceTO.setStreet(mStreetEditText.getText().toString());
		// City, state and zip are optional and only set when the box has text.
		if (mCityEditText.getText() != null
				&& !StringUtils.isNullOrEmpty(mCityEditText.getText()
						.toString())) {
			mPlaceTO.setCity(mCityEditText.getText().toString());
		}
		if (mStateEditText.getText() != null
				&& !StringUtils.isNullOrEmpty(mStateEditText.getText()
						.toString())) {
			mPlaceTO.setState(mStateEditText.getText().toString());
		}
		if (mZipcodeEditText.getText() != null
				&& !StringUtils.isNullOrEmpty(mZipcodeEditText.getText()
						.toString())) {
			mPlaceTO.setZipCode(mZipcodeEditText.getText().toString());
		}

		// doSearchPlace ignores the call when the query address is empty or a search is still
		// running.
		doSearchPlace();
	}

	private void cancel() {
		finish();
	}

	private void handleException() {
		if (mException != null) {
			// Codes come from TOAException. 400 and any unlisted code go to onPlaceReceived(null),
			// which falls back to a GPS fix or shows an address-not-found toast; 4 marks a network
			// I/O error.
			int code = mException.getExceptionCode();
			switch (code) {
			case 400:
				// the input is considered invalid.
				onPlaceReceived(null);
				break;
			case 401:
				break;
			case 4:
				// network connection I/O error.
				mIsInfoRetrieved = false;
				mRetryNo++;
				if (mRetryNo <= 0) {
					long delay = 500;
					Timer timer = new Timer();
					try {
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
							}
						}, delay);
						mIsInfoRetrieved = true;
					} catch (IllegalArgumentException ex) {
					} catch (IllegalStateException ex) {
					}
				} else {
					// While paused the failure is dropped with nothing shown; otherwise the
					// spinner is hidden first so it does not sit behind the dialog.
					if (!mIsPaused) {
						onStopLoading();

						// popup a dialog box.
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
								StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}

				break;
			default:
				// for other exceptions, fall back to GPS or show a toast.
				onPlaceReceived(null);
				break;
			}
			// Cleared so the next run starts without a stale error, since doInBackground only ever
			// sets it on failure.
			mException = null;
		}
	}

	private void tryAgain() {
		// Retries only after a failed run. Setting the flag before calling addPlace means repeated
		// dialog taps start at most one new search until a later failure clears it again. addPlace
		// re-reads the form, so edits made meanwhile are used.
		if (!mIsGeoCodingSuccess) {
			mIsGeoCodingSuccess = true;
			addPlace();
		}
	}

	/**
	 * popup a box asking for try again.
	 */
	private void tryAgain(String title, String message) {
		// Cancel only dismisses the dialog; the form stays open for editing.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								tryAgain();
							}
						})
				.setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.cancel();
							}
						}).show();
	}

	private void showProgress() {
		// The null check means repeated calls add only one indicator; hideProgress nulls the field
		// so the next call builds a fresh one.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, lp);
		}
	}

	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}

	private void onRetrieveBegin() {
		mIsLoading = true;
		showProgress();
	}

	private void onStopLoading() {
		mIsLoading = false;
		hideProgress();
	}

	private void onPlaceReceived(ArrayList<PlaceTO> placeList) {
		// Only the first geocoding match is used; any others are ignored.
		if (placeList != null && !placeList.isEmpty()) {
			// got a valid place, jump to checkin creation.

			PlaceTO p = placeList.get(0);

			mPlaceTO.setLongitude(p.getLongitude());
			mPlaceTO.setLatitude(p.getLatitude());
			mPlaceTO.setCountryCode(p.getCountryCode());

			// Geocoded city and state fill only what the user left empty.
			if (StringUtils.isNullOrEmpty(mPlaceTO.getCity())) {
				mPlaceTO.setCity(p.getCity());
			}
			if (StringUtils.isNullOrEmpty(mPlaceTO.getState())) {
				mPlaceTO.setState(p.getState());
			}

			// A stored GPS position of exactly (0, 0) counts as no fix.
			double GPSLat = PlaceTO.getGPSLatitude();
			double GPSLong = PlaceTO.getGPSLongitude();

			// if a GPS coordinate is available
			if (GPSLat != 0 || GPSLong != 0) {
				float distance = MapUtils.getDistanceBetween(GPSLong, GPSLat,
						p.getLongitude(), p.getLatitude());
				// if the GPS coordinate is near to the given place, then do
				// override by using it.
				if (distance > 0 && distance <= 1000) {
					mPlaceTO.setLatitude(GPSLat);
					mPlaceTO.setLongitude(GPSLong);
				}
			}

			PlaceCheckinCreateActivity.show(this, mPlaceTO, 5);
		} else {
			double GPSLat = PlaceTO.getGPSLatitude();
			double GPSLong = PlaceTO.getGPSLongitude();
			if (GPSLat != 0 || GPSLong != 0) {
				// came to here, it is not a valid address, but a GPS valid is
				// available, so go with GPS.

				mPlaceTO.setLatitude(GPSLat);
				mPlaceTO.setLongitude(GPSLong);

				PlaceCheckinCreateActivity.show(this, mPlaceTO, 6);
			} else {
				// came here because of failed to find the address and GPS
				// locate failure, show message.
				Toast.makeText(this,
						StringUtils.getLocalizedString(R.string.Place_Add_Place_Error_Address_Not_Found),
								Toast.LENGTH_LONG).show();
			}
		}
	}

	// geocode the entered address in the background.
	private void doSearchPlace() {
		if (mPlaceTO != null) {
			mQueryAddress = mPlaceTO.getQueryAddress();
			if (!StringUtils.isNullOrEmpty(mQueryAddress)) {
				// Only one search runs at a time; a tap while one is running just logs a warning.
				if (mSearchPlaceTask == null
						|| mSearchPlaceTask.getStatus() != AsyncTask.Status.RUNNING) {
					mIsLoading = true;
					// execute must be called on the UI thread; onPreExecute then sets the loading
					// flag and shows the progress indicator before the network call.
					mSearchPlaceTask = new SearchPlaceTask().execute();
				} else {
					Log.w(TAG, "search is running.");
				}
			}
		}
	}

	// a background task searching places by geocoding the address, which
	// involves network requests. So put this in an Async Task.
	private class SearchPlaceTask extends
			AsyncTask<Void, Void, ArrayList<PlaceTO>> {
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public ArrayList<PlaceTO> doInBackground(Void... params) {
			ArrayList<PlaceTO> placeList = new ArrayList<PlaceTO>();
			try {
				placeList = GeoCodingTOA.geoCodingAddress(mQueryAddress,
						null, null);

				// After cancellation the returned list goes to onCancelled, not onPostExecute.
				if (this.isCancelled()) {
					return placeList;
				}
			} catch (TOAException ex) {
				DebugUtils.logError(
						TAG,
						"SearchPlaceTask get TOAException: " + ex.getMessage(),
						ex);
				mException = ex;
				// Returning null, rather than an empty list, is how onPostExecute tells a failed
				// request from one that found no matches.
				return null;
			}
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceTO> placeList) {
			// A non-null list means the request completed, even with zero matches, so the network
			// retry count starts over.
			if (placeList != null) {
				mRetryNo = 0;
			}
			mIsGeoCodingSuccess = true;
			if (placeList != null && !placeList.isEmpty()) {
				onPlaceReceived(placeList);
			} else {
				mSearchPlaceTask = null;
				// An empty list without an exception goes straight to the GPS fallback or the
				// not-found toast.
				if (mException != null) {
					mIsGeoCodingSuccess = false;
					handleException();
				} else {
					onPlaceReceived(placeList);
				}
			}
			// Runs after handleException too; hideProgress does nothing if the indicator was
			// already removed.
			onStopLoading();
			mSearchPlaceTask = null;
		}
	}
}

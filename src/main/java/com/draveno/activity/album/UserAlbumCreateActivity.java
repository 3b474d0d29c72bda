/*
 * Lets a logged-in user create a photo album by collecting a name, an optional caption and a
 * category, and posting the album through AlbumTOA on a background task while a place is previewed
 * on a map that ignores touches. onCreate sends users who are not logged in to the login screen;
 * otherwise it resolves the place from the launch intent or from preferences, then builds views,
 * data, widget contents and listeners in that order. The Create button validates input into the
 * shared mAlbumTO and starts CreateAlbumTask. Its result either returns the created UserAlbumCTO
 * to the caller with RESULT_OK or passes the stored TOAException to handleException, which may log
 * out, offer a retry dialog or show a toast.
 */
package com.draveno.activity.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.draveno.cto.UserAlbumCTO;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.security.LoginAuth;
import com.draveno.to.AlbumTO;
import com.draveno.to.CategoryTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserAlbumCreateActivity extends BaseMapActivity {
	/**
	 * Request code callers can pass to showForResult; the created album comes back under
	 * INTENT_EXTRA_USER_ALBUM_CTO.
	 */
	public final static int REQUEST_CODE_CREATE_USER_ALBUM = 1;

	private final static String TAG = "com.foobar.activity.UserAlbumCreateActivity";

	private final static String INTENT_ACTION = "com.foobar.action.album.UserAlbumCreate";
	private final static String INTENT_EXTRA_PLACE_TO = "PlaceTO";

	public final static String INTENT_EXTRA_USER_ALBUM_CTO = "UserAlbumCTO";

	/**
	 * Saved-state key, written as true only when the create task is running at the moment state is
	 * saved.
	 */
	private static final String SIS_RUNNING_KEY = "running";

	RelativeLayout mRootLayout;
	private Button mCancelButton;
	private Button mCreateButton;

	private Button mBackButton;
	private TextView mTitleTextView;

	private TextView mAlbumNameTextView;
	private EditText mAlbumNameEditText;

	private TextView mAlbumCaptionTextView;
	private EditText mAlbumCaptionEditText;

	private Spinner mPhotoCategorySpinner;

	private ArrayAdapter<CharSequence> mPhotoCategoryArrayAdapter;

	private MapView mMapView;
	private PinItemizedOverlay mPinItemizedoverlay;

	ArrayList<CategoryTO> mPhotoCategoryList;

	/**
	 * Category id from the spinner; as a byte field it starts at 0, which doCreateAlbumActivity
	 * rejects, so a positive id must be selected before anything is sent.
	 */
	private byte mPhotoCategoryId;

	/**
	 * Place shown on the map; populateView skips the map entirely when this stays null.
	 */
	private PlaceTO mPlaceTO = null;
	private String mAlbumPassword;

	private boolean mIsLoading = false;
	/**
	 * Set by the background task when createUserAlbum throws, then read and cleared by
	 * handleException on the UI thread.
	 */
	private TOAException mException = null;
	private int mRetryNo = 0;
	/**
	 * Kept by onPause and onResume so the network-error retry dialog is not shown while the
	 * activity is in the background.
	 */
	private boolean mIsPaused = false;

	private boolean mIsInfoRetrieved = false;

	private ProgressIndicatorView mProgressIndicatorView;

	/**
	 * Guard for tryAgain: a retry starts only while this is false, and onPostExecute sets it false
	 * only after a failure that carried an exception.
	 */
	private boolean mIsCreateAlbumSuccess = false;

	/**
	 * Current create task, null when idle; a running task blocks new submissions and is cancelled
	 * in onDestroy.
	 */
	private AsyncTask<AlbumTO, Void, HashMap<String, Object>> mCreateAlbumTask;

	/**
	 * One album object, filled from the form and the spinner and reused across attempts, so values
	 * set earlier carry into later requests.
	 */
	private AlbumTO mAlbumTO = new AlbumTO();

	private UserAlbumCTO mUserAlbumCTO;

	/**
	 * Starts the activity without expecting a result; a null place leaves the extra out, so
	 * parseIntent falls back to the place saved in preferences.
	 */
	public static void show(Context context, PlaceTO placeTO) {
		Intent intentToLaunch = new Intent(context, UserAlbumCreateActivity.class);

		if (placeTO != null) {
			intentToLaunch.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		context.startActivity(intentToLaunch);
	}

	/**
	 * Like show, but through startActivityForResult, so the caller receives RESULT_OK and the
	 * created album with requestCode.
	 */
	public static void showForResult(Activity context, int requestCode, PlaceTO placeTO) {
		Intent launchIntent = new Intent(context, UserAlbumCreateActivity.class);
		if (placeTO != null) {
			launchIntent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		context.startActivityForResult(launchIntent, requestCode);
	}

	/**
	 * Hands the created album back to the caller and closes; onPostExecute calls this only after
	 * it has obtained a non-null UserAlbumCTO.
	 */
	private void returnResult() {
		Intent data = new Intent();
		data.putExtra(INTENT_EXTRA_USER_ALBUM_CTO, mUserAlbumCTO);
		setResult(RESULT_OK, data);
		finish();

	}

	/**
	 * The intent extra takes priority; PlaceTO.getPlaceFromPreference is used when there are no
	 * extras or the extra is absent.
	 */
	private void parseIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mPlaceTO = (PlaceTO) extras.getParcelable(INTENT_EXTRA_PLACE_TO);
		}
		if (mPlaceTO == null) {
			mPlaceTO = PlaceTO.getPlaceFromPreference();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login check runs before setContentView, so an unauthenticated launch forwards its
		// own intent to the login screen and finishes without building any views.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		final Intent intent = getIntent();
		parseIntent(intent);

		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.album_create_activity);

		// Order matters: prepareView finds the widgets that populateView and prepareAction use,
		// and prepareData builds the adapter that populateView attaches.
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

		mRootLayout = (RelativeLayout) findViewById(R.id.Album_Create_Root_RelativeLayout);
		mBackButton = (Button) findViewById(R.id.Album_Create_Left_Button);

		mTitleTextView = (TextView) findViewById(R.id.Album_Create_List_Title);

		mAlbumNameTextView = (TextView) findViewById(R.id.Album_Create_Album_Name_TextView);
		mAlbumNameEditText = (EditText) findViewById(R.id.Album_Create_Album_Name_EditText);

		mAlbumCaptionTextView = (TextView) findViewById(R.id.Album_Create_Album_Caption_TextView);
		mAlbumCaptionEditText = (EditText) findViewById(R.id.Album_Create_Album_Caption_EditText);

		mPhotoCategorySpinner = (Spinner) findViewById(R.id.Album_Create_Photo_Category_Spinner);

		mCancelButton = (Button) findViewById(R.id.Album_Create_Cancel_Button);
		mCreateButton = (Button) findViewById(R.id.Album_Create_Create_Button);

		mMapView = (MapView) findViewById(R.id.Album_Create_Current_Place_MapView);

		Drawable billboard = getResources().getDrawable(R.drawable.map_pin);
		mPinItemizedoverlay = new PinItemizedOverlay(billboard, this);

	}

	private void prepareData() {
		// Spinner positions match indices in this list because the adapter is filled from its
		// names in the same order, which lets the selection listener map a position back to a
		// CategoryTO.
		mPhotoCategoryList = CategoryTO.getPhotoCategoryPromptList();
		String[] photoCategoryArray = CategoryTO.getCategoryNameArray(mPhotoCategoryList);

		mPhotoCategoryArrayAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		for (String categoryName : photoCategoryArray) {
			mPhotoCategoryArrayAdapter.add(categoryName);
		}

		mPhotoCategoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	private void populateView() {
		mPhotoCategorySpinner.setAdapter(mPhotoCategoryArrayAdapter);

		mMapView.setBuiltInZoomControls(true);
		if (mPlaceTO != null) {
			populateMap();
		}
	}

	private void prepareAction() {
		mPhotoCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Position indexes straight into mPhotoCategoryList; choosing entry 2 reads
				// mPhotoCategoryList.get(2).getCategoryId() and copies that id into mAlbumTO.
				mPhotoCategoryId = mPhotoCategoryList.get(position).getCategoryId();
				if (mAlbumTO != null) {
					mAlbumTO.setCategoryId(mPhotoCategoryId);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancel();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancel();
			}
		});

		mCreateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doCreateAlbumActivity();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a running task is flagged; a task that has finished or never started writes
		// nothing.
		if (mCreateAlbumTask != null && mCreateAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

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
		// Cancelling a running AsyncTask means onCancelled runs instead of onPostExecute, so no
		// result is delivered to the destroyed activity.
		if (mCreateAlbumTask != null && mCreateAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCreateAlbumTask.cancel(true);
		}
		super.onDestroy();

	}

	private void populateMap() {
		if (mPlaceTO != null) {
			double latitude = mPlaceTO.getLatitude();
			double longitude = mPlaceTO.getLongitude();

			mMapView.setVisibility(View.VISIBLE);
			GeoPoint placePoint = MapUtils.getGeoPoint(latitude, longitude);
			MapController mapController = mMapView.getController();
			mapController.animateTo(placePoint);
			mMapView.displayZoomControls(true);
			// Zoom 16 is applied and the map is then centred on the place, so the pin sits in the
			// middle of a close-up view.
			mapController.setZoom(16);
			mapController.setCenter(placePoint);

			OverlayItem overlayitem = new OverlayItem(placePoint, mPlaceTO.getPlaceName(),
					mPlaceTO.getAddress());

			List<Overlay> mapOverlays = mMapView.getOverlays();

			// The pin item carries the place name and address as its title and snippet.
			mPinItemizedoverlay.addOverlay(overlayitem);

			mapOverlays.add(mPinItemizedoverlay);

			mMapView.invalidate();

			// The map is only a preview; swallow all touches
			mMapView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});

		}
	}

	private void showProgress() {
		// The null check makes repeated calls harmless: only one indicator is ever added to the
		// root layout at a time.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}

	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			// Clearing the reference lets the next showProgress create and add a fresh indicator.
			mProgressIndicatorView = null;
		}
	}

	private void handleException() {
		if (mException != null) {

			int exceptionCode = mException.getExceptionCode();
			// Code 401 logs the user out and reopens login with this activity's intent, code 4
			// offers a retry dialog, code 400 shows a failed-to-create toast, and any other code
			// is dropped without feedback.
			switch (exceptionCode) {
			case 401:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;

			case 4:
				mIsInfoRetrieved = false;

				mRetryNo = mRetryNo + 1;

				if (mRetryNo > 0) {
					// While paused, no dialog appears and the exception is simply cleared;
					// otherwise the progress indicator is hidden first, so it does not sit on top
					// of the dialog.
					if (!mIsPaused) {
						onStopLoading();
						tryAgain(
								StringUtils
										.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
								StringUtils
										.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}

				} else {
					long delay = 500L;

					java.util.Timer timer = new java.util.Timer();
					try {
						timer.schedule(new java.util.TimerTask() {
							@Override
							public void run() {
								tryAgain();
							}
						}, delay);
						mIsInfoRetrieved = true;
					} catch (IllegalArgumentException e) {

					} catch (IllegalStateException e) {

					}
				}
				break;

			case 400:
				Toast.makeText(this,
						StringUtils.getLocalizedString(R.string.Album_Create_Error_Fail_To_Create_Text),
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}

			// Clearing the exception keeps a later result from being handled again with this old
			// error.
			mException = null;
		}
	}

	/**
	 * Closes without setting a result, so a caller that used showForResult receives
	 * RESULT_CANCELED.
	 */
	private void cancel() {
		finish();
	}

	/**
	 * The flag is flipped before creating, so a second trigger cannot start a duplicate attempt;
	 * it returns to false only when the next attempt fails with an exception.
	 */
	private void tryAgain() {
		if (!mIsCreateAlbumSuccess) {
			mIsCreateAlbumSuccess = true;
			doCreateAlbumActivity();
		}
	}

	/**
	 * The positive button retries through tryAgain(); the negative button only dismisses the
	 * dialog, leaving the form open for edits or another tap on Create.
	 */
	private void tryAgain(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								tryAgain();
							}
						})
				.setNegativeButton(
						StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
	}

	private void onRetrieveBegin() {
		mIsLoading = true;
		showProgress();
	}

	private void onStopLoading() {
		mIsLoading = false;
		hideProgress();
	}

	private void doCreateAlbumActivity() {
		if (mAlbumTO != null) {
			// Validation checks an empty name first and then the category; each failure shows a
			// toast and returns before any task starts, and the caption is copied only when it is
			// non-empty.
			if (StringUtils.isNullOrEmpty(mAlbumNameEditText.getText().toString())) {
				Toast.makeText(this,
						StringUtils.getLocalizedString(R.string.Album_Create_Error_Empty_Album_Name_Text),
						Toast.LENGTH_LONG).show();
				return;
			}
			mAlbumTO.setAlbumName(mAlbumNameEditText.getText().toString());

			if (!StringUtils.isNullOrEmpty(mAlbumCaptionEditText.getText().toString())) {
				mAlbumTO.setCaption(mAlbumCaptionEditText.getText().toString());
			}

			if (mPhotoCategoryId <= 0) {
				Toast.makeText(this,
						StringUtils.getLocalizedString(R.string.Album_Create_Error_Empty_Category_Text),
						Toast.LENGTH_LONG).show();
				return;
			}

			// A second tap while the create task is running is logged and ignored instead of
			// sending a parallel request.
			if (mCreateAlbumTask != null) {
				if (mCreateAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.w(TAG, "mCreateAlbumTask is running.");
					return;
				}
			}

			mIsLoading = true;
			mCreateAlbumTask = new CreateAlbumTask().execute(mAlbumTO);
		}
	}

	/**
	 * Represents an asynchronous task used to create new user album.
	 */
	private class CreateAlbumTask extends AsyncTask<AlbumTO, Void, HashMap<String, Object>> {

		/**
		 * Runs on the UI thread before doInBackground and shows the progress indicator.
		 */
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		/**
		 * Runs off the UI thread and sends the shared mAlbumTO and mAlbumPassword rather than the
		 * passed argument; a TOAException is stored in mException and a null map is returned.
		 */
		@Override
		public HashMap<String, Object> doInBackground(AlbumTO... albumTOs) {
			HashMap<String, Object> resultValueMap = null;
			try {
				resultValueMap = AlbumTOA.createUserAlbum(mAlbumTO, mAlbumPassword);
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "CreateAlbumTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
			}
			return resultValueMap;
		}

		@Override
		public void onPostExecute(HashMap<String, Object> resultValueMap) {
			// The flag is set true here and reset to false only on the exception path, so tryAgain
			// stays blocked after a success and after a failure with no exception.
			mIsCreateAlbumSuccess = true;
			if (resultValueMap != null) {
				// The created album is read from the returned map under this fixed key; a null map
				// or a missing key leaves mUserAlbumCTO as it was.
				mUserAlbumCTO = (UserAlbumCTO) resultValueMap
						.get("InfoDic_Key_WAO_USER_ALBUM_CTO");
			}

			if (mUserAlbumCTO != null) {

				returnResult();
			} else {

				mCreateAlbumTask = null;
				if (mException != null) {
					mIsCreateAlbumSuccess = false;
					handleException();
				}
			}
			// Progress is hidden on both paths, including after returnResult has already called
			// finish.
			onStopLoading();
			mCreateAlbumTask = null;
		}

	}
}

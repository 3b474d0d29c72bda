/*
 * Edits a single field of a user profile and hands the edited user back to the launching activity;
 * the field is picked by a numeric request type from 182 to 189. showForResult packs the user and
 * type into the intent. onCreate sends users who are not logged in to login, then unpacks the
 * intent, binds views, builds spinner data and listeners, and shows only the panel for that type.
 * Text, spinner and date listeners write straight into mUserTO and set mIsUpdated. The update
 * button starts a background task that sends mUserTO to the server: success returns the server's
 * copy with RESULT_OK, and a failure is routed by exception code to a retry, a toast or a fresh
 * login.
 */
package com.draveno.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.security.LoginAuth;
import com.draveno.to.CategoryTO;
import com.draveno.to.UserTO;
import com.draveno.toa.AccountTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;
import com.draveno.widget.ProgressIndicatorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateUserBasicProfileActivity extends Activity {
	// STATIC VARIABLE
	private static final String TAG = "com.foobar.activity.UpdateUserBasicProfileActivity";
	private static final String INTENT_ACTION = "com.foobar.action.account.UpdateUserBasicProfile";
	/**
	 * Written into the saved state by onSaveInstanceState, and only while the update task is
	 * running.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	public static final String INTENT_EXTRA_USER_TO = "UserTO";
	public static final String INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID = "ActivityRequestTypeId";

	/**
	 * Id passed to showDialog; onCreateDialog builds the date picker for it.
	 */
	private static final int BIRTHDAY_DIALOG_ID = 0;

	// PRIVATE VARIABLE
	private int mActivityRequestTypeId;
	/**
	 * Listeners change this object in place, and a successful update replaces it with the object
	 * the server call returns; prepareData creates an empty UserTO if the intent carried none.
	 */
	private UserTO mUserTO;

	private boolean mIsLoading = false;
	/**
	 * Gate for doUpdateProfile: it stays false until a text edit, a picked date or a spinner
	 * selection for the matching type, so an untouched form gets a toast instead of a server call.
	 */
	private boolean mIsUpdated = false;

	private boolean mIsInfoRetrieved;
	private TOAException mException = null;
	/**
	 * Count of I/O failures since the last success; handleException increments it and a successful
	 * onPostExecute resets it to 0.
	 */
	private int mRetryNo = 0;
	/**
	 * False only after an update fails with an exception, and tryAgain() reruns the update only in
	 * that state.
	 */
	private boolean mIsUpdateProfileSuccess = true;

	/**
	 * Lets handleException skip building an AlertDialog while the activity is paused.
	 */
	private boolean mIsPaused = false;

	// PRIVATE
	private AsyncTask<Void, Void, UserTO> mUpdateUserBasicProfileTask;

	// User Interface
	private RelativeLayout mRootLayout;
	private ProgressIndicatorView mProgressIndicatorView;

	private Button mCancelButton;
	private Button mUpdateButton;
	private TextView mTitleTextView;

	// Text Input Linear
	private LinearLayout mTextInputLinearLayout;
	private TextView mTextInputTextView;
	private EditText mTextInputEditText;

	// Sex Linear
	private RelativeLayout mSexLinearLayout;

	private TextView mSexTitleTextView;
	private Spinner mSexSpinner;
	private ArrayList<CategoryTO> mSexCategoryList;
	private ArrayAdapter<CharSequence> mSexCategoryArrayAdapter;

	// Marry Linear
	private RelativeLayout mMarryLinearLayout;

	private TextView mMarryTitleTextView;
	private Spinner mMarrySpinner;
	private ArrayList<CategoryTO> mMarryCategoryList;
	private ArrayAdapter<CharSequence> mMarryCategoryArrayAdapter;

	// Birthday Linear
	private RelativeLayout mBirthdayLinearLayout;

	private TextView mBirthdayTitleTextView;
	private TextView mBirthdayTextView;
	private ImageButton mBirthdayImageButton;

	/**
	 * Date used by the picker and the birthday label; mMonth is zero-based, as in Calendar.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private Calendar mBirthdayCalendar;

	public UpdateUserBasicProfileActivity() {
		super();
	}

	/**
	 * The caller's onActivityResult gets requestCode back with either RESULT_OK and the updated
	 * user or RESULT_CANCELED; a type id outside 182 to 189 matches no case in updateView, so no
	 * panel is switched on.
	 */
	public static void showForResult(Activity parent, int requestCode,
			int activityRequestTypeId, UserTO userTO) {
		Intent intent = new Intent(parent, UpdateUserBasicProfileActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_TO, userTO);
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID,
				activityRequestTypeId);
		parent.startActivityForResult(intent, requestCode);
	}

	/**
	 * Reached only from a successful onPostExecute, so mUserTO here is the user the server
	 * returned.
	 */
	private void returnResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(INTENT_EXTRA_USER_TO, mUserTO);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Still returns mUserTO, which may already carry edits made on screen even though none were
	 * sent.
	 */
	private void cancel() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(INTENT_EXTRA_USER_TO, mUserTO);
		
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	/**
	 * Without extras both fields keep their defaults, a null mUserTO and type 0, and type 0
	 * matches no case in updateView or updateInputText.
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mUserTO = bundle.getParcelable(INTENT_EXTRA_USER_TO);
			mActivityRequestTypeId = bundle
					.getInt(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The current intent is handed to the login screen, and the return skips all setup, so no
		// view here is ever bound in that case.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			this.finish();
			return;
		}

		Intent intent = getIntent();

		parseIntent(intent);

		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.account_update_user_basic_profile);

		// Order matters: prepareView binds the views the later steps use, and prepareData fills
		// mUserTO and builds the adapters that populateView attaches. updateView runs last because
		// for type 185 it opens the date dialog.
		prepareView();
		prepareData();
		populateView();
		prepareAction();

		// Update UI
		updateView();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs call this only the first time an id is shown, so later openings reuse
		// the existing picker rather than re-reading mYear, mMonth and mDay.
		Dialog dialog = null;

		switch (id) {
		case BIRTHDAY_DIALOG_ID:
			dialog = new DatePickerDialog(this, mBirthdayDateSetListener,
					mYear, mMonth, mDay);
			break;
		}

		return dialog;
	}

	private void prepareView() {
		mRootLayout = (RelativeLayout) findViewById(R.id.Update_User_Basic_Profile_Root_RelativeLayout);
		mCancelButton = (Button) findViewById(R.id.Update_User_Basic_Profile_Back_Button);
		mTitleTextView = (TextView) findViewById(R.id.Update_User_Basic_Profile_Title_TextView);
		mUpdateButton = (Button) findViewById(R.id.Update_User_Basic_Profile_Update_Button);

		// Text Input
		mTextInputLinearLayout = (LinearLayout) findViewById(R.id.Update_User_Basic_Profile_Text_Input_LinearLayout);
		mTextInputTextView = (TextView) findViewById(R.id.Update_User_Basic_Profile_Text_Input_TextView);
		mTextInputEditText = (EditText) findViewById(R.id.Update_User_Basic_Profile_Text_Input_EditText);

		// Sex
		mSexLinearLayout = (RelativeLayout) findViewById(R.id.Update_User_Basic_Profile_Sex_LinearyLayout);
		mSexTitleTextView = (TextView) findViewById(R.id.Update_User_Basic_Profile_Sex_TextView);
		mSexSpinner = (Spinner) findViewById(R.id.Update_User_Basic_Profile_Sex_Spinner);

		// Marry
		mMarryLinearLayout = (RelativeLayout) findViewById(R.id.Update_User_Basic_Profile_Marry_LinearyLayout);
		mMarryTitleTextView = (TextView) findViewById(R.id.Update_User_Basic_Profile_Marry_TextView);
		mMarrySpinner = (Spinner) findViewById(R.id.Update_User_Basic_Profile_Marry_Spinner);

		// Birthday
		mBirthdayLinearLayout = (RelativeLayout) findViewById(R.id.Update_User_Basic_Profile_Birthday_LinearLayout);
		mBirthdayTitleTextView = (TextView) findViewById(R.id.Update_User_Basic_Profile_Birthday_Title_TextView);
		mBirthdayTextView = (TextView) findViewById(R.id.Update_User_Basic_Profile_Birthday_TextView);
		mBirthdayImageButton = (ImageButton) findViewById(R.id.Update_User_Basic_Profile_Birthday_Button);
	}

	private void prepareData() {
		// Populate UserTO
		if (mUserTO == null) {
			mUserTO = new UserTO();
		}

		// Sex
		mSexCategoryList = CategoryTO.getSexCategoryList();
		// Names are read from the list in order, so adapter row i names mSexCategoryList entry i;
		// the spinner listener relies on this. The marry adapter below is built the same way.
		String[] sexCategoryArray = CategoryTO
				.getCategoryNameArray(mSexCategoryList);

		mSexCategoryArrayAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		for (CharSequence categoryName : sexCategoryArray) {
			mSexCategoryArrayAdapter.add(categoryName);
		}

		mSexCategoryArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Marry
		mMarryCategoryList = CategoryTO.getMarryCategoryList();
		String[] marryCategoryArray = CategoryTO
				.getCategoryNameArray(mMarryCategoryList);

		mMarryCategoryArrayAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		for (CharSequence categoryName : marryCategoryArray) {
			mMarryCategoryArrayAdapter.add(categoryName);
		}

		mMarryCategoryArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		

		// Calendar
		mBirthdayCalendar = Calendar.getInstance();

		if (mUserTO != null) {
			mUserTO.getBirthday();
		}

		// The picker fields come from mBirthdayCalendar, which Calendar.getInstance set to the
		// current date and time.
		mYear = mBirthdayCalendar.get(Calendar.YEAR);
		mMonth = mBirthdayCalendar.get(Calendar.MONTH);
		mDay = mBirthdayCalendar.get(Calendar.DAY_OF_MONTH);
	}

	private void populateView() {
		mSexSpinner.setAdapter(mSexCategoryArrayAdapter);
		mMarrySpinner.setAdapter(mMarryCategoryArrayAdapter);
	}

	private void prepareAction() {
		mSexSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position indexes mSexCategoryList directly, so the adapter rows must
						// stay in the same order as the list they were built from. Spinner also
						// reports its initial selection after layout, so only the sex editor
						// (184) takes it.
						byte sexTypeId = mSexCategoryList.get(position)
								.getCategoryId();
						if (mUserTO != null && mActivityRequestTypeId == 184) {
							mUserTO.setSex(WAOUtils.getSexType(sexTypeId));
							mIsUpdated = true;
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mMarrySpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						byte marryTypeId = mMarryCategoryList.get(position)
								.getCategoryId();
						// Same rule as for the sex spinner, with marital status (187) as the only
						// type that records the choice; the setter is called as setMarray.
						if (mUserTO != null && mActivityRequestTypeId == 187) {
							mUserTO.setMarray(WAOUtils.getMarryType(marryTypeId));
							mIsUpdated = true;
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mCancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		mUpdateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// doUpdateProfile itself rejects unchanged forms and ignores presses while a task
				// is running.
				doUpdateProfile();
			}
		});

		mBirthdayImageButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(BIRTHDAY_DIALOG_ID);
			}
			
		});

		mTextInputEditText.addTextChangedListener(mTextWatcher);
	}

	// Birthday Date Time Set
	private DatePickerDialog.OnDateSetListener mBirthdayDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			// Calendar.set(year, month, day) leaves the time of day from getInstance untouched, so
			// the stored millis carry the clock time at which the screen was opened, not midnight.
			mBirthdayCalendar.set(mYear, mMonth, mDay);
			// mUserTO cannot be null here because prepareData creates one if it is missing.
			mUserTO.setBirthday(mBirthdayCalendar.getTimeInMillis());

			updateBirthday();

			mIsUpdated = true;
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable e) {
			// Any edit counts as a change for doUpdateProfile, even one that puts back the
			// original text.
			mIsUpdated = true;
			// The whole field is copied into the UserTO property for the current type, so mUserTO
			// keeps in step with the EditText on every keystroke.
			updateInputText();
		}

		@Override
		public void beforeTextChanged(java.lang.CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(java.lang.CharSequence s, int start,
				int before, int count) {
		}

	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a running task is flagged; a pending or finished one leaves the key absent.
		if (mUpdateUserBasicProfileTask != null
				&& mUpdateUserBasicProfileTask.getStatus() == AsyncTask.Status.RUNNING) {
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
		// Read by handleException to decide whether the retry dialog may be shown.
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
		if (mUpdateUserBasicProfileTask != null
				&& (mUpdateUserBasicProfileTask.getStatus() == AsyncTask.Status.RUNNING)) {
		}

		super.onDestroy();
	}

	/**
	 * Update View to initial mode
	 */
	private void updateView() {
		// Each case shows exactly one of the four panels and hides the rest with INVISIBLE, which
		// keeps their layout space. The text panel's label is set only for the text types 182,
		// 183, 186, 188 and 189.
		switch (mActivityRequestTypeId) {
		case 182: // full name
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Fullname_Text);

			// Update Input Text
			mTextInputTextView.setText(StringUtils
					.getLocalizedString(R.string.User_Property_Full_Name));
			mTextInputLinearLayout.setVisibility(View.VISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.INVISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.INVISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.INVISIBLE);
			break;
		case 183: // bio
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Bio_Text);

			// Update Input Text
			mTextInputTextView.setText(StringUtils
					.getLocalizedString(R.string.User_Property_User_Profile));
			mTextInputLinearLayout.setVisibility(View.VISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.INVISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.INVISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.INVISIBLE);
			break;
		case 184: // sex
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Sex_Text);

			// Update Input Text
			mTextInputLinearLayout.setVisibility(View.INVISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.VISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.INVISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.INVISIBLE);

			break;
		case 185: // birthday
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Bithday_Text);

			// Update Input Text
			mTextInputLinearLayout.setVisibility(View.INVISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.INVISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.INVISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.VISIBLE);
			// Opens the picker at once, still inside onCreate, so the birthday editor starts with
			// the dialog on screen.
			showDialog(BIRTHDAY_DIALOG_ID);
			
			break;
		case 186: // homepage
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Homepage_Text);

			// Update Input Text
			mTextInputTextView.setText(StringUtils
					.getLocalizedString(R.string.User_Property_Homepage));
			mTextInputLinearLayout.setVisibility(View.VISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.INVISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.INVISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.INVISIBLE);
			break;
		case 187: // marital status
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Marry_Text);

			// Update Input Text
			mTextInputLinearLayout.setVisibility(View.INVISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.INVISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.VISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.INVISIBLE);
			break;
		case 188: // place of residence
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Residence_Text);

			// Update Input Text
			mTextInputTextView.setText(StringUtils
					.getLocalizedString(R.string.User_Property_Place_Reside));
			mTextInputLinearLayout.setVisibility(View.VISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.INVISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.INVISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.INVISIBLE);
			break;
		case 189: // place of birth
			// Update Title
			mTitleTextView
					.setText(R.string.Update_User_Basic_Profile_Title_Born_Place_Text);

			// Update Input Text
			mTextInputTextView.setText(StringUtils
					.getLocalizedString(R.string.User_Property_Place_Born));
			mTextInputLinearLayout.setVisibility(View.VISIBLE);

			// Update Sex
			mSexLinearLayout.setVisibility(View.INVISIBLE);

			// Update Marry
			mMarryLinearLayout.setVisibility(View.INVISIBLE);

			// Update Birthday
			mBirthdayLinearLayout.setVisibility(View.INVISIBLE);
			break;
		}
	}

	private void updateBirthday() {
		// The month is stored zero-based, so an mMonth of 11 is printed as 12; the label reads
		// month/day/year followed by a space.
		mBirthdayTextView.setText((mMonth + 1) + "/" + mDay + "/" + mYear + " ");
	}

	private void updateInputText() {
		// For 184, 185 and 187 no case matches, and mUserTO is left unchanged.
		switch (mActivityRequestTypeId) {
		case 182: // full name
			mUserTO.setFullname(mTextInputEditText.getText().toString());
			break;
		case 183: // bio
			mUserTO.setBio(mTextInputEditText.getText().toString());
			break;
		case 186: // homepage
			mUserTO.setHomepage(mTextInputEditText.getText().toString());
			break;
		case 188: // place of residence
			mUserTO.setPlaceReside(mTextInputEditText.getText().toString());
			break;
		case 189: // place of birth
			mUserTO.setPlaceBorn(mTextInputEditText.getText().toString());
			break;
		}
	}

	/**
	 * Show Loading Progress
	 */
	private void showProgress() {
		// The null check keeps at most one indicator in the layout; hideProgress clears the field
		// so that the next call adds a fresh one.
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

	/** Hide the Progress **/
	private void hideProgress() {
		// A second call finds the field null and does nothing; onPostExecute depends on this,
		// because its success path stops loading twice.
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}

	/**
	 * The flag is reset before the rerun, so the dialog retry and the timer retry cannot both
	 * restart the task after the same failure.
	 */
	private void tryAgain() {
		if (!mIsUpdateProfileSuccess) {
			mIsUpdateProfileSuccess = true;
			doUpdateProfile();
		}
	}

	/**
	 * The retry button reruns the update; cancel only dismisses the dialog and leaves the user on
	 * the form with the edits intact.
	 */
	private void tryAgain(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						StringUtils
								.getLocalizedString(R.string.Button_Text_Try_Again),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								tryAgain();
							}
						})
				.setNegativeButton(
						StringUtils
								.getLocalizedString(R.string.Button_Cancel_Button_Text),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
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

	private void doUpdateProfile() {
		// The checks run in order: no user or no change gives a toast, and a running task is left
		// alone with a log warning. Only after both checks pass is a new task started.
		if (mUserTO == null || !mIsUpdated) {
			Toast.makeText(
					this,
					StringUtils
							.getLocalizedString(R.string.Update_User_Profile_Error_No_Update_Made_Text),
					Toast.LENGTH_LONG).show();
		} else if (mUpdateUserBasicProfileTask != null
				&& mUpdateUserBasicProfileTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "CheckinActivityTask is running.");
		} else {
			mIsLoading = true;
			// The handle is kept so that the running check above, onSaveInstanceState and
			// onPostExecute can see the task.
			mUpdateUserBasicProfileTask = (new UpdateUserBasicProfileTask())
					.execute();
		}
	}

	private class UpdateUserBasicProfileTask extends
			AsyncTask<Void, Void, UserTO> {
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress indicator is up before
			// the network call starts.
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public UserTO doInBackground(Void... params) {
			UserTO result = null;
			try {
				// Blocking server call on a worker thread; if it returns null without throwing,
				// onPostExecute only hides the progress and shows no message.
				result = AccountTOA.updateUserBasicProfile(mUserTO);
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "CheckinActivityTask get TOAException: "
						+ ex.getMessage(), ex);

				// The exception is kept in a field because doInBackground cannot touch the UI.
				// cancel(true) makes AsyncTask deliver onCancelled instead of onPostExecute, and
				// onCancelled passes null on, so both failure routes end in onPostExecute.
				mException = ex;
				this.cancel(true);
				result = null;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			onPostExecute(null);
		}

		@Override
		public void onPostExecute(UserTO result) {
			// Reset to true so that only a failure carrying an exception marks the update as
			// failed for tryAgain.
			mIsUpdateProfileSuccess = true;
			if (result != null) {
				mRetryNo = 0;
				mUserTO = result;
				mUpdateUserBasicProfileTask = null;
				onStopLoading();

				// returnResult finishes the activity, and the onStopLoading call below then finds
				// no indicator and does nothing.
				returnResult();
			} else {
				mUpdateUserBasicProfileTask = null;
				if (mException != null) {
					mIsUpdateProfileSuccess = false;
					// handleException reads mException and clears it only at its end.
					handleException();
				}
			}

			// Both paths end here, so the progress indicator is removed whether the task finished
			// or was cancelled.
			onStopLoading();
			mUpdateUserBasicProfileTask = null;
		}
	}

	private void handleException() {
		if (mException != null) {
			// Codes other than 4, 400 and 401 match no case and give no message beyond the log
			// written in doInBackground.
			int exceptionCode = mException.getExceptionCode();
			mException.getAPIErrorCode();

			switch (exceptionCode) {
			case 4: // I/O error
				mIsInfoRetrieved = false;
				mRetryNo++;

				// If < 0,let wait to retry immediately, otherwise show error
				// with retry
				long WAIT_IN_MILI = 500;

				// If the count is not positive, tryAgain is scheduled on a Timer thread after 500
				// ms and posted back with runOnUiThread, because tryAgain starts an AsyncTask and
				// touches views. Otherwise a dialog offers the retry.
				if (mRetryNo <= 0) {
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
						}, WAIT_IN_MILI);

						mIsInfoRetrieved = true;
					} catch (IllegalArgumentException ex) {

					} catch (IllegalStateException ex) {

					}
				} else {
					// While the activity is paused the failure is dropped without a dialog;
					// onPostExecute still hides the progress afterwards.
					if (!mIsPaused) {
						onStopLoading();

						tryAgain(
								StringUtils
										.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
								StringUtils
										.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}

				break;
			case 400: // bad request
				Toast.makeText(
						this,
						StringUtils
								.getLocalizedString(R.string.Update_User_Profile_Error_Fail_to_Update_Text),
						Toast.LENGTH_LONG).show();
				break;
			case 401: // unauthorized
				// The session is cleared first, then the login screen opens with this intent; this
				// screen finishes without setting a result, so the caller sees RESULT_CANCELED.
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				this.finish();
				break;
			}

			// Cleared so that a later null result without a new exception is not handled as this
			// failure again.
			mException = null;
		}
	}
}

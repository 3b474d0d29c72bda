/*
 * Shows the signed-in user's avatar, full name and seven profile property rows. They start from a
 * UserTO passed in the launching intent and are then refreshed by a web-service call run in a
 * background task. onCreate checks login, reads the intent, builds the views, fills them from the
 * intent's UserTO, wires the click handlers and then starts the fetch. Tapping the avatar button,
 * the full-name button or a property row opens an editor activity for a result; onActivityResult
 * takes the returned UserTO, saves it as a preference and redraws. The task hands its result or
 * TOAException back through shared fields, and handleException turns an exception into a retry
 * dialog, a toast or a return to login.
 */
package com.draveno.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.datasource.PropertyArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.PropertyTO;
import com.draveno.to.RewardTO;
import com.draveno.to.UserTO;
import com.draveno.toa.AccountTOA;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DateUtils;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Description: This Activity has following features:
 * 1. Show user avatar, user full name
 * 2. Retrieve user basic profile by WebSvc
 * 3. Show updated user avatar
 * 4. Show updated user basic profile
 */
public class UpdateUserProfileActivity extends Activity {
	/**
	 * Tag for the warning in doGetUserBasicProfile and the error log in the background task.
	 */
	private static final String TAG = "com.foobar.activity.UpdateUserProfileActivity";

	// Sis
	private static final String SIS_RUNNING_KEY = "running";

	// Request Code
	private static final int REQUEST_CODE_UPDATE_USER_BASIC_PROFILE = 1;
	/**
	 * onActivityResult matches these request codes to decide whether the name and property rows or
	 * only the avatar must be redrawn.
	 */
	private static final int REQUEST_CODE_UPDATE_USER_AVATAR = 2;

	// Intent
	private static final String INTENT_EXTRA_USER_TO = "UserTO";
	private static final String INTENT_ACTION = "com.foobar.action.account.UpdateUserProfile";

	// Business Object
	private UserTO mUserTO;
	/**
	 * The uid of the user being shown. It is taken from the intent's UserTO, then replaced by the
	 * uid of the fetched profile.
	 */
	private int mUid;
	/**
	 * The uid of the last successful fetch; -1 means nothing has been fetched yet.
	 * doGetUserBasicProfile returns early when this equals mUid. For example, with intent uid 42
	 * the first fetch runs (42 != -1) and sets this to 42, so later retries do nothing.
	 */
	private int mUidOld = -1;

	// Data
	private boolean mIsLoading = false;
	/**
	 * Written by doInBackground on the worker thread and read in onPostExecute on the UI thread;
	 * handleException clears it after use.
	 */
	private TOAException mException = null;
	private PropertyArrayAdapter mUserPropertyArrayAdapter;
	/**
	 * Guards tryAgain() so each failure leads to at most one refetch. tryAgain sets it true before
	 * fetching, and onPostExecute sets it false again when an exception is pending.
	 */
	private boolean mIsUserProfileRetrieved;
	private boolean mIsInfoRetrieved;
	/**
	 * Counts network IO failures in a row; a successful fetch resets it to 0.
	 */
	private int mRetryNo = 0;
	/**
	 * Kept current by onPause and onResume so handleException does not show the retry dialog while
	 * the activity is paused.
	 */
	private boolean mIsPaused = false;

	// Data Async Task
	private AsyncTask<Integer, Void, UserTO> mGetUserBasicProfileTask;

	// View
	private RelativeLayout mRootLayout;
	private ProgressIndicatorView mProgressIndicatorView;
	private TextView mTitleTextView;
	private Button mCancelButton;
	private ImageView mUserAvatarImageView;
	private TextView mFullNameTextView;
	private ImageButton mUpdateAvatarImageButton;
	private ImageButton mUpdateFullnameImageButton;
	private FullHeightListView mUserPropertyListView;

	// Getter and Helper
	public static void show(Context context, UserTO userTO) {
		// The UserTO travels as a parcelable extra under the same key that parseIntent and
		// onActivityResult read.
		Intent intent = new Intent(context, UpdateUserProfileActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_TO, userTO);
		context.startActivity(intent);
	}

	/**
	 * With no extras the activity finishes. With extras but no UserTO, mUserTO stays null and mUid
	 * stays 0, so the rows show empty values. finish() only schedules the close, so onCreate still
	 * goes on to build the views.
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mUserTO = bundle.getParcelable(INTENT_EXTRA_USER_TO);
			if (mUserTO != null) {
				mUid = mUserTO.getUid();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On any result other than RESULT_OK nothing changes. Both cases read the updated UserTO
		// from the result extras under the launch key before redrawing.
		switch (requestCode) {
			case REQUEST_CODE_UPDATE_USER_BASIC_PROFILE:
				if (resultCode == Activity.RESULT_OK) {
					mUserTO = data.getExtras().getParcelable(INTENT_EXTRA_USER_TO);
					if (mUserTO != null) {
						UserTO.setUserToPreference(mUserTO);
					}
					updateUserProfile();
				}
				break;
			case REQUEST_CODE_UPDATE_USER_AVATAR:
				if (resultCode == Activity.RESULT_OK) {
					mUserTO = data.getExtras().getParcelable(INTENT_EXTRA_USER_TO);
					if (mUserTO != null) {
						UserTO.setUserToPreference(mUserTO);
					}
					updateUserAvatar();
				}
				break;
			default:
				break;
		}
	}

	// Activity Override Method
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The login check runs before anything else. This activity's own intent is handed to
		// UserLoginActivity.show, and the early return skips setContentView, so no views are
		// touched.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		// Prepare
		Intent intent = getIntent();
		parseIntent(intent);

		// Show View
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The requestWindowFeature call just above has to run before this, because Android rejects
		// window features once content is set.
		setContentView(R.layout.account_update_user_profile_and_avatar);

		// Prepare
		prepareView();
		// The order matters: the views are looked up first, then the adapter is created, then it
		// is attached and filled from the intent's UserTO. The cached profile is shown while the
		// online fetch below is still running.
		prepareData();
		populateView();
		prepareAction();

		// Get Online Info
		doGetUserBasicProfile();
	}

	private void prepareView() {
		mRootLayout = (RelativeLayout) findViewById(R.id.Update_User_Profile_Root_RelativeLayout);
		mCancelButton = (Button) findViewById(R.id.Update_User_Profile_Left_Button);
		mTitleTextView = (TextView) findViewById(R.id.Update_User_Profile_Title_TextView);
		mUserAvatarImageView = (ImageView) findViewById(R.id.Update_User_Profile_User_Avatar_ImageView);
		mUpdateAvatarImageButton = (ImageButton) findViewById(R.id.Update_User_Basic_Profile_Birthday_Button);
		mFullNameTextView = (TextView) findViewById(R.id.Update_User_Profile_Full_Name_TextView);
		mUpdateFullnameImageButton = (ImageButton) findViewById(R.id.Update_User_Basic_Profile_Update_Fullname_Button);
		mUserPropertyListView = (FullHeightListView) findViewById(R.id.Update_User_Profile_User_Property_ListView);
	}

	private void prepareData() {
		mUserPropertyArrayAdapter = new PropertyArrayAdapter(this, R.layout.adapter_group_table_property);
	}

	private void populateView() {
		mUserPropertyListView.setAdapter(mUserPropertyArrayAdapter);
		updateViewContent();
	}

	// Button Action
	private void prepareAction() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		mUpdateAvatarImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateUserAvatarActivity.showForResult(UpdateUserProfileActivity.this, REQUEST_CODE_UPDATE_USER_AVATAR);
			}
		});
		// The full-name button and the property rows all open UpdateUserBasicProfileActivity with
		// the current mUserTO and a number, passed as is; the full-name button passes 182.
		mUpdateFullnameImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Full name
				UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
						REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 182, mUserTO);
			}
		});
		mUserPropertyListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
			@Override
			public void onItemClick(View parent, View view, int position, long id) {
				// Positions follow the order in which updateUserProperty adds rows (0 bio through
				// 6 place reside), so reordering that list means changing this switch to match.
				// Position 5 passes 189 and position 6 passes 188.
				switch (position) {
					case 0:
						// User Profile
						UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
								REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 183, mUserTO);
						break;
					case 1:
						// Sex
						UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
								REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 184, mUserTO);
						break;
					case 2:
						// Birthday
						UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
								REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 185, mUserTO);
						break;
					case 3:
						// Homepage
						UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
								REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 186, mUserTO);
						break;
					case 4:
						// Marray
						UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
								REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 187, mUserTO);
						break;
					case 5:
						// Place Born
						UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
								REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 189,
								mUserTO);
						break;
					case 6:
						// Place Reside
						UpdateUserBasicProfileActivity.showForResult(UpdateUserProfileActivity.this,
								REQUEST_CODE_UPDATE_USER_BASIC_PROFILE, 188,
								mUserTO);
						break;
					default:
						break;
				}
			}
		});
	}

	// Button Action Method
	private void cancel() {
		finish();
	}

	/**
	 * Only a boolean under SIS_RUNNING_KEY is stored, and only while the fetch task is running.
	 * mUserTO is not written to the bundle, so a recreated activity reads it from the intent again
	 * and refetches.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Call super: Save the view hierarchy state.
		super.onSaveInstanceState(outState);
		// Save the running state of the GetUserBasicProfileTask
		if (mGetUserBasicProfileTask != null && mGetUserBasicProfileTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call super: Restore the view hierarchy state.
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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts a running fetch, and AsyncTask then skips onPostExecute, so no
		// view of the destroyed activity is touched.
		if (mGetUserBasicProfileTask != null && mGetUserBasicProfileTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetUserBasicProfileTask.cancel(true);
		}
		super.onDestroy();
	}

	// Activity View Method
	private void updateViewContent() {
		// Used both for the first fill from the intent and after a successful fetch.
		updateUserAvatar();
		updateUserProfile();
	}

	private void updateUserAvatar() {
		if (mUserTO != null) {
			// The default avatar is set first so that the previous image does not linger while
			// ImageLoaderBD loads the URL into the same view.
			mUserAvatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
			ImageLoaderBD.getInstance().setImageWithURL(
					StringUtils.getImageURL(mUserTO.getAvatarURL(), "n"),
					mUserAvatarImageView);
		}
	}

	private void updateUserProfile() {
		if (mUserTO != null) {
			// The name is trimmed before display.
			mFullNameTextView.setText(mUserTO.getFullname().trim());
			updateUserProperty();
		}
	}

	private void updateUserProperty() {
		// Always exactly seven rows in a fixed order. With no UserTO the labels keep empty values,
		// so the row count and the click positions stay the same.
		ArrayList<PropertyTO> propertyList = new ArrayList<PropertyTO>();
		if (mUserTO != null) {
			// Personal Info
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_User_Profile), mUserTO.getBio()));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Sex), WAOUtils.getLocalizedSexType(mUserTO.getSex())));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Birthday), DateUtils.getFormatedBirthDay(mUserTO.getBirthday())));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Homepage), mUserTO.getHomepage()));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Marry), WAOUtils.getLocalizedMarryType(mUserTO.getMarray())));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Place_Born), mUserTO.getPlaceBorn()));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Place_Reside), mUserTO.getPlaceReside()));
		} else {
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_User_Profile), ""));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Sex), ""));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Birthday), ""));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Homepage), ""));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Marry), ""));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Place_Born), ""));
			propertyList.add(new PropertyTO(StringUtils.getLocalizedString(R.string.User_Property_Place_Reside), ""));
		}
		// The adapter gets the new list, then the FullHeightListView is refreshed on its own.
		mUserPropertyArrayAdapter.refresh(propertyList, 0);
		mUserPropertyListView.refresh(0);
	}

	/**
	 * The reward overlay is added to mRootLayout only when WidgetUtils.getReward returns a
	 * RewardTO.
	 */
	public void onRewardReceived(HashMap<String, Object> resultValueMap) {
		RewardTO totalRewardTO = WidgetUtils.getReward(resultValueMap);
		if (totalRewardTO != null) {
			// Show Reward
			WidgetUtils.showReward(this, mRootLayout, totalRewardTO.getRewardCredit(), totalRewardTO.getRewardActivity());
		}
	}

	public void showReward(int credit, int activity) {
	}

	private void showProgress() {
		// Creates an indicator only when none is shown, so repeated calls add one view at most. It
		// is centered in the root layout.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, lp);
		}
		return;
	}

	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			// Nulling the field lets the next showProgress build a fresh indicator.
			mProgressIndicatorView = null;
		}
	}

	private void handleException() {
		if (mException != null) {
			// Code 4 is handled as a network IO error, 400 as a failed profile retrieval (toast
			// only), and 401 as an authentication error that logs out and opens login.
			int ec = mException.getExceptionCode();
			mException.getAPIErrorCode();
			switch (ec) {
				case 4:
					// Network connection IO error
					mIsInfoRetrieved = false;
					// The failure count rises before the check below.
					mRetryNo++;
					try {
						if (mRetryNo <= 0) {
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								public void run() {
									runOnUiThread(new Runnable() {
										public void run() {
											tryAgain();
										}
									});
								}
							}, 500L);
							mIsInfoRetrieved = true;
						} else {
							if (!mIsPaused) {
								onStopLoading();
								tryAgain(
										StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
										StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
							}
						}
					} catch (IllegalArgumentException ie) {
					} catch (IllegalStateException ie) {
					}
					break;
				case 400:
					Toast.makeText(this,
							StringUtils.getLocalizedString(R.string.Update_User_Profile_Error_Fail_to_Retrieve_Profile_Text),
							Toast.LENGTH_LONG).show();
					break;
				case 401:
					// User authentication error
					LoginAuth.logoutAndCleanup();
					UserLoginActivity.show(this, getIntent());
					finish();
					break;
				default:
					break;
			}
			// Cleared so the same exception is not handled again by a later completion.
			mException = null;
		}
	}

	private void tryAgain() {
		// Each failure re-arms this flag once, so repeated taps or timer runs start at most one
		// new fetch.
		if (!mIsUserProfileRetrieved) {
			mIsUserProfileRetrieved = true;
			doGetUserBasicProfile();
		}
	}

	/**
	 * Cancel only dismisses the dialog; the screen keeps whatever data it already shows.
	 */
	private void tryAgain(String title, String message) {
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
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.cancel();
							}
						}).show();
	}

	private void onRetrieveBegin() {
		// mIsLoading is set and cleared in step with the progress indicator.
		mIsLoading = true;
		showProgress();
	}

	private void onStopLoading() {
		mIsLoading = false;
		hideProgress();
	}

	// AsyncTask
	public void doGetUserBasicProfile() {
		if (mUid == mUidOld) {
			return;
		}
		// Only one fetch runs at a time; a second call while the task is running just logs a
		// warning.
		if (mGetUserBasicProfileTask != null && mGetUserBasicProfileTask.getStatus() == AsyncTask.Status.RUNNING) {

			Log.w(TAG, "Already retrieving older user public stream.");
			return;
		}

		mGetUserBasicProfileTask = new GetUserBasicProfileTask().execute(new Integer[] { mUid });
	}

	// AsyncTask, Get Online User Profile Info using web service
	private class GetUserBasicProfileTask extends AsyncTask<Integer, Void, UserTO> {
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... unused) {
		}

		@Override
		public UserTO doInBackground(Integer... params) {
			int uid = params[0].intValue();
			UserTO userTO = null;
			try {
				// This runs on the worker thread. A TOAException is kept in mException so that
				// onPostExecute, on the UI thread, can hand it to handleException.
				userTO = AccountTOA.getUserBasicProfile();
				if (!isCancelled()) {

				}
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				userTO = null;
			}
			return userTO;
		}

		@Override
		public void onPostExecute(UserTO userTO) {
			// On success the retry count resets, the fetched UserTO replaces mUserTO, mUid and
			// mUidOld take its uid, and the views redraw. On failure with a stored exception the
			// retry flag is cleared before handleException. For example, code 4 while resumed
			// shows the dialog, and Try Again refetches because mUidOld is still -1.
			mIsUserProfileRetrieved = true;
			if (userTO != null) {
				mRetryNo = 0;
				mUserTO = userTO;
				mUid = mUserTO.getUid();
				mUidOld = mUserTO.getUid();

				updateViewContent();
				mGetUserBasicProfileTask = null;
				onStopLoading();
			} else {
				mGetUserBasicProfileTask = null;
				if (mException != null) {
					mIsUserProfileRetrieved = false;
					handleException();
				}
			}
			// The progress indicator is hidden and the task reference cleared on every path,
			// failures included.
			onStopLoading();
			mGetUserBasicProfileTask = null;
		}
	};
}

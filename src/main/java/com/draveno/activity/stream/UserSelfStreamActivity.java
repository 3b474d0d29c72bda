/*
 * Shows a user's activity stream as a paged list, sending the user to the login screen first if no
 * one is logged in. The static show overloads put the target user into Intent extras, and
 * parseIntent copies them into fields when the activity is created. onCreate then builds the list,
 * a "load more" footer and the listeners, and starts a fetch of the latest items through
 * restartLoad. Two AsyncTasks fetch newer items after mAfterTime and older items before
 * mBeforeTime. Each passes its result to the adapter with mode 1 or 2, or leaves a TOAException in
 * mException for handleException. handleException may retry through a Timer.
 */
package com.draveno.activity.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.status.UserStatusResponseStreamActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.UserTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStreamTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * List the latest and older stream of self or someone else.
 */
public class UserSelfStreamActivity extends Activity {

	private static final String TAG = "com.foobar.activity.UserSelfStreamActivity";

	private static final String INTENT_ACTION = "com.foobar.action.stream.UserSelfStream";
	/**
	 * Extra keys shared by the show overloads and parseIntent; each value must be read with the
	 * getter matching the type it was put with, or the read falls back to the default.
	 */
	private static final String INTENT_EXTRA_USER_ID = "uid";
	private static final String INTENT_EXTRA_USER_NAME = "UserName";
	private static final String INTENT_EXTRA_USER_TYPE_ID = "UserTypeId";
	private static final String INTENT_EXTRA_STREAM_TYPE_ID = "StreamTypeId";
	private static final String INTENT_EXTRA_USER_TO = "UserTO";

	/**
	 * 5 * 60 * 1000 = 300000 ms; onCreate compares the time since the last stored refresh against
	 * this.
	 */
	private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000L; // threshold for refresh 5 minutes.

	/**
	 * Set to true by onSaveInstanceState when either fetch task is running at save time.
	 */
	private static final String SIS_RUNNING_KEY = "running";

	/**
	 * Filled by parseIntent; each stays at 0 or null when its extra is absent, and all four are
	 * passed to both fetch calls.
	 */
	private int mUid = 0;
	private String mUserName = null;
	private byte mUserTypeId = 0x0;
	private byte mStreamTypeId = 0x0;

	private RelativeLayout mRootLayout;
	private StreamListView mStreamListView;
	private TextView mLoadMoreTextView;
	/**
	 * Guards addFooter against attaching the footer twice; removeFooter clears it.
	 */
	private boolean mIsListViewFooterAdded = false;
	private StreamArrayAdatper mStreamArrayAdatper;
	private UserTO mUserTO;

	private boolean mShouldRetrieveStream = true;
	/**
	 * Passed unchanged to both fetch calls.
	 */
	private int mPageNo;
	/**
	 * Requested page size; half of it (10) is the cutoff both tasks use to decide whether more
	 * pages are likely.
	 */
	private int mPageSize = 20;

	private boolean mIsLoading = false;
	private boolean mIsLastStream = false;
	private ProgressIndicatorView mProgressIndicatorView;

	// current task and current request type. 1 for get latest status, 2 for get
	// older status.
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestStreamTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderStreamTask;

	private int mRequestTypeId = 1;

	/**
	 * Written by doInBackground on the worker thread, read and cleared by handleException on the
	 * UI thread after onPostExecute.
	 */
	private TOAException mException = null;
	private boolean mIsInfoRetrieved;
	/**
	 * Counts consecutive error-code-4 failures; each successful page resets it to 0, and while it
	 * is nonzero onRetrieveBegin skips showing the progress view.
	 */
	private int mRetryNo = 0;
	/**
	 * Lets handleException suppress the final error dialog while the activity is paused.
	 */
	private boolean mIsPaused = false;

	/**
	 * Fetch cursors: mAfterTime is the createdAt of the first item of the last latest-page,
	 * mBeforeTime the createdAt of the list's last item when "load more" is tapped.
	 */
	private long mAfterTime;
	private long mBeforeTime;

	/**
	 * Each overload starts this activity with a different set of extras; parseIntent treats any
	 * missing one as its default.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, UserSelfStreamActivity.class);
		context.startActivity(intent);
	}

	public static void show(Context context, int uid) {
		Intent intent = new Intent(context, UserSelfStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		context.startActivity(intent);
	}

	public static void show(Context context, String userName, int userTypeId) {
		Intent intent = new Intent(context, UserSelfStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_NAME, userName);
		// stored as a byte because parseIntent reads it with getByte
		intent.putExtra(INTENT_EXTRA_USER_TYPE_ID, (byte) userTypeId);
		context.startActivity(intent);
	}

	/**
	 * parseIntent only adopts a stream type greater than 0, so 0 or a negative byte leaves
	 * mStreamTypeId at 0.
	 */
	public static void show(Context context, int uid, byte statusTypeId) {
		Intent intent = new Intent(context, UserSelfStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, statusTypeId);
		context.startActivity(intent);
	}

	/**
	 * The UserTO is read back with getParcelable; its uid is used only when the uid extra is 0.
	 */
	public static void show(Context context, int uid, UserTO userTO) {
		Intent intent = new Intent(context, UserSelfStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		intent.putExtra(INTENT_EXTRA_USER_TO, userTO);
		context.startActivity(intent);
	}

	/**
	 * Parse the intent arguments and assign them to local variable.
	 * 
	 * @param intent
	 *            to parse.
	 */
	private void parseIntent(Intent intent) {

		// Without extras every field keeps its default, so the fetch runs with uid 0 and no name.
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
			mUserName = bundle.getString(INTENT_EXTRA_USER_NAME);
			mUserTypeId = bundle.getByte(INTENT_EXTRA_USER_TYPE_ID);

			// A byte is signed, so an int above 127 cast to byte is negative and fails the check
			// below; for example (byte) 200 is -56.
			byte statusTypeId = bundle.getByte(INTENT_EXTRA_STREAM_TYPE_ID);
			if (statusTypeId > 0) {
				mStreamTypeId = statusTypeId;
			}

			mUserTO = bundle.getParcelable(INTENT_EXTRA_USER_TO);

			// An explicit uid extra takes precedence over the one inside UserTO.
			if (mUserTO != null && mUid == 0) {
				mUid = mUserTO.getUid();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The original intent is handed to the login screen, and this activity finishes before any
		// view or task is created.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		Intent intent = getIntent();
		parseIntent(intent);

		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_stream_user_self);

		// Order matters: views must exist before the adapter is attached, and the footer is added
		// in populateView before setAdapter.
		prepareView();
		prepareData();
		populateView();
		prepareAction();

		// This key is written by GetLatestStreamTask on each non-empty result; the default 0 makes
		// a first launch always exceed the threshold.
		long lastRefreshTime = PreferenceFAO.getLong(
				"User_Self_Stream_Last_refresh_Time", 0L);
		long nowTime = DateUtils.getCurrentTimeMills();

		// For example, 6 minutes after the last refresh gives 360000 ms, which is over 300000, so
		// a fetch is forced.
		if (nowTime - lastRefreshTime > REFRESH_THRESHOLD_STREAM) {
			mShouldRetrieveStream = true;
		}

		if (mShouldRetrieveStream) {
			restartLoad();
		}
	}

	/**
	 * Prepare variable for use and prepare view for populating.
	 */
	private void prepareView() {

		mRootLayout = (RelativeLayout) findViewById(R.id.List_User_Self_Stream_Root_RelativeLayout);
		mStreamListView = (StreamListView) findViewById(R.id.List_User_Self_Stream_Stream_ListView);

		// Created in code rather than from the layout; it is attached as the list footer, hidden,
		// in addFooter.
		mLoadMoreTextView = new TextView(this);
		mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoadMoreTextView
				.setText(StringUtils
						.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
	}

	/**
	 * Prepare data for views.
	 */
	private void prepareData() {
		mStreamArrayAdatper = new StreamArrayAdatper(
				this,
				R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status,
				R.layout.adapter_stream_checkin_activity);
	}

	/**
	 * Populate the view with data. Prepare widgets that view need.
	 */
	private void populateView() {

		addFooter();
		mStreamListView.setAdapter(mStreamArrayAdatper);
	}

	/**
	 * Prepare action.
	 */
	private void prepareAction() {

		mStreamListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Opens the responses screen for the tapped item; a null item does
						// nothing.
						StreamCTO streamCTO = (StreamCTO) mStreamArrayAdatper
								.getItem(position);
						if (streamCTO != null) {
							UserStatusResponseStreamActivity.show(
									UserSelfStreamActivity.this,
									streamCTO);
						}
					}
				});

		mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Nothing to page from when the list is empty, so no request is made.
				if (mStreamArrayAdatper == null
						|| mStreamArrayAdatper.getCount() <= 0) {
					return;
				}

				// The last adapter item supplies the before-time cursor; a non-positive createdAt
				// stops the request.
				StreamCTO lastStreamCTO = (StreamCTO) mStreamArrayAdatper
						.getItem(mStreamArrayAdatper.getCount() - 1);
				long beforeTime = lastStreamCTO.getCreatedAt();
				if (beforeTime > 0) {
					mBeforeTime = beforeTime;
					doGetOlderStream();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Either running task sets the same flag, so the saved state records only that some fetch
		// was in progress.
		if (mGetLatestStreamTask != null
				&& mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}

		if (mGetOlderStreamTask != null
				&& mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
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
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// cancel(true) may interrupt the worker; a cancelled task does not get onPostExecute, so
		// its result never reaches the adapter.
		if (mGetLatestStreamTask != null
				&& mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestStreamTask.cancel(true);
		}

		if (mGetOlderStreamTask != null
				&& mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderStreamTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * Update progress view with indicator text. Indicate what act the activity
	 * doing.
	 * 
	 * @param msg
	 *            to update.
	 */
	private void updateProgress(String msg) {
	}

	private void showProgress() {

		// Created once and reused; repeated calls while it is showing do nothing.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}

	/**
	 * Dismiss progress indicator view. Remove the view.
	 */
	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			// Cleared so the next showProgress builds and adds a fresh indicator.
			mProgressIndicatorView = null;
		}
	}

	/**
	 * Refresh the list with a list of item.
	 * 
	 * @param result
	 *            to refresh.
	 */
	private void refresh(ArrayList<StreamCTO> result, int mode) {

		// Mode 1 is passed for latest results and 2 for older results; the adapter decides how
		// each is merged.
		mStreamArrayAdatper.refresh(result, mode);
	}

	/**
	 * Go to the top of the current list.
	 */
	private void goTop() {

		mStreamListView.setSelection(0);
	}

	/**
	 * Add a footer view to list view.
	 */
	private void addFooter() {

		if (!mIsListViewFooterAdded) {
			mStreamListView.addFooterView(mLoadMoreTextView);
			// Attached hidden; a task shows it only after a page with at least half of mPageSize
			// items.
			mLoadMoreTextView.setVisibility(View.GONE);
			mIsListViewFooterAdded = true;
		}
	}

	/**
	 * Remove the footer view from list view.
	 */
	private void removeFooter() {

		mStreamListView.removeFooterView(mLoadMoreTextView);
		// Clearing the flag lets addFooter attach the footer again.
		mIsListViewFooterAdded = false;
	}

	/**
	 * Show the footer to user.
	 */
	private void showFooter() {
		mLoadMoreTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the footer to avoid click by user.
	 */
	private void hideFooter() {
		mLoadMoreTextView.setVisibility(View.GONE);
	}

	/**
	 * Update the footer view with text message.
	 * 
	 * @param text
	 *            to display.
	 */
	private void updateFooter(String text) {
		mLoadMoreTextView.setText(text);
	}

	/**
	 * Returns whether the list is empty.
	 */
	private boolean isEmpty() {
		// A missing adapter counts as empty, so callers need no null check.
		return (mStreamArrayAdatper == null) ? true : mStreamArrayAdatper
				.isEmpty();
	}

	/**
	 * Get the current count of list.
	 */
	private int count() {
		return (mStreamArrayAdatper == null) ? 0 : mStreamArrayAdatper
				.getCount();
	}

	/**
	 * Handle the exception. It set in the event of something preventing from
	 * processing to go on.
	 */
	private void handleException() {
		// Runs on the UI thread from a task's onPostExecute, after the task reference has been
		// cleared.
		if (mException != null) {
			int errorCode = mException.getExceptionCode();
			switch (errorCode) {
			// Error code 4 is retried at most twice, one second apart, from a Timer. The
			// request type recorded when the last task started picks which fetch to repeat.
			case 4:
				mIsInfoRetrieved = false;
				mRetryNo++;
				// With mRetryNo 1 or 2 a retry is scheduled; on the third consecutive failure the
				// loading state is dropped and an error dialog is shown.
				if (mRetryNo <= 2) {
					long delay = (1L * 1000L);
					// The TimerTask runs on the Timer's own thread, so the fetch is posted back to
					// the UI thread, where the tasks are started and views touched.
					Timer timer = new Timer();
					try {
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										switch (mRequestTypeId) {
										case 1:
											doGetLatestStream();
											break;
										case 2:
											doGetOlderStream();
											break;
										default:
											break;
										}
									}
								});
							}
						}, delay);
						// Set only when scheduling did not throw; the catch blocks below leave it
						// false and schedule no retry.
						mIsInfoRetrieved = true;
					} catch (IllegalArgumentException e) {
						break;
					} catch (IllegalStateException e) {
						break;
					}
				} else {
					// While paused no dialog is shown; the caller's onPostExecute still calls
					// onStopLoading afterwards.
					if (!mIsPaused) {
						onStopLoading();
						WidgetUtils
								.showDialog(
										this,
										null,
										StringUtils
												.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}
				break;
			// Code 401 logs out, forwards the original intent to the login screen and finishes.
			case 401:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;
			default: // Unknown exception. Ignore.
				break;
			}
			// Cleared so the same exception is not handled again by a later task.
			mException = null;
		}
	}

	/**
	 * Restart loading latest status.
	 */
	private void restartLoad() {

		// Resets the after-time cursor and empties the adapter before fetching the latest page.
		mAfterTime = 0L;

		if (!isEmpty()) {
			mStreamArrayAdatper.cleanup();
		}

		doGetLatestStream();
	}

	/**
	 * Called when starting to retrieve data from Internet.
	 */
	private void onRetrieveBegin() {

		mIsLoading = true;
		// Only the first attempt shows the indicator; a retry runs without it.
		if (mRetryNo == 0) {
			showProgress();
		}
	}

	/**
	 * Called when stop loading content. This can be all loading part of
	 * content, including header, footer and list.
	 */
	private void onStopLoading() {
		mIsLoading = false;
		hideProgress();
	}

	/**
	 * Do get latest stream task.
	 */
	private void doGetLatestStream() {

		// Only one latest-stream task at a time; a second call while one is running only logs a
		// warning.
		if (mGetLatestStreamTask != null
				&& mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest self stream.");
		} else {
			mIsLoading = true;
			// Recorded so a code-4 retry in handleException repeats this kind of fetch.
			mRequestTypeId = 1;
			mGetLatestStreamTask = new GetLatestStreamTask()
					.execute(mAfterTime);
		}
	}

	/**
	 * Do get older stream task.
	 */
	private void doGetOlderStream() {

		Log.i(TAG, "Attempting retrieve older stream.");

		if (mGetOlderStreamTask != null
				&& mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving older user self stream.");
		} else {
			mIsLoading = true;
			mRequestTypeId = 2;
			mGetOlderStreamTask = new GetOlderStreamTask()
					.execute(mBeforeTime);
		}
	}

	private class GetLatestStreamTask extends
			AsyncTask<Long, Void, ArrayList<StreamCTO>> {

		public GetLatestStreamTask() {

			super();
		}

		@Override
		public void onPreExecute() {

			onRetrieveBegin();
		}

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {

			// The cursor is passed as a parameter, so changes to mAfterTime after execute do not
			// affect this request.
			long afterTime = params[0];

			ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();

			try {
				streamList = UserStreamTOA.getLatestUserSelfStreamTimeList(mUid,
						mUserName, mUserTypeId, mStreamTypeId, mPageNo,
						mPageSize, afterTime);
				// A cancelled task still returns, but its result is not delivered to
				// onPostExecute.
				if (isCancelled()) {
					return streamList;
				}
			} catch (TOAException ex) {
				Log.e(TAG, "GetLatestStreamTask get TOAException: "
						+ ex.getMessage(), ex);
				mException = ex;
				// The exception is kept in mException for onPostExecute to handle.
				streamList = null;
			}

			return streamList;
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamList) {

			if (streamList != null && !streamList.isEmpty()) {

				// Only a non-empty result counts as a refresh for the five-minute threshold in
				// onCreate.
				PreferenceFAO.putLong(
						"User_Self_Stream_Last_refresh_Time",
						DateUtils.getCurrentTimeMills());

				refresh(streamList, 1);
				goTop();
				// The first item of the page becomes the new after-time cursor.
				mAfterTime = streamList.get(0).getCreatedAt();

				// With a page size of 20 the cutoff is 10: a page of 7 removes the footer, a page
				// of 12 shows it.
				if (streamList.size() < mPageSize / 2) {
					removeFooter();
				} else {
					showFooter();
				}

				mGetLatestStreamTask = null;
				mRetryNo = 0;
				onStopLoading();

			} else if (streamList == null) {
				mGetLatestStreamTask = null;
				handleException();
			}

			// Runs on every path, including after a retry was scheduled; calling onStopLoading
			// twice does no harm because hideProgress checks for null.
			onStopLoading();
			mGetLatestStreamTask = null;
		}
	}

	private class GetOlderStreamTask extends
			AsyncTask<Long, Void, ArrayList<StreamCTO>> {

		public GetOlderStreamTask() {

			super();
		}

		@Override
		public void onPreExecute() {

			onRetrieveBegin();
		}

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {

			long beforeTime = params[0];

			ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();

			try {
				streamList = UserStreamTOA.getOlderUserSelfStreamTimeList(mUid,
						mUserName, mUserTypeId, mStreamTypeId, mPageNo,
						mPageSize, beforeTime);
				if (isCancelled()) {
					return streamList;
				}
			} catch (TOAException ex) {
				Log.e(TAG, "GetOlderStreamTask get TOAException: "
						+ ex.getMessage(), ex);
				mException = ex;
				streamList = null;
			}

			return streamList;
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamList) {

			if (streamList != null && !streamList.isEmpty()) {
				// Older results go to the adapter with mode 2, and the list is not scrolled.
				refresh(streamList, 2);

				if (streamList.size() < mPageSize / 2) {
					removeFooter();
				} else {
					showFooter();
				}

				mGetOlderStreamTask = null;
				mRetryNo = 0;
				onStopLoading();
			} else {
				mGetOlderStreamTask = null;

				// An empty result, or null without a stored exception, is taken as the end of the
				// stream, and the footer is removed so "load more" cannot be tapped again.
				if (mException != null) {
					handleException();
				} else {
					removeFooter();
				}
			}

			onStopLoading();
			mGetOlderStreamTask = null;
		}
	}
}

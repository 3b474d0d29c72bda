/*
 * Shows a signed-in user's favorited statuses as a list, loading pages through UserStatusTOA on
 * two AsyncTasks: one fetches items newer than mAfterTime, the other fetches items older than
 * mBeforeTime. Both feed FavoriteStatusArrayAdapter inside a StreamListView with a tappable "load
 * more" footer. onCreate checks login, reads intent extras, builds views and adapter in a fixed
 * order, then starts a fresh load. The background threads store a failure in mException, and the
 * UI thread handles it after the task ends. mRequestTypeId records which kind of request was last
 * started, so a delayed retry reissues the same kind.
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
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.datasource.FavoriteStatusArrayAdapter;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.UserTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStatusTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class UserFavoriteStreamActivity extends Activity {

	private static final String TAG = "com.foobar.activity.UserFavoriteStream";

	private static final String INTENT_ACTION = "com.foobar.action.stream.UserFavoriteStream";

	/**
	 * Extra keys written by the show() helpers and read back in parseIntent.
	 */
	private static final String INTENT_EXTRA_USER_ID = "uid";

	private static final String INTENT_EXTRA_USER_TO = "UserTO";

	private static final String INTENT_EXTRA_STREAM_TYPE_ID = "StreamTypeId";

	private static final String SIS_RUNNING_KEY = "running";

	/**
	 * Without extras, mUid and mStreamTypeId keep their default of 0.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, UserFavoriteStreamActivity.class);
		context.startActivity(intent);
	}

	public static void show(Context context, int uid) {
		Intent intent = new Intent(context, UserFavoriteStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		context.startActivity(intent);
	}
	
	/**
	 * parseIntent applies streamTypeId only when it is positive, so 0 or a negative byte keeps the
	 * default 0.
	 */
	public static void show(Context context, int uid, byte streamTypeId) {
		Intent intent = new Intent(context, UserFavoriteStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, streamTypeId);
		context.startActivity(intent);
	}

	public static void show(Context context, int uid, UserTO userTO) {
		Intent intent = new Intent(context, UserFavoriteStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		intent.putExtra(INTENT_EXTRA_USER_TO, userTO);
		context.startActivity(intent);
	}

	private int mUid = 0;
	
	private byte mStreamTypeId = 0;
	
	private byte mRankTypeId;

	private UserTO mUserTO;

	private RelativeLayout mRootLayout;

	private StreamListView mStreamListView;

	private TextView mLoadMoreTextView;

	private ProgressIndicatorView mProgressIndicatorView;

	private boolean mIsListViewFooterAdded = false;

	private FavoriteStatusArrayAdapter mStreamArrayAdatper;

	private boolean mShouldRetrieveStream = true;

	/**
	 * Cursor for the "latest" request: the createdAt of the first item of the last successful
	 * latest page; restartLoad resets it to 0 before a fresh load.
	 */
	private long mAfterTime;

	/**
	 * Cursor for the "older" request, taken from the createdAt of the adapter's last item when the
	 * footer is tapped.
	 */
	private long mBeforeTime;

	/**
	 * Page size sent with every request; half of it (10) is the cut-off below which the footer is
	 * removed.
	 */
	private int mPageSize = 20;

	/**
	 * This class never assigns mPageNo or mRankTypeId, so both requests send their default 0.
	 */
	private int mPageNo;

	private boolean mIsLoading = false;

	private boolean mIsInfoRetrieved;

	private boolean mIsLastStream = false;

	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. five minutes since the last successful latest load.
	 */
	private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000;

	/** 1: Get Latest 2: Get Older */
	private int mRequestTypeId = 1;

	/**
	 * Non-null while a task may be running; doGet* checks these to refuse a second concurrent
	 * start, and onDestroy cancels through them.
	 */
	private AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> mGetLatestStreamTask;

	private AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> mGetOlderStreamTask;

	/**
	 * Written on a background thread in doInBackground, then read and cleared on the UI thread in
	 * onPostExecute via handleException.
	 */
	private TOAException mException = null;

	/**
	 * Count of consecutive network-error retries, reset to 0 only by a non-empty result; while it
	 * is non-zero, onRetrieveBegin shows no progress indicator.
	 */
	private int mRetryNo = 0;

	/**
	 * Kept by onPause/onResume so that handleException skips the error dialog while the activity
	 * is not in front.
	 */
	private boolean mIsPaused = false;

	/**
	 * Bundle.getInt and getByte return 0 for a missing key, so absent extras leave mUid at 0 and
	 * fail the streamTypeId > 0 test.
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			this.mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
			byte streamTypeId = bundle.getByte(INTENT_EXTRA_STREAM_TYPE_ID);
			if (streamTypeId > 0)
				this.mStreamTypeId = streamTypeId;
			this.mUserTO = (UserTO) bundle.getParcelable(INTENT_EXTRA_USER_TO);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before anything else: a user who is not logged in is sent to the login screen with
		// this activity's intent, and the activity finishes before any view is built.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			this.finish();
			return;
		}

		Intent intent = this.getIntent();
		this.parseIntent(intent);

		// Android requires requestWindowFeature to come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.list_stream_user_favorite);

		// Order matters: the views must exist before populateView attaches the footer and the
		// adapter, and the adapter must exist before prepareAction's listeners read it.
		this.prepareView();
		this.prepareData();
		this.populateView();
		this.prepareAction();

	    // The stored time is written only when a latest load succeeds; the default 0 makes the
	    // difference exceed the threshold on first use.
	    long lastRefreshTime = PreferenceFAO.getLong("User_Favorite_Stream_Last_refresh_Time", 0);
    	long nowTime = DateUtils.getCurrentTimeMills();
    	
    	if (nowTime - lastRefreshTime > REFRESH_THRESHOLD_STREAM) {
    		this.mShouldRetrieveStream = true;
    	}
    	
		if (this.mShouldRetrieveStream) {
			this.restartLoad();
		}

	}

	private void prepareView() {
		this.mRootLayout = (RelativeLayout) this
				.findViewById(R.id.List_User_Favorite_Stream_Root_RelativeLayout);

		this.mStreamListView = (StreamListView) this
				.findViewById(R.id.List_User_Favorite_Stream_Stream_ListView);
		
		// The footer view is built in code rather than in the layout, and addFooter attaches it
		// hidden.
		this.mLoadMoreTextView = new TextView(this);
		this.mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		this.mLoadMoreTextView.setText(StringUtils
				.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
	}

	private void prepareData() {
		this.mStreamArrayAdatper = new FavoriteStatusArrayAdapter(this,
				R.layout.adapter_stream_user_status,
				R.layout.adapter_stream_photo_status,
				R.layout.adapter_stream_checkin_activity);
	}

	private void populateView() {
		this.addFooter();
		this.mStreamListView.setAdapter(this.mStreamArrayAdatper);
	}

	private void prepareAction() {

		this.mStreamListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						FavoriteStatusCTO statusCTO = (FavoriteStatusCTO) mStreamArrayAdatper
								.getItem(position);
						if (statusCTO != null) {
							showStream(statusCTO.getStreamCTO());
						}
					}
				});

		this.mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The older-page cursor comes from the last item currently in the adapter; a
				// createdAt of 0 or less starts no request.
				if (mStreamArrayAdatper != null
						&& mStreamArrayAdatper.getCount() > 0) {
					FavoriteStatusCTO statusCTO = (FavoriteStatusCTO) mStreamArrayAdatper
							.getItem(mStreamArrayAdatper.getCount() - 1);
					
					long beforeTime = statusCTO.getCreatedAt();
					
					if (beforeTime > 0) {
						mBeforeTime = beforeTime;
						doGetOlderStream();
					}
				}
			}
		});
	}

	/**
	 * Saves a flag when either task is still running at the moment state is saved.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mGetLatestStreamTask != null
				&& this.mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (this.mGetOlderStreamTask != null
				&& this.mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onPause() {
		super.onPause();
		this.mIsPaused = true;
	}

	protected void onResume() {
		super.onResume();
		this.mIsPaused = false;
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the worker thread; under AsyncTask rules a cancelled task
		// gets onCancelled instead of onPostExecute, so no UI update reaches a destroyed activity.
		if (this.mGetLatestStreamTask != null
				&& this.mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.mGetLatestStreamTask.cancel(true);
		}
		if (this.mGetOlderStreamTask != null
				&& this.mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.mGetOlderStreamTask.cancel(true);
		}
		super.onDestroy();
	}

	private void showStream(StreamCTO streamCTO) {
		ActivityUtils.showStream(this, streamCTO);
	}

	private void updateProgress(String info) {
	}

	/**
	 * The null check keeps at most one indicator in the layout; hideProgress sets the field back
	 * to null, so the next call creates a new one.
	 */
	private void showProgress() {
		if (this.mProgressIndicatorView == null) {
			this.mProgressIndicatorView = new ProgressIndicatorView(this);
			this.mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.mRootLayout.addView(this.mProgressIndicatorView, layoutParams);
		}
	}

	private void hideProgress() {
		if (this.mProgressIndicatorView != null) {
			this.mProgressIndicatorView.fadeOut();
			this.mRootLayout.removeView(this.mProgressIndicatorView);
			this.mProgressIndicatorView = null;
		}
	}

	/**
	 * callerTypeId is 1 for a latest page and 2 for an older page, and is passed unchanged to the
	 * adapter.
	 */
	private void refresh(ArrayList<FavoriteStatusCTO> entityList,
			int callerTypeId) {
		this.mStreamArrayAdatper.refresh(entityList, callerTypeId);
	}

	private void goTop() {
		this.mStreamListView.setSelection(0);
	}

	/**
	 * The flag stops a second addFooterView; the footer starts GONE and becomes visible only after
	 * a page of at least half of mPageSize.
	 */
	private void addFooter() {
		if (!this.mIsListViewFooterAdded) {
			this.mStreamListView.addFooterView(this.mLoadMoreTextView);
			this.mLoadMoreTextView.setVisibility(View.GONE);
			this.mIsListViewFooterAdded = true;
		}
	}

	/**
	 * Once removed, the footer returns only through addFooter, which in this class runs only from
	 * populateView in onCreate.
	 */
	private void removeFooter() {
		this.mStreamListView.removeFooterView(this.mLoadMoreTextView);
		this.mIsListViewFooterAdded = false;
	}

	private void showFooter() {
		this.mLoadMoreTextView.setVisibility(View.VISIBLE);
	}

	private void hideFooter() {
		this.mLoadMoreTextView.setVisibility(View.GONE);
	}

	private void updateFooter(String content) {
		this.mLoadMoreTextView.setText(content);
	}

	private boolean isEmpty() {
		return this.mStreamArrayAdatper == null ? true : this.mStreamArrayAdatper
				.isEmpty();
	}

	private int count() {
		return this.mStreamArrayAdatper == null ? 0 : this.mStreamArrayAdatper
				.getCount();
	}

	/**
	 * Exception code 4 schedules up to two delayed retries. For example, mRetryNo goes 1 (retry),
	 * 2 (retry), then 3, which stops loading and shows the network error dialog unless the
	 * activity is paused.
	 */
	private void handleException() {
		if (this.mException != null) {
			switch (this.mException.getExceptionCode()) {
			case 4:
				// Network I/O error: retry the last request after a short delay
				this.mIsInfoRetrieved = false;
				this.mRetryNo++;
				if (this.mRetryNo <= 2) {
					long delayInMills = 1000;
					Timer timer = new Timer();
					try {
						// The Timer fires on its own thread, so the retry is posted back with
						// runOnUiThread, because AsyncTask.execute belongs on the UI thread.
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
						}, delayInMills);
						// Timer.schedule throws IllegalArgumentException or IllegalStateException
						// when it cannot schedule; in those cases this line is skipped and no
						// retry happens.
						this.mIsInfoRetrieved = true;
					} catch (IllegalArgumentException e) {
						// Retry not scheduled.
					} catch (IllegalStateException e) {
						// Retry not scheduled.
					}
				} else {
					if (!this.mIsPaused) {
						UserFavoriteStreamActivity.this.onStopLoading();
						WidgetUtils
								.showDialog(
										this,
										null,
										StringUtils
												.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}
				break;
			// Code 401 clears the login state and reopens the login screen with this activity's
			// intent before finishing.
			case 401:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, this.getIntent());
				this.finish();
				break;
			default:
				break;
			}
			// Cleared so that a later task completion does not handle the same exception again.
			this.mException = null;
		}
	}

	/**
	 * Resetting mAfterTime to 0 and clearing the adapter makes the next latest request start from
	 * the top rather than after the previous newest item.
	 */
	private void restartLoad() {
		this.mAfterTime = 0;
		if (!this.isEmpty()) {
			this.mStreamArrayAdatper.cleanup();
		}
		this.doGetLatestStream();
	}

	/**
	 * Only the first attempt shows the indicator; each failed task calls onStopLoading, which
	 * hides it, so a retry runs without one.
	 */
	private void onRetrieveBegin() {
		this.mIsLoading = true;

		if (this.mRetryNo == 0) {
			this.showProgress();
		}
	}

	private void onStopLoading() {
		this.mIsLoading = false;
		this.hideProgress();
	}

	/**
	 * Records request type 1 before starting, so a network failure retries the latest request.
	 */
	private void doGetLatestStream() {
		if (this.mGetLatestStreamTask != null
				&& this.mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest self stream.");
		} else {
			this.mIsLoading = true;
			this.mRequestTypeId = 1;
			this.mGetLatestStreamTask = new GetLatestStreamTask()
					.execute(this.mAfterTime);
		}
	}

	/**
	 * Records request type 2 so a retry reuses the same mBeforeTime.
	 */
	private void doGetOlderStream() {
		Log.i(TAG, "Attempting retrieve older stream.");
		if (this.mGetOlderStreamTask != null
				&& this.mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving older user self stream.");
		} else {
			this.mIsLoading = true;
			this.mRequestTypeId = 2;
			this.mGetOlderStreamTask = new GetOlderStreamTask()
					.execute(this.mBeforeTime);
		}
	}

	/**
	 * Get Latest Favorite Stream
	 */
	private class GetLatestStreamTask extends
			AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> {

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress) {
		}

		/**
		 * A TOAException is turned into a null return, which onPostExecute reads as an error,
		 * unlike an empty list.
		 */
		@Override
		public ArrayList<FavoriteStatusCTO> doInBackground(Long... params) {
			long afterTime = params[0];

			ArrayList<FavoriteStatusCTO> streamList = new ArrayList<FavoriteStatusCTO>();

			try {
				streamList = UserStatusTOA
						.getLatestUserFavoriteStatusTimeList(mUid, mStreamTypeId, mRankTypeId, mPageNo,
								mPageSize, afterTime);
			} catch (TOAException e) {
				Log.e(TAG,
						"GetLatestStreamTask get TOAException: "
								+ e.getMessage(), e);
				mException = e;
				streamList = null;
				return streamList;
			}

			return streamList;
		}

		@Override
		public void onPostExecute(ArrayList<FavoriteStatusCTO> result) {
			// On a non-empty page, the adapter is refreshed, the list scrolls to the top and
			// mAfterTime moves to the first item's createdAt. With mPageSize 20, a page of 7 items
			// (< 10) removes the footer, while 10 to 20 items show it.
			if (result != null && !result.isEmpty()) {
				/** Has more latest stream to show */
				mRetryNo = 0;
				PreferenceFAO.putLong("User_Favorite_Stream_Last_refresh_Time",
						DateUtils.getCurrentTimeMills());
				
				refresh(result, 1);
				goTop();

				mAfterTime = result.get(0).getCreatedAt();

				if (result.size() < (mPageSize / 2)) {
					removeFooter();
				} else {
					showFooter();
				}
				mGetLatestStreamTask = null;
				onStopLoading();
			} else if (result == null) {
				/** Has Exception, should handle */
				mGetLatestStreamTask = null;
				handleException();
			}
			// Runs for every outcome; an empty non-null page changes neither the list nor the
			// footer.
			onStopLoading();
			mGetLatestStreamTask = null;
		}
	}

	/**
	 * Get Older Favorite Stream
	 */
	private class GetOlderStreamTask extends
			AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> {

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress) {
		}

		/**
		 * Same error signalling as the latest task: null on TOAException, otherwise the list
		 * returned by the request.
		 */
		@Override
		public ArrayList<FavoriteStatusCTO> doInBackground(Long... params) {
			long beforeTime = params[0];

			ArrayList<FavoriteStatusCTO> streamList = new ArrayList<FavoriteStatusCTO>();

			try {
				streamList = UserStatusTOA
						.getOlderUserFavoriteStatusTimeList(mUid, mStreamTypeId, mRankTypeId, mPageNo,
								mPageSize, beforeTime);
			} catch (TOAException e) {
				Log.e(TAG,
						"GetOlderStreamTask get TOAException: "
								+ e.getMessage(), e);
				mException = e;
				streamList = null;
				return streamList;
			}

			return streamList;
		}

		@Override
		public void onPostExecute(ArrayList<FavoriteStatusCTO> result) {
			// A non-empty older page is handed to the adapter with caller type 2, and the list
			// does not scroll.
			if (result != null && !result.isEmpty()) {
				/** Has more older stream to load */
				mRetryNo = 0;
				refresh(result, 2);

				if (result.size() < (mPageSize / 2)) {
					removeFooter();
				} else {
					showFooter();
				}
				mGetOlderStreamTask = null;
				onStopLoading();
			} else {
				mGetOlderStreamTask = null;
				// A null or empty result is read as an error only when mException was set;
				// otherwise there are no older items, so the footer is removed.
				if (mException != null) {
					/** Is exception, handle */
					handleException();
				} else {
					/** Not exception, no older stream */
					removeFooter();
				}
			}
			onStopLoading();
			mGetOlderStreamTask = null;
		}
	}
}

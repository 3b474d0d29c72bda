/*
 * Shows a paged list of places for the user id taken from the intent, if one is given. Pages are
 * fetched in the background through PlaceTOA and fed into a PlaceArrayAdapter. onCreate checks
 * login, reads the id, builds the views, attaches the adapter with a hidden "load more" footer and
 * starts the first load. The first load asks for rows after mAfterTime, and tapping the footer
 * asks for rows before the createdAt of the last row. Both tasks share paging, retry and error
 * fields with the activity: a failure is stored in mException on the worker thread and handled on
 * the UI thread, where code 4 is retried up to twice after one second and code 401 sends the user
 * back to login.
 */
package com.draveno.activity.place;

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
import com.draveno.cto.PlaceCTO;
import com.draveno.datasource.PlaceArrayAdapter;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the places a user has checked in to.
 */
public class CheckinPlacesActivity extends Activity {

	private static final String TAG = "com.foobar.activity.CheckinPlacesActivity";

	public static final String INTENT_EXTRA_USER_ID = "uid";
	private static final String INTENT_ACTION = "com.foobar.action.place.CheckinPlaces";

	private static final String SIS_RUNNING_KEY = "running";

	/**
	 * Guards addFooter so the footer view is added to the list at most once; removeFooter clears
	 * it again.
	 */
	private boolean mIsListViewFooterAdded = false;
	/**
	 * Sent with every request, and half of it is the threshold for showing or removing the footer
	 * (20 gives 10).
	 */
	private int mPageSize = 20;
	private int mPageNo;
	/**
	 * Sent with every request, and also picks the branch in the footer click handler; with 0 the
	 * default branch runs.
	 */
	private byte mRankTypeId = 0;
	private byte mPlaceCategoryId = 0;

	private int mUid;
	private String mUserName;

	private boolean mIsLoading = false;
	private boolean mIsLastStream = false;
	/**
	 * Remembers which request ran last (1 for latest, 2 for older), so a delayed retry in
	 * handleException repeats the same one.
	 */
	private int mRequestTypeId = 1;

	/**
	 * Lower time bound for the latest request; restartLoad resets it to 0, and a value of 0 is
	 * also the condition for showing the footer after a latest load.
	 */
	private long mAfterTime;
	/**
	 * Upper time bound for the older request, copied from the createdAt of the last loaded row.
	 */
	private long mBeforeTime;
	private boolean mIsInfoRetrieved;
	private boolean mShouldRetrieveNearbyPlace = true;

	private RelativeLayout mRootLayout;
	private StreamListView mStreamListView;
	private ProgressIndicatorView mProgressIndicatorView;

	private TextView mLoadMoreTextView;

	private PlaceArrayAdapter mPlaceArrayAdatper;

	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetLatestPlaceListTask;
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetOlderPlaceListTask;

	/**
	 * Written by doInBackground on a worker thread, read by onPostExecute on the UI thread, and
	 * cleared at the end of handleException.
	 */
	private TOAException mException = null;
	/**
	 * Counts consecutive code-4 retries; any non-null result resets it to 0, and while it is above
	 * 0 onRetrieveBegin skips the spinner.
	 */
	private int mRetryNo = 0;
	/**
	 * Lets handleException avoid showing the error dialog while the activity is paused.
	 */
	private boolean mIsPaused = false;

	/**
	 * Puts no user id extra, so mUid keeps its default of 0.
	 */
	public static void show(final Context context) {

		Intent intent = new Intent(context, CheckinPlacesActivity.class);

		context.startActivity(intent);

	}

	public static void show(final Context context, final int uid) {

		Intent intent = new Intent(context, CheckinPlacesActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);

		context.startActivity(intent);
	}

	/**
	 * A missing bundle leaves mUid unchanged; a bundle without a positive id finishes the
	 * activity, but onCreate still goes on setting up the views.
	 */
	private void parseIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			mUid = extras.getInt(INTENT_EXTRA_USER_ID);
			if (mUid <= 0) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the user is not logged in, the login screen opens with this intent and the activity
		// stops, so nothing below runs.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		Intent intent = getIntent();

		this.parseIntent(intent);

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.list_place_checkin);

		// The order matters: prepareView finds the list and creates the footer, populateView adds
		// that footer before setting the adapter, and restartLoad needs the adapter created in
		// prepareData.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
		restartLoad();
	}

	private void prepareView() {
		mRootLayout = (RelativeLayout) findViewById(R.id.List_Place_Checkin_Places_Root_RelativeLayout);
		mStreamListView = (StreamListView) findViewById(R.id.List_Place_Checkin_Places_ListView);

		mLoadMoreTextView = new TextView(this);
		mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoadMoreTextView
				.setText(StringUtils
						.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
	}

	private void prepareData() {

		mPlaceArrayAdatper = new PlaceArrayAdapter(this,
				R.layout.adapter_place);
	}

	private void populateView() {

		// The footer is added before setAdapter, which older Android versions require.
		addFooter();
		mStreamListView.setAdapter(mPlaceArrayAdatper);
	}

	private void prepareAction() {

		mStreamListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position, final long id) {

						PlaceCTO cto = (PlaceCTO) mPlaceArrayAdatper
								.getItem(position);

						if (cto != null && cto.getPlaceTO() != null) {

							PlaceShowActivity.show(view.getContext(), cto
									.getPlaceTO().getPuid(), cto.getPlaceTO());
						}

					}
				});

		mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no rows there is no last createdAt to page from.
				if (mPlaceArrayAdatper == null
						|| mPlaceArrayAdatper.getCount() <= 0) {
					return;
				}

				// The last row's createdAt becomes the upper bound; for example, a last row at
				// 1500 requests rows before 1500. A createdAt of zero or less sends no request.
				PlaceCTO cto = (PlaceCTO) mPlaceArrayAdatper
						.getItem(mPlaceArrayAdatper.getCount() - 1);

				// Case 5 loads nothing; case 2 and every other value page by createdAt in the same
				// way.
				switch (mRankTypeId) {

				case 5:

					break;

				case 2:

					if (cto != null) {
						long createdAt = cto.getCreatedAt();

						if (createdAt > 0) {
							mBeforeTime = createdAt;
							doGetOlderPlaceList();
						}
					}

					break;

				default:
					if (cto != null) {
						long createdAt = cto.getCreatedAt();

						if (createdAt > 0) {
							mBeforeTime = createdAt;
							doGetOlderPlaceList();
						}
					}

				}

			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Either running task writes the same flag under one key.
		if (mGetLatestPlaceListTask != null
				&& mGetLatestPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {

			outState.putBoolean(SIS_RUNNING_KEY, true);
		}

		if (mGetOlderPlaceListTask != null
				&& mGetOlderPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {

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
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy.");

		if (mGetLatestPlaceListTask != null
				&& mGetLatestPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
			// cancel(true) interrupts the fetch, and AsyncTask then skips onPostExecute, so no
			// callback touches the destroyed activity.
			mGetLatestPlaceListTask.cancel(true);
		}

		if (mGetOlderPlaceListTask != null
				&& mGetOlderPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderPlaceListTask.cancel(true);
		}

		super.onDestroy();
	}

	private void updateProgress(final String progress) {

	}

	private void showProgress() {

		// Only one indicator exists at a time, so repeated calls while it is shown do nothing.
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

	private void hideProgress() {

		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();

			mRootLayout.removeView(mProgressIndicatorView);
			// Clearing the field lets the next showProgress create a fresh indicator.
			mProgressIndicatorView = null;
		}
	}

	/**
	 * refreshMode is 1 for latest results and 2 for older ones, and is passed straight to the
	 * adapter.
	 */
	private void refresh(final ArrayList<PlaceCTO> list, final int refreshMode) {

		if (mPlaceArrayAdatper != null) {
			mPlaceArrayAdatper.refresh(list, refreshMode);
		}
	}

	private void goTop() {
		mStreamListView.setSelection(0);

	}

	private void addFooter() {

		if (!mIsListViewFooterAdded) {

			mStreamListView.addFooterView(mLoadMoreTextView);

			// The footer starts hidden and becomes visible only after a load returns enough rows.
			hideFooter();

			mIsListViewFooterAdded = true;
		}

	}

	private void removeFooter() {

		mStreamListView.removeFooterView(mLoadMoreTextView);
		// Resetting the flag lets addFooter add the footer again later.
		mIsListViewFooterAdded = false;
	}

	private void showFooter() {
		mLoadMoreTextView.setVisibility(View.VISIBLE);
	}

	private void hideFooter() {
		mLoadMoreTextView.setVisibility(View.GONE);
	}

	private void updateFooter(final String title) {
		mLoadMoreTextView.setText(title);
	}

	private boolean isEmpty() {

		return (mPlaceArrayAdatper == null) ? true : mPlaceArrayAdatper
				.isEmpty();
	}

	private int count() {

		return (mPlaceArrayAdatper == null) ? 0 : mPlaceArrayAdatper.getCount();
	}

	/**
	 * Handles the stored mException. Code 4 retries the last request after 1000 ms for the first
	 * two failures; after that it stops loading and shows a network error dialog unless the
	 * activity is paused. Code 401 logs out and reopens login, and other codes are dropped.
	 * mException is cleared in every case.
	 */
	private void handleException() {

		if (mException != null) {

			int exceptionCode = mException.getExceptionCode();

			switch (exceptionCode) {

			case 4: {

				mIsInfoRetrieved = false;

				// The first failure makes this 1 and the second makes it 2, and both retry; the
				// third makes it 3 and shows the dialog instead.
				mRetryNo++;

				// retry the last request a couple of times before giving up
				if (mRetryNo <= 2) {

					long delay = 1000;

					Timer timer = new Timer();

					try {
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								// Timer runs its task on its own thread, so the fetch is posted
								// back with runOnUiThread, because AsyncTask.execute must be
								// called on the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {

										switch (mRequestTypeId) {

										case 1:

											doGetLatestPlaceList();

											break;

										case 2:

											doGetOlderPlaceList();

											break;
										default:
											break;
										}
									}
								});
							}
						}, delay);

						// Reached only when schedule did not throw; if it throws, the flag stays
						// false.
						mIsInfoRetrieved = true;

					} catch (IllegalArgumentException e) {
						// retry could not be scheduled
					} catch (IllegalStateException e) {
						// retry could not be scheduled
					}
				} else {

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

			}
				break;
			case 401: {
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
			}
				break;
			default: {
			}
				break;
			}

			mException = null;
		}

	}

	/**
	 * Goes back to the first page and empties the adapter before requesting the latest rows.
	 */
	private void restartLoad() {
		mAfterTime = 0;
		mPageNo = 0;

		if (!isEmpty()) {
			mPlaceArrayAdatper.cleanup();
		}

		doGetLatestPlaceList();
	}

	private void onRetrieveBegin() {
		mIsLoading = true;

		// A retry keeps mRetryNo above 0, so the spinner appears only on the first attempt.
		if (mRetryNo == 0) {
			showProgress();
		}
	}

	private void onStopLoading() {
		mIsLoading = false;

		hideProgress();
	}

	/**
	 * Does nothing while a latest fetch is running; otherwise it records request type 1 for
	 * retries and passes mAfterTime as the task's only parameter.
	 */
	private void doGetLatestPlaceList() {

		if (mGetLatestPlaceListTask != null
				&& mGetLatestPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest user list.");
		} else {
			mIsLoading = true;
			mRequestTypeId = 1;
			mGetLatestPlaceListTask = new GetLatestPlaceListTask().execute(mAfterTime);
		}

	}

	/**
	 * Does nothing while an older fetch is running; otherwise it records request type 2 and passes
	 * mBeforeTime.
	 */
	private void doGetOlderPlaceList() {

		if (mGetOlderPlaceListTask != null
				&& mGetOlderPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving older user list.");
		} else {
			mIsLoading = true;
			mRequestTypeId = 2;
			mGetOlderPlaceListTask = new GetOlderPlaceListTask().execute(mBeforeTime);
		}

	}

	/**
	 * Loads check-in places newer than the given time.
	 */
	private class GetLatestPlaceListTask extends
			AsyncTask<Long, Void, ArrayList<PlaceCTO>> {

		@Override
		protected void onPreExecute() {

			onRetrieveBegin();
		}

		@Override
		protected void onProgressUpdate(final Void... progress) {

		}

		@Override
		protected ArrayList<PlaceCTO> doInBackground(final Long... params) {

			long afterTime = params[0];

			ArrayList<PlaceCTO> list = new ArrayList<PlaceCTO>();

			try {

				// The activity fields are read here on the worker thread.
				list = PlaceTOA.getLatestCheckinPlaceList(mUid, mUserName,
						mRankTypeId,
						mPageNo, mPageSize, afterTime);

			} catch (TOAException ex) {
				Log.e(TAG,
						"GetLatestUserTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;

				// Null tells onPostExecute the request failed, while an empty list only means
				// there were no rows.
				list = null;
			}

			return list;
		}

		@Override
		protected void onPostExecute(final ArrayList<PlaceCTO> list) {

			if (list != null) {
				// Any non-null result, even an empty one, ends the retry streak.
				mRetryNo = 0;
			}
			if (list == null || list.isEmpty()) {

				mGetLatestPlaceListTask = null;

				if (mException != null) {
					handleException();
				}

			} else {

				// Stores the current time under this preference key after each non-empty latest
				// result.
				PreferenceFAO.putLong(
						"Place_Nearby_Place_Last_refresh_Time",
						DateUtils.getCurrentTimeMills());

				refresh(list, 1);
				goTop();

				if (mAfterTime == 0) {
					// With a page size of 20, 11 rows show the footer and 10 do not.
					if (list.size() > mPageSize / 2) {
						showFooter();
					}
				}

				mGetLatestPlaceListTask = null;

				onStopLoading();
			}

			// Runs for every outcome, so the spinner is hidden even after an empty or failed load;
			// for a code-4 retry, the next attempt keeps it hidden because mRetryNo is above 0.
			onStopLoading();

			mGetLatestPlaceListTask = null;
		}
	}

	/**
	 * Loads check-in places older than the given time.
	 */
	private class GetOlderPlaceListTask extends
			AsyncTask<Long, Void, ArrayList<PlaceCTO>> {

		@Override
		protected void onPreExecute() {

			onRetrieveBegin();
		}

		@Override
		protected void onProgressUpdate(final Void... progress) {

		}

		@Override
		protected ArrayList<PlaceCTO> doInBackground(final Long... params) {

			long beforeTime = params[0];

			ArrayList<PlaceCTO> list = new ArrayList<PlaceCTO>();

			try {

				list = PlaceTOA.getOlderCheckinPlaceList(mUid, mUserName,
						mRankTypeId,
						mPageNo, mPageSize, beforeTime);

			} catch (TOAException ex) {
				Log.e(TAG,
						"GetOlderPlaceListTask get TOAException: " + ex.getMessage(),
						ex);
				mException = ex;

				list = null;
			}

			return list;
		}

		@Override
		protected void onPostExecute(final ArrayList<PlaceCTO> list) {

			if (list != null) {
				mRetryNo = 0;
			}
			if (list == null || list.isEmpty()) {

				mGetOlderPlaceListTask = null;

				if (mException != null) {
					handleException();
				} else {
					// An empty result with no error means there are no older rows, so the footer
					// goes away.
					removeFooter();
				}

			} else {

				refresh(list, 2);

				// With a page size of 20, 9 rows remove the footer, while 10 or more keep it
				// visible.
				if (list.size() < mPageSize / 2) {
					removeFooter();
				} else {
					showFooter();
				}

				mGetOlderPlaceListTask = null;

				onStopLoading();
			}

			onStopLoading();

			mGetOlderPlaceListTask = null;

		}
	}

}

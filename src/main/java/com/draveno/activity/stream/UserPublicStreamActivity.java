/*
 * Shows a paged list of public stream entries, filtered by a user type id and a stream type id,
 * and sends the user to the login screen first if they are not logged in. onCreate builds the
 * list, its adapter and a "load more" footer, then starts a fetch of the latest entries; tapping
 * the footer fetches entries older than the last row. Two AsyncTask subclasses call UserStreamTOA
 * off the UI thread, then on the UI thread merge the page into the adapter, move the time cursors
 * and show or remove the footer. A failure is stored in mException and dealt with by
 * handleException, which repeats the last kind of request after a delay or sends the user to
 * login. The cursors, loading flags, retry count and exception field are shared by the tasks, the
 * retry timer and the click listeners.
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
import com.draveno.activity.status.PhotoStatusShowActivity;
import com.draveno.activity.status.UserStatusShowActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStreamTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UserPublicStreamActivity extends Activity {

	private static final String TAG = "com.foobar.activity.UserPublicStreamActivity";

	private static final String INTENT_ACTION = 
								"com.foobar.action.stream.UserPublicStream";
	/**
	 * Keys written by show(Context, byte, byte) and read back by parseIntent.
	 */
	private static final String INTENT_EXTRA_PUBLIC_USER_TYEP_ID = 
								"PublicUserTypeId";	
	private static final String INTENT_EXTRA_STREAM_TYPE_ID = 
			                    "StreamTypeId";
	// Five minutes
	private static final long REFRESH_THRESHOLD_STREAM = 
			             300000L;
	
	/**
	 * Written to the saved state when either fetch task is running at save time.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	
	/**
	 * Holds the time of the last non-empty latest fetch, in the same milliseconds as
	 * DateUtils.getCurrentTimeMills, for the staleness check in onCreate.
	 */
	private static final String PREF_KEY_LAST_REFRESH_TIME = "User_Public_Stream_Last_refresh_Time";
	
	private RelativeLayout						mRootLayout;
	private StreamListView						mStreamListView;
	private TextView							mLoadMoreTextView;
	private ProgressIndicatorView               mProgressIndicatorView;
	
	/**
	 * Holds the rows; clicks read an item by position, and paging reads the last item's creation
	 * time.
	 */
	private StreamArrayAdatper					mStreamArrayAdatper;
	
	/**
	 * A non-null handle whose status is RUNNING blocks a second fetch of the same kind. It is set
	 * to null in onPostExecute and cancelled in onDestroy.
	 */
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> 	
								mGetLatestStreamTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> 	
								mGetOlderStreamTask;
	
	/**
	 * Zero means the intent gave no positive value. Both ids are passed unchanged to
	 * UserStreamTOA.
	 */
	private byte                                mPublicUserTypeId = 0;
	private byte                                mStreamTypeId = 0;
	private String                              mLanguageCode;
	private boolean                             mIsListViewFooterAdded = false;
	private boolean                             mShouldRetrieveStream = true;
	/**
	 * Time cursors: mBeforeTime comes from the last row when the footer is tapped, and mAfterTime
	 * from the first item of the latest page. restartLoad resets mAfterTime to 0.
	 */
	private long                                mBeforeTime = 0;
	private long                                mAfterTime = 0;
	private int                                 mPageNo;
	/**
	 * Also sets the end-of-stream test: 20 / 2 = 10, so a page of 9 removes the footer and a page
	 * of 10 shows it.
	 */
	private int                                 mPageSize = 20;
	private boolean                             mIsLoading = false;
	private boolean                             mIsLastStream = false;	
	private boolean								mIsInfoRetrieved;
	// 1: latest stream, 2: older stream
	private int                                 mRequestTypeId = 1; 
	/**
	 * Written on the worker thread in doInBackground, read in onPostExecute on the UI thread, and
	 * cleared at the end of handleException.
	 */
	private TOAException                        mException = null;
	/**
	 * Counts consecutive IO failures. Any non-null result resets it to 0, and while it is non-zero
	 * onRetrieveBegin does not show the progress indicator.
	 */
	private int                                 mRetryNo = 0;
	/**
	 * While paused, handleException does not show the network error dialog.
	 */
	private boolean                             mIsPaused = false;
	
	public UserPublicStreamActivity() {
		
	}
	
	/**
	 * Starts the screen without extras, so both type ids stay 0.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, UserPublicStreamActivity.class);
		context.startActivity(intent);
	}
	
	public static void show(Context context, byte publicUserTypeId, byte streamTypeId) {
		Intent intent = new Intent(context, UserPublicStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_PUBLIC_USER_TYEP_ID, publicUserTypeId);
		intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, streamTypeId);
		context.startActivity(intent);
	}
	
	/**
	 * Bundle.getByte returns 0 for a missing key, so a missing extra or a value of 0 or less keeps
	 * the default of 0.
	 */
	private void parseIntent(Intent intent) {
		
		Bundle bundle = intent.getExtras();
				
		if (bundle != null) {			
			byte userTypeId = bundle.getByte(INTENT_EXTRA_PUBLIC_USER_TYEP_ID);
			if (userTypeId > 0) {
				mPublicUserTypeId = userTypeId;
			}
			
			byte streamTypeId = bundle.getByte(INTENT_EXTRA_STREAM_TYPE_ID);
			if (streamTypeId > 0) {
				mStreamTypeId = streamTypeId;
			}
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Returns before any view setup, so none of the view fields are set when the screen goes
		// to login. The original intent is handed to the login screen.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}
		
		Intent intent = getIntent();
		parseIntent(intent);
		
		// requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_stream_user_public);
		
		// The order matters: prepareView finds the views, prepareData creates the adapter,
		// populateView attaches the footer and adapter to the list, and prepareAction sets
		// listeners on both.
		prepareView();		
		prepareData();
		populateView();
		prepareAction();
		
		// A time that was never saved reads as 0, so the difference is far above 300000 ms and a
		// fetch starts.
		long lastReresh = PreferenceFAO.getLong(PREF_KEY_LAST_REFRESH_TIME, 0);
		long currentMills = DateUtils.getCurrentTimeMills();
		if (currentMills - lastReresh > REFRESH_THRESHOLD_STREAM) {
			mShouldRetrieveStream = true;
		}
		
		if (mShouldRetrieveStream) {
			restartLoad();
		}		
	}
	
	private void prepareView() {
		
		mRootLayout = (RelativeLayout) this.findViewById(R.id.List_User_Public_Stream_Root_RelativeLayout);
		
		mStreamListView = 
				(StreamListView) this.findViewById(R.id.List_User_Public_Stream_Stream_ListView);
		
		// The footer view is created in code, not taken from the layout, and is attached by
		// addFooter.
		mLoadMoreTextView = new TextView(this);		
		mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoadMoreTextView.setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));

	}
	
	private void prepareData() {		
		mStreamArrayAdatper = new StreamArrayAdatper(this,
				R.layout.adapter_stream_user_status, 
				R.layout.adapter_stream_photo_status,
				R.layout.adapter_stream_checkin_activity);
	}
	
	private void populateView() {
		addFooter();
		mStreamListView.setAdapter(mStreamArrayAdatper);
	}
	
	private void prepareAction() {
		
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				StreamCTO streamCTO = (StreamCTO) mStreamArrayAdatper.getItem(position);
				if (streamCTO != null) {
					showStream(streamCTO);
				}				
			}			
		});
		
		mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Paging uses the creation time of the last row as the cursor. If the adapter is
				// empty or that time is 0 or less, the tap does nothing.
				if (mStreamArrayAdatper != null && mStreamArrayAdatper.getCount() > 0) {
					// Get the before time
					StreamCTO streamCTO = (StreamCTO) mStreamArrayAdatper.getItem(mStreamArrayAdatper.getCount() - 1);
					if (streamCTO != null) {
						long beforeTime = streamCTO.getCreatedAt();
						if (beforeTime > 0) {
							mBeforeTime = beforeTime;
							doGetOlderStream();
						}
					}
				}				
			}			
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if (mGetLatestStreamTask != null && mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING){
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderStreamTask != null && mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING){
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
	protected void onStart() {		
		super.onStart();		
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Cancels with interruption. A cancelled AsyncTask does not run onPostExecute, so the
		// adapter is not touched after destruction.
		if (mGetLatestStreamTask != null && mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING){
			mGetLatestStreamTask.cancel(true);
		}
		
		if (mGetOlderStreamTask != null && mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING){
			mGetOlderStreamTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	private void updateProgress(String message) {
	}
	
	/**
	 * Status entries are cast to UserStatusCTO to read their format id. Format 11 is cast further
	 * to PhotoStatusCTO. Other formats and non-status entry types open nothing.
	 */
	private void showStream(StreamCTO streamCTO) {
		
		if (streamCTO != null) {
			
			byte streamTypeId = streamCTO.getStreamTypeId();
			
			if (WAOUtils.isStatus(streamTypeId)) {
				
				short streamFormatId = ((UserStatusCTO) streamCTO).getStreamFormatId();			
				
				switch (streamFormatId) {
					
				// Text status
				case 1:					
					UserStatusShowActivity.show(this, streamCTO.getSid(), (UserStatusCTO)streamCTO);
					break;
					
				// Photo status
				case 11:
					PhotoStatusShowActivity.show(this, streamCTO.getSid(), (PhotoStatusCTO)streamCTO);
					break;
				default:
					break;
				}					
			} else {
				
				switch (streamTypeId) {
				
				default:
					break;
				}
			}		
		}		
	}
	
	/**
	 * The null check keeps a second indicator from being stacked. hideProgress sets the field back
	 * to null, so the next call builds a new indicator.
	 */
	private void showProgress() {
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams lp = 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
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
	
	/**
	 * Mode 1 merges a latest page and mode 2 appends an older page. The adapter decides where the
	 * rows go.
	 */
	private void refresh(ArrayList<StreamCTO> streamCTOs, int refreshMode) {
		if (mStreamArrayAdatper != null) {
			mStreamArrayAdatper.refresh(streamCTOs, refreshMode);
		}
	}
	
	private void goTop() {
		mStreamListView.setSelection(0);
	}
		
	private void addFooter() {
		// The flag stops the footer being added twice. It starts hidden until a page decides
		// whether more data exists.
		if (!mIsListViewFooterAdded) {
			mStreamListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);
			mIsListViewFooterAdded = true;
		}
	}
	
	/**
	 * Clearing the flag lets addFooter attach the footer again later.
	 */
	private void removeFooter() {
		mStreamListView.removeFooterView(mLoadMoreTextView);
		mIsListViewFooterAdded = false;
	}
	
	private void showFooter() {
		mLoadMoreTextView.setVisibility(View.VISIBLE);
	}
	
	private void hideFooter() {
		mLoadMoreTextView.setVisibility(View.GONE);
	}
		
	private void updateFooter(String message) {
		mLoadMoreTextView.setText(message);
	}
	
	private boolean isEmpty(){		
		return (mStreamArrayAdatper == null ? true : mStreamArrayAdatper.isEmpty());
	}
	
	private int count() {
		return (mStreamArrayAdatper == null ? 0 : mStreamArrayAdatper.getCount());
	}

	/**
	 * Worked trace for code 4: first failure mRetryNo = 1, so the request is retried after 1000
	 * ms; second failure gives 2, so it is retried again; third failure gives 3 > 2, so loading
	 * stops and a dialog is shown. The timer runs on its own thread, so the retry is posted back
	 * with runOnUiThread.
	 */
	private void handleException() {
		
		if (mException != null) {
			
			int exceptionCode = mException.getExceptionCode();
			
			switch (exceptionCode) {			
			// Connection IO error: retry up to two times
			case 4:
				mIsInfoRetrieved = false;
				mRetryNo++;
				
				if (mRetryNo <= 2) {
					
					long delay = 1000;					
					Timer timer = new Timer();
					
					try {
						timer.schedule(new TimerTask(){
							
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										// Runs on the UI thread. mRequestTypeId holds the kind of the last
										// request, so the retry repeats the same fetch.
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
						
						mIsInfoRetrieved = true;
						
					} catch (IllegalArgumentException ex) {
						
					} catch (IllegalStateException ex) {
					}
					
					// Leaves the switch so a scheduled retry shows no dialog.
					break;
				}
				
				// When paused, no dialog is shown; onPostExecute still calls onStopLoading after
				// this returns.
				if (!mIsPaused) {					
					onStopLoading();
					
					WidgetUtils.showDialog(
							this,
							null, 
							StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
				}
				
				break;
				
			// On an unauthorized response the session is cleared and this screen closes after
			// opening login.
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;
				
			default:
				break;
			}
			
			// Cleared so the same failure is not handled twice.
			mException = null;
		}
	}	
	
	// Preparing data to retrieve latest stream(s)
	private void restartLoad() {
		
		// A full reload: the after-cursor returns to 0 and existing rows are cleared before the
		// fetch.
		mAfterTime = 0;
					
		if (!isEmpty()) {			
			mStreamArrayAdatper.cleanup();
		}
		
		doGetLatestStream();
	}
	
	private void onRetrieveBegin() {
		
		mIsLoading = true;	
		
		// Progress is shown only on the first attempt, so automatic retries run without it.
		if (mRetryNo == 0) {
			showProgress();
		}	
	}
	
	private void onStopLoading() {
		mIsLoading = false;
		hideProgress();
	}
	
	// Get latest stream(s)
	private void doGetLatestStream() {
		
		// Each kind of fetch has its own guard, so a latest fetch and an older fetch can run at
		// the same time. mRequestTypeId records the kind that handleException repeats.
		if (mGetLatestStreamTask != null && mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest public stream.");
			return;
		}
		
		mIsLoading = true;
		mRequestTypeId = 1;
		mGetLatestStreamTask = new GetLatestStreamTask().execute(mAfterTime);
	}
	
	// Get older stream(s)
	private void doGetOlderStream() {
		
		if (mGetOlderStreamTask != null && mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving older user public stream.");
			return;
		}
		
		mIsLoading = true;
		mRequestTypeId = 2;
		mGetOlderStreamTask = new GetOlderStreamTask().execute(mBeforeTime);
	}
	
	private class GetLatestStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
		
		public GetLatestStreamTask(){
		}
		
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {

			long afterTime = params[0];

			ArrayList<StreamCTO> streamCTOs = new ArrayList<StreamCTO>();
			
			try {
				
				streamCTOs = UserStreamTOA.getLatestUserPublicStreamTimeList(
														mPublicUserTypeId,														
														mStreamTypeId, 
														mLanguageCode, 
														mPageNo, 
														mPageSize,
														mAfterTime);
				// Returns early when cancelled; onPostExecute is not called for a cancelled task.
				if (isCancelled()) {
					return streamCTOs;
				}				
				
			} catch (TOAException ex) {				
				Log.e(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);				
				// A null result marks failure and is told apart from a successful empty list.
				mException = ex;
				streamCTOs = null;
			}

			return streamCTOs;
		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamCTOs) {
			
			// Any successful response, even an empty one, ends the retry sequence.
			if (streamCTOs != null) {
				mRetryNo = 0;
			}
			if (streamCTOs != null && !streamCTOs.isEmpty()) {
				
				// Save the last refresh time
				PreferenceFAO.putLong(PREF_KEY_LAST_REFRESH_TIME, DateUtils.getCurrentTimeMills());
				
				// Refresh mode 1: latest arrival
				refresh(streamCTOs, 1);
				goTop();
				// The next latest fetch is keyed on the creation time of the first element of this
				// page.
				mAfterTime = streamCTOs.get(0).getCreatedAt();

				// Same rule as an older page: fewer than half a page is the end of the stream.
				if (streamCTOs.size() < mPageSize / 2) {
					removeFooter();
				} else {
					showFooter();
				}

				mGetLatestStreamTask = null;

				onStopLoading();
				
			} else {
					
				mGetLatestStreamTask = null;
				
				if (mException != null){					
					handleException();
				}
			}
			
			// Runs on every path, including after handleException schedules a retry, so the
			// progress indicator is hidden and the handle released either way.
			onStopLoading();
			mGetLatestStreamTask = null;
		}
	}
	
	private class GetOlderStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
		
		public GetOlderStreamTask(){
		}
		
		@Override
		public void onPreExecute() {
			onRetrieveBegin();			
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {

			long beforeTime = params[0];

			ArrayList<StreamCTO> streamCTOs = new ArrayList<StreamCTO>();
			
			try {
				
				streamCTOs = UserStreamTOA.getOlderUserPublicStreamTimeList(
														mPublicUserTypeId,
														mStreamTypeId, 
														mLanguageCode,
														mPageNo, 
														mPageSize,
														beforeTime);
				
				if (isCancelled()) {
					return streamCTOs;
				}				
			} catch (TOAException ex) {		
				
				Log.e(TAG, "GetOlderStreamTask get TOAException: " + ex.getMessage(), ex);					
				mException = ex;
				streamCTOs = null;
			}

			return streamCTOs;
		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamCTOs) {
			
			if (streamCTOs != null) {
				mRetryNo = 0;
			}
			// An empty older page with no error means nothing older exists, so the footer is
			// removed.
			if (streamCTOs != null && !streamCTOs.isEmpty()) {
				
				// Refresh mode 2: older arrival
				refresh(streamCTOs, 2);
						
				// Example: with mPageSize 20, a page of 7 items ends paging; a page of 15 keeps
				// the footer visible.
				if (streamCTOs.size() < mPageSize / 2) {
					removeFooter();
				} else {
					showFooter();
				}	
				
				mGetOlderStreamTask = null;
				
				onStopLoading();
				
			} else {
					
				mGetOlderStreamTask = null;
				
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

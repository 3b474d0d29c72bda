/*
 * Shows a paged list of places for a logged-in user: the newest page loads on create, and older
 * pages load when the user taps a load-more footer. onCreate sends users who are not logged in to
 * the login screen; otherwise it builds the list, adapter and footer before restartLoad starts the
 * first fetch. Each fetch runs in an AsyncTask that calls PlaceTOA on a background thread with the
 * shared paging fields and a time cursor, then merges the result into the adapter on the UI
 * thread. A failed fetch leaves its TOAException in mException, which handleException reads to
 * retry, show an error dialog or force a new login.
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

public class FavoritingPlaceActivity extends Activity {
	
	private static final String TAG = "com.foobar.activity.FollowingPlaceActivity";

	private static final String SIS_RUNNING_KEY = "running";
	
	/**
	 * Key for the int user id that parseIntent reads and show(Context, int) writes.
	 */
	public static final String INTENT_EXTRA_USER_ID = "uid";
	
	private static final String INTENT_ACTION = "com.foobar.action.place.FollowingPlaces";
	
	/**
	 * Starts the activity without a user id extra, so mUid keeps its default of 0.
	 */
	public static void show(Context context) {
		
		Intent intent = new Intent(context, FavoritingPlaceActivity.class);
		
		context.startActivity(intent);
	}
	
	public static void show(Context context, int uid) {
		
		Intent intent = new Intent(context, FavoritingPlaceActivity.class);
		
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		
		context.startActivity(intent);
	}
	
	/**
	 * Reads the user id only when the intent carries extras; a missing key gives 0 from getInt,
	 * and any id of 0 or less calls finish(), though onCreate still goes on to set up its views.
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
	
	private RelativeLayout mRootLayout;
	
	private StreamListView mStreamListView;
	
	private TextView mLoadMoreTextView;
	
	private boolean mIsListViewFooterAdded = false;
	
	private PlaceArrayAdapter mPlaceArrayAdatper;
	
	/**
	 * Page size sent to PlaceTOA; half of it (10) is the threshold the footer logic uses to judge
	 * whether more pages exist.
	 */
	private int mPageSize = 20;

	/**
	 * Sent with each request; only restartLoad assigns it, setting it to 0.
	 */
	private int mPageNo;

	/**
	 * Sent to PlaceTOA and used to pick the load-more branch; it is only ever assigned 0 here, so
	 * the footer click takes the default branch.
	 */
	private byte mRankTypeId = 0;
	private byte mPlaceCategoryId = 0;
	
	private ProgressIndicatorView mProgressIndicatorView;
	
	private boolean mIsLoading = false;
	
	private boolean mIsLastStream = false;
	
	/**
	 * Hold the fetch tasks so a second request of the same kind is refused while one runs, and so
	 * onSaveInstanceState and onDestroy can see them; each is set to null when its onPostExecute
	 * finishes.
	 */
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetLatestPlaceListTask;
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetOlderPlaceListTask;
	
	/**
	 * mAfterTime goes with latest-list requests and is reset to 0 by restartLoad; mBeforeTime is
	 * taken from the last listed item's created time before an older-list request.
	 */
	private long mAfterTime;
	private long mBeforeTime;

	// 1: latest place list, 2: older place list
	private int mRequestTypeId = 1;

	private boolean mShouldRetrieveNearbyPlace = true;
	
	/**
	 * Written by doInBackground on the worker thread, then read and cleared by handleException on
	 * the UI thread after onPostExecute.
	 */
	private TOAException mException = null;
	
	/**
	 * Counts consecutive IO-failure retries; any fetch that returns a non-null list resets it to
	 * 0, and while it is nonzero onRetrieveBegin skips the progress indicator.
	 */
	private int mRetryNo = 0;
	
	private boolean mIsInfoRetrieved;
	
	private int mUid;
	private String mUserName;
	
	/**
	 * Toggled by onPause and onResume so that handleException shows its error dialog only while
	 * the activity is in the foreground.
	 */
	private boolean mIsPaused = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        // check if it's logged in - if not, show login screen
		if (LoginAuth.isLogin()) {
			
		}
		else {
			
			// Passes this activity's intent to the login screen.
			UserLoginActivity.show(this, getIntent());
			
			// finish() only schedules closing, so onCreate stops here itself.
			finish();
			return;
		}
		
		Intent intent = getIntent();
		parseIntent(intent);
		
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.list_place_checkin);
        
        // Order matters: prepareView creates the footer and prepareData the adapter, populateView
        // attaches both, and prepareAction wires their listeners before restartLoad triggers the
        // first fetch.
        prepareView();
        
        prepareData();
        
        populateView();
        
        prepareAction();
        
        restartLoad();
	}
	
	private void prepareView() {
		
		mRootLayout = (RelativeLayout) findViewById(R.id.List_Place_Checkin_Places_Root_RelativeLayout);
		
		mStreamListView = (StreamListView) findViewById(R.id.List_Place_Checkin_Places_ListView);
		
		// The footer is built in code; addFooter adds it hidden, and it is shown only once a page
		// suggests that more results exist.
		mLoadMoreTextView = new TextView(this);

		mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        
		mLoadMoreTextView.setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
	}
	
	private void prepareData() {

		mPlaceArrayAdatper = new PlaceArrayAdapter(this, R.layout.adapter_place);		
	}
	
	private void populateView() {
		
		// Older Android versions require ListView footers to be added before setAdapter.
		addFooter();
		
		mStreamListView.setAdapter(mPlaceArrayAdatper);		
	}
	
	private void prepareAction() {
		
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Opens the tapped place's detail screen and skips entries that have no PlaceTO.
				PlaceCTO placeCTO = (PlaceCTO) mPlaceArrayAdatper.getItem(position);
				if (placeCTO != null && placeCTO.getPlaceTO() != null) {
					
					PlaceShowActivity.show(view.getContext(), placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
				}
			}
		});
		
		mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Uses the last loaded item's created time as the cursor: if it was created at
				// 1500, mBeforeTime becomes 1500 and the older page is requested before that time.
				// A time of 0 or less does nothing, rank type 5 does nothing, and 2 behaves like
				// the default.
				if (mPlaceArrayAdatper != null && mPlaceArrayAdatper.getCount() > 0) {
					
					PlaceCTO placeCTO = (PlaceCTO) mPlaceArrayAdatper.getItem(mPlaceArrayAdatper.getCount() - 1);
					
					switch (mRankTypeId) {
					
					case 2:

						if (placeCTO != null) {

							long beforeTime = placeCTO.getCreatedAt();

							if (beforeTime > 0) {

								mBeforeTime = beforeTime;
								
								doGetOlderPlaceList();
							}
						}
						
						break;
						
					case 5:
						break;

					default:
						
						if (placeCTO != null) {

							long beforeTime = placeCTO.getCreatedAt();

							if (beforeTime > 0) {

								mBeforeTime = beforeTime;
								
								doGetOlderPlaceList();
							}
						}
						
						break;
					}
				}				
			}
		});
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		
        super.onSaveInstanceState(outState);

        // Stores a single flag under one key if either fetch task is running at save time.
        if (mGetLatestPlaceListTask != null && mGetLatestPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
            
        	outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetOlderPlaceListTask != null && mGetOlderPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
            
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
    	
        // Cancels running fetches; a cancelled AsyncTask calls onCancelled instead of
        // onPostExecute, so results are not applied to a destroyed activity.
        if (mGetLatestPlaceListTask != null && mGetLatestPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
        	
        	mGetLatestPlaceListTask.cancel(true);
        }
        
        if (mGetOlderPlaceListTask != null && mGetOlderPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {
        	
        	mGetOlderPlaceListTask.cancel(true);
        }
        
        super.onDestroy();
    }
    
	private void updateProgress(String message) {
		
	}
	
	/**
	 * Adds a centered indicator only when none exists, so repeated calls never stack indicators.
	 */
	private void showProgress() {
		
		if (mProgressIndicatorView == null) {
    		
    		mProgressIndicatorView = new ProgressIndicatorView(this);
    		
    		mProgressIndicatorView.fadeIn();
    		
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    			
    		mRootLayout.addView(mProgressIndicatorView, lp);
    	}
		
	}
	
	/**
	 * Clears the field after removal so that the next showProgress creates a fresh indicator.
	 */
	private void hideProgress() {
		
		if (mProgressIndicatorView != null) {
    		
			mProgressIndicatorView.fadeOut();
    		
			mRootLayout.removeView(mProgressIndicatorView);
			
			mProgressIndicatorView = null;
    	}		
	}

	/**
	 * Mode 1 is used for latest-page results and 2 for older-page results; the merge itself is
	 * done by PlaceArrayAdapter.
	 */
	private void refresh(ArrayList<PlaceCTO> list, int refreshMode) {

		if (mPlaceArrayAdatper != null) {
			
			mPlaceArrayAdatper.refresh(list, refreshMode);			
		}
	}
	
	private void goTop() {
		
		mStreamListView.setSelection(0);
	}
	
	/**
	 * The flag keeps the same footer from being added twice.
	 */
	private void addFooter() {
		
		if (!mIsListViewFooterAdded) {
			
			mStreamListView.addFooterView(mLoadMoreTextView);

			mLoadMoreTextView.setVisibility(View.GONE);

			mIsListViewFooterAdded = true;
		}
	}
	
	/**
	 * addFooter is only called from populateView, so once it is removed here the footer does not
	 * come back.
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
	
	private void updateFooter(String text) {
		
		mLoadMoreTextView.setText(text);
	}
	
	private boolean isEmpty() {
		
		return mPlaceArrayAdatper == null ? true : mPlaceArrayAdatper.isEmpty();
	}
	
	private int count() {
		
		return mPlaceArrayAdatper == null ? 0 : mPlaceArrayAdatper.getCount();
	}
	
	/**
	 * Acts on the last fetch failure by code: 4 retries the same request type after one second up
	 * to twice and then shows an error dialog, 401 logs out and reopens login, and any other code
	 * is only cleared.
	 */
	private void handleException() {
		
		if (mException != null) {

			int exceptionCode = mException.getExceptionCode();
			
			switch (exceptionCode) {
			
			// IO exception
			case 4:
				
				mIsInfoRetrieved = false;
				
				// retry up to two times after a short delay
				mRetryNo++;

				// The first failure makes mRetryNo 1 and schedules a retry; a third consecutive
				// failure makes it 3, skips the schedule and falls through to the dialog.
				if (mRetryNo <= 2) {

					long delay = 1000;
    				
    				// The TimerTask runs on the timer's own thread, so the request is posted back
    				// with runOnUiThread because AsyncTask must be started on the UI thread.
    				Timer timer = new Timer();
    				try {
    					timer.schedule(new TimerTask() {
    						
    						@Override
    						public void run() {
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
    					
    	        		mIsInfoRetrieved = true;
    				}
    				catch (IllegalArgumentException e) {
    					
    				}
    				catch (IllegalStateException e) {
    					
    				}
	        		
					break;
				}

				if (!mIsPaused) {
	        		
					onStopLoading();

	        		WidgetUtils.showDialog(this, 
	        				null, 
	        				StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
				}

				break;
				
			// not authorized
			case 401:
				
				// Clears the stored login before reopening the login screen with the current
				// intent.
				LoginAuth.logoutAndCleanup();
				
				UserLoginActivity.show(this, getIntent());
				
				finish();
				
				break;
			
			default:
				
				break;
			}

			// Clearing the exception keeps a later empty result from being taken for a failure.
			mException = null;
		}		
	}
	
	/**
	 * Resets the cursors and empties the adapter before fetching the first page.
	 */
	private void restartLoad() {
		
		mAfterTime = 0;
		
		mPageNo = 0;
		
		if (!isEmpty()) {
			
			mPlaceArrayAdatper.cleanup();
		}
		
		doGetLatestPlaceList();
	}
	
	/**
	 * Retries skip the progress indicator because mRetryNo is already nonzero when they start.
	 */
	private void onRetrieveBegin() {
		
		mIsLoading = true;
		
		if (mRetryNo == 0) {
			
			showProgress();
		}
	}

	private void onStopLoading() {
		
		mIsLoading = false;
		
		hideProgress();
	}
	
	/**
	 * Records request type 1 before starting, so handleException retries a failed attempt as the
	 * same kind.
	 */
	private void doGetLatestPlaceList() {
		
		if (mGetLatestPlaceListTask != null && mGetLatestPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {

			Log.w(TAG, "Already retrieving latest user list.");

		} else {
			
			mIsLoading = true;
			
			mRequestTypeId = 1;
			
			mGetLatestPlaceListTask = new GetLatestPlaceListTask().execute(mAfterTime);
		}
	}
	
	private void doGetOlderPlaceList() {

		if (mGetOlderPlaceListTask != null && mGetOlderPlaceListTask.getStatus() == AsyncTask.Status.RUNNING) {

			Log.w(TAG, "Already retrieving older user list.");

		} else {

			mIsLoading = true;
			
			mRequestTypeId = 2;

			mGetOlderPlaceListTask = new GetOlderPlaceListTask().execute(mBeforeTime);
		}
	}
	
	/**
	 * Fetches the newest page on a background thread; a TOAException becomes a null result, with
	 * the exception kept for onPostExecute.
	 */
	private class GetLatestPlaceListTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {

		@Override
		public void onPreExecute() {
			
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			
			long afterTime = params[0];

			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();
			
			try {

				placeList = PlaceTOA.getLatestFollowingPlaceList(
						mUid, 
						mUserName, 
						mRankTypeId, 
						mPageNo, 
						mPageSize, 
						afterTime);
				
				if (isCancelled()) {
					
				}
			}
			catch (TOAException ex) {
				
				Log.e(TAG, "GetLatestUserTask get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				placeList = null;
			}
			
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList) {

			if (placeList != null) {
				mRetryNo = 0;
			}

			// A non-null empty list counts as success with nothing new; only a null list with a
			// stored exception goes to handleException.
			if (placeList != null && !placeList.isEmpty()) {
				
				PreferenceFAO.putLong("Place_Nearby_Place_Last_refresh_Time", DateUtils.getCurrentTimeMills());
				
				refresh(placeList, 1);
				
				goTop();
				
				// The footer appears only after a first load that filled more than half a page:
				// with size 20, 11 places show it and 10 leave it hidden.
				if (mAfterTime == 0 && (placeList.size() > mPageSize / 2)) {
					
					showFooter();
				}
				
    			mGetLatestPlaceListTask = null;

    			onStopLoading();
			}
			
			else {

    			mGetLatestPlaceListTask = null;
				
				if (mException != null) {
					
					handleException();
				}
    		}

			onStopLoading();
			
			mGetLatestPlaceListTask = null;
		}
	}
	
	/**
	 * Fetches one page older than mBeforeTime, following the same null-on-error pattern as the
	 * latest-list task.
	 */
	private class GetOlderPlaceListTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {

		@Override
		public void onPreExecute() {
			
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			
			long beforeTime = params[0];

			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();
			
			try {

				placeList = PlaceTOA.getOlderFollowingPlaceList(
						mUid,
						mUserName, 
						mRankTypeId, 
						mPageNo, 
						mPageSize, 
						beforeTime);
				
				if (isCancelled()) {
					
				}
			}
			catch (TOAException ex) {
				
				Log.e(TAG, "GetOlderPlaceListTask get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				placeList = null;
			}
			
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList) {

			if (placeList != null) {
				mRetryNo = 0;
			}

			if (placeList != null && !placeList.isEmpty()) {

	    		refresh(placeList, 2);
				
				// Fewer than half a page means no more pages: 9 of 20 removes the footer, while 10
				// or more keeps it shown.
				if (placeList.size() < mPageSize / 2) {
					
					removeFooter();
				}
				else {

					showFooter();
				}
				
    			mGetOlderPlaceListTask = null;

    			onStopLoading();
			}
			else {
				
				mGetOlderPlaceListTask = null;
				
				if (mException != null) {

					handleException();
				}
				else {
					
					// An empty result with no error also ends load-more by removing the footer.
					removeFooter();
				}
			}

			onStopLoading();
			
			mGetOlderPlaceListTask = null;
		}
	}
}

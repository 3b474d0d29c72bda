/*
 * Shows a paged, time-ordered stream of items from followed users, and sends the user to the login
 * screen first if no one is logged in. onCreate builds the list with a hidden "load more" footer,
 * then starts a fetch through restartLoad; the mShouldRetrieveStream flag that triggers it starts
 * true and is also set when the saved refresh time is more than five minutes old. Two AsyncTasks
 * fetch pages: newer items after mAfterTime, and older items before mBeforeTime, which comes from
 * the last row in the list. Both tasks feed the adapter and set the footer the same way. On
 * failure they store mException for handleException, which retries a network error up to two times
 * (using mRequestTypeId to pick the request) or logs out on code 401.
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

public class UserFollowStreamActivity extends Activity 
{
	private static final String TAG = "com.foobar.activity.UserHomeFollowStreamActivity";
	private static final String INTENT_ACTION = "com.foobar.action.stream.UserFollowStream";
	private static final String INTENT_EXTRA_STREAM_TYPE_ID = "StreamTypeId";
	private static final String SIS_RUNNING_KEY = "running";
	/**
	 * 5 * 60 * 1000 = 300,000 ms, compared in onCreate against the time since the refresh stamp
	 * saved by GetLatestStreamTask.
	 */
	private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000;//5 minutes
	
	private RelativeLayout mRootLayout;	
	private ProgressIndicatorView mProgressIndicatorView;	
	private StreamListView mStreamListView;
	private TextView mLoadMoreTextView;	
	private StreamArrayAdatper mStreamArrayAdatper;
	
	/**
	 * Each task reference is cleared in its own onPostExecute; the doGet methods check it to
	 * refuse a second concurrent request of the same kind, and onDestroy cancels it if it is still
	 * running.
	 */
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestStreamTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderStreamTask;
	
	/**
	 * Set false on a network error and true once a retry has been scheduled.
	 */
	private boolean mIsInfoRetrieved;
	
	/**
	 * Stays 0 unless the intent carries a positive byte; sent with every latest and older request.
	 */
	private byte mStreamTypeId = 0;
	private boolean mIsListViewFooterAdded = false;
	
	private boolean mShouldRetrieveStream = true;
	
	/**
	 * Upper time bound for older-stream requests, taken from the createdAt of the last adapter row
	 * when the footer is clicked.
	 */
	private long mBeforeTime = 0;
	/**
	 * Lower time bound for latest-stream requests: reset to 0 by restartLoad and set from the
	 * first returned item after each non-empty latest page.
	 */
	private long mAfterTime = 0;
	private int mPageNo;
	/**
	 * Half of this (10) is the row count below which a page removes the load-more footer.
	 */
	private int mPageSize = 20;
	private boolean mIsLoading = false;
	private boolean mIsLastStream = false;	
	/**
	 * 1 means the latest stream and 2 means the older stream; each doGet method sets it, so the
	 * retry timer repeats the request that failed last.
	 */
	private int mRequestTypeId = 1;
	
	/**
	 * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute,
	 * which runs after it.
	 */
	private TOAException mException = null;
	/**
	 * Counts consecutive failures and is reset to 0 by any non-null result; while it is above 0,
	 * onRetrieveBegin shows no progress overlay.
	 */
	private int mRetryNo = 0;
	
	/**
	 * While paused, handleException skips the final error dialog and its onStopLoading call.
	 */
	private boolean mIsPaused = false;
	
	public static void show(Context context)
	{
		Intent homeIntent = new Intent(context, UserFollowStreamActivity.class);		
		context.startActivity(homeIntent);		        
	}
	
	public static void show(Context context, byte streamTypeId)
	{
		Intent homeIntent = new Intent(context, UserFollowStreamActivity.class);		
		homeIntent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, streamTypeId);
		context.startActivity(homeIntent);
	}
	
	private void parseIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			byte streamTypeId = extras.getByte(INTENT_EXTRA_STREAM_TYPE_ID);
			// getByte returns 0 when the extra is missing, and zero or negative values are
			// ignored, so mStreamTypeId keeps its default of 0.
			if(streamTypeId > 0)
			{
				mStreamTypeId = streamTypeId;
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		//Check if user has already logged in, if not, go to login screen
		if(!LoginAuth.isLogin())
		{
			// Passes the current intent on to the login screen, then finishes and returns so no
			// view is built for a logged-out user.
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}
		
		Intent intent = getIntent();			
		parseIntent(intent);		
			
		// Must come before setContentView; Android throws if a window feature is requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
    	
    	setContentView(R.layout.list_stream_user_follow);
    	
    	// Order matters: prepareView creates the list and footer view, prepareData creates the
    	// adapter, and populateView adds the footer before calling setAdapter, which older
    	// ListView versions require.
    	prepareView();
    	prepareData();
    	populateView();
    	prepareAction();
    	
    	// Defaults to 0 when the stamp was never written, so the first launch always passes the
    	// five-minute check.
    	long lastRefreshTime = PreferenceFAO.getLong("User_Follow_Stream_Last_refresh_Time", 0);
        long currentTimeMills = DateUtils.getCurrentTimeMills();
        
        //If is going to refresh the stream
        if(currentTimeMills - lastRefreshTime > REFRESH_THRESHOLD_STREAM)
        {
        	mShouldRetrieveStream = true;
        }
        
        //If need to retrieve stream from server
        if(mShouldRetrieveStream)
        {
        	restartLoad();
    	}    	    
    }	

	private void prepareView() 
	{
		mRootLayout = (RelativeLayout)findViewById(R.id.List_User_Follow_Stream_Root_RelativeLayout);
		mStreamListView = (StreamListView)findViewById(R.id.List_User_Follow_Stream_Stream_ListView);
		
		// The footer is built in code rather than in the layout; it stays hidden until a page
		// large enough arrives.
		mLoadMoreTextView = new TextView(this);
		mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoadMoreTextView.setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
	}
	
	private void prepareData() 
	{
		mStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
	}

	private void populateView() 
	{
		addFooter();
		mStreamListView.setAdapter(mStreamArrayAdatper);
	}
	
	private void prepareAction() 
	{
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				StreamCTO stream = (StreamCTO)mStreamArrayAdatper.getItem(position);
				if(stream != null)
				{
					UserStatusResponseStreamActivity.show(UserFollowStreamActivity.this, stream);
				}
			}
		});	
		
		// Does nothing when the list is empty or the last row's createdAt is not positive;
		// otherwise that timestamp becomes the before-time of the older request.
		mLoadMoreTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//Load more item
				if(mStreamArrayAdatper != null && mStreamArrayAdatper.getCount() > 0)
				{
					StreamCTO stream = (StreamCTO)mStreamArrayAdatper.getItem(mStreamArrayAdatper.getCount() - 1);
					long createdAt = stream.getCreatedAt();
					if(createdAt > 0)
					{
						mBeforeTime = createdAt;
						doGetOlderStream();
					}
				}
			}
		});	
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
        
        // Records only a running latest-stream task, not the older one.
        if((mGetLatestStreamTask != null) && (mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING)) 
        {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }               
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle b) 
	{
        super.onRestoreInstanceState(b);
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mIsPaused = true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mIsPaused = false;
	} 
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
    protected void onDestroy() 
    {
        // Both tasks are cancelled with interruption before super.onDestroy; tasks that are not
        // running are left alone.
        if ((mGetLatestStreamTask != null) && (mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING))
        {
        	mGetLatestStreamTask.cancel(true);
        }
        if ((mGetOlderStreamTask != null) && (mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING))
        {
        	mGetOlderStreamTask.cancel(true);
        }
        
        super.onDestroy();
    }   
	
	@SuppressWarnings("unused")
	private void updateProgress(String progress) 
	{
	}
	
	private void showProgress() 
	{	
		// Created only when absent, so repeated calls never stack more than one overlay on the
		// root layout.
		if(mProgressIndicatorView == null)
		{
    		mProgressIndicatorView = new ProgressIndicatorView(this);
    		mProgressIndicatorView.fadeIn();
    		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    		mRootLayout.addView(mProgressIndicatorView, layoutParams);    	
		}
	}
	
	private void hideProgress() 
	{
		if(mProgressIndicatorView != null)
		{
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			// Cleared so the next showProgress builds a fresh indicator.
			mProgressIndicatorView = null;
		}
	}
	
	private void refresh(ArrayList<StreamCTO> streamList, int refreshMode) 
	{
		mStreamArrayAdatper.refresh(streamList, refreshMode);
	}
	
	private void goTop() 
	{		
		mStreamListView.setSelection(0);
	}	
	
	private void addFooter() 
	{
		// The flag keeps the footer from being added twice; it is added hidden.
		if (!mIsListViewFooterAdded)
		{
			mStreamListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);
        	mIsListViewFooterAdded = true;
        }
	}
	
	private void removeFooter() 
	{		
		mStreamListView.removeFooterView(mLoadMoreTextView);
		mIsListViewFooterAdded = false;
	}
	
	private void showFooter() 
	{	
		mLoadMoreTextView.setVisibility(View.VISIBLE);
	}
	
	private void hideFooter() 
	{
		mLoadMoreTextView.setVisibility(View.GONE);
	}
	
	private void updateFooter(String msg) 
	{
		mLoadMoreTextView.setText(msg);
	}
	
	private boolean isEmpty() 
	{
		// A missing adapter counts as empty, and count reports 0 for it.
		return mStreamArrayAdatper == null ? true : mStreamArrayAdatper.isEmpty();
	}
	
	private int count() 
	{
		return mStreamArrayAdatper == null ? 0 : mStreamArrayAdatper.getCount();
	}
	
	private void handleException() 
	{	
		if(mException == null)
		{
			return;
		}
		
		int exceptionCode = mException.getExceptionCode();
		switch(exceptionCode)
		{
			//Network connection IO error: retry a limited number of times
			case 4: 
		    {
		    	mIsInfoRetrieved = false;
		    	mRetryNo++;
		    	// Trace: the first failure makes mRetryNo 1 and the second makes it 2, and each
		    	// schedules a retry; the third makes it 3 > 2 and stops with a dialog, so at most
		    	// two retries follow the original request.
		    	if(mRetryNo > 2)
		    	{
		    		if(!mIsPaused)
		    		{
		    			onStopLoading();
		    			WidgetUtils.showDialog(this, null, StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
		    		}
		    	}
		    	else
		    	{
		    		long delayTime = 1000 * 1;
		    		// TimerTask runs on the Timer's own thread, and AsyncTask.execute must be
		    		// called on the UI thread, which is why the retry goes through runOnUiThread.
		    		Timer timer = new Timer();
		    		try
		    		{
						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										// Handed from the Timer's thread to the UI thread; repeats whichever
										// request failed last, as chosen by mRequestTypeId.
										switch (mRequestTypeId)
										{
											//Latest stream
											case 1:
							    			{
							    				Log.i(TAG, "doGetLatestStream for retryNO " + mRetryNo);
							    				doGetLatestStream();
							    				break;
							    			}
					    			
							    			//Older stream
											case 2:
							    			{
							    				doGetOlderStream();
							    				break;
							    			}
										}
									}
								});
							}
						}, delayTime);
		    			mIsInfoRetrieved = true;
					}
		    		catch (IllegalArgumentException | IllegalStateException e)
					{
					}
		    	}
		    	
		    	break;
		    }
		    
			//Unauthorized: log out and go to login screen
			case 401:
			{
				LoginAuth.logoutAndCleanup();
				
				UserLoginActivity.show(this, getIntent());
				
				finish();
				break;
			}
		}		
		// Cleared on every path, so the same error is never handled twice.
		mException = null;
    }
 
	private void restartLoad() 
	{
		// Clears the lower time bound and any existing rows before fetching, so the list is
		// rebuilt from the first page.
		mAfterTime = 0;
    	
		if(!isEmpty())
		{
			mStreamArrayAdatper.cleanup();
		}
    	
    	doGetLatestStream();
	}  	 
  	
  	private void onRetrieveBegin() 
  	{
  		mIsLoading = true;
		// Only the first attempt shows the spinner, so automatic retries run without it.
		if (mRetryNo == 0)
		{
			showProgress();
		}
	}
  	
  	private void onStopLoading() 
  	{
  		mIsLoading = false;
   		hideProgress();
   	}
  	
  	private void doGetLatestStream()
  	{
    	// A second call while a latest request runs is dropped with a warning instead of starting
    	// a parallel fetch.
    	if((mGetLatestStreamTask != null) && (mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING))
    	{
    		Log.w(TAG, "Already retrieving latest home stream.");
    		return;
    	}
    	
    	mIsLoading = true;
    	mRequestTypeId = 1;
    	// mAfterTime is read now and reaches doInBackground as params[0].
    	mGetLatestStreamTask  = new  GetLatestStreamTask().execute(mAfterTime); 
	}
  	
  	private void doGetOlderStream()
  	{
    	if((mGetOlderStreamTask != null) && (mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING))
    	{
    		Log.w(TAG, "Already retrieving older user follow stream.");
    		return;
    	}
    	
    	mIsLoading = true;
    	mRequestTypeId = 2;
    	mGetOlderStreamTask  = new  GetOlderStreamTask().execute(mBeforeTime);
	}
  	
  	private class GetLatestStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> 
	{
		@Override
    	public void onPreExecute() 
		{
			onRetrieveBegin();
    	}

        @Override
        public void onProgressUpdate(Void... progress) 
        {
        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params)
        {
        	ArrayList<StreamCTO> streamList = null;
        	long afterTime = params[0];
        	
        	streamList = new ArrayList<StreamCTO>();
        	try 
            { 
        		 // Returning null on failure, as opposed to an empty list, is how onPostExecute
        		 // tells an error from an empty page.
        		 streamList = UserStreamTOA.getLatestUserHomeFollowStreamTimeList(mPageNo, mPageSize, afterTime, mStreamTypeId);
            } 
        	catch(TOAException ex) 
        	{
            	Log.e(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
            	mException = ex;
            	return null;
            }
                            
            return streamList;
        }

        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) 
        {        	
        	if (streamList != null)
        	{
        		// Any successful reply, even an empty one, ends the retry sequence.
        		mRetryNo = 0;
        	}
        	// Non-empty pages save the refresh stamp read by onCreate, go into the adapter with
        	// mode 1 and scroll the list to the top.
        	if (streamList != null && !streamList.isEmpty()) 
        	{
        		PreferenceFAO.putLong("User_Follow_Stream_Last_refresh_Time", DateUtils.getCurrentTimeMills());
     		    refresh(streamList, 1);
        		goTop();
        		
        		//Update after time
        		mAfterTime = streamList.get(0).getCreatedAt();
        		
        		// Example with mPageSize 20: 9 rows removes the footer, 10 or more shows it.
        		if(streamList.size() < (mPageSize/2))
        		{
        			removeFooter();
        		}
        		else
        		{
		        	showFooter();
        		}
		        
		        mGetLatestStreamTask = null;
		        onStopLoading();
        	}
        	else if(streamList == null)
        	{
        		mGetLatestStreamTask = null;
        		handleException();
        	}
        	
        	// Shared cleanup that runs for every outcome.
        	onStopLoading();
    		mGetLatestStreamTask = null;
        }        
    }

  	private class GetOlderStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> 
	{
		@Override
    	public void onPreExecute() 
		{
			onRetrieveBegin();
    	}

        @Override
        public void onProgressUpdate(Void... progress) 
        {
        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params)
        {
        	ArrayList<StreamCTO> streamList = null;
        	long beforeTime = params[0];
        	
        	streamList = new ArrayList<StreamCTO>();
        	try 
            { 
        		 // Unlike the latest task, it sets the result to null and falls through rather
        		 // than returning early; either way null means failure.
        		 streamList = UserStreamTOA.getOlderUserHomeFollowStreamTimeList(mPageNo, mPageSize, beforeTime, mStreamTypeId);
            } 
        	catch(TOAException ex) 
        	{
            	Log.e(TAG, "GetOlderStreamTask get TOAException: " + ex.getMessage(), ex);
            	mException = ex;
            	streamList = null;
            }
                            
            return streamList;
        }

        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) 
        {        	
        	if (streamList != null)
        	{
        		mRetryNo = 0;
        	}
        	if (streamList != null && !streamList.isEmpty()) 
        	{
     		    // Older pages go into the adapter with mode 2 and leave the scroll position alone.
     		    refresh(streamList, 2);
     		    
     		    if(streamList.size() < (mPageSize/2))
     		    {
     		    	removeFooter();
     		    }
     		    else
     		    {
     		    	showFooter();
     		    }
     		    
		        mGetOlderStreamTask = null;
    			onStopLoading();
        	} 
        	else 
        	{
           		mGetOlderStreamTask = null;
           		// A null result with a stored exception is an error; an empty result with none
           		// means there are no older items, so the footer is removed.
           		if(mException != null)
           		{
           			handleException();
           		}
           		else
           		{
           			removeFooter();
           		}
            }
        	
        	onStopLoading();
    		mGetOlderStreamTask = null;
        }
     }
}

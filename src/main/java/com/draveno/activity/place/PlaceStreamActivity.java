/*
 * Shows a list of stream entries around one place, fetched in pages in the background, with a
 * six-button segmented control that picks the search radius. onCreate sends users who are not
 * logged in to the login screen, reads the place from the launch intent, builds the views, adapter
 * and listeners, then calls restartLoad. Newest entries come from GetLatestStreamTask, keyed on
 * mAfterTime. Older pages come from GetOlderStreamTask, keyed on mBeforeTime, which the "load
 * more" footer takes from the last list item. Both tasks feed the shared adapter. A failure stored
 * in mException is handled on the UI thread by handleException, which can schedule up to two
 * delayed retries of whichever request mRequestTypeId names.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapStreamShowActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the segmented control listener, so radius taps arrive at OnButtonSelected on this
 * activity.
 */
public class PlaceStreamActivity extends Activity implements SegmentedControlView.OnButtonSelectedListener {
	/**
	 * Extra keys written by the show overloads and read back by parseIntent.
	 */
	public static final String INTENT_EXTRA_PLACE_ID = "puid";
	public static final String INTENT_EXTRA_PLACE_LONGITUDE = "longitude";
	public static final String INTENT_EXTRA_PLACE_LATITUDE = "latitude";
	public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
	private static final String INTENT_ACTION = "com.foobar.action.place.PlaceStream";
	
	private static final String TAG = "com.foobar.activity.PlaceStreamActivity";
	
	private static final String SIS_RUNNING_KEY = "running";
	
	/**
	 * 5 × 60 × 1000 = 300000 ms, compared in onCreate against the stored time of the last
	 * successful latest fetch.
	 */
	private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000L;
	
	RelativeLayout mRootLayout;
	// the view control
	private StreamListView mStreamListView;
	
    private SegmentedControlView mSegmentedControlView;
    private Button mBackButton;
    private Button mMapViewButton;
    private StreamArrayAdatper mStreamArrayAdatper;
	private TextView mLoadMoreTextView;
    
	
	/**
	 * Page number and cursors are passed along with every PlaceTOA fetch; the time fields below
	 * decide which page is asked for.
	 */
	private int mPageNo;
	private long mAfterCursor;
	private long mBeforeCursor;
	
	
	private String mPuid = null;
	private double mLongitude = 0;
	private double mLatitude = 0;
	
	private PlaceTO mPlaceTO;
	
	/**
	 * Guards addFooter so the footer view is never added to the list twice; removeFooter clears it
	 * so restartLoad can add it again.
	 */
	private boolean mIsListViewFooterAdded = false;
	private boolean mShouldRetrieveStream = true;
	/**
	 * Starts at 1, which setSelectedSegmentButton maps to button 0; only OnButtonSelected changes
	 * it.
	 */
	private byte mRadiusTypeId = 1;
	private byte mStreamTypeId = 0;
	private byte mRankTypeId = 0;
    /**
     * mBeforeTime is the created-at of the oldest shown entry, set by the footer click; mAfterTime
     * is the created-at of the newest entry, reset to 0 by restartLoad.
     */
    private long mBeforeTime = 0;
    private long mAfterTime = 0; 
    /**
     * A page smaller than half this size (20 / 2 = 10) removes the footer after a fetch.
     */
    private int mPageSize = 20;
	
	/**
	 * Non-null while a fetch may be running; the doGet methods check for RUNNING to avoid two
	 * parallel fetches of one kind, and onDestroy cancels them.
	 */
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestStreamTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderStreamTask;
	
	private boolean mIsLoading = false;
	private boolean mIsLastStream = false;
	
	private boolean mIsInfoRetrieved;
	/**
	 * Records which fetch was started last, LatestStreamTask or OlderStreamTask, so a delayed
	 * retry repeats the same one.
	 */
	private int mRequestTypeId = 1;
	
	/**
	 * Written by doInBackground on a worker thread and read in onPostExecute on the UI thread;
	 * handleException clears it.
	 */
	private TOAException mException = null;
	/**
	 * Counts consecutive failures; any non-null result resets it to 0.
	 */
	private int mRetryNo = 0;
	/**
	 * While true, handleException shows no error dialog after the final failed retry.
	 */
	private boolean mIsPaused = false;
	
	/**
	 * Null whenever no indicator is on screen; showProgress creates it and hideProgress drops it.
	 */
	private ProgressIndicatorView mProgressIndicatorView;
	
	/**
     * Send an Intent to launch the activity.
     */
    public static void show(Context context) {
        // With no extras parseIntent leaves mPlaceTO null, and both doGet methods then return
        // without fetching anything.
        final Intent intent = new Intent(context, PlaceStreamActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * Send an Intent to launch the activity.
     */
    public static void show(Context context, String puid) {
        // parseIntent builds a PlaceTO from this id alone, with coordinates of 0.0 because
        // Bundle.getDouble returns 0.0 for a missing key.
        final Intent intent = new Intent(context, PlaceStreamActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
        context.startActivity(intent);
    }
    
    /**
     * Send an Intent to launch the activity.
     */
    public static void show(Context context, PlaceTO placeTO) {
        final Intent intent = new Intent(context, PlaceStreamActivity.class);
        // The parcelable PlaceTO is used as is and overrides any id or coordinates.
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        context.startActivity(intent);
    }
    
    /**
     * parseIntent builds a PlaceTO with a null id when either coordinate is nonzero; exactly (0,
     * 0) leaves no place and no fetch.
     */
    public static void show(Context context, double longitude, double latitude) {
        final Intent intent = new Intent(context, PlaceStreamActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
        intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);
        context.startActivity(intent);
    }
	
	/**
	 * A parcelable PlaceTO wins; otherwise a non-empty id, then any nonzero coordinate, produces a
	 * new PlaceTO. For example, extras with only the id "x" yield PlaceTO("x", 0, 0.0, 0.0, null,
	 * null).
	 */
	private void parseIntent(Intent intent)
	{	
		Bundle extras = intent.getExtras();
		
		if(extras != null)
		{
			mPuid = extras.getString(INTENT_EXTRA_PLACE_ID);
			mLongitude = extras.getDouble(INTENT_EXTRA_PLACE_LONGITUDE);
			mLatitude = extras.getDouble(INTENT_EXTRA_PLACE_LATITUDE);
			
			mPlaceTO = extras.getParcelable(INTENT_EXTRA_PLACE_TO);
			
			if(mPlaceTO == null)
			{
				Log.i(TAG, "mPlaceTO parsed to be null");
				if(!StringUtils.isNullOrEmpty(mPuid))
				{
					mPlaceTO = new PlaceTO(mPuid, (byte)0,mLongitude, mLatitude,null,null);
				}
				else if(mLongitude != 0|| mLatitude != 0)
				{
					mPlaceTO = new PlaceTO(mPuid, (byte)0,mLongitude, mLatitude,null,null);
				}
			}
		}
		
	}
	
    @Override
	public void OnButtonSelected(SegmentedControlView segmentedControlView, int buttonIndex) {
		 // buttonIndex is zero-based, so adding 1 gives cases 1 to 6, mapped to radius ids 1, 3,
		 // 4, 5, 6 and 7. For example, index 2 selects case 3 and radius 4. Tapping the radius
		 // already in use does nothing; a new one resets the stream type and reloads.
		 switch((buttonIndex+1)) 
		 {
	        case 1:
	        	if(mRadiusTypeId != 1)
	        	{
	        		mRadiusTypeId = 1;
	        		mStreamTypeId = 0;
	        		restartLoad();
	        	}
	        	
	            break;
	        case 2:
	        	if(mRadiusTypeId != 3)
	        	{
	        		mRadiusTypeId = 3;
	        		mStreamTypeId = 0;
	        		restartLoad();
	        	}
	            break;
	        case 3:
	        	if(mRadiusTypeId != 4)
	        	{
	        		mRadiusTypeId = 4;
	        		mStreamTypeId = 0;
	        		restartLoad();
	        	}
	            break;
	        case 4:
	        	if(mRadiusTypeId != 5)
	        	{
	        		mRadiusTypeId = 5;
	        		mStreamTypeId = 0;
	        		restartLoad();
	        	}
	            break;
	        case 5:
	        	if(mRadiusTypeId != 6)
	        	{
	        		mRadiusTypeId = 6;
	        		mStreamTypeId = 0;
	        		restartLoad();
	        	}
	            break;
	        case 6:
	        	if(mRadiusTypeId != 7)
	        	{
	        		mRadiusTypeId = 7;
	        		mStreamTypeId = 0;
	        		restartLoad();
	        	}
	            break;
	            
	        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The original intent is handed to the login screen, and the early return skips all view
		// and data setup for this instance.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The intent is parsed before any view work, so mPlaceTO is ready when restartLoad starts
		// the first fetch.
		final Intent intent = getIntent();
		
		parseIntent(intent);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.list_place_nearby_stream);
		
		// Order matters: prepareView creates the footer text view and prepareData creates the
		// adapter, and populateView needs both; prepareAction then attaches listeners to the
		// finished views.
		prepareView();
		
		prepareData();
		
		populateView();
		
		prepareAction();
		
		// A missing key reads as 0, so the first run always counts as stale. Stored 1000 and
		// current 400000 give 399000 > 300000; restartLoad runs in either case.
		long streamLastFreshTime = PreferenceFAO.getLong("Place_Stream_Last_refresh_Time", 0);
		long current = DateUtils.getCurrentTimeMills();
		if((current-streamLastFreshTime) > REFRESH_THRESHOLD_STREAM)
		{
			mShouldRetrieveStream = true;
		}
		restartLoad();
	}
	
	private void prepareView() {
		
		mRootLayout = (RelativeLayout) this.findViewById(R.id.List_Place_Nearby_Stream_Root_RelativeLayout);
		mStreamListView = (StreamListView) this.findViewById(R.id.List_Place_Nearby_Stream_Stream_ListView);
		
		mBackButton = (Button) this.findViewById(R.id.Button_Back_Button);
		mMapViewButton = (Button) this.findViewById(R.id.Button_MapView_Button);
		
		mSegmentedControlView = (SegmentedControlView) this.findViewById(R.id.Nearby_Radius_SegmentedControlView);

		// The footer is built in code and stays hidden until a large enough page arrives.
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
		 String [] buttonText = {StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Exact),
				 				 StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Block),
				 				 StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Neighbor),
				 				 StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_District),
				 				 StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_City),
				 				 StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Metro)};
		 
		 // Six buttons at 50 each give the total width of 300 passed with height 30.
		 int numberOfButtons = 6;
		 int totalWidth = numberOfButtons * 50;
		 mSegmentedControlView.addViews(this,numberOfButtons,totalWidth,30,buttonText);
		 mSegmentedControlView.setOnButtonSelectedListener(this);
		 setSelectedSegmentButton();
		 
		 // On older Android releases, ListView requires footer views to be added before
		 // setAdapter, which is why the footer comes first.
		 addFooter();
		 
		 mStreamListView.setAdapter(mStreamArrayAdatper);
	}
	
	private void prepareAction() {
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final StreamCTO stream = (StreamCTO) mStreamArrayAdatper.getItem(position);		
				// The null check skips positions that have no stream entry.
				if(stream != null)
	    		{
	    			showStream(stream);
	    		}
			}
			
		});
		
		mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The created-at of the last entry becomes mBeforeTime for the older fetch. An
				// empty list, or a time of 0 or less, starts no request.
				if(mStreamArrayAdatper != null && mStreamArrayAdatper.getCount() > 0)
				{					
					StreamCTO lastStream = (StreamCTO) mStreamArrayAdatper.getItem(mStreamArrayAdatper.getCount() - 1);
					long lastStreamTime = lastStream.getCreatedAt();
					
					if(lastStreamTime > 0)
					{
						mBeforeTime = lastStreamTime;
						doGetOlderStream();
					}
				}
			}
		});
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		mMapViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends at most the last 20 entries to the map. With 35 entries, listSize is 20
				// and indices 15 to 34 are copied; with 8 entries, all 8 are copied in order.
				ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
				ArrayList<StreamCTO> entireList = mStreamArrayAdatper.getStreamList();
				if (entireList == null || entireList.isEmpty()) {
					return;
				}
				int entireSize = entireList.size();
				int listSize = Math.min(20, entireSize);
				for (int i = 0; i < listSize; i++) {
					streamList.add(entireList.get(entireSize - listSize + i));
				}
				MapStreamShowActivity.show(v.getContext(), streamList, null);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    
	    //store the retrieve task state
	    if(mGetLatestStreamTask !=null && mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	    
	    if(mGetOlderStreamTask !=null && mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
 	
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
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
		
		// With cancel(true), AsyncTask skips onPostExecute for a cancelled task, so no result
		// touches the views after destruction.
		if(mGetLatestStreamTask != null && mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetLatestStreamTask.cancel(true);
		}
		
		if(mGetOlderStreamTask != null && mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetOlderStreamTask.cancel(true);
		}
		
		
		super.onDestroy();
	}
	
	private void cancel() {
		finish();
	}
	
	private void showStream(final StreamCTO stream)
	{
		ActivityUtils.showStream(this, stream);
    }
	
	private void setSelectedSegmentButton()
	{
		// Inverse of OnButtonSelected, mapping radius ids 1 and 3–7 back to button indexes 0–5;
		// any other id leaves the selection unchanged.
		switch(mRadiusTypeId) {
	        case 1:
	        	mSegmentedControlView.setSelectedButton(0);
	            break;
	        case 3:
	        	mSegmentedControlView.setSelectedButton(1);
	            break;
	        case 4:
	        	mSegmentedControlView.setSelectedButton(2);
	            break;
	        case 5:
	        	mSegmentedControlView.setSelectedButton(3);
	            break;
	        case 6:
	        	mSegmentedControlView.setSelectedButton(4);
	            break;
	        case 7:
	        	mSegmentedControlView.setSelectedButton(5);
	            break;
	            
	        }
	}

	private void updateProgress(String msg) {

	}

	
	private void showProgress() {
		// Created at most once, so repeated calls while it is shown do nothing; it is centred in
		// the root layout.
		if(mProgressIndicatorView ==null)
		{
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
			
		}

	}
	
	private void hideProgress() {
		// Dropping the reference lets the next showProgress add a fresh indicator.
		if(mProgressIndicatorView !=null)
		{
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}
	
	private void refresh(ArrayList<StreamCTO> list, int refreshMode)
	{
		// The request type constant doubles as the refresh mode, telling the adapter which fetch
		// produced the list.
		mStreamArrayAdatper.refresh(list, refreshMode);	
	}
	
	private void goTop()
	{
		mStreamListView.setSelection(0);
	}
	
	 private void addFooter()
	 {
		 if(mIsListViewFooterAdded == false)
		 {
			 mStreamListView.addFooterView(mLoadMoreTextView);
			 mLoadMoreTextView.setVisibility(View.GONE);
			 mIsListViewFooterAdded = true;
    	 }
	 }
	 
	 private void removeFooter()
	 {
		 // Removes the footer entirely rather than hiding it; restartLoad's addFooter puts it
		 // back, hidden.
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
		// A missing adapter counts as empty, and count() then returns 0.
		return mStreamArrayAdatper == null? true:mStreamArrayAdatper.isEmpty();
	 }
	 

	 private int count()
	 {
		return mStreamArrayAdatper == null? 0:mStreamArrayAdatper.getCount();
	 }
	 
	 private void restartLoad()
	 {
		// Resetting mAfterTime to 0 makes the next latest fetch start from the newest page rather
		// than after the previous newest entry.
		mAfterTime = 0;
		if(mGetLatestStreamTask != null && mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetLatestStreamTask.cancel(true);
			mGetLatestStreamTask = null;
		}
		// Existing entries are cleared before the new radius's page arrives, so the two result
		// sets are never mixed.
		if(isEmpty() == false)
		{
			mStreamArrayAdatper.cleanup();
		}
		
		addFooter();
		doGetLatestStream();
	 
	 }
	 
	 private void onRetrieveBegin()
	 {
		 mIsLoading = true;
		 
		 // Only the first attempt shows the indicator; timer-driven retries, where mRetryNo is
		 // above 0, run without it.
		 if(mRetryNo == 0)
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
		// With no place parsed from the intent, nothing is fetched and the list stays empty.
		if(mPlaceTO == null)
		{
			return;
		}
		
		if(mGetLatestStreamTask != null && mGetLatestStreamTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			Log.w(TAG, "Already retrieving latest place stream.");
			return;
		}
		
		mIsLoading = true;
		// Recorded before execute so that a failure's retry in handleException repeats this fetch.
		mRequestTypeId = LatestStreamTask;
		mGetLatestStreamTask = new GetLatestStreamTask();
		mGetLatestStreamTask.execute(mAfterTime);
	}
	
	private void doGetOlderStream()
	{
		if(mPlaceTO == null)
		{
			return;
		}
		
		if(mGetOlderStreamTask != null && mGetOlderStreamTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			Log.w(TAG, "Already retrieving older place stream.");
			return;
		}
		
		mIsLoading = true;
		// Recorded so that a failed older fetch is the one retried.
		mRequestTypeId = OlderStreamTask;
		mGetOlderStreamTask = new GetOlderStreamTask();
		mGetOlderStreamTask.execute(mBeforeTime);
	}
	
	/**
	 * These values serve both as mRequestTypeId and as the adapter refresh mode.
	 */
	private static final int LatestStreamTask = 1;
	private static final int OlderStreamTask = 2;
	
	/**
	 * Code 4 retries up to twice, 1000 ms apart. Tracing three straight failures: mRetryNo becomes
	 * 1 (retry), 2 (retry), then 3 > 2, which shows the dialog unless paused and resets the count
	 * to 0. Code 401 logs out and opens the login screen.
	 */
	private void handleException()
	{
		if(mException != null)
		{
			int exceptionCode = mException.getExceptionCode();
			
			switch(exceptionCode)
			{
				case 4:
				//try to reconnect the network
					mIsInfoRetrieved = false;
					mRetryNo++;
					if(mRetryNo <= 2)
					{
						//retry after one second
						long delay = 1000;
												
						// Timer runs its task on its own thread, while AsyncTask must be executed
						// from the UI thread.
						Timer timer = new Timer();
						try
						{
							// The TimerTask hands the retry to the UI thread. mRequestTypeId, set by
							// the last doGet call, picks which fetch is repeated.
							timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										public void run() {
											switch(mRequestTypeId)
											{
											case LatestStreamTask:
												doGetLatestStream();
												break;
											case OlderStreamTask:
												doGetOlderStream();
												break;
											}	
										}
									});
								}
							}, delay);
							// Left false if schedule throws, which the empty catches swallow.
							mIsInfoRetrieved = true;
						}
						catch(IllegalArgumentException er)
						{
							//ignore
						}
						catch(IllegalStateException err)
						{
							//ignore
						}
					}
					else
					{
						if(mIsPaused == false)
						{
							onStopLoading();
							WidgetUtils.showDialog(PlaceStreamActivity.this, null, 
									StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
						}
						mRetryNo = 0;
					}
					break;
				// Logs the user out, reopens login with this activity's intent, and closes this
				// screen.
				case 401:
					LoginAuth.logoutAndCleanup();
					UserLoginActivity.show(this, getIntent());
					finish();
				default:
					break;				
			}
			// Clearing the exception stops a later null result from handling the same failure
			// again.
			mException = null;
		}
	}
	
	

	/**
	 * Fetches entries newer than mAfterTime, reading the activity's fields directly from its
	 * background thread.
	 */
	private class GetLatestStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>>
	{
		
		@Override
		protected void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {

		}
		
		@Override
		protected ArrayList<StreamCTO> doInBackground(Long... params) {
		
			long pivotStreamId = params[0];
			ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
			try
			{
				// A TOAException becomes a null result, which onPostExecute treats as a failure;
				// an empty list is a success with nothing new.
				streamList = PlaceTOA.getLatestPlaceStreamTimeList(mPlaceTO,mRadiusTypeId,mStreamTypeId,mRankTypeId,
						mPageNo,mPageSize,mAfterTime,mAfterCursor);
			    if(isCancelled())
				{
					return streamList;
				}
			}
			catch(TOAException er)
			{
				Log.e(TAG, "GetLatestStreamTask get TOAException: " + er.getMessage(), er);
				mException = er;
				streamList = null;
			}
			
			return streamList;
		}
		
				
		@Override
		protected void onPostExecute(ArrayList<StreamCTO> result) {
			
			// Any non-null result, even an empty one, counts as success and ends the retry
			// sequence.
			if(result != null)
			{
				mRetryNo = 0;
			}
			if(result != null && !result.isEmpty())
			{
				// The refresh time is stored only when entries actually arrived.
				PreferenceFAO.putLong("Place_Stream_Last_refresh_Time", DateUtils.getCurrentTimeMills());
				refresh(result,PlaceStreamActivity.LatestStreamTask);
				goTop();
				// The first entry's created-at becomes the lower bound for the next latest fetch.
				mAfterTime = result.get(0).getCreatedAt();
				Log.i(TAG, "doGetLatestStream return result size " + result.size());
				// Fewer than 10 results remove the footer; for example, 7 remove it and 12 show
				// it.
				if(result.size() < mPageSize/2)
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
			else if(result == null)
			{
				mGetLatestStreamTask = null;
				if(mException != null)
				{
					handleException();
				}
			}
			
			onStopLoading();
			mGetLatestStreamTask = null;
		}		
	}
	
	/**
	 * Fetches entries older than mBeforeTime, which the footer click set from the last shown
	 * entry.
	 */
	private class GetOlderStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>>
	{
		
		@Override
		protected void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {

		}
		
		@Override
		protected ArrayList<StreamCTO> doInBackground(Long... params) {
		
			long pivotStreamId = params[0];
			ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
			try
			{
				// A TOAException here likewise yields null and is retried through handleException
				// as an older fetch.
				streamList = PlaceTOA.getOlderPlaceStreamTimeList(mPlaceTO,mRadiusTypeId,mStreamTypeId,mRankTypeId,
						mPageNo,mPageSize,mBeforeTime,mBeforeCursor);
			    if(isCancelled())
				{
					return streamList;
				}
			}
			catch(TOAException er)
			{
				Log.e(TAG, "GetOlderStreamTask get TOAException: " + er.getMessage(), er);
				mException = er;
				streamList = null;
			}
			
			return streamList;
		}
		
				
		@Override
		protected void onPostExecute(ArrayList<StreamCTO> result) {
			
			if(result != null)
			{
				mRetryNo = 0;
			}
			if(result != null && !result.isEmpty())
			{
				refresh(result,PlaceStreamActivity.OlderStreamTask);
				// Same half-page rule as the latest fetch: fewer than 10 older entries end the
				// "load more" footer.
				if(result.size() < mPageSize/2)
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
			else if(result == null)
			{
				mGetOlderStreamTask = null;
				if(mException != null)
				{
					handleException();
				}
			}
			
			onStopLoading();
			mGetOlderStreamTask = null;
		}		
	}

}

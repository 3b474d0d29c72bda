/*
 * Shows two paged lists of users tied to one place, check-in users (type 42) and favoriting users
 * (type 43), and switches between them with a two-button segmented control. onCreate requires a
 * login, builds the place from the intent extras, wires the views and then calls restartLoad to
 * fetch the first page of the selected list. Each list has its own adapter and its own pair of
 * AsyncTasks, one for newer rows and one for older rows. The tasks read shared cursor fields
 * (times, uids, page numbers) that refreshLatest, loadMore or restartLoad set just before launch.
 * On completion they merge the rows into that list's adapter, update its last-page flag and redraw
 * the footer. A failure is stored in mException on the background thread and acted on later, on
 * the UI thread, by handleException.
 */
package com.draveno.activity.place;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.BaseActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapUserShowActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.UserCTO;
import com.draveno.datasource.UserArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlaceCheckinUserFavoriterActivity extends BaseActivity 
	implements SegmentedControlView.OnButtonSelectedListener, StreamListView.OnNeedLatestListener
{
//-------------------
// XXX Constant
	private static final String TAG = "com.foobar.activity.PlaceCheckinUserFavoriterActivity";
	private static final String INTENT_ACTION = "com.foobar.action.place.PlaceCheckinUserFavoriterActivity";
	/**
	 * Extra for the list to open first; parseIntent only accepts positive values, so a missing
	 * extra (read as 0) keeps the default 42.
	 */
	private static final String INTENT_EXTRA_DATA_SOURCE_TYPE_ID = "DataSourceTypeId";

	/**
	 * Public extra keys read back by parseIntent; callers may pass a place id, a PlaceTO, or bare
	 * coordinates.
	 */
	public static final String INTENT_EXTRA_PLACE_ID = "puid";
	public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
	public static final String INTENT_EXTRA_PLACE_LONGITUDE = "longitude";
	public static final String INTENT_EXTRA_PLACE_LATITUDE = "latitude";
	
	/**
	 * Written as true by onSaveInstanceState when any of the four load tasks is running at that
	 * moment.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	
//----------------------------
// XXX intent related
	public static void show(Context context)
	{
        final Intent intent = new Intent(context, PlaceCheckinUserFavoriterActivity.class);
        context.startActivity(intent);
	}

	/**
	 * Either puid or pto may be null; when pto is non-null, parseIntent takes the id and
	 * coordinates from it and ignores the puid passed here.
	 */
	public static void show(Context context, String puid, PlaceTO pto, int dataSourceTypeId)
	{
        final Intent intent = new Intent(context, PlaceCheckinUserFavoriterActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, pto);
        intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, dataSourceTypeId);
        
        context.startActivity(intent);
	}
	
	/**
	 * Coordinates only; parseIntent builds a PlaceTO from them with a null place id, provided at
	 * least one coordinate is non-zero.
	 */
	public static void show(Context context, double longitude, double latitude, int dataSourceTypeId)
	{
        final Intent intent = new Intent(context, PlaceCheckinUserFavoriterActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
        intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);
        intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, dataSourceTypeId);
        
        context.startActivity(intent);		
	}
	
	/**
	 * Resolves the place in priority order: a parcelled PlaceTO wins and the id and coordinate
	 * fields are copied from it; otherwise a non-empty puid builds a PlaceTO; otherwise any
	 * non-zero coordinate builds one. With none of these, the activity is asked to finish and
	 * mPlaceTO stays null.
	 */
	private void parseIntent(Intent intent)
	{
		final Bundle b = intent.getExtras();
		if(b != null)
		{
			mPuid = b.getString(INTENT_EXTRA_PLACE_ID);
			mPlaceTO = (PlaceTO)b.getParcelable(INTENT_EXTRA_PLACE_TO);
			// Place type id handed to every PlaceTO built here from bare extras.
			final byte placeTypeId = 0;
			// Bundle.getDouble returns 0.0 for an absent key, which is why 0/0 is treated below as
			// "no coordinates given".
			mLongitude = b.getDouble(INTENT_EXTRA_PLACE_LONGITUDE);
			mLatitude = b.getDouble(INTENT_EXTRA_PLACE_LATITUDE);
		
			if(mPlaceTO == null
					&& StringUtils.isNullOrEmpty(mPuid)
					&& mLongitude == 0 && mLatitude == 0
					)
			{
				// finish() only closes the activity after the current callback returns, so the
				// rest of this method and of onCreate still runs.
				this.finish();
			}			
			if(mPlaceTO == null)
			{
				if(!StringUtils.isNullOrEmpty(mPuid))
				{
					mPlaceTO = new PlaceTO(	
							mPuid, 
							placeTypeId, 
							mLongitude, 
							mLatitude, 
							null, 
							null
							);
				}
				else if(mLongitude != 0 || mLatitude != 0)
				{
					mPlaceTO = new PlaceTO(	
							mPuid, 
							placeTypeId, 
							mLongitude, 
							mLatitude, 
							null, 
							null
							);
				}
			}
			else
			{
				mPuid = mPlaceTO.getPuid();
				mLongitude = mPlaceTO.getLongitude();
				mLatitude = mPlaceTO.getLatitude();
			}
			
			// getInt yields 0 when the extra is absent, so only a positive value replaces the
			// default list type.
			final int dataSourceTypeId = b.getInt(INTENT_EXTRA_DATA_SOURCE_TYPE_ID);
			if(dataSourceTypeId > 0)
			{
				mDataSourceTypeId = dataSourceTypeId;
			}
		}
	}

//------------
// XXX view related
    private RelativeLayout mRootLayout;
    private StreamListView mStreamListView;

    private Button mBackButton;
    private Button mMapViewButton;
    
//------------
// XXX data related
	private String mPuid = null;
	private PlaceTO mPlaceTO = null;
	private double mLongitude = 0;
	private double mLatitude = 0;
	
//------------
// XXX Data
	// 42: check-in users, 43: favoriting users
	private int mDataSourceTypeId = 42;
	private SegmentedControlView mDatasourceSegmentedControlView;
	/**
	 * Tracks whether mLoadMoreTextView is attached, so addFooter never adds it twice and
	 * updateDataSource knows when to remove it first.
	 */
	private boolean mIsListViewFooterAdded = false;
	/**
	 * One footer view serves both as the tap-to-load-more button and as the "no users" message,
	 * depending on what updateProgress writes into it.
	 */
	private View mLoadMoreTextView;

//---------------
// XXX Data source
	private UserArrayAdapter mNearbyUserArrayAdapter;
	/**
	 * Backs the type 43 list; prepareData hands it the place.
	 */
	private UserArrayAdapter mFollowingUserArrayAdatper;
	
//---------------
// XXX for the load tasks
	private AsyncTask<Long, Void, ArrayList<UserCTO>> 	mGetLatestNearbyUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> 	mGetOlderNearbyUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> 	mGetLatestFollowingUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>>	mGetOlderFollowingUserTask;	
	
    /**
     * Paging cursors: refreshLatest fills the "after" pair from the first row, loadMore fills the
     * "before" pair from the last row, and restartLoad zeroes all four.
     */
    private long	mBeforeTime = 0;
    private long	mAfterTime = 0;	
    private int		mBeforeUid, mAfterUid;
    /**
     * Rows asked for per request; isLastStream and cleanupScroll also use it for their arithmetic.
     */
    private int		mPageSize = 20;
    /**
     * Filter values passed unchanged to PlaceTOA; fields without an initializer start at 0 or
     * false.
     */
    private byte	mCheckinUserTypeId = 0;
    private byte	mUserTypeId;
    private byte	mFriendshipTypeId = 0;
    private byte	mNearbyRadiusTypeId = 1;
    private int		mNearbyPageNo;
    private int		mFollowingPageNo;
    private byte	mNearbyRankTypeId;
    private byte 	mFollowingRankTypeId;
    private boolean	mIsDistinct;

//----------
// XXX Automatic retry
    private int 				mRetryNo;
    /**
     * Written by a task's doInBackground on TOAException and read in its onPostExecute;
     * handleException clears it after acting on it.
     */
    private TOAException  		mException = null;
    
//----------
// XXX loading
    private boolean mIsNearbyLastStream = false;
    private boolean mIsFollowingLastStream = false;
	/**
	 * Created by showProgress and nulled by hideProgress, so null means no indicator is on screen.
	 */
	private ProgressIndicatorView mProgressIndicatorView;
    private boolean mIsLoading = false;
    
    // 1: latest, 2: older
    private int mRequestTypeId = 1;
    
    private boolean mIsInfoRetrieved;
    /**
     * Mirrors onPause/onResume so handleException does not open the retry dialog while the
     * activity is paused.
     */
    private boolean mIsPaused;
    /**
     * Whether a response has arrived for that list; updateProgress shows the "no users" text only
     * after this is set, so an empty list shows no such message before its first load ends.
     */
    private boolean mIsNearbyReceived;
    private boolean mIsFollowingReceived;

//------------
// XXX Action listeners
    private View.OnClickListener mLoadMoreButtonOnClickListener = 
    		new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadMore();
			}
    	};

//--------------------
// XXX Implementation of OnNeedLatestListener and OnButtonSelectedListener
	@Override
	public void onNeedLatest() {
		// StreamListView asks for newer rows; refreshLatest decides whether to restart or fetch
		// only what is newer.
		refreshLatest();		
	}

	@Override
	public void OnButtonSelected(SegmentedControlView view, int position) {
		switch(position + 1)
		{
		case 1:
			if(mDataSourceTypeId != 42)
			{
				mDataSourceTypeId = 42;
				// Must come before updateProgress: it re-attaches the footer, hidden, to the list
				// with the new adapter, and updateProgress then decides whether to show it.
				updateDataSource();
		        
				updateProgress();
				refreshLatest();
			}
			break;
		case 2:
			if(mDataSourceTypeId != 43)
			{
				mDataSourceTypeId = 43;
				updateDataSource();
		        
				updateProgress();
				refreshLatest();
			}
			break;
		}
	}

// ------------------------------
// XXX Overrides parents' methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Checked before anything else; a logged-out user is sent to the login screen with this
        // intent passed along, and the return skips all view setup.
        if(!LoginAuth.isLogin())
        {
        	UserLoginActivity.show(this, getIntent());
            this.finish();
            return;
        }
        
        Intent intent = this.getIntent();
        this.parseIntent(intent);

        // A window feature has to be requested before setContentView or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.list_place_checkin_favorite_user);

        // Order matters: prepareView finds the views, prepareData creates the adapters,
        // populateView needs both to set the adapter and footer, and prepareAction wires listeners
        // onto them. restartLoad comes last because it starts a task whose callbacks touch all of
        // these.
        this.prepareView();
        this.prepareData();
        this.populateView();
        this.prepareAction();
        
        this.restartLoad();
    }

    private void prepareView()
    {
        mRootLayout = (RelativeLayout)findViewById(R.id.List_Place_Checkin_Favorite_User_Root_RelativeLayout);
        
        mStreamListView = (StreamListView)findViewById(R.id.List_Place_Checkin_Favorite_User_Stream_ListView);
        
        mDatasourceSegmentedControlView = 
        		(SegmentedControlView)findViewById(R.id.List_Place_Checkin_Favorite_User_SegmentedControlView);

        mBackButton = (Button)findViewById(R.id.List_Place_Checkin_Favorite_User_Back_Button);
        mMapViewButton = (Button)findViewById(R.id.List_Place_Checkin_Favorite_User_MapView_Button);
                
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
    }

    private void prepareData()
    {
    	mNearbyUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
    	mFollowingUserArrayAdatper = new UserArrayAdapter(this, R.layout.adapter_user);
    	mFollowingUserArrayAdatper.setFollowingPlaceTO(mPlaceTO);
    }

    private void populateView()
    {
    	final String[] funcTitles = new String[]{
    			StringUtils.getLocalizedString(R.string.PlaceCheckinFavoriterAcitivty_Checkin_User_SegmentControlView_Text),
    			StringUtils.getLocalizedString(R.string.PlaceCheckinFavoriterAcitivty_Favorite_User_SegmentControlView_Text)
    	};
    	final int buttonCount = 2;
    	// Two buttons at 90 each give a background width of 180.
    	final int bgWidth = 90 * buttonCount;
    	mDatasourceSegmentedControlView.addViews(this, buttonCount, bgWidth, 42, funcTitles);
    	mDatasourceSegmentedControlView.setOnButtonSelectedListener(this);
    	
    	// Runs before updateDataSource so the highlighted button matches the list type taken from
    	// the intent.
    	setSelectedSegmentButton();
    	updateDataSource();
    }
    
    private void prepareAction()
    {
    	mStreamListView.setOnNeedLatestListener(this);
    	
    	// Maps the tapped position into whichever adapter is active and opens that user; the count
    	// check skips clicks while the list is empty.
    	mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(mDataSourceTypeId)
				{
				case 42:
					if(mNearbyUserArrayAdapter != null && mNearbyUserArrayAdapter.getCount() > 0)
					{
						UserCTO ucto = (UserCTO)mNearbyUserArrayAdapter.getItem(position);
						if(ucto != null)
						{
							UserShowActivity.show(PlaceCheckinUserFavoriterActivity.this, ucto.getUid(), ucto);
						}
					}
					break;
					
				case 43:
					if(mFollowingUserArrayAdatper != null && mFollowingUserArrayAdatper.getCount() > 0)
					{
						UserCTO ucto = (UserCTO)mFollowingUserArrayAdatper.getItem(position);
						if(ucto != null)
						{
							UserShowActivity.show(PlaceCheckinUserFavoriterActivity.this, ucto.getUid(), ucto);
						}
					}
					break;
				}
			}
    	});

    	mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
    	
    	// Sends at most the last 20 rows of the active list to the map screen; an empty or null
    	// list opens nothing.
    	mMapViewButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				final ArrayList<UserCTO> showUserList = new ArrayList<UserCTO>();
				 
				ArrayList<UserCTO> userList = null;
				int count;
				switch(mDataSourceTypeId)
				{
				case 42:
					userList = mNearbyUserArrayAdapter.getUserList();
					if(userList != null && !userList.isEmpty())
					{
						count = userList.size();
						// show at most the last 20 users on the map
						final int c = Math.min(20, count);
						for(int i = 0; i < c; i++)
						{
							// Takes the tail of the list: with 35 users c is 20 and indices 15 to
							// 34 are added, and with 7 users indices 0 to 6 are added.
							showUserList.add(userList.get(count - c + i));
						}
						MapUserShowActivity.show(v.getContext(), showUserList, null);
					}
					break;
					
				case 43:
					userList = mFollowingUserArrayAdatper.getUserList();
					if(userList != null && !userList.isEmpty())
					{
						count = userList.size();
						final int c = Math.min(20, count);
						for(int i = 0; i < c; i++)
						{
							showUserList.add(userList.get(count - c + i));
						}
						MapUserShowActivity.show(v.getContext(), showUserList, null);
					}
					break;
				}
			}
    	});

    	mBackButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The back button only finishes the activity; onDestroy then cancels any running
				// task.
				cancel();				
			}
    	});
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	// The four checks share one key, so a single running task of any kind is enough to store
    	// true.
    	if(mGetLatestNearbyUserTask != null 
    			&& mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		outState.putBoolean(SIS_RUNNING_KEY, true);
    	}
    	
    	if(mGetOlderNearbyUserTask != null 
    			&& mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		outState.putBoolean(SIS_RUNNING_KEY, true);
    	}
    	
    	if(mGetLatestFollowingUserTask != null 
    			&& mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		outState.putBoolean(SIS_RUNNING_KEY, true);
    	}
    	
    	if(mGetOlderFollowingUserTask != null 
    			&& mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		outState.putBoolean(SIS_RUNNING_KEY, true);
    	}
	}

	@Override
    protected void onRestoreInstanceState(Bundle inState) 
    {
    	super.onRestoreInstanceState(inState);
    	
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
    protected void onStart()
    {
    	super.onStart();
    	
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    }

    @Override
    protected void onDestroy()
    {
    	// Running tasks are cancelled before super.onDestroy; AsyncTask then calls onCancelled
    	// instead of onPostExecute, so no result is merged into this destroyed activity.
    	if(mGetLatestNearbyUserTask != null && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		mGetLatestNearbyUserTask.cancel(true);
    	}

    	if(mGetOlderNearbyUserTask != null && mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		mGetOlderNearbyUserTask.cancel(true);
    	}
    	
    	if(mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		mGetLatestFollowingUserTask.cancel(true);
    	}

    	if(mGetOlderFollowingUserTask != null && mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		mGetOlderFollowingUserTask.cancel(true);
    	}
    	
    	super.onDestroy();
    }
    
//-------------
// XXX helper methods
	private void cancel()
	{
		this.finish();
	}
	
	/**
	 * Removes and re-adds the footer before setAdapter, because on older Android versions ListView
	 * needs footers added before an adapter is set. refresh() then redraws the newly active
	 * adapter from the data it already holds.
	 */
	private void updateDataSource()
    {
    	switch(mDataSourceTypeId)
    	{
    	case 42:
            if(mIsListViewFooterAdded)
            {
            	removeFooter();
            }
            // addFooter attaches the footer hidden; its final visibility is left to
            // updateProgress.
            addFooter();
            
            mStreamListView.setAdapter(mNearbyUserArrayAdapter);
			refresh();
    		break;
    		
    	case 43:
            if(mIsListViewFooterAdded)
            {
            	removeFooter();
            }
            addFooter();
            mStreamListView.setAdapter(mFollowingUserArrayAdatper);
			refresh();
    		break;
    	}    	
    }
    
    /**
     * Inverse of OnButtonSelected: type 42 highlights button 0 and type 43 highlights button 1.
     */
    private void setSelectedSegmentButton()
    {
    	switch(mDataSourceTypeId)
    	{
    	case 42:
    		mDatasourceSegmentedControlView.setSelectedButton(0);
    		break;
    	case 43:
    		mDatasourceSegmentedControlView.setSelectedButton(1);
    		break;
    	}
    }
    
    /**
     * Requires showProgress to have created the indicator first, because the field is null
     * otherwise.
     */
    private void updateProgress(String progress)
	{
		mProgressIndicatorView.updateProgressText(progress);
	}

    /**
     * Builds and adds the indicator only when none exists, so repeated calls during overlapping
     * loads add a single view.
     */
    private void showProgress()
    {
    	if(mProgressIndicatorView == null)
    	{
    		mProgressIndicatorView = new ProgressIndicatorView(this);
    		mProgressIndicatorView.fadeIn();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.WRAP_CONTENT, 
            		RelativeLayout.LayoutParams.WRAP_CONTENT
            	);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            mRootLayout.addView(mProgressIndicatorView, params);
    	}		
    }
    
    private void hideProgress()
    {    
    	// Fades the indicator out, detaches it and nulls the field, which lets the next
    	// showProgress create a new one.
    	if(this.mProgressIndicatorView != null)
    	{
    		mProgressIndicatorView.fadeOut();
    		mRootLayout.removeView(mProgressIndicatorView);
    		mProgressIndicatorView = null;
    	}    	
    }
    
	/**
	 * Forwards to the active adapter; the tasks use mode 1 for newer rows and mode 2 for older
	 * rows.
	 */
	private void refresh(ArrayList<UserCTO> streamList, int refreshMode)
    {
    	switch(mDataSourceTypeId)
    	{
    	case 42:
        	if(mNearbyUserArrayAdapter != null)
        	{
        		mNearbyUserArrayAdapter.refresh(streamList, refreshMode);
        	}
    		break;
    		
    	case 43:
        	if(mFollowingUserArrayAdatper != null)
        	{
        		mFollowingUserArrayAdatper.refresh(streamList, refreshMode);
        	}
    		break;
    	}    	
    }
    
    private void refresh()
    {
    	switch(mDataSourceTypeId)
    	{
    	case 42:
        	if(mNearbyUserArrayAdapter != null)
        	{
        		mNearbyUserArrayAdapter.refresh();
        	}
    		break;
    		
    	case 43:
        	if(mFollowingUserArrayAdatper != null)
        	{
        		mFollowingUserArrayAdatper.refresh();
        	}
    		break;
    	}    	
    }

	private void goTop()
	{
		// Called after newer rows are merged, so the view jumps back to the first row.
		if(mStreamListView != null)
		{
		    mStreamListView.setSelection(0);
		}
	}

	/**
	 * Puts the selection one page above the bottom. With 60 rows and a page size of 20 the row is
	 * 39; with 15 rows the result of -6 is clamped to 0.
	 */
	private void cleanupScroll()
	{
		if(mStreamListView != null)
		{
			final int count = this.count();

			int row = count - mPageSize - 1;
			if(row < 0)
			{
				row = 0;
			}
			mStreamListView.setSelection(row);
		}		
	}
	
    private void addFooter()
    {
		// Guarded by the flag so the view is never added twice; it starts GONE.
		if(!mIsListViewFooterAdded)
		{
			mLoadMoreTextView.setVisibility(View.GONE);
		    mStreamListView.addFooterView(mLoadMoreTextView);
		    mIsListViewFooterAdded = true;
		}
    }
    
    private void removeFooter()
    {
    	mStreamListView.removeFooterView(mLoadMoreTextView);
	    // Clearing the flag lets the next addFooter attach the view again.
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

    private void updateFooter(String text)
    {
    	WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, text);
    }
    
    /**
     * Sets a list's last-page flag from the size of a response. The threshold is 20 × 0.66 = 13.2,
     * so 13 or fewer rows mean no more pages. For a newer-rows request (type 1) the flag is only
     * ever set, and only while the shown list is still empty, because the tasks call this before
     * merging. An older-rows request (type 2) sets or clears the flag, and a null result counts as
     * the last page.
     */
    public void isLastStream(ArrayList<?> list, int dataSourceTypeId)
    {
    	switch(mRequestTypeId)
    	{
    	case 1:
    		// isEmpty looks at the list currently shown (mDataSourceTypeId), not at the
    		// dataSourceTypeId argument.
    		if(isEmpty())
    		{
    	    	if(list == null || list.size() < (mPageSize * .66f))
    	    	{
    	    		switch(dataSourceTypeId)
    	    		{
    	    		case 42:
    	    			mIsNearbyLastStream = true;
    	    			break;
    	    			
    	    		case 43:
    	    			mIsFollowingLastStream = true;
    	    			break;	    			
    	    		}
    	    	}
    		}
    		break;
    		
    	case 2:
    		if(list != null)
    		{
    			if(list.size() < (mPageSize * .66f))
    			{
		    		switch(dataSourceTypeId)
		    		{
		    		case 42:
		    			mIsNearbyLastStream = true;
		    			break;
		    			
		    		case 43:
		    			mIsFollowingLastStream = true;
		    			break;	    			
		    		}
    			}
    			else
    			{
		    		switch(dataSourceTypeId)
		    		{
		    		case 42:
		    			mIsNearbyLastStream = false;
		    			break;
		    			
		    		case 43:
		    			mIsFollowingLastStream = false;
		    			break;	    			
		    		}
    			}
    		}
    		else
    		{
	    		switch(dataSourceTypeId)
	    		{
	    		case 42:
	    			mIsNearbyLastStream = true;
	    			break;
	    			
	    		case 43:
	    			mIsFollowingLastStream = true;
	    			break;	    			
	    		}
    		}
    		break;
    	}    	
    }
    
    /**
     * A null adapter counts as empty; for a type outside 42 and 43 the result stays true.
     */
    private boolean isEmpty()
    {
    	boolean result = true;
    	switch(mDataSourceTypeId)
    	{
    	case 42:
    		result = mNearbyUserArrayAdapter == null ? true : mNearbyUserArrayAdapter.isEmpty();
    		break;
    		
    	case 43:
    		result = mFollowingUserArrayAdatper == null ? true : mFollowingUserArrayAdatper.isEmpty();
    		break;
    	}
    	
    	return result;
    }
    
    /**
     * Row count of the active adapter, or 0 when the adapter is null or the type is unknown.
     */
    private int count()
    {
    	int result = 0;
    	switch(mDataSourceTypeId)
    	{
    	case 42:
    		result = mNearbyUserArrayAdapter == null ? 0 : mNearbyUserArrayAdapter.getCount();
    		break;
    		
    	case 43:
    		result = mFollowingUserArrayAdatper == null ? 0 : mFollowingUserArrayAdatper.getCount();
    		break;
    	}
    	
    	return result;
    }
    
    /**
     * Runs cleanup on the active adapter only; restartLoad calls it before requesting a fresh
     * first page.
     */
    private void cleanup()
    {
    	switch(mDataSourceTypeId)
    	{
    	case 42:
    	       if(mNearbyUserArrayAdapter != null)
    	        {
    	        	mNearbyUserArrayAdapter.cleanup();
    	        }
    		break;
    		
    	case 43:
    	       if(mFollowingUserArrayAdatper != null)
    	        {
    	        	mFollowingUserArrayAdatper.cleanup();
    	        }
    		break;
    	}    	
    }

    /**
     * Chooses the footer state for the active list. Empty and already answered: show the "no
     * users" or "not favorited" text and remove the click listener so tapping does nothing. Empty
     * but not yet answered: leave the footer as it is. Has rows and reached its last page: hide
     * the footer. Otherwise: show "load more" and reattach the listener.
     */
    private void updateProgress()
    {
    	if(isEmpty())
    	{
        	switch(mDataSourceTypeId)
        	{
        	case 42:
    			if(this.mIsNearbyReceived)
    			{
    	    		this.showFooter();
    	    		this.updateFooter(StringUtils.getLocalizedString(R.string.PlaceCheckinFavoriterAcitivty_No_Checkin_User));
    	    		mLoadMoreTextView.setOnClickListener(null);
    			}
        		break;
        		
        	case 43:
        		if(this.mIsFollowingReceived)
        		{
        			this.showFooter();
    	    		this.updateFooter(StringUtils.getLocalizedString(R.string.PlaceCheckinFavoriterAcitivty_Not_Favorited));
    	    		mLoadMoreTextView.setOnClickListener(null);
        		}
        		break;
        	}
    	}
    	else
    	{
        	switch(mDataSourceTypeId)
        	{
        	case 42:
        		if(this.mIsNearbyLastStream)
        		{
        			this.hideFooter();        		
        		}
        		else
        		{
        			this.showFooter();
        			this.updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                	mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
        		}
        		break;

        	case 43:
        		if(this.mIsFollowingLastStream)
        		{
        			this.hideFooter();        		
        		}
        		else
        		{
        			this.showFooter();
        			this.updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                	mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
        		}
        		break;
        	}
    	}
    }

	/**
	 * Acts on the stored exception. Code 401 logs out, reopens login with this intent and finishes
	 * the activity. Code 4 counts a retry and takes either the timed branch or, when not paused,
	 * stops loading and offers a try-again dialog. Every other code is ignored, and in all cases
	 * the field is cleared so the same error is not handled twice.
	 */
	private void handleException()
	{
    	if(mException != null)
    	{
	    	int exceptionCode = mException.getExceptionCode();
	    	
	    	switch(exceptionCode)
	    	{
			case 401:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, this.getIntent());
				this.finish();
				break;
	    		
	    	// IO exception
	    	case 4:
	    		mIsInfoRetrieved = false;
	    		mRetryNo++;
	    		if(mRetryNo <= 0)
	    		{
		    		final long delay = 500l;
		    		final Timer timer = new Timer();
		    		try
		    		{
		    			// TimerTask runs on the Timer's own thread, so tryAgain is posted back
		    			// with runOnUiThread because it starts AsyncTasks and touches views.
		    			timer.schedule(new TimerTask(){
		
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
							}
		    			}, delay);
		    			mIsInfoRetrieved = true;
		    		}
		    		catch(IllegalArgumentException ex)
		    		{
		    		}
		    		catch(IllegalStateException ex)
		    		{
		    		}
	    		}
	    		else
	    		{
	    			if(!mIsPaused)
	    			{
		    			// Hides the indicator and redraws the footer before the dialog appears, so
		    			// the spinner does not stay on screen behind it.
		    			onStopLoading();
		    			
		    			tryAgain(
		    					StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
		    					StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception)
		    				);	    					    				
	    			}
	    		}
	    		break;
	    		
	    	default:
	    		break;
	    	}
	    	
    		mException = null;
    	}		
	}
	
	/**
	 * Repeats the last kind of request: 1 goes through refreshLatest (which, for a non-empty list,
	 * only fetches when ActivityUtils allows) and 2 goes through loadMore.
	 */
	private void tryAgain()
	{
		switch(mRequestTypeId)
		{
		case 1:
			refreshLatest();
			break;
			
		case 2:
			loadMore();
			break;
		}		
	}
	
	private void tryAgain(String title, String msg)
	{
        // The positive button retries through tryAgain(); the negative one only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
        	.setTitle(title)
        	.setMessage(msg)
        	.setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					tryAgain();
				}
        	})
        	.setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.cancel();
				}
        	})
        	.show();
	}
	
	/**
	 * Starts the active list from scratch: zeroes all cursors, resets only this list's last-page,
	 * received and page-number fields (the other list's are untouched), clears its adapter if it
	 * has rows, then fetches the newest page.
	 */
	private void restartLoad()
	{
		mAfterTime = 0;
		mBeforeTime = 0;
		mBeforeUid = 0;
		mAfterUid = 0;
		
		switch(mDataSourceTypeId)
		{
		case 42:
	    	mIsNearbyLastStream = false;
	    	mIsNearbyReceived = false;
			mNearbyPageNo = 0;
			break;
			
		case 43:
	    	mIsFollowingLastStream = false;
	    	mIsFollowingReceived = false;
			mFollowingPageNo = 0;
			break;
		}
		
		mRequestTypeId = 1;
		if(!isEmpty())
		{
			this.cleanup();
		}
		doGetLatestUser();
	}
	
    /**
     * An empty list restarts completely. Otherwise the fetch happens only when
     * ActivityUtils.shouldRefreshLastest allows it for this type; the latest-row tasks record the
     * time through updateRefreshTime.
     */
    public void refreshLatest()
    {
    	if(isEmpty())
    	{
    		restartLoad();
    	}
    	else if(ActivityUtils.shouldRefreshLastest(mDataSourceTypeId))
    	{
    		mRequestTypeId = 1;
    		switch(mDataSourceTypeId)
    		{
    		case 42:
    			// Type 42 uses both the uid and the creation time of the first row as its "after"
    			// cursor.
    			mAfterUid = ((UserCTO)mNearbyUserArrayAdapter.getItem(0)).getUid();
    			mAfterTime = ((UserCTO)mNearbyUserArrayAdapter.getItem(0)).getCreatedAt();        	
		    	mBeforeUid = 0;
		        mBeforeTime = 0;
		        mNearbyPageNo = 0;
		        break;
		        
    		case 43:
    			// Type 43 pages by time alone, so both uid cursors are zeroed.
    			mAfterTime = ((UserCTO)mFollowingUserArrayAdatper.getItem(0)).getCreatedAt();
		    	mBeforeTime = 0;
		    	mBeforeUid = 0;
		    	mAfterUid = 0;
		        mFollowingPageNo = 0;
		        break;
		        
    		}
    		DebugUtils.logInfo(TAG,
					"refreshLatest  doGetLatestStream"
					);
	        doGetLatestUser();
    	}
    }
    
    /**
     * Uses the last row as the "before" cursor and asks for older rows. It does nothing when the
     * list is empty, and it skips the request when every cursor value it would send is 0.
     */
    private void loadMore()
    {
    	if(!isEmpty())
    	{
	    	switch(mDataSourceTypeId)
	    	{
	    	case 42:
		    	if(mNearbyUserArrayAdapter != null && mNearbyUserArrayAdapter.getCount() > 0)
		    	{
		    		UserCTO s = (UserCTO)mNearbyUserArrayAdapter.getItem(mNearbyUserArrayAdapter.getCount() - 1);
		    		if(s != null)
		    		{
		    			mBeforeUid = s.getUid();
		    			mBeforeTime = s.getCreatedAt();
		    			mAfterUid = 0;
		    			mAfterTime = 0;
		    	        mNearbyPageNo = 0;
		    			if(mBeforeUid > 0 || mBeforeTime > 0)
		    			{
			        		doGetOlderUser();
		    	        }	 			
		    		}
	    		}
	    		break;
	    		
	    	case 43:
		    	if(mFollowingUserArrayAdatper != null && mFollowingUserArrayAdatper.getCount() > 0)
		    	{
		    		UserCTO s = (UserCTO)mFollowingUserArrayAdatper.getItem(mFollowingUserArrayAdatper.getCount() - 1);
		    		if(s != null)
		    		{
		    			mBeforeTime = s.getCreatedAt();
		    			mAfterTime = 0;
		    			mBeforeUid = 0;
		    			mAfterUid = 0;
		    	        mFollowingPageNo = 0;
		    			if(mBeforeTime > 0)
		    			{
			        		doGetOlderUser();
		    	        }	 			
		    		}
	    		}
	    		break;
	    	}
    	}	    	
    }
    
   
//--------------------------
// XXX Task related
	private void onRetrieveBegin()
    {
		// Runs from each task's onPreExecute on the UI thread, before the background call starts.
		this.mIsLoading = true;
		this.showProgress();
    }
    
    private void onStopLoading()
    {
    	// Redraws the footer after the indicator is hidden; by now the task has already updated
    	// the last-page and received flags that updateProgress reads.
    	this.mIsLoading = false;
    	this.hideProgress();
    	this.updateProgress();
    }
    
    /**
     * Fetches type 42 rows newer than mAfterTime. doInBackground reads the shared cursor and
     * filter fields when it runs, so callers must set them before execute.
     */
    private class GetLatestNearbyUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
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
		public ArrayList<UserCTO> doInBackground(Long... params) {
			// An empty list means success with no rows; a TOAException turns the result into null,
			// which onPostExecute treats as a failure.
			ArrayList<UserCTO> result = new ArrayList<UserCTO>();
			
			try {
				result = PlaceTOA.getLatestPlaceCheckinUserList(
						mPlaceTO, 
						mNearbyRadiusTypeId,
						mCheckinUserTypeId, 
						mNearbyRankTypeId, 
						mIsDistinct,
						mFriendshipTypeId,
						mNearbyPageNo,						
						mPageSize,
						mAfterTime,
						mBeforeUid, 
						mAfterUid
						);
				if(isCancelled())
				{
					
				}
			}
			catch(TOAException ex)
			{
				DebugUtils.logError(TAG,
						"GetLatestPlaceTask get TOAException: "
						+ ex.getMessage(), ex);
				mException = ex;
				result = null;	
			}
			
			return result;
		}
		
		@Override
		public void onPostExecute(ArrayList<UserCTO> result)
		{
			if(result != null)
			{
				// Only a non-null result resets the retry counter.
				mRetryNo = 0;
			}
			// Fixed to 42 so the flags and refresh time are charged to this task's own list,
			// whichever list is on screen now.
			final byte dataSourceTypeId = 42;
			mIsNearbyReceived = true;
			
			isLastStream((ArrayList<?>)result, dataSourceTypeId);
			
			if(result != null && !result.isEmpty())
			{
				if(mNearbyUserArrayAdapter != null)
				{
		    		// Once the adapter already holds 58 or more rows, the three-argument refresh
		    		// variant is used instead of the two-argument one.
		    		if(mNearbyUserArrayAdapter.getCount() >= 58)
		    		{
						mNearbyUserArrayAdapter.refresh(result, 1, 0.25f);
		    		}
		    		else
		    		{
		    			mNearbyUserArrayAdapter.refresh(result, 1);
		    		}					
	    		}
				goTop();
				
				mGetLatestNearbyUserTask = null;
				
				onStopLoading();
			}
			// XXX This may never be reached
			else if(result == null)
			{
				mGetLatestNearbyUserTask = null;
				if(mException != null)
				{
					mIsNearbyReceived = false;
					handleException();
				}
			}
			
			// Records a refresh time for type 42 whether the call succeeded or not.
			ActivityUtils.updateRefreshTime(dataSourceTypeId);
			onStopLoading();

			mGetLatestNearbyUserTask = null;
		}
    }

    /**
     * Same flow as the type 42 latest-row task, but for type 43 rows, paged only by mAfterTime.
     */
    private class GetLatestFollowingUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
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
		public ArrayList<UserCTO> doInBackground(Long... params) {
			ArrayList<UserCTO> result = new ArrayList<UserCTO>();
			
			try {
				result = PlaceTOA.getLatestPlaceFollowerList(
						mPlaceTO, 
						mFollowingRankTypeId,
						mUserTypeId,
						mFollowingPageNo,						
						mPageSize,
						mAfterTime
						);
				if(isCancelled())
				{
					
				}
			}
			catch(TOAException ex)
			{
				DebugUtils.logError(TAG,
						"GetLatestUserTask get TOAException: "
						+ ex.getMessage(), ex);
				mException = ex;
				result = null;		
			}
			
			return result;
		}
		
		@Override
		public void onPostExecute(ArrayList<UserCTO> result)
		{
			if(result != null)
			{
				mRetryNo = 0;
			}
			final byte dataSourceTypeId = 43;
			mIsFollowingReceived = true;
			
			isLastStream((ArrayList<?>)result, dataSourceTypeId);
			
			if(result != null && !result.isEmpty())
			{
				if(mFollowingUserArrayAdatper != null)
				{
		    		if(mFollowingUserArrayAdatper.getCount() >= 58)
		    		{
		    			mFollowingUserArrayAdatper.refresh(result, 1, 0.25f);
		    		}
		    		else
		    		{
		    			mFollowingUserArrayAdatper.refresh(result, 1);
		    		}
	    		}
				goTop();
				
				mGetLatestFollowingUserTask = null;
				
				onStopLoading();
			}
			else
			{
				mGetLatestFollowingUserTask = null;
				if(mException != null)
				{
					mIsFollowingReceived = false;
					handleException();
				}
			}
			
			// Records a refresh time for type 43 whether the call succeeded or not.
			ActivityUtils.updateRefreshTime(dataSourceTypeId);
			onStopLoading();
			
			mGetLatestFollowingUserTask = null;
		}
    }
    
    /**
     * Fetches type 42 rows older than mBeforeTime and the uid cursors, merges them with mode 2,
     * and records no refresh time.
     */
    private class GetOlderNearbyUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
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
		public ArrayList<UserCTO> doInBackground(Long... params) {
			ArrayList<UserCTO> result = new ArrayList<UserCTO>();
			try {
				result = PlaceTOA.getOlderPlaceCheckinUserList(
						mPlaceTO, 
						mNearbyRadiusTypeId,
						mCheckinUserTypeId, 
						mNearbyRankTypeId, 
						mIsDistinct,
						mFriendshipTypeId,
						mNearbyPageNo,						
						mPageSize,
						mBeforeTime,
						mBeforeUid, 
						mAfterUid
						);
				if(isCancelled())
				{
					
				}
			}
			catch(TOAException ex)
			{
				DebugUtils.logError(TAG,
						"GetOlderPlaceTask get TOAException: "
						+ ex.getMessage(), ex);
				mException = ex;
				result = null;
						
			}

			return result;
		}
		
		@Override
		public void onPostExecute(ArrayList<UserCTO> result)
		{	
			if(result != null)
			{
				mRetryNo = 0;
			}
			final byte dataSourceTypeId = 42;
			mIsNearbyReceived = true;
			
			isLastStream((ArrayList<?>)result, dataSourceTypeId);
			
			if(result != null && !result.isEmpty())
			{
				if(mNearbyUserArrayAdapter != null)
				{
		    		if(mNearbyUserArrayAdapter.getCount() >= 58)
		    		{
		    			mNearbyUserArrayAdapter.refresh(result, 2, 0.25f);
		    			// After the three-argument refresh, the selection moves to one page above
		    			// the bottom (see cleanupScroll).
		    			cleanupScroll();
		    		}
		    		else
		    		{
		    			mNearbyUserArrayAdapter.refresh(result, 2);
		    		}					
				}
				mGetOlderNearbyUserTask = null;
				onStopLoading();				
			}
			else
			{
				mGetOlderNearbyUserTask = null;
				if(mException != null)
				{
					mIsNearbyReceived = false;
					handleException();
				}
			}
			onStopLoading();
			mGetOlderNearbyUserTask = null;
		}
    }    
    
    /**
     * Type 43 counterpart of the older-rows task; the request uses the mBeforeTime field, which
     * doGetOlderUser also passes as params[0].
     */
    private class GetOlderFollowingUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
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
		public ArrayList<UserCTO> doInBackground(Long... params) {
			long lastTime = params[0];
			ArrayList<UserCTO> result = new ArrayList<UserCTO>();
			try {
				result = PlaceTOA.getOlderPlaceFollowerList(
						mPlaceTO, 
						mFollowingRankTypeId,
						mUserTypeId,
						mFollowingPageNo,						
						mPageSize,
						mBeforeTime
						);
				if(isCancelled())
				{
					
				}
			}
			catch(TOAException ex)
			{
				DebugUtils.logError(TAG,
						"GetOlderUserListTask get TOAException: "
						+ ex.getMessage(), ex);
				mException = ex;
				result = null;
						
			}

			return result;
		}
		
		@Override
		public void onPostExecute(ArrayList<UserCTO> result)
		{	
			if(result != null)
			{
				mRetryNo = 0;
			}
			final byte dataSourceTypeId = 43;
			mIsFollowingReceived = true;
			
			isLastStream((ArrayList<?>)result, dataSourceTypeId);
			
			if(result != null && !result.isEmpty())
			{
				if(mFollowingUserArrayAdatper != null)
				{
		    		if(mFollowingUserArrayAdatper.getCount() >= 58)
		    		{
		    			mFollowingUserArrayAdatper.refresh(result, 2, 0.25f);
		    			// Same repositioning as the type 42 older-rows task, applied to the
		    			// favoriting-user list.
		    			cleanupScroll();
		    		}
		    		else
		    		{
		    			mFollowingUserArrayAdatper.refresh(result, 2);
		    		}					
				}
				mGetOlderFollowingUserTask = null;
				onStopLoading();				
			}
			else
			{
				mGetOlderFollowingUserTask = null;
				if(mException != null)
				{
					mIsFollowingReceived = false;
					handleException();
				}
			}
			onStopLoading();
			mGetOlderFollowingUserTask = null;
		}
    }
    

    /**
     * Starts the latest-rows task for the active list unless one is already RUNNING, in which case
     * it only logs. Setting mRequestTypeId to 1 tells tryAgain and isLastStream which direction
     * the request went.
     */
    private void doGetLatestUser()
    {    
    	switch(mDataSourceTypeId)
    	{
    	case 42:
	    	if(mGetLatestNearbyUserTask != null && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
	    	{
	    		Log.w(TAG, "Already retrieving latest public stream.");
	    	}
	    	else
	    	{
	    		mIsLoading = true;
	    		mRequestTypeId = 1;
	    		mGetLatestNearbyUserTask = new GetLatestNearbyUserTask().execute(mAfterTime);
	    	}
	    	break;
	    	
    	case 43:
	    	if(mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
	    	{
	    		Log.w(TAG, "Already retrieving latest user list.");
	    	}
	    	else
	    	{
	    		mIsLoading = true;
	    		mRequestTypeId = 1;
	    		mGetLatestFollowingUserTask = new GetLatestFollowingUserTask().execute(mAfterTime);
	    	}
	    	break;
    	}
    }
    
    /**
     * Older-rows counterpart: a running task blocks a second one, and mRequestTypeId becomes 2
     * before the task starts.
     */
    private void doGetOlderUser()
    {
    	switch(mDataSourceTypeId)
    	{
    	case 42:
			if(mGetOlderNearbyUserTask != null 
					&& mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving latest public stream.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderNearbyUserTask = new GetOlderNearbyUserTask().execute(mBeforeTime);
			}    		
			break;
			
    	case 43:
			if(mGetOlderFollowingUserTask != null 
					&& mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving older user list.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderFollowingUserTask = new GetOlderFollowingUserTask().execute(mBeforeTime);
			}    		
			break;	
    	}    	
    }
}

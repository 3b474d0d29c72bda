/*
 * Shows one user's places in a list that switches between three sources, 46, 47 and 49, each with
 * its own PlaceArrayAdapter, paging flags and pair of background tasks. Three things start a
 * "latest" task through refreshLatest or restartLoad: onCreate, a pull from the list, or a segment
 * change. The footer's load-more click starts an "older" task whose cursor comes from the bottom
 * item. Each task calls PlaceTOA on a worker thread, then on the UI thread merges the result into
 * its adapter, sets the received and last-page flags and redraws the footer through
 * updateProgress. Cursor fields, mRequestTypeId and mException are shared by all six tasks, so the
 * current source and the latest request kind decide what every helper acts on.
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
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.cto.PlaceCTO;
import com.draveno.datasource.PlaceArrayAdapter;
import com.draveno.security.LoginAuth;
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

/**
 * Listens to the segmented control for source changes and to the stream list for pull-for-latest
 * requests; both callbacks end in refreshLatest.
 */
public class CheckinFavoritePlaceActivity extends BaseActivity implements SegmentedControlView.OnButtonSelectedListener, StreamListView.OnNeedLatestListener
{
	private static final String INTENT_ACTION = "com.foobar.action.place.CheckinFollowingPlaceActivity";
	
	/**
	 * Extra keys written by show and read by parseIntent; both sides must use the same strings.
	 */
	private static final String INTENT_EXTRA_USER_ID = "UserID";
	private static final String INTENT_EXTRA_DATA_SOURCE_TYPE_ID = "DataSourceTypeId";
	
	
	private static final String TAG = "com.foobar.activity.CheckinFollowingPlaceActivity";
	
	private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000L;
	
	/**
	 * Written by onSaveInstanceState when any fetch task is still running.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	
	
	
	// 46 = check-in places, 47 = favorite (following) places, 49 = mayoring places
	private int mDataSourceTypeId = 46;
	
	private RelativeLayout mRootLayout;
	
	/**
	 * Id of the user whose places are listed; parseIntent finishes the activity when it is 0 or
	 * negative.
	 */
	private int mUid;
	
	private byte mUserTypeId;
	
	private String mUserName;
	
	private StreamListView mStreamListView;
	
	private SegmentedControlView mSegmentedControlView;
	
	private Button mBackButton;
	
	private Button mMapViewButton;
	
	private ProgressIndicatorView mProgressIndicatorView;
	
	private View mLoadMoreTextView;
	
	/**
	 * Tracks whether mLoadMoreTextView is attached as a list footer, so addFooter never adds it
	 * twice and updateDataSource can detach it before switching adapters.
	 */
	private boolean mIsListViewFooterAdded = false;
	
	
	/**
	 * One adapter per source (47, 46, 49 in that order). Each keeps its items across segment
	 * switches, so switching back shows the places already loaded and refreshLatest only restarts
	 * a source whose adapter is empty.
	 */
	private PlaceArrayAdapter mFollowPlaceArrayAdapter;
	private PlaceArrayAdapter mCheckinPlaceArrayAdapter;
	private PlaceArrayAdapter mMayoringPlaceArrayAdapter;
	
	
	
	
	private boolean mShouldRetrieveStream = true;

	
	/**
	 * Time cursors for sources 46 and 47, taken from the top item (after) or bottom item (before);
	 * 0 means unset. refreshLatest and loadMore zero the other one, so at most one is non-zero
	 * when a request starts.
	 */
	private long mBeforeTime = 0L;
	private long mAfterTime = 0L;
	/**
	 * Page size sent with every request. It also sets the short-page threshold in isLastStream (20
	 * * 0.66 = 13.2) and the scroll offset in cleanupScroll.
	 */
	private int mPageSize = 20;
	
	
	/**
	 * Passed unchanged as the rank argument of every PlaceTOA call.
	 */
	private byte mRankTypeId = 0;
	
	
	private byte mCheckinPlaceCategoryId = 0;
	private byte mFollowingPlaceCategoryId = 0;
	private byte mMayoringPlaceCategoryId = 0;

	

	
	// 1 = latest, 2 = older
	private int mRequestTypeId = 1; 

	private boolean mIsLoading = false;
	
	
	/**
	 * Page numbers per source. Every path here resets them to 0 before a request, so paging is
	 * carried by the time and puid cursors.
	 */
	private int mCheckinPageNo;
	private int mFollowingPageNo;
	private int mMayoringPageNo;
	
	
	/**
	 * Latest and older task per source. A field is nulled in its task's onPostExecute, and the
	 * doGet methods refuse to start a second task of the same kind while the stored one is
	 * RUNNING.
	 */
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetLatestFollowPlaceTask;
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetLatestCheckinPlaceTask;
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetLatestMayoringPlaceTask;
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetOlderFollowPlaceTask;
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetOlderCheckinPlaceTask;
	private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetOlderMayoringPlaceTask;
	
	/**
	 * Set on the worker thread when PlaceTOA throws; read and cleared on the UI thread by
	 * onPostExecute and handleException.
	 */
	private TOAException mException = null;
	
	
	/**
	 * Count of network failures since the last good response; any non-null result resets it to 0.
	 */
	private int mRetryNo = 0;
	
	/**
	 * True between onPause and onResume; while it is set, handleException shows no retry dialog.
	 */
	private boolean mIsPaused = false;
	private boolean mIsInfoRetrieved;
	
	
	/**
	 * Per-source flag meaning a response has arrived for the current load. updateProgress shows
	 * the empty-list text only when it is true, and a failed fetch clears it again.
	 */
	private boolean mIsFollowingReceived;
	private boolean mIsCheckinReceived;
	private boolean mIsMayoringReceived;
	
	
	/**
	 * Per-source flag set by isLastStream when a page comes back short; updateProgress then hides
	 * the load-more footer instead of offering another page.
	 */
	private boolean mIsFollowingLastStream;
	private boolean mIsCheckinLastStream;
	private boolean mIsMayoringLastStream;
	
	
	/**
	 * Puid cursors used only by source 49, which pages by item puid instead of creation time.
	 */
	private String mBeforePuid;
	private String mAfterPuid;
	
	/**
	 * Shared footer listener. updateProgress detaches it while the empty-list text is shown and
	 * attaches it again when more can be loaded.
	 */
	private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			loadMore();
		}
		
	};
	

	/**
	 * Show the places of specific user 
	 * @param context
	 * @param uid
	 * @param dataSourceTypeId
	 */
	public static void show(Context context, int uid, int dataSourceTypeId)
	{
		// Starts the activity by class. The uid must be positive or parseIntent finishes it; a
		// source id of 0 or below keeps the default 46.
		Intent intent = new Intent(context, CheckinFavoritePlaceActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, dataSourceTypeId);
		context.startActivity(intent);
	}
	

	/**
	 * Only a positive source id overrides the default, so a missing extra (getInt yields 0) keeps
	 * 46. A missing bundle or non-positive uid leaves mUid at 0 and finishes the activity.
	 */
	private void parseIntent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
			
			int dataSourceTypeId = bundle.getInt(INTENT_EXTRA_DATA_SOURCE_TYPE_ID);
			if(dataSourceTypeId > 0)
			{
				mDataSourceTypeId = dataSourceTypeId;
			}
		}
		
		if(mUid <= 0)
		{
			finish();
		}
	}
	
	/**
	 * A pull for latest takes the same path as a segment change, so an empty list leads to a full
	 * restartLoad.
	 */
	@Override
	public void onNeedLatest()
	{
		refreshLatest();
	}
	
	/**
	 * Segment indexes 0, 1 and 2 become cases 1, 2 and 3, which select sources 46, 47 and 49.
	 * Reselecting the current source does nothing.
	 */
	@Override
	public void OnButtonSelected(SegmentedControlView segmentedControlView, int buttonIndex)
	{
		switch(buttonIndex + 1)
		{
		case 1:
			if(mDataSourceTypeId != 46)
			{
				mDataSourceTypeId = 46;
				// updateDataSource runs first so that updateProgress and refreshLatest see the new
				// source's adapter and flags; after refreshLatest the footer is redrawn again once
				// the fetch ends.
				updateDataSource();
				updateProgress();
				refreshLatest();
			}
			break;
			
		case 2:

			if(mDataSourceTypeId != 47)
			{
				mDataSourceTypeId = 47;
				updateDataSource();
				updateProgress();
				refreshLatest();
			}
			break;
			
		case 3:
			if(mDataSourceTypeId != 49)
			{
				mDataSourceTypeId = 49;
				updateDataSource();
				updateProgress();
				refreshLatest();
			}
			break;
			
		default:
			break;
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Without a login, the current intent is handed to the login screen and this activity
        // closes before any view is built.
        if(!LoginAuth.isLogin())
        {
        	UserLoginActivity.show(this, getIntent());
        	finish();
        	return;
        }
        

        Intent intent = getIntent();
        parseIntent(intent);
        
		// requestWindowFeature must precede setContentView. The setup calls that follow depend on
		// this order: widgets are looked up, adapters created, populateView hands the current
		// adapter to the list, and prepareAction wires the listeners.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_place_checkin_favorite);
		prepareView();
		prepareData();
		populateView();
		prepareAction();		
        
        // First latest fetch for the source chosen by the intent, with all cursors cleared.
        restartLoad();
        
    }
    
	/**
	 * Must run after setContentView. The load-more footer is created here but only attached later,
	 * by addFooter.
	 */
	private void prepareView()
	{
		// get handlers to all UI elements
		mRootLayout = (RelativeLayout) findViewById(R.id.List_Place_Checkin_Favorite_Root_RelativeLayout);
		mBackButton = (Button) findViewById(R.id.List_Place_Checkin_Favorite_Back_Button);		
		mStreamListView = (StreamListView) findViewById(R.id.List_Place_Checkin_Favorite_ListView);
		mSegmentedControlView = (SegmentedControlView) findViewById(R.id.List_Place_Checkin_Favorite_SegmentedControlView);
		mMapViewButton = (Button) findViewById(R.id.List_Place_Checkin_Favorite_MapView_Button);
		
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);

	}
	
	
	/**
	 * The three adapters start empty and must exist before populateView, whose updateDataSource
	 * hands one of them to the list.
	 */
	private void prepareData()
	{
		mFollowPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
		mCheckinPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
		mMayoringPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
		
	}
	
	private void populateView()
	{
		// Segment labels are in the same order as the 46, 47, 49 mapping in OnButtonSelected and
		// setSelectedSegmentButton.
		String[] text = new String[] {
										StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_Checkin_Place_SegmentControlView_Text),
										StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_Favorite_Place_SegmentControlView_Text),
										StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_Mayoring_Place_SegmentControlView_Text)
									 };

		int numberOfButtons = text.length;
		int totalWidth = 195;
		mSegmentedControlView.addViews(this, numberOfButtons, totalWidth, 42, text);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		setSelectedSegmentButton();
		updateDataSource();
	}
	

	/**
	 * Each handler reads mDataSourceTypeId at click time, so it acts on whichever adapter is
	 * showing when the click happens.
	 */
	private void prepareAction()
	{
		mStreamListView.setOnNeedLatestListener(this);
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postiton, long id)
			{
  
				switch(mDataSourceTypeId)
				{
				case 46:
				{
					// Taps are ignored while the active adapter is empty. Otherwise the item at
					// the tapped position opens in PlaceShowActivity when it carries a PlaceTO.
					if(mCheckinPlaceArrayAdapter != null && mCheckinPlaceArrayAdapter.getCount() > 0)
					{
						PlaceCTO placeCTO = (PlaceCTO) mCheckinPlaceArrayAdapter.getItem(postiton);
						if(placeCTO != null && placeCTO.getPlaceTO() != null)
						{
							PlaceShowActivity.show(CheckinFavoritePlaceActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
						}
						
					}
					break;
				}
				case 47:
				{
					if(mFollowPlaceArrayAdapter != null && mFollowPlaceArrayAdapter.getCount() > 0)
					{
						PlaceCTO placeCTO = (PlaceCTO) mFollowPlaceArrayAdapter.getItem(postiton);
						if(placeCTO != null && placeCTO.getPlaceTO() != null)
						{
							PlaceShowActivity.show(CheckinFavoritePlaceActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
						}
						
					}
					break;
				}
				case 49:
				{
					if(mMayoringPlaceArrayAdapter != null && mMayoringPlaceArrayAdapter.getCount() > 0)
					{
						PlaceCTO placeCTO = (PlaceCTO) mMayoringPlaceArrayAdapter.getItem(postiton);
						if(placeCTO != null && placeCTO.getPlaceTO() != null)
						{
							PlaceShowActivity.show(CheckinFavoritePlaceActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
						}
						
					}
					break;
				}
				default:
					return;
				
				}	
			}
			
		});

		mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
		
		mMapViewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<PlaceCTO> placeListToShow = new ArrayList<PlaceCTO>();
				
				// show at most the last 20 places on the map
				switch(mDataSourceTypeId)
				{
				case 46:
				{	
					ArrayList<PlaceCTO> placeList = mCheckinPlaceArrayAdapter.getPlaceList();
					if(placeList != null && !placeList.isEmpty())
					{
						// Copies the last min(20, size) entries in list order. With 35 places,
						// delta is 20 and indices 15 to 34 are copied; with 7 places, all of
						// indices 0 to 6 are copied. Nothing opens when the list is null or empty.
						int count = placeList.size();
						int delta = Math.min(20, count);
						for (int i = 0; i < delta; i++)
						{
							placeListToShow.add(placeList.get(count - delta + i));
						}
						MapPlaceShowActivity.show(v.getContext(), placeListToShow, null);
					}
					break;
				}
				case 47:
				{
					ArrayList<PlaceCTO> placeList = mFollowPlaceArrayAdapter.getPlaceList();
					if(placeList != null && !placeList.isEmpty())
					{
						int count = placeList.size();
						int delta = Math.min(20, count);
						for (int i = 0; i < delta; i++)
						{
							placeListToShow.add(placeList.get(count - delta + i));
						}
						MapPlaceShowActivity.show(v.getContext(), placeListToShow, null);
					}
					break;
				}
				case 49:
				{	
					ArrayList<PlaceCTO> placeList = mMayoringPlaceArrayAdapter.getPlaceList();
					if(placeList != null && !placeList.isEmpty())
					{
						int count = placeList.size();
						int delta = Math.min(20, count);
						for (int i = 0; i < delta; i++)
						{
							placeListToShow.add(placeList.get(count - delta + i));
						}
						MapPlaceShowActivity.show(v.getContext(), placeListToShow, null);
					}
					break;
				}
				default:
					return;
				}		
			}
			
		});
		
		mBackButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});
	}
	
	
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		// The key is put only when a task is RUNNING; when none is, the bundle gets no entry for
		// it.
		if (mGetLatestFollowPlaceTask != null && mGetLatestFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderFollowPlaceTask != null && mGetOlderFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetLatestCheckinPlaceTask != null && mGetLatestCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderCheckinPlaceTask != null && mGetOlderCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetLatestMayoringPlaceTask != null && mGetLatestMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderMayoringPlaceTask != null && mGetOlderMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
	}
	
	/**
	 * This method is called after onStart() when the activity is being re-initialized from a 
	 * previously saved state, given here in savedInstanceState. Most implementations will 
	 * simply use onCreate(Bundle) to restore their state, but it is sometimes convenient to 
	 * do it here after all of the initialization has been done or to allow subclasses to decide 
	 * whether to use your default implementation. 
	 * 
	 * The default implementation of this method performs a restore of any view state that had 
	 * previously been frozen by onSaveInstanceState(Bundle).
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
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
	
	/**
	 * Called when you are no longer visible to the user. You will next receive either onStart(), 
	 * onDestroy(), or nothing, depending on later user activity.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		

	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();

	} 
	
	@Override
	protected void onDestroy() 
	{
		// Cancels, with interruption, every task still RUNNING. doInBackground checks isCancelled
		// only after its PlaceTOA call returns.
		if (mGetLatestFollowPlaceTask != null && mGetLatestFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			mGetLatestFollowPlaceTask.cancel(true);
		}
		
		if (mGetOlderFollowPlaceTask != null && mGetOlderFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			mGetOlderFollowPlaceTask.cancel(true);
		}
		
		
		if (mGetLatestCheckinPlaceTask != null && mGetLatestCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			mGetLatestCheckinPlaceTask.cancel(true);
		}
		
		if (mGetOlderCheckinPlaceTask != null && mGetOlderCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			mGetOlderCheckinPlaceTask.cancel(true);
		}
		
		if (mGetLatestMayoringPlaceTask != null && mGetLatestMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			mGetLatestMayoringPlaceTask.cancel(true);
		}
		
		if (mGetOlderMayoringPlaceTask != null && mGetOlderMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			mGetOlderMayoringPlaceTask.cancel(true);
		}
		
    	super.onDestroy();
	}
	

	
	private void cancel()
	{
		finish();
	}
	
	
	private void filterPlace()
	{
		switch(mDataSourceTypeId)
		{
		default: return;
		}
	}

	
	/**
	 * Attaches a fresh, hidden footer and then the current source's adapter, and calls that
	 * adapter's no-argument refresh. Removing the footer first keeps exactly one footer on the
	 * list, and attaching it before setAdapter is the order older ListView versions require. An
	 * unknown source leaves the list unchanged.
	 */
	public void updateDataSource()
	{
		switch(mDataSourceTypeId)
		{
		case 47:
			if(mIsListViewFooterAdded)
			{
				removeFooter();
			}
			addFooter();
			mStreamListView.setAdapter(mFollowPlaceArrayAdapter);
			refresh();
			break;
			
		case 46:
			if(mIsListViewFooterAdded)
			{
				removeFooter();
			}
			addFooter();
			mStreamListView.setAdapter(mCheckinPlaceArrayAdapter);
			refresh();
			break;
			
		case 49:
			if(mIsListViewFooterAdded)
			{
				removeFooter();
			}
			addFooter();
			mStreamListView.setAdapter(mMayoringPlaceArrayAdapter);
			refresh();
			break;

		default: 
			break; 
			
		}
	}
	
	/**
	 * Same mapping as OnButtonSelected in reverse: 46 → 0, 47 → 1, 49 → 2.
	 */
	private void setSelectedSegmentButton()
	{
		switch(mDataSourceTypeId)
		{
		case 47:
			mSegmentedControlView.setSelectedButton(1);
			break;
			
		case 46:
			mSegmentedControlView.setSelectedButton(0);
			break;			
			
		case 49:
			mSegmentedControlView.setSelectedButton(2);
			break;
			
		default: 
			break; 
			
		}		
	}
	
	
	private void updateProgress(String progressText)
	{
		mProgressIndicatorView.updateProgressText(progressText);
	}
	

	
	/**
	 * Creates and centres the indicator only when none exists, so tasks that start together still
	 * share one indicator. hideProgress removes it and nulls the field, so the next start builds a
	 * new one.
	 */
	private void showProgress()
	{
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
			mProgressIndicatorView = null;
		}
	}
	
	private void refresh(ArrayList<PlaceCTO> streamList, int requestTypeId)
	{
		switch(mDataSourceTypeId)
		{
		case 47:
			if(mFollowPlaceArrayAdapter != null)
			{
				mFollowPlaceArrayAdapter.refresh(streamList, requestTypeId);
			}
			break;
			
		case 46:
			if(mCheckinPlaceArrayAdapter != null)
			{
				mCheckinPlaceArrayAdapter.refresh(streamList, requestTypeId);
			}
			break;
			
		case 49:
			if(mMayoringPlaceArrayAdapter != null)
			{
				mMayoringPlaceArrayAdapter.refresh(streamList, requestTypeId);
			}
			break;

		default: 
			break; 
		}
	}
	
	/**
	 * Asks the adapter now shown to redraw; updateDataSource calls this right after switching
	 * adapters.
	 */
	private void refresh()
	{
		switch(mDataSourceTypeId)
		{
		case 47:
			if(mFollowPlaceArrayAdapter != null)
			{
				mFollowPlaceArrayAdapter.refresh();
			}
			break;
			
		case 46:
			if(mCheckinPlaceArrayAdapter != null)
			{
				mCheckinPlaceArrayAdapter.refresh();
			}
			break;
			
		case 49:
			if(mMayoringPlaceArrayAdapter != null)
			{
				mMayoringPlaceArrayAdapter.refresh();
			}
			break;

		default: 
			break; 
		}
	}
	
	/**
	 * Latest tasks call this after a merge so that the top of the list is in view.
	 */
	private void goTop()
	{
		if(mStreamListView != null)
		{
			int position = 0;
			mStreamListView.setSelection(position);
		}
	}
	
	/**
	 * Used after an older page is merged with the 0.25 ratio. With 60 items and a page size of 20
	 * the selection is 60 - 20 - 1 = 39; with 15 items the result of -6 is clamped to 0.
	 */
	private void cleanupScroll()
	{
		if(mStreamListView != null)
		{
			int position = count() - mPageSize - 1;
			if(position < 0)
			{
				position = 0;
			}
			
			mStreamListView.setSelection(position);
		}
	}

	/**
	 * Attaches the footer once and hides it; updateProgress decides later whether it shows
	 * load-more text or the empty-list message.
	 */
	private void addFooter()
	{
		if(!mIsListViewFooterAdded)
		{
			mStreamListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);
			
			mIsListViewFooterAdded = true;
		}
	}
	
	private void removeFooter()
	{
		// Callers check mIsListViewFooterAdded before calling this.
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
	
	private void updateFooter(String text)
	{
		WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, text);
	}
	
	
	/**
	 * Answers for the current source only; an unknown source or a missing adapter counts as empty.
	 */
	private boolean isEmpty()
	{
		boolean isEmpty = true;
		
		switch(mDataSourceTypeId)
		{
		case 47:
			isEmpty = mFollowPlaceArrayAdapter == null ?  true : mFollowPlaceArrayAdapter.isEmpty();
			break;
			
		case 46:
			isEmpty = mCheckinPlaceArrayAdapter == null ?  true : mCheckinPlaceArrayAdapter.isEmpty();
			break;
			
		case 49:
			isEmpty = mMayoringPlaceArrayAdapter == null ?  true : mMayoringPlaceArrayAdapter.isEmpty();
			break;

		default: 
			break; 
		}		
		
		return isEmpty;
	}
	
	/**
	 * Item count of the current source's adapter; 0 for an unknown source or missing adapter.
	 */
	private int count()
	{
		int count = 0;
		
		switch(mDataSourceTypeId)
		{
		case 47:
			count = mFollowPlaceArrayAdapter == null ?  0 : mFollowPlaceArrayAdapter.getCount();
			break;
			
		case 46:
			count = mCheckinPlaceArrayAdapter == null ?  0 : mCheckinPlaceArrayAdapter.getCount();
			break;
			
		case 49:
			count = mMayoringPlaceArrayAdapter == null ?  0 : mMayoringPlaceArrayAdapter.getCount();
			break;

		default: 
			break; 
		}		
		
		return count;
	}
	
	/**
	 * Clears only the current source's adapter; restartLoad calls it before a fresh fetch.
	 */
	private void cleanup()
	{
		switch(mDataSourceTypeId)
		{
		case 47:

			if(mFollowPlaceArrayAdapter != null)
			{
				mFollowPlaceArrayAdapter.cleanup();
			}					
			break;
			
		case 46:

			if(mCheckinPlaceArrayAdapter != null)
			{
				mCheckinPlaceArrayAdapter.cleanup();
			}					
			break;
			
		case 49:

			if(mMayoringPlaceArrayAdapter != null)
			{
				mMayoringPlaceArrayAdapter.cleanup();
			}					
			break;

		default: 
			break; 
			
		}		
	}
	
	
	/**
	 * Decides from one response whether source dataSourceTypeId has no more pages. A page below
	 * mPageSize * 0.66 = 13.2 is short, so null or 13 items or fewer counts. For a latest request
	 * the flag is set only when the adapter is still empty (onPostExecute calls this before
	 * merging) and is never cleared here. For an older request a short page sets it and a fuller
	 * page clears it. The branch follows mRequestTypeId, the kind of the most recently started
	 * request.
	 */
	public void isLastStream(ArrayList<?> streamList, int dataSourceTypeId)
	{
		switch(mRequestTypeId)
		{
		case 1:
			if(this.isEmpty() && (streamList == null || streamList.size() < (mPageSize * 0.66f)))
			{
				switch(dataSourceTypeId)
				{
				case 47:
					mIsFollowingLastStream = true;
					break;
					
				case 46:
					mIsCheckinLastStream = true;
					break;
					
				case 49:
					mIsMayoringLastStream = true;
					break;

				default: 
					break;
				}
			}
			break;
			
		case 2:

			if(streamList == null || streamList.size() < (mPageSize * 0.66f))
			{
				switch(dataSourceTypeId)
				{
				case 47:
					mIsFollowingLastStream = true;
					break;
					
				case 46:
					mIsCheckinLastStream = true;
					break;
					
				case 49:
					mIsMayoringLastStream = true;
					break;

				default: 
					break;
				}
			}
			else
			{
				switch(dataSourceTypeId)
				{
				case 47:
					mIsFollowingLastStream = false;
					break;
					
				case 46:
					mIsCheckinLastStream = false;
					break;
					
				case 49:
					mIsMayoringLastStream = false;
					break;

				default: 
					break;
				}
			}
			
				
			break;
			
		default: 
			break;
		}
	}
	
	/**
	 * Redraws the footer for the current source. An empty list shows that source's "no places"
	 * text with clicks disabled, but only once a response has arrived; before that the footer
	 * keeps its state. A non-empty list hides the footer on the last page and otherwise shows
	 * "load more" with the click listener attached again.
	 */
	private void updateProgress()
	{
		if(this.isEmpty())
		{
			switch(mDataSourceTypeId)
			{
			case 47:

				if(mIsFollowingReceived)
				{
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_favorite_place));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
				
			case 46:

				if(mIsCheckinReceived)
				{
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_checkin_place));
					mLoadMoreTextView.setOnClickListener(null);
				}
				
				break;
				
			case 49:

				if(mIsMayoringReceived)
				{
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_mayoring_place));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;

			default: 
				break;
			}			
		}
		else
		{
			switch(mDataSourceTypeId)
			{
			case 47:

				if(mIsFollowingLastStream)
				{
					hideFooter();
				}
				else
				{
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More)); 
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
				}
				break;
				
			case 46:

				if(mIsCheckinLastStream)
				{
					hideFooter();
				}
				else
				{
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
				}
				
				break;
				
			case 49:

				if(mIsMayoringLastStream)
				{
					hideFooter();
				}
				else
				{
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
				}
				break;

			default: 
				break;
			}	
		}
	}
	

	
	/**
	 * Acts on the pending exception and then clears it; with none pending it returns at once.
	 * Codes other than 4 and 401 are only cleared.
	 */
	private void handleException()
	{
		if(mException == null)
		{
			return;
		}
		
		int exceptionCode = mException.getExceptionCode();
		
		switch(exceptionCode)
		{
		case 4:
		{
			// network I/O error

			mIsInfoRetrieved = false;

			mRetryNo ++;
			
			if(mRetryNo <= 0)
			{
				long delay = 500L;
				Timer timer = new Timer();

				try
				{
					timer.schedule( new TimerTask()
					{
						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									tryAgain();
								}
							});
						}
					}, delay);

					mIsInfoRetrieved = true;
				} 
				catch (IllegalArgumentException ex)
				{
					// ignore
				} 
				catch (IllegalStateException ex)
				{
					// ignore
				}
			}
			
			else
			{
				// With the activity in the foreground, the loading UI is stopped first, then a
				// dialog lets the user replay the failed request.
				if(!mIsPaused)
				{
					onStopLoading();
					
					tryAgain(
							StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
							StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception)
							);
				}				
			}
			

			break;
		}
		case 401:
		{
			// session is no longer valid, log in again
			LoginAuth.logoutAndCleanup();
			
			// The current intent goes to the login screen and this activity finishes, as in
			// onCreate.
			UserLoginActivity.show(this, getIntent());
			finish();
			
			break;
		}
		
		default: break;
		}

		mException = null;
	}
	
	
	/**
	 * Replays the last request kind: 1 runs refreshLatest and 2 runs loadMore. Each one recomputes
	 * its cursor from the adapter as it is now.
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

		default: 
			break;
		}
	}
	
	/**
	 * The positive button replays the request through tryAgain(); the negative one only dismisses
	 * the dialog.
	 */
	private void tryAgain(String title, String message)
	{
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		    	tryAgain();
		    }
		})
		.setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).show();
	}
	
	
	/**
	 * Starts over for the current source. All four cursors are cleared; that source's last-page
	 * flag, received flag and page number are reset; its adapter is wiped if it holds items; then
	 * a latest fetch starts. The other sources keep their state and items.
	 */
	private void restartLoad()
	{

		mAfterTime = 0L;
		mBeforeTime = 0L;
		mBeforePuid = null;
		mAfterPuid = null;
		
		
		switch(mDataSourceTypeId)
		{
		
		case 47:
			mIsFollowingLastStream = false;
			mIsFollowingReceived = false;
			mFollowingPageNo = 0;
			break;
			
		case 46:
			mIsCheckinLastStream = false;
			mIsCheckinReceived = false;
			mCheckinPageNo = 0;
			break;
			
		case 49:
			mIsMayoringLastStream = false;
			mIsMayoringReceived = false;
			mMayoringPageNo = 0;
			break;

		default: 
			break; 
		}

		mRequestTypeId = 1;

		
		if(!isEmpty()) // wipe the old first
		{
			cleanup();
		}
		
		doGetLatestPlaceList();
	}
	
	
	
	
	/**
	 * An empty list goes through restartLoad. Otherwise a fetch starts only when
	 * ActivityUtils.shouldRefreshLastest allows it for this source. The cursor comes from item 0,
	 * the top of the list: its creation time for 46 and 47, its puid for 49, with every other
	 * cursor cleared. Item 0 exists because the empty case was handled first.
	 */
	public void refreshLatest()
	{		
		if(this.isEmpty())
		{
			restartLoad();
		}
		else
		{
			if(ActivityUtils.shouldRefreshLastest(mDataSourceTypeId))
			{
				mRequestTypeId = 1;
				
				switch(mDataSourceTypeId)
				{
				
				case 47:
				{
					mAfterTime = ((PlaceCTO)mFollowPlaceArrayAdapter.getItem(0)).getCreatedAt();
					mBeforeTime = 0L;
					mBeforePuid = null;
					mAfterPuid = null;
					mFollowingPageNo = 0;
					break;
				}
				case 46:
				{
					mAfterTime = ((PlaceCTO)mCheckinPlaceArrayAdapter.getItem(0)).getCreatedAt();
					mBeforeTime = 0L;
					mBeforePuid = null;
					mAfterPuid = null;
					mCheckinPageNo = 0;
					break;
				}
				case 49:
				{
					mAfterPuid = ((PlaceCTO)mMayoringPlaceArrayAdapter.getItem(0)).getPuid();
					mBeforePuid = null;
					mAfterTime = 0L;
					mBeforeTime = 0L;
					mMayoringPageNo= 0;
					break;
				}

				default: 
					break; 
				}
				
				doGetLatestPlaceList();
			}			
		}	
	}
	
	
	/**
	 * Pages backwards from the bottom item: its creation time becomes mBeforeTime for 46 and 47,
	 * and its puid becomes mBeforePuid for 49. No request is sent when that cursor is 0 or an
	 * empty puid, and nothing happens on an empty list.
	 */
	private void loadMore()
	{
		if(!isEmpty())
		{	
			switch(mDataSourceTypeId)
			{
				
			case 47:
			{
				if(mFollowPlaceArrayAdapter != null && mFollowPlaceArrayAdapter.getCount() > 0)
				{
					PlaceCTO tailPlace = (PlaceCTO) mFollowPlaceArrayAdapter.getItem(mFollowPlaceArrayAdapter.getCount() - 1); 
					mBeforeTime = tailPlace.getCreatedAt();
					mBeforePuid = null;
					mAfterPuid = null;
					mFollowingPageNo = 0;
					mAfterTime = 0L;
					if(mBeforeTime > 0L)
					{
						doGetOlderPlaceList();
					}
				}
				break;
			}
			case 46:
			{
				if(mCheckinPlaceArrayAdapter != null && mCheckinPlaceArrayAdapter.getCount() > 0)
				{
					PlaceCTO tailPlace = (PlaceCTO) mCheckinPlaceArrayAdapter.getItem(mCheckinPlaceArrayAdapter.getCount() - 1); 
					mBeforeTime = tailPlace.getCreatedAt();
					mBeforePuid = null;
					mAfterPuid = null;
					mCheckinPageNo = 0;
					mAfterTime = 0L;
					if(mBeforeTime > 0L)
					{
						doGetOlderPlaceList();
					}
				}
				break;
			}
			case 49:
			{
				if(mMayoringPlaceArrayAdapter != null && mMayoringPlaceArrayAdapter.getCount() > 0)
				{
					PlaceCTO tailPlace = (PlaceCTO) mMayoringPlaceArrayAdapter.getItem(mMayoringPlaceArrayAdapter.getCount() - 1); 
					mBeforePuid = tailPlace.getPuid();
					mAfterPuid = null;
					mMayoringPageNo= 0;
					mAfterTime = 0L;
					mBeforeTime = 0L;
					if(!StringUtils.isNullOrEmpty(mBeforePuid))
					{
						doGetOlderPlaceList();
					}
				}
				break;
			}

			default: 
				break; 
			}	
		}
	}
	
	
	
	/**
	 * Called from each task's onPreExecute on the UI thread.
	 */
	private void onRetrieveBegin()
	{
		mIsLoading = true;
		
		showProgress();
	}
	
	/**
	 * Ends a load by hiding the indicator and redrawing the footer from the flags that
	 * onPostExecute has just set.
	 */
	private void onStopLoading()
	{
		mIsLoading = false;
		
		hideProgress();
		
		updateProgress();
	}
	
	
	/**
	 * Starts the latest task for the current source unless one for that source is already RUNNING;
	 * tasks for other sources may run at the same time. mRequestTypeId becomes 1 here, which
	 * steers isLastStream and tryAgain.
	 */
	private void doGetLatestPlaceList()
	{		
		switch(mDataSourceTypeId)
		{
		
		case 47:
			if(mGetLatestFollowPlaceTask != null && (mGetLatestFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING))
			{
				Log.w(TAG, "Already retrieving latest public stream.");
				break;
			}

			mIsLoading = true;
			mRequestTypeId = 1;
			mGetLatestFollowPlaceTask = new GetLatestFollowPlaceTask().execute(mAfterTime);
			break;
			
		case 46:
			if(mGetLatestCheckinPlaceTask != null && (mGetLatestCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING))
			{
				Log.w(TAG, "Already retrieving latest public stream.");
				break;
			}

			mIsLoading = true;
			mRequestTypeId = 1;
			mGetLatestCheckinPlaceTask = new GetLatestCheckinPlaceTask().execute(mAfterTime);
			break;
			
		case 49:
			if(mGetLatestMayoringPlaceTask != null && (mGetLatestMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING))
			{
				Log.w(TAG, "Already retrieving latest public stream.");
				break;
			}

			mIsLoading = true;
			mRequestTypeId = 1;
			mGetLatestMayoringPlaceTask = new GetLatestMayoringPlaceTask().execute(mAfterTime);
			break;

		default: 
			break; 
		}
	}
	
	/**
	 * Same guard as doGetLatestPlaceList for the older tasks; mRequestTypeId becomes 2.
	 */
	private void doGetOlderPlaceList()
	{
		DebugUtils.logInfo(TAG, "Attempting retrieve older stream.");
		

		
		switch(mDataSourceTypeId)
		{
		
		case 47:
			if(mGetOlderFollowPlaceTask != null && (mGetOlderFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING))
			{
				Log.w(TAG, "Already retrieving latest public stream.");
				break;
			}

			mIsLoading = true;
			mRequestTypeId = 2;
			mGetOlderFollowPlaceTask = new GetOlderFollowPlaceTask().execute(mBeforeTime);
			break;
			
		case 46:
			if(mGetOlderCheckinPlaceTask != null && (mGetOlderCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING))
			{
				Log.w(TAG, "Already retrieving latest public stream.");
				break;
			}

			mIsLoading = true;
			mRequestTypeId = 2;
			mGetOlderCheckinPlaceTask = new GetOlderCheckinPlaceTask().execute(mBeforeTime);
			break;
			
		case 49:
			if(mGetOlderMayoringPlaceTask != null && (mGetOlderMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING))
			{
				Log.w(TAG, "Already retrieving latest public stream.");
				break;
			}

			mIsLoading = true;
			mRequestTypeId = 2;
			mGetOlderMayoringPlaceTask = new GetOlderMayoringPlaceTask().execute(mBeforeTime);
			break;

		default: 
			break; 
		}
		
		
	}


	/**
	 * Fetches the newest places for source 47. The worker reads mUid, mFollowingPageNo, mPageSize
	 * and mAfterTime straight from the activity fields when it runs.
	 */
	private class GetLatestFollowPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> 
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
		public ArrayList<PlaceCTO> doInBackground(Long ... params)
		{
			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();

			try
			{
				placeList = PlaceTOA.getLatestFollowingPlaceList(mUid, null, mRankTypeId, mFollowingPageNo, mPageSize, mAfterTime);

				// A cancelled task still returns its list; AsyncTask then calls onCancelled
				// instead of onPostExecute.
				if (isCancelled())
				{
					return placeList;
				}

			} catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				// A failure yields a null result and leaves the exception for onPostExecute to
				// pass to handleException.
				mException = ex;
				placeList = null;
			}
			
			return placeList;
		}

		/**
		 * Runs on the UI thread. The received flag and isLastStream are settled before the merge,
		 * so isLastStream sees whether the adapter was empty, and the footer is redrawn from them
		 * at the end. The merge uses request type 1; once the adapter holds 58 or more items, the
		 * refresh with the 0.25 ratio is used instead.
		 */
		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList)
		{
			if(placeList != null)
			{
				mRetryNo = 0;
			}
			// mark as received
			mIsFollowingReceived = true;
			
			isLastStream(placeList, 47);
			

			if (placeList != null && !placeList.isEmpty())
			{
				if(mFollowPlaceArrayAdapter != null)
				{
					// when the adapter already holds about three pages, 
					// refresh with a trim ratio to keep the UI responsive
					if(mFollowPlaceArrayAdapter.getCount() >= 58)
					{
						mFollowPlaceArrayAdapter.refresh(placeList, 1, 0.25f);
					}
					else
					{
						mFollowPlaceArrayAdapter.refresh(placeList, 1);
						
					}
				}

				goTop();
				mGetLatestFollowPlaceTask = null;
				onStopLoading();
			}
			else
			{
				mGetLatestFollowPlaceTask = null;
				
				// An empty response without an error keeps the received flag, so the empty-list
				// text can show. A failure clears the flag so that text stays hidden while the
				// error is handled.
				if(mException != null)
				{
					// when there is any error, invalid the flag
					mIsFollowingReceived = false;
					handleException();
				}
			}
			
			// Reached on every path, so the refresh time for 47 is recorded whether or not places
			// came back.
			ActivityUtils.updateRefreshTime(47);
			onStopLoading();
			mGetLatestFollowPlaceTask = null;
		}
	}
	
	/**
	 * Same flow as the source-47 latest task, for source 49, which sends mAfterPuid as its cursor
	 * instead of a time.
	 */
	private class GetLatestMayoringPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> 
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
		public ArrayList<PlaceCTO> doInBackground(Long ... params)
		{
			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();

			try
			{
				placeList = PlaceTOA.getLatestMayoringPlaceList(mUid, null, mRankTypeId, mMayoringPageNo, mPageSize, mAfterPuid);

				if (isCancelled())
				{
					return placeList;
				}

			} catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				placeList = null;
			}
			
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList)
		{
			if(placeList != null)
			{
				mRetryNo = 0;
			}
			// mark as received
			mIsMayoringReceived = true;
			
			// Results land in mMayoringPlaceArrayAdapter, followed by goTop, as in the source-47
			// task.
			isLastStream(placeList, 49);
			

			if (placeList != null && !placeList.isEmpty())
			{
				if(mMayoringPlaceArrayAdapter != null)
				{
					// when the adapter already holds about three pages, 
					// refresh with a trim ratio to keep the UI responsive
					if(mMayoringPlaceArrayAdapter.getCount() >= 58)
					{
						mMayoringPlaceArrayAdapter.refresh(placeList, 1, 0.25f);
					}
					else
					{
						mMayoringPlaceArrayAdapter.refresh(placeList, 1);
					}
				}

				goTop();
				mGetLatestMayoringPlaceTask = null;
				onStopLoading();
			}
			else
			{
				mGetLatestMayoringPlaceTask = null;
				
				if(mException != null)
				{
					// when there is any error, invalid the flag
					mIsMayoringReceived = false;
					handleException();
				}
			}
			
			ActivityUtils.updateRefreshTime(49);
			onStopLoading();
			mGetLatestMayoringPlaceTask = null;
		}
	}
	
	/**
	 * Same flow for source 46, with mUserName passed to the query and mAfterTime as the cursor.
	 */
	private class GetLatestCheckinPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> 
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
		public ArrayList<PlaceCTO> doInBackground(Long ... params)
		{
			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();

			try
			{
				placeList = PlaceTOA.getLatestCheckinPlaceList(mUid, mUserName, mRankTypeId, mCheckinPageNo, mPageSize, mAfterTime);

				if (isCancelled())
				{
					return placeList;
				}

			} catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				placeList = null;
			}
			
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList)
		{
			if(placeList != null)
			{
				mRetryNo = 0;
			}
			// mark as received
			mIsCheckinReceived = true;
			
			isLastStream(placeList, 46);
			

			if (placeList != null && !placeList.isEmpty())
			{
				if(mCheckinPlaceArrayAdapter != null)
				{
					// when the adapter already holds about three pages, 
					// refresh with a trim ratio to keep the UI responsive
					if(mCheckinPlaceArrayAdapter.getCount() >= 58)
					{
						mCheckinPlaceArrayAdapter.refresh(placeList, 1, 0.25f);
					}
					else
					{
						mCheckinPlaceArrayAdapter.refresh(placeList, 1);
					}
				}

				goTop();
				mGetLatestCheckinPlaceTask = null;
				onStopLoading();
			}
			else
			{
				mGetLatestCheckinPlaceTask = null;
				
				if(mException != null)
				{
					// when there is any error, invalid the flag
					mIsCheckinReceived = false;
					handleException();
				}
			}
			
			ActivityUtils.updateRefreshTime(46);
			onStopLoading();
			mGetLatestCheckinPlaceTask = null;
		}
	}
	
	/**
	 * Fetches places below the bottom item for source 47, using mBeforeTime. Unlike the latest
	 * tasks it merges with request type 2, does not jump to the top and does not record a refresh
	 * time.
	 */
	private class GetOlderFollowPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> 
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
		public ArrayList<PlaceCTO> doInBackground(Long ... params)
		{
			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();

			try
			{
				placeList = PlaceTOA.getOlderFollowingPlaceList(mUid, mUserName, mRankTypeId, mFollowingPageNo, mPageSize, mBeforeTime);

				if (isCancelled())
				{
					return placeList;
				}

			} catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				placeList = null;
			}
			
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList)
		{
			if(placeList != null)
			{
				mRetryNo = 0;
			}
			// mark as received
			mIsFollowingReceived = true;
			
			isLastStream(placeList, 47);

			if (placeList != null && !placeList.isEmpty())
			{
				if(mFollowPlaceArrayAdapter != null)
				{
					// when the adapter already holds about three pages, 
					// refresh with a trim ratio to keep the UI responsive
					if(mFollowPlaceArrayAdapter.getCount() >= 58)
					{
						mFollowPlaceArrayAdapter.refresh(placeList, 2, 0.25f);

						// After a merge with the 0.25 ratio, the selection moves to count -
						// pageSize - 1; see cleanupScroll.
						cleanupScroll();
					}
					else
					{
						mFollowPlaceArrayAdapter.refresh(placeList, 2);
					}
				}

				mGetOlderFollowPlaceTask = null;
				onStopLoading();
			}
			else
			{
				mGetOlderFollowPlaceTask = null;
				
				if(mException != null)
				{
					// when there is any error, invalid the flag
					mIsFollowingReceived = false;
					
					handleException();
				}
			}
			
			onStopLoading();
			mGetOlderFollowPlaceTask = null;
		}
	}
	

	/**
	 * Same as the older source-47 task for source 49, with mBeforePuid as the cursor.
	 */
	private class GetOlderMayoringPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> 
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
		public ArrayList<PlaceCTO> doInBackground(Long ... params)
		{
			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();

			try
			{
				placeList = PlaceTOA.getOlderMayoringPlaceList(mUid, null, mRankTypeId, mMayoringPageNo, mPageSize, mBeforePuid);

				if (isCancelled())
				{
					return placeList;
				}

			} catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				placeList = null;
			}
			
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList)
		{
			if(placeList != null)
			{
				mRetryNo = 0;
			}
			// mark as received
			mIsMayoringReceived = true;
			
			// For an older request isLastStream can also clear the flag, so a full page brings the
			// load-more footer back.
			isLastStream(placeList, 49);

			if (placeList != null && !placeList.isEmpty())
			{
				if(mMayoringPlaceArrayAdapter != null)
				{
					// when the adapter already holds about three pages, 
					// refresh with a trim ratio to keep the UI responsive
					if(mMayoringPlaceArrayAdapter.getCount() >= 58)
					{
						mMayoringPlaceArrayAdapter.refresh(placeList, 2, 0.25f);

						cleanupScroll();
					}
					else
					{
						mMayoringPlaceArrayAdapter.refresh(placeList, 2);
					}
				}

				mGetOlderMayoringPlaceTask = null;
				onStopLoading();
			}
			else
			{
				mGetOlderMayoringPlaceTask = null;
				
				if(mException != null)
				{
					// when there is any error, invalid the flag
					mIsMayoringReceived = false;
					
					handleException();
				}
			}
			
			onStopLoading();
			mGetOlderMayoringPlaceTask = null;
		}
	}
	
	/**
	 * Same as the older source-47 task for source 46, with mUserName and mBeforeTime passed to the
	 * query.
	 */
	private class GetOlderCheckinPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> 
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
		public ArrayList<PlaceCTO> doInBackground(Long ... params)
		{
			ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();

			try
			{
				placeList = PlaceTOA.getOlderCheckinPlaceList(mUid, mUserName, mRankTypeId, mCheckinPageNo, mPageSize, mBeforeTime);

				if (isCancelled())
				{
					return placeList;
				}

			} catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				placeList = null;
			}
			
			return placeList;
		}

		@Override
		public void onPostExecute(ArrayList<PlaceCTO> placeList)
		{
			if(placeList != null)
			{
				mRetryNo = 0;
			}
			// mark as received
			mIsCheckinReceived = true;
			
			isLastStream(placeList, 46);

			if (placeList != null && !placeList.isEmpty())
			{
				if(mCheckinPlaceArrayAdapter != null)
				{
					// when the adapter already holds about three pages, 
					// refresh with a trim ratio to keep the UI responsive
					if(mCheckinPlaceArrayAdapter.getCount() >= 58)
					{
						mCheckinPlaceArrayAdapter.refresh(placeList, 2, 0.25f);

						cleanupScroll();
					}
					else
					{
						mCheckinPlaceArrayAdapter.refresh(placeList, 2);
					}
				}

				mGetOlderCheckinPlaceTask = null;
				onStopLoading();
			}
			else
			{
				mGetOlderCheckinPlaceTask = null;
				
				if(mException != null)
				{
					// when there is any error, invalid the flag
					mIsCheckinReceived = false;
					
					// The exception, if any, is cleared inside handleException, so the next task
					// starts with none pending.
					handleException();
				}
			}
			
			onStopLoading();
			mGetOlderCheckinPlaceTask = null;
		}
	}
	
}

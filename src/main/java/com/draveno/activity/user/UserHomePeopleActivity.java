/*
 * Shows the signed-in user's people in one list view and switches between four sources picked on a
 * top segmented control: following (54), followers (51), nearby check-ins (42) and public users
 * (59). Each source has its own adapter, received and last-page flags, and a pair of AsyncTasks,
 * one for the newest rows and one for older rows. The time and uid cursors, page size, request
 * type and pending exception are shared fields that are reset or overwritten before each request.
 * A load starts in restartLoad, refreshLatest or loadMore, calls the service on a worker thread,
 * then on the UI thread merges the rows, decides through isLastStream whether more pages exist,
 * and redraws the load-more footer through onStopLoading and updateProgress. Failures are kept in
 * mException and handled by handleException, which can send the user to login or offer a retry
 * dialog, while nearby mode alone gets a radius bar and a filter screen.
 */
package com.draveno.activity.user;

import android.app.Activity;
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
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapUserShowActivity;
import com.draveno.cto.UserCTO;
import com.draveno.datasource.UserArrayAdapter;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserFollowerTOA;
import com.draveno.toa.UserTOA;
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
 * User Home User List Activity
 * 
 */
public class UserHomePeopleActivity extends Activity implements SegmentedControlView.OnButtonSelectedListener,
		StreamListView.OnNeedLatestListener
{
	private static final String INTENT_ACTION = "com.foobar.action.user.UserHomePeopleActivity";
	private static final String TAG = "com.foobar.activity.UserHomePeopleActivity";
	/**
	 * Bundle key written by onSaveInstanceState when a task is still executing.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	/**
	 * Tracks whether mLoadMoreTextView is attached to the list view, so addFooter and
	 * updateDataSource never attach it twice.
	 */
	private boolean mIsListViewFooterAdded = false;
	
	private PlaceTO mPlaceTO;
	/**
	 * Labels for the five radius buttons in button order; the radius listener in prepareAction
	 * maps buttons 0 to 4 to radius ids 1, 3, 4, 6 and 7.
	 */
	private String[] mRadiusCategoryButtonText = { StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Exact_0m),
			StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Block_200m),
			StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Neighbor_1km),
			StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_City_10km),
			StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Metro_50km) };

	/**
	 * Signed-in user id, set in prepareData and sent with the follower and following queries.
	 */
	private int mUid;
	private String mUserName;
	private byte mUserTypeId;
	private byte mFollowerTypeId;
	/**
	 * Page numbers per source; restartLoad, refreshLatest and loadMore each set the active
	 * source's number to 0 before a task starts.
	 */
	private int mNearbyPageNo;
	private int mFollowingPageNo;
	private int mFollowerPageNo;
	private int mPublicPageNo;
	/**
	 * Request code for the nearby filter screen, matched in onActivityResult.
	 */
	public static final int REQUEST_CODE_NEARBY_USER_FILTER = 1;

	private boolean mShouldRetrieveStream = true;
	/**
	 * Shared paging cursors taken from the first row (after) or last row (before) of the active
	 * adapter; restartLoad zeroes them and refreshLatest and loadMore overwrite them, so they
	 * describe only the source that set them last.
	 */
	private long mBeforeTime = 0;
	private long mAfterTime = 0;
	private int mBeforeUid;
	private int mAfterUid;
	/**
	 * Rows requested per page; isLastStream treats a reply under 66% of it (under 13.2 for 20, so
	 * 13 rows or fewer) as the final page, and cleanupScroll uses it to pick a scroll row.
	 */
	private int mPageSize = 20;
	/**
	 * Nearby radius id; the default 4 selects the third radius button (index 2), and the radius
	 * buttons or the filter result change it.
	 */
	private byte mRadiusTypeId = 4;
	private byte mRankTypeId = 0;
	private byte mCheckinUserTypeId = 0;
	private byte mFriendshipTypeId = 0;
	private boolean mIsDistinct = true;
	/**
	 * Active source id, read once per instance from the saved preference with 54 (following) as
	 * fallback; the switches in this class branch on it, and an id outside 42, 51, 54 and 59
	 * matches none of their cases.
	 */
	private int mDataSourceTypeId = PreferenceFAO.getInt("Home_People_Default_Datasource_Type_ID", 54);
	/**
	 * 1 while loading the newest rows, 2 while loading older ones; isLastStream and tryAgain
	 * branch on it.
	 */
	private int mRequestTypeId = 1;
	private String mLanguageCode;
	
	private boolean mIsInfoRetrieved;
	/**
	 * Per-source flags: Received becomes true when a reply arrives and is cleared again on a
	 * failure with an exception, and it gates the empty-list message; LastStream marks that no
	 * older pages remain and hides the footer.
	 */
	private boolean mIsFollowerReceived;
	private boolean mIsFollowerLastStream;
	private boolean mIsFollowingReceived;
	private boolean mIsFollowingLastStream;
	private boolean mIsNearbyReceived;
	private boolean mIsNearbyLastStream;
	private boolean mIsPublicReceived;
	private boolean mIsPublicLastStream;
	/**
	 * Set when a task is launched or begins and cleared in onStopLoading.
	 */
	private boolean mIsLoading = false;
	
	/**
	 * Written by doInBackground on the worker thread when a service call throws, then read on the
	 * UI thread in onPostExecute, where handleException consumes it and sets it back to null.
	 */
	private TOAException mException = null;
	/**
	 * Reset to 0 by every non-null reply and incremented by each code-4 failure in
	 * handleException.
	 */
	private int mRetryNo = 0;
	
	/**
	 * True between onPause and onResume; handleException skips the retry dialog while it is set.
	 */
	private boolean mIsPaused = false;

	private SegmentedControlView mSegmentedControlView;
	private SegmentedControlView mCategorySegmentedControlView;
	private RelativeLayout mRootLayout;
	private RelativeLayout mBottomBarRelativeLayout;
	/**
	 * Footer row shared by all four sources; it is re-attached on each source switch, and
	 * updateProgress rewrites its text, visibility and click listener.
	 */
	private View mLoadMoreTextView;
	/**
	 * Non-null only while a loading indicator is attached to mRootLayout; showProgress and
	 * hideProgress use null as the not-shown state.
	 */
	private ProgressIndicatorView mProgressIndicatorView;
	private Button mMapViewButton;
	private Button mFilterButton;
	private StreamListView mStreamListView;

	/**
	 * One adapter per source, so switching tabs keeps each list's rows; only the adapter matching
	 * mDataSourceTypeId is attached to the list view.
	 */
	private UserArrayAdapter mFollowingUserArrayAdapter;
	private UserArrayAdapter mPublicUserArrayAdapter;
	private UserArrayAdapter mFollowerUserArrayAdapter;
	private UserArrayAdapter mNearbyUserArrayAdapter;

	/**
	 * Latest and older tasks for each source; a field holds its task while it runs, is checked to
	 * keep the same task from starting twice, is cancelled in onDestroy and is cleared in
	 * onPostExecute.
	 */
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestFollowingUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderFollowingUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestFollowerUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderFollowerUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestNearbyUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderNearbyUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestPublicUserTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderPublicUserTask;

	/**
	 * Starts this screen with an explicit intent and no extras.
	 */
	public static void show(Context c)
	{
		Intent i = new Intent(c, UserHomePeopleActivity.class);
		c.startActivity(i);
	}

	private void parseIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
	}

	/**
	 * Handles the result of the nearby filter screen. The load restarts only for RESULT_OK, a
	 * non-null extras bundle, Is_Cancel false and a radius id above 0 that differs from the
	 * current one. For example, returning 6 while 4 is active stores 6 and reloads, while
	 * returning 4 again changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case REQUEST_CODE_NEARBY_USER_FILTER:
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				if (null != bundle)
				{
					boolean isChanged = false;
					// getByte yields 0 when the key is absent, and the check below ignores 0.
					byte radiusTypeId = bundle.getByte("RadiusTypeId");
					boolean isCancel = bundle.getBoolean("Is_Cancel");

					if (false == isCancel)
					{
						if (radiusTypeId > 0 && radiusTypeId != mRadiusTypeId)
						{
							isChanged = true;
							mRadiusTypeId = radiusTypeId;
						}
						if (isChanged)
						{
							restartLoad();
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Invoked by the stream list view through OnNeedLatestListener; refreshLatest reloads from
	 * scratch when the list is empty.
	 */
	@Override
	public void onNeedLatest()
	{
		refreshLatest();
	}

	/**
	 * Handler for the top segmented control. Button index 0 to 3 maps to source 54, 51, 42 and 59,
	 * the inverse of setSelectedSegmentButton, and tapping the button that is already active does
	 * nothing.
	 */
	@Override
	public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex)
	{
		switch (selectedIndex + 1)
		{
		case 1:
			if (mDataSourceTypeId != 54)
			{
				mDataSourceTypeId = 54;
				// The order matters: the new adapter and footer must be attached before
				// updateProgress writes the footer, and refreshLatest then loads from scratch if
				// this source has no rows yet.
				this.updateDataSource();
				this.updateProgress();
				this.updateCategorySegmentedControl();
				this.refreshLatest();
			}
			break;
		case 2:
			if (mDataSourceTypeId != 51)
			{
				mDataSourceTypeId = 51;
				this.updateDataSource();
				this.updateProgress();
				this.updateCategorySegmentedControl();
				this.refreshLatest();
			}
			break;
		case 3:
			if (mDataSourceTypeId != 42)
			{
				mDataSourceTypeId = 42;
				this.updateDataSource();
				this.updateProgress();
				this.updateCategorySegmentedControl();
				this.refreshLatest();
			}
			break;
		case 4:
			if (mDataSourceTypeId != 59)
			{
				mDataSourceTypeId = 59;
				this.updateDataSource();
				this.updateProgress();
				this.updateCategorySegmentedControl();
				this.refreshLatest();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without a login, the login screen opens with this intent and the activity finishes
		// before any view or task is created.
		if (false == LoginAuth.isLogin())
		{
			UserLoginActivity.show(this, this.getIntent());
			finish();
			return;
		}

		final Intent intent = getIntent();
		parseIntent(intent);

		// A window feature must be requested before setContentView, so these two calls cannot be
		// swapped.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_user_home_people);

		// prepareView must run first because the later steps use the views it looks up;
		// restartLoad comes last so the adapter and footer are attached when the first task
		// returns.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
		this.restartLoad();
	}

	private void prepareView()
	{
		mRootLayout = (RelativeLayout) findViewById(R.id.List_User_Home_People_Root_RelativeLayout);
		mStreamListView = (StreamListView) findViewById(R.id.List_User_Home_People_ListView);
		mSegmentedControlView = (SegmentedControlView) findViewById(R.id.List_User_Home_People_SegmentedControlView);
		mBottomBarRelativeLayout = (RelativeLayout) findViewById(R.id.List_User_Home_People_Bottom_Bar);
		mCategorySegmentedControlView = (SegmentedControlView) findViewById(R.id.List_User_Home_People_Radius_SegmentedControlView);
		mMapViewButton = (Button) findViewById(R.id.List_User_Home_People_MapView_Button);
		mFilterButton = (Button) findViewById(R.id.List_User_Home_Filter_Button);
		// The footer is created here but attached later by addFooter.
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
	}

	private void prepareData()
	{
		mUid = LoginAuth.getLoginUid();
		mFollowingUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
		mFollowerUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
		mNearbyUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
		mPublicUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
	}

	private void populateView()
	{
		// Button labels in the order that OnButtonSelected maps to sources 54, 51, 42 and 59.
		String[] buttonText = new String[]{
				StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_Following_User_SegmentControlView_Text),
				StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_Follower_SegmentControlView_Text),
				StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_Nearby_User_SegmentControlView_Text),
				StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_Public_SegmentControlView_Text),
		};
		int numberOfButtons = 4;
		// The width scales with the button count: 4 buttons times 65 gives 260, and for the radius
		// bar below, 5 times 60 gives 300.
		int totalWidth = 65 * numberOfButtons;
		mSegmentedControlView.addViews(this, numberOfButtons, totalWidth, 42, buttonText);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		// Highlights the button for the source loaded from preferences.
		this.setSelectedSegmentButton();

		numberOfButtons = 5;
		totalWidth = 60 * numberOfButtons;
		mCategorySegmentedControlView.addViews(this, numberOfButtons, totalWidth, 40, mRadiusCategoryButtonText);
		// Shows or hides the radius bar, then attaches the matching adapter and footer.
		this.updateCategorySegmentedControl();
		this.updateDataSource();
	}

	private void prepareAction()
	{
		mStreamListView.setOnNeedLatestListener(this);

		// The radius buttons act only while the nearby source (42) is active, and index 0 to 4
		// maps to radius ids 1, 3, 4, 6 and 7. Choosing the current radius does nothing, and a
		// change restarts the load, which clears the current nearby rows first.
		mCategorySegmentedControlView.setOnButtonSelectedListener(new SegmentedControlView.OnButtonSelectedListener()
		{
			@Override
			public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex)
			{
				switch (selectedIndex + 1)
				{
				case 1:
					switch (mDataSourceTypeId)
					{
					case 42:
						if (mRadiusTypeId != 1)
						{
							mRadiusTypeId = 1;
							UserHomePeopleActivity.this.restartLoad();
						}
						break;
					}
					break;
				case 2:
					switch (mDataSourceTypeId)
					{
					case 42:
						if (mRadiusTypeId != 3)
						{
							mRadiusTypeId = 3;
							UserHomePeopleActivity.this.restartLoad();
						}
						break;
					}
					break;
				case 3:
					switch (mDataSourceTypeId)
					{
					case 42:
						if (mRadiusTypeId != 4)
						{
							mRadiusTypeId = 4;
							UserHomePeopleActivity.this.restartLoad();
						}
						break;
					}
					break;
				case 4:
					switch (mDataSourceTypeId)
					{
					case 42:
						if (mRadiusTypeId != 6)
						{
							mRadiusTypeId = 6;
							UserHomePeopleActivity.this.restartLoad();
						}
						break;
					}
					break;
				case 5:
					switch (mDataSourceTypeId)
					{
					case 42:
						if (mRadiusTypeId != 7)
						{
							mRadiusTypeId = 7;
							UserHomePeopleActivity.this.restartLoad();
						}
						break;
					}
					break;
				}
			}
		});

		// Opens the profile of the tapped row from the active source's adapter, using position
		// directly as the adapter index; the count check skips empty adapters.
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switch (mDataSourceTypeId)
				{
				case 42:
					if (mNearbyUserArrayAdapter != null && mNearbyUserArrayAdapter.getCount() > 0)
					{
						UserCTO userCTO = (UserCTO) mNearbyUserArrayAdapter.getItem(position);
						if (null != userCTO)
						{
							UserShowActivity.show(UserHomePeopleActivity.this, userCTO.getUid(), userCTO);
						}
					}
					break;
				case 51:
					if (mFollowerUserArrayAdapter != null && mFollowerUserArrayAdapter.getCount() > 0)
					{
						UserCTO userCTO = (UserCTO) mFollowerUserArrayAdapter.getItem(position);
						if (null != userCTO)
						{
							UserShowActivity.show(UserHomePeopleActivity.this, userCTO.getUid(), userCTO);
						}
					}
					break;
				case 54:
					if (mFollowingUserArrayAdapter != null && mFollowingUserArrayAdapter.getCount() > 0)
					{
						UserCTO userCTO = (UserCTO) mFollowingUserArrayAdapter.getItem(position);
						if (null != userCTO)
						{
							UserShowActivity.show(UserHomePeopleActivity.this, userCTO.getUid(), userCTO);
						}
					}
					break;
				case 59:
					if (mPublicUserArrayAdapter != null && mPublicUserArrayAdapter.getCount() > 0)
					{
						UserCTO userCTO = (UserCTO) mPublicUserArrayAdapter.getItem(position);
						if (null != userCTO)
						{
							UserShowActivity.show(UserHomePeopleActivity.this, userCTO.getUid(), userCTO);
						}
					}
					break;
				}
			}
		});

		// Starts with the load-more action attached; updateProgress removes it when the footer
		// shows an empty-list message and restores it when more pages exist.
		mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

		// Sends up to the last 20 rows of the active adapter to the map screen; a null or empty
		// list opens nothing.
		mMapViewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<UserCTO> userArrayList = null;
				switch (mDataSourceTypeId)
				{
				case 42:
					userArrayList = new ArrayList<UserCTO>();
					ArrayList<UserCTO> fullUserArrayList = mNearbyUserArrayAdapter.getUserList();
					if (fullUserArrayList != null && !fullUserArrayList.isEmpty())
					{
						int count = fullUserArrayList.size();
						// Takes the tail of the list: with 35 rows, max is 20 and indices 15 to 34
						// are copied in order, and with 8 rows all of indices 0 to 7 are copied.
						int max = Math.min(20, count);

						for (int i = 0; i < max; i++)
						{
							userArrayList.add(fullUserArrayList.get(count - max + i));
						}

						MapUserShowActivity.show(v.getContext(), userArrayList, null);
					}
					break;
				case 51:
					userArrayList = new ArrayList<UserCTO>();
					fullUserArrayList = mFollowerUserArrayAdapter.getUserList();
					if (fullUserArrayList != null && !fullUserArrayList.isEmpty())
					{
						int count = fullUserArrayList.size();
						int max = Math.min(20, count);

						for (int i = 0; i < max; i++)
						{
							userArrayList.add(fullUserArrayList.get(count - max + i));
						}

						MapUserShowActivity.show(v.getContext(), userArrayList, null);
					}
					break;
				case 54:
					userArrayList = new ArrayList<UserCTO>();
					fullUserArrayList = mFollowingUserArrayAdapter.getUserList();
					if (fullUserArrayList != null && !fullUserArrayList.isEmpty())
					{
						int count = fullUserArrayList.size();
						int max = Math.min(20, count);

						for (int i = 0; i < max; i++)
						{
							userArrayList.add(fullUserArrayList.get(count - max + i));
						}

						MapUserShowActivity.show(v.getContext(), userArrayList, null);
					}
					break;
				case 59:
					userArrayList = new ArrayList<UserCTO>();
					fullUserArrayList = mPublicUserArrayAdapter.getUserList();
					if (fullUserArrayList != null && !fullUserArrayList.isEmpty())
					{
						int count = fullUserArrayList.size();
						int max = Math.min(20, count);

						for (int i = 0; i < max; i++)
						{
							userArrayList.add(fullUserArrayList.get(count - max + i));
						}

						MapUserShowActivity.show(v.getContext(), userArrayList, null);
					}
					break;
				}
			}
		});

		// The filter button opens a screen only in nearby mode; see filterUser.
		mFilterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filterUser();
			}
		});
	}

	/**
	 * Writes the running flag if any of the eight tasks is still executing; the key is written
	 * only when true.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetOlderFollowingUserTask != null && mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetLatestFollowerUserTask != null && mGetLatestFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetOlderFollowerUserTask != null && mGetOlderFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetLatestNearbyUserTask != null && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetOlderNearbyUserTask != null && mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetLatestPublicUserTask != null && mGetLatestPublicUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetOlderPublicUserTask != null && mGetOlderPublicUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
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
		// When the stored place has changed, mPlaceTO is replaced, but the list is not reloaded
		// here; the next nearby request uses the new place.
		if (PlaceTO.isCurrentPlaceChanged(mPlaceTO))
		{
			mPlaceTO = PlaceTO.getPlaceFromPreference();
		}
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
		// Each running task is cancelled with interruption before teardown; a cancelled AsyncTask
		// gets onCancelled instead of onPostExecute, so its result is not merged into the views.
		if (mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetLatestFollowingUserTask.cancel(true);
		}
		if (mGetOlderFollowingUserTask != null && mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetOlderFollowingUserTask.cancel(true);
		}
		if (mGetLatestFollowerUserTask != null && mGetLatestFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetLatestFollowerUserTask.cancel(true);
		}
		if (mGetOlderFollowerUserTask != null && mGetOlderFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetOlderFollowerUserTask.cancel(true);
		}
		if (mGetLatestNearbyUserTask != null && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetLatestNearbyUserTask.cancel(true);
		}
		if (mGetOlderNearbyUserTask != null && mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetOlderNearbyUserTask.cancel(true);
		}
		if (mGetLatestPublicUserTask != null && mGetLatestPublicUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetLatestPublicUserTask.cancel(true);
		}
		if (mGetOlderPublicUserTask != null && mGetOlderPublicUserTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mGetOlderPublicUserTask.cancel(true);
		}
		
		super.onDestroy();
	}

	/**
	 * Only the nearby source has a filter; its result comes back to onActivityResult under
	 * REQUEST_CODE_NEARBY_USER_FILTER.
	 */
	private void filterUser()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			NearbyUserFilterActivity.showForResult(this, REQUEST_CODE_NEARBY_USER_FILTER);
			break;
		}
	}

	/**
	 * Attaches the active source's adapter to the list. The footer is removed and added again
	 * first, so it is attached once and before setAdapter, which older ListView versions require;
	 * addFooter also hides it until updateProgress decides what it shows.
	 */
	public void updateDataSource()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			if (mIsListViewFooterAdded)
			{
				this.removeFooter();
			}
			this.addFooter();
			mStreamListView.setAdapter(mNearbyUserArrayAdapter);
			this.refresh();
			break;
		case 51:
			if (mIsListViewFooterAdded)
			{
				this.removeFooter();
			}
			this.addFooter();
			mStreamListView.setAdapter(mFollowerUserArrayAdapter);
			this.refresh();
			break;
		case 54:
			if (mIsListViewFooterAdded)
			{
				this.removeFooter();
			}
			this.addFooter();
			mStreamListView.setAdapter(mFollowingUserArrayAdapter);
			this.refresh();
			break;
		case 59:
			if (mIsListViewFooterAdded)
			{
				this.removeFooter();
			}
			this.addFooter();
			mStreamListView.setAdapter(mPublicUserArrayAdapter);
			this.refresh();
			break;	
		}
	}

	/**
	 * The inverse of OnButtonSelected's mapping: 54 to 0, 51 to 1, 42 to 2 and 59 to 3.
	 */
	private void setSelectedSegmentButton()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			mSegmentedControlView.setSelectedButton(2);
			break;
		case 51:
			mSegmentedControlView.setSelectedButton(1);
			break;
		case 54:
			mSegmentedControlView.setSelectedButton(0);
			break;
		case 59:
			mSegmentedControlView.setSelectedButton(3);
			break;	
		}
	}

	/**
	 * The bottom radius bar is visible only for nearby (42).
	 */
	private void updateCategorySegmentedControl()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			mBottomBarRelativeLayout.setVisibility(View.VISIBLE);
			break;
		case 51:
			mBottomBarRelativeLayout.setVisibility(View.GONE);
			break;
		case 54:
			mBottomBarRelativeLayout.setVisibility(View.GONE);
			break;
		case 59:
			mBottomBarRelativeLayout.setVisibility(View.GONE);
			break;	
		}
		
		// Selects the radius button for the current radius id, mapping 1, 3, 4, 6 and 7 to 0
		// through 4; any other id passes -1 to setSelectedButton.
		switch (mDataSourceTypeId)
		{
		case 42:
			switch (mRadiusTypeId)
			{
			case 1:
				mCategorySegmentedControlView.setSelectedButton(0);
				break;
			case 3:
				mCategorySegmentedControlView.setSelectedButton(1);
				break;
			case 4:
				mCategorySegmentedControlView.setSelectedButton(2);
				break;
			case 6:
				mCategorySegmentedControlView.setSelectedButton(3);
				break;
			case 7:
				mCategorySegmentedControlView.setSelectedButton(4);
				break;
			default:
				mCategorySegmentedControlView.setSelectedButton(-1);
				break;
			}
			break;
		}
	}

	private void updateProgress(String progress)
	{
		mProgressIndicatorView.updateProgressText(progress);
	}

	/**
	 * Creates and fades in a centred indicator only when none exists, so repeated onRetrieveBegin
	 * calls from overlapping tasks show a single indicator.
	 */
	private void showProgress()
	{
		if (null == mProgressIndicatorView)
		{
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}

	/**
	 * Fades out and detaches the indicator, then drops the reference so the next showProgress
	 * builds a new one; when nothing is shown it does nothing.
	 */
	private void hideProgress()
	{
		if (null != mProgressIndicatorView)
		{
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}

	private void refresh(ArrayList<UserCTO> userList, int refreshMode)
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			if (mNearbyUserArrayAdapter != null)
				mNearbyUserArrayAdapter.refresh(userList, refreshMode);
			break;
		case 51:
			if (mFollowerUserArrayAdapter != null)
				mFollowerUserArrayAdapter.refresh(userList, refreshMode);
			break;
		case 54:
			if (mFollowingUserArrayAdapter != null)
				mFollowingUserArrayAdapter.refresh(userList, refreshMode);
			break;
		case 59:
			if (mPublicUserArrayAdapter != null)
				mPublicUserArrayAdapter.refresh(userList, refreshMode);
			break;	
		}
	}

	/**
	 * Asks the active adapter to redraw its current rows after updateDataSource attaches it.
	 */
	private void refresh()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			if (mNearbyUserArrayAdapter != null)
				mNearbyUserArrayAdapter.refresh();
			break;
		case 51:
			if (mFollowerUserArrayAdapter != null)
				mFollowerUserArrayAdapter.refresh();
			break;
		case 54:
			if (mFollowingUserArrayAdapter != null)
				mFollowingUserArrayAdapter.refresh();
			break;
		case 59:
			if (mPublicUserArrayAdapter != null)
				mPublicUserArrayAdapter.refresh();
			break;	
		}
	}

	/**
	 * Scrolls to the first row after the newest rows are merged.
	 */
	private void goTop()
	{
		if (null != mStreamListView)
		{
			mStreamListView.setSelection(0);
		}
	}

	/**
	 * Used after older rows are merged into an adapter of 58 or more rows; it selects the row one
	 * page plus one above the end. With 80 rows and a page size of 20 that is row 59, and with 15
	 * rows the result -6 is clamped to 0.
	 */
	private void cleanupScroll()
	{
		if (null != mStreamListView)
		{
			int row = (this.count() - mPageSize - 1);
			if (row < 0)
			{
				row = 0;
			}
			mStreamListView.setSelection(row);
		}
	}

	/**
	 * Guarded by mIsListViewFooterAdded so the footer is never attached twice; it starts hidden.
	 */
	private void addFooter()
	{
		if (!mIsListViewFooterAdded)
		{
			mStreamListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);
			mIsListViewFooterAdded = true;
		}
	}

	/**
	 * Detaches the footer without checking and clears the flag; the callers check the flag first.
	 */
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

	private void updateFooter(String text)
	{
		WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, text);
	}

	/**
	 * Sets the last-page flag of the given source from a reply. A reply counts as final when it is
	 * null or holds fewer than mPageSize * 0.66 rows (13.2 for 20, so 13 or fewer). For a latest
	 * request (1) this applies only while the active list is still empty and can only set the
	 * flag; for an older request (2) each reply sets or clears it. It runs in onPostExecute before
	 * the merge, so isEmpty sees the list as it was before this reply.
	 */
	public void isLastStream(ArrayList<?> streamList, int dataSourceTypeId)
	{
		switch (mRequestTypeId)
		{
		case 1:
			if (this.isEmpty())
			{
				if (null == streamList || streamList.size() < (mPageSize * 0.66F))
				{
					switch (dataSourceTypeId)
					{
					case 42:
						mIsNearbyLastStream = true;
						break;
					case 51:
						mIsFollowerLastStream = true;
						break;
					case 54:
						mIsFollowingLastStream = true;
						break;
					case 59:
						mIsPublicLastStream = true;
						break;	
					}
				}
			}
			break;
		case 2:
			if (null == streamList || streamList.size() < (mPageSize * 0.66F))
			{
				switch (dataSourceTypeId)
				{
				case 42:
					mIsNearbyLastStream = true;
					break;
				case 51:
					mIsFollowerLastStream = true;
					break;
				case 54:
					mIsFollowingLastStream = true;
					break;
				case 59:
					mIsPublicLastStream = true;
					break;	
				}
			}
			else
			{
				switch (dataSourceTypeId)
				{
				case 42:
					mIsNearbyLastStream = false;
					break;
				case 51:
					mIsFollowerLastStream = false;
					break;
				case 54:
					mIsFollowingLastStream = false;
					break;
				case 59:
					mIsPublicLastStream = false;
					break;	
				}
			}
			break;
		}
	}

	/**
	 * Reports whether the active source's adapter has no rows; a missing adapter or an unknown
	 * source id counts as empty.
	 */
	private boolean isEmpty()
	{
		boolean isEmpty = true;
		switch (mDataSourceTypeId)
		{
		case 42:
			isEmpty = (null == mNearbyUserArrayAdapter) ? true : mNearbyUserArrayAdapter.isEmpty();
			break;
		case 51:
			isEmpty = (null == mFollowerUserArrayAdapter) ? true : mFollowerUserArrayAdapter.isEmpty();
			break;
		case 54:
			isEmpty = (null == mFollowingUserArrayAdapter) ? true : mFollowingUserArrayAdapter.isEmpty();
			break;
		case 59:
			isEmpty = (null == mPublicUserArrayAdapter) ? true : mPublicUserArrayAdapter.isEmpty();
			break;	
		}
		return isEmpty;
	}

	/**
	 * Row count of the active adapter, or 0 for a missing adapter or an unknown source.
	 */
	private int count()
	{
		int count = 0;
		switch (mDataSourceTypeId)
		{
		case 42:
			count = (null == mNearbyUserArrayAdapter) ? 0 : mNearbyUserArrayAdapter.getCount();
			break;
		case 51:
			count = (null == mFollowerUserArrayAdapter) ? 0 : mFollowerUserArrayAdapter.getCount();
			break;
		case 54:
			count = (null == mFollowingUserArrayAdapter) ? 0 : mFollowingUserArrayAdapter.getCount();
			break;
		case 59:
			count = (null == mPublicUserArrayAdapter) ? 0 : mPublicUserArrayAdapter.getCount();
			break;	
		}
		return count;
	}
	
	/**
	 * Clears the active adapter's rows; restartLoad calls it only when the list is not empty.
	 */
	private void cleanup()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			if (mNearbyUserArrayAdapter != null)
				mNearbyUserArrayAdapter.cleanup();
			break;
		case 51:
			if (mFollowerUserArrayAdapter != null)
				mFollowerUserArrayAdapter.cleanup();
			break;
		case 54:
			if (mFollowingUserArrayAdapter != null)
				mFollowingUserArrayAdapter.cleanup();
			break;
		case 59:
			if (mPublicUserArrayAdapter != null)
				mPublicUserArrayAdapter.cleanup();
			break;
		}
	}

	/**
	 * Sets the shared time cursors from the first row (after) and last row (before) of the active
	 * adapter and zeroes its page number, or zeroes everything for an empty list; only sources 42,
	 * 51 and 54 are handled, and 59 leaves the state untouched.
	 */
	private void updateState()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			if (mNearbyUserArrayAdapter != null && !mNearbyUserArrayAdapter.isEmpty())
			{
				mNearbyPageNo = 0;
				mAfterTime = ((UserCTO) mNearbyUserArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((UserCTO) mNearbyUserArrayAdapter.getItem(mNearbyUserArrayAdapter.getCount() - 1)).getCreatedAt();
			}
			else
			{
				mNearbyPageNo = 0;
				mAfterTime = 0;
				mBeforeTime = 0;
			}
			break;
		case 51:
			if (mFollowerUserArrayAdapter != null && !mFollowerUserArrayAdapter.isEmpty())
			{
				mFollowerPageNo = 0;
				mAfterTime = ((UserCTO) mFollowerUserArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((UserCTO) mFollowerUserArrayAdapter.getItem(mFollowerUserArrayAdapter.getCount() - 1)).getCreatedAt();
			}
			else
			{
				mFollowerPageNo = 0;
				mAfterTime = 0;
				mBeforeTime = 0;
			}
			break;
		case 54:
			if (mFollowingUserArrayAdapter != null && !mFollowingUserArrayAdapter.isEmpty())
			{
				mFollowingPageNo = 0;
				mAfterTime = ((UserCTO) mFollowingUserArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((UserCTO) mFollowingUserArrayAdapter.getItem(mFollowingUserArrayAdapter.getCount() - 1)).getCreatedAt();
			}
			else
			{
				mFollowingPageNo = 0;
				mAfterTime = 0;
				mBeforeTime = 0;
			}
			break;
		}
	}

	/**
	 * Rewrites the footer from the active source's state. An empty list whose reply has arrived
	 * shows that source's no-users text with no click action, while an empty list still waiting
	 * leaves the footer unchanged. A list with rows hides the footer on the last page and
	 * otherwise shows the load-more text and re-attaches its click listener.
	 */
	private void updateProgress()
	{
		if (this.isEmpty())
		{
			switch (mDataSourceTypeId)
			{
			case 42:
				if (mIsNearbyReceived)
				{
					this.showFooter();
					this.updateFooter(StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_no_nearby_user));
					// Clearing the listener keeps a tap on the empty-list message from calling
					// loadMore.
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 51:
				if (mIsFollowerReceived)
				{
					this.showFooter();
					this.updateFooter(StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_no_followers));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 54:
				if (mIsFollowingReceived)
				{
					this.showFooter();
					this.updateFooter(StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_no_following_users));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 59:
				if (mIsPublicReceived)
				{
					this.showFooter();
					this.updateFooter(StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_no_public_user));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			}
		}
		else
		{
			switch (mDataSourceTypeId)
			{
			case 42:
				if (mIsNearbyLastStream)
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
			case 51:
				if (mIsFollowerLastStream)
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
			case 54:
				if (mIsFollowingLastStream)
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
			case 59:
				if (mIsPublicLastStream)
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
	 * Consumes mException on the UI thread. Code 401 logs out, opens login with this intent and
	 * finishes the activity. Code 4 counts a retry and, unless the activity is paused, ends the
	 * loading state and shows the network-error dialog. Other codes only clear the exception.
	 */
	private void handleException()
	{
		if (mException != null)
		{
			int exceptionCode = mException.getExceptionCode();
			switch (exceptionCode)
			{
			case 401:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, this.getIntent());
				finish();
				break;
			case 4:
				mIsInfoRetrieved = false;
				mRetryNo++;
				if (mRetryNo > 0)
				{
					if (!mIsPaused)
					{
						this.onStopLoading();
						this.tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
								StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}
				else
				{
					long delay = 500;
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
										UserHomePeopleActivity.this.tryAgain();
									}
								});
							}
						}, delay);
						mIsInfoRetrieved = true;
					}
					catch (IllegalArgumentException ex)
					{
						// Ignored; no retry is scheduled.
					}
					catch (IllegalStateException ex)
					{
						// Ignored; no retry is scheduled.
					}
				}
				break;
			}

			// Reset the exception after it has been handled
			mException = null;
		}
	}

	/**
	 * Repeats the last kind of request recorded in mRequestTypeId: 1 reloads the newest rows and 2
	 * loads older rows again.
	 */
	private void tryAgain()
	{
		switch (mRequestTypeId)
		{
		case 1:
			refreshLatest();
			break;
		case 2:
			loadMore();
			break;
		}
	}

	/**
	 * Modal dialog whose positive button calls tryAgain() and whose negative button only dismisses
	 * it.
	 */
	private void tryAgain(String title, String message)
	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						UserHomePeopleActivity.this.tryAgain();
					}
				})
				.setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Starts the active source from scratch. It zeroes the shared cursors, resets the source's
	 * last-page and received flags and its page number, and marks the request as latest. It then
	 * empties the adapter if it has rows and launches the latest task with an after-time of 0.
	 */
	private void restartLoad()
	{
		mAfterTime = 0;
		mBeforeTime = 0;
		mBeforeUid = 0;
		mAfterUid = 0;
		// Re-syncs the radius bar with mRadiusTypeId, which the filter result may have changed.
		this.updateCategorySegmentedControl();
		
		switch (mDataSourceTypeId)
		{
		case 42:
			mIsNearbyLastStream = false;
			mIsNearbyReceived = false;
			mNearbyPageNo = 0;
			break;
		case 51:
			mIsFollowerLastStream = false;
			mIsFollowerReceived = false;
			mFollowerPageNo = 0;
			break;
		case 54:
			mIsFollowingLastStream = false;
			mIsFollowingReceived = false;
			mFollowingPageNo = 0;
			break;
		case 59:
			mIsPublicLastStream = false;
			mIsPublicReceived = false;
			mPublicPageNo = 0;
			break;	
		}
		
		mRequestTypeId = 1;
		// cleanup runs before the task starts, so the reply is merged into an empty adapter and
		// isLastStream sees an empty list.
		if (!this.isEmpty())
		{
			this.cleanup();
		}
		doGetLatestUserList();
	}

	/**
	 * Refresh the current list with newer entries. An empty list is loaded
	 * from scratch.
	 */
	public void refreshLatest()
	{
		if (this.isEmpty())
		{
			restartLoad();
		}
		else
		{
			// For a list with rows, a refresh is sent only when ActivityUtils allows it for this
			// source; the latest tasks record each attempt with updateRefreshTime.
			boolean shouldRefreshLastest = ActivityUtils.shouldRefreshLastest(mDataSourceTypeId);
			if (shouldRefreshLastest)
			{
				mRequestTypeId = 1;
			
				// The cursor comes from the newest (first) row and differs by source: nearby sends
				// both its uid and its time, followers and following send only the time, and
				// public sends only the uid.
				switch (mDataSourceTypeId)
				{
				case 42:
					mAfterUid = ((UserCTO) mNearbyUserArrayAdapter.getItem(0)).getUid();
					mAfterTime = ((UserCTO) mNearbyUserArrayAdapter.getItem(0)).getCreatedAt();
					mBeforeUid = 0;
					mBeforeTime = 0;
					mNearbyPageNo = 0;
					break;
				case 51:
					mAfterTime = ((UserCTO) mFollowerUserArrayAdapter.getItem(0)).getCreatedAt();
					mBeforeTime = 0;
					mAfterUid = 0;
					mBeforeUid = 0;
					mFollowerPageNo = 0;
					break;
				case 54:
					mAfterTime = ((UserCTO) mFollowingUserArrayAdapter.getItem(0)).getCreatedAt();
					mBeforeTime = 0;
					mAfterUid = 0;
					mBeforeUid = 0;
					mFollowingPageNo = 0;
					break;
				case 59:
					mAfterUid = ((UserCTO) mPublicUserArrayAdapter.getItem(0)).getUid();
					mBeforeUid = 0;
					mAfterTime = 0;
					mBeforeTime = 0;
					mPublicPageNo = 0;
					break;	
				}
				
				DebugUtils.logInfo(TAG, "refreshLatest  doGetLatestUserList");
				doGetLatestUserList();
			}
		}
	}

	/**
	 * Loads the page after the last row of the active list when it is not empty. Nearby sends the
	 * last row's uid and time and needs either above 0, followers and following send only the time
	 * and need it above 0, and public sends only the uid and needs it above 0. If the guard fails,
	 * nothing is requested.
	 */
	private void loadMore()
	{
		if (!this.isEmpty())
		{
			switch (mDataSourceTypeId)
			{
			case 42:
				if (mNearbyUserArrayAdapter != null && mNearbyUserArrayAdapter.getCount() > 0)
				{
					UserCTO userCTO = (UserCTO) mNearbyUserArrayAdapter.getItem(mNearbyUserArrayAdapter.getCount() - 1);
					if (null != userCTO)
					{
						mBeforeUid = userCTO.getUid();
						mBeforeTime = userCTO.getCreatedAt();
						mAfterUid = 0;
						mAfterTime = 0;
						mNearbyPageNo = 0;

						if (mBeforeUid > 0 || mBeforeTime > 0)
						{
							doGetOlderUserList();
						}
					}
				}
				break;
			case 51:
				if (mFollowerUserArrayAdapter != null && mFollowerUserArrayAdapter.getCount() > 0)
				{
					UserCTO userCTO = (UserCTO) mFollowerUserArrayAdapter.getItem(mFollowerUserArrayAdapter.getCount() - 1);
					if (null != userCTO)
					{
						long beforeTime = userCTO.getCreatedAt();
						if (beforeTime > 0)
						{
							mBeforeTime = beforeTime;
							mAfterTime = 0;
							mAfterUid = 0;
							mBeforeUid = 0;
							mFollowerPageNo = 0;

							doGetOlderUserList();
						}
					}
				}
				break;
			case 54:
				if (mFollowingUserArrayAdapter != null && mFollowingUserArrayAdapter.getCount() > 0)
				{
					UserCTO userCTO = (UserCTO) mFollowingUserArrayAdapter.getItem(mFollowingUserArrayAdapter.getCount() - 1);
					if (null != userCTO)
					{
						long beforeTime = userCTO.getCreatedAt();
						if (beforeTime > 0)
						{
							mBeforeTime = beforeTime;
							mAfterTime = 0;
							mAfterUid = 0;
							mBeforeUid = 0;
							mFollowingPageNo = 0;

							doGetOlderUserList();
						}
					}
				}
				break;
			case 59:
				if (mPublicUserArrayAdapter != null && mPublicUserArrayAdapter.getCount() > 0)
				{
					UserCTO userCTO = (UserCTO) mPublicUserArrayAdapter.getItem(mPublicUserArrayAdapter.getCount() - 1);
					if (null != userCTO)
					{
						mBeforeUid = userCTO.getUid();
						if (mBeforeUid > 0)
						{	
							mAfterUid = 0;
							mAfterTime = 0;
							mBeforeTime = 0;
							mPublicPageNo = 0;
							
							doGetOlderUserList();
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Runs from each task's onPreExecute on the UI thread.
	 */
	private void onRetrieveBegin()
	{
		mIsLoading = true;
		showProgress();
	}

	/**
	 * Ends the loading state: hides the indicator, restores the footer background that the
	 * load-more click replaced, and redraws the footer through updateProgress.
	 */
	private void onStopLoading()
	{
		mIsLoading = false;
		hideProgress();
		mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
		updateProgress();
	}
	
	/**
	 * Starts the latest task for the active source unless that same task is still running, in
	 * which case only a warning is logged. The tasks read the cursors from the shared fields when
	 * they run, not from the execute argument.
	 */
	private void doGetLatestUserList()
	{
		switch (mDataSourceTypeId)
		{
		case 42:
			if (mGetLatestNearbyUserTask != null && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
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
		case 51:
			if (mGetLatestFollowerUserTask != null && mGetLatestFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving latest public stream.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestFollowerUserTask = new GetLatestFollowerUserTask().execute(mAfterTime);
			}
			break;
		case 54:
			if (mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving latest public stream.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestFollowingUserTask = new GetLatestFollowingUserTask().execute(mAfterTime);
			}
			break;
		case 59:
			if (mGetLatestPublicUserTask != null && mGetLatestPublicUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving latest public stream.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestPublicUserTask = new GetLatestPublicUserTask().execute(mAfterTime);
			}
			break;	
		}
	}
	
	/**
	 * Same pattern for older pages: a duplicate of the running task is skipped, and otherwise
	 * request type 2 is set so isLastStream and tryAgain treat the reply as an older page.
	 */
	private void doGetOlderUserList()
	{
		DebugUtils.logInfo(TAG, "Attempting retrieve older stream.");

		switch (mDataSourceTypeId)
		{
		case 42:
			if (mGetOlderNearbyUserTask != null && mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING)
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
		case 51:
			if (mGetOlderFollowerUserTask != null && mGetOlderFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving latest public stream.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderFollowerUserTask = new GetOlderFollowerUserTask().execute(mBeforeTime);
			}
			break;
		case 54:
			if (mGetOlderFollowingUserTask != null && mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving latest public stream.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderFollowingUserTask = new GetOlderFollowingUserTask().execute(mBeforeTime);
			}
			break;
		case 59:
			if (mGetOlderPublicUserTask != null && mGetOlderPublicUserTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				Log.w(TAG, "Already retrieving latest public stream.");
			}
			else
			{
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderPublicUserTask = new GetOlderPublicUserTask().execute(mAfterTime);
			}
			break;	
		}
	}

	/**
	 * Footer click handler: switches the footer to the green background while loading, which
	 * onStopLoading turns back to white, and requests older rows.
	 */
	private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
			loadMore();
		}
	};

	/**
	 * Loads the newest followers of mUid after mAfterTime. doInBackground runs on a worker thread
	 * and reads the shared fields at that moment, and onPostExecute runs on the UI thread.
	 */
	private class GetLatestFollowerUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... afterTime)
		{
			ArrayList<UserCTO> retrievedLatestUserList = new ArrayList<UserCTO>();
			try
			{
				retrievedLatestUserList = UserFollowerTOA.getLatestUserFollowerList(mUid, mUserName, mUserTypeId, mFollowerTypeId, mFriendshipTypeId,
						mFollowerPageNo, mPageSize, mAfterTime);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				// The failure is kept in mException and null is returned; onPostExecute then skips
				// the merge and passes the exception to handleException.
				mException = ex;
				retrievedLatestUserList = null;
			}
			return retrievedLatestUserList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				// Any non-null reply, even an empty one, resets the retry counter.
				mRetryNo = 0;
			}
			mIsFollowerReceived = true;
			// A null reply also counts as a final page here.
			isLastStream(userList, 51);
			if (null != userList && !userList.isEmpty())
			{
				if (mFollowerUserArrayAdapter != null)
				{
					// Once the adapter holds 58 or more rows, the merge passes an extra 0.25
					// argument; mode 1 is the newest-rows merge.
					if (mFollowerUserArrayAdapter.getCount() >= 58)
					{
						mFollowerUserArrayAdapter.refresh(userList, 1, 0.25F);
					}
					else
					{
						mFollowerUserArrayAdapter.refresh(userList, 1);
					}
				}
				// After the newest rows are merged, the list scrolls to the top.
				goTop();
				mGetLatestFollowerUserTask = null;
				onStopLoading();
			}
			else
			{
				// An empty reply with no exception leaves the list as it is; with an exception,
				// the received flag is cleared so updateProgress does not show the empty-list
				// text.
				mGetLatestFollowerUserTask = null;
				if (mException != null)
				{
					mIsFollowerReceived = false;
					handleException();
				}
			}

			// Records the refresh for source 51 whether or not it succeeded; refreshLatest
			// consults it through shouldRefreshLastest.
			ActivityUtils.updateRefreshTime(51);

			// Runs on every path, including failure, so the indicator is removed after each reply.
			onStopLoading();
			mGetLatestFollowerUserTask = null;
		}
	}
	
	/**
	 * Same flow as the follower task, for the users mUid follows (source 54), without a follower
	 * type argument.
	 */
	private class GetLatestFollowingUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... afterTime)
		{
			ArrayList<UserCTO> retrievedLatestUserList = new ArrayList<UserCTO>();
			try
			{
				retrievedLatestUserList = UserFollowerTOA.getLatestFollowingUserList(mUid, mUserName, mUserTypeId, mFriendshipTypeId,
						mFollowingPageNo, mPageSize, mAfterTime);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				retrievedLatestUserList = null;
			}
			return retrievedLatestUserList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				mRetryNo = 0;
			}
			mIsFollowingReceived = true;
			isLastStream(userList, 54);
			if (null != userList && !userList.isEmpty())
			{
				if (mFollowingUserArrayAdapter != null)
				{
					if (mFollowingUserArrayAdapter.getCount() >= 58)
					{
						mFollowingUserArrayAdapter.refresh(userList, 1, 0.25F);
					}
					else
					{
						mFollowingUserArrayAdapter.refresh(userList, 1);
					}
				}
				goTop();
				mGetLatestFollowingUserTask = null;
				onStopLoading();
			}
			else
			{
				mGetLatestFollowingUserTask = null;
				if (mException != null)
				{
					mIsFollowingReceived = false;
					handleException();
				}
			}

			ActivityUtils.updateRefreshTime(54);

			onStopLoading();
			mGetLatestFollowingUserTask = null;
		}
	}
	
	/**
	 * Latest task for nearby check-in users (source 42), filtered by the radius, rank, distinct
	 * and friendship settings and sending both uid cursors.
	 */
	private class GetLatestNearbyUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... afterTime)
		{
			ArrayList<UserCTO> retrievedLatestUserList = new ArrayList<UserCTO>();
			try
			{
				// On first use, the place is loaded from preferences on the worker thread;
				// onResume replaces it when the stored place changes.
				if (mPlaceTO == null)
				{
					mPlaceTO = PlaceTO.getPlaceFromPreference();
				}
				retrievedLatestUserList = PlaceTOA.getLatestPlaceCheckinUserList(mPlaceTO, mRadiusTypeId, mCheckinUserTypeId, mRankTypeId, mIsDistinct,
						mFriendshipTypeId, mNearbyPageNo, mPageSize, mAfterTime, mBeforeUid, mAfterUid);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				retrievedLatestUserList = null;
			}
			return retrievedLatestUserList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				mRetryNo = 0;
			}
			mIsNearbyReceived = true;
			isLastStream(userList, 42);
			if (null != userList && !userList.isEmpty())
			{
				if (mNearbyUserArrayAdapter != null)
				{
					if (mNearbyUserArrayAdapter.getCount() >= 58)
					{
						mNearbyUserArrayAdapter.refresh(userList, 1, 0.25F);
					}
					else
					{
						mNearbyUserArrayAdapter.refresh(userList, 1);
					}
				}
				goTop();
				mGetLatestNearbyUserTask = null;
				onStopLoading();
			}
			else
			{
				mGetLatestNearbyUserTask = null;
				if (mException != null)
				{
					mIsNearbyReceived = false;
					handleException();
				}
			}

			ActivityUtils.updateRefreshTime(42);

			onStopLoading();
			mGetLatestNearbyUserTask = null;
		}
	}

	/**
	 * Latest task for public users (source 59); its query uses mAfterUid as the cursor instead of
	 * a time.
	 */
	private class GetLatestPublicUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... afterTime)
		{
			ArrayList<UserCTO> retrievedLatestUserList = new ArrayList<UserCTO>();
			try
			{
				retrievedLatestUserList = UserTOA.getLatestPublicUserList(mLanguageCode, mRankTypeId, mPublicPageNo, mPageSize, mAfterUid);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				retrievedLatestUserList = null;
			}
			return retrievedLatestUserList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				mRetryNo = 0;
			}
			mIsPublicReceived = true;
			isLastStream(userList, 59);
			if (null != userList && !userList.isEmpty())
			{
				if (mPublicUserArrayAdapter != null)
				{
					if (mPublicUserArrayAdapter.getCount() >= 58)
					{
						mPublicUserArrayAdapter.refresh(userList, 1, 0.25F);
					}
					else
					{
						mPublicUserArrayAdapter.refresh(userList, 1);
					}
				}
				goTop();
				mGetLatestPublicUserTask = null;
				onStopLoading();
			}
			else
			{
				mGetLatestPublicUserTask = null;
				if (mException != null)
				{
					mIsPublicReceived = false;
					handleException();
				}
			}

			ActivityUtils.updateRefreshTime(59);

			onStopLoading();
			mGetLatestPublicUserTask = null;
		}
	}
	
	/**
	 * Older-page task for followers, where mode 2 is the older-rows merge. When the adapter holds
	 * 58 or more rows, cleanupScroll repositions the list after the merge, and unlike the latest
	 * tasks it records no refresh time.
	 */
	private class GetOlderFollowerUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... beforeTime)
		{
			ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
			try
			{
				userList = UserFollowerTOA.getOlderUserFollowerList(mUid, mUserName, mUserTypeId, mFollowerTypeId, mFriendshipTypeId,
						mFollowerPageNo, mPageSize, mBeforeTime);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				userList = null;
			}
			return userList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				mRetryNo = 0;
			}
			mIsFollowerReceived = true;
			isLastStream(userList, 51);
			if (null != userList && !userList.isEmpty())
			{
				if (mFollowerUserArrayAdapter != null)
				{
					if (mFollowerUserArrayAdapter.getCount() >= 58)
					{
						mFollowerUserArrayAdapter.refresh(userList, 2, 0.25F);
						cleanupScroll();
					}
					else
					{
						mFollowerUserArrayAdapter.refresh(userList, 2);
					}
				}
				mGetOlderFollowerUserTask = null;
				onStopLoading();
			}
			else
			{
				mGetOlderFollowerUserTask = null;
				if (mException != null)
				{
					mIsFollowerReceived = false;
					handleException();
				}
			}

			onStopLoading();
			mGetOlderFollowerUserTask = null;
		}
	}
	
	/**
	 * Older-page task for followed users, with the same flow as the follower one.
	 */
	private class GetOlderFollowingUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... beforeTime)
		{
			ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
			try
			{
				userList = UserFollowerTOA.getOlderFollowingUserList(mUid, mUserName, mUserTypeId, mFriendshipTypeId,
						mFollowingPageNo, mPageSize, mBeforeTime);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				userList = null;
			}
			return userList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				mRetryNo = 0;
			}
			mIsFollowingReceived = true;
			isLastStream(userList, 54);
			if (null != userList && !userList.isEmpty())
			{
				if (mFollowingUserArrayAdapter != null)
				{
					if (mFollowingUserArrayAdapter.getCount() >= 58)
					{
						mFollowingUserArrayAdapter.refresh(userList, 2, 0.25F);
						cleanupScroll();
					}
					else
					{
						mFollowingUserArrayAdapter.refresh(userList, 2);
					}
				}
				mGetOlderFollowingUserTask = null;
				onStopLoading();
			}
			else
			{
				mGetOlderFollowingUserTask = null;
				if (mException != null)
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
	 * Older-page task for nearby users that sends mBeforeTime and mBeforeUid with the current
	 * radius and filters, and loads the place lazily like the latest task.
	 */
	private class GetOlderNearbyUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... beforeTime)
		{
			ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
			try
			{
				if (mPlaceTO == null)
				{
					mPlaceTO = PlaceTO.getPlaceFromPreference();
				}
				userList = PlaceTOA.getOlderPlaceCheckinUserList(mPlaceTO, mRadiusTypeId, mCheckinUserTypeId, mRankTypeId, mIsDistinct,
						mFriendshipTypeId, mNearbyPageNo, mPageSize, mBeforeTime, mBeforeUid, mAfterUid);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				userList = null;
			}
			return userList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				mRetryNo = 0;
			}
			mIsNearbyReceived = true;
			isLastStream(userList, 42);
			if (null != userList && !userList.isEmpty())
			{
				if (mNearbyUserArrayAdapter != null)
				{
					if (mNearbyUserArrayAdapter.getCount() >= 58)
					{
						mNearbyUserArrayAdapter.refresh(userList, 2, 0.25F);
						cleanupScroll();
					}
					else
					{
						mNearbyUserArrayAdapter.refresh(userList, 2);
					}
				}
				mGetOlderNearbyUserTask = null;
				onStopLoading();
			}
			else
			{
				mGetOlderNearbyUserTask = null;
				if (mException != null)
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
	 * Older-page task for public users; the query uses the mBeforeUid set by loadMore as its
	 * cursor.
	 */
	private class GetOlderPublicUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>>
	{
		@Override
		public void onPreExecute()
		{
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... progress)
		{
		}

		public ArrayList<UserCTO> doInBackground(Long... beforeTime)
		{
			ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
			try
			{
				userList = UserTOA.getOlderPublicUserList(mLanguageCode, mRankTypeId, mPublicPageNo, mPageSize, mBeforeUid);
			}
			catch (TOAException ex)
			{
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				userList = null;
			}
			return userList;
		}

		public void onPostExecute(ArrayList<UserCTO> userList)
		{
			if (null != userList)
			{
				mRetryNo = 0;
			}
			mIsPublicReceived = true;
			isLastStream(userList, 59);
			if (null != userList && !userList.isEmpty())
			{
				if (mPublicUserArrayAdapter != null)
				{
					if (mPublicUserArrayAdapter.getCount() >= 58)
					{
						mPublicUserArrayAdapter.refresh(userList, 2, 0.25F);
						cleanupScroll();
					}
					else
					{
						mPublicUserArrayAdapter.refresh(userList, 2);
					}
				}
				mGetOlderPublicUserTask = null;
				onStopLoading();
			}
			else
			{
				mGetOlderPublicUserTask = null;
				if (mException != null)
				{
					mIsPublicReceived = false;
					handleException();
				}
			}

			onStopLoading();
			mGetOlderPublicUserTask = null;
		}
	}

}

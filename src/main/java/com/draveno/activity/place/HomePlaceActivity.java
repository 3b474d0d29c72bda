/*
 * Shows four place lists for the logged-in user in one StreamListView and loads their pages from
 * PlaceTOA on background AsyncTasks. A segmented control switches between the lists.
 * mDataSourceTypeId picks the active list (48, 46, 47 or 49), and nearly every method switches on
 * it to choose the matching adapter, flags and page number. restartLoad, refreshLatest and
 * loadMore set the shared cursor fields (times and puids) and then start a task through
 * doGetLatestPlaceList or doGetOlderPlaceList. Each task reads those fields off the UI thread,
 * then merges its results into the adapter, updates the last-stream flags and calls onStopLoading
 * to redraw the footer. Failures are passed through mException to handleException, which either
 * logs the user out or offers a dialog that repeats the last kind of request.
 */
package com.draveno.activity.place;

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
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.cto.PlaceCTO;
import com.draveno.datasource.PlaceArrayAdapter;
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

/**
 * Serves as the listener for two things: the top segmented control (OnButtonSelected) and the
 * list's request for newer items (onNeedLatest).
 */
public class HomePlaceActivity extends Activity implements SegmentedControlView.OnButtonSelectedListener,
		StreamListView.OnNeedLatestListener {
	
	// Constants
	private static final String TAG = "com.foobar.activity.HomePlaceActivity"; //$NON-NLS-1$
	private static final String INTENT_ACTION = "com.foobar.action.place.HomePlaceActivity";
	/**
	 * Key under which onSaveInstanceState writes true when any load task is still running.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	/**
	 * 1000 * 60 * 5 = 300000 milliseconds, that is five minutes.
	 */
	private static final long REFRESH_THRESHOLD_STREAM = 1000 * 60 * 5;
	
	/**
	 * Request code passed to NearbyPlaceFilterActivity.showForResult and matched again in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_NEARBY_PLACE_FILTER = 1;
			
	// Member fields
	private int							mUid;
	private String						mUserName;
	private byte						mUserTypeId;
	
	private RelativeLayout				mRootLayout;	
	private StreamListView				mStreamListView;
	/**
	 * Each list has its own adapter, so its items survive while another list is shown.
	 * updateDataSource only changes which adapter the ListView displays.
	 */
	private PlaceArrayAdapter			mFollowPlaceArrayAdapter;
	private PlaceArrayAdapter			mCheckinPlaceArrayAdapter;
	private PlaceArrayAdapter			mNearbyPlaceArrayAdapter;
	private PlaceArrayAdapter			mMayoringPlaceArrayAdapter;
	
	private SegmentedControlView		mSegmentedControlView;
	private SegmentedControlView		mCategorySegmentedControlView;
	private Button						mMapViewButton;
	private Button						mFilterButton;
	private View						mLoadMoreTextView;
	
	private ProgressIndicatorView		mProgressIndicatorView;
	
	/**
	 * The order of these labels matches radius ids 1, 3, 4, 6 and 7, which the category listener
	 * and updateCategorySegmentedControl map to button indexes 0 to 4.
	 */
	private String[]					mRadiusCategoryButtonText = {
											StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Exact_0m),
											StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Block_200m),
											StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Neighbor_1km),
											StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_City_10km),
											StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Metro_50km)};
		
	/**
	 * A flag is set when a page comes back shorter than two thirds of mPageSize (see
	 * isLastStream). While it is true, updateProgress hides the load-more footer for that list;
	 * restartLoad clears it.
	 */
	private boolean						mIsFollowingLastStream;
	private boolean						mIsCheckinLastStream;
	private boolean						mIsNearbyLastStream;
	private boolean						mIsMayoringLastStream;
	
	/**
	 * A flag is set when a response for that list arrives, and reset by restartLoad or on error.
	 * updateProgress shows the "no places" message only after it is true, so a list that is still
	 * loading shows no such message.
	 */
	private boolean						mIsFollowingReceived;
	private boolean						mIsCheckinReceived;
	private boolean						mIsNearbyReceived;
	private boolean						mIsMayoringReceived;
	
	/**
	 * Holds one task for newer items and one for older items per list. The doGet methods will not
	 * start a second task of the same kind while one is RUNNING, and onDestroy cancels any still
	 * running.
	 */
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetLatestFollowPlaceTask;
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetOlderFollowPlaceTask;
	
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetLatestCheckinPlaceTask;
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetOlderCheckinPlaceTask;
	
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetLatestNearbyPlaceTask;
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetOlderNearbyPlaceTask;
	
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetLatestMayoringPlaceTask;
	private AsyncTask<Long, Void,ArrayList<PlaceCTO>>	mGetOlderMayoringPlaceTask;
	
	/**
	 * Records whether mLoadMoreTextView is attached to the ListView, because removeFooter does not
	 * check this itself.
	 */
	private boolean						mIsListViewFooterAdded = false;	
	private boolean						mIsInfoRetrieved;
	private boolean						mShouldRetrieveStream = true;
	
	/**
	 * Page numbers sent with each request. Every load path shown here sets them to 0 before
	 * fetching.
	 */
	private int							mFollowingPageNo;
	private int							mCheckinPageNo;
	private int							mNearbyPageNo;
	private int							mMayoringPageNo;
	
	/**
	 * Paging cursors shared with the tasks. Lists 46 and 47 page by created-at time, lists 48 and
	 * 49 by place puid. A value of 0L or null means no bound, and restartLoad resets all four.
	 */
	private long						mBeforeTime = 0L;
	private long						mAfterTime = 0L;
	private String						mAfterPuid;
	private String						mBeforePuid;			
	/**
	 * Page size for every request. It is also the base for the last-stream threshold: 20 * 0.66 =
	 * 13.2, so a page of 13 or fewer items counts as the last. cleanupScroll uses it too.
	 */
	private int							mPageSize = 20;
	/**
	 * The default of 6 shows the fourth radius button (index 3) as selected.
	 */
	private byte						mRadiusTypeId = 6;
	private byte						mRankTypeId = 0;
	private byte						mCheckinPlaceCategoryId = 0;
	private byte						mFollowingPlaceCategoryId = 0;
	private byte						mNearbyPlaceCategoryId = 0;
	private byte						mMayoringPlaceCategoryId = 0;
	
	/**
	 * The active list. It starts at 48, which is the first segmented button.
	 */
	private int							mDataSourceTypeId = 48;
	/**
	 * 1 for a request for newer items, 2 for older items. The doGet methods set it; isLastStream
	 * and tryAgain read it.
	 */
	private int							mRequestTypeId = 1;
	
	private boolean						mIsLoading = false;
	/**
	 * Written by doInBackground on a worker thread, then read and cleared by handleException on
	 * the UI thread from onPostExecute.
	 */
	private TOAException				mException = null;
	private int							mRetryNo = 0;
	/**
	 * True between onPause and onResume. handleException uses it so that no dialog is raised while
	 * the activity is not in front.
	 */
	private boolean						mIsPaused = false;
	
	/**
	 * The location used for nearby queries. The nearby tasks load it lazily, and onResume replaces
	 * it when PlaceTO reports that the stored place changed.
	 */
	private PlaceTO						mPlaceTO;
	
	/**
	 * Starts this activity with no extras.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, HomePlaceActivity.class);
		context.startActivity(intent);
	}
	
	private void parseIntent(Intent intent) {
		intent.getExtras();
	}
		
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_NEARBY_PLACE_FILTER:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					break;
				}
				
				boolean isChanged = false;
				// Bundle.getByte returns 0 for a missing key. A missing PlaceCategoryId therefore
				// reads as category 0, while a missing RadiusTypeId fails the > 0 test below and
				// leaves the radius unchanged.
				final byte placeCategoryId = bundle.getByte("PlaceCategoryId");
				final byte radiusTypeId = bundle.getByte("RadiusTypeId");
				bundle.getByte("RankTypeId");
				final boolean isCancel = bundle.getBoolean("Is_Cancel");
				
				if (!isCancel) {
					// The category accepts 0 and above, while the radius must be above 0. For
					// example, with the current radius at 6 and the filter returning 4, isChanged
					// becomes true and the nearby list restarts with radius 4.
					if (placeCategoryId >= 0 && placeCategoryId != mNearbyPlaceCategoryId) {
						isChanged = true;
						mNearbyPlaceCategoryId = placeCategoryId;
					}
					if (radiusTypeId > 0 && radiusTypeId != mRadiusTypeId) {
						isChanged = true;
						mRadiusTypeId = radiusTypeId;
					}				
					
					// restartLoad also calls updateCategorySegmentedControl, so the radius buttons
					// show the new mRadiusTypeId.
					if (isChanged)
						restartLoad();
				}
				
				
			}
			break;
		default:
			break;
		}		
	}
	
	@Override
	public void onNeedLatest() {
		refreshLatest();
	}

	@Override
	public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex) {
		switch (selectedIndex + 1) {
		case 1:
			// The order matters. First the adapter and footer are swapped, then the footer is
			// redrawn for the new list, then the radius controls are shown or hidden, then a fetch
			// starts. refreshLatest needs the new adapter in place because it reads that adapter's
			// first item.
			if (mDataSourceTypeId != 48) {
				mDataSourceTypeId = 48;
				updateDataSource();
				updateProgress();
				updateCategorySegmentedControl();
				refreshLatest();
			}
			break;
		case 2:
			if (mDataSourceTypeId != 46) {
				mDataSourceTypeId = 46;
				updateDataSource();
				updateProgress();
				updateCategorySegmentedControl();
				refreshLatest();
			}
			break;
		case 3:
			if (mDataSourceTypeId != 47) {
				mDataSourceTypeId = 47;
				updateDataSource();
				updateProgress();
				updateCategorySegmentedControl();
				refreshLatest();
			}
			break;
		case 4:
			if (mDataSourceTypeId != 49) {
				mDataSourceTypeId = 49;
				updateDataSource();
				updateProgress();
				updateCategorySegmentedControl();
				refreshLatest();
			}
			break;			
		}
		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}		
		
		Intent intent = getIntent();
		parseIntent(intent);
		
		// requestWindowFeature has to run before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_place_home);
		
		prepareView();
		prepareData();
		populateView();
		prepareAction();
		
		restartLoad();
	}
	
	private void prepareView() {
		mRootLayout = (RelativeLayout)findViewById(R.id.List_Place_Home_Root_RelativeLayout);
		mStreamListView = (StreamListView)findViewById(R.id.List_Place_Home_ListView);
		mSegmentedControlView = (SegmentedControlView)findViewById(R.id.List_Place_Home_SegmentedControlView);
		mCategorySegmentedControlView = (SegmentedControlView)findViewById(R.id.List_Place_Home_Category_SegmentedControlView);
		mMapViewButton = (Button)findViewById(R.id.List_Place_Home_MapView_Button);
		mFilterButton = (Button)findViewById(R.id.List_Place_Home_Filter_Button);
		
		// The footer view is created here but only attached to the list later, in addFooter.
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);		
	}
	
	private void prepareData() {
		// onCreate has already checked LoginAuth, so this uid belongs to the logged-in user.
		mUid = LoginAuth.getLoginUid();		
		mFollowPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
		mCheckinPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
		mNearbyPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
		mMayoringPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
	}
	
	/**
	 * Builds both segmented controls, marks the buttons that match the current list and radius,
	 * and attaches the adapter and footer for the active list.
	 */
	private void populateView() {		
		String[] buttonText = {
				StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_Nearby_Place_SegmentControlView_Text),
				StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_Checkin_Place_SegmentControlView_Text),
				StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_Favorite_Place_SegmentControlView_Text),
				StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_Mayoring_Place_SegmentControlView_Text)
		};
		int numberOfButtons = buttonText.length;
		// Widths are per-button sizes times the button count: 65 * 4 = 260 for the list selector
		// and 59 * 5 = 295 for the radius selector, with heights of 42 and 40.
		int totalWidth = 65 * numberOfButtons;
		mSegmentedControlView.addViews(this, numberOfButtons, totalWidth, 42, buttonText);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		
		// Marks the button that matches mDataSourceTypeId, which is the first button for the
		// initial value 48.
		setSelectedSegmentButton();
		
		numberOfButtons = mRadiusCategoryButtonText.length;
		totalWidth = 59 * numberOfButtons;
		mCategorySegmentedControlView.addViews(this, numberOfButtons, totalWidth, 40, mRadiusCategoryButtonText);
		
		updateCategorySegmentedControl();
		
		// Needs the adapters from prepareData and the footer from prepareView, since it attaches
		// both to mStreamListView.
		updateDataSource();
	}
	
	/**
	 * Wires the list, the footer, the radius buttons and the map and filter buttons. Every handler
	 * looks at mDataSourceTypeId when it runs, so each one always acts on whichever list is shown
	 * at that moment.
	 */
	private void prepareAction() {
		mStreamListView.setOnNeedLatestListener(this);
		
		/* handle change of radius category button */
		mCategorySegmentedControlView.setOnButtonSelectedListener(new SegmentedControlView.OnButtonSelectedListener() {
			@Override
			public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex) {
				// Maps button indexes 0 to 4 to radius ids 1, 3, 4, 6 and 7. These buttons only
				// act while list 48 is shown, and choosing the radius already in use does nothing.
				switch (selectedIndex + 1) {
				case 1:
					switch (mDataSourceTypeId) {
					case 48:
						if (mRadiusTypeId != 1) {
							mRadiusTypeId = 1;
							restartLoad();
						}
						
						break;
					}
					
					break;
				case 2:
					
					switch (mDataSourceTypeId) {
					case 48:
						if (mRadiusTypeId != 3) {
							mRadiusTypeId = 3;
							restartLoad();
						}
						
						break;
					}
					
					break;
				case 3:
					
					switch (mDataSourceTypeId) {
					case 48:
						if (mRadiusTypeId != 4) {
							mRadiusTypeId = 4;
							restartLoad();
						}
						
						break;
					}
					
					break;
				case 4:
					
					switch (mDataSourceTypeId) {
					case 48:
						if (mRadiusTypeId != 6) {
							mRadiusTypeId = 6;
							restartLoad();
						}
						
						break;
					}
					
					break;
				case 5:
					
					switch (mDataSourceTypeId) {
					case 48:
						if (mRadiusTypeId != 7) {
							mRadiusTypeId = 7;
							restartLoad();
						}
						
						break;
					}
					
					break;
				}
				
			}
		});
		
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Place detail show activity
				switch (mDataSourceTypeId) {
				case 46:
					if (mCheckinPlaceArrayAdapter != null && mCheckinPlaceArrayAdapter.getCount() > 0) {
						PlaceCTO placeCTO = mCheckinPlaceArrayAdapter.getItem(position);
						// Skips rows whose item or PlaceTO is null, because the detail screen is
						// given both the puid and the PlaceTO.
						if (placeCTO != null && placeCTO.getPlaceTO() != null) {
							PlaceShowActivity.show(HomePlaceActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
						}
					}					
					break;
				case 47:
					if (mFollowPlaceArrayAdapter != null && mFollowPlaceArrayAdapter.getCount() > 0) {
						PlaceCTO placeCTO = mFollowPlaceArrayAdapter.getItem(position);
						if (placeCTO != null && placeCTO.getPlaceTO() != null) {
							PlaceShowActivity.show(HomePlaceActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
						}
					}					
					break;
				case 48:
					if (mNearbyPlaceArrayAdapter != null && mNearbyPlaceArrayAdapter.getCount() > 0) {
						PlaceCTO placeCTO = mNearbyPlaceArrayAdapter.getItem(position);
						if (placeCTO != null && placeCTO.getPlaceTO() != null) {
							PlaceShowActivity.show(HomePlaceActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
						}
					}
					
					break;
				case 49:
					if (mMayoringPlaceArrayAdapter != null && mMayoringPlaceArrayAdapter.getCount() > 0) {
						PlaceCTO placeCTO = mMayoringPlaceArrayAdapter.getItem(position);
						if (placeCTO != null && placeCTO.getPlaceTO() != null) {
							PlaceShowActivity.show(HomePlaceActivity.this, placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
						}
					}					
					break;				
				}
			}
		});
		
		// mLoadMoreButtonOnClickListener is a field initializer, so it is already assigned here
		// even though it is declared further down. updateProgress removes this listener while the
		// empty message shows and puts it back afterwards.
		mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
		
		mMapViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show at most the last 20 places of the current list on the map
				ArrayList<PlaceCTO> showList = new ArrayList<>();				
				
				
				switch (mDataSourceTypeId) {
				case 46:
					ArrayList<PlaceCTO> checkinPlaceList = mCheckinPlaceArrayAdapter.getPlaceList();
					if (checkinPlaceList == null || checkinPlaceList.isEmpty()) {
						break;
					}
					
					int checkinPlaceListCount = checkinPlaceList.size();
					int checkinShowListCount = Math.min(20, checkinPlaceListCount);
					for (int i = 0; i < checkinShowListCount; i++) {
						showList.add(checkinPlaceList.get(checkinPlaceListCount - checkinShowListCount + i));
					}					
								
					MapPlaceShowActivity.show(v.getContext(), showList, null);					
					break;
				case 47:
					ArrayList<PlaceCTO> followPlaceList = mFollowPlaceArrayAdapter.getPlaceList();
					if (followPlaceList == null || followPlaceList.isEmpty()) {
						break;
					}
					
					int followPlaceListCount = followPlaceList.size();
					int followShowListCount = Math.min(20, followPlaceListCount);
					for (int i = 0; i < followShowListCount; i++) {
						showList.add(followPlaceList.get(followPlaceListCount - followShowListCount + i));
					}					
								
					MapPlaceShowActivity.show(v.getContext(), showList, null);					
					break;
				case 48:
					ArrayList<PlaceCTO> nearbyPlaceList = mNearbyPlaceArrayAdapter.getPlaceList();
					if (nearbyPlaceList == null || nearbyPlaceList.isEmpty()) {
						break;
					}
					
					int nearbyPlaceListCount = nearbyPlaceList.size();
					int nearbyShowListCount = Math.min(20, nearbyPlaceListCount);
					for (int i = 0; i < nearbyShowListCount; i++) {
						showList.add(nearbyPlaceList.get(nearbyPlaceListCount - nearbyShowListCount + i));
					}					
								
					MapPlaceShowActivity.show(v.getContext(), showList, null);					
					break;
				case 49:
					ArrayList<PlaceCTO> mayoringPlaceList = mMayoringPlaceArrayAdapter.getPlaceList();
					if (mayoringPlaceList == null || mayoringPlaceList.isEmpty()) {
						break;
					}
					
					int mayoringPlaceListCount = mayoringPlaceList.size();
					int mayoringShowListCount = Math.min(20, mayoringPlaceListCount);
					for (int i = 0; i < mayoringShowListCount; i++) {
						showList.add(mayoringPlaceList.get(mayoringPlaceListCount - mayoringShowListCount + i));
					}					
								
					MapPlaceShowActivity.show(v.getContext(), showList, null);					
					break;
				}
				
			}
		});
		
		mFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPlace();
			}
		});
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (mGetLatestFollowPlaceTask != null && mGetLatestFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderFollowPlaceTask != null && mGetOlderFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetLatestCheckinPlaceTask != null && mGetLatestCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderCheckinPlaceTask != null && mGetOlderCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetLatestNearbyPlaceTask != null && mGetLatestNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderNearbyPlaceTask != null && mGetOlderNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetLatestMayoringPlaceTask != null && mGetLatestMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if (mGetOlderMayoringPlaceTask != null && mGetOlderMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			savedInstanceState.putBoolean(SIS_RUNNING_KEY, true);
		}		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
				
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// handleException reads this flag to decide whether it may show a dialog.
		mIsPaused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsPaused = false;
		
		// Refreshes mPlaceTO when the stored place has changed. The nearby list already loaded is
		// not reloaded here.
		if (PlaceTO.isCurrentPlaceChanged(mPlaceTO)) {
			// Update place TO
			mPlaceTO = PlaceTO.getPlaceFromPreference();			
		}
						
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
		// Any ongoing retrieve tasks cancel
		if (mGetLatestFollowPlaceTask != null && mGetLatestFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestFollowPlaceTask.cancel(true);
		}
		
		if (mGetOlderFollowPlaceTask != null && mGetOlderFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderFollowPlaceTask.cancel(true);
		}
		
		if (mGetLatestCheckinPlaceTask != null && mGetLatestCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestCheckinPlaceTask.cancel(true);
		}
		
		if (mGetOlderCheckinPlaceTask != null && mGetOlderCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderCheckinPlaceTask.cancel(true);
		}
		
		if (mGetLatestNearbyPlaceTask != null && mGetLatestNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestNearbyPlaceTask.cancel(true);
		}
		
		if (mGetOlderNearbyPlaceTask != null && mGetOlderNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderNearbyPlaceTask.cancel(true);
		}
		
		if (mGetLatestMayoringPlaceTask != null && mGetLatestMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestMayoringPlaceTask.cancel(true);
		}
		
		if (mGetOlderMayoringPlaceTask != null && mGetOlderMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderMayoringPlaceTask.cancel(true);
		}		
		
		super.onDestroy();
	}
	
	
	
	/**
	 * Opens the filter screen only for list 48. The result comes back through onActivityResult
	 * with REQUEST_CODE_NEARBY_PLACE_FILTER.
	 */
	private void filterPlace() {
		switch (mDataSourceTypeId) {
		case 48:
			NearbyPlaceFilterActivity.showForResult(this, REQUEST_CODE_NEARBY_PLACE_FILTER);
			break;
		}		
	}
	
	
	/** update streams view when user switch view **/
	public void updateDataSource() {
		
		// Removes and re-adds the footer on every switch, so it sits below whichever adapter is
		// attached and starts hidden until updateProgress decides. The footer is added before
		// setAdapter, which older ListView versions require. refresh() then redraws the newly
		// attached adapter.
		switch (mDataSourceTypeId) {
		case 46:
			if (mIsListViewFooterAdded) removeFooter();		
			addFooter();
			mStreamListView.setAdapter(mCheckinPlaceArrayAdapter);
			refresh();			
			break;
		case 47:
			if (mIsListViewFooterAdded) removeFooter();		
			addFooter();
			mStreamListView.setAdapter(mFollowPlaceArrayAdapter);
			refresh();						
			break;
		case 48:
			if (mIsListViewFooterAdded) removeFooter();		
			addFooter();
			mStreamListView.setAdapter(mNearbyPlaceArrayAdapter);
			refresh();						
			break;
		case 49:
			if (mIsListViewFooterAdded) removeFooter();		
			addFooter();
			mStreamListView.setAdapter(mMayoringPlaceArrayAdapter);
			refresh();						
			break;
		}
 		
	}
	
	private void setSelectedSegmentButton() {
		// Selects the list-selector button for mDataSourceTypeId. It uses the same index mapping
		// as OnButtonSelected, in reverse.
		switch (mDataSourceTypeId) {
		case 48:
			mSegmentedControlView.setSelectedButton(0);
			break;
		case 46:
			mSegmentedControlView.setSelectedButton(1);
			break;
		case 47:
			mSegmentedControlView.setSelectedButton(2);
			break;
		case 49:
			mSegmentedControlView.setSelectedButton(3);
			break;
		}		
	}
	
	private void updateCategorySegmentedControl() {
		// Only list 48 shows the filter button and the radius control; the other lists hide both.
		switch (mDataSourceTypeId) {
		case 46:
			mFilterButton.setVisibility(View.GONE);
			mCategorySegmentedControlView.setVisibility(View.GONE);
			break;
		case 47:
			mFilterButton.setVisibility(View.GONE);
			mCategorySegmentedControlView.setVisibility(View.GONE);
			break;
		case 48:
			mFilterButton.setVisibility(View.VISIBLE);
			mCategorySegmentedControlView.setVisibility(View.VISIBLE);
			break;
		case 49:
			mFilterButton.setVisibility(View.GONE);
			mCategorySegmentedControlView.setVisibility(View.GONE);
			break;
		}
		
		// Select different radius type id on top right category 
		switch (mDataSourceTypeId) {
		case 48:
			// A radius id outside 1, 3, 4, 6 and 7, such as one returned by the filter screen,
			// selects index -1.
			switch (mRadiusTypeId) {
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
	
	private void updateProgress(String progress) {
		mProgressIndicatorView.updateProgressText(progress);
	}
	
	private void showProgress() {
		// Creates and centres the indicator only when none is showing, so overlapping loads still
		// add just one view.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}		
	}
	
	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			// Nulling the field lets the next showProgress create a fresh indicator.
			mProgressIndicatorView = null;
		}
	}
	
	
	/** Refresh list with new set of data **/
	private void refresh(ArrayList<PlaceCTO> placeList, int refreshMode) {
		switch (mDataSourceTypeId) {
		case 46:
			if (mCheckinPlaceArrayAdapter != null) {
				mCheckinPlaceArrayAdapter.refresh(placeList, refreshMode);
			}
			break;
		case 47:
			if (mFollowPlaceArrayAdapter != null) {
				mFollowPlaceArrayAdapter.refresh(placeList, refreshMode);
			}
			break;
		case 48:
			if (mNearbyPlaceArrayAdapter != null) {
				mNearbyPlaceArrayAdapter.refresh(placeList, refreshMode);
			}
			break;
		case 49:
			if (mMayoringPlaceArrayAdapter != null) {
				mMayoringPlaceArrayAdapter.refresh(placeList, refreshMode);
			}
			break;
		}
	}
	
	/** Refresh the list of the current data source **/
	private void refresh() {
		// Redraws the active adapter with the data it already holds. updateDataSource uses it
		// after switching adapters.
		switch (mDataSourceTypeId) {
		case 46:
			if (mCheckinPlaceArrayAdapter != null) {
				mCheckinPlaceArrayAdapter.refresh();
			}
			break;
		case 47:
			if (mFollowPlaceArrayAdapter != null) {
				mFollowPlaceArrayAdapter.refresh();
			}
			break;
		case 48:
			if (mNearbyPlaceArrayAdapter != null) {
				mNearbyPlaceArrayAdapter.refresh();
			}
			break;
		case 49:
			if (mMayoringPlaceArrayAdapter != null) {
				mMayoringPlaceArrayAdapter.refresh();
			}
			break;
		}		
	}
	
	private void goTop() {
		// Jumps to the first row after newer results are merged.
		if (mStreamListView != null) {
			mStreamListView.setSelection(0);
		}
	}
	
	private void cleanupScroll() {		
		if (mStreamListView != null) {
			// Keeps the view near the boundary where the older page was merged. With 78 items and
			// mPageSize 20 the row is 57. With 15 items the row would be -6, which is clamped to
			// 0.
			int row = ((count() - mPageSize) - 1);
			if (row < 0) {
				row = 0;
			}
			mStreamListView.setSelection(row);
		}
	}
	
	private void addFooter() {
		// A newly attached footer starts hidden until updateProgress shows it.
		if (!mIsListViewFooterAdded) {
			mStreamListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);
			mIsListViewFooterAdded = true;
		}
	}
	
	private void removeFooter() {
		// Does not check the flag itself, so callers test mIsListViewFooterAdded first.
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
		// Replaces the footer text through WidgetUtils.
		WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, text);
	}
	
	/** Detects the last stream by checking the size of the incoming results, so that no extra request 
	 * is offered when the user reaches the bottom of the list again. **/
	public void isLastStream(ArrayList<?> streamList, int dataSourceTypeId) {
		// Each task calls this before merging its results into the adapter. For a request for
		// newer items, the flag is only set when the active list is still empty, which in practice
		// means a first load, and it is never cleared here. For older pages it is set or cleared
		// on every response. For example, with mPageSize 20, a page of 13 items marks the end and
		// a page of 14 does not. A null list from a failed request also marks the end.
		switch (mRequestTypeId) {
		case 1:
			// isEmpty looks at the adapter for mDataSourceTypeId, not at the dataSourceTypeId
			// passed in.
			if (isEmpty()) {
				if (streamList == null || streamList.size() < (mPageSize * 0.66F)) {
					switch (dataSourceTypeId) {
					case 46:
						mIsCheckinLastStream = true;
						break;
					case 47:
						mIsFollowingLastStream = true;
						break;
					case 48:
						mIsNearbyLastStream = true;
						break;
					case 49:
						mIsMayoringLastStream = true;
						break;
					}				
				}
			}
			
			break;
		case 2:
			if (streamList == null || streamList.size() < (mPageSize * 0.66F)) {
				switch (dataSourceTypeId) {
				case 46:
					mIsCheckinLastStream = true;
					break;
				case 47:
					mIsFollowingLastStream = true;
					break;
				case 48:
					mIsNearbyLastStream = true;
					break;
				case 49:
					mIsMayoringLastStream = true;
					break;
				}
			} else {
				switch (dataSourceTypeId) {
				case 46:
					mIsCheckinLastStream = false;
					break;
				case 47:
					mIsFollowingLastStream = false;
					break;
				case 48:
					mIsNearbyLastStream = false;
					break;
				case 49:
					mIsMayoringLastStream = false;
					break;
				}				
			}
			
			break;
		
		}
	}
	
	private boolean isEmpty() {
		// A null adapter, or an id none of the cases cover, counts as empty.
		boolean result = true;
		
		switch (mDataSourceTypeId) {
		case 46:
			result = mCheckinPlaceArrayAdapter == null ? true : mCheckinPlaceArrayAdapter.isEmpty();
			break;
		case 47:
			result = mFollowPlaceArrayAdapter == null ? true : mFollowPlaceArrayAdapter.isEmpty();
			break;
		case 48:
			result = mNearbyPlaceArrayAdapter == null ? true : mNearbyPlaceArrayAdapter.isEmpty();
			break;
		case 49:
			result = mMayoringPlaceArrayAdapter == null ? true : mMayoringPlaceArrayAdapter.isEmpty();
			break;
		}
		
		return result;
	}
	
	private int count() {
		// Returns 0 for a null adapter or an unknown id. cleanupScroll uses it to place the
		// scroll.
		int result = 0;
		
		switch (mDataSourceTypeId) {
		case 46:
			result = mCheckinPlaceArrayAdapter == null ? 0 : mCheckinPlaceArrayAdapter.getCount();
			break;
		case 47:
			result = mFollowPlaceArrayAdapter == null ? 0 : mFollowPlaceArrayAdapter.getCount();
			break;
		case 48:
			result = mNearbyPlaceArrayAdapter == null ? 0 : mNearbyPlaceArrayAdapter.getCount();
			break;
		case 49:
			result = mMayoringPlaceArrayAdapter == null ? 0 : mMayoringPlaceArrayAdapter.getCount();
			break;
		}
		
		return result;
	}
	
		
	/** Cleanup list to refresh new set of data **/
	private void cleanup() {
		// Empties the active adapter. restartLoad calls it before a fresh first page is fetched.
		switch (mDataSourceTypeId) {
		case 46:
			if (mCheckinPlaceArrayAdapter != null) {
				mCheckinPlaceArrayAdapter.cleanup();
			}
			break;
		case 47:
			if (mFollowPlaceArrayAdapter != null) {
				mFollowPlaceArrayAdapter.cleanup();
			}
			break;
		case 48:
			if (mNearbyPlaceArrayAdapter != null) {
				mNearbyPlaceArrayAdapter.cleanup();
			}
			break;
		case 49:
			if (mMayoringPlaceArrayAdapter != null) {
				mMayoringPlaceArrayAdapter.cleanup();
			}
			break;
		}		
	}
	
	@SuppressWarnings("unused")
	private void updateState() {
		switch (mDataSourceTypeId) {
		case 46:
			if (mCheckinPlaceArrayAdapter != null && !mCheckinPlaceArrayAdapter.isEmpty()) {				
				mCheckinPageNo = 0;			
				mAfterTime = ((PlaceCTO)mCheckinPlaceArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((PlaceCTO)mCheckinPlaceArrayAdapter.getItem(mCheckinPlaceArrayAdapter.getCount() - 1)).getCreatedAt();
			} else {
				mCheckinPageNo = 0;
				mAfterTime = 0L;
				mBeforeTime = 0L;
			}
			break;
		case 47:
			if (mFollowPlaceArrayAdapter != null && !mFollowPlaceArrayAdapter.isEmpty()) {				
				mFollowingPageNo = 0;			
				mAfterTime = ((PlaceCTO)mFollowPlaceArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((PlaceCTO)mFollowPlaceArrayAdapter.getItem(mFollowPlaceArrayAdapter.getCount() - 1)).getCreatedAt();
			} else {
				mFollowingPageNo = 0;
				mAfterTime = 0L;
				mBeforeTime = 0L;
			}						
			break;
		case 48:
			if (mNearbyPlaceArrayAdapter != null && !mNearbyPlaceArrayAdapter.isEmpty()) {				
				mNearbyPageNo = 0;			
				mAfterTime = ((PlaceCTO)mNearbyPlaceArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((PlaceCTO)mNearbyPlaceArrayAdapter.getItem(mNearbyPlaceArrayAdapter.getCount() - 1)).getCreatedAt();
			} else {
				mNearbyPageNo = 0;
				mAfterTime = 0L;
				mBeforeTime = 0L;
			}			
			break;
		}		
	}
	
	private void updateProgress() {
		// Redraws the footer for the active list. An empty list shows its "no places" text with
		// clicks disabled, but only once a response has arrived. A non-empty list shows "load
		// more" with the click listener restored, unless its last-stream flag hides the footer.
		if (isEmpty()) {
			switch (mDataSourceTypeId) {
			case 46:
				if (mIsCheckinReceived) {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_checkin_place));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 47:
				if (mIsFollowingReceived) {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_favorite_place));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 48:
				if (mIsNearbyReceived) {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_nearby_place));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 49:
				if (mIsMayoringReceived) {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_mayoring_place));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			}						
		} else {
			switch (mDataSourceTypeId) {
			case 46:
				if (!mIsCheckinLastStream) {					
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
					
				} else {
					hideFooter();
				}
				break;
			case 47:
				if (!mIsFollowingLastStream) {					
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
					
				} else {
					hideFooter();
				}
				break;
			case 48:
				if (!mIsNearbyLastStream) {					
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
					
				} else {
					hideFooter();
				}
				break;
			case 49:
				if (!mIsMayoringLastStream) {					
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
					
				} else {
					hideFooter();
				}
				break;
			}			
		}		
	}
	
	private void handleException() {
		
		if (mException == null) {
			return;
		}
		
		final int exceptionCode = mException.getExceptionCode();
		switch (exceptionCode) {
		case 4:
			// no internet connection
			mIsInfoRetrieved = false;
			++mRetryNo;
			if (mRetryNo <= 0) {				
				final long delay = 500L;
				
	        	Timer aTimer = new Timer();
	        	try {
	            	aTimer.schedule(new TimerTask() {
	            		// run once									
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
	            } catch (IllegalArgumentException e) {
	        		// thrown if the delay is negative
	            } catch (IllegalStateException e) {
	            	// thrown if the task or timer was already scheduled or cancelled
	            }				
			} else {
				// While paused, no dialog is shown. The calling onPostExecute still calls
				// onStopLoading afterwards.
				if (!mIsPaused) {
					onStopLoading();
					tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
							StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
				}
			}
			break;
			
		case 401:
			// Unauthorized, switch to login page               
			LoginAuth.logoutAndCleanup();
    		UserLoginActivity.show(this, getIntent());
    		finish();
			break;							
			
		}
		
		// Cleared so that a later empty result is not taken as a failure.
		mException = null;		
	}
	
	private void tryAgain() {
		// Repeats the last kind of request. refreshLatest and loadMore both recompute their
		// cursors from the adapter contents.
		switch (mRequestTypeId) {
		case 1:
			refreshLatest();
			break;
		case 2:
			loadMore();
			break;
		}
	}
	
	private void tryAgain(String title, String message) {
		// The positive button retries through tryAgain(); the negative button only dismisses the
		// dialog.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						StringUtils
								.getLocalizedString(R.string.Button_Text_Try_Again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								tryAgain();
							}
						})
				.setNegativeButton(
						StringUtils
								.getLocalizedString(R.string.Button_Cancel_Button_Text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
	}
	
	private void restartLoad() {
		// set initial params, important
		mAfterTime = 0L;
		mBeforeTime = 0L;
		mBeforePuid = null;
		mAfterPuid = null;
		
		updateCategorySegmentedControl(); 

		// Only the active list's flags and page number are reset; the other lists keep their
		// state.
		switch (mDataSourceTypeId) {
		case 46:
			mIsCheckinLastStream = false;
			mIsCheckinReceived = false;
			mCheckinPageNo = 0;						
			break;
		case 47:
			mIsFollowingLastStream = false;
			mIsFollowingReceived = false;
			mFollowingPageNo = 0;
			break;
		case 48:
			mIsNearbyLastStream = false;
			mIsNearbyReceived = false;
			mNearbyPageNo = 0;			
			break;
		case 49:
			mIsMayoringLastStream = false;
			mIsMayoringReceived = false;
			mMayoringPageNo = 0;			
			break;
		}
		
		mRequestTypeId = 1;
		
		// Removes old items so that the first page replaces the list instead of merging with it.
		if (!isEmpty()) {		
			cleanup();
		}
		
		doGetLatestPlaceList();
	}
	
	public void refreshLatest() {
		// An empty list gets a full restart. Otherwise the first (newest) item becomes the lower
		// bound, so only items newer than what is shown are requested, and only when
		// ActivityUtils.shouldRefreshLastest allows it for this list.
		if (isEmpty()) {
			restartLoad();
		} else {
			if (ActivityUtils.shouldRefreshLastest(mDataSourceTypeId)) {
				mRequestTypeId = 1;
				
				switch (mDataSourceTypeId) {
				case 46:					
					mAfterTime = ((PlaceCTO)mCheckinPlaceArrayAdapter.getItem(0)).getCreatedAt();
					mBeforeTime = 0L;					
					mAfterPuid = null;
					mBeforePuid = null;
					mCheckinPageNo = 0;					
					break;
				case 47:
					mAfterTime = ((PlaceCTO)mFollowPlaceArrayAdapter.getItem(0)).getCreatedAt();
					mBeforeTime = 0L;
					mAfterPuid = null;
					mBeforePuid = null;
					mFollowingPageNo = 0;					
					break;
				case 48:
					// List 48 takes the puid from the item's PlaceTO, while list 49 reads
					// PlaceCTO.getPuid directly.
					mAfterPuid = ((PlaceCTO)mNearbyPlaceArrayAdapter.getItem(0)).getPlaceTO().getPuid();
					mBeforePuid = null;
					mAfterTime = 0L;
					mBeforeTime = 0L;
					mNearbyPageNo = 0;					
					break;
				case 49:					
					mAfterPuid = ((PlaceCTO)mMayoringPlaceArrayAdapter.getItem(0)).getPuid();
					mBeforePuid = null;
					mAfterTime = 0L;
					mBeforeTime = 0L;
					mMayoringPageNo = 0;					
					break;
				}
				
				doGetLatestPlaceList();
			}
		}
	}
	
	/** For load older stream use **/
	private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Turns the footer green while loading; onStopLoading sets the white background back.
			mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
			loadMore();
		}
	};
	
	private void loadMore() {
		// Uses the last (oldest) item of the active list as the upper bound for the next page.
		// Lists 46 and 47 use its created-at time; lists 48 and 49 use its puid. Nothing is
		// requested for an empty list.
		if (!isEmpty()) {
			switch (mDataSourceTypeId) {
			case 46:
				
				if (mCheckinPlaceArrayAdapter != null && mCheckinPlaceArrayAdapter.getCount() > 0) {
					PlaceCTO placeCTO = mCheckinPlaceArrayAdapter.getItem(mCheckinPlaceArrayAdapter.getCount() - 1);
					mBeforeTime = placeCTO.getCreatedAt();					
					mBeforePuid = null;
					mAfterPuid = null;
					mCheckinPageNo = 0;
					mAfterTime = 0L;
					
					// A created-at of 0 would mean no bound, so no request is sent in that case.
					if (mBeforeTime > 0L) doGetOlderPlaceList();
				}				
				break;
			case 47:
				if (mFollowPlaceArrayAdapter != null && mFollowPlaceArrayAdapter.getCount() > 0) {
					PlaceCTO placeCTO = mFollowPlaceArrayAdapter.getItem(mFollowPlaceArrayAdapter.getCount() - 1);
					mBeforeTime = placeCTO.getCreatedAt();
					mBeforePuid = null;
					mAfterPuid = null;
					mFollowingPageNo = 0;
					mAfterTime = 0L;
					
					if (mBeforeTime > 0L) doGetOlderPlaceList();
				}				
				break;
			case 48:
				if (mNearbyPlaceArrayAdapter != null && mNearbyPlaceArrayAdapter.getCount() > 0) {
					PlaceCTO placeCTO = mNearbyPlaceArrayAdapter.getItem(mNearbyPlaceArrayAdapter.getCount() - 1);
					mBeforePuid = placeCTO.getPuid();
					mAfterPuid = null;
					mBeforeTime = 0L;
					mAfterTime = 0L;
					mNearbyPageNo = 0;
										
					// A null or empty puid would mean no bound, so no request is sent.
					if (!StringUtils.isNullOrEmpty(mBeforePuid)) doGetOlderPlaceList();
				}
				
				break;
			case 49:
				if (mMayoringPlaceArrayAdapter != null && mMayoringPlaceArrayAdapter.getCount() > 0) {
					PlaceCTO placeCTO = mMayoringPlaceArrayAdapter.getItem(mMayoringPlaceArrayAdapter.getCount() - 1);
					mBeforePuid = placeCTO.getPuid();
					mAfterPuid = null;
					mMayoringPageNo = 0;
					mAfterTime = 0L;
					mBeforeTime = 0L;
										
					if (!StringUtils.isNullOrEmpty(mBeforePuid)) doGetOlderPlaceList();
				}				
				break;
			}						
		}
	}
	
	private void onRetrieveBegin() {
		// Runs on the UI thread from each task's onPreExecute.
		mIsLoading = true;
		showProgress();
	}
	
	private void onStopLoading() {
		// Called from every task's onPostExecute. It ends the busy state, removes the indicator,
		// restores the footer background and recomputes the footer through updateProgress.
		mIsLoading = false;
		hideProgress();
		mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
		updateProgress();
	}
	
	private void doGetLatestPlaceList() {
		// Value given to execute is not read; doInBackground reads mAfterTime, the puids and the
		// page fields when it runs. Cursor changes made after this call can therefore still reach
		// the request.
		switch (mDataSourceTypeId) {
		case 46:
			if (mGetLatestCheckinPlaceTask != null && mGetLatestCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestCheckinPlaceTask = new GetLatestCheckinPlaceTask().execute(mAfterTime);
			}
			break;
		case 47:
			if (mGetLatestFollowPlaceTask != null && mGetLatestFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestFollowPlaceTask = new GetLatestFollowPlaceTask().execute(mAfterTime);
			}
			break;
		case 48:
			if (mGetLatestNearbyPlaceTask != null && mGetLatestNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestNearbyPlaceTask = new GetLatestNearbyPlaceTask().execute(mAfterTime);
			}
			break;
		case 49:
			if (mGetLatestMayoringPlaceTask != null && mGetLatestMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestMayoringPlaceTask = new GetLatestMayoringPlaceTask().execute(mAfterTime);
			}
			break;
		}
	}
	
	private void doGetOlderPlaceList() {
		switch (mDataSourceTypeId) {
		case 46:
			if (mGetOlderCheckinPlaceTask != null && mGetOlderCheckinPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				// Setting 2 here makes isLastStream and tryAgain treat the response as an older
				// page.
				mRequestTypeId = 2;
				mGetOlderCheckinPlaceTask = new GetOlderCheckinPlaceTask().execute(mBeforeTime);
			}			
			break;
		case 47:
			if (mGetOlderFollowPlaceTask != null && mGetOlderFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderFollowPlaceTask = new GetOlderFollowPlaceTask().execute(mBeforeTime);
			}			
			break;
		case 48:
			if (mGetOlderNearbyPlaceTask != null && mGetOlderNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderNearbyPlaceTask = new GetOlderNearbyPlaceTask().execute(mBeforeTime);
			}			
			break;
		case 49:
			if (mGetOlderMayoringPlaceTask != null && mGetOlderMayoringPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderMayoringPlaceTask = new GetOlderMayoringPlaceTask().execute(mBeforeTime);
			}			
			break;
		}
	}
	
	/**
	 * Fetches newer places for list 47, passing uid 0 and a null name to PlaceTOA, bounded by
	 * mAfterTime.
	 */
	private class GetLatestFollowPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetLatestFollowPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> followingPlaceCTOList = new ArrayList<>();			
			try {								
				followingPlaceCTOList = PlaceTOA.getLatestFollowingPlaceList(0, null, mRankTypeId, mFollowingPageNo, mPageSize, mAfterTime);
				
				if (isCancelled()) return followingPlaceCTOList;
				
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				followingPlaceCTOList = null;
			}

			return followingPlaceCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO> placeCTOList) {
			mIsFollowingReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 47);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetLatestFollowPlaceTask = null;
				if (mException != null) {					
					mIsFollowingReceived = false;
					handleException();
				}
			} else {
				if (mFollowPlaceArrayAdapter != null) {
					if (mFollowPlaceArrayAdapter.getCount() >= 58) {
						mFollowPlaceArrayAdapter.refresh(placeCTOList, 1, 0.25F);
					} else {
						mFollowPlaceArrayAdapter.refresh(placeCTOList, 1);
					}
				}
				goTop();	
				mGetLatestFollowPlaceTask = null;
				onStopLoading();				
			}
			
			// Records the refresh time for list 47 with ActivityUtils, even after an empty or
			// failed result.
			ActivityUtils.updateRefreshTime(47);
			onStopLoading();
			mGetLatestFollowPlaceTask = null;		
		}
		
	}
	
	/**
	 * Fetches newer places for list 46 using mUid and mUserName, bounded by mAfterTime.
	 */
	private class GetLatestCheckinPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetLatestCheckinPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> placeCTOList = new ArrayList<>();
						
			try {					
				placeCTOList = PlaceTOA.getLatestCheckinPlaceList(mUid, mUserName, mRankTypeId, mCheckinPageNo, mPageSize, mAfterTime);
								
				if (isCancelled()) return placeCTOList;
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				placeCTOList = null;
			}

			return placeCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO> placeCTOList) {
			// Follows the same steps as the list 47 task, using the check-in adapter and flags and
			// recording the refresh time under 46.
			mIsCheckinReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 46);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetLatestCheckinPlaceTask = null;
				if (mException != null) {					
					mIsCheckinReceived = false;
					handleException();
				}
			} else {
				if (mCheckinPlaceArrayAdapter != null) {
					if (mCheckinPlaceArrayAdapter.getCount() >= 58) {
						mCheckinPlaceArrayAdapter.refresh(placeCTOList, 1, 0.25F);
					} else {
						mCheckinPlaceArrayAdapter.refresh(placeCTOList, 1);
					}
				}
				goTop();	
				mGetLatestCheckinPlaceTask = null;
				
				onStopLoading();
			}
			
			ActivityUtils.updateRefreshTime(46);
			
			onStopLoading();
			
			mGetLatestCheckinPlaceTask = null;
		}		
	}
	
	/**
	 * Fetches older places for list 47, bounded by mBeforeTime, which loadMore takes from the
	 * oldest item.
	 */
	private class GetOlderFollowPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetOlderFollowPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> followingPlaceCTOList = new ArrayList<>();			
			try {								
				followingPlaceCTOList = PlaceTOA.getOlderFollowingPlaceList(mUid, mUserName, mRankTypeId, mFollowingPageNo, mPageSize, mBeforeTime);				
				if (isCancelled()) return followingPlaceCTOList;
				
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				followingPlaceCTOList = null;
			}

			return followingPlaceCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO> placeCTOList) {
			// Results are merged in mode 2. When the adapter already holds 58 or more items,
			// cleanupScroll repositions the list after the three-argument refresh. No refresh time
			// is recorded for older pages.
			mIsFollowingReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 47);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetOlderFollowPlaceTask = null;
				if (mException != null) {					
					mIsFollowingReceived = false;
					handleException();
				}
			} else {
				if (mFollowPlaceArrayAdapter != null) {
					if (mFollowPlaceArrayAdapter.getCount() >= 58) {
						mFollowPlaceArrayAdapter.refresh(placeCTOList, 2, 0.25F);
						cleanupScroll();
					} else {
						mFollowPlaceArrayAdapter.refresh(placeCTOList, 2);
					}					
				}
				
				mGetOlderFollowPlaceTask = null;
				
				onStopLoading();
			}
			
			onStopLoading();
			
			mGetOlderFollowPlaceTask = null;
		}
		
	}
	
	/**
	 * Fetches older places for list 46 using mUid and mUserName, bounded by mBeforeTime.
	 */
	private class GetOlderCheckinPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetOlderCheckinPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> placeCTOList = new ArrayList<>();						
			try {
				// Load more
				placeCTOList = PlaceTOA.getOlderCheckinPlaceList(mUid, mUserName, mRankTypeId, mCheckinPageNo, mPageSize, mBeforeTime);				
				if (isCancelled()) return placeCTOList;
				
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				placeCTOList = null;
			}

			return placeCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO> placeCTOList) {
			// Follows the same steps as the older list 47 task, using the check-in adapter and
			// flags.
			mIsCheckinReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 46);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetOlderCheckinPlaceTask = null;
				if (mException != null) {					
					mIsCheckinReceived = false;
					handleException();
				}
			} else {
				if (mCheckinPlaceArrayAdapter != null) {
					if (mCheckinPlaceArrayAdapter.getCount() >= 58) {
						mCheckinPlaceArrayAdapter.refresh(placeCTOList, 2, 0.25F);
						cleanupScroll();
					} else {
						mCheckinPlaceArrayAdapter.refresh(placeCTOList, 2);
					}
				}
				
				mGetOlderCheckinPlaceTask = null;
				
				onStopLoading();
			}
			
			onStopLoading();

			mGetOlderCheckinPlaceTask = null;
		}
		
	}
	
	/**
	 * Fetches newer places for list 48 around mPlaceTO, using the nearby category and radius ids
	 * plus the time and puid cursors.
	 */
	private class GetLatestNearbyPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetLatestNearbyPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> followingPlaceCTOList = new ArrayList<>();			
			try {
				// Loads the stored place on the worker thread if onResume has not set it yet.
				if (mPlaceTO == null) mPlaceTO = PlaceTO.getPlaceFromPreference();
				
				followingPlaceCTOList = PlaceTOA.getLatestNearbyPlaceList(mPlaceTO, mNearbyPlaceCategoryId, mRadiusTypeId, 
						mRankTypeId, mNearbyPageNo, mPageSize, mAfterTime, mBeforePuid, mAfterPuid); 
				if (isCancelled()) return followingPlaceCTOList;
				
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				followingPlaceCTOList = null;
			}

			return followingPlaceCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO> placeCTOList) {
			// Follows the same steps as the other tasks for newer items, using the nearby adapter
			// and flags and recording the refresh time under 48.
			mIsNearbyReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 48);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetLatestNearbyPlaceTask = null;
				if (mException != null) {					
					mIsNearbyReceived = false;
					handleException();
				}
			} else {
				if (mNearbyPlaceArrayAdapter != null) {
					if (mNearbyPlaceArrayAdapter.getCount() >= 58) {
						mNearbyPlaceArrayAdapter.refresh(placeCTOList, 1, 0.25F);
					} else {
						mNearbyPlaceArrayAdapter.refresh(placeCTOList, 1);
					}
				}
				goTop();	
				mGetLatestNearbyPlaceTask = null;
				onStopLoading();
			}
			
			ActivityUtils.updateRefreshTime(48);
			onStopLoading();
			mGetLatestNearbyPlaceTask = null;		
		}
		
	}
	
	/**
	 * Fetches older places for list 48, bounded by mBeforePuid, which loadMore sets from the last
	 * item.
	 */
	private class GetOlderNearbyPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetOlderNearbyPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> followingPlaceCTOList = new ArrayList<>();			
			try {
				// Loads the stored place lazily, as the task for newer nearby items does.
				if (mPlaceTO == null) mPlaceTO = PlaceTO.getPlaceFromPreference();
				
				followingPlaceCTOList = PlaceTOA.getOlderNearbyPlaceList(mPlaceTO, mNearbyPlaceCategoryId, mRadiusTypeId, 
						mRankTypeId, mNearbyPageNo, mPageSize, mBeforeTime, mBeforePuid, mAfterPuid); 
				if (isCancelled()) return followingPlaceCTOList;
				
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				followingPlaceCTOList = null;
			}

			return followingPlaceCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO> placeCTOList) {
			// Merges in mode 2 into the nearby adapter and repositions the list with cleanupScroll
			// once it holds 58 or more items.
			mIsNearbyReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 48);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetOlderNearbyPlaceTask = null;
				if (mException != null) {
					mIsNearbyReceived = false;
					handleException();
				}
			} else {
				if (mNearbyPlaceArrayAdapter != null) {
					if (mNearbyPlaceArrayAdapter.getCount() >= 58) {
						mNearbyPlaceArrayAdapter.refresh(placeCTOList, 2, 0.25F);
						cleanupScroll();
					} else {
						mNearbyPlaceArrayAdapter.refresh(placeCTOList, 2);
					}					
				}
				mGetOlderNearbyPlaceTask = null;
				onStopLoading();
			}
			
			onStopLoading();
			mGetOlderNearbyPlaceTask = null;
		}
		
	}
	
	/**
	 * Fetches newer places for list 49, paging by mAfterPuid rather than by time, with a null
	 * name.
	 */
	private class GetLatestMayoringPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetLatestMayoringPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> followingPlaceCTOList = new ArrayList<>();			
			try {								
				followingPlaceCTOList = PlaceTOA.getLatestMayoringPlaceList(mUid, null, mRankTypeId, mMayoringPageNo, mPageSize, mAfterPuid);
				
				if (isCancelled()) return followingPlaceCTOList;
				
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				followingPlaceCTOList = null;
			}

			return followingPlaceCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO> placeCTOList) {
			// Follows the same steps as the other tasks for newer items, using the list 49 adapter
			// and flags and recording the refresh time under 49.
			mIsMayoringReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 49);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetLatestMayoringPlaceTask = null;
				if (mException != null) {					
					mIsMayoringReceived = false;
					handleException();
				}
			} else {
				if (mMayoringPlaceArrayAdapter != null) {
					if (mMayoringPlaceArrayAdapter.getCount() >= 58) {
						mMayoringPlaceArrayAdapter.refresh(placeCTOList, 1, 0.25F);
					} else {
						mMayoringPlaceArrayAdapter.refresh(placeCTOList, 1);
					}
				}
				goTop();	
				mGetLatestMayoringPlaceTask = null;
				onStopLoading();
			}
			
			ActivityUtils.updateRefreshTime(49);
			onStopLoading();
			mGetLatestMayoringPlaceTask = null;		
		}
		
	}
	
	/**
	 * Fetches older places for list 49, bounded by mBeforePuid, which loadMore takes from the last
	 * item.
	 */
	private class GetOlderMayoringPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
		
		public GetOlderMayoringPlaceTask() {}

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}
		
		@Override
        public void onProgressUpdate(Void... progress) {
		}
		
		@Override
		public ArrayList<PlaceCTO> doInBackground(Long... params) {
			ArrayList<PlaceCTO> followingPlaceCTOList = new ArrayList<>();			
			try {								
				followingPlaceCTOList = PlaceTOA.getOlderMayoringPlaceList(mUid, null, mRankTypeId, mMayoringPageNo, mPageSize, mBeforePuid);
				
				if (isCancelled()) return followingPlaceCTOList;
				
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				followingPlaceCTOList = null;
			}

			return followingPlaceCTOList;
		}
		
		@Override
		public void onPostExecute(final ArrayList<PlaceCTO>placeCTOList) {
			// Merges in mode 2 into the list 49 adapter, using cleanupScroll after the
			// three-argument refresh once 58 or more items are held.
			mIsMayoringReceived = true;
			// Check if it is the last stream
			isLastStream(placeCTOList, 49);
			
			if (placeCTOList == null || placeCTOList.isEmpty()) {
				mGetOlderMayoringPlaceTask = null;
				if (mException != null) {					
					mIsMayoringReceived = false;
					handleException();
				}
			} else {
				if (mMayoringPlaceArrayAdapter != null) {
					if (mMayoringPlaceArrayAdapter.getCount() >= 58) {
						mMayoringPlaceArrayAdapter.refresh(placeCTOList, 2, 0.25F);
						cleanupScroll();
					} else {
						mMayoringPlaceArrayAdapter.refresh(placeCTOList, 2);
					}					
				}
				mGetOlderMayoringPlaceTask = null;
				onStopLoading();
			}
			
			onStopLoading();
			mGetOlderMayoringPlaceTask = null;
		}
		
	}
	
}

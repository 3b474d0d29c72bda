/*
 * Shows one user's home screen as a single list that a three-button segmented control switches
 * among that user's posted stream, favorites and albums. Each source has its own adapter and its
 * own pair of background tasks, one for the newest page and one for older pages. onCreate checks
 * login, reads the intent, builds the views and starts the first load; switching segments swaps
 * the adapter into the shared list view and fetches. Every fetch goes through doGetLatestStream or
 * doGetOlderStream, which set mRequestTypeId and start a task that reads the cursor fields
 * directly from its background thread. Each task's onPostExecute merges the reply, updates
 * last-page flags and the footer, or hands the stored TOAException to handleException.
 */
package com.draveno.activity.stream;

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
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.album.PhotoViewerActivity;
import com.draveno.activity.map.MapStreamShowActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.datasource.FavoriteStatusArrayAdapter;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.datasource.UserAlbumArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.UserTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStatusTOA;
import com.draveno.toa.UserStreamTOA;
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
 * Implements the segmented control, adapter tap and pull-for-latest callbacks, so every user
 * action on the list routes back into this activity's shared state.
 */
public class UserHomeSelfStreamActivity extends BaseActivity implements 
SegmentedControlView.OnButtonSelectedListener,
StreamArrayAdatper.onTapAvatarListener, StreamArrayAdatper.onTapPhotoListener,
StreamListView.OnNeedLatestListener {
	private static final String TAG = "com.foobar.activity.UserHomeSelfStreamActivity";
	
	/**
	 * define android intent attributes.
	 */
	private static final String INTENT_ACTION = "com.foobar.action.stream.UserHomeSelfStreamActivity";
	/**
	 * Extra keys read back in parseIntent; the numeric user id wins over the UserTO's id whenever
	 * it is nonzero.
	 */
	private static final String INTENT_EXTRA_USER_ID = "uid";
	private static final String INTENT_EXTRA_USER_TO = "UserTO";
	private static final String INTENT_EXTRA_DATA_SOURCE_TYPE_ID = "DataSourceTypeId";
	private static final long REFRESH_THRESHOLD_STREAM = 300000L;
	
	public static void show(Context context) {
		Intent intent = new Intent(context, UserHomeStreamActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Opens this screen for one user without a data source extra, so parseIntent reads 0 for it
	 * and keeps the default self stream.
	 */
	public static void show(Context context, int uid, UserTO userTO) {
		Intent intent = new Intent(context, UserHomeSelfStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		intent.putExtra(INTENT_EXTRA_USER_TO, userTO);
		context.startActivity(intent);
	}

	/**
	 * Also picks the starting segment; a positive value other than 2, 23 or 61 matches no case in
	 * updateDataSource or setSelectedSegmentButton, so the list gets no adapter and no fetch
	 * starts.
	 */
	public static void show(Context context, int uid, UserTO userTO,
			int dataSourceTypeId) {
		Intent intent = new Intent(context, UserHomeSelfStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		intent.putExtra(INTENT_EXTRA_USER_TO, userTO);
		intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, dataSourceTypeId);
		context.startActivity(intent);
	}

	/**
	 * Id of the user whose content is shown; passed to every TOA call and compared with the login
	 * id to choose the first segment's label.
	 */
	private int mUid;
	private UserTO mUserTO;
	// data source types: 2 = self stream, 23 = favorite stream, 61 = user album
	private int mDataSourceTypeId = 2;
	/**
	 * Tracks whether mLoadMoreTextView is attached as the list footer, so addFooter never attaches
	 * it twice.
	 */
	private boolean mIsListViewFooterAdded = false;
	private String mUserName = null;
	private byte mUserTypeId = 0;
	private boolean mShouldRetrieveStream = true;
	/**
	 * Time cursors for the two stream sources: mAfterTime is handed to the newest-page calls and
	 * mBeforeTime to the older-page calls, and each request path zeroes the other one before
	 * fetching.
	 */
	private long mBeforeTime = 0;
	private long mAfterTime = 0;
	private long mBeforeCursor = 0;
	private long mAfterCursor = 0;
	/**
	 * Items requested per page; also the base of the short-page test in isLastStream and of the
	 * scroll target in cleanupScroll.
	 */
	private int mPageSize = 20;
	/**
	 * Page numbers sent to the TOA calls; this class only ever assigns them 0, so paging moves
	 * forward through the time and album-id cursors instead.
	 */
	private int mSelfPageNo;
	private int mFavoritePageNo;
	private int mAlbumPageNo;
	/**
	 * Album-id cursors for the album segment, filled from the first or last album row the same way
	 * the time cursors are for streams.
	 */
	private int mBeforeAlbumId;
	private int mAfterAlbumId;
	/**
	 * Filter values passed through to the TOA calls; the segment handlers reset the stream ones to
	 * 0 on each switch.
	 */
	private byte mSelfStreamTypeId = 0;
	private byte mFavoriteStreamTypeId = 0;
	private byte mRankTypeId;
	private boolean mIsLoading = false;
	/**
	 * Per-source flags set by isLastStream when a reply comes back short; while true,
	 * updateProgress hides the load-more footer for that source.
	 */
	private boolean mIsAlbumLastStream;
	private boolean mIsSelfLastStream;
	private boolean mIsFavoriteLastStream;
	/**
	 * Per-source flags meaning a reply has arrived; updateProgress shows the empty-list message
	 * only once this is true, and a failed reply clears it again.
	 */
	private boolean mIsAlbumReceived;
	private boolean mIsSelfReceived;
	private boolean mIsFavoriteReceived;
	/**
	 * Handle of each source's task; non-null and RUNNING means a request is in flight, which the
	 * doGet methods use to drop duplicates, onSaveInstanceState to flag and onDestroy to cancel.
	 * Each task clears its own handle in onPostExecute.
	 */
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestSelfStreamTask;
	private AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> mGetLatestFavoriteStreamTask;
	private AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> mGetLatestUserAlbumTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderSelfStreamTask;
	private AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> mGetOlderFavoriteStreamTask;
	private AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> mGetOlderUserAlbumTask;
	/**
	 * 1 for a newest-page request, 2 for an older-page request; isLastStream and tryAgain read it
	 * after the reply, so the doGet methods set it before starting a task.
	 */
	private int mRequestTypeId = 1;
	private RelativeLayout mRootLayout;
	private Button mBackButton;
	private StreamListView mStreamListView;
	private StreamArrayAdatper mSelfStreamArrayAdapter;
	private FavoriteStatusArrayAdapter mFavoriteStatusArrayAdapter;
	private UserAlbumArrayAdapter mUserAlbumArrayAdapter;
	/**
	 * One footer view shared by all three sources; it is re-added on every source switch, and its
	 * click handler is removed while it shows the empty-list message.
	 */
	private View mLoadMoreTextView;
	private SegmentedControlView mSegmentedControlView;
	private Button mMapViewButton;
	/**
	 * Created lazily by showProgress and removed by hideProgress; null means no indicator is on
	 * screen.
	 */
	private ProgressIndicatorView mProgressIndicatorView;
	/**
	 * Written on the background thread by a failing task and consumed on the UI thread by
	 * handleException, which clears it.
	 */
	private TOAException mException = null;
	/**
	 * Count of code-4 failures; every task resets it to 0 as soon as it gets a non-null reply.
	 */
	private int mRetryNo = 0;
	/**
	 * Stops handleException from opening the retry dialog while the activity is paused.
	 */
	private boolean mIsPaused = false;
	private boolean mIsInfoRetrieved;
	
	/**
	 * define instance save/restore variable.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	
	/**
	 * Shared footer click handler; updateProgress attaches it while more pages may exist. The
	 * footer turns green here and onStopLoading restores its normal background.
	 */
	private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
			loadMore();
		}
	};

	/**
	 * When the id extra is absent, getInt gives 0 and the id comes from the UserTO. A missing or
	 * zero data source extra keeps the default, so show(ctx, 0, userTO) loads the self stream of
	 * userTO.getUid().
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
			mUserTO = bundle.getParcelable(INTENT_EXTRA_USER_TO);
			if (mUserTO != null && mUid == 0) {
				mUid = mUserTO.getUid();
			}
			int dataSourceTypeId = bundle.getInt(INTENT_EXTRA_DATA_SOURCE_TYPE_ID);
			if (dataSourceTypeId > 0) {
				mDataSourceTypeId = dataSourceTypeId;
			}
		}
		if (mUid <= 0) {
		}
	}

	/**
	 * Called by the list view when it wants newer rows; refreshLatest decides between a full
	 * reload and an incremental fetch.
	 */
	@Override
	public void onNeedLatest() {
		refreshLatest();
	}

	/**
	 * Opens the author's profile; items without a UserTO are ignored.
	 */
	@Override
	public void onTapAvatar(int position, StreamCTO streamCTO) {
		if (streamCTO != null && streamCTO.getUserTO() != null) {
			UserTO userTO = streamCTO.getUserTO();
			UserShowActivity.show(this, userTO.getUid(), null);
		}
	}
	
	/**
	 * Opens the tapped photo in the viewer with its URL and status; a null item is ignored.
	 */
	@Override
	public void onTapPhoto(int position, PhotoStatusCTO photoStatusCTO) {
		if (photoStatusCTO != null) {
			PhotoViewerActivity.show(this, photoStatusCTO.getPhotoURL(), photoStatusCTO);
		}
	}
	
	/**
	 * Maps segment index 0, 1, 2 to sources 2, 23, 61; tapping the current segment does nothing. A
	 * switch attaches the new adapter, sets the footer from that source's flags, hides the map
	 * button only for albums, then refreshLatest reloads an empty source or fetches newer rows for
	 * a filled one.
	 */
	@Override
	public void OnButtonSelected(SegmentedControlView segmentedControlView,
			int selectedIndex) {
		switch (selectedIndex + 1) {
		case 1:
			if (mDataSourceTypeId != 2) {
				mDataSourceTypeId = 2;
				mSelfStreamTypeId = 0;
				updateDataSource();
				updateProgress();
				mMapViewButton.setVisibility(View.VISIBLE);
				refreshLatest();
			}
			break;
		case 2:
			if (mDataSourceTypeId != 23) {
				mDataSourceTypeId = 23;
				mFavoriteStreamTypeId = 0;
				updateDataSource();
				mMapViewButton.setVisibility(View.VISIBLE);
				updateProgress();
				refreshLatest();
			}
			break;
		case 3:
			if (mDataSourceTypeId != 61) {
				mDataSourceTypeId = 61;
				updateDataSource();
				updateProgress();
				mMapViewButton.setVisibility(View.GONE);
				refreshLatest();
			}
			break;
		}
	}
	
	/**
	 * Without a login, opens the login screen with the current intent and finishes before any view
	 * exists. Otherwise the order matters: parseIntent sets mUid and the source first,
	 * requestWindowFeature must precede setContentView, prepareView finds the views and
	 * prepareData creates the adapters that populateView attaches, and restartLoad starts the
	 * first fetch.
	 */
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
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.list_stream_user_home_self);
    	prepareView();
    	prepareData();
    	populateView();
    	prepareAction();
		restartLoad();
    } 
	
	/**
	 * prepare the views for activity.
	 */
	private void prepareView() {
		// Looks up the fixed views and builds the shared load-more footer, which addFooter
		// attaches later.
		mRootLayout = (RelativeLayout) findViewById(R.id.List_Stream_User_Home_Self_Stream_Root_RelativeLayout);
		mBackButton = (Button) findViewById(R.id.List_Stream_User_Home_Self_Left_Button);
		mStreamListView = (StreamListView) findViewById(R.id.List_Stream_User_Home_Self_Stream_ListView);
		mSegmentedControlView = (SegmentedControlView)findViewById(R.id.List_Stream_User_Home_Self_Stream_SegmentedControlView);
		mMapViewButton = (Button)findViewById(R.id.List_Stream_User_Home_Self_Stream_MapView_Button);
		mMapViewButton.setText(StringUtils.getLocalizedString(R.string.MapView_Button_Text));
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
	}
	
	/**
	 * Creates the three adapters once; the two stream adapters share the same three row layouts
	 * and the album adapter uses one.
	 */
	private void prepareData() {
		mSelfStreamArrayAdapter = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mFavoriteStatusArrayAdapter = new FavoriteStatusArrayAdapter(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mUserAlbumArrayAdapter = new UserAlbumArrayAdapter(this, R.layout.adapter_album);
	}

	/**
	 * populate view.
	 */
	private void populateView() {
		// The first segment gets the "own stream" label only when the shown user is the logged-in
		// user and that id is positive; any other case gets the "posted" label.
		int loginUid = LoginAuth.getLoginUid();
		String[] buttonText = null;
		if (mUid == loginUid && loginUid > 0) {
			buttonText = new String[]{StringUtils.getLocalizedString(R.string.UserHomeSelfStream_Self_Stream_SegmentControlView_Text_Self), 
					StringUtils.getLocalizedString(R.string.UserHomeSelfStream_Favorite_Stream_SegmentControlView_Text), 
					StringUtils.getLocalizedString(R.string.UserHomeSelfStream_User_Album_SegmentControlView_Text)};
		} else {
			buttonText = new String[]{
					StringUtils.getLocalizedString(R.string.UserHomeSelfStream_Self_Stream_SegmentControlView_Text_Posted), 
					StringUtils.getLocalizedString(R.string.UserHomeSelfStream_Favorite_Stream_SegmentControlView_Text), 
					StringUtils.getLocalizedString(R.string.UserHomeSelfStream_User_Album_SegmentControlView_Text)};
		}
		// Three buttons of 65 each give 195 for the total-width argument.
		int numberOfButtons = 3;
		int buttonWidth = 65;
		int totalWidth = numberOfButtons * buttonWidth;
		mSegmentedControlView.addViews(this, numberOfButtons, totalWidth, 42, buttonText);
		mSegmentedControlView.setOnButtonSelectedListener(this);
		// Highlights the starting segment, then updateDataSource attaches its adapter and footer.
		setSelectedSegmentButton();
		updateDataSource();
	}

	/**
	 * prepare action for activity.
	 */
	private void prepareAction() {
		// Only the two stream adapters get tap callbacks; album rows react only to the item click
		// below.
		mSelfStreamArrayAdapter.setOnTapAvatarListener(this);
		mSelfStreamArrayAdapter.setOnTapPhotoListener(this);
		mFavoriteStatusArrayAdapter.setOnTapAvatarListener(this);
		mFavoriteStatusArrayAdapter.setOnTapPhotoListener(this);
		mStreamListView.setOnNeedLatestListener(this);
		// Resolves the row in the current source's adapter: self rows open the stream detail,
		// favorite rows open their wrapped StreamCTO, and album rows open that album's photo list.
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (mDataSourceTypeId) {
				case 2:
					if (mSelfStreamArrayAdapter != null && mSelfStreamArrayAdapter.getCount() > 0) {
						StreamCTO streamCTO = (StreamCTO) mSelfStreamArrayAdapter.getItem(position);
						if (streamCTO != null) {
							showStream(streamCTO);
						}
					}
					break;
				case 23:
					if (mFavoriteStatusArrayAdapter != null && mFavoriteStatusArrayAdapter.getCount() > 0) {
						FavoriteStatusCTO favoriteStatusCTO = (FavoriteStatusCTO) mFavoriteStatusArrayAdapter.getItem(position);
						if (favoriteStatusCTO != null) {
							showStream(favoriteStatusCTO.getStreamCTO());
						}
					}
					break;
				case 61:
					if (mUserAlbumArrayAdapter != null && mUserAlbumArrayAdapter.getCount() > 0) {
						UserAlbumCTO userAlbumCTO = (UserAlbumCTO) mUserAlbumArrayAdapter.getItem(position);
						if (userAlbumCTO != null) {
							AlbumPhotoListHomeActivity.show(view.getContext(), userAlbumCTO.getAid(), userAlbumCTO.getAlbumTO());
						}
					}
					break;
				default:
					break;
				}
			}
		});
		mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
		// Sends the last min(20, size) rows of the current stream to the map in list order; with
		// 35 rows it sends indices 15 to 34, with 8 rows all of them. An empty list opens nothing,
		// and the album source falls into the default case.
		mMapViewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ArrayList<StreamCTO> showStreamList = new ArrayList<StreamCTO>();
				switch (mDataSourceTypeId) {
				case 2:
					ArrayList<StreamCTO> streamList = mSelfStreamArrayAdapter.getStreamList();
					if (streamList != null && !streamList.isEmpty()) {
						int streamCount = streamList.size();
						int showCount = Math.min(20, streamCount);
						for (int i = 0; i < showCount; i++) {
							showStreamList.add(streamList.get(streamCount - showCount + i));
						}
						MapStreamShowActivity.show(view.getContext(), showStreamList, null);
					}
					break;
				case 23:
					streamList = mFavoriteStatusArrayAdapter.getStreamList();
					if (streamList != null && !streamList.isEmpty()) {
						int streamCount = streamList.size();
						int showCount = Math.min(20, streamCount);
						for (int i = 0; i < showCount; i++) {
							showStreamList.add(streamList.get(streamCount - showCount + i));
						}
						MapStreamShowActivity.show(view.getContext(), showStreamList, null);
					}
					break;
				default:
					break;
				}
			}
		});
		// Back simply finishes the activity through cancel().
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * Puts true under the running key when any of the six tasks is still running; the key is
	 * absent otherwise.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mGetLatestSelfStreamTask != null
				&& mGetLatestSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}

		if (mGetOlderSelfStreamTask != null
				&& mGetOlderSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetLatestFavoriteStreamTask != null
				&& mGetLatestFavoriteStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetOlderFavoriteStreamTask != null
				&& mGetOlderFavoriteStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetLatestUserAlbumTask != null
				&& mGetLatestUserAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mGetOlderUserAlbumTask != null
				&& mGetOlderUserAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * mIsPaused only gates the retry dialog in handleException.
	 */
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

	/**
	 * Cancels every running task with interruption before teardown; a cancelled AsyncTask calls
	 * onCancelled instead of onPostExecute, so its reply never reaches the views.
	 */
	@Override
	protected void onDestroy() {
		if (mGetLatestSelfStreamTask != null
				&& mGetLatestSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestSelfStreamTask.cancel(true);
		}

		if (mGetOlderSelfStreamTask != null
				&& mGetOlderSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderSelfStreamTask.cancel(true);
		}

		if (mGetLatestFavoriteStreamTask != null
				&& mGetLatestFavoriteStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestFavoriteStreamTask.cancel(true);
		}

		if (mGetOlderFavoriteStreamTask != null
				&& mGetOlderFavoriteStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderFavoriteStreamTask.cancel(true);
		}

		if (mGetLatestUserAlbumTask != null
				&& mGetLatestUserAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestUserAlbumTask.cancel(true);
		}

		if (mGetOlderUserAlbumTask != null
				&& mGetOlderUserAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderUserAlbumTask.cancel(true);
		}

		super.onDestroy();
	}
	
	/**
	 * show stream detail.
	 * @param streamCTO
	 */
	private void showStream(StreamCTO streamCTO) {
		ActivityUtils.showStream(this, streamCTO);
	}
	
	private void cancel() {
		finish();
	}
	
	/**
	 * update the list view data source.
	 */
	public void updateDataSource() {
		// The footer is removed and re-added on each switch so it stays after the new adapter's
		// rows; adding it before setAdapter also suits older ListView versions, which only accept
		// footers added before an adapter is set. The new footer starts hidden.
		switch (mDataSourceTypeId) {
		case 2:
			if (mIsListViewFooterAdded) {
				removeFooter();
			}
			addFooter();
			mStreamListView.setAdapter(mSelfStreamArrayAdapter);
			refresh();
			break;
		case 23:
			if (mIsListViewFooterAdded) {
				removeFooter();
			}
			addFooter();
			mStreamListView.setAdapter(mFavoriteStatusArrayAdapter);
			refresh();
			break;
		case 61:
			if (mIsListViewFooterAdded) {
				removeFooter();
			}
			addFooter();
			mStreamListView.setAdapter(mUserAlbumArrayAdapter);
			refresh();
			break;
		}
	}
	
	/**
	 * set selected segment button.
	 */
	private void setSelectedSegmentButton() {
		// Inverse of the OnButtonSelected mapping: source 2, 23, 61 selects button 0, 1, 2.
		switch (mDataSourceTypeId) {
		case 2:
			mSegmentedControlView.setSelectedButton(0);
			break;
		case 23:
			mSegmentedControlView.setSelectedButton(1);
			break;
		case 61:
			mSegmentedControlView.setSelectedButton(2);
			break;
		}
	}
	
	/**
	 * update progress indicator text.
	 */
	private void updateProgress(String progress) {
		mProgressIndicatorView.updateProgressText(progress);
	}

	/**
	 * show progress indicator.
	 */
	private void showProgress() {
		// Does nothing if an indicator is already showing, so overlapping loads never stack two; a
		// new indicator is centered over the root layout.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}

	/**
	 * hide progress indicator.
	 */
	private void hideProgress() {
		// Nulling the field lets the next showProgress create a fresh indicator.
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}
	
	/**
	 * Refreshes only the current source's adapter.
	 */
	private void refresh() {
		switch (mDataSourceTypeId) {
		case 2:
			if (mSelfStreamArrayAdapter != null) {
				mSelfStreamArrayAdapter.refresh();
			}
			break;
		case 23:
			if (mFavoriteStatusArrayAdapter != null) {
				mFavoriteStatusArrayAdapter.refresh();
			}
			break;
		case 61:
			if (mUserAlbumArrayAdapter != null) {
				mUserAlbumArrayAdapter.refresh();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Jumps to the first row; the newest-page tasks call it after merging their reply.
	 */
	private void goTop() {
		if (mStreamListView != null) {
			mStreamListView.setSelection(0);
		}
	}
	
	/**
	 * Scrolls to the row mPageSize + 1 from the end: with 60 rows and a page of 20 that is row 39,
	 * and with 15 rows the result -6 is clamped to row 0.
	 */
	private void cleanupScroll() {
		if (mStreamListView != null) {
			int last = count() - mPageSize - 1;
			if (last < 0) {
				last = 0;
			}
			mStreamListView.setSelection(last);
		}
	}

	/**
	 * Attaches the footer once and hidden; updateProgress decides when it is shown.
	 */
	private void addFooter() {
		if (!mIsListViewFooterAdded) {
			mStreamListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);
			mIsListViewFooterAdded = true;
		}
	}
	
	/**
	 * Clears the flag so the next addFooter attaches the footer again.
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
		WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, text);
	}
	
	/**
	 * Sets the current reply's source's last-page flag. A page counts as short when it is null or
	 * has fewer than mPageSize * 0.66 items: 13.2 for a page of 20, so 13 items is short and 14 is
	 * not. Each task calls this before merging its reply.
	 */
	public void isLastStream(ArrayList<?> list, int dataSourceTypeId) {
		switch (mRequestTypeId) {
		case 1: // latest
			// For a newest-page reply, a short page ends paging only when the current source's
			// list was still empty before this reply, i.e. on a first load; this branch never
			// clears a flag.
			if (isEmpty()
					&& (list == null || list.size() < mPageSize * 0.66f)){
				switch (dataSourceTypeId) {
				case 2:
					mIsSelfLastStream = true;
					break;
				case 23:
					mIsFavoriteLastStream = true;
					break;
				case 61:
					mIsAlbumLastStream = true;
					break;
				}
			}
			break;
		case 2: // older
			// For an older-page reply, a short page sets the flag and returns, while a full page
			// clears it so the footer offers more again.
			if (list == null || list.size() < mPageSize * 0.66f) {
				switch (dataSourceTypeId) {
				case 2:
					mIsSelfLastStream = true;
					break;
				case 23:
					mIsFavoriteLastStream = true;
					break;
				case 61:
					mIsAlbumLastStream = true;
					break;
				}
				return;
			}
			
			switch (dataSourceTypeId) {
			case 2:
				mIsSelfLastStream = false;
				break;
			case 23:
				mIsFavoriteLastStream = false;
				break;
			case 61:
				mIsAlbumLastStream = false;
				break;
			}
			break;
		default:
			//do nothing
			break;
		}
	}
	
	/**
	 * An unknown source or a null adapter counts as empty.
	 */
	private boolean isEmpty() {
		boolean isEmpty = true;
		switch (mDataSourceTypeId) {
		case 2:
			isEmpty = (mSelfStreamArrayAdapter == null) ? true : mSelfStreamArrayAdapter.isEmpty();
			break;
		case 23:
			isEmpty = (mFavoriteStatusArrayAdapter == null) ? true : mFavoriteStatusArrayAdapter.isEmpty();
			break;
		case 61:
			isEmpty = (mUserAlbumArrayAdapter == null) ? true : mUserAlbumArrayAdapter.isEmpty();
			break;
		}
		return isEmpty;
	}
	
	/**
	 * An unknown source or a null adapter counts as 0 rows.
	 */
	private int count() {
		int count = 0;
		switch (mDataSourceTypeId) {
		case 2:
			count = (mSelfStreamArrayAdapter == null) ? 0 : mSelfStreamArrayAdapter.getCount();
			break;
		case 23:
			count = (mFavoriteStatusArrayAdapter == null) ? 0 : mFavoriteStatusArrayAdapter.getCount();
			break;
		case 61:
			count = (mUserAlbumArrayAdapter == null) ? 0 : mUserAlbumArrayAdapter.getCount();
			break;
		}
		return count;
	}
	
	/**
	 * Empties only the current source's adapter; restartLoad calls it before a full reload.
	 */
	private void cleanup() {
		switch (mDataSourceTypeId) {
		case 2:
			if (mSelfStreamArrayAdapter != null) {
				mSelfStreamArrayAdapter.cleanup();
			}
			break;
		case 23:
			if (mFavoriteStatusArrayAdapter != null) {
				mFavoriteStatusArrayAdapter.cleanup();
			}
			break;
		case 61:
			if (mUserAlbumArrayAdapter != null) {
				mUserAlbumArrayAdapter.cleanup();
			}
			break;
		}
	}
	
	private void updateState() {
		switch (mDataSourceTypeId) {
		case 2:
			if (mSelfStreamArrayAdapter == null || mSelfStreamArrayAdapter.isEmpty()) {
				mSelfPageNo = 0;
				mAfterTime = 0;
				mBeforeTime = 0;
			} else {
				mFavoritePageNo = 0;
				mAfterTime = ((StreamCTO) mSelfStreamArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((StreamCTO) mSelfStreamArrayAdapter.getItem(mSelfStreamArrayAdapter.getCount() - 1)).getCreatedAt();
			}
			break;
		case 23:
			if (mFavoriteStatusArrayAdapter == null || mFavoriteStatusArrayAdapter.isEmpty()) {
				mFavoritePageNo = 0;
				mAfterTime = 0;
				mBeforeTime = 0;
			} else {
				mFavoritePageNo = 0;
				mAfterTime = ((FavoriteStatusCTO) mFavoriteStatusArrayAdapter.getItem(0)).getCreatedAt();
				mBeforeTime = ((FavoriteStatusCTO) mFavoriteStatusArrayAdapter.getItem(mFavoriteStatusArrayAdapter.getCount() - 1)).getCreatedAt();
			}
			break;
		case 61:
			if (mUserAlbumArrayAdapter == null || mUserAlbumArrayAdapter.isEmpty()) {
				mAlbumPageNo = 0;
				mAfterAlbumId = 0;
				mBeforeAlbumId = 0;
			} else {
				mAlbumPageNo = 0;
				mAfterAlbumId = ((UserAlbumCTO) mUserAlbumArrayAdapter.getItem(0)).getAid();
				mBeforeAlbumId = ((UserAlbumCTO) mUserAlbumArrayAdapter.getItem(mUserAlbumArrayAdapter.getCount() - 1)).getAid();
			}
			break;
		}
	}
	
	/**
	 * Sets the footer for the current source. An empty list shows a "nothing here" message with
	 * clicks disabled, but only after a reply has arrived. A non-empty list hides the footer once
	 * the last page was reached, otherwise shows "load more" with the click handler attached
	 * again.
	 */
	private void updateProgress() {
		if (isEmpty()) {
			switch (mDataSourceTypeId) {
			case 2:
				if (mIsSelfReceived) {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.UserHomeSelfStream_no_self_stream));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 23:
				if (mIsFavoriteReceived) {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.UserHomeSelfStream_no_favorite_stream));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			case 61:
				if (mIsAlbumReceived) {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.UserHomeSelfStream_no_album));
					mLoadMoreTextView.setOnClickListener(null);
				}
				break;
			}
		} else {
			switch (mDataSourceTypeId) {
			case 2:
				if (mIsSelfLastStream) {
					hideFooter();
				} else {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
				}
				break;
			case 23:
				if (mIsFavoriteLastStream) {
					hideFooter();
				} else {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
				}
				break;
			case 61:
				if (mIsAlbumLastStream) {
					hideFooter();
				} else {
					showFooter();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
					mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
				}
				break;
			}
		}
	}
	
	/**
	 * Acts on the exception a failed task stored, then clears it. Code 4 counts a retry and either
	 * schedules tryAgain after 500 ms or, when not paused, ends the loading state and offers a
	 * retry dialog. Code 401 logs out, opens login with the current intent and finishes. Other
	 * codes are dropped without any message.
	 */
	private void handleException() {
		if (mException != null) {
			int exceptionCode = mException.getExceptionCode();
			switch (exceptionCode) {
			case 4:
				// try again
				mIsInfoRetrieved = false;
				mRetryNo++;
				if (mRetryNo <= 0) {
					long delayTime = 500L;
					Timer timer = new Timer();
					try {
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								// TimerTask runs on the Timer's own thread, which must not touch
								// views, so the retry is posted to the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
							}

						}, delayTime);
						mIsInfoRetrieved = true;
					} catch (IllegalArgumentException e1) {

					} catch (IllegalStateException e2) {

					}
				} else {
					if (!mIsPaused) {
						onStopLoading();
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), 
								StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}
				break;
			case 401:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;
			default:
				break;
			}
			// Cleared after handling so a later reply does not act on the same failure again.
			mException = null;
		}
	}
	
	/**
	 * Repeats the last kind of request: a newest page through refreshLatest, an older page through
	 * loadMore, both of which recompute cursors from the adapter's current rows.
	 */
	private void tryAgain() {
		switch (mRequestTypeId) {
		case 1: //latest
			refreshLatest();
			break;
		case 2: //older
			loadMore();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Try again reruns the last request; Cancel only closes the dialog and leaves the list as it
	 * is.
	 */
	private void tryAgain(String title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(
				StringUtils
						.getLocalizedString(R.string.Button_Text_Try_Again),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						tryAgain();
					}
				})
		.setNegativeButton(
				StringUtils
						.getLocalizedString(R.string.Button_Cancel_Button_Text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				}).show();
	}
	
	/**
	 * Full reload of the current source: the cursor fields are shared by all sources, so all of
	 * them are zeroed, while only this source's flags and page number are reset. Rows are cleared
	 * only if present, and mRequestTypeId is set to 1 before fetching.
	 */
	private void restartLoad() {
		mAfterTime = 0;
		mBeforeTime = 0;
		mBeforeCursor = 0;
		mAfterCursor = 0;
		mAfterAlbumId = 0;
		mBeforeAlbumId = 0;
		switch (mDataSourceTypeId) {
		case 2:
			mIsSelfLastStream = false;
			mIsSelfReceived = false;
			mSelfPageNo = 0;
			break;
		case 23:
			mIsFavoriteLastStream = false;
			mIsFavoriteReceived = false;
			mFavoritePageNo = 0;
			break;
		case 61:
			mIsAlbumLastStream = false;
			mIsAlbumReceived = false;
			mAlbumPageNo = 0;
			break;
		default:
			break;
		}
		mRequestTypeId = 1;
		if (!isEmpty()) {
			cleanup();
		}
		doGetLatestStream();
	}
	
	/**
	 * load latest data.
	 */
	public void refreshLatest() {
		// An empty list falls back to restartLoad. Otherwise a fetch happens only when
		// ActivityUtils allows a refresh for this source; the first row then supplies the
		// newest-page cursor (created time for streams, album id for albums) and the older-page
		// cursors are zeroed.
		if (isEmpty()) {
			restartLoad();
		} else {
			if (ActivityUtils.shouldRefreshLastest(mDataSourceTypeId)) {
				mRequestTypeId = 1;
				switch (mDataSourceTypeId) {
				case 2:
					mAfterTime = ((StreamCTO) mSelfStreamArrayAdapter.getItem(0)).getCreatedAt();
					mAfterCursor = ((StreamCTO) mSelfStreamArrayAdapter.getItem(0)).getSid();
					mBeforeTime = 0;
					mBeforeCursor = 0;
					mFavoritePageNo = 0;
					break;
				case 23:
					mAfterTime = ((FavoriteStatusCTO) mFavoriteStatusArrayAdapter.getItem(0)).getCreatedAt();
					mAfterCursor = 0;
					mBeforeTime = 0;
					mBeforeCursor = 0;
					mFavoritePageNo = 0;
					break;
				case 61:
					mAfterAlbumId = ((UserAlbumCTO) mUserAlbumArrayAdapter.getItem(0)).getAid();
					mAlbumPageNo = 0;
					mBeforeAlbumId = 0;
					mBeforeTime = 0;
					mAfterTime = 0;
					break;
				default:
					break;
				}
				doGetLatestStream();
			}
		}
	}

	/**
	 * load more data.
	 */
	private void loadMore() {
		// The last row supplies the older-page cursor: its created time for streams or its
		// AlbumTO's id for albums. An empty list, a null favorite row or a cursor of 0 or less
		// starts no request.
		if (!isEmpty()) {
			StreamCTO streamCTO;
			FavoriteStatusCTO favoriteStatusCTO;
			long beforeTime;
			switch (mDataSourceTypeId) {
			case 2:
				if (mSelfStreamArrayAdapter != null && mSelfStreamArrayAdapter.getCount() > 0) {
					streamCTO = (StreamCTO) mSelfStreamArrayAdapter.getItem(mSelfStreamArrayAdapter.getCount() - 1);
					beforeTime = streamCTO.getCreatedAt();
					if (beforeTime > 0) {
						mBeforeTime = beforeTime;
						mAfterTime = 0;
						mBeforeCursor = 0;
						mAfterCursor= 0;
						mSelfPageNo = 0;
						doGetOlderStream();
					}
				}
				break;
			case 23:
				if (mFavoriteStatusArrayAdapter != null && mFavoriteStatusArrayAdapter.getCount() > 0) {
					favoriteStatusCTO = (FavoriteStatusCTO) mFavoriteStatusArrayAdapter.getItem(mFavoriteStatusArrayAdapter.getCount() - 1);
					if (favoriteStatusCTO != null) {
						beforeTime = favoriteStatusCTO.getCreatedAt();
						if (beforeTime > 0) {
							mBeforeTime = beforeTime;
							mAfterTime = 0;
							mBeforeCursor = 0;
							mAfterCursor= 0;
							mFavoritePageNo = 0;
							doGetOlderStream();
						}
					}
				}
				break;
			case 61:
				if (mUserAlbumArrayAdapter != null && mUserAlbumArrayAdapter.getCount() > 0) {
					UserAlbumCTO albumCTO = (UserAlbumCTO) mUserAlbumArrayAdapter.getItem(mUserAlbumArrayAdapter.getCount() - 1);
					// An album row without an AlbumTO has no id to page from, so no request is
					// made.
					if (albumCTO.getAlbumTO() != null) {
						int beforAlbumId = albumCTO.getAlbumTO().getAid();
						if (beforAlbumId > 0) {
							mBeforeAlbumId = beforAlbumId;
							mAfterTime = 0;
							mBeforeCursor = 0;
							mAfterCursor= 0;
							mAlbumPageNo = 0;
							doGetOlderStream();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * on retrieve begin.
	 */
	private void onRetrieveBegin() {
		// Runs from each task's onPreExecute on the UI thread.
		mIsLoading = true;
		showProgress();
	}

	/**
	 * on stop loading data.
	 */
	private void onStopLoading() {
		// Undoes onRetrieveBegin, restores the footer background after the green pressed state,
		// and recomputes the footer; hideProgress ignores a missing indicator, so repeated calls
		// only redo the footer.
		mIsLoading = false;
		hideProgress();
		mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
		updateProgress();
	}

	/**
	 * get latest stream.
	 */
	private void doGetLatestStream() {
		// Starts the current source's newest-page task unless its previous one is still RUNNING,
		// in which case the request is only logged and dropped. The execute argument is the
		// matching cursor, though doInBackground reads the fields directly.
		switch (mDataSourceTypeId) {
		case 2:
			if (mGetLatestSelfStreamTask != null
					&& mGetLatestSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestSelfStreamTask = new GetLatestSelfStreamTask()
				.execute(mAfterTime);
			}
			break;
		case 23:
			if (mGetLatestFavoriteStreamTask != null
					&& mGetLatestFavoriteStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestFavoriteStreamTask = new GetLatestFavoriteStreamTask()
				.execute(mAfterTime);
			}
			break;
		case 61:
			if (mGetLatestUserAlbumTask != null
					&& mGetLatestUserAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestUserAlbumTask = new GetLatestUserAlbumTask()
				.execute(mAfterAlbumId);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Same guard for older pages; mRequestTypeId becomes 2 before the task starts, so isLastStream
	 * and tryAgain treat the reply as an older page.
	 */
	private void doGetOlderStream() {
		DebugUtils.logInfo(TAG, "Attempting retrieve older stream.");
		switch (mDataSourceTypeId) {
		case 2:
			if (mGetOlderSelfStreamTask != null
					&& mGetOlderSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderSelfStreamTask = new GetOlderSelfStreamTask()
						.execute(mBeforeTime);
			}
			break;
		case 23:
			if (mGetOlderFavoriteStreamTask != null
					&& mGetOlderFavoriteStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderFavoriteStreamTask = new GetOlderFavoriteStreamTask()
						.execute(mBeforeTime);
			}
			break;
		case 61:
			if (mGetOlderUserAlbumTask != null
					&& mGetOlderUserAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving latest public stream.");
			} else {
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderUserAlbumTask = new GetOlderUserAlbumTask()
						.execute(mBeforeAlbumId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Retrieves the latest self stream in the background.
	 */
	private class GetLatestSelfStreamTask extends
			AsyncTask<Long, Void, ArrayList<StreamCTO>> {

		/**
		 * Shows the progress indicator before the fetch starts.
		 */
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... pro) {

		}

		/**
		 * Runs off the UI thread and reads the activity's fields, not params. On TOAException it
		 * stores the exception for onPostExecute and returns null, which is how a failure is told
		 * apart from an empty reply.
		 */
		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {
			ArrayList<StreamCTO> userStream = new ArrayList<StreamCTO>();
            try {
                userStream = UserStreamTOA.getLatestUserSelfStreamTimeList(mUid, mUserName, mUserTypeId, mSelfStreamTypeId, mSelfPageNo, mPageSize, mAfterTime);
                // A cancelled task skips onPostExecute, so whatever is returned here is discarded.
                if (isCancelled()) {
                    return userStream;
                }
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                userStream = null;
            }
			return userStream;
		}

		/**
		 * Marks the source as answered, resets the retry count on any non-null reply, and runs
		 * isLastStream before merging so it still sees the list as it was.
		 */
		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamList) {
			mIsSelfReceived = true;
			if (streamList != null) {
				mRetryNo = 0;
			}
			isLastStream(streamList, 2);
			if (streamList != null && !streamList.isEmpty()) {
				if (mSelfStreamArrayAdapter != null) {
					// Lists of 58 rows or more are merged with an extra 0.25 argument; smaller
					// ones use the two-argument refresh. Request type 1 matches a newest-page
					// merge.
					if (mSelfStreamArrayAdapter.getCount() >= 58) {
						mSelfStreamArrayAdapter.refresh(streamList, 1, 0.25f);
					} else {
						mSelfStreamArrayAdapter.refresh(streamList, 1);
					}
				}
				goTop();
				mGetLatestSelfStreamTask = null;
				onStopLoading();
			} else {
				// An empty reply merges nothing; a failure also clears the answered flag so the
				// empty-list message stays hidden, then goes to handleException.
				mGetLatestSelfStreamTask = null;
				if (mException != null) {
					mIsSelfReceived = false;
					handleException();
				}
			}
			// Runs after both success and failure, so the refresh time and the loading state are
			// updated every time.
			ActivityUtils.updateRefreshTime(2);
			onStopLoading();
			mGetLatestSelfStreamTask = null;
		}
	}
	
	/**
	 * Retrieves the latest favorite stream in the background.
	 */
	private class GetLatestFavoriteStreamTask extends
			AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> {

		/**
		 * Shows the progress indicator before the favorites fetch.
		 */
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... pro) {

		}

		/**
		 * Same pattern as the self stream task, fetching favorites through UserStatusTOA; a
		 * failure stores the exception and returns null.
		 */
		@Override
		public ArrayList<FavoriteStatusCTO> doInBackground(Long... params) {
			ArrayList<FavoriteStatusCTO> userStream = new ArrayList<FavoriteStatusCTO>();
            try {
                userStream = UserStatusTOA.getLatestUserFavoriteStatusTimeList(mUid, mFavoriteStreamTypeId, mRankTypeId, mFavoritePageNo, mPageSize, mAfterTime);
                if (isCancelled()) {
                    return userStream;
                }
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                userStream = null;
            }
			return userStream;
		}

		/**
		 * Same merge, failure and refresh-time handling as the self stream task, for the favorites
		 * adapter and source 23.
		 */
		@Override
		public void onPostExecute(ArrayList<FavoriteStatusCTO> streamList) {
			mIsFavoriteReceived = true;
			if (streamList != null) {
				mRetryNo = 0;
			}
			isLastStream(streamList, 23);
			if (streamList != null && !streamList.isEmpty()) {
				if (mFavoriteStatusArrayAdapter != null) {
					if (mFavoriteStatusArrayAdapter.getCount() >= 58) {
						mFavoriteStatusArrayAdapter.refresh(streamList, 1, 0.25f);
					} else {
						mFavoriteStatusArrayAdapter.refresh(streamList, 1);
					}
				}
				goTop();
				mGetLatestFavoriteStreamTask = null;
				onStopLoading();
			} else {
				mGetLatestFavoriteStreamTask = null;
				if (mException != null) {
					mIsFavoriteReceived = false;
					handleException();
				}
			}
			ActivityUtils.updateRefreshTime(23);
			onStopLoading();
			mGetLatestFavoriteStreamTask = null;
		}
	}
	
	/**
	 * Retrieves the latest user albums in the background.
	 */
	private class GetLatestUserAlbumTask extends
			AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> {

		/**
		 * Shows the progress indicator before the album fetch.
		 */
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... pro) {

		}

		/**
		 * Fetches albums newer than mAfterAlbumId through AlbumTOA; a failure stores the exception
		 * and returns null.
		 */
		@Override
		public ArrayList<UserAlbumCTO> doInBackground(Integer... params) {
			ArrayList<UserAlbumCTO> userStream = new ArrayList<UserAlbumCTO>();
            try {
                userStream = AlbumTOA.getLatestUserAlbumTimeList(mUid, mRankTypeId, mAlbumPageNo, mPageSize, mAfterAlbumId);
                if (isCancelled()) {
                    return userStream;
                }
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                userStream = null;
            }
			return userStream;
		}

		/**
		 * Like the stream tasks, but it always uses the two-argument merge, with no size threshold
		 * and no adapter null check.
		 */
		@Override
		public void onPostExecute(ArrayList<UserAlbumCTO> streamList) {
			mIsAlbumReceived = true;
			if (streamList != null) {
				mRetryNo = 0;
			}
			isLastStream(streamList, 61);
			if (streamList != null && !streamList.isEmpty()) {
				mUserAlbumArrayAdapter.refresh(streamList, 1);
				goTop();
				mGetLatestUserAlbumTask = null;
				onStopLoading();
			} else {
				mGetLatestUserAlbumTask = null;
				if (mException != null) {
					mIsAlbumReceived = false;
					handleException();
				}
			}
			ActivityUtils.updateRefreshTime(61);
			onStopLoading();
			mGetLatestUserAlbumTask = null;
		}
	}

	/**
	 * Retrieves the older self stream in the background.
	 */
	private class GetOlderSelfStreamTask extends
			AsyncTask<Long, Void, ArrayList<StreamCTO>> {

		/**
		 * Shows the progress indicator before the older-page fetch.
		 */
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... pro) {

		}

		/**
		 * Fetches rows before mBeforeTime; unlike the newest-page task it has no isCancelled
		 * check, and a failure likewise returns null with the exception stored.
		 */
		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {
			ArrayList<StreamCTO> list = new ArrayList<StreamCTO>();
            try {
                list = UserStreamTOA.getOlderUserSelfStreamTimeList(mUid, mUserName, mUserTypeId, mSelfStreamTypeId, mSelfPageNo, mPageSize,
                        mBeforeTime);
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                list = null;
            }
			return list;
		}

		/**
		 * Merges with request type 2 and does not jump to the top, so the user stays near the rows
		 * being read; no refresh time is recorded for older pages.
		 */
		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamList) {
			mIsSelfReceived = true;
			if (streamList != null) {
				mRetryNo = 0;
			}
			isLastStream(streamList, 2);
			if (streamList != null && !streamList.isEmpty()) {
				if (mSelfStreamArrayAdapter != null) {
					// At 58 rows or more the merge gets 0.25 and cleanupScroll then repositions
					// the list relative to the new row count.
					if (mSelfStreamArrayAdapter.getCount() >= 58) {
						mSelfStreamArrayAdapter.refresh(streamList, 2, 0.25f);
						cleanupScroll();
					} else {
						mSelfStreamArrayAdapter.refresh(streamList, 2);
					}
				}
				mGetOlderSelfStreamTask = null;
				onStopLoading();
			} else {
				mGetOlderSelfStreamTask = null;
				if (mException != null) {
					mIsSelfReceived = false;
					handleException();
				}
			}
			onStopLoading();
			mGetOlderSelfStreamTask = null;
		}
	}
	
	/**
	 * Retrieves the older favorite stream in the background.
	 */
	private class GetOlderFavoriteStreamTask extends
			AsyncTask<Long, Void, ArrayList<FavoriteStatusCTO>> {

		/**
		 * Shows the progress indicator before the older favorites fetch.
		 */
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... pro) {

		}

		/**
		 * Older-page fetch for favorites before mBeforeTime; failures are stored and return null.
		 */
		@Override
		public ArrayList<FavoriteStatusCTO> doInBackground(Long... params) {
			ArrayList<FavoriteStatusCTO> list = new ArrayList<FavoriteStatusCTO>();
            try {
                list = UserStatusTOA.getOlderUserFavoriteStatusTimeList(mUid, mFavoriteStreamTypeId, mRankTypeId, mFavoritePageNo, mPageSize,
                        mBeforeTime);
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                list = null;
            }
			return list;
		}

		/**
		 * Same flow as the older self stream task, for the favorites adapter and source 23.
		 */
		@Override
		public void onPostExecute(ArrayList<FavoriteStatusCTO> streamList) {
			mIsFavoriteReceived = true;
			if (streamList != null) {
				mRetryNo = 0;
			}
			isLastStream(streamList, 23);
			if (streamList != null && !streamList.isEmpty()) {
				if (mFavoriteStatusArrayAdapter != null) {
					if (mFavoriteStatusArrayAdapter.getCount() >= 58) {
						mFavoriteStatusArrayAdapter.refresh(streamList, 2, 0.25f);
						cleanupScroll();
					} else {
						mFavoriteStatusArrayAdapter.refresh(streamList, 2);
					}
				}
				mGetOlderFavoriteStreamTask = null;
				onStopLoading();
			} else {
				mGetOlderFavoriteStreamTask = null;
				if (mException != null) {
					mIsFavoriteReceived = false;
					handleException();
				}
			}
			onStopLoading();
			mGetOlderFavoriteStreamTask = null;
		}
	}
	
	/**
	 * Retrieves the older user albums in the background.
	 */
	private class GetOlderUserAlbumTask extends
			AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> {

		/**
		 * Shows the progress indicator before the older album fetch.
		 */
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... pro) {

		}

		/**
		 * Fetches albums before mBeforeAlbumId; failures are stored and return null.
		 */
		@Override
		public ArrayList<UserAlbumCTO> doInBackground(Integer... params) {
			ArrayList<UserAlbumCTO> list = new ArrayList<UserAlbumCTO>();
            try {
                list = AlbumTOA.getOlderUserAlbumTimeList(mUid, mRankTypeId, mAlbumPageNo, mPageSize, mBeforeAlbumId);
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                list = null;
            }
			return list;
		}

		/**
		 * Merges older albums with request type 2 and no size threshold; empty or failed replies
		 * follow the same path as the other tasks.
		 */
		@Override
		public void onPostExecute(ArrayList<UserAlbumCTO> streamList) {
			mIsAlbumReceived = true;
			if (streamList != null) {
				mRetryNo = 0;
			}
			isLastStream(streamList, 61);
			if (streamList != null && !streamList.isEmpty()) {
				mUserAlbumArrayAdapter.refresh(streamList, 2);
				mGetOlderUserAlbumTask = null;
				onStopLoading();
			} else {
				mGetOlderUserAlbumTask = null;
				if (mException != null) {
					mIsAlbumReceived = false;
					handleException();
				}
			}
			onStopLoading();
			mGetOlderUserAlbumTask = null;
		}
	}

}

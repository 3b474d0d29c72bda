/*
 * Shows the signed-in user's home screen with three switchable feeds: follow (1), public (3) and
 * nearby (41). Each feed has its own adapter, filter fields, end-of-stream and received flags, and
 * its own pair of background tasks for newer and older items. onCreate sends a signed-out user to
 * login; otherwise it builds views, adapters and listeners and then calls restartLoad. Segment
 * taps, filter results, the list's need-latest callback and the load-more footer update the
 * current feed's fields and then call restartLoad, refreshLatest or loadMore. Those methods set
 * the shared time and cursor bounds and start the task for mDataSourceTypeId, whose onPostExecute
 * merges results into its own adapter and ends in onStopLoading, which redraws the footer.
 */
package com.draveno.activity.stream;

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
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.album.PhotoViewerActivity;
import com.draveno.activity.map.MapStreamShowActivity;
import com.draveno.activity.status.UserStatusCategoryActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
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
 * Implements the data-source control listener, the adapters' avatar and photo tap listeners and
 * the list's need-latest listener, so all of those callbacks act on this instance's shared fields.
 */
public class UserHomeStreamActivity extends Activity implements SegmentedControlView.OnButtonSelectedListener, StreamArrayAdatper.onTapAvatarListener,
        StreamArrayAdatper.onTapPhotoListener, StreamListView.OnNeedLatestListener {

    private static final String INTENT_ACTION = "com.foobar.action.stream.UserHomeStreamActivity";

    /**
     * Request code for the stream filter screen, used by both the follow and public feeds;
     * onActivityResult reads only StreamTypeId and Is_Cancel for it.
     */
    public static final int REQUEST_CODE_STREAM_FILTER = 1;
    /**
     * Request code for the place filter screen, used by the nearby feed; its result also carries
     * RadiusTypeId.
     */
    public static final int REQUEST_CODE_PLACE_STREAM_FILTER = 2;

    // View
    private RelativeLayout mRootLayout;
    private StreamListView mStreamListView;
    /**
     * Top control for choosing the feed. OnButtonSelected maps button index plus one to the feed:
     * 1 to feed 1, 2 to feed 3, 3 to feed 41, and 4 to the self stream screen.
     */
    private SegmentedControlView mDatasourceSegmentedControlView;
    /**
     * Five-button row whose labels and meaning depend on the feed: stream types for follow and
     * public, radius ids for nearby. updateCategorySegmentedControl swaps the labels and the
     * highlight.
     */
    private SegmentedControlView mCategorySegmentedControlView;
    private Button mMapViewButton;
    private Button mFilterButton;
    private ImageButton mPostStatusImageButton;

    // Data
    private StreamArrayAdatper mFollowStreamArrayAdatper;
    /**
     * Each feed keeps its own adapter, so switching feeds keeps each list's items. Only one
     * adapter is attached to the list at a time, chosen in updateDataSource.
     */
    private StreamArrayAdatper mPublicStreamArrayAdatper;
    private StreamArrayAdatper mNearbyStreamArrayAdatper;

    /**
     * One task field per feed and direction. doGetLatestStream and doGetOlderStream skip starting
     * a new task while the stored one is RUNNING, and onPostExecute sets the field back to null.
     */
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestFollowStreamTask;
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderFollowStreamTask;

    /**
     * Labels for the follow and public category row. Index 0 to 4 corresponds to stream type ids
     * 0, 1, 2, 3 and 11 in the category listener and in updateCategorySegmentedControl.
     */
    private String[] mStreamCategoryButtonText = { StringUtils.getLocalizedString(R.string.Stream_Type_All),
            StringUtils.getLocalizedString(R.string.Stream_Type_Status_User_Status),
            StringUtils.getLocalizedString(R.string.Stream_Type_Status_Photo_Status),
            StringUtils.getLocalizedString(R.string.Stream_Type_Status_News),
            StringUtils.getLocalizedString(R.string.Segment_Control_Stream_Type_Status_Restaurant) };

    /**
     * Labels for the nearby category row. Index 0 to 4 corresponds to radius ids 1, 3, 4, 6 and 7
     * in the same two places.
     */
    private String[] mRadiusCategoryButtonText = { StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Exact_0m),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Block_200m),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Neighbor_1km),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_City_10km),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Metro_50km) };

    // ListView footer
    private View mLoadMoreTextView;

    // ListView header
    private View mRefreshLatestHeaderView;
    /**
     * Tracks whether the footer is attached, so addFooter attaches it at most once and
     * updateDataSource knows when to detach it first.
     */
    private boolean mIsListViewFooterAdded = false;
    /**
     * Same guard for the header: addHeader attaches only while this is false, and removeHeaderView
     * detaches only while it is true.
     */
    private boolean mIsListViewHeaderAdded = false;

    /**
     * Null whenever no indicator is on screen. showProgress creates and adds it, and hideProgress
     * removes it and sets it back to null.
     */
    private ProgressIndicatorView mProgressIndicatorView;

    private static final String TAG = "com.foobar.activity.UserHomeStreamActivity";

    /**
     * Set to true in the saved state when any of the six tasks is running at save time.
     */
    private static final String SIS_RUNNING_KEY = "running";

    /**
     * Filled from LoginAuth in prepareData. The More button opens the self stream only when this
     * is positive.
     */
    private int mUid;
    private String mLanguageCode;
    /**
     * Place sent with nearby queries. onResume replaces it from preferences when a new puid
     * appears, and the nearby tasks load it from preferences if it is still null.
     */
    private PlaceTO mPlaceTO = null;

    /**
     * End-of-stream flags, one per feed. isLastStream sets them and restartLoad clears them; while
     * a flag is true, updateProgress hides the load-more footer for that feed.
     */
    private boolean mIsFollowLastStream;
    private boolean mIsPublicLastStream;
    private boolean mIsNearbyLastStream;

    /**
     * Set once a task for the feed finishes. updateProgress shows the "no stream" footer only
     * after this is true, so an empty list that is still waiting for its first answer shows no
     * message.
     */
    private boolean mIsFollowStreamReceived;
    private boolean mIsPublicStreamReceived;
    private boolean mIsNearbyStreamReceived;

    private boolean mShouldRetrieveStream = true;
    /**
     * Time bounds shared by all three feeds. mAfterTime holds the newest item's createdAt and is
     * used for latest fetches; mBeforeTime holds the oldest and is used for older fetches. Zero
     * sends no bound, and each request setup resets whichever bound it does not use.
     */
    private long mBeforeTime = 0;
    private long mAfterTime = 0;

    /**
     * Item sid bounds, set only for the nearby feed, which sends them with its time bounds.
     * Everywhere else they are reset to 0.
     */
    private long mBeforeCursor = 0;
    private long mAfterCursor = 0;

    // Follow Stream
    private int mFollowPageNo;
    /**
     * Page size of 20 sent with every request. It also sets the isLastStream threshold and the
     * cleanupScroll offset.
     */
    private int mPageSize = 20;
    /**
     * Follow stream type: 0, 1, 2, 3 or 11 from the category buttons, or any non-negative byte
     * from the stream filter result.
     */
    private byte mFollowStreamTypeId = 0;
    private byte mFollowRankTypeId;

    // Public Stream
    private int mPublicPageNo;
    /**
     * Public stream type, set the same way as the follow type.
     */
    private byte mPublicStreamTypeId = 0;
    private byte mPublicRankTypeId;
    private byte mPublicUserTypeId;

    // Nearby Stream
    private int mNearbyPageNo;
    /**
     * Nearby stream type, settable only from the place filter result, since the nearby category
     * row changes mRadiusTypeId instead.
     */
    private byte mNearbyStreamTypeId = 0;
    private byte mNearbyRankTypeId;
    /**
     * Starts at 1, which updateCategorySegmentedControl highlights as the first nearby button.
     */
    private byte mRadiusTypeId = 1;

    // Data source: 1 follow, 3 public, 41 nearby
    private int mDataSourceTypeId = PreferenceFAO.getInt("Home_Stream_Default_Datasource_Type_ID", 1);
    // Request type: 1 latest, 2 older
    private int mRequestTypeId = 1;

    /**
     * True from the start of a task until onStopLoading runs.
     */
    private boolean mIsLoading = false;

    /**
     * Written by doInBackground on the worker thread when a request throws, then read in
     * onPostExecute on the UI thread. handleException sets it back to null once it has handled it.
     */
    private TOAException mException = null;
    /**
     * Reset to 0 after any non-null result and incremented by handleException on error code 4.
     */
    private int mRetryNo = 0;
    /**
     * While paused, handleException does not show the retry dialog for code 4.
     */
    private boolean mIsPaused = false;

    /**
     * Records which task failed last: 11 and 12 are follow latest and older, 15 and 16 public, 41
     * and 42 nearby.
     */
    private int mDataRequestTypeId;

    // Call Back functions
    private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Green background marks the footer as busy. onStopLoading restores the white rounded
            // shape when the request ends.
            mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
            loadMore();
        }
    };

    /**
     * Starts this screen with an explicit intent and no extras.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, UserHomeStreamActivity.class);
        context.startActivity(intent);
    }

    private void parseIntent(Intent intent) {
        intent.getExtras();
    }

    /**
     * Applies filter screen results. Nothing changes unless the result is RESULT_OK, extras are
     * present and Is_Cancel is false, and restartLoad runs only when a value actually differs, so
     * confirming the same choice does not reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_CODE_STREAM_FILTER: {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // Bundle.getByte returns 0 for a missing key, so a result without StreamTypeId
                    // selects type 0, the first category button.
                    byte streamTypeId = bundle.getByte("StreamTypeId");
                    boolean isCancel = bundle.getBoolean("Is_Cancel");
                    if (!isCancel) {
                        // The stream filter result applies to whichever of follow or public is
                        // current. On nearby it does nothing, because that feed uses the place
                        // filter request code.
                        switch (mDataSourceTypeId) {
                        case 1: {
                            // Negative types are ignored, and so is the type already in use.
                            if (streamTypeId >= 0 && streamTypeId != mFollowStreamTypeId) {
                                // do post filter
                                mFollowStreamTypeId = streamTypeId;
                                restartLoad();
                            }
                            break;
                        }
                        case 3: {
                            if (streamTypeId >= 0 && streamTypeId != mPublicStreamTypeId) {
                                // do post filter
                                mPublicStreamTypeId = streamTypeId;
                                restartLoad();
                            }
                            break;
                        }
                        }
                    }
                }
            }
            break;
        }
        case REQUEST_CODE_PLACE_STREAM_FILTER: {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    boolean isChanged = false;
                    byte streamTypeId = bundle.getByte("StreamTypeId");
                    // A missing RadiusTypeId reads as 0, and the check below needs a value above
                    // 0, so the radius stays as it was. The stream type, by contrast, accepts 0.
                    byte radiusTypeId = bundle.getByte("RadiusTypeId");
                    boolean isCancel = bundle.getBoolean("Is_Cancel");
                    if (!isCancel) {
                        // do post filter
                        if (streamTypeId >= 0 && streamTypeId != mNearbyStreamTypeId) {
                            isChanged = true;
                            mNearbyStreamTypeId = streamTypeId;
                        }
                        if (radiusTypeId > 0 && radiusTypeId != mRadiusTypeId) {
                            isChanged = true;
                            mRadiusTypeId = radiusTypeId;
                        }
                        // A change to the type, the radius or both triggers a single restartLoad.
                        if (isChanged) {
                            restartLoad();
                        }
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Called by the list view when it wants newer items; refreshLatest decides whether to restart,
     * fetch newer items or do nothing.
     */
    @Override
    public void onNeedLatest() {
        refreshLatest();
    }

    /**
     * Opens the profile of the tapped item's user, but only when both the item and its user are
     * present.
     */
    @Override
    public void onTapAvatar(int position, StreamCTO streamCTO) {
        if (streamCTO != null && streamCTO.getUserTO() != null) {
            UserTO userTO = streamCTO.getUserTO();
            UserShowActivity.show(this, userTO.getUid(), null);
        }
    }

    /**
     * Opens the photo viewer with the photo URL and the whole photo item.
     */
    @Override
    public void onTapPhoto(int position, PhotoStatusCTO photoStatusCTO) {
        if (photoStatusCTO != null) {
            // click photo.
            PhotoViewerActivity.show(this, photoStatusCTO.getPhotoURL(), photoStatusCTO);
        }
    }

    /**
     * Index plus one selects the feed, and reselecting the current feed does nothing. The order
     * matters: updateDataSource swaps the adapter and footer, updateProgress redraws the footer
     * for the new feed, the category row relabels, then refreshLatest loads or restarts.
     */
    @Override
    public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex) {
        switch (selectedIndex + 1) {
        case 1: {
            if (mDataSourceTypeId != 1) {
                mDataSourceTypeId = 1;
                updateDataSource();
                updateProgress();
                updateCategorySegmentedControl();
                refreshLatest();
            }
            break;
        }
        case 2: {
            if (mDataSourceTypeId != 3) {
                mDataSourceTypeId = 3;
                updateDataSource();
                updateProgress();
                updateCategorySegmentedControl();
                refreshLatest();
            }
            break;
        }
        case 3: {
            if (mDataSourceTypeId != 41) {
                mDataSourceTypeId = 41;
                updateDataSource();
                updateProgress();
                updateCategorySegmentedControl();
                refreshLatest();
            }
            break;
        }
        case 4: {
            if (mUid > 0) {
                UserHomeSelfStreamActivity.show(this, mUid, null);
                // Clears the highlight, since More opens another screen instead of switching feed.
                // onResume calls setSelectedSegmentButton, which highlights the current feed again
                // on return.
                mDatasourceSegmentedControlView.setSelectedButton(-1);
            }
            break;
        }
        default:
            // Any other index highlights index 1, the public button, whatever feed is current.
            mDatasourceSegmentedControlView.setSelectedButton(1);
            break;
        }
    }

    /**
     * The login check runs before any layout work; finish and return stop the rest of setup. After
     * that, views must be found before adapters are made, populateView needs both to attach an
     * adapter, prepareAction wires listeners onto the adapters, and restartLoad starts the first
     * fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LoginAuth.isLogin()) {
            // show log in activity
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }
        Intent intent = getIntent();
        parseIntent(intent);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_stream_user_home);
        prepareView();
        prepareData();
        populateView();
        prepareAction();
        restartLoad();
    }

    /**
     * Looks up the layout's views and creates the load-more footer and refresh header. Neither is
     * attached to the list yet; addFooter attaches the footer later.
     */
    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.List_Stream_User_Home_Stream_Root_RelativeLayout);
        mStreamListView = (StreamListView) findViewById(R.id.List_Stream_User_Home_Stream_ListView);
        mDatasourceSegmentedControlView = (SegmentedControlView) findViewById(R.id.List_Stream_User_Home_Stream_SegmentedControlView);
        mCategorySegmentedControlView = (SegmentedControlView) findViewById(R.id.List_Stream_User_Home_Stream_Category_SegmentedControlView);

        mMapViewButton = (Button) findViewById(R.id.List_Stream_User_Home_Stream_MapView_Button);
        mFilterButton = (Button) findViewById(R.id.List_Stream_User_Home_Stream_Filter_Button);
        mPostStatusImageButton = (ImageButton) findViewById(R.id.List_Stream_User_Home_Post_Status_Button);

        // list view footer and header
        mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
        mRefreshLatestHeaderView = WidgetUtils.getRefreshLatestHeader(this);
    }

    /**
     * The three adapters use the same three item layouts; keeping them separate lets each feed
     * hold its own list.
     */
    private void prepareData() {
        mUid = LoginAuth.getLoginUid();
        mFollowStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status,
                R.layout.adapter_stream_checkin_activity);

        mPublicStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status,
                R.layout.adapter_stream_checkin_activity);

        mNearbyStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status,
                R.layout.adapter_stream_checkin_activity);
    }

    /**
     * The data-source row has 4 buttons in a total width of 4 × 60 = 240 and a height of 42. The
     * category row has 5 buttons in 5 × 59 = 295 by 40. updateDataSource runs last so the current
     * feed's adapter and footer are attached.
     */
    private void populateView() {
        // Populate segmented control view
        String[] buttonText = {
                StringUtils.getLocalizedString(R.string.UserHomeStream_Follow_Stream_SegmentControlView_Text),
                StringUtils.getLocalizedString(R.string.UserHomeStream_Public_Stream_SegmentControlView_Text),
                StringUtils.getLocalizedString(R.string.UserHomeStream_Nearby_Stream_SegmentControlView_Text),
                StringUtils.getLocalizedString(R.string.UserHomeStream_More_Stream_SegmentControlView_Text) };

        final int numberOfButtons = 4; // Following, Public, Nearby, More
        final int totalWidth = numberOfButtons * 60;
        final int totalHeight = 42;
        mDatasourceSegmentedControlView.addViews(this, numberOfButtons, totalWidth, totalHeight, buttonText);
        mDatasourceSegmentedControlView.setOnButtonSelectedListener(this);

        setSelectedSegmentButton();

        final int categoryNumberOfButtons = 5;
        final int categoryTotalWidth = categoryNumberOfButtons * 59;
        final int categoryTotalHeight = 40;
        mCategorySegmentedControlView.addViews(this, categoryNumberOfButtons, categoryTotalWidth, categoryTotalHeight,
                mStreamCategoryButtonText);

        updateCategorySegmentedControl();

        updateDataSource();
    }

    /**
     * Hooks tap callbacks on all three adapters, not just the current one, because any of them can
     * be attached later.
     */
    private void prepareAction() {
        // Add listener for Adapter
        mFollowStreamArrayAdatper.setOnTapAvatarListener(this);
        mFollowStreamArrayAdatper.setOnTapPhotoListener(this);

        mPublicStreamArrayAdatper.setOnTapAvatarListener(this);
        mPublicStreamArrayAdatper.setOnTapPhotoListener(this);

        mNearbyStreamArrayAdatper.setOnTapAvatarListener(this);
        mNearbyStreamArrayAdatper.setOnTapPhotoListener(this);

        mStreamListView.setOnNeedLatestListener(this);

        // Add Listener for Category buttons
        mCategorySegmentedControlView.setOnButtonSelectedListener(new SegmentedControlView.OnButtonSelectedListener() {

            @Override
            public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex) {
                switch (selectedIndex + 1) {
                case 1: {
                    switch (mDataSourceTypeId) {
                    case 1: {
                        if (mFollowStreamTypeId != 0) {
                            mFollowStreamTypeId = 0;
                            restartLoad();
                        }
                        break;
                    }
                    case 3: {
                        if (mPublicStreamTypeId != 0) {
                            mPublicStreamTypeId = 0;
                            restartLoad();
                        }
                        break;
                    }
                    case 41: {
                        if (mRadiusTypeId != 1) {
                            mRadiusTypeId = 1;
                            restartLoad();
                        }
                        break;
                    }
                    }
                    break;
                }
                case 2: {
                    switch (mDataSourceTypeId) {
                    case 1: {
                        if (mFollowStreamTypeId != 1) {
                            mFollowStreamTypeId = 1;
                            restartLoad();
                        }
                        break;
                    }
                    case 3: {
                        if (mPublicStreamTypeId != 1) {
                            mPublicStreamTypeId = 1;
                            restartLoad();
                        }
                        break;
                    }
                    case 41: {
                        if (mRadiusTypeId != 3) {
                            mRadiusTypeId = 3;
                            restartLoad();
                        }
                        break;
                    }
                    }
                    break;
                }
                case 3: {
                    switch (mDataSourceTypeId) {
                    case 1: {
                        if (mFollowStreamTypeId != 2) {
                            mFollowStreamTypeId = 2;
                            restartLoad();
                        }
                        break;
                    }
                    case 3: {
                        if (mPublicStreamTypeId != 2) {
                            mPublicStreamTypeId = 2;
                            restartLoad();
                        }
                        break;
                    }
                    case 41: {
                        if (mRadiusTypeId != 4) {
                            mRadiusTypeId = 4;
                            restartLoad();
                        }
                        break;
                    }
                    }
                    break;
                }
                case 4: {
                    switch (mDataSourceTypeId) {
                    case 1: {
                        if (mFollowStreamTypeId != 3) {
                            mFollowStreamTypeId = 3;
                            restartLoad();
                        }
                        break;
                    }
                    case 3: {
                        if (mPublicStreamTypeId != 3) {
                            mPublicStreamTypeId = 3;
                            restartLoad();
                        }
                        break;
                    }
                    case 41: {
                        if (mRadiusTypeId != 6) {
                            mRadiusTypeId = 6;
                            restartLoad();
                        }
                        break;
                    }
                    }
                    break;
                }
                case 5: {
                    switch (mDataSourceTypeId) {
                    case 1: {
                        if (mFollowStreamTypeId != 11) {
                            mFollowStreamTypeId = 11;
                            restartLoad();
                        }
                        break;
                    }
                    case 3: {
                        if (mPublicStreamTypeId != 11) {
                            mPublicStreamTypeId = 11;
                            restartLoad();
                        }
                        break;
                    }
                    case 41: {
                        if (mRadiusTypeId != 7) {
                            mRadiusTypeId = 7;
                            restartLoad();
                        }
                        break;
                    }
                    }
                    break;
                }
                default:
                    break;
                }
            }
        });

        // Reads the tapped row from the current feed's adapter by position. The count check keeps
        // an empty feed from doing a lookup.
        mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (mDataSourceTypeId) {
                case 1: {
                    if (mFollowStreamArrayAdatper != null && mFollowStreamArrayAdatper.getCount() > 0) {
                        StreamCTO streamCTO = mFollowStreamArrayAdatper.getItem(position);
                        if (streamCTO != null) {
                            showStream(streamCTO);
                        }
                    }
                    break;
                }
                case 3: {
                    if (mPublicStreamArrayAdatper != null && mPublicStreamArrayAdatper.getCount() > 0) {
                        StreamCTO streamCTO = mPublicStreamArrayAdatper.getItem(position);
                        if (streamCTO != null) {
                            showStream(streamCTO);
                        }
                    }
                    break;
                }
                case 41: {
                    if (mNearbyStreamArrayAdatper != null && mNearbyStreamArrayAdatper.getCount() > 0) {
                        StreamCTO streamCTO = mNearbyStreamArrayAdatper.getItem(position);
                        if (streamCTO != null) {
                            showStream(streamCTO);
                        }
                    }
                    break;
                }
                }
            }
        });

        // Footer tap starts loadMore. updateProgress removes this listener while the feed is empty
        // and puts it back when there are items.
        mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

        // Sends at most the last 20 items of the current feed to the map screen. It does nothing
        // when the feed has no items.
        mMapViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<StreamCTO> streamList = null;
                ArrayList<StreamCTO> showStreamList = new ArrayList<StreamCTO>();
                switch (mDataSourceTypeId) {
                case 1:
                    streamList = mFollowStreamArrayAdatper.getStreamList();
                    if (streamList != null && !streamList.isEmpty()) {
                        int count = streamList.size();
                        int max = 20;
                        int min = Math.min(max, count);
                        for (int i = 0; i < min; i++) {
                            // count - min + i walks the tail of the list. With 35 items, i from 0
                            // to 19 reads indexes 15 to 34; with 5 items it reads 0 to 4.
                            showStreamList.add(streamList.get(count - min + i));
                        }
                        MapStreamShowActivity.show(v.getContext(), showStreamList, null);
                    }
                    break;
                case 3:
                    streamList = mPublicStreamArrayAdatper.getStreamList();
                    if (streamList != null && !streamList.isEmpty()) {
                        int count = streamList.size();
                        int max = 20;
                        int min = Math.min(max, count);
                        for (int i = 0; i < min; i++) {
                            showStreamList.add(streamList.get(count - min + i));
                        }
                        MapStreamShowActivity.show(v.getContext(), showStreamList, null);
                    }
                    break;
                case 41:
                    streamList = mNearbyStreamArrayAdatper.getStreamList();
                    if (streamList != null && !streamList.isEmpty()) {
                        int count = streamList.size();
                        int max = 20;
                        int min = Math.min(max, count);
                        for (int i = 0; i < min; i++) {
                            showStreamList.add(streamList.get(count - min + i));
                        }
                        MapStreamShowActivity.show(v.getContext(), showStreamList, null);
                    }
                    break;
                }

            }
        });

        // Follow and public share the stream filter screen and request code, while nearby opens
        // the place filter, whose result also carries a radius.
        mFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (mDataSourceTypeId) {
                case 1: {
                    StreamFilterActivity.showForResult(UserHomeStreamActivity.this, REQUEST_CODE_STREAM_FILTER);
                    break;
                }
                case 3: {
                    StreamFilterActivity.showForResult(UserHomeStreamActivity.this, REQUEST_CODE_STREAM_FILTER);
                    break;
                }
                case 41: {
                    PlaceStreamFilterActivity.showForResult(UserHomeStreamActivity.this, REQUEST_CODE_PLACE_STREAM_FILTER);
                    break;
                }
                }
            }
        });

        // Opens the status category screen for posting.
        mPostStatusImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                postStatus();
            }
        });
    }

    /**
     * Several true puts under the same key leave one true value, so the flag means that at least
     * one task was running.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGetLatestFollowStreamTask != null && mGetLatestFollowStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetOlderFollowStreamTask != null && mGetOlderFollowStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetLatestPublicStreamTask != null && mGetLatestPublicStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetOlderPublicStreamTask != null && mGetOlderPublicStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetLatestNearbyStreamTask != null && mGetLatestNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetOlderNearbyStreamTask != null && mGetOlderNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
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
        // handleException checks this flag before showing a dialog.
        mIsPaused = true;
    }

    /**
     * Highlights the current feed again, since More clears the highlight, and picks up a newer
     * place from preferences. It does not reload; the new place is used on the next nearby
     * request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        setSelectedSegmentButton();
        PlaceTO placeTO = PlaceTO.getPlaceFromPreference();
        if (placeTO != null) {
            if (mPlaceTO == null) {
                mPlaceTO = placeTO;
            } else {
                // Assumes the held place has a non-null puid. The comparison ignores case.
                if (!mPlaceTO.getPuid().equalsIgnoreCase(placeTO.getPuid())) {
                    mPlaceTO = placeTO;
                }
            }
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

    /**
     * Cancels every running task with interruption. doInBackground then returns null, and
     * AsyncTask calls onCancelled instead of onPostExecute, so results are not applied to a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (mGetLatestFollowStreamTask != null && mGetLatestFollowStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestFollowStreamTask.cancel(true);
        }
        if (mGetOlderFollowStreamTask != null && mGetOlderFollowStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderFollowStreamTask.cancel(true);
        }
        if (mGetLatestPublicStreamTask != null && mGetLatestPublicStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestPublicStreamTask.cancel(true);
        }
        if (mGetOlderPublicStreamTask != null && mGetOlderPublicStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderPublicStreamTask.cancel(true);
        }
        if (mGetLatestNearbyStreamTask != null && mGetLatestNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestNearbyStreamTask.cancel(true);
        }
        if (mGetOlderNearbyStreamTask != null && mGetOlderNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderNearbyStreamTask.cancel(true);
        }
        super.onDestroy();
    }

    private void showStream(StreamCTO streamCTO) {
        // ActivityUtils chooses the screen that opens for the item.
        ActivityUtils.showStream(this, streamCTO);
    }

    private void postStatus() {
        UserStatusCategoryActivity.show(this);
    }

    /**
     * For each feed, the footer is detached and re-attached before setAdapter, so the list always
     * carries the footer, hidden, with the new adapter. refresh then redraws the newly attached
     * adapter.
     */
    private void updateDataSource() {
        switch (mDataSourceTypeId) {
        case 1: {
            if (mIsListViewFooterAdded) {
                removeFooter();
            }
            addFooter();
            mStreamListView.setAdapter(mFollowStreamArrayAdatper);
            refresh();
            break;
        }
        case 3: {
            if (mIsListViewFooterAdded) {
                removeFooter();
            }
            addFooter();
            mStreamListView.setAdapter(mPublicStreamArrayAdatper);
            refresh();
            break;
        }
        case 41: {
            if (mIsListViewFooterAdded) {
                removeFooter();
            }
            addFooter();
            mStreamListView.setAdapter(mNearbyStreamArrayAdatper);
            refresh();
            break;
        }
        }
    }

    /**
     * Highlights index 0, 1 or 2 for feeds 1, 3 or 41; any other feed id leaves the highlight as
     * it was.
     */
    private void setSelectedSegmentButton() {
        switch (mDataSourceTypeId) {
        case 1: {
            mDatasourceSegmentedControlView.setSelectedButton(0);
            break;
        }
        case 3: {
            mDatasourceSegmentedControlView.setSelectedButton(1);
            break;
        }
        case 41: {
            mDatasourceSegmentedControlView.setSelectedButton(2);
            break;
        }
        }
    }

    /**
     * Sets the labels first, then the highlight, so the highlighted index refers to the labels now
     * showing. A value outside the button list clears the highlight; for example, a radius of 5
     * from the place filter results in setSelectedButton(-1).
     */
    private void updateCategorySegmentedControl() {
        switch (mDataSourceTypeId) {
        case 1: {
            mCategorySegmentedControlView.updateText(mStreamCategoryButtonText);
            break;
        }
        case 3: {
            mCategorySegmentedControlView.updateText(mStreamCategoryButtonText);
            break;
        }
        case 41: {
            mCategorySegmentedControlView.updateText(mRadiusCategoryButtonText);
            break;
        }
        }

        switch (mDataSourceTypeId) {
        case 1: {
            switch (mFollowStreamTypeId) {
            case 0: {
                mCategorySegmentedControlView.setSelectedButton(0);
                break;
            }
            case 1: {
                mCategorySegmentedControlView.setSelectedButton(1);
                break;
            }
            case 2: {
                mCategorySegmentedControlView.setSelectedButton(2);
                break;
            }
            case 3: {
                mCategorySegmentedControlView.setSelectedButton(3);
                break;
            }
            case 11: {
                mCategorySegmentedControlView.setSelectedButton(4);
                break;
            }
            default:
                mCategorySegmentedControlView.setSelectedButton(-1);
                break;
            }
            break;
        }
        case 3: {
            switch (mPublicStreamTypeId) {
            case 0: {
                mCategorySegmentedControlView.setSelectedButton(0);
                break;
            }
            case 1: {
                mCategorySegmentedControlView.setSelectedButton(1);
                break;
            }
            case 2: {
                mCategorySegmentedControlView.setSelectedButton(2);
                break;
            }
            case 3: {
                mCategorySegmentedControlView.setSelectedButton(3);
                break;
            }
            case 11: {
                mCategorySegmentedControlView.setSelectedButton(4);
                break;
            }
            default:
                mCategorySegmentedControlView.setSelectedButton(-1);
                break;
            }
            break;
        }
        case 41: {
            switch (mRadiusTypeId) {
            case 1: {
                mCategorySegmentedControlView.setSelectedButton(0);
                break;
            }
            case 3: {
                mCategorySegmentedControlView.setSelectedButton(1);
                break;
            }
            case 4: {
                mCategorySegmentedControlView.setSelectedButton(2);
                break;
            }
            case 6: {
                mCategorySegmentedControlView.setSelectedButton(3);
                break;
            }
            case 7: {
                mCategorySegmentedControlView.setSelectedButton(4);
                break;
            }
            default:
                mCategorySegmentedControlView.setSelectedButton(-1);
                break;
            }
            break;
        }
        }
    }

    /**
     * Only valid while the indicator is shown, because hideProgress sets the field to null.
     */
    private void updateProgress(String progress) {
        mProgressIndicatorView.updateProgressText(progress);
    }

    /**
     * Creates the indicator once and centers it in the root layout. Calls while one is already
     * shown do nothing, so overlapping tasks share a single indicator.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, layoutParams);
        }
    }

    /**
     * Fades out and removes the indicator, then sets the field to null; when none is shown it does
     * nothing.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * Passes the list and mode to the current feed's adapter. The tasks call their own adapter
     * directly instead, so results land in the feed that asked for them even if the user has
     * switched feeds since.
     */
    private void refresh(ArrayList<StreamCTO> list, int refreshMode) {
        switch (mDataSourceTypeId) {
        case 1:
            if (mFollowStreamArrayAdatper != null) {
                mFollowStreamArrayAdatper.refresh(list, refreshMode);
            }
            break;
        case 3:
            if (mPublicStreamArrayAdatper != null) {
                mPublicStreamArrayAdatper.refresh(list, refreshMode);
            }
            break;
        case 41:
            if (mNearbyStreamArrayAdatper != null) {
                mNearbyStreamArrayAdatper.refresh(list, refreshMode);
            }
            break;
        }
    }

    /**
     * Asks the current feed's adapter to redraw its existing items, without a new list.
     */
    private void refresh() {
        switch (mDataSourceTypeId) {
        case 1:
            if (mFollowStreamArrayAdatper != null) {
                mFollowStreamArrayAdatper.refresh();
            }
            break;
        case 3:
            if (mPublicStreamArrayAdatper != null) {
                mPublicStreamArrayAdatper.refresh();
            }
            break;
        case 41:
            if (mNearbyStreamArrayAdatper != null) {
                mNearbyStreamArrayAdatper.refresh();
            }
            break;
        }
    }

    /**
     * Scrolls to row 0 after newer items are merged in at the top.
     */
    private void goTop() {
        if (mStreamListView != null) {
            mStreamListView.setSelection(0);
        }
    }

    /**
     * Moves the selection back one page plus one row from the end of the current feed after older
     * items are merged with trimming. With 60 items and a page size of 20 it selects 60 - 20 - 1 =
     * 39; with 15 items the result would be -6, so it uses 0.
     */
    private void cleanupScroll() {
        if (mStreamListView != null) {
            int position = (count() - mPageSize - 1) < 0 ? 0 : (count() - mPageSize - 1);
            mStreamListView.setSelection(position);
        }
    }

    /**
     * The footer starts hidden; updateProgress decides later whether to show it and with which
     * text.
     */
    private void addFooter() {
        if (!mIsListViewFooterAdded) {
            mLoadMoreTextView.setVisibility(View.GONE);
            mStreamListView.addFooterView(mLoadMoreTextView);
            mIsListViewFooterAdded = true;
        }
    }

    /**
     * Detaches without checking the flag, so callers check mIsListViewFooterAdded first, as
     * updateDataSource does.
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
     * Attaches the refresh header only once and leaves it hidden until showHeader is called.
     */
    private void addHeader() {
        if (!mIsListViewHeaderAdded) {
            mStreamListView.addHeaderView(mRefreshLatestHeaderView);
            mRefreshLatestHeaderView.setVisibility(View.GONE);
            mIsListViewHeaderAdded = true;
        }
    }

    private void removeHeaderView() {
        if (mIsListViewHeaderAdded) {
            mStreamListView.removeHeaderView(mRefreshLatestHeaderView);
            mIsListViewHeaderAdded = false;
        }
    }

    private void showHeader() {
        mRefreshLatestHeaderView.setVisibility(View.VISIBLE);
    }

    private void hideHeader() {
        mRefreshLatestHeaderView.setVisibility(View.GONE);
    }

    private void updateHeader(String text) {
        WidgetUtils.updateRefreshLatestHeaderView(mRefreshLatestHeaderView, text);
    }

    /**
     * The threshold is 20 × 0.66 = 13.2, so a page of 13 or fewer items, or a null result from a
     * failed request, marks the end of the feed, while 14 or more does not. For latest requests,
     * the end is marked only when the current feed's list is still empty, and the flag is never
     * cleared there. For older requests, each call either sets or clears the flag.
     */
    public void isLastStream(ArrayList<?> list, int dataSourceTypeId) {
        switch (mRequestTypeId) {
        case 1: {
            // The tasks call this before merging results, so isEmpty still shows the list as it
            // was before this answer. It checks the adapter of mDataSourceTypeId, while the flag
            // it sets is the one for dataSourceTypeId.
            if (isEmpty()) {
                if (list == null || list.size() < mPageSize * 0.66f) {
                    switch (dataSourceTypeId) {
                    case 1: {
                        mIsFollowLastStream = true;
                        break;
                    }
                    case 3: {
                        mIsPublicLastStream = true;
                        break;
                    }
                    case 41: {
                        mIsNearbyLastStream = true;
                        break;
                    }
                    }
                }
            }
            break;
        }
        case 2: {
            if (list == null || list.size() < mPageSize * 0.66f) {
                switch (dataSourceTypeId) {
                case 1: {
                    mIsFollowLastStream = true;
                    break;
                }
                case 3: {
                    mIsPublicLastStream = true;
                    break;
                }
                case 41: {
                    mIsNearbyLastStream = true;
                    break;
                }
                }
            } else {
                switch (dataSourceTypeId) {
                case 1: {
                    mIsFollowLastStream = false;
                    break;
                }
                case 3: {
                    mIsPublicLastStream = false;
                    break;
                }
                case 41: {
                    mIsNearbyLastStream = false;
                    break;
                }
                }
            }
            break;
        }
        }
    }

    /**
     * A missing adapter or an unknown feed id counts as empty. restartLoad, refreshLatest,
     * loadMore and updateProgress all branch on this result.
     */
    private boolean isEmpty() {
        boolean result;
        switch (mDataSourceTypeId) {
        case 1: {
            result = mFollowStreamArrayAdatper == null ? true : mFollowStreamArrayAdatper.isEmpty();
            break;
        }
        case 3: {
            result = mPublicStreamArrayAdatper == null ? true : mPublicStreamArrayAdatper.isEmpty();
            break;
        }
        case 41: {
            result = mNearbyStreamArrayAdatper == null ? true : mNearbyStreamArrayAdatper.isEmpty();
            break;
        }
        default: {
            result = true;
            break;
        }
        }
        return result;
    }

    /**
     * A missing adapter or an unknown feed id counts as 0 items.
     */
    private int count() {
        int result;
        switch (mDataSourceTypeId) {
        case 1: {
            result = mFollowStreamArrayAdatper == null ? 0 : mFollowStreamArrayAdatper.getCount();
            break;
        }
        case 3: {
            result = mPublicStreamArrayAdatper == null ? 0 : mPublicStreamArrayAdatper.getCount();
            break;
        }
        case 41: {
            result = mNearbyStreamArrayAdatper == null ? 0 : mNearbyStreamArrayAdatper.getCount();
            break;
        }
        default: {
            result = 0;
            break;
        }
        }
        return result;
    }

    /**
     * Empties only the current feed's adapter; the other feeds keep their items.
     */
    private void cleanup() {
        switch (mDataSourceTypeId) {
        case 1: {
            if (mFollowStreamArrayAdatper != null) {
                mFollowStreamArrayAdatper.cleanup();
            }
            break;
        }
        case 3: {
            if (mPublicStreamArrayAdatper != null) {
                mPublicStreamArrayAdatper.cleanup();
            }
            break;
        }
        case 41: {
            if (mNearbyStreamArrayAdatper != null) {
                mNearbyStreamArrayAdatper.cleanup();
            }
            break;
        }
        }
    }

    /**
     * Sets mAfterTime from item 0 and mBeforeTime from the last item of the current feed, the same
     * ends used by refreshLatest and loadMore. Both are 0 when the feed is empty.
     */
    private void updateState() {
        switch (mDataSourceTypeId) {
        case 1: {
            if (mFollowStreamArrayAdatper == null || mFollowStreamArrayAdatper.isEmpty()) {
                // no follow stream
                mAfterTime = 0;
                mBeforeTime = 0;
            } else {
                mAfterTime = mFollowStreamArrayAdatper.getItem(0).getCreatedAt();
                mBeforeTime = mFollowStreamArrayAdatper.getItem(mFollowStreamArrayAdatper.getCount() - 1).getCreatedAt();
            }
            break;
        }
        case 3: {
            if (mPublicStreamArrayAdatper == null || mPublicStreamArrayAdatper.isEmpty()) {
                // no public stream
                mAfterTime = 0;
                mBeforeTime = 0;
            } else {
                mAfterTime = mPublicStreamArrayAdatper.getItem(0).getCreatedAt();
                mBeforeTime = mPublicStreamArrayAdatper.getItem(mPublicStreamArrayAdatper.getCount() - 1).getCreatedAt();
            }
            break;
        }
        case 41: {
            if (mNearbyStreamArrayAdatper == null || mNearbyStreamArrayAdatper.isEmpty()) {
                // no nearby stream
                mAfterTime = 0;
                mBeforeTime = 0;
            } else {
                mAfterTime = mNearbyStreamArrayAdatper.getItem(0).getCreatedAt();
                mBeforeTime = mNearbyStreamArrayAdatper.getItem(mNearbyStreamArrayAdatper.getCount() - 1).getCreatedAt();
            }
            break;
        }
        }
    }

    /**
     * Redraws the footer for the current feed. Empty after a response: show the "no stream" text
     * and remove the click listener so tapping does nothing. Empty with no response yet: leave the
     * footer as is. Non-empty: hide it at the end of the feed, or else show "load more" and
     * restore the listener.
     */
    private void updateProgress() {
        if (isEmpty()) {
            switch (mDataSourceTypeId) {
            case 1: {
                if (mIsFollowStreamReceived) {
                    showFooter();
                    updateFooter(StringUtils.getLocalizedString(R.string.UserHomeStream_no_follow_stream));
                    mLoadMoreTextView.setOnClickListener(null);
                }
                break;
            }
            case 3: {
                if (mIsPublicStreamReceived) {
                    showFooter();
                    updateFooter(StringUtils.getLocalizedString(R.string.UserHomeStream_no_public_stream));
                    mLoadMoreTextView.setOnClickListener(null);
                }
                break;
            }
            case 41: {
                if (mIsNearbyStreamReceived) {
                    showFooter();
                    updateFooter(StringUtils.getLocalizedString(R.string.UserHomeStream_no_nearby_stream));
                    mLoadMoreTextView.setOnClickListener(null);
                }
                break;
            }
            }
        } else {
            switch (mDataSourceTypeId) {
            case 1: {
                if (mIsFollowLastStream) {
                    hideFooter();
                } else {
                    showFooter();
                    updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                    mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
                }
                break;
            }
            case 3: {
                if (mIsPublicLastStream) {
                    hideFooter();
                } else {
                    showFooter();
                    updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                    mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
                }
                break;
            }
            case 41: {
                if (mIsNearbyLastStream) {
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
    }

    /**
     * Handles only error codes 4 and 401. For any other code, the exception is just cleared. The
     * exception is cleared at the end so that a later empty result is not treated as a failure
     * again.
     */
    private void handleException() {
        if (mException != null) {
            int exceptionCode = mException.getExceptionCode();
            switch (exceptionCode) {
            // For code 4, mRetryNo is incremented and its new value picks the branch: either a
            // delayed automatic tryAgain, or a retry dialog when the screen is not paused.
            case 4: {
                mIsInfoRetrieved = false;
                mRetryNo++;
                if (mRetryNo <= 0) {
                    // try to reconnect
                    long delay = 500;
                    Timer timer = new Timer();
                    try {
                        // The TimerTask runs on the timer's own thread, so runOnUiThread moves
                        // tryAgain back to the UI thread, where it touches views and starts
                        // AsyncTasks. Timer.schedule throws IllegalArgumentException for a
                        // negative delay and IllegalStateException for a cancelled timer; both are
                        // caught and ignored.
                        timer.schedule(new TimerTask() {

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
                    } catch (IllegalStateException e) {
                    }
                } else {
                    // inform user manually
                    if (!mIsPaused) {
                        // Stops the spinner and redraws the footer before the dialog appears.
                        onStopLoading();
                        String title = StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title);
                        String message = StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception);
                        tryAgain(title, message);
                    }
                }
                break;
            }
            case 401: {
                // Code 401 logs out, opens login with the current intent and closes this screen.
                LoginAuth.logoutAndCleanup();
                // show log in activity
                UserLoginActivity.show(this, getIntent());
                finish();
                break;
            }
            }
            mException = null;
        }
    }

    /**
     * Repeats the last request type recorded in mRequestTypeId: 1 calls refreshLatest and 2 calls
     * loadMore. Both recompute their bounds from the current feed's items, so a retry does not
     * reuse stale bounds.
     */
    private void tryAgain() {
        switch (mRequestTypeId) {
        case 1: {
            refreshLatest();
            break;
        }
        case 2: {
            loadMore();
            break;
        }
        }
    }

    /**
     * Offers Try Again, which calls tryAgain(), or Cancel, which just closes the dialog.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        tryAgain();
                    }
                }).setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Starts the current feed over from scratch. It zeroes all four shared bounds, updates the
     * category highlight, resets only this feed's end, received and page fields, marks the request
     * as latest, empties the adapter if it has items, and fetches with mAfterTime 0.
     */
    private void restartLoad() {
        mAfterTime = 0;
        mBeforeTime = 0;
        mBeforeCursor = 0;
        mAfterCursor = 0;

        updateCategorySegmentedControl();

        switch (mDataSourceTypeId) {
        case 1: {
            mIsFollowLastStream = false;
            mIsFollowStreamReceived = false;
            mFollowPageNo = 0;
            break;
        }
        case 3: {
            mIsPublicLastStream = false;
            mIsPublicStreamReceived = false;
            mPublicPageNo = 0;
            break;
        }
        case 41: {
            mIsNearbyLastStream = false;
            mIsNearbyStreamReceived = false;
            mNearbyPageNo = 0;
            break;
        }
        }

        mRequestTypeId = 1;

        if (!isEmpty()) {
            cleanup();
        }

        doGetLatestStream();
    }

    public void refreshLatest() {
        // An empty feed always gets a full restart. Otherwise a newer-items fetch runs only when
        // ActivityUtils.shouldRefreshLastest allows it for this feed, and nothing happens when it
        // does not.
        if (isEmpty()) {
            restartLoad();
        } else if (ActivityUtils.shouldRefreshLastest(mDataSourceTypeId)) {
            mRequestTypeId = 1;
            switch (mDataSourceTypeId) {
            case 1:
                // Item 0's createdAt becomes the lower time bound for newer items; the older bound
                // and the cursors are zeroed.
                mAfterTime = mFollowStreamArrayAdatper.getItem(0).getCreatedAt();
                mBeforeTime = 0;
                mAfterCursor = 0;
                mBeforeCursor = 0;
                mFollowPageNo = 0;
                break;
            case 3:
                mAfterTime = mPublicStreamArrayAdatper.getItem(0).getCreatedAt();
                mBeforeTime = 0;
                mAfterCursor = 0;
                mBeforeCursor = 0;
                mPublicPageNo = 0;
                break;
            case 41:
                // Nearby also sends item 0's sid as the after cursor along with its time.
                mAfterCursor = mNearbyStreamArrayAdatper.getItem(0).getSid();
                mAfterTime = mNearbyStreamArrayAdatper.getItem(0).getCreatedAt();
                mBeforeTime = 0;
                mBeforeCursor = 0;
                mNearbyPageNo = 0;
                break;
            }
            DebugUtils.logInfo(TAG, "refreshLatest  doGetLatestStream");
            doGetLatestStream();
        }
    }

    /**
     * Uses the last item as the bound for older items and does nothing on an empty feed. Follow
     * and public need a positive createdAt; nearby needs a positive sid or a positive createdAt,
     * and sets both bounds from that item.
     */
    private void loadMore() {
        if (!isEmpty()) {
            switch (mDataSourceTypeId) {
            case 1: {
                if (mFollowStreamArrayAdatper != null && mFollowStreamArrayAdatper.getCount() > 0) {
                    StreamCTO streamCTO = mFollowStreamArrayAdatper.getItem(mFollowStreamArrayAdatper.getCount() - 1);
                    long time = streamCTO.getCreatedAt();
                    if (time > 0) {
                        mBeforeTime = time;
                        mAfterTime = 0;
                        mAfterCursor = 0;
                        mBeforeCursor = 0;
                        mFollowPageNo = 0;
                        doGetOlderStream();
                    }
                }
                break;
            }
            case 3: {
                if (mPublicStreamArrayAdatper != null && mPublicStreamArrayAdatper.getCount() > 0) {
                    StreamCTO streamCTO = mPublicStreamArrayAdatper.getItem(mPublicStreamArrayAdatper.getCount() - 1);
                    long time = streamCTO.getCreatedAt();
                    if (time > 0) {
                        mBeforeTime = time;
                        mAfterTime = 0;
                        mAfterCursor = 0;
                        mBeforeCursor = 0;
                        mPublicPageNo = 0;
                        doGetOlderStream();
                    }
                }
                break;
            }
            case 41: {
                if (mNearbyStreamArrayAdatper != null && mNearbyStreamArrayAdatper.getCount() > 0) {
                    StreamCTO streamCTO = mNearbyStreamArrayAdatper.getItem(mNearbyStreamArrayAdatper.getCount() - 1);
                    mBeforeCursor = streamCTO.getSid();
                    mBeforeTime = streamCTO.getCreatedAt();
                    mAfterTime = 0;
                    mAfterCursor = 0;
                    mNearbyPageNo = 0;
                    if (mBeforeCursor > 0 || mBeforeTime > 0) {
                        doGetOlderStream();
                    }
                }
                break;
            }
            }
        }
    }

    /**
     * Called from each task's onPreExecute on the UI thread before the background work starts.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;
        showProgress();
    }

    /**
     * Ends a request: clears the loading flag, removes the spinner, restores the footer background
     * turned green by a footer tap, and redraws the footer for the current feed. Repeated calls
     * leave the same state, because hideProgress checks for null.
     */
    private void onStopLoading() {
        mIsLoading = false;
        hideProgress();
        mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
        updateProgress();
    }

    /*------------------------- AsyncTasks for Threads   -------------------------*/
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestPublicStreamTask;
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderPublicStreamTask;
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestNearbyStreamTask;
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderNearbyStreamTask;
    /**
     * Written by handleException on code 4.
     */
    private boolean mIsInfoRetrieved;

    /**
     * Starts the latest task for the current feed unless one is already running. The background
     * code reads mAfterTime, the page fields and the filter fields directly rather than the passed
     * parameter, so these must not change while the task runs.
     */
    private void doGetLatestStream() {
        switch (mDataSourceTypeId) {
        case 1: {
            if (mGetLatestFollowStreamTask != null && mGetLatestFollowStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving latest public stream.");
            } else {
                mIsLoading = true;
                mRequestTypeId = 1;
                // execute returns the task itself; it is stored so later calls can check its
                // status.
                mGetLatestFollowStreamTask = new GetLatestFollowStreamTask().execute(mAfterTime);
            }
            break;
        }
        case 3: {
            if (mGetLatestPublicStreamTask != null && mGetLatestPublicStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving latest public stream.");
            } else {
                mIsLoading = true;
                mRequestTypeId = 1;
                mGetLatestPublicStreamTask = new GetLatestPublicStreamTask().execute(mAfterTime);
            }
            break;
        }
        case 41: {
            if (mGetLatestNearbyStreamTask != null && mGetLatestNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving latest public stream.");
            } else {
                mIsLoading = true;
                mRequestTypeId = 1;
                mGetLatestNearbyStreamTask = new GetLatestNearbyStreamTask().execute(mAfterTime);
            }
            break;
        }
        }
    }

    /**
     * Starts the older task for the current feed, passing mBeforeTime, and marks the request as
     * older (2) so tryAgain repeats loadMore.
     */
    private void doGetOlderStream() {
        switch (mDataSourceTypeId) {
        case 1: {
            if (mGetOlderFollowStreamTask != null && mGetOlderFollowStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving latest public stream.");
            } else {
                mIsLoading = true;
                mRequestTypeId = 2;
                mGetOlderFollowStreamTask = new GetOlderFollowStreamTask().execute(mBeforeTime);
            }
            break;
        }
        case 3: {
            if (mGetOlderPublicStreamTask != null && mGetOlderPublicStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving latest public stream.");
            } else {
                mIsLoading = true;
                mRequestTypeId = 2;
                mGetOlderPublicStreamTask = new GetOlderPublicStreamTask().execute(mBeforeTime);
            }
            break;
        }
        case 41: {
            if (mGetOlderNearbyStreamTask != null && mGetOlderNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving latest public stream.");
            } else {
                mIsLoading = true;
                mRequestTypeId = 2;
                mGetOlderNearbyStreamTask = new GetOlderNearbyStreamTask().execute(mBeforeTime);
            }
            break;
        }
        }
    }

    /*
     * Async task for retrieving the latest follow stream.
     */
    private class GetLatestFollowStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            // Marks loading and shows the spinner on the UI thread before the request.
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            // Runs off the UI thread. On a TOAException, the exception is kept for handleException
            // and the list is set to null, so it returns null rather than the empty list.
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {
                streamList = UserStreamTOA.getLatestUserHomeFollowStreamTimeList(mFollowPageNo, mPageSize, mAfterTime, mFollowStreamTypeId);
            } catch (TOAException exception) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                streamList = null;
            }
            if (!isCancelled()) {
                return streamList;
            }
            return null;
        }

        /**
         * On the UI thread: set the received flag, reset the retry count on a non-null result,
         * update the end flag before merging, then merge into the follow adapter. Type 2 trims by
         * 0.33 once the adapter holds 38 or more items; other types trim by 0.25 at 58 or more.
         * For example, with type 0 and 60 items, it calls refresh(list, 1, 0.25f).
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsFollowStreamReceived = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            isLastStream(streamList, 1);
            if (streamList != null && !streamList.isEmpty()) {
                if (mFollowStreamArrayAdatper != null) {
                    switch (mFollowStreamTypeId) {
                    case 2: {
                        if (mFollowStreamArrayAdatper.getCount() >= 38) {
                            mFollowStreamArrayAdatper.refresh(streamList, 1, 0.33f);
                        } else {
                            mFollowStreamArrayAdatper.refresh(streamList, 1);
                        }
                        break;
                    }
                    default: {
                        if (mFollowStreamArrayAdatper.getCount() >= 58) {
                            mFollowStreamArrayAdatper.refresh(streamList, 1, 0.25f);
                        } else {
                            mFollowStreamArrayAdatper.refresh(streamList, 1);
                        }
                        break;
                    }
                    }
                }
                goTop();
                mGetLatestFollowStreamTask = null;
                onStopLoading();
            } else {
                mGetLatestFollowStreamTask = null;
                // On failure, received goes back to false, so an empty follow feed gets no "no
                // stream" footer while handleException deals with the error.
                if (mException != null) {
                    // request error
                    mIsFollowStreamReceived = false;
                    mDataRequestTypeId = 11;
                    handleException();
                }
            }
            // Records the refresh time for feed 1 on both success and failure; refreshLatest
            // checks these times through shouldRefreshLastest.
            ActivityUtils.updateRefreshTime(1);
            onStopLoading();
            mGetLatestFollowStreamTask = null;
        }
    }

    /**
     * Fetches items older than mBeforeTime for the follow feed and merges them with mode 2. When
     * the adapter is large enough to be trimmed, cleanupScroll repositions the list afterwards.
     */
    private class GetOlderFollowStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            // On a TOAException, the exception is kept for handleException and null is returned; a
            // cancelled task also returns null.
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {
                streamList = UserStreamTOA.getOlderUserHomeFollowStreamTimeList(mFollowPageNo, mPageSize, mBeforeTime, mFollowStreamTypeId);
            } catch (TOAException exception) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                streamList = null;
            }
            if (!isCancelled()) {
                return streamList;
            }
            return null;
        }

        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsFollowStreamReceived = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            isLastStream(streamList, 1);
            if (streamList != null && !streamList.isEmpty()) {
                if (mFollowStreamArrayAdatper != null) {
                    switch (mFollowStreamTypeId) {
                    case 2: {
                        if (mFollowStreamArrayAdatper.getCount() >= 38) {
                            // cleanup 1/3 old data
                            mFollowStreamArrayAdatper.refresh(streamList, 2, 0.33f);
                            // Trimming leaves the list shorter, so the selection is moved near the
                            // start of the newly added page.
                            cleanupScroll();
                        } else {
                            mFollowStreamArrayAdatper.refresh(streamList, 2);
                        }
                        break;
                    }
                    default: {
                        if (mFollowStreamArrayAdatper.getCount() >= 58) {
                            // cleanup 1/4 old data
                            mFollowStreamArrayAdatper.refresh(streamList, 2, 0.25f);
                            cleanupScroll();
                        } else {
                            mFollowStreamArrayAdatper.refresh(streamList, 2);
                        }
                        break;
                    }
                    }
                }
                mGetOlderFollowStreamTask = null;
                onStopLoading();
            } else {
                mGetOlderFollowStreamTask = null;
                if (mException != null) {
                    // request error
                    mIsFollowStreamReceived = false;
                    mDataRequestTypeId = 12;
                    handleException();
                }
            }
            onStopLoading();
            mGetOlderFollowStreamTask = null;
        }
    }

    /*
     * Async task for retrieving the latest public stream.
     */
    private class GetLatestPublicStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {
                streamList = UserStreamTOA.getLatestUserPublicStreamTimeList(mPublicUserTypeId, mPublicStreamTypeId, mLanguageCode, mPublicPageNo,
                        mPageSize, mAfterTime);
            } catch (TOAException exception) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                streamList = null;
            }
            if (!isCancelled()) {
                return streamList;
            }
            return null;
        }

        /**
         * Same flow as the follow latest task, applied to the public adapter with feed id 3. On
         * failure, mIsPublicStreamReceived stays true, so an empty public feed shows its "no
         * public stream" footer when onStopLoading runs.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsPublicStreamReceived = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            isLastStream(streamList, 3);
            if (streamList != null && !streamList.isEmpty()) {
                if (mPublicStreamArrayAdatper != null) {
                    switch (mPublicStreamTypeId) {
                    case 2: {
                        if (mPublicStreamArrayAdatper.getCount() >= 38) {
                            // cleanup 1/3 old data
                            mPublicStreamArrayAdatper.refresh(streamList, 1, 0.33f);
                        } else {
                            mPublicStreamArrayAdatper.refresh(streamList, 1);
                        }
                        break;
                    }
                    default: {
                        if (mPublicStreamArrayAdatper.getCount() >= 58) {
                            DebugUtils.logInfo(TAG, "cleanup refresh for latest public stream with count: " + mPublicStreamArrayAdatper.getCount());
                            // cleanup 1/4 old data
                            mPublicStreamArrayAdatper.refresh(streamList, 1, 0.25f);
                        } else {
                            mPublicStreamArrayAdatper.refresh(streamList, 1);
                        }
                        break;
                    }
                    }
                }
                goTop();
                mGetLatestPublicStreamTask = null;
                onStopLoading();
            } else {
                mGetLatestPublicStreamTask = null;
                if (mException != null) {
                    // request error
                    mIsPublicStreamReceived = true;
                    mDataRequestTypeId = 15;
                    handleException();
                }
            }
            // Records the refresh time for feed 3 on both success and failure.
            ActivityUtils.updateRefreshTime(3);
            onStopLoading();
            mGetLatestPublicStreamTask = null;
        }
    }

    private class GetOlderPublicStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {
                streamList = UserStreamTOA.getOlderUserPublicStreamTimeList(mPublicUserTypeId, mPublicStreamTypeId, mLanguageCode, mPublicPageNo,
                        mPageSize, mBeforeTime);
            } catch (TOAException exception) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                streamList = null;
            }
            if (!isCancelled()) {
                return streamList;
            }
            return null;
        }

        /**
         * Older items for the public feed, merged with mode 2 and the same 38 and 58 trim
         * thresholds. On failure, received is set back to false.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsPublicStreamReceived = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            isLastStream(streamList, 3);
            if (streamList != null && !streamList.isEmpty()) {
                if (mPublicStreamArrayAdatper != null) {
                    switch (mPublicStreamTypeId) {
                    case 2: {
                        if (mPublicStreamArrayAdatper.getCount() >= 38) {
                            // cleanup 1/3 old data
                            mPublicStreamArrayAdatper.refresh(streamList, 2, 0.33f);
                            cleanupScroll();
                        } else {
                            mPublicStreamArrayAdatper.refresh(streamList, 2);
                        }
                        break;
                    }
                    default: {
                        if (mPublicStreamArrayAdatper.getCount() >= 58) {
                            // cleanup 1/4 old data
                            DebugUtils.logInfo(TAG, "cleanup refresh for older public stream with count: " + mPublicStreamArrayAdatper.getCount());
                            mPublicStreamArrayAdatper.refresh(streamList, 2, 0.25f);
                            cleanupScroll();
                        } else {
                            mPublicStreamArrayAdatper.refresh(streamList, 2);
                        }
                        break;
                    }
                    }
                }
                mGetOlderPublicStreamTask = null;
                onStopLoading();
            } else {
                mGetOlderPublicStreamTask = null;
                if (mException != null) {
                    // request error
                    mIsPublicStreamReceived = false;
                    mDataRequestTypeId = 16;
                    handleException();
                }
            }
            onStopLoading();
            mGetOlderPublicStreamTask = null;
        }
    }

    /*
     * Async task for retrieving the latest nearby stream.
     */
    private class GetLatestNearbyStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Runs off the UI thread. When no place is held yet, it is loaded from preferences here;
         * the query sends the place, radius, stream type, page, page size, after time and after
         * cursor.
         */
        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {

                if (mPlaceTO == null) {
                    mPlaceTO = PlaceTO.getPlaceFromPreference();
                }

                streamList = PlaceTOA.getLatestPlaceStreamTimeList(mPlaceTO, mRadiusTypeId, mNearbyStreamTypeId, mNearbyRankTypeId, mNearbyPageNo,
                        mPageSize, mAfterTime, mAfterCursor);

            } catch (TOAException exception) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                streamList = null;
            }
            if (!isCancelled()) {
                return streamList;
            }
            return null;
        }

        /**
         * Same flow as the other latest tasks, applied to the nearby adapter with feed id 41. On
         * failure, received is set back to false.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsNearbyStreamReceived = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            isLastStream(streamList, 41);
            if (streamList != null && !streamList.isEmpty()) {
                if (mNearbyStreamArrayAdatper != null) {
                    switch (mNearbyStreamTypeId) {
                    case 2: {
                        if (mNearbyStreamArrayAdatper.getCount() >= 38) {
                            // cleanup 1/3 old data
                            mNearbyStreamArrayAdatper.refresh(streamList, 1, 0.33f);
                        } else {
                            mNearbyStreamArrayAdatper.refresh(streamList, 1);
                        }
                        break;
                    }
                    default: {
                        if (mNearbyStreamArrayAdatper.getCount() >= 58) {
                            // cleanup 1/4 old data
                            mNearbyStreamArrayAdatper.refresh(streamList, 1, 0.25f);
                        } else {
                            mNearbyStreamArrayAdatper.refresh(streamList, 1);
                        }
                        break;
                    }
                    }
                }
                goTop();
                mGetLatestNearbyStreamTask = null;
                onStopLoading();
            } else {
                mGetLatestNearbyStreamTask = null;
                if (mException != null) {
                    // request error
                    mIsNearbyStreamReceived = false;
                    mDataRequestTypeId = 41;
                    handleException();
                }
            }
            // Records the refresh time for feed 41 on both success and failure.
            ActivityUtils.updateRefreshTime(41);
            onStopLoading();
            mGetLatestNearbyStreamTask = null;
        }
    }

    private class GetOlderNearbyStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Loads the place from preferences when none is held, then asks for items older than
         * mBeforeTime and mBeforeCursor.
         */
        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {

                if (mPlaceTO == null) {
                    mPlaceTO = PlaceTO.getPlaceFromPreference();
                }

                streamList = PlaceTOA.getOlderPlaceStreamTimeList(mPlaceTO, mRadiusTypeId, mNearbyStreamTypeId, mNearbyRankTypeId, mNearbyPageNo,
                        mPageSize, mBeforeTime, mBeforeCursor);
            } catch (TOAException exception) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                streamList = null;
            }
            if (!isCancelled()) {
                return streamList;
            }
            return null;
        }

        /**
         * Older items for the nearby feed, merged with mode 2, with cleanupScroll after trimming.
         * On failure, mIsNearbyStreamReceived stays true, so an empty nearby feed shows its "no
         * nearby stream" footer.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsNearbyStreamReceived = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            isLastStream(streamList, 41);
            if (streamList != null && !streamList.isEmpty()) {
                if (mNearbyStreamArrayAdatper != null) {
                    switch (mNearbyStreamTypeId) {
                    case 2: {
                        if (mNearbyStreamArrayAdatper.getCount() >= 38) {
                            // cleanup 1/3 old data
                            mNearbyStreamArrayAdatper.refresh(streamList, 2, 0.33f);
                            cleanupScroll();
                        } else {
                            mNearbyStreamArrayAdatper.refresh(streamList, 2);
                        }
                        break;
                    }
                    default: {
                        if (mNearbyStreamArrayAdatper.getCount() >= 58) {
                            // cleanup 1/4 old data
                            mNearbyStreamArrayAdatper.refresh(streamList, 2, 0.25f);
                            cleanupScroll();
                        } else {
                            mNearbyStreamArrayAdatper.refresh(streamList, 2);
                        }
                        break;
                    }
                    }
                }
                mGetOlderNearbyStreamTask = null;
                onStopLoading();
            } else {
                mGetOlderNearbyStreamTask = null;
                if (mException != null) {
                    // request error
                    mIsNearbyStreamReceived = true;
                    mDataRequestTypeId = 42;
                    handleException();
                }
            }
            onStopLoading();
            mGetOlderNearbyStreamTask = null;
        }
    }
}

/*
 * Displays the streams, users or places around one place, with a segmented control to switch
 * between the three sources and a radius control or filter screen to narrow each one. Each source
 * has its own adapter, radius, page number and received/last-page flags. One list view, one footer
 * and one set of cursor fields are shared, so mDataSourceTypeId (41, 42 or 48) decides which set
 * every helper touches. onCreate parses the intent, builds views and adapters, wires listeners and
 * calls restartLoad, which starts a "latest" AsyncTask. Each task queries PlaceTOA off the UI
 * thread, merges the result in onPostExecute and ends in onStopLoading, which redraws the footer.
 * Failures pass through mException to handleException.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.BaseActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.album.PhotoViewerActivity;
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.activity.map.MapStreamShowActivity;
import com.draveno.activity.map.MapUserShowActivity;
import com.draveno.activity.stream.PlaceStreamFilterActivity;
import com.draveno.activity.user.NearbyUserFilterActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.PlaceCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.datasource.PlaceArrayAdapter;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.datasource.UserArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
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

/** Shows the streams, users and places near a place. */
public class PlaceNearbyStreamUserActivity extends BaseActivity implements
        SegmentedControlView.OnButtonSelectedListener, StreamArrayAdatper.onTapAvatarListener,
        StreamArrayAdatper.onTapPhotoListener, StreamListView.OnNeedLatestListener {

    private static final String TAG = "com.foobar.activity.PlaceNearbyStreamUserActivity";

    /** PlaceNearbyStreamUserActivity action */
    private static final String INTENT_ACTION = "com.foobar.action.place.PlaceNearbyStreamUserActivity";

    /**
     * Extra keys read back by parseIntent; a PlaceTO under INTENT_EXTRA_PLACE_TO takes precedence
     * over the separate id and coordinate extras.
     */
    public static final String INTENT_EXTRA_PLACE_ID = "puid";
    public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
    public static final String INTENT_EXTRA_PLACE_LONGITUDE = "longitude";
    public static final String INTENT_EXTRA_PLACE_LATITUDE = "latitude";
    /**
     * Carries the starting source id. Bundle.getInt yields 0 for a missing key, and parseIntent
     * keeps the default of 41 for any value that is not positive.
     */
    private static final String INTENT_EXTRA_DATA_SOURCE_TYPE_ID = "DataSourceTypeId";

    /** Activity For Results Request Code */
    public static final int REQUEST_CODE_PLACE_STREAM_FILTER = 1;

    /**
     * Request codes for the three filter screens. The filter button launches the screen matching
     * the current source with one of these, and onActivityResult switches on the same value to
     * apply its result.
     */
    public static final int REQUEST_CODE_NEARBY_PLACE_FILTER = 2;

    public static final int REQUEST_CODE_NEARBY_USER_FILTER = 3;

    /**
     * Bundle key under which onSaveInstanceState records that at least one of the six fetch tasks
     * was running.
     */
    private static final String SIS_RUNNING_KEY = "running";

    /**
     * Starts the screen with no extras, so parseIntent finds no bundle, no place is set and
     * restartLoad returns without fetching anything.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, PlaceNearbyStreamUserActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starts the screen for a known place; a positive datasourceTypeId replaces the default tab of
     * 41, and the helpers act only on 41, 42 and 48.
     */
    public static void show(Context context, String puid, PlaceTO placeTO, int datasourceTypeId) {
        Intent intent = new Intent(context, PlaceNearbyStreamUserActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, datasourceTypeId);
        context.startActivity(intent);
    }

    /**
     * Starts the screen for a bare coordinate pair; parseIntent wraps it in a PlaceTO with a null
     * id, and a pair of exact zeros counts as no location.
     */
    public static void show(Context context, double longitude, double latitude, int datasourceTypeId) {
        Intent intent = new Intent(context, PlaceNearbyStreamUserActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
        intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);
        intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, datasourceTypeId);
        context.startActivity(intent);
    }

    /**
     * View references filled by prepareView after setContentView; populateView, prepareAction and
     * the footer helpers dereference them, so prepareView has to run first.
     */
    private RelativeLayout mRootLayout;
    private StreamListView mStreamListView;
    private Button mBackButton;
    private Button mMapViewButton;
    private Button mFilterButton;
    private SegmentedControlView mDatasourceSegmentedControlView;
    private SegmentedControlView mCategorySegmentedControlView;
    /**
     * The place being browsed. parseIntent keeps mPuid, mLongitude and mLatitude consistent with
     * mPlaceTO, and restartLoad and refreshLatest refuse to fetch when mPlaceTO is null and mPuid
     * is empty.
     */
    private String mPuid = null;
    private PlaceTO mPlaceTO = null;

    /**
     * Zero doubles as "not supplied": parseIntent treats a longitude and latitude that are both
     * 0.0 as no coordinates.
     */
    private double mLongitude = 0.0D;

    private double mLatitude = 0.0D;

    /** 41: nearby streams, 42: nearby users, 48: nearby places */
    private int mDataSourceTypeId = 41;

    /**
     * Five radius labels in button order. Button index 0 to 4 corresponds to radius type 1, 3, 4,
     * 6 and 7 both in the radius control listener and in updateCategorySegmentedControl, so
     * reordering the labels means changing both tables.
     */
    private String[] mRadiusCategoryButtonText = new String[] {
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Exact_0m),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Block_200m),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Neighbor_1km),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_City_10km),
            StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Metro_50km) };

    /** View at the bottom of the list */
    private View mLoadMoreTextView;
    /**
     * Adapter for the stream tab. All three adapters live as long as the activity; switching tabs
     * only changes which one the list view shows, and refreshLatest then fetches only newer items
     * when the adapter already has rows.
     */
    private StreamArrayAdatper mNearbyStreamArrayAdatper;
    /** An adapter binding nearby users for display. */
    private UserArrayAdapter mNearbyUserArrayAdapter;
    /** An adapter binding nearby places for display. */
    private PlaceArrayAdapter mNearbyPlaceArrayAdapter;
    /**
     * Tracks whether mLoadMoreTextView is attached to the list, so addFooter attaches it once and
     * updateDataSource detaches it before re-attaching.
     */
    private boolean mIsListViewFooterAdded = false;

    /**
     * Paging bounds shared by all three sources. The "after" fields describe the newest shown row
     * and bound a latest request; the "before" fields describe the oldest shown row and bound an
     * older request. Streams use time plus sid, users time plus uid, places only puid;
     * restartLoad, refreshLatest and loadMore set the fields a request does not use to 0 or null.
     */
    private long mBeforeTime = 0L;

    private long mAfterTime = 0L;

    private long mBeforeCursor = 0L;

    private long mAfterCursor = 0L;

    private String mBeforePuid;

    private String mAfterPuid;

    private int mBeforeUid;

    private int mAfterUid;

    /** The current page index */
    private int mStreamPageNo;

    /**
     * Page numbers handed to every query; each place that assigns them sets them to 0, so paging
     * is driven by the cursor fields.
     */
    private int mUserPageNo;

    private int mPlacePageNo;

    /** Number of items per page to retrieve */
    private int mPageSize = 20;

    /**
     * Rank selectors passed unchanged to the PlaceTOA queries; the shown code leaves them at their
     * default value of 0.
     */
    private byte mStreamRankTypeId;

    private byte mUserRankTypeId;

    private byte mPlaceRankTypeId;

    /**
     * Options for the check-in user queries: the two type ids are sent as 0 and mIsDistinct as
     * true by the shown code.
     */
    private byte mCheckinUserTypeId = 0;

    private byte mFriendshipTypeId = 0;

    private boolean mIsDistinct = true;

    /**
     * Stream type and place category chosen on the filter screens. onActivityResult accepts any
     * value from 0 up, and the stream type also selects the merge threshold in the stream tasks:
     * 38 rows for type 2, 58 for any other.
     */
    private byte mNearbyStreamTypeId = 0;

    private byte mNearbyPlaceCategoryId = 0;

    /**
     * Radius type per source, starting at 4 for streams (third radius button) and 6 for users and
     * places (fourth button); the radius control and filter screens change only the field of the
     * current source.
     */
    private byte mStreamRadiusTypeId = 4;

    private byte mUserRadiusTypeId = 6;

    private byte mPlaceRadiusTypeId = 6;

    /**
     * Created by showProgress and set back to null by hideProgress, so null means no indicator is
     * on screen.
     */
    private ProgressIndicatorView mProgressIndicatorView;

    /** The action type id of API request: 1 get latest, 2 get older */
    private int mRequestTypeId = 1;

    /**
     * Per-source "no more pages" flags written by isLastStream after each fetch and read by
     * updateProgress to hide the footer; restartLoad clears the flag of the current source.
     */
    private boolean mIsStreamLastStream;

    private boolean mIsUserLastStream;

    private boolean mIsPlaceLastStream;

    /**
     * Per-source flags telling updateProgress that a fetch has answered, so an empty list shows
     * the "nothing found" footer only after a real reply; onPostExecute turns them back to false
     * when the fetch failed.
     */
    private boolean mIsStreamReceived;

    private boolean mIsUserReceived;

    private boolean mIsPlaceReceived;

    /**
     * True from the start of a fetch until onStopLoading.
     */
    private boolean mIsLoading = false;

    /**
     * Set by handleException on the network-error path: false first, true once a delayed retry has
     * been scheduled.
     */
    private boolean mIsInfoRetrieved;

    /**
     * Written by a task's doInBackground on the worker thread and read by its onPostExecute on the
     * UI thread; handleException resets it to null so each failure is acted on once.
     */
    private TOAException mException = null;

    /**
     * Count of network failures, raised by handleException and reset to 0 by any task whose result
     * list is non-null, even an empty one.
     */
    private int mRetryNo = 0;

    /**
     * Maintained by onPause and onResume so handleException does not pop the retry dialog while
     * the activity is in the background.
     */
    private boolean mIsPaused = false;

    /** An async task for getting the latest nearby stream list. */
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestNearbyStreamTask;
    /** An async task for getting an older nearby stream list. */
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderNearbyStreamTask;

    /** An async task for getting the latest nearby user list. */
    private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestNearbyUserTask;
    /** An async task for getting an older nearby user list. */
    private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderNearbyUserTask;

    /** An async task for getting the latest nearby place list. */
    private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetLatestNearbyPlaceTask;

    /** An async task for getting an older nearby place list. */
    private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetOlderNearbyPlaceTask;

    /**
     * Shared click handler for the footer. updateProgress removes it while a "nothing found"
     * message is shown and restores it with the Load More text.
     */
    private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The green background marks a pending load; onStopLoading sets the white rounded
            // background back when the fetch ends.
            mLoadMoreTextView
                    .setBackgroundResource(R.drawable.shape_rectangle_green);
            loadMore();
        }

    };

    /**
     * Applies a filter screen's result. Only RESULT_OK with a bundle whose Is_Cancel is false is
     * applied, and restartLoad runs only if a value changed. Bundle.getByte returns 0 for a
     * missing key, so a missing radius fails the "> 0" test and is ignored, while a missing type
     * or category reads as 0 and passes ">= 0". Example: StreamTypeId 2 and RadiusTypeId 4 while
     * the stream radius is already 4 changes only the type and restarts the stream list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_PLACE_STREAM_FILTER:
                if (resultCode == RESULT_OK)
                {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        boolean isChanged = false;
                        byte streamTypeId = bundle.getByte("StreamTypeId");
                        byte streamRadiusTypeId = bundle.getByte("RadiusTypeId");
                        boolean isCancel = bundle.getBoolean("Is_Cancel");
                        if (isCancel == false) // Not cancelled
                        {
                            // Type ids are valid from 0 up, whereas radius ids must be positive.
                            if (streamTypeId >= 0 && streamTypeId != mNearbyStreamTypeId) {
                                isChanged = true;
                                mNearbyStreamTypeId = streamTypeId;
                            }
                            if (streamRadiusTypeId > 0 && streamRadiusTypeId != mStreamRadiusTypeId) {
                                isChanged = true;
                                mStreamRadiusTypeId = streamRadiusTypeId;
                            }

                            // Reloading only on a change keeps the loaded rows and scroll position
                            // when the same filter is confirmed again.
                            if (isChanged) {
                                restartLoad();
                            }
                        }
                    }
                }
                break;

        // Filter nearby place
            case REQUEST_CODE_NEARBY_PLACE_FILTER:
                if (resultCode == RESULT_OK)
                {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        boolean isChanged = false;
                        byte placeCategoryId = bundle.getByte("PlaceCategoryId");
                        byte placeRadiusTypeId = bundle.getByte("RadiusTypeId");
                        boolean isCancel = bundle.getBoolean("Is_Cancel");
                        if (isCancel == false) // Not cancelled
                        {
                            if (placeCategoryId >= 0 && placeCategoryId != mNearbyPlaceCategoryId) {
                                isChanged = true;
                                mNearbyPlaceCategoryId = placeCategoryId;
                            }
                            if (placeRadiusTypeId > 0 && placeRadiusTypeId != mPlaceRadiusTypeId) {
                                isChanged = true;
                                mPlaceRadiusTypeId = placeRadiusTypeId;
                            }

                            if (isChanged) {
                                restartLoad();
                            }
                        }
                    }
                }
                break;

        // Filter nearby user
            case REQUEST_CODE_NEARBY_USER_FILTER:
                if (resultCode == RESULT_OK)
                {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        boolean isChanged = false;
                        // The user filter returns only a radius; there is no user type to apply.
                        byte userRadiusTypeId = bundle.getByte("RadiusTypeId");
                        boolean isCancel = bundle.getBoolean("Is_Cancel");
                        if (isCancel == false) // Not cancelled
                        {
                            if (userRadiusTypeId > 0 && userRadiusTypeId != mUserRadiusTypeId) {
                                isChanged = true;
                                mUserRadiusTypeId = userRadiusTypeId;
                            }

                            if (isChanged) {
                                restartLoad();
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onNeedLatest() {
        // refreshLatest decides between a full restart for an empty list and a fetch of rows newer
        // than the top one.
        refreshLatest();
    }

    /**
     * Opens the profile of a stream's author by uid only; rows without a user are ignored and null
     * is passed in place of a user object.
     */
    @Override
    public void onTapAvatar(int position, StreamCTO streamCTO) {
        if (streamCTO == null || streamCTO.getUserTO() == null) {
            return;
        }

        UserTO userTO = streamCTO.getUserTO();
        UserShowActivity.show(this, userTO.getUid(), null);
    }

    @Override
    public void onTapPhoto(int position, PhotoStatusCTO photoStatusCTO) {
        if (photoStatusCTO == null) {
            return;
        }
        String photoURL = photoStatusCTO.getPhotoURL();

        // Show photo browser
        PhotoViewerActivity.show(this, photoURL, photoStatusCTO);
    }

    /**
     * Switches the source tab. The index is zero based, so +1 maps buttons 0, 1, 2 to 41, 42, 48,
     * and reselecting the current tab does nothing. The order matters: updateDataSource swaps
     * adapter and footer, updateProgress sets the footer from the new source's flags,
     * updateCategorySegmentedControl highlights that source's radius, and refreshLatest restarts
     * an empty list or fetches newer rows for a filled one.
     */
    @Override
    public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex) {
        // Nearby Stream|User|Place Segment Control View
        switch (selectedIndex + 1) {
            case 1:
                if (mDataSourceTypeId != 41) {
                    mDataSourceTypeId = 41;
                    updateDataSource();
                    updateProgress();
                    updateCategorySegmentedControl();
                    refreshLatest();
                }
                break;

            case 2:
                if (mDataSourceTypeId != 42) {
                    mDataSourceTypeId = 42;
                    updateDataSource();
                    updateProgress();
                    updateCategorySegmentedControl();
                    refreshLatest();
                }
                break;

            case 3:
                if (mDataSourceTypeId != 48) {
                    mDataSourceTypeId = 48;
                    updateDataSource();
                    updateProgress();
                    updateCategorySegmentedControl();
                    refreshLatest();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The login check comes first; when logged out the current intent is handed to the login
     * screen and the activity finishes without building views. Otherwise the order is fixed:
     * parseIntent sets the place and mDataSourceTypeId, prepareView finds views, prepareData
     * builds adapters, populateView uses both to select the tab and adapter, prepareAction
     * attaches listeners, and restartLoad starts the first fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LoginAuth.isLogin() == false) {
            // Not logged in, go to login page
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }

        Intent intent = getIntent();
        this.parseIntent(intent);

        // Window.FEATURE_NO_TITLE
        requestWindowFeature(1);
        // Content is set only after requestWindowFeature, because Android rejects window features
        // requested once content exists.
        setContentView(R.layout.list_place_nearby_stream_user);

        // Prepare view and data
        prepareView();
        prepareData();

        populateView();
        prepareAction();
        // Load latest data
        restartLoad();
    }

    /**
     * Looks up the layout views and builds the Load More footer; the footer is attached later, by
     * addFooter from updateDataSource.
     */
    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.List_Place_Nearby_Stream_User_Root_RelativeLayout);
        mStreamListView = (StreamListView) findViewById(R.id.List_Place_Nearby_Stream_User_Stream_ListView);
        mDatasourceSegmentedControlView = (SegmentedControlView) findViewById(R.id.List_Place_Nearby_Stream_User_SegmentedControlView);
        mCategorySegmentedControlView = (SegmentedControlView) findViewById(R.id.List_Place_Nearby_Stream_User_Radius_SegmentedControlView);

        mBackButton = (Button) findViewById(R.id.List_Place_Nearby_Stream_User_Back_Button);
        mMapViewButton = (Button) findViewById(R.id.List_Place_Nearby_Stream_User_MapView_Button);
        mFilterButton = (Button) findViewById(R.id.List_Place_Nearby_Stream_User_Filter_Button);

        mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
    }

    /**
     * Create the list adapters.
     */
    private void prepareData() {
        // One stream adapter renders three kinds of row, each with its own layout: user status,
        // photo status and check-in activity.
        mNearbyStreamArrayAdatper = new StreamArrayAdatper(this,
                R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status,
                R.layout.adapter_stream_checkin_activity);

        mNearbyUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
        mNearbyPlaceArrayAdapter = new PlaceArrayAdapter(this, R.layout.adapter_place);
    }

    /**
     * Builds both segmented controls and selects buttons from the parsed state. The source control
     * gets 3 buttons of width 65 (total 195) and height 42; the radius control gets 5 buttons of
     * width 60 (total 300) and height 40. The source control reports to this activity, while the
     * radius listener is attached in prepareAction. updateDataSource runs last to attach the
     * footer and the adapter of the starting source.
     */
    private void populateView() {
        String[] datasourceSegmentButonTextList = new String[]{
                StringUtils.getLocalizedString(R.string.PlaceNearbyStreamUserAcitivty_Stream_SegmentControlView_Text),
                StringUtils.getLocalizedString(R.string.PlaceNearbyStreamUserAcitivty_User_SegmentControlView_Text),
                StringUtils.getLocalizedString(R.string.PlaceNearbyStreamUserAcitivty_Place_SegmentControlView_Text)};

        int fieldWidth = 65;
        int numberOfButtons = datasourceSegmentButonTextList.length;
        int totalWidth = numberOfButtons * fieldWidth;
        mDatasourceSegmentedControlView.addViews(this, datasourceSegmentButonTextList.length,
                totalWidth, 42, datasourceSegmentButonTextList);
        mDatasourceSegmentedControlView.setOnButtonSelectedListener(this);
        setSelectedSegmentButton();

        fieldWidth = 60;
        numberOfButtons = mRadiusCategoryButtonText.length;
        totalWidth = numberOfButtons * fieldWidth;
        mCategorySegmentedControlView.addViews(this, mRadiusCategoryButtonText.length,
                totalWidth, 40, mRadiusCategoryButtonText);
        updateCategorySegmentedControl();

        updateDataSource();
    }

    /**
     * Add actions here.
     */
    private void prepareAction() {
        // The list view asks for newer rows through onNeedLatest, and the stream adapter forwards
        // avatar and photo taps to this activity.
        mStreamListView.setOnNeedLatestListener(this);

        mNearbyStreamArrayAdatper.setOnTapAvatarListener(this);
        mNearbyStreamArrayAdatper.setOnTapPhotoListener(this);

        // SegmentedControlView Listeners
        mCategorySegmentedControlView.setOnButtonSelectedListener(new SegmentedControlView.OnButtonSelectedListener() {

            @Override
            public void OnButtonSelected(SegmentedControlView segmentedControlView,
                    int selectedIndex) {
                // Maps radius button 0 to 4 to radius type 1, 3, 4, 6 or 7 and stores it only in
                // the field of the current source, so each tab keeps its own radius. Reselecting
                // the radius in effect skips restartLoad. Example: on the user tab with radius 6,
                // tapping button 1 sets mUserRadiusTypeId to 3 and restarts the user list.
                switch (selectedIndex + 1) {
                    case 1:
                        switch (mDataSourceTypeId) {
                            case 41:
                                if (mStreamRadiusTypeId != 1) {
                                    mStreamRadiusTypeId = 1;
                                    restartLoad();
                                }
                                break;

                            case 42:
                                if (mUserRadiusTypeId != 1) {
                                    mUserRadiusTypeId = 1;
                                    restartLoad();
                                }
                                break;

                            case 48:
                                if (mPlaceRadiusTypeId != 1) {
                                    mPlaceRadiusTypeId = 1;
                                    restartLoad();
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 2:

                        switch (mDataSourceTypeId) {
                            case 41:
                                if (mStreamRadiusTypeId != 3) {
                                    mStreamRadiusTypeId = 3;
                                    restartLoad();
                                }
                                break;

                            case 42:
                                if (mUserRadiusTypeId != 3) {
                                    mUserRadiusTypeId = 3;
                                    restartLoad();
                                }
                                break;

                            case 48:
                                if (mPlaceRadiusTypeId != 3) {
                                    mPlaceRadiusTypeId = 3;
                                    restartLoad();
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 3:
                        switch (mDataSourceTypeId) {
                            case 41:
                                if (mStreamRadiusTypeId != 4) {
                                    mStreamRadiusTypeId = 4;
                                    restartLoad();
                                }
                                break;

                            case 42:
                                if (mUserRadiusTypeId != 4) {
                                    mUserRadiusTypeId = 4;
                                    restartLoad();
                                }
                                break;

                            case 48:
                                if (mPlaceRadiusTypeId != 4) {
                                    mPlaceRadiusTypeId = 4;
                                    restartLoad();
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 4:
                        switch (mDataSourceTypeId) {
                            case 41:
                                if (mStreamRadiusTypeId != 6) {
                                    mStreamRadiusTypeId = 6;
                                    restartLoad();
                                }
                                break;

                            case 42:
                                if (mUserRadiusTypeId != 6) {
                                    mUserRadiusTypeId = 6;
                                    restartLoad();
                                }
                                break;

                            case 48:
                                if (mPlaceRadiusTypeId != 6) {
                                    mPlaceRadiusTypeId = 6;
                                    restartLoad();
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 5:
                        switch (mDataSourceTypeId) {
                            case 41:
                                if (mStreamRadiusTypeId != 7) {
                                    mStreamRadiusTypeId = 7;
                                    restartLoad();
                                }
                                break;

                            case 42:
                                if (mUserRadiusTypeId != 7) {
                                    mUserRadiusTypeId = 7;
                                    restartLoad();
                                }
                                break;

                            case 48:
                                if (mPlaceRadiusTypeId != 7) {
                                    mPlaceRadiusTypeId = 7;
                                    restartLoad();
                                }
                                break;

                            default:
                                break;

                        } // 'switch' condition ends
                        break;

                    default:
                        break;
                }
            }

        });

        mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the tapped row of the current source; position indexes that source's
                // adapter, and each case checks that the adapter has rows and the row is non-null.
                // A place row needs its PlaceTO, whose id and object are passed on.
                switch (mDataSourceTypeId) {
                    case 41:
                        if (mNearbyStreamArrayAdatper != null
                                && mNearbyStreamArrayAdatper.getCount() > 0) {
                            StreamCTO streamCTO = (StreamCTO) mNearbyStreamArrayAdatper
                                    .getItem(position);
                            if (streamCTO != null) {
                                showStream(streamCTO);
                            }
                        }
                        break;

                    case 42:
                        if (mNearbyUserArrayAdapter != null && mNearbyUserArrayAdapter.getCount() > 0) {
                            UserCTO userCTO = (UserCTO) mNearbyUserArrayAdapter.getItem(position);
                            if (userCTO != null) {
                                UserShowActivity.show(PlaceNearbyStreamUserActivity.this, userCTO.getUid(), userCTO);
                            }
                        }
                        break;

                    case 48:
                        if (mNearbyPlaceArrayAdapter != null && mNearbyPlaceArrayAdapter.getCount() > 0) {
                            PlaceCTO placeCTO = (PlaceCTO) mNearbyPlaceArrayAdapter.getItem(position);
                            if (placeCTO != null && placeCTO.getPlaceTO() != null) {
                                PlaceShowActivity.show(
                                        PlaceNearbyStreamUserActivity.this,
                                        placeCTO.getPlaceTO().getPuid(), placeCTO.getPlaceTO());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Footer View
        mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

        mMapViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sends at most 20 rows of the current source to a map screen, taken from the end
                // of its list; an empty or missing list returns without opening the map.
                switch (mDataSourceTypeId) {
                    case 41:
                        // View stream on the map

                        ArrayList<StreamCTO> showStreamList = new ArrayList<StreamCTO>();
                        ArrayList<StreamCTO> streamList = mNearbyStreamArrayAdatper.getStreamList();
                        if (streamList == null || streamList.isEmpty()) {
                            return;
                        }

                        // count - minCount + i walks the tail: with 35 rows minCount is 20 and
                        // indices 15 to 34 are copied; with 8 rows indices 0 to 7 are copied.
                        int count = streamList.size();
                        int minCount = Math.min(20, count);
                        for (int i = 0; i < minCount; i++) {
                            showStreamList.add(streamList.get(count - minCount + i));
                        }
                        MapStreamShowActivity.show(view.getContext(), showStreamList, null);
                        break;

                    case 42:
                        // View user on the map

                        ArrayList<UserCTO> showUserList = new ArrayList<UserCTO>();
                        ArrayList<UserCTO> userList = mNearbyUserArrayAdapter.getUserList();
                        if (userList == null || userList.isEmpty()) {
                            return;
                        }

                        count = userList.size();
                        minCount = Math.min(20, count);
                        for (int i = 0; i < minCount; i++) {
                            showUserList.add(userList.get(count - minCount + i));
                        }
                        MapUserShowActivity.show(view.getContext(), showUserList, null);
                        break;

                    case 48:
                        // View place on the map

                        ArrayList<PlaceCTO> showPlaceList = new ArrayList<PlaceCTO>();
                        ArrayList<PlaceCTO> placeList = mNearbyPlaceArrayAdapter.getPlaceList();
                        if (placeList == null || placeList.isEmpty()) {
                            return;
                        }

                        count = placeList.size();
                        minCount = Math.min(20, count);
                        for (int i = 0; i < minCount; i++) {
                            showPlaceList.add(placeList.get(count - minCount + i));
                        }
                        MapPlaceShowActivity.show(view.getContext(), showPlaceList, null);
                        break;

                    default:
                        break;
                }
            }

        });

        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button just finishes the activity through cancel.
                cancel();
            }

        });

        mFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the filter screen for the current source with its request code; the answer
                // comes back through onActivityResult.
                switch (mDataSourceTypeId) {
                    case 41:
                        PlaceStreamFilterActivity.showForResult(
                                PlaceNearbyStreamUserActivity.this,
                                REQUEST_CODE_PLACE_STREAM_FILTER);
                        break;

                    case 42:
                        NearbyUserFilterActivity.showForResult(PlaceNearbyStreamUserActivity.this,
                                REQUEST_CODE_NEARBY_USER_FILTER);
                        break;

                    case 48:
                        NearbyPlaceFilterActivity.showForResult(PlaceNearbyStreamUserActivity.this,
                                REQUEST_CODE_NEARBY_PLACE_FILTER);
                        break;

                    default:
                        break;
                }
            }

        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores true under SIS_RUNNING_KEY when any fetch task is running at save time; otherwise
        // the key is left absent.
        super.onSaveInstanceState(outState);

        // Save the running status of all the asynchronous tasks
        if (mGetLatestNearbyStreamTask != null
                && mGetLatestNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetOlderNearbyStreamTask != null
                && mGetOlderNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetLatestNearbyUserTask != null
                && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetOlderNearbyUserTask != null
                && mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetLatestNearbyPlaceTask != null
                && mGetLatestNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetOlderNearbyPlaceTask != null
                && mGetOlderNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) // onRestoreInstanceState(Bundle)
    // will only be called if
    // there is a previously
    // saved state
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by handleException to suppress the retry dialog.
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
        // Cancels each running fetch with interruption before the activity is destroyed; AsyncTask
        // runs onCancelled instead of onPostExecute for a cancelled task, so no result reaches the
        // adapters afterwards.
        if (mGetLatestNearbyStreamTask != null
                && mGetLatestNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestNearbyStreamTask.cancel(true);
        }

        if (mGetOlderNearbyStreamTask != null
                && mGetOlderNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderNearbyStreamTask.cancel(true);
        }

        if (mGetLatestNearbyUserTask != null
                && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestNearbyUserTask.cancel(true);
        }

        if (mGetOlderNearbyUserTask != null
                && mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderNearbyUserTask.cancel(true);
        }

        if (mGetLatestNearbyPlaceTask != null
                && mGetLatestNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestNearbyPlaceTask.cancel(true);
        }

        if (mGetOlderNearbyPlaceTask != null
                && mGetOlderNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderNearbyPlaceTask.cancel(true);
        }
        super.onDestroy();
    }

    private void cancel() {
        finish();
    }

    private void showStream(StreamCTO streamCTO) {
        // Opening a stream is delegated to ActivityUtils.
        ActivityUtils.showStream(this, streamCTO);
    }

    /**
     * Reads the place and starting tab from the extras. A PlaceTO extra wins, and its id and
     * coordinates overwrite the separate extras. Without one, a non-empty puid or a coordinate
     * pair not both zero is wrapped in a new PlaceTO with type 0 and null trailing fields.
     * Example: longitude 12.5 and latitude 0.0 alone give a PlaceTO with a null id at those
     * coordinates. With nothing usable, finish() is requested.
     */
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mPuid = bundle.getString(INTENT_EXTRA_PLACE_ID);
            mPlaceTO = bundle.getParcelable(INTENT_EXTRA_PLACE_TO);

            mLongitude = bundle.getDouble(INTENT_EXTRA_PLACE_LONGITUDE);
            mLatitude = bundle.getDouble(INTENT_EXTRA_PLACE_LATITUDE);
            if (mPlaceTO == null && StringUtils.isNullOrEmpty(mPuid) && mLongitude == 0.0D
                    && mLatitude == 0.0D) {
                finish();
            }

            if (mPlaceTO == null) {
                if (StringUtils.isNullOrEmpty(mPuid) == false) {
                    // The coordinates here are whatever the extras held, 0.0 when absent, since
                    // Bundle.getDouble defaults to 0.
                    mPlaceTO = new PlaceTO(mPuid, (byte) 0, mLongitude, mLatitude, null, null);
                } else if (mLongitude != 0.0D || mLatitude != 0.0D) {
                    mPlaceTO = new PlaceTO(mPuid, (byte) 0, mLongitude, mLatitude, null, null);
                }
            } else {
                mPuid = mPlaceTO.getPuid();
                mLongitude = mPlaceTO.getLongitude();
                mLatitude = mPlaceTO.getLatitude();
            }

            // A missing extra reads as 0 and keeps the default tab of 41.
            int datasourceTypeId = bundle.getInt(INTENT_EXTRA_DATA_SOURCE_TYPE_ID);
            if (datasourceTypeId > 0) {
                mDataSourceTypeId = datasourceTypeId;
            }
        }
    }

    /**
     * Points the shared list view at the current source's adapter. The footer is detached and
     * re-added before setAdapter because older ListView versions accept footer views only before
     * an adapter is set; addFooter leaves it hidden until updateProgress decides its content. The
     * adapter's own refresh() is called afterwards.
     */
    private void updateDataSource() {
        switch (mDataSourceTypeId) {
            case 41:
                if (mIsListViewFooterAdded) {
                    removeFooter();
                }
                addFooter();
                mStreamListView.setAdapter(mNearbyStreamArrayAdatper);
                refresh();
                break;

            case 42:
                if (mIsListViewFooterAdded) {
                    removeFooter();
                }
                addFooter();
                mStreamListView.setAdapter(mNearbyUserArrayAdapter);
                refresh();
                break;

            case 48:
                if (mIsListViewFooterAdded) {
                    removeFooter();
                }
                addFooter();
                mStreamListView.setAdapter(mNearbyPlaceArrayAdapter);
                refresh();
                break;

            default:
                break;
        }
    }

    /**
     * Highlights the source button for the parsed mDataSourceTypeId, mapping 41, 42, 48 to buttons
     * 0, 1, 2 as the inverse of OnButtonSelected.
     */
    private void setSelectedSegmentButton() {
        switch (mDataSourceTypeId) {
            case 41:
                mDatasourceSegmentedControlView.setSelectedButton(0);
                break;

            case 42:
                mDatasourceSegmentedControlView.setSelectedButton(1);
                break;

            case 48:
                mDatasourceSegmentedControlView.setSelectedButton(2);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the filter button for each known source and highlights the current source's radius,
     * mapping radius type 1, 3, 4, 6, 7 to button 0 to 4 as the inverse of the radius listener.
     * Any other radius value, for instance one set by a filter screen outside this set, passes -1
     * to setSelectedButton. Example: entering the user tab with the default radius 6 highlights
     * button 3.
     */
    private void updateCategorySegmentedControl() {
        switch (mDataSourceTypeId) {
            case 41:
                mFilterButton.setVisibility(View.VISIBLE);
                break;

            case 42:
                mFilterButton.setVisibility(View.VISIBLE);
                break;

            case 48:
                mFilterButton.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        // Set Selected Button
        switch (mDataSourceTypeId) {
            case 41:
                switch (mStreamRadiusTypeId) {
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

            case 42:
                switch (mUserRadiusTypeId) {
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

            case 48:
                switch (mPlaceRadiusTypeId) {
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

            default:
                break;

        } // 'switch' mDataSourceTypeId case ends

    }

    private void updateProgress(String text) {
        // The indicator exists only between showProgress and hideProgress.
        mProgressIndicatorView.updateProgressText(text);
    }

    /**
     * Creates the indicator once and centres it over the root layout; a call while it is shown
     * does nothing, so overlapping fetches share one indicator.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, relativeLayoutParams);
        }
    }

    /**
     * Fades out and removes the indicator, then clears the field so the next showProgress builds a
     * fresh one.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * Hands a fetched list and refresh type to the current source's adapter; the lists given for
     * the other two sources are ignored.
     */
    private void refresh(ArrayList<StreamCTO> streamCTOList, ArrayList<UserCTO> userCTOList, ArrayList<PlaceCTO> placeCTOList,
                         int refreshTypeId) {
        switch (mDataSourceTypeId) {
            case 41:
                if (mNearbyStreamArrayAdatper != null) {
                    mNearbyStreamArrayAdatper.refresh(streamCTOList, refreshTypeId);
                }
                break;

            case 42:
                if (mNearbyUserArrayAdapter != null) {
                    mNearbyUserArrayAdapter.refresh(userCTOList, refreshTypeId);
                }
                break;

            case 48:
                if (mNearbyPlaceArrayAdapter != null) {
                    mNearbyPlaceArrayAdapter.refresh(placeCTOList, refreshTypeId);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Calls the no-argument refresh of the current source's adapter, skipping a null adapter or an
     * unknown source.
     */
    private void refresh() {
        switch (mDataSourceTypeId) {
            case 41:
                if (mNearbyStreamArrayAdatper != null) {
                    mNearbyStreamArrayAdatper.refresh();
                }
                break;

            case 42:
                if (mNearbyUserArrayAdapter != null) {
                    mNearbyUserArrayAdapter.refresh();
                }
                break;

            case 48:
                if (mNearbyPlaceArrayAdapter != null) {
                    mNearbyPlaceArrayAdapter.refresh();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Scrolls to the first row, used after newer rows are merged at the top.
     */
    private void goTop() {
        if (mStreamListView != null) {
            mStreamListView.setSelection(0);
        }
    }

    /**
     * Used after an older page is merged through the three-argument refresh. Example: 60 rows and
     * a page size of 20 give selection 39; 20 rows or fewer clamp to 0.
     */
    private void cleanupScroll() {
        if (mStreamListView != null) {
            int selection = count() - mPageSize - 1; // - 1: Load More footer
            // view is included .
            if (selection < 0) {
                selection = 0;
            }
            mStreamListView.setSelection(selection);
        }
    }

    /**
     * Attaches the footer once, hidden; the flag prevents a second addFooterView of the same view.
     */
    private void addFooter() {
        if (mIsListViewFooterAdded == false) {
            mLoadMoreTextView.setVisibility(View.GONE);
            mStreamListView.addFooterView(mLoadMoreTextView);
            mIsListViewFooterAdded = true;
        }
    }

    /**
     * Detaches unconditionally and clears the flag; updateDataSource checks mIsListViewFooterAdded
     * before calling it.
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

    /**
     * Footer text is applied through WidgetUtils so the footer layout stays owned by that helper.
     */
    private void updateFooter(String text) {
        WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, text);
    }

    /**
     * Decides whether the given source has no further pages, based on mRequestTypeId of the
     * request just finished. A page is short when it has fewer than 0.66 × mPageSize rows: with 20
     * the limit is 13.2, so 13 rows or fewer, or null, is short and 14 is not. After a latest
     * request the flag is only set, and only while the list is still empty, since onPostExecute
     * calls this before merging; after an older request it is set when short and cleared
     * otherwise.
     */
    public void isLastStream(ArrayList<?> streamCTOList, int datasourceTypeId) {
        switch (mRequestTypeId) {
            case 1:
                // isEmpty() checks the adapter of mDataSourceTypeId, not of the datasourceTypeId
                // argument.
                if (isEmpty()
                        && (streamCTOList == null || streamCTOList.size() < 0.66F * mPageSize)) {
                    switch (datasourceTypeId) {
                        case 41:
                            mIsStreamLastStream = true;
                            break;

                        case 42:
                            mIsUserLastStream = true;
                            break;

                        case 48:
                            mIsPlaceLastStream = true;
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 2:
                if (streamCTOList == null || streamCTOList.size() < 0.66F * mPageSize) {
                    switch (datasourceTypeId) {
                        case 41:
                            mIsStreamLastStream = true;
                            break;

                        case 42:
                            mIsUserLastStream = true;
                            break;

                        case 48:
                            mIsPlaceLastStream = true;
                            break;

                        default:
                            break;

                    }
                } else {
                    switch (datasourceTypeId) {
                        case 41:
                            mIsStreamLastStream = false;
                            break;

                        case 42:
                            mIsUserLastStream = false;
                            break;

                        case 48:
                            mIsPlaceLastStream = false;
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
     * Reports whether the current source's adapter has no rows; a null adapter or unknown source
     * counts as empty.
     */
    private boolean isEmpty() {
        boolean isEmptyStream = true;
        switch (mDataSourceTypeId) {

            case 41:
                isEmptyStream = (mNearbyStreamArrayAdatper == null) ? true : mNearbyStreamArrayAdatper.isEmpty();
                break;

            case 42:
                isEmptyStream = (mNearbyUserArrayAdapter == null) ? true : mNearbyUserArrayAdapter.isEmpty();
                break;

            case 48:
                isEmptyStream = (mNearbyPlaceArrayAdapter == null) ? true : mNearbyPlaceArrayAdapter.isEmpty();
                break;

            default:
                break;
        }
        return isEmptyStream;
    }

    /**
     * Number of items in the current list.
     */
    private int count() {
        // A null adapter or unknown source yields 0.
        int count = 0;
        switch (mDataSourceTypeId) {
            case 41:
                count = (mNearbyStreamArrayAdatper == null) ? 0 : mNearbyStreamArrayAdatper
                        .getCount();
                break;

            case 42:
                count = (mNearbyUserArrayAdapter == null) ? 0 : mNearbyUserArrayAdapter
                        .getCount();
                break;

            case 48:
                count = (mNearbyPlaceArrayAdapter == null) ? 0 : mNearbyPlaceArrayAdapter
                        .getCount();
                break;

            default:
                break;
        }
        return count;
    }

    /**
     * restartLoad runs this on a non-empty list before fetching a fresh first page.
     */
    private void cleanup() {
        switch (mDataSourceTypeId) {
            case 41:
                if (mNearbyStreamArrayAdatper != null) {
                    mNearbyStreamArrayAdatper.cleanup();
                }
                break;

            case 42:
                if (mNearbyUserArrayAdapter != null) {
                    mNearbyUserArrayAdapter.cleanup();
                }
                break;

            case 48:
                if (mNearbyPlaceArrayAdapter != null) {
                    mNearbyPlaceArrayAdapter.cleanup();
                }
                break;

            default:
                break;
        }
    }

    /**
     * If no more data, hide the Load More footer. Otherwise show it.
     */
    private void updateProgress() {
        // Three outcomes per source: an empty list after a completed fetch shows a "nothing
        // nearby" message and drops the click handler so it cannot start loadMore; a non-empty
        // list that is not at its last page shows Load More with the handler restored; a non-empty
        // list at its last page hides the footer. An empty list with no answer yet leaves the
        // footer as it was, hidden after addFooter.
        if (isEmpty()) {
            // No data found.
            switch (mDataSourceTypeId) {
                case 41:
                    if (mIsStreamReceived) {
                        // Show 'No Stream Found' msg
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.UserHomeStream_no_nearby_stream));
                        mLoadMoreTextView.setOnClickListener(null);
                    }
                    break;

                case 42:
                    if (mIsUserReceived) {
                        // Show 'No User Found' msg
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_no_nearby_user));
                        mLoadMoreTextView.setOnClickListener(null);
                    }
                    break;

                case 48:
                    if (mIsPlaceReceived) {
                        // Show 'No Place Found' msg
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.HomePlaceAcitivty_no_nearby_place));
                        mLoadMoreTextView.setOnClickListener(null);
                    }
                    break;
                default:
                    break;
            }

        } else {
            // is not empty.
            switch (mDataSourceTypeId) {
                case 41:
                    if (mIsStreamLastStream) {
                        // No more stream data
                        hideFooter();
                    } else {
                        // More stream data
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                        mLoadMoreTextView
                                .setOnClickListener(mLoadMoreButtonOnClickListener);
                    }
                    break;

                case 42:
                    if (mIsUserLastStream) {
                        // No more user data
                        hideFooter();
                    } else {
                        // More user data
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                        mLoadMoreTextView
                                .setOnClickListener(mLoadMoreButtonOnClickListener);
                    }
                    break;

                case 48:
                    if (mIsPlaceLastStream) {
                        // No more place data
                        hideFooter();
                    } else {
                        // More place data
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                        mLoadMoreTextView
                                .setOnClickListener(mLoadMoreButtonOnClickListener);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Acts on a failure left by a task and then clears it. Code 4 increments mRetryNo and either
     * schedules tryAgain after 500 ms through a Timer or, when the activity is not paused, ends
     * the loading state and shows a retry dialog. Code 401 logs out, reopens login with the
     * current intent and finishes. Other codes leave the list as it is.
     */
    private void handleException() {
        if (mException != null) {
            int exceptionCode = mException.getExceptionCode();
            switch (exceptionCode) {
                // Network I/O error
                case 4:
                    mIsInfoRetrieved = false;
                    mRetryNo++;
                    if (mRetryNo <= 0) {
                        long delay = 500;
                        Timer timer = new Timer();
                        try {
                            // The TimerTask runs on the Timer's own thread, so tryAgain is posted
                            // through runOnUiThread because it touches views and starts
                            // AsyncTasks.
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
                        } catch (IllegalArgumentException ex) {
                            // The timer has been cancelled
                        } catch (IllegalStateException ex) {
                            // The timer has been cancelled
                        }
                    } else {
                        // onStopLoading runs first so the indicator and footer are reset before
                        // the dialog appears.
                        if (mIsPaused == false) {
                            this.onStopLoading();
                            tryAgain(
                                    StringUtils
                                            .getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
                                    StringUtils
                                            .getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                        }
                    }
                    break;

                // Unauthorized
                case 401:
                    // Not logged in, go to login page
                    LoginAuth.logoutAndCleanup();
                    // The current intent is passed on so the login screen receives the original
                    // request.
                    UserLoginActivity.show(this, getIntent());
                    finish();
                    break;

                default:
                    break;
            }
            // Cleared in every case, so a later empty but successful result is not taken for a
            // failure.
            mException = null;
        }
    }

    /**
     * Repeats the failed kind of request from mRequestTypeId: 1 repeats refreshLatest and 2
     * repeats loadMore, both rebuilding their cursors from the rows currently shown.
     */
    private void tryAgain() {
        switch (mRequestTypeId) {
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

    /** Alert dialog for try again */
    private void tryAgain(String title, String message) {
        // The positive button retries through tryAgain(); the negative one only dismisses, leaving
        // the list unchanged until the user acts again.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryAgain();
                    }

                })

                .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                }).show();
    }

    /**
     * Reinitialize variables and retrieve the first page of data.
     */
    private void restartLoad() {
        // Without a place no request can be built, so the screen stays empty.
        if (mPlaceTO == null && StringUtils.isNullOrEmpty(mPuid)) {
            return;
        }
        // All cursors are reset, not only those of the current source, so the first request
        // carries no bounds.
        mAfterTime = 0L;
        mBeforeTime = 0L;
        mBeforeCursor = 0L;
        mAfterCursor = 0L;
        mBeforeUid = 0;
        mAfterUid = 0;
        mBeforePuid = null;
        mAfterPuid = null;

        updateCategorySegmentedControl();

        // Only the current source's flags and page number are reset; other tabs keep their state
        // until restarted themselves.
        switch (mDataSourceTypeId) {
            case 41:
                mIsStreamLastStream = false;
                mIsStreamReceived = false;
                mStreamPageNo = 0;
                break;

            case 42:
                mIsUserLastStream = false;
                mIsUserReceived = false;
                mUserPageNo = 0;
                break;

            case 48:
                mIsPlaceLastStream = false;
                mIsPlaceReceived = false;
                mPlacePageNo = 0;
                break;

            default:
                break;
        }

        mRequestTypeId = 1;

        // Cleaning before the request makes the first page replace the rows instead of extending
        // them.
        if (this.isEmpty() == false) {
            this.cleanup();
        }
        // Get the first page from server
        doGetLatestObject();
    }

    /**
     * Fetches rows newer than the top row. An empty list goes through restartLoad instead. The top
     * row's identifiers become the lower bound; places have no time bound and use only the puid.
     */
    public void refreshLatest() {
        if (mPlaceTO == null && StringUtils.isNullOrEmpty(mPuid)) {
            return;
        }

        // Reset the data if necessary
        if (isEmpty()) {
            restartLoad();
            return;
        }

        // ActivityUtils.shouldRefreshLastest can veto the request for this source; the latest
        // tasks record each fetch through ActivityUtils.updateRefreshTime.
        if ( ActivityUtils.shouldRefreshLastest(mDataSourceTypeId) == false)
        {
            return;
        }

        mRequestTypeId = 1;
        // Set the previous top item as the lower bound
        switch (mDataSourceTypeId) {
            case 41:
                // The casts assume the adapter holds its source's row type; row 0 exists because
                // the empty case returned above.
                mAfterCursor = ((StreamCTO) mNearbyStreamArrayAdatper.getItem(0)).getSid();
                mAfterTime = ((StreamCTO) mNearbyStreamArrayAdatper.getItem(0)).getCreatedAt();
                mBeforeTime = 0L;
                mBeforeCursor = 0L;
                mStreamPageNo = 0;
                break;

            case 42:
                mAfterUid = ((UserCTO) mNearbyUserArrayAdapter.getItem(0)).getUid();
                mAfterTime = ((UserCTO) mNearbyUserArrayAdapter.getItem(0)).getCreatedAt();
                mBeforeUid = 0;
                mBeforeTime = 0L;
                mUserPageNo = 0;
                break;

            case 48:
                mAfterPuid = ((PlaceCTO) mNearbyPlaceArrayAdapter.getItem(0)).getPlaceTO().getPuid();
                mBeforePuid = null;
                mAfterTime = 0L;
                mBeforeTime = 0L;
                mPlacePageNo = 0;
                break;

            default:
                break;
        }

        DebugUtils.logInfo(TAG, "refreshLatest  doGetLatestStream");
        this.doGetLatestObject();
    }

    /**
     * Fetches the page older than the bottom row, which becomes the upper bound while the "after"
     * bounds are cleared. The request goes out only with a usable bound: a positive sid or time
     * for streams, a positive uid or time for users, a non-empty puid for places. An empty list
     * does nothing.
     */
    private void loadMore() {
        if (this.isEmpty() == false) {
            switch (mDataSourceTypeId) {
                case 41:
                    if (mNearbyStreamArrayAdatper != null && mNearbyStreamArrayAdatper.getCount() > 0) {
                        StreamCTO streamCTO = (StreamCTO) mNearbyStreamArrayAdatper.getItem(mNearbyStreamArrayAdatper.getCount() - 1);
                        mBeforeCursor = streamCTO.getSid();
                        mBeforeTime = streamCTO.getCreatedAt();
                        mAfterTime = 0L;
                        mAfterCursor = 0L;
                        mStreamPageNo = 0;
                        if ((mBeforeCursor > 0) || (mBeforeTime > 0)) {
                            this.doGetOlderObject();
                        }
                    }
                    break;

                case 42:
                    if (mNearbyUserArrayAdapter != null && mNearbyUserArrayAdapter.getCount() > 0) {
                        UserCTO userCTO = (UserCTO) mNearbyUserArrayAdapter.getItem(mNearbyUserArrayAdapter.getCount() - 1);
                        if (userCTO != null) {
                            mBeforeUid = userCTO.getUid();
                            mBeforeTime = userCTO.getCreatedAt();
                            mAfterUid = 0;
                            mAfterTime = 0L;
                            mUserPageNo = 0;
                            if ((mBeforeUid > 0) || (mBeforeTime > 0)) {
                                this.doGetOlderObject();
                            }
                        }
                    }
                    break;

                case 48:
                    if (mNearbyPlaceArrayAdapter != null && mNearbyPlaceArrayAdapter.getCount() > 0) {
                        PlaceCTO placeCTO = (PlaceCTO) mNearbyPlaceArrayAdapter.getItem(mNearbyPlaceArrayAdapter.getCount() - 1);
                        mBeforePuid = placeCTO.getPuid();
                        mAfterPuid = null;
                        mBeforeTime = 0L;
                        mAfterTime = 0L;
                        mPlacePageNo = 0;
                        if (StringUtils.isNullOrEmpty(mBeforePuid) == false) {
                            this.doGetOlderObject();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Called when a retrieval starts.
     */
    private void onRetrieveBegin() {
        // Called from every task's onPreExecute on the UI thread, so the indicator appears before
        // the worker starts.
        mIsLoading = true;
        this.showProgress();
    }

    /**
     * Ends a fetch: hides the indicator, restores the footer background turned green by the Load
     * More click and redraws the footer through updateProgress, which relies on isLastStream and
     * the received flags having been set first.
     */
    private void onStopLoading() {
        mIsLoading = false;
        this.hideProgress();
        mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
        this.updateProgress();
    }

    /**
     * Starts the latest task of the current source unless one is already running, in which case a
     * warning is logged and nothing else happens, so repeated triggers do not double-fetch. The
     * task reads the cursor and filter fields itself when doInBackground runs.
     */
    private void doGetLatestObject() {
        switch (mDataSourceTypeId) {
            case 41:
                if (mGetLatestNearbyStreamTask != null
                        && mGetLatestNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                    return;
                }

                mIsLoading = true;
                mRequestTypeId = 1;
                mGetLatestNearbyStreamTask = new GetLatestNearbyStreamTask().execute(mAfterTime);

                break;

            case 42:
                if (mGetLatestNearbyUserTask != null
                        && mGetLatestNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                    return;
                }

                mIsLoading = true;
                mRequestTypeId = 1;
                mGetLatestNearbyUserTask = new GetLatestNearbyUserTask().execute(mAfterTime);

                break;

            case 48:
                if (mGetLatestNearbyPlaceTask != null
                        && mGetLatestNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                    return;
                }

                mIsLoading = true;
                mRequestTypeId = 1;
                mGetLatestNearbyPlaceTask = new GetLatestNearbyPlaceTask().execute(mAfterTime);

                break;

            default:
                break;
        }
    }

    /**
     * Same guard for older pages; latest and older tasks of a source are tracked separately, so
     * one of each can run at the same time.
     */
    private void doGetOlderObject() {
        switch (mDataSourceTypeId) {
            case 41:
                if (mGetOlderNearbyStreamTask != null
                        && mGetOlderNearbyStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                    return;
                }
                mIsLoading = true;
                mRequestTypeId = 2;
                mGetOlderNearbyStreamTask = new GetOlderNearbyStreamTask().execute(mBeforeTime);

                break;

            case 42:
                if (mGetOlderNearbyUserTask != null
                        && mGetOlderNearbyUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                    return;
                }
                mIsLoading = true;
                mRequestTypeId = 2;
                mGetOlderNearbyUserTask = new GetOlderNearbyUserTask().execute(mBeforeTime);

                break;

            case 48:
                if (mGetOlderNearbyPlaceTask != null
                        && mGetOlderNearbyPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                    return;
                }
                mIsLoading = true;
                mRequestTypeId = 2;
                mGetOlderNearbyPlaceTask = new GetOlderNearbyPlaceTask().execute(mBeforeTime);

                break;

            default:
                break;
        }
    }

    /** An async task for getting a latest Stream List. */
    private class GetLatestNearbyStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Runs on the worker thread and reads the activity's place, radius, type and "after"
         * fields directly. A TOAException is logged and stored in mException and null is returned,
         * which onPostExecute treats as failure.
         */
        @Override
        public ArrayList<StreamCTO> doInBackground(Long... afterTime) {
            ArrayList<StreamCTO> streamList = null;
            try {
                streamList = PlaceTOA.getLatestPlaceStreamTimeList(mPlaceTO, mStreamRadiusTypeId, mNearbyStreamTypeId, mStreamRankTypeId, mStreamPageNo, mPageSize, mAfterTime, mAfterCursor);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }

            return streamList;
        }

        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            if (streamList != null) {
                mRetryNo = 0;
            }
            mIsStreamReceived = true;

            isLastStream(streamList, 41);
            if (streamList == null || streamList.isEmpty()) {
                mGetLatestNearbyStreamTask = null;
                if (mException != null) {
                    mIsStreamReceived = false;
                    handleException();
                }
            } else {
                if (mNearbyStreamArrayAdatper != null) {
                    // Stream type 2 switches to the three-argument refresh with 0.33 from 38
                    // existing rows, other types with 0.25 from 58; below those counts the
                    // two-argument form is used.
                    switch (mNearbyStreamTypeId) {
                        case 2:
                            if (mNearbyStreamArrayAdatper.getCount() >= 38) {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        1, 0.33F);
                            } else {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        1);
                            }

                            break;
                        default:
                            if (mNearbyStreamArrayAdatper.getCount() >= 58) {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        1, 0.25F);
                            } else {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        1);
                            }
                            break;
                    }

                }

                goTop();
                mGetLatestNearbyStreamTask = null;
                onStopLoading();
            }
            // Recorded after empty and failed replies as well as successful ones.
            ActivityUtils.updateRefreshTime(41);
            onStopLoading();
            mGetLatestNearbyStreamTask = null;
        }

    }

    /** An async task for getting a latest User List. */
    private class GetLatestNearbyUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<UserCTO> doInBackground(Long... afterTime) {
            ArrayList<UserCTO> userList = null;
            try {
                userList = PlaceTOA.getLatestPlaceCheckinUserList(mPlaceTO, mUserRadiusTypeId, mCheckinUserTypeId,
                        mUserRankTypeId, mIsDistinct, mFriendshipTypeId, mUserPageNo, mPageSize, mAfterTime, mBeforeUid, mAfterUid);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }

            return userList;
        }

        @Override
        public void onPostExecute(ArrayList<UserCTO> userList) {
            if (userList != null) {
                mRetryNo = 0;
            }
            mIsUserReceived = true;

            isLastStream(userList, 42);
            if (userList == null || userList.isEmpty()) {
                mGetLatestNearbyUserTask = null;
                if (mException != null) {
                    mIsUserReceived = false;
                    handleException();
                }
            } else {
                if (mNearbyUserArrayAdapter != null) {
                    if (mNearbyUserArrayAdapter.getCount() >= 58) {
                        mNearbyUserArrayAdapter.refresh(userList,
                                1, 0.25F);
                    } else {
                        mNearbyUserArrayAdapter.refresh(userList,
                                1);
                    }
                }

                goTop();
                mGetLatestNearbyUserTask = null;
                onStopLoading();
            }
            ActivityUtils.updateRefreshTime(42);
            onStopLoading();
            mGetLatestNearbyUserTask = null;
        }

    }

    /** An async task for getting a latest Place List. */
    private class GetLatestNearbyPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<PlaceCTO> doInBackground(Long... afterTime) {
            ArrayList<PlaceCTO> placeList = null;
            try {
                placeList = PlaceTOA.getLatestNearbyPlaceList(mPlaceTO, mNearbyPlaceCategoryId, mPlaceRadiusTypeId,
                		mPlaceRankTypeId, mPlacePageNo, mPageSize, mAfterTime, mBeforePuid, mAfterPuid);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }

            return placeList;
        }

        @Override
        public void onPostExecute(ArrayList<PlaceCTO> placeList) {
            if (placeList != null) {
                mRetryNo = 0;
            }
            mIsPlaceReceived = true;
            isLastStream(placeList, 48);
            if (placeList == null || placeList.isEmpty()) {
                mGetLatestNearbyPlaceTask = null;
                if (mException != null) {
                    mIsPlaceReceived = false;
                    handleException();
                }
            } else {
                if (mNearbyPlaceArrayAdapter != null) {
                    if (mNearbyPlaceArrayAdapter.getCount() >= 58) {
                        mNearbyPlaceArrayAdapter.refresh(placeList,
                                1, 0.25F);
                    } else {
                        mNearbyPlaceArrayAdapter.refresh(placeList,
                                1);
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

    /** An async task for getting an older Stream List. */
    private class GetOlderNearbyStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... beforeTime) {
            ArrayList<StreamCTO> streamList = null;
            try {
                streamList = PlaceTOA.getOlderPlaceStreamTimeList(mPlaceTO, mStreamRadiusTypeId,
                		mNearbyStreamTypeId, mStreamRankTypeId, mStreamPageNo, mPageSize, mBeforeTime, mBeforeCursor);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }

            return streamList;
        }

        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            if (streamList != null) {
                mRetryNo = 0;
            }
            mIsStreamReceived = true;

            isLastStream(streamList, 41);
            if (streamList == null || streamList.isEmpty()) {
                mGetOlderNearbyStreamTask = null;
                if (mException != null) {
                    mIsStreamReceived = false;
                    handleException();
                }
            } else
            {
                if (mNearbyStreamArrayAdatper != null) {
                    switch (mNearbyStreamTypeId) {
                        case 2:
                            if (mNearbyStreamArrayAdatper.getCount() >= 38) {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        2, 0.33F);
                                cleanupScroll();
                            } else {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        2);
                            }
                            break;

                        default:
                            if (mNearbyStreamArrayAdatper.getCount() >= 58) {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        2, 0.25F);
                                cleanupScroll();
                            }
                            else {
                                mNearbyStreamArrayAdatper.refresh(streamList,
                                        2);
                            }
                            break;

                    }
                }

                mGetOlderNearbyStreamTask = null;
                onStopLoading();
            }

            onStopLoading();
            mGetOlderNearbyStreamTask = null;
        }
    }

    /** An async task for getting an older User List. */
    private class GetOlderNearbyUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<UserCTO> doInBackground(Long... beforeTime) {
            ArrayList<UserCTO> userList = null;
            try {
                userList = PlaceTOA.getOlderPlaceCheckinUserList(mPlaceTO, mUserRadiusTypeId,
                        mCheckinUserTypeId, mUserRankTypeId, mIsDistinct, mFriendshipTypeId,
                        mUserPageNo, mPageSize, mBeforeTime, mBeforeUid, mAfterUid);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }

            return userList;
        }

        @Override
        public void onPostExecute(ArrayList<UserCTO> userList) {
            if (userList != null) {
                mRetryNo = 0;
            }
            mIsUserReceived = true;

            isLastStream(userList, 42);
            if (userList == null || userList.isEmpty()) {
                mGetOlderNearbyUserTask = null;
                if (mException != null) {
                    mIsUserReceived = false;
                    handleException();
                }
            } else
            {
                if (mNearbyUserArrayAdapter != null) {
                    if (mNearbyUserArrayAdapter.getCount() >= 58) {
                        mNearbyUserArrayAdapter.refresh(userList, 2, 0.25F);
                        cleanupScroll();
                    } else {
                        mNearbyUserArrayAdapter.refresh(userList,
                                2);
                    }
                }

                mGetOlderNearbyUserTask = null;
                onStopLoading();
            }

            onStopLoading();
            mGetOlderNearbyUserTask = null;
        }
    }

    /** An async task for getting an older Place List. */
    private class GetOlderNearbyPlaceTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<PlaceCTO> doInBackground(Long... beforeTime) {
            ArrayList<PlaceCTO> placeList = null;
            try {
                placeList = PlaceTOA.getOlderNearbyPlaceList(mPlaceTO, mNearbyPlaceCategoryId, mPlaceRadiusTypeId,
                		mPlaceRankTypeId, mPlacePageNo, mPageSize, mBeforeTime, mBeforePuid, mAfterPuid);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
            }

            return placeList;
        }

        @Override
        public void onPostExecute(ArrayList<PlaceCTO> placeList) {
            if (placeList != null) {
                mRetryNo = 0;
            }
            mIsPlaceReceived = true;
            isLastStream(placeList, 48);
            if (placeList == null || placeList.isEmpty()) {
                mGetOlderNearbyPlaceTask = null;
                if (mException != null) {
                    mIsPlaceReceived = false;
                    handleException();
                }
            } else {
                if (mNearbyPlaceArrayAdapter != null) {
                    if (mNearbyPlaceArrayAdapter.getCount() >= 58) {
                        mNearbyPlaceArrayAdapter.refresh(placeList,
                                2, 0.25F);
                        cleanupScroll();
                    } else {
                        mNearbyPlaceArrayAdapter.refresh(placeList,
                                2);
                    }
                }

                mGetOlderNearbyPlaceTask = null;
                onStopLoading();
            }
            onStopLoading();
            mGetOlderNearbyPlaceTask = null;
        }

    }

}

/*
 * Shows one user's profile screen: avatar, latest status with an optional photo and source link,
 * statistics and profile rows, a map pin for the user's place, a fixed action list, and a paged
 * stream of the user's own posts. The user arrives either as a parcelled UserCTO or as a bare id.
 * onCreate finds the views, builds the adapters, fills the static parts and wires the listeners in
 * that order, then renders the passed data or fetches the profile, and always starts loading the
 * newest stream page. Four AsyncTasks (latest stream, older stream, profile, follow) make network
 * calls off the UI thread and report back through shared fields: the time cursors, the single
 * mException slot and one "retrieved" flag per request. Failures go to handleException, which
 * shows a toast, offers a try-again dialog that reissues every failed request, or sends the user
 * to log in.
 */
package com.draveno.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.BaseMapActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.album.PhotoViewerActivity;
import com.draveno.activity.map.MapSearchPlaceActivity;
import com.draveno.activity.place.CheckinFavoritePlaceActivity;
import com.draveno.activity.place.PlaceCheckinActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.activity.stream.UserHomeSelfStreamActivity;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowUserNotificationMethodCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.datasource.IntentArrayAdapter;
import com.draveno.datasource.PropertyArrayAdapter;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.security.LoginAuth;
import com.draveno.to.FollowingUserTO;
import com.draveno.to.IntentTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.PropertyTO;
import com.draveno.to.RewardTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserFollowerTOA;
import com.draveno.toa.UserStreamTOA;
import com.draveno.toa.UserTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.DebugUtils;
import com.draveno.util.HtmlUtils;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
import com.draveno.wao.WAOUtils;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.OpinionsView;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.RewardScoreView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UserShowActivity extends BaseMapActivity {
    private static final String INTENT_ACTION = "com.foobar.action.user.UserShow";

    private static final String INTENT_EXTRA_USER_ID = "UserID";
    private static final String INTENT_EXTRA_USER_CTO = "UserCTO";
    private static final String SIS_RUNNING_KEY = "running";
    private static final String TAG = "com.foobar.activity.UserShowActivity";

    /**
     * Both extras go on the intent. When userCto is non-null, parseIntent lets its own uid win
     * over the uid argument. When its user, status or place part is missing, onCreate still
     * fetches the profile from the server.
     */
    public static void show(Context context, int uid, UserCTO userCto) {
        Intent intent = new Intent(context, UserShowActivity.class);

        intent.putExtra(INTENT_EXTRA_USER_ID, uid);
        intent.putExtra(INTENT_EXTRA_USER_CTO, userCto);

        context.startActivity(intent);
    }

    /**
     * Reads the start extras into mUserCTO, mUid and mPlaceTO, with the passed CTO taking
     * precedence: given uid 7 and a CTO whose uid is 9, mUid ends as 9. Without a CTO, mUid is the
     * bare extra, which is 0 when absent because of Bundle.getInt's default. Every later fetch and
     * navigation action needs that value to be positive. With no extras at all the activity is
     * finished.
     */
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            mUserCTO = bundle.getParcelable(INTENT_EXTRA_USER_CTO);

            mUid = bundle.getInt(INTENT_EXTRA_USER_ID);

            if (mUserCTO != null) {
                mUid = mUserCTO.getUid();

                mPlaceTO = mUserCTO.getPlaceTO();
            }
            else {
                DebugUtils.logInfo(TAG, "mUserCTO is null");
            }
        }
        else {
            // nothing to show without extras
            finish();
        }
    }

    // Widgets
    private RelativeLayout mRootLayout;
    private Button mBackButton;
    private TextView mTitleTextView;
    private ImageButton mCommentImageButton;
    private ImageView mUserAvatarImageView;
    private TextView mMetaTextTextView;
    private TextView mUserNameTextView;
    private TextView mStatusTextView;
    private ImageView mPhotoImageView;
    private WebView mStatusSourceWebView;
    private FullHeightListView mSelfStreamHeightListView;
    private LinearLayout mLoadMoreLinearLayout;
    private TextView mLoadMoreDividerTextView;
    private View mLoadMoreTextView;
    private FullHeightListView mUserActivityListView;
    private FullHeightListView mUserPropertyListView;
    private LinearLayout mMapAreaContainer;
    private MapView mMapView;
    private TextView mMapActionTextView;
    private FullHeightListView mActionListView;

    private StreamArrayAdatper mSelfStreamArrayAdatper;
    private IntentArrayAdapter mUserActivityIntentArrayAdapter;
    private PropertyArrayAdapter mUserPropertyArrayAdapter;
    private IntentArrayAdapter mActionIntentArrayAdapter;

    /**
     * True while the divider and load-more views are children of mLoadMoreLinearLayout. addFooter
     * checks it so those views are never added a second time, and removeFooter resets it after
     * detaching them.
     */
    private boolean mIsListViewFooterAdded = false;

    private PinItemizedOverlay mPinItemizedoverlay;

    private OpinionsView mOpinionView;

    private UserCTO mUserCTO;

    /**
     * Id of the user on screen. The stream requests, the follow request and every navigation
     * method except viewPlace and checkinHere run only when it is positive.
     */
    private int mUid;

    /**
     * Uid of the last profile fetched successfully, starting at 0. doGetUser skips the request
     * while mUid still equals it, so a profile already loaded is not fetched again.
     */
    private int mUidOld;

    /**
     * Place attached to the shown user, taken from the passed CTO or from the fetched one. It
     * drives the map pin, the meta line under the name, and the view-place, check-in and map
     * actions, all of which do nothing while it is null.
     */
    private PlaceTO mPlaceTO = null;

    private ProgressIndicatorView mProgressIndicatorView;

    private boolean mShouldRetrieveStream = true;

    /**
     * Set true when the latest-stream task finishes and set back to false when that task failed
     * with an exception. tryAgain reissues the latest-stream request only while this is false.
     */
    private boolean mIsLastestSelfStreamRetrieved;

    /**
     * Same role as the latest-stream flag, for older-page requests. It starts false, so the first
     * tryAgain also calls loadMore.
     */
    private boolean mIsOlderSelfStreamRetrieved;

    /**
     * Same role for the profile request. It starts false, so the first tryAgain also calls
     * doGetUser, whose own uid guard then decides whether a request is made.
     */
    private boolean mIsUserRetrieved;

    private boolean mIsInfoRetrieved;

    /**
     * Starts true, so tryAgain sends a follow request only after a follow has actually failed.
     * FollowUserTask sets it false when its request ends with an exception.
     */
    private boolean mIsFollowSuccess = true;

    /**
     * Stream format of the shown status, copied in updateStatus, where 11 selects the photo
     * layout.
     */
    private byte mStreamFormatId;

    // Related to paginations
    private long mBeforeTime = 0;

    /**
     * Lower time bound for latest-page requests, reset to 0 by restartLoad and by loadMore.
     * mBeforeTime above holds the creation time of the oldest loaded item when older pages are
     * requested.
     */
    private long mAfterTime = 0;

    /**
     * Page index sent with each stream request. Both restartLoad and loadMore reset it to 0, so
     * paging moves forward through the time cursors rather than through this index.
     */
    private int mPageNo;

    /**
     * Items requested per page. Each task compares a returned page against 0.66 times this value,
     * which is 3.3 items, to decide whether a further page is likely.
     */
    private int mPageSize = 5;

    private boolean mIsLoading = false;

    private boolean mIsLastStream = false;

    private int mRequestTypeId = 1; // 1 - latest; 2 - older

    // Task related
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestSelfStreamTask;

    /**
     * Handles of the running tasks. Each doX method checks for RUNNING status before starting
     * another copy, onSaveInstanceState and onDestroy inspect them, and each onPostExecute sets
     * its own handle back to null.
     */
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderSelfStreamTask;

    private AsyncTask<Integer, Void, UserCTO> mGetUserTask;

    private AsyncTask<Integer, Void, HashMap<String, Object>> mFollowUserTask;

    /**
     * Single error slot shared by all four tasks. doInBackground sets it on a TOAException, the
     * matching onPostExecute reads it to tell a failure from an empty result, and handleException
     * clears it at the end.
     */
    private TOAException mException = null;

    /**
     * Number of network IO failures seen by handleException.
     */
    private int mRetryNo = 0;

    /**
     * True between onPause and onResume. handleException raises no try-again dialog while it is
     * set.
     */
    private boolean mIsPaused = false;

    /**
     * Which request failed. Each task's onPostExecute sets it just before calling handleException,
     * so that the bad-request branch can choose the matching message.
     */
    private int mDataRequestTypeId;

    private short mSelectedOpinionIntentTypeId;

    /**
     * Sets up the screen in the order its parts depend on. prepareView must run before the others
     * because every later step uses the views it finds. prepareData creates the adapters,
     * populateView attaches them, and prepareAction installs listeners on views and footers that
     * already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user who is not logged in is sent to the login screen with this start intent attached,
        // and no view is built.
        if (!LoginAuth.isLogin()) {
            UserLoginActivity.show(UserShowActivity.this, this.getIntent());
            finish();
            return;
        }

        Intent intent = getIntent();
        parseIntent(intent);

        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.user_show_activity);
        prepareView();

        prepareData();

        populateView();

        prepareAction();

        // The profile is fetched whenever the passed CTO lacks its user, status or place part.
        // Otherwise the views are filled straight from the CTO and no profile request is made at
        // start.
        if (mUserCTO == null || mUserCTO.getUserTO() == null || mUserCTO.getUserStatusCTO()==null || mUserCTO.getPlaceTO() == null) {
            doGetUser();
        }
        else {
        // populate the views if the user is passed in by intent
            updateViewContent();
        }

        // The stream always loads from scratch here. Because doGetLatestSelfStream needs mUid > 0,
        // a screen started with neither an id nor a CTO shows no stream.
        restartLoad();
    }

    /**
     * Besides looking up the layout widgets, this builds the parts that are not in the layout: the
     * pin overlay that populateMap later fills, and the divider and load-more footer views that
     * addFooter inserts. The footer starts with the no-stream text. GetLatestSelfStreamTask
     * replaces it with the load-more text once a page comes back large enough.
     */
    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.User_Show_Root_RelativeLayout);
        mBackButton = (Button) findViewById(R.id.User_Show_Left_Button);
        mTitleTextView = (TextView) findViewById(R.id.User_Show_Title_TextView);
        mCommentImageButton = (ImageButton) findViewById(R.id.User_Show_Post_Comment_Button);
        mUserAvatarImageView = (ImageView) findViewById(R.id.User_Show_User_Avatar_ImageView);
        mUserNameTextView = (TextView) findViewById(R.id.User_Show_User_Name_TextView);
        mMetaTextTextView = (TextView) findViewById(R.id.User_Show_Meta_Text_TextView);
        mStatusTextView = (TextView) findViewById(R.id.User_Show_Status_TextView);
        mPhotoImageView = (ImageView) findViewById(R.id.User_Show_Photo_ImageView);
        mStatusSourceWebView = (WebView) findViewById(R.id.User_Show_Status_Source_Link_WebView);

        mSelfStreamHeightListView = (FullHeightListView) findViewById(R.id.User_Show_Self_Stream_ListView);

        mLoadMoreLinearLayout = (LinearLayout) findViewById(R.id.User_Show_Self_Stream_Load_More_LinearLayout);

        mUserActivityListView = (FullHeightListView) findViewById(R.id.User_Show_User_Activity_ListView);
        mUserPropertyListView = (FullHeightListView) findViewById(R.id.User_Show_User_Property_ListView);

        mMapAreaContainer = (LinearLayout) findViewById(R.id.User_Show_Map_Container);
        mMapView = (MapView) findViewById(R.id.User_Show_Map_MapView);
        mMapActionTextView = (TextView) findViewById(R.id.User_Show_Map_Action_TextView);

        Drawable drawable = getResources().getDrawable(R.drawable.map_pin);
        mPinItemizedoverlay = new PinItemizedOverlay(drawable, this);

        mActionListView = (FullHeightListView) findViewById(R.id.User_Show_Interaction_ListView);

        mLoadMoreDividerTextView = WidgetUtils.getDivider(this);
        mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
        String noAlbumsText = StringUtils.getLocalizedString(R.string.UserShowActivity_Self_Stream_No_Stream_Text);
        WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, noAlbumsText);
    }

    /**
     * The stream adapter gets one row layout per stream kind: user status, photo status and
     * check-in.
     */
    private void prepareData() {
        mSelfStreamArrayAdatper = new StreamArrayAdatper(this,
                R.layout.adapter_stream_user_status,
                R.layout.adapter_stream_photo_status,
                R.layout.adapter_stream_checkin_activity);

        mUserActivityIntentArrayAdapter = new IntentArrayAdapter(this,
                R.layout.adapter_group_table_intent);

        mUserPropertyArrayAdapter = new PropertyArrayAdapter(this,
                R.layout.adapter_group_table_property);

        mActionIntentArrayAdapter = new IntentArrayAdapter(this,
                R.layout.adapter_group_table_intent);
    }

    private void populateView() {
        // Inserts the divider and footer once, before any data arrives, so the no-stream text is
        // visible until the first page loads.
        addFooter();
        mSelfStreamHeightListView.setAdapter(mSelfStreamArrayAdatper);
        mUserActivityListView.setAdapter(mUserActivityIntentArrayAdapter);
        mUserPropertyListView.setAdapter(mUserPropertyArrayAdapter);
        mActionListView.setAdapter(mActionIntentArrayAdapter);

        // The four fixed actions. Their order must match the position switch in the
        // mActionListView listener: 0 reply, 1 follow, 2 view place, 3 check in.
        ArrayList<IntentTO> intentList = new ArrayList<IntentTO>();
        short iconRecourceId = 1;

        intentList.add(new IntentTO(iconRecourceId,
                StringUtils.getLocalizedString(R.string.Intent_Reply_to_Status_Action), null, 0, null));

        intentList.add(new IntentTO(iconRecourceId,
                StringUtils.getLocalizedString(R.string.Intent_Follow_User_Action), null, 0, null));

        intentList.add(new IntentTO(iconRecourceId,
                StringUtils.getLocalizedString(R.string.Intent_View_Place_Action), null, 0, null));

        intentList.add(new IntentTO(iconRecourceId,
                StringUtils.getLocalizedString(R.string.Intent_Checkin_Here_Action), null, 0, null));

        // The adapter and its list view are refreshed with the same number, as everywhere else in
        // this class.
        mActionIntentArrayAdapter.refresh(intentList, 2);
        mActionListView.refresh(2);

        // The map is drawn here only when the passed CTO carried a place. Otherwise GetUserTask
        // draws it after the profile arrives.
        if (mPlaceTO != null) {
            populateMap();
        }
    }

    /**
     * Wires every click handler. The list handlers paint the tapped row green before opening
     * another screen, and onResume clears that highlight when the user comes back.
     */
    private void prepareAction() {

        // The photo view is made visible only for format 11 in updateStatus, where the status is a
        // PhotoStatusCTO, so this cast is reached only for photo statuses.
        mPhotoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mUserCTO != null && mUserCTO.getUserStatusCTO() != null) {
                    PhotoViewerActivity.show(v.getContext(), null, (PhotoStatusCTO)mUserCTO.getUserStatusCTO());
                }
            }

        });

        mCommentImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                postComment();
            }

        });

        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }

        });

        // The item position indexes directly into the stream adapter, and taps on an empty adapter
        // are ignored.
        mSelfStreamHeightListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {

            @Override
            public void onItemClick(View parent, View view, int position, long id) {
                if (mSelfStreamArrayAdatper != null && !mSelfStreamArrayAdatper.isEmpty()) {
                    StreamCTO streamCTO = (StreamCTO)mSelfStreamArrayAdatper.getItem(position);

                    if (streamCTO != null) {
                        view.setBackgroundResource(R.drawable.list_selector_selected);
                        showStream(streamCTO);
                    }
                }
            }

        });

        mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

        // Positions 0 to 7 match the eight rows that both branches of updateUserStatistics build,
        // in the same order. Reordering either side would open the wrong screen.
        mUserActivityListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {

            @Override
            public void onItemClick(View parent, View view, int position, long id) {
                mUserActivityListView.clearSelectState();
                view.setBackgroundResource(R.drawable.shape_rectangle_green);

                switch (position) {
                case 0: // "User Status"
                    userStream();
                    break;
                case 1: // "User Album"
                    userAlbum();
                    break;
                case 2: // "User Followers"
                    userFollowers();
                    break;
                case 3: // "Following Users"
                    followingUsers();
                    break;
                case 4: // "Mayoring Places"
                    mayoringPlaces();
                    break;
                case 5: // "Favorite Places"
                    favoritePlaces();
                    break;
                case 6: // "Checkin Places"
                    checkinPlaces();
                    break;
                case 7: // "User Favorite Status"
                    favoriteStatus();
                    break;
                }
            }

        });

        // Positions match the four IntentTO entries added in populateView.
        mActionListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {

            @Override
            public void onItemClick(View parent, View view, int position, long id) {
                mActionListView.clearSelectState();
                view.setBackgroundResource(R.drawable.shape_rectangle_green);

                switch (position) {
                case 0:
                    postComment();
                    break;
                case 1:
                    followUser();
                    break;
                case 2:
                    viewPlace();
                    break;
                case 3:
                    checkinHere();
                    break;
                }
            }

        });

        // Opens the map search screen with this one place. The place name serves as the title, and
        // the short formatted address is used when the name is null or empty.
        mMapActionTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPlaceTO != null) {
                    mMapAreaContainer.setBackgroundResource(R.drawable.shape_rectangle_green);
                    ArrayList<PlaceTO> placeList = new ArrayList<PlaceTO>();

                    placeList.add(mPlaceTO);

                    if (!StringUtils.isNullOrEmpty(mPlaceTO.getPlaceName())) {
                        MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getPlaceName());
                    }
                    else {
                        MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getShortFormatedAddress());
                    }
                }
            }

        });
    }

    /**
     * Records under SIS_RUNNING_KEY whether a stream task or the profile task is still running.
     * The key is written only when one of them is, and always with true.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGetLatestSelfStreamTask != null && mGetLatestSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetOlderSelfStreamTask != null && mGetOlderSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    /**
     * Clears the green highlights left by the click handlers on the three lists and on the map
     * container. Those highlights stay painted while another screen is on top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        if (mSelfStreamHeightListView != null){
           mSelfStreamHeightListView.clearSelectState();
        }

        if (mActionListView != null) {
            mActionListView.clearSelectState();
        }

        if (mUserActivityListView != null) {
            mUserActivityListView.clearSelectState();
        }

        mMapAreaContainer.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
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
     * Cancels any stream or profile task still running before the activity goes away. AsyncTask
     * then calls onCancelled instead of onPostExecute, so no result touches these views.
     * cancel(true) may also interrupt the worker thread.
     */
    @Override
    protected void onDestroy() {
        if (mGetLatestSelfStreamTask != null && mGetLatestSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestSelfStreamTask.cancel(true);
        }

        if (mGetOlderSelfStreamTask != null && mGetOlderSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderSelfStreamTask.cancel(true);
        }

        if (mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetUserTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Tells the maps library that this screen draws no route; it only shows a single place pin.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    private void showStream(StreamCTO streamCTO) {
    	ActivityUtils.showStream(this, streamCTO);
    }

    private void cancel() {
        finish();
    }

    /**
     * userStream, userAlbum and favoriteStatus open the same stream screen and differ only in the
     * last constant. Each passes the cached UserTO when a CTO is held and null otherwise.
     */
    private void userStream() {
        if (mUid > 0) {
            if (mUserCTO != null) {
                UserHomeSelfStreamActivity.show(this, mUid, mUserCTO.getUserTO(), 2);
            }
            else {
                UserHomeSelfStreamActivity.show(this, mUid, null, 2);
            }
        }
    }

    private void userAlbum() {
        if (mUid > 0) {
            if (mUserCTO != null) {
                UserHomeSelfStreamActivity.show(this, mUid, mUserCTO.getUserTO(), 61);
            }
            else {
                UserHomeSelfStreamActivity.show(this, mUid, null, 61);
            }
        }
    }

    private void favoriteStatus() {
        if (mUid > 0) {
            if (mUserCTO != null) {
                UserHomeSelfStreamActivity.show(this, mUid, mUserCTO.getUserTO(), 23);
            }
            else {
                UserHomeSelfStreamActivity.show(this, mUid, null, 23);
            }
        }
    }

    /**
     * userFollowers and followingUsers open the same list screen and differ only in the constant,
     * as do the three place methods below. All of them need a positive uid.
     */
    private void userFollowers() {
        if (mUid > 0) {
            UserFollowerFollowingUserActivity.show(this, mUid, 51);
        }
    }

    private void followingUsers() {
        if (mUid > 0) {
            UserFollowerFollowingUserActivity.show(this, mUid, 54);
        }
    }

    private void favoritePlaces() {
        if (mUid > 0) {
            CheckinFavoritePlaceActivity.show(this, mUid, 47);
        }
    }

    private void checkinPlaces() {
        if (mUid > 0) {
            CheckinFavoritePlaceActivity.show(this, mUid, 46);
        }
    }

    private void mayoringPlaces() {
        if (mUid > 0) {
            CheckinFavoritePlaceActivity.show(this, mUid, 49);
        }
    }

    /**
     * The reply goes to mUid, or to the CTO's uid when mUid is not positive. With neither, no
     * reply screen opens. The recipient's name is added only when the profile has been loaded, and
     * the new status always carries intent type 23.
     */
    private void postComment() {
        UserStatusCTO userStatusCTO = new UserStatusCTO();
        if (mUid > 0) {
            userStatusCTO.setToUid(mUid);
        }
        else if (mUserCTO != null){
            userStatusCTO.setToUid(mUserCTO.getUid());
        }
        else {
            return;
        }

        if (mUserCTO != null && mUserCTO.getUserTO() != null) {
            userStatusCTO.setToUserName(mUserCTO.getUserTO().getUserName());
        }
        userStatusCTO.setIntentTypeId((short) 23);
        UserStatusUpdateActivity.show(UserShowActivity.this, userStatusCTO, null);
    }

    /**
     * Three checks run before any request: the id must be positive, it must not be the logged-in
     * user, and the cached friendship type must not already mean following according to
     * WAOUtils.isFollowing. Without cached user data the request goes out anyway, and the follow
     * branch of handleException turns the API error codes into the same self-follow and
     * already-following messages.
     */
    private void followUser() {
        if (mUid > 0) {
            int loginUid = LoginAuth.getLoginUid();

            if (mUid == loginUid) {
                Toast.makeText(UserShowActivity.this,
                        StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_Follow_Self),
                        Toast.LENGTH_LONG).show();
            }
            else if (mUserCTO != null && mUserCTO.getUserTO() != null) {
                byte followshipTypeId = mUserCTO.getUserTO().getFriendshipTypeId();

                if (WAOUtils.isFollowing(followshipTypeId)) {
                    Toast.makeText(UserShowActivity.this,
                            StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_Followship_Exist),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    doFollowUser();
                }
            }
            else {
                doFollowUser();
            }
        }
        else {
            Toast.makeText(UserShowActivity.this,
                    StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_User_Not_Exist),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void directMessage() {

    }

    private void viewPlace() {
        if (mPlaceTO != null) {
            PlaceShowActivity.show(this, mPlaceTO.getPuid(), mPlaceTO);
        }
    }

    private void checkinHere() {
        if (mPlaceTO != null) {
            PlaceCheckinActivity.show(this, mPlaceTO);
        }
    }

    /**
     * Rebuilds every part of the screen that depends on the data from mUserCTO. updateUser runs
     * first because it fills in mUid and mPlaceTO from the CTO when they are still unset. The
     * method is called from onCreate when the CTO is complete and from GetUserTask after a
     * successful fetch.
     */
    private void updateViewContent() {
        updateUser();
        updateStatus();
        updateUserStatistics();
        updateUserProperty();
        updateSourceLink();
    }

    private void updateUser() {

        if (mUid <= 0 && mUserCTO != null) {
            mUid = mUserCTO.getUid();
        }

        if (mUserCTO != null) {
            UserTO userTO = mUserCTO.getUserTO();

            if (mPlaceTO == null) {
                mPlaceTO = mUserCTO.getPlaceTO();
            }

            if (userTO != null) {
                // The avatar is chosen in steps. A cached "n" image is shown directly. Otherwise a
                // cached "s" image or the default avatar is shown while ImageLoaderBD fetches the
                // "n" URL into the same view. A null or empty URL gives the default avatar, and a
                // TOAException while reading the cache leaves the previous image in place.
                String avatarUrl = userTO.getAvatarURL("n");

                if (!StringUtils.isNullOrEmpty(avatarUrl)) {
                    if (ImageTOA.exists(avatarUrl)) {
                        try {
                            mUserAvatarImageView.setImageBitmap(ImageTOA.getLocal(avatarUrl));
                        } catch (TOAException e) {
                        }
                    }
                    else {
                        String avatarUrlSmall = userTO.getAvatarURL("s");
                        if (ImageTOA.exists(avatarUrlSmall)) {
                            try {
                                mUserAvatarImageView.setImageBitmap(ImageTOA.getLocal(avatarUrlSmall));
                            } catch (TOAException e) {
                            }
                        }
                        else {
                            mUserAvatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte)2));
                        }
                        ImageLoaderBD.getInstance().setImageWithURL(avatarUrl, mUserAvatarImageView);
                    }
                }
                else {
                    mUserAvatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte)2));
                }

                mUserNameTextView.setText(userTO.getUserName());
            }
        }

        // Produces "@ place name and address - relative check-in time". The check-in time comes
        // from mUserCTO, which is non-null here because mPlaceTO is only ever set from a CTO.
        if (mPlaceTO != null) {
            mMetaTextTextView.setText(String.format("@ %s - %s",
                    mPlaceTO.getPlaceNameAndAddress(),
                    DateUtils.getRelativeDate(mUserCTO.getCheckinTime())));
        }
    }

    /**
     * A missing status clears the text. Otherwise the text is linkified, and for photo statuses
     * the "m" image is chosen in the same steps as the avatar: a cached "m" image, else a cached
     * "s" image or the default photo, while ImageLoaderBD fetches "m". Every other format hides
     * the photo view.
     */
    private void updateStatus() {
        if (mUserCTO != null) {
            UserStatusCTO userStatusCTO = mUserCTO.getUserStatusCTO();

            if (userStatusCTO == null) {
                mStatusTextView.setText("");
            }
            else {
                mStreamFormatId = userStatusCTO.getStreamFormatId();

                TextUtils.linkifyText(mStatusTextView, userStatusCTO.getText());

                // 11 - photo status
                if (mStreamFormatId == 11) {
                    mPhotoImageView.setVisibility(View.VISIBLE);

                    String photoUrl = ((PhotoStatusCTO) userStatusCTO).getPhotoURL("m");

                    if (!StringUtils.isNullOrEmpty(photoUrl)) {
                        if (ImageTOA.exists(photoUrl)) {
                            try {
                                mPhotoImageView.setImageBitmap(ImageTOA.getLocal(photoUrl));
                            } catch (TOAException e) {
                            }
                        }
                        else {
                            String photoUrlSmall = ((PhotoStatusCTO) userStatusCTO).getPhotoURL("s");
                            if (ImageTOA.exists(photoUrlSmall)) {
                                try {
                                    mPhotoImageView.setImageBitmap(ImageTOA.getLocal(photoUrlSmall));
                                } catch (TOAException e) {
                                }
                            }
                            else {
                                mPhotoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
                            }
                            ImageLoaderBD.getInstance().setImageWithURL(photoUrl, mPhotoImageView);
                        }
                    }
                }
                else {
                    mPhotoImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the status's source link as a small HTML anchor in the WebView, using localized link
     * text, and hides the WebView when there is no link. Visibility is changed only when it
     * differs. With no CTO at all, the WebView is left as it was.
     */
    private void updateSourceLink() {
        if (mUserCTO != null) {
            UserStatusCTO userStatusCTO = mUserCTO.getUserStatusCTO();

            if (userStatusCTO != null && !StringUtils.isNullOrEmpty(userStatusCTO.getLink())) {
                if (mStatusSourceWebView.getVisibility() == View.GONE) {
                    mStatusSourceWebView.setVisibility(View.VISIBLE);
                }

                String sourceLinkUrl = HtmlUtils.makeHTMLLink(StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Status_Source_Link_Text), userStatusCTO.getLink());
                mStatusSourceWebView.loadData(sourceLinkUrl, "text/html", "utf-8");

            }
            else {
                if (mStatusSourceWebView.getVisibility() == View.VISIBLE) {
                    mStatusSourceWebView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the eight rows behind the click switch in prepareAction. The first four rows format a
     * count into a localized template, for example a follower count of 12 from
     * userTO.getFollowerNo(). The last four are plain labels. Without user data the same eight
     * rows are built with every count set to 0, so the positions still line up.
     */
    private void updateUserStatistics() {
        ArrayList<IntentTO> activityList = new ArrayList<IntentTO>();
        short iconResourceId = 1;

        if (mUserCTO != null && mUserCTO.getUserTO() != null) {
            UserTO userTO = mUserCTO.getUserTO();

            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Status),
                            userTO.getStatusNo()),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Album),
                            userTO.getAlbumNo()),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Followers),
                            userTO.getFollowerNo()),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Following_Users),
                            userTO.getFollowingUserNo()),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Mayoring_Places),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Favorite_Places),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Checkin_Places),
                    null,
                    0,
                    null)
            );

            // "User Favorite Status"
            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Favorite_Status),
                    null,
                    0,
                    null)
            );
        }
        else {
            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Status),
                            0),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Album),
                            0),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Followers),
                            0),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    String.format(
                            StringUtils.getLocalizedString(R.string.User_Activity_User_Following_Users),
                            0),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Mayoring_Places),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Favorite_Places),
                    null,
                    0,
                    null)
            );

            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Checkin_Places),
                    null,
                    0,
                    null)
            );

            // "User Favorite Status"
            activityList.add(new IntentTO(iconResourceId,
                    StringUtils.getLocalizedString(R.string.User_Activity_User_Favorite_Status),
                    null,
                    0,
                    null)
            );
        }

        mUserActivityIntentArrayAdapter.refresh(activityList, 0);
        mUserActivityListView.refresh(0);
    }

    /**
     * Shows full name, localized sex and bio. Without user data nothing is refreshed, so rows from
     * an earlier render stay.
     */
    private void updateUserProperty() {
        if (mUserCTO != null && mUserCTO.getUserTO() != null) {
            UserTO userTO = mUserCTO.getUserTO();

            ArrayList<PropertyTO> propertyList = new ArrayList<PropertyTO>();

            propertyList.add(new PropertyTO(
                    StringUtils.getLocalizedString(R.string.User_Property_Full_Name),
                    userTO.getFullname()));

            propertyList.add(new PropertyTO(
                    StringUtils.getLocalizedString(R.string.User_Property_Sex),
                    WAOUtils.getLocalizedSexType(userTO.getSex())));

            propertyList.add(new PropertyTO(
                    StringUtils.getLocalizedString(R.string.User_Property_User_Profile),
                    userTO.getBio()));

            mUserPropertyArrayAdapter.refresh(propertyList, 0);
            mUserPropertyListView.refresh(0);
        }
    }

    /**
     * Converts the place's latitude and longitude into a GeoPoint, adds one item to the shared pin
     * overlay and attaches the overlay to the map. The map then centres on the overlay's centre,
     * which is the pin itself when there is only one, at zoom level 15.
     */
    private void populateMap() {
        if (mPlaceTO != null) {
            double mLatitude = mPlaceTO.getLatitude();
            double mLongitude = mPlaceTO.getLongitude();

            GeoPoint mGeoPoint = MapUtils.getGeoPoint(mLatitude, mLongitude);

            OverlayItem overlayitem = new OverlayItem(mGeoPoint, mPlaceTO.getPlaceName(), mPlaceTO.getAddress());

            List<Overlay> mapOverlays = mMapView.getOverlays();

            mPinItemizedoverlay.addOverlay(overlayitem);
            mapOverlays.add(mPinItemizedoverlay);

            // Set map to mid of all place markers
            GeoPoint centerGeoPoint = mPinItemizedoverlay.getCenter();
            mMapView.getController().animateTo(centerGeoPoint);
            mMapView.getController().setCenter(centerGeoPoint);
            mMapView.getController().setZoom(15);
        }
    }

    // BD implementations
    ///////////////////// BEGIN /////////////////////

    ///////////////////// 1. Reward and Achievement BD /////////////////////
    ///////////////////// BEGIN /////////////////////
    /**
     * Called when points are awarded to users.
     *
     *
     * @param resultValueMap
     */
    public void onRewardReceived(HashMap<String, Object> resultValueMap) {
        // Reads the total reward out of a request's result map, which here is the follow response,
        // and shows it through WidgetUtils on the root layout. A map without a reward shows
        // nothing.
        RewardTO totalRewardTO = WidgetUtils.getReward(resultValueMap);
        if(totalRewardTO!=null) {
            WidgetUtils.showReward(this, mRootLayout, totalRewardTO.getRewardCredit(), totalRewardTO.getRewardActivity());
        }
    }

    /**
     * Briefly shows how many points were awarded at the point the reward was earned.
     *
     * @param credit
     * @param activity
     */
    public void showReward(int credit, int activity) {
        // Nothing is added when credit and activity are both 0. Otherwise the score view gets the
        // root layout's height as its starting Y offset and 240 as its second showUp argument, and
        // is added at a fixed size of 220 by 50 pixels.
        RewardScoreView rewardScoreView = new RewardScoreView(this);

        if(credit != 0 || activity != 0) {
            rewardScoreView.updateScore(credit, activity);

            int fromYDelta = mRootLayout.getHeight();
            rewardScoreView.showUp(fromYDelta, 240.0F);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(220, 50);
            mRootLayout.addView(rewardScoreView, layoutParams);
        }
    }
    ///////////////////// 1. Reward and Achievement BD /////////////////////
    ///////////////////// END /////////////////////

    ///////////////////// 2. Progress BD /////////////////////
    ///////////////////// BEGIN /////////////////////
    private void updateProgress(String text) {
    }

    /**
     * At most one indicator exists at a time; a null field means none is showing, so a second call
     * adds nothing.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            mProgressIndicatorView = new ProgressIndicatorView(this);

            mProgressIndicatorView.fadeIn();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mRootLayout.addView(mProgressIndicatorView, layoutParams);
        }
    }

    /**
     * Removes the indicator and clears the field so the next showProgress builds a new one. It
     * does nothing when no indicator is showing.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);

            mProgressIndicatorView = null;
        }
    }
    ///////////////////// 2. Progress BD /////////////////////
    ///////////////////// END /////////////////////

    ///////////////////// 3. Opinions Action BD /////////////////////
    ///////////////////// BEGIN /////////////////////
    public void updateOpinionStatistics() {
    }
    ///////////////////// 3. Opinions Action BD /////////////////////
    ///////////////////// END /////////////////////

    ///////////////////// 4. Pagination BD /////////////////////
    ///////////////////// BEGIN /////////////////////
    private void goTop() {

    }

    /**
     * The divider is added hidden, with 2-pixel top and bottom margins, and showDivider reveals it
     * once a page fills. The flag matters because Android throws IllegalStateException when a view
     * that already has a parent is added again.
     */
    private void addFooter() {
        if (!mIsListViewFooterAdded) {
            mLoadMoreLinearLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams dividerLinearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dividerLinearLayoutParams.setMargins(0, 2, 0, 2);

            mLoadMoreLinearLayout.addView(mLoadMoreDividerTextView, dividerLinearLayoutParams);
            mLoadMoreDividerTextView.setVisibility(View.GONE);
            mLoadMoreLinearLayout.addView(mLoadMoreTextView);

            mIsListViewFooterAdded = true;
        }
    }

    /**
     * Detaches both footer views and hides the container. Clearing the flag lets addFooter insert
     * them again.
     */
    private void removeFooter() {
        mLoadMoreLinearLayout.removeAllViews();
        mLoadMoreLinearLayout.setVisibility(View.GONE);
        mIsListViewFooterAdded = false;
    }

    private void showDivider() {
        if (mLoadMoreDividerTextView != null) {
            mLoadMoreDividerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the container and the load-more view visible without changing the footer text.
     */
    private void showFooter() {
        mLoadMoreLinearLayout.setVisibility(View.VISIBLE);

        if (mLoadMoreTextView != null) {
            mLoadMoreTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideFooter() {
        if (mLoadMoreTextView != null) {
            mLoadMoreTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the footer text and makes the container visible again, since removeFooter may have
     * hidden it.
     */
    private void updateFooter(String text) {
        mLoadMoreLinearLayout.setVisibility(View.VISIBLE);
        if (mLoadMoreTextView != null) {
            WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, text);
        }
    }

    /**
     * A missing adapter counts as empty, and count() below reports 0 for it.
     */
    private boolean isEmpty() {
        return (mSelfStreamArrayAdatper == null?true:mSelfStreamArrayAdatper.isEmpty());
    }

    private int count() {
        return (mSelfStreamArrayAdatper == null?0:mSelfStreamArrayAdatper.getCount());
    }

    /**
     * Handles the error left in mException by the task that just finished. The exception code
     * picks the branch, and within the bad-request branch mDataRequestTypeId and the API error
     * code pick the message.
     */
    private void handleException() {
        if (mException != null) {
            int exceptionCode = mException.getExceptionCode();
            int apiErrorCode = mException.getAPIErrorCode();

            switch (exceptionCode) {
            // Clears the loading state and, unless the screen is paused, shows the try-again
            // dialog, which reissues every request whose flag is false.
            case 4: // network connection IO error
                mIsInfoRetrieved = false;
                if (++mRetryNo > 0) {
                    if (!mIsPaused) {
                        onStopLoading();
                        tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
                                StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                    }
                }
                else {
                    // retry after a short delay
                    long delay = 500; // one half a second
                    Timer timer = new Timer();
                    try {
                        timer.schedule(new TimerTask() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        tryAgain();
                                    }
                                });
                            }
                        }, delay);
                        mIsInfoRetrieved = true;
                    } catch (IllegalArgumentException IAE) {

                    }
                    catch (IllegalStateException ISE) {

                    }
                }
                break;

            // The two stream requests share one failure message. The follow request maps API codes
            // 1 and 2 to user-not-found, 4 to self-follow and 5 to already-following, and gives
            // every other code, 3 included, the generic failure message.
            case 400: // bad request
                switch (mDataRequestTypeId) {
                case 13: // latest self stream
                    Toast.makeText(UserShowActivity.this,
                            StringUtils.getLocalizedString(R.string.UserShowActivity_Fail_to_Retrieve_User_Stream),
                            Toast.LENGTH_LONG).show();
                    break;

                case 14: // older self stream
                    Toast.makeText(UserShowActivity.this,
                            StringUtils.getLocalizedString(R.string.UserShowActivity_Fail_to_Retrieve_User_Stream),
                            Toast.LENGTH_LONG).show();
                    break;

                case 50: // user profile
                    Toast.makeText(UserShowActivity.this,
                            StringUtils.getLocalizedString(R.string.UserShowActivity_Fail_to_Retrieve_User_Info),
                            Toast.LENGTH_LONG).show();
                    break;

                case 104: // follow user
                    switch (apiErrorCode) {
                    case 1:
                        Toast.makeText(UserShowActivity.this,
                                StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_User_Not_Exist),
                                Toast.LENGTH_LONG).show();
                        break;

                    case 2:
                        Toast.makeText(UserShowActivity.this,
                                StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_User_Not_Exist),
                                Toast.LENGTH_LONG).show();
                        break;

                    case 3:
                        // Other Error, i.e., internal server error or user not authenticated
                        // Give it a fixed error message for now.
                        Toast.makeText(UserShowActivity.this,
                                StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_Failure_for_Some_Reason),
                                Toast.LENGTH_LONG).show();
                        break;

                    case 4:
                        Toast.makeText(UserShowActivity.this,
                                StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_Follow_Self),
                                Toast.LENGTH_LONG).show();
                        break;

                    case 5:
                        Toast.makeText(UserShowActivity.this,
                                StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_Followship_Exist),
                                Toast.LENGTH_LONG).show();
                        break;

                    default:
                        Toast.makeText(UserShowActivity.this,
                                StringUtils.getLocalizedString(R.string.UserShowActivity_Follow_User_Failure_for_Some_Reason),
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    break;

                default:
                    break;
                }
                break;

            case 401: // not authenticated
                // Logs out, opens the login screen carrying this start intent, and finishes this
                // activity.
                LoginAuth.logoutAndCleanup();
                UserLoginActivity.show(UserShowActivity.this, this.getIntent());
                finish();
                break;
            }

            // Cleared after handling, so a later empty result that arrives without an error is not
            // mistaken for a failure.
            mException = null;
        }
    }

    /**
     * Reissues each request whose flag is false and sets the flag true first, so a second call
     * before the request ends does not send it again. If the request fails again, its
     * onPostExecute sets the flag back to false. The follow flag works the other way round and is
     * reissued only after a failure.
     */
    private void tryAgain() {
        if (!mIsLastestSelfStreamRetrieved) {
            mIsLastestSelfStreamRetrieved = true;
            restartLoad();
        }

        if (!mIsOlderSelfStreamRetrieved) {
            mIsOlderSelfStreamRetrieved = true;
            loadMore();
        }

        if (!mIsUserRetrieved) {
            mIsUserRetrieved = true;
            doGetUser();
        }

        if (!mIsFollowSuccess) {
            mIsFollowSuccess = true;
            doFollowUser();
        }
    }

    /**
     * The positive button reruns every failed request through tryAgain(). Cancel only closes the
     * dialog and leaves the failed flags false.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(
                StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        tryAgain();
                    }
                }
        )
        .setNegativeButton(
                StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                }
        ).show();
    }

    /**
     * Zeroes all three cursors and clears the adapter before asking for the newest page, so the
     * stream is rebuilt from the top and no stale items stay.
     */
    private void restartLoad() {
        mAfterTime = 0;
        mBeforeTime = 0;
        mPageNo = 0;

        if (!isEmpty()) {
            mSelfStreamArrayAdatper.cleanup();
        }

        doGetLatestSelfStream();
    }

    /**
     * Uses the creation time of the last, oldest item as the before-cursor. For example, a last
     * item created at 1000 requests items older than 1000. An empty list, a null item or a time of
     * 0 or less sends no request.
     */
    private void loadMore() {
        if (!isEmpty() && mSelfStreamArrayAdatper != null && mSelfStreamArrayAdatper.getCount() > 0) {
            StreamCTO sSreamCTO = (StreamCTO)mSelfStreamArrayAdatper.getItem(mSelfStreamArrayAdatper.getCount() - 1);

            if (sSreamCTO != null) {
                long oldestTime = sSreamCTO.getCreatedAt();

                if (oldestTime > 0) {

                    mBeforeTime = oldestTime; // get older stream

                    mAfterTime = 0;

                    mPageNo = 0;

                    doGetOlderSelfStream();
                }
            }
        }
    }

    /**
     * Paints the footer green while loading; onStopLoading sets it back to the white rounded
     * background.
     */
    private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
            loadMore();
        }
    };

    /**
     * Marks loading and shows the progress indicator. Each task calls it from onPreExecute, so it
     * runs on the UI thread.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;
        showProgress();
    }

    private void onStopLoading() {
        mIsLoading = false;
        hideProgress();
        mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
    }

    /**
     * Does nothing while a latest-page request is running or while mUid is not positive.
     */
    private void doGetLatestSelfStream() {
        if (mGetLatestSelfStreamTask != null && mGetLatestSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "Already retrieving latest public stream.");
        }
        else {
            if (mUid > 0) {
                mIsLoading = true;

                mRequestTypeId = 1;

                mGetLatestSelfStreamTask = new GetLatestSelfStreamTask().execute(mAfterTime);
            }
        }
    }

    /**
     * Same guards as doGetLatestSelfStream, for the older-page request driven by mBeforeTime.
     */
    private void doGetOlderSelfStream() {
        if (mGetOlderSelfStreamTask != null && mGetOlderSelfStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "Already retrieving older user public stream.");
        }
        else {
            if (mUid > 0) {
                mIsLoading = true;

                mRequestTypeId = 2;

                mGetOlderSelfStreamTask = new GetOlderSelfStreamTask().execute(mBeforeTime);
            }
        }
    }

    /**
     * Fetches only when there is something to fetch and the uid differs from the last one loaded.
     * With mUid 42 and mUidOld 0 the request goes out; after it succeeds both are 42, and later
     * calls do nothing.
     */
    public void doGetUser() {
        if ((mUid > 0 || mUserCTO != null) && mUid != mUidOld) {
            if (mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving older user public stream.");
            }
            else {
                mGetUserTask = new GetUserTask().execute(mUid);
            }
        }
    }

    /**
     * Does nothing while a follow request is running or while mUid is not positive.
     */
    private void doFollowUser() {
        if (mUid > 0) {
            if (mFollowUserTask != null && mFollowUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving older user public stream.");
            }
            else {
                mIsLoading = true;

                mFollowUserTask = new FollowUserTask().execute(mUid);
            }
        }
    }

    /**
     * Loads the newest page of the user's own stream and updates the list and its footer.
     */
    private class GetLatestSelfStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Reads mUid, mPageNo, mPageSize and mAfterTime from the activity fields; the execute
         * argument carries the same after-time. A TOAException is stored in mException and turns
         * the result into null, so onPostExecute can tell a failure from an empty page.
         */
        @Override
        public ArrayList<StreamCTO> doInBackground(final Long... afterTimes) {
            ArrayList<StreamCTO> sUserSelfStreamList = new ArrayList<StreamCTO>();

            byte userTypeId = 1;
            byte streamTypeId = 0;

            try {
                sUserSelfStreamList  = UserStreamTOA.getLatestUserSelfStreamTimeList(
                        mUid,
                        null,
                        userTypeId,
                        streamTypeId,
                        mPageNo,
                        mPageSize,
                        mAfterTime);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                sUserSelfStreamList = null;
            }

            return sUserSelfStreamList;
        }

        /**
         * A non-empty page replaces the list contents. With mPageSize 5 the limit is 3.3, so pages
         * of 1 to 3 items remove the footer, and pages of 4 or 5 show the divider and the
         * load-more text. An empty page without an error leaves the list and footer as they were.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> sUserSelfStreamList) {
            mIsLastestSelfStreamRetrieved = true;

            if (sUserSelfStreamList != null && !sUserSelfStreamList.isEmpty()) {
                mSelfStreamArrayAdatper.refresh(sUserSelfStreamList, 1);
                mSelfStreamHeightListView.refresh(1);

                if (sUserSelfStreamList.size() < mPageSize * 0.66F) {
                    removeFooter();
                }
                else {
                    showDivider();
                    updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                }

                mGetLatestSelfStreamTask = null;
                onStopLoading();
            }
            else {
                mGetLatestSelfStreamTask = null;

                if (mException != null) {
                    mIsLastestSelfStreamRetrieved = false;
                    mDataRequestTypeId = 13;
                    handleException();
                }
            }

            mGetLatestSelfStreamTask = null;

            onStopLoading();
        }
    }

    /**
     * Loads the page of items older than mBeforeTime and adds it to the list.
     */
    private class GetOlderSelfStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Same as the latest-page request, but with mBeforeTime as the upper time bound.
         */
        @Override
        public ArrayList<StreamCTO> doInBackground(final Long... beforeTimes) {
            ArrayList<StreamCTO> sSelfStreamList = new ArrayList<StreamCTO>();

            byte userTypeId = 1;
            byte streamTypeId = 0;

            try {
                sSelfStreamList = UserStreamTOA.getOlderUserSelfStreamTimeList(
                        mUid,
                        null,
                        userTypeId,
                        streamTypeId,
                        mPageNo,
                        mPageSize,
                        mBeforeTime);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                sSelfStreamList = null;
            }

            return sSelfStreamList;
        }

        /**
         * Uses the same 3.3-item limit as the latest page to keep or remove the footer. An empty
         * page without an error removes the footer because nothing older remains.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> sSelfStreamList) {
            mIsOlderSelfStreamRetrieved = true;

            if (sSelfStreamList != null && !sSelfStreamList.isEmpty()) {
                mSelfStreamArrayAdatper.refresh(sSelfStreamList, 2);
                mSelfStreamHeightListView.refresh(2);

                if (sSelfStreamList.size() < mPageSize * 0.66F) {
                    removeFooter();
                }
                else {
                    showDivider();
                    showFooter();
                }

                mGetOlderSelfStreamTask = null;
                onStopLoading();
            }
            else {
                mGetOlderSelfStreamTask = null;

                if (mException != null) {
                    mIsOlderSelfStreamRetrieved = false;
                    mDataRequestTypeId = 14;
                    handleException();
                }
                else {
                    // no error received, so all the stream has been retrieved
                    removeFooter();
                }
            }

            mGetOlderSelfStreamTask = null;

            onStopLoading();
        }
    }

    /**
     * Fetches the full profile of mUid. Unlike the stream tasks, it shows no progress indicator.
     */
    private class GetUserTask extends AsyncTask<Integer, Void, UserCTO> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Requests the profile for the mUid field rather than for the execute argument, which
         * carries the same value. A failure stores the exception and returns null.
         */
        @Override
        public UserCTO doInBackground(final Integer... uid) {
            UserCTO searchedUserCTO = null;

            byte userTypeId = 1;

            try {
                searchedUserCTO = UserTOA.getUser(mUid, null, userTypeId);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                searchedUserCTO = null;
            }

            return searchedUserCTO;
        }

        @Override
        public void onPostExecute(UserCTO searchedUserCTO) {
            mIsUserRetrieved = true;

            // Replaces the held CTO and records its uid in both mUid and mUidOld, so doGetUser
            // will not fetch the same user again. The views are then re-rendered and the map pin
            // is drawn.
            if (searchedUserCTO != null) {
                mUserCTO = searchedUserCTO;


                mUid = mUserCTO.getUid();
                mUidOld = mUid;

                updateViewContent();
                populateMap();
                updateUserProperty();

                mGetUserTask = null;
            }
            else {
                mGetUserTask = null;

                if (mException != null) {
                    mIsUserRetrieved = false;
                    mDataRequestTypeId = 50;
                    handleException();
                }
            }

            mGetUserTask = null;
        }
    }

    /**
     * Sends a request to follow the shown user and, on success, shows any reward that came with
     * the response.
     */
    private class FollowUserTask extends AsyncTask<Integer, Void, HashMap<String, Object>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Builds a followship record aimed at mUid, stamped with the current time and source name
         * "android", with three empty notification-method objects, and sends it. The returned map
         * is the result; a TOAException stores the error and returns null.
         */
        @Override
        public HashMap<String, Object> doInBackground(final Integer... uid) {
            HashMap<String, Object> followshipMap = null;
            int uidTo = mUid;

            try {
                String sourceName = "android";
                long createdAt = DateUtils.getCurrentTimeMills();
                int fid = 0;
                byte followerTypeId = 1;
                byte followshipTypeId = 1;
                byte pushNotificationType = 0;
                String followedUserName = null;

                UserFollowUserNotificationMethodCTO userFollowUserNotificationMethodCTO = new UserFollowUserNotificationMethodCTO(
                        new FollowingUserTO(
                                fid,
                                followerTypeId,
                                uidTo,
                                0,
                                followshipTypeId,
                                pushNotificationType,
                                sourceName,
                                createdAt
                                ),
                                new NotificationMethodTO(),
                                new NotificationMethodTO(),
                                new NotificationMethodTO()
                    );

                followshipMap = UserFollowerTOA.createUserFollowship(userFollowUserNotificationMethodCTO, followedUserName);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "followUserTask  get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                followshipMap = null;
            }

            return followshipMap;
        }

        @Override
        public void onPostExecute(HashMap<String, Object> followshipMap) {
            mIsFollowSuccess = true;

            UserCTO userCTO = null;

            // Success is judged only by a UserCTO being present under the user key of the response
            // map. A null or empty map counts as failure, and handleException runs only when an
            // exception was recorded.
            if (followshipMap != null && !followshipMap.isEmpty()) {
                userCTO = (UserCTO)followshipMap.get("InfoDic_Key_WAO_USER_CTO");
            }

            if (userCTO != null) {
                onRewardReceived(followshipMap);

                mFollowUserTask = null;
                onStopLoading();
            }
            else {
                mFollowUserTask = null;

                if (mException != null) {
                    mIsFollowSuccess = false;
                    mDataRequestTypeId = 104;
                    handleException();
                }
            }

            onStopLoading();

            mFollowUserTask = null;
        }
    }
    ///////////////////// 4. Pagination BD /////////////////////
    ///////////////////// END /////////////////////
    ///////////////////// END /////////////////////
}

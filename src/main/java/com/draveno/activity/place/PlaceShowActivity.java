/*
 * Shows one place to a logged-in user: its category icon, name, address, opinion counts, a map
 * pin, its mayor, a paged stream of posts, and two fixed menus of related screens and actions.
 * onCreate finds the views, builds the adapters, fills the views and wires the listeners in that
 * order, then starts two background fetches side by side: the full place record and the newest
 * stream page. Each AsyncTask reads activity fields on its background thread and applies its
 * result to the views in onPostExecute on the UI thread. Posting an opinion and following the
 * place are also AsyncTasks; following first needs a name returned by a separate screen. A failed
 * task stores its exception in a shared field and clears its own flag, so one handler can show a
 * toast, log out, or offer a dialog that re-runs every flagged operation.
 */
package com.draveno.activity.place;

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
import android.widget.AdapterView;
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
import com.draveno.activity.map.MapSearchPlaceActivity;
import com.draveno.activity.status.UserStatusCategoryActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.PlaceCTO;
import com.draveno.cto.PlaceMayorCTO;
import com.draveno.cto.PlaceObjectsCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowPlaceNotificationMethodCTO;
import com.draveno.datasource.IntentArrayAdapter;
import com.draveno.datasource.MayorArrayAdapter;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.security.LoginAuth;
import com.draveno.to.FollowingPlaceTO;
import com.draveno.to.IntentTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.OpinionsView;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.RewardScoreView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlaceShowActivity extends BaseMapActivity implements OpinionsView.OnReceiveOpinionListener {
    private static final String TAG = "com.foobar.activity.PlaceShowActivity";
    /**
     * Extra keys written by show and read back by parseIntent.
     */
    private static final String INTENT_EXTRA_PLACE_ID = "Puid";
    private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";

    // Intent action
    private static final String INTENT_ACTION = "com.foobar.action.place.PlaceShow";

    /**
     * Key that onSaveInstanceState sets to true when any of the three fetch tasks is still
     * running.
     */
    private static final String SIS_RUNNING_KEY = "running";
    /**
     * Request code passed to FavoritePlaceActivity and matched again in onActivityResult to
     * continue the follow flow.
     */
    public static final int REQUEST_CODE_CREATE_FAVORITE_PLACE_NAME = 1;

    /**
     * Guards addFooter so the divider and the load-more view are added to the footer layout only
     * once; removeFooter detaches them and clears the flag.
     */
    private boolean mIsListViewFooterAdded = false;
    private boolean mShouldRetrieveStream = true;
    /**
     * Stream cursors. mBeforeTime holds the createdAt of the last row and bounds older pages;
     * mAfterTime holds the createdAt of the first row of the latest page and bounds newer pages.
     * restartLoad sets both to 0.
     */
    private long mBeforeTime = 0;
    private long mAfterTime = 0;

    /**
     * mPageNo is reset to 0 before every request. mPageSize (5) is sent with each request and also
     * sets the footer threshold in both stream tasks.
     */
    private int mPageNo;
    private int mPageSize = 5;
    private boolean mIsLoading = false;
    private boolean mIsLastStream = false;

    private int mRequestTypeId = 1;

    /**
     * Written on a background thread by doInBackground when a TOA call throws, read on the UI
     * thread by onPostExecute, and set back to null by handleException once it has been handled.
     */
    private TOAException mException = null;

    /**
     * Each flag starts true. A task's onPostExecute sets its own flag to false only when it fails
     * with a stored exception, and tryAgain re-runs exactly the operations whose flag is false.
     */
    private boolean mIsPlaceRetrieved = true;
    private boolean mIsLatestPlaceStreamRetrieved = true;
    private boolean mIsOlderPlaceStreamRetrieved = true;
    private boolean mIsPostOpinionSuccess = true;
    private boolean mIsFollowPlaceSuccess = true;
    /**
     * Failures with exception code 4 increment this counter, and every task that returns a
     * non-null result resets it to 0.
     */
    private int mRetryNo = 0;
    /**
     * Set by the failing task just before handleException runs, so a code-400 error chooses its
     * toast: 40 for the place, 41 for the latest stream, 42 for the older stream, 101 for an
     * opinion, 106 for a follow.
     */
    private int mDataRequestTypeId;
    private boolean mIsInfoRetrieved;

    /**
     * Last full result of GetPlaceTask, stored when it succeeds.
     */
    private PlaceObjectsCTO mPlaceObjectsCTO;

    private PlaceTO mPlaceTO;
    /**
     * mPuid is the place id sent with every request. mPuidOld is the id of the last place fetched
     * with success; doGetPlace compares the two so the same place is not fetched again.
     */
    private String mPuid;
    private String mPuidOld;

    private RelativeLayout mRootLayout;
    private ProgressIndicatorView mProgressIndicatorView;

    private Button mBackButton;
    private ImageButton mCommentImageButton;
    private TextView mTitleTextView;
    private boolean mIsPaused = false;

    private ImageView mPlaceCategoryImageView;
    private TextView mPlaceNameTextView;
    private TextView mPlaceAddressTextView;

    private OpinionsView mOpinionView;

    private LinearLayout mMayorLinearLayout;
    private StreamListView mMayorStreamListView;
    private StreamArrayAdatper mPlaceStreamArrayAdatper;
    private FullHeightListView mPlaceStreamHeightListView;
    private MayorArrayAdapter mMayorArrayAdapter;
    private TextView mLoadMoreDividerTextView;
    private View mLoadMoreTextView;

    private LinearLayout mLoadMoreLinearLayout;
    private FullHeightListView mActionListView;
    private IntentArrayAdapter mActionIntentArrayAdapter;
    private TextView mMapActionTextView;

    private FullHeightListView mPlaceActivityListView;
    private IntentArrayAdapter mPlaceActivityIntentArrayAdapter;

    private LinearLayout mMapAreaContainer;
    private MapView mMapView;

    private PinItemizedOverlay mPinItemizedoverlay;

    /**
     * Set by OnReceiveOpinion right before PostOpinionTask starts. The task sends it to the
     * server, and on success it chooses which counter to increment.
     */
    private short mSelectedOpinionIntentTypeId;

    /**
     * The task references let each do* method refuse a second request of the same kind while one
     * runs, and let onDestroy cancel the fetches that are still running.
     */
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestPlaceStreamTask;
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderPlaceStreamTask;
    private AsyncTask<String, Void, PlaceObjectsCTO> mGetPlaceTask;
    private AsyncTask<String, Void, HashMap<String, Object>> mPostOpinionTask;
    private AsyncTask<String, Void, HashMap<String, Object>> mFollowPlaceTask;

    /**
     * Name that FavoritePlaceActivity returns through onActivityResult. FollowPlaceTask sends it
     * as the name of the new followship.
     */
    private String mPlaceNameByUser;

    /**
     * Opens this screen with a place id and an optional PlaceTO. When a PlaceTO is passed, its own
     * puid takes precedence over the puid argument (see parseIntent).
     */
    public static void show(Context context, String puid, PlaceTO placeTO) {
        Intent intent = new Intent(context, PlaceShowActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        context.startActivity(intent);

    }

    /**
     * Closes the activity when there are no extras, or when neither an id nor a place was passed.
     * When a PlaceTO is present, its puid overwrites the id extra, so the id and the place always
     * refer to the same place.
     */
    private void parseIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mPlaceTO = extras.getParcelable(INTENT_EXTRA_PLACE_TO);
            mPuid = extras.getString(INTENT_EXTRA_PLACE_ID);

            if (StringUtils.isNullOrEmpty(mPuid) && mPlaceTO == null) {
                finish();
            }

            if (mPlaceTO != null) {
                mPuid = mPlaceTO.getPuid();
            } else {
                DebugUtils.logInfo(TAG, "mPlaceTO is null");
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CREATE_FAVORITE_PLACE_NAME) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    mPlaceNameByUser = extras.getString("FavoritePlaceName");
                    doFollowPlace();
                }
            }
        }

    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void OnReceiveOpinion(OpinionsView od, short opinionIntentTypeId) {
        mSelectedOpinionIntentTypeId = opinionIntentTypeId;
        doPostOpinion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LoginAuth.isLogin()) {
            UserLoginActivity.show(PlaceShowActivity.this, getIntent());
            finish();
            return;
        }

        Intent intent = getIntent();
        parseIntent(intent);

        // Android requires requestWindowFeature to run before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.place_show_activity);

        prepareView();
        prepareData();
        populateView();
        prepareAction();
        // The place fetch and the newest-stream fetch run at the same time. The stream task passes
        // mPlaceTO, so without a PlaceTO extra it runs before the place has arrived.
        doGetPlace();
        restartLoad();

    }

    /**
     * Besides finding views, this builds the pin overlay and two detached footer views, a divider
     * and a load-more view, which addFooter attaches later. The load-more view starts with the
     * no-stream text; a latest page with enough rows replaces that text.
     */
    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.Place_Show_Root_RelativeLayout);
        mBackButton = (Button) findViewById(R.id.Place_Show_Left_Button);
        mTitleTextView = (TextView) findViewById(R.id.Place_Show_Title_TextView);
        mCommentImageButton = (ImageButton) findViewById(R.id.Place_Show_Post_Comment_Button);

        mPlaceCategoryImageView = (ImageView) findViewById(R.id.Place_Show_Place_Category_ImageView);
        mPlaceNameTextView = (TextView) findViewById(R.id.Place_Show_Place_Name_TextView);
        mPlaceAddressTextView = (TextView) findViewById(R.id.Place_Show_Place_Address_TextView);
        mOpinionView = (OpinionsView) findViewById(R.id.Place_Show_Rating_OpinionsView);

        mMayorLinearLayout = (LinearLayout) findViewById(R.id.Place_Show_Mayor_LinearLayout);
        mMayorStreamListView = (StreamListView) findViewById(R.id.Place_Show_Mayor_ListView);
        mPlaceStreamHeightListView = (FullHeightListView) findViewById(R.id.Place_Show_Place_Stream_ListView);
        mLoadMoreLinearLayout = (LinearLayout) findViewById(R.id.Place_Show_Place_Stream_Load_More_LinearLayout);

        mPlaceActivityListView = (FullHeightListView) findViewById(R.id.Place_Show_Place_Activity_ListView);

        mMapAreaContainer = (LinearLayout) findViewById(R.id.Place_Show_Map_Container);
        mMapView = (MapView) findViewById(R.id.Place_Show_Map_MapView);
        mMapActionTextView = (TextView) findViewById(R.id.Place_Show_Map_Action_TextView);
        Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
        mPinItemizedoverlay = new PinItemizedOverlay(drawable, this);

        mActionListView = (FullHeightListView) findViewById(R.id.Place_Show_Interaction_ListView);

        mLoadMoreDividerTextView = WidgetUtils.getDivider(this);
        mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
        WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, StringUtils.getLocalizedString(R.string.PlaceShowActivity_Place_Stream_No_Stream_Text));
    }

    /**
     * Only creates the adapters; rows are added later by populateView and the tasks.
     */
    private void prepareData() {
        mMayorArrayAdapter = new MayorArrayAdapter(this, R.layout.adapter_mayor);

        mMayorArrayAdapter.setMayorMetaText(StringUtils.getLocalizedString(R.string.PlaceShowActivity_Mayor_Meta_Text));

        mPlaceStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
        mPlaceActivityIntentArrayAdapter = new IntentArrayAdapter(this, R.layout.adapter_group_table_intent);

        mActionIntentArrayAdapter = new IntentArrayAdapter(this, R.layout.adapter_group_table_intent);
    }

    /**
     * The order of entries in both fixed menus must match the switch positions in prepareAction.
     * For example, position 3 of the place-activity list is the check-in-users entry and calls
     * placeCheckinUser. The map is drawn here only when the intent carried a PlaceTO; otherwise
     * GetPlaceTask draws it once the place arrives.
     */
    private void populateView() {

        mMayorStreamListView.setAdapter(mMayorArrayAdapter);

        addFooter();
        mPlaceStreamHeightListView.setAdapter(mPlaceStreamArrayAdatper);

        mPlaceActivityListView.setAdapter(mPlaceActivityIntentArrayAdapter);
        short intentTypeId = 1;
        ArrayList<IntentTO> intentTOList = new ArrayList<IntentTO>();
        intentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Place_Activity_Nearby_Stream), null, 0, null));
        intentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Place_Activity_Nearby_User), null, 0, null));
        intentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Place_Activity_Nearby_Place), null, 0, null));
        intentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Place_Activity_Place_Checkin_Users), null, 0, null));
        intentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Place_Activity_Place_Favorite_Users), null, 0, null));
        mPlaceActivityIntentArrayAdapter.refresh(intentTOList, 2);
        mPlaceActivityListView.refresh(2);

        mActionListView.setAdapter(mActionIntentArrayAdapter);
        ArrayList<IntentTO> actionIntentTOList = new ArrayList<IntentTO>();
        actionIntentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Intent_Post_Status_at_Place_Action), null, 0, null));
        actionIntentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Intent_Favorite_Place_Action), null, 0, null));
        actionIntentTOList.add(new IntentTO(intentTypeId, StringUtils.getLocalizedString(R.string.Intent_Checkin_Here_Action), null, 0, null));
        mActionIntentArrayAdapter.refresh(actionIntentTOList, 2);
        mActionListView.refresh(2);

        if (mPlaceTO != null) {
            populateMap();
        }

        updateViewContent();
    }

    /**
     * Most handlers below do nothing while mPlaceTO is null, so the menus and the map link stay
     * inert until a place is known.
     */
    private void prepareAction() {
        mOpinionView.setOnReceiveOpinionListener(this);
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

        mMayorStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each mayor row holds the whole PlaceObjectsCTO that GetPlaceTask put there.
                // Tapping a row opens that row's mayor user, paired with this place in a UserCTO.
                if (mMayorArrayAdapter != null && !mMayorArrayAdapter.isEmpty()) {
                    PlaceObjectsCTO objectsCTO = (PlaceObjectsCTO) mMayorArrayAdapter.getItem(position);
                    if (objectsCTO != null) {
                        if (objectsCTO.getPlaceMayorCTO() != null) {
                            UserTO userTO = objectsCTO.getPlaceMayorCTO().getUserTO();

                            if (userTO != null) {
                                UserCTO userCTO = new UserCTO(userTO, objectsCTO.getPlaceTO(), null, 0);
                                UserShowActivity.show(view.getContext(), userTO.getUid(), userCTO);

                            }
                        }
                    }
                }
            }
        });

        mPlaceStreamHeightListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {

            @Override
            public void onItemClick(View listView, View listItemView, int position, long id) {
                if (mPlaceStreamArrayAdatper != null && !mPlaceStreamArrayAdatper.isEmpty()) {
                    StreamCTO streamCTO = (StreamCTO) mPlaceStreamArrayAdatper.getItem(position);

                    if (streamCTO != null) {
                        // The selected background stays until onResume clears the list's selection
                        // state when the user returns.
                        listItemView.setBackgroundResource(R.drawable.list_selector_selected);
                        showStream(streamCTO);
                    }
                }
            }
        });

        mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

        mPlaceActivityListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {

            @Override
            public void onItemClick(View listView, View listItemView, int position, long id) {
                // Clears the previous highlight, then marks the tapped row. Positions follow the
                // list order built in populateView.
                mPlaceActivityListView.clearSelectState();
                listItemView.setBackgroundResource(R.drawable.shape_rectangle_green);
                switch (position) {
                case 0:
                    nearbyStream();
                    break;
                case 1:
                    nearbyUser();
                    break;
                case 2:
                    nearbyPlace();
                    break;
                case 3:
                    placeCheckinUser();
                    break;
                case 4:
                    placeFollower();
                    break;
                default:
                    break;
                }

            }
        });

        mActionListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {

            @Override
            public void onItemClick(View listView, View listItemView, int position, long id) {
                // Same pattern as the place-activity list. Position 1 opens the favorite-name
                // screen; the follow request itself waits for that screen's result.
                mActionListView.clearSelectState();
                listItemView.setBackgroundResource(R.drawable.shape_rectangle_green);
                switch (position) {
                case 0:
                    postComment();
                    break;
                case 1:
                    followPlace();
                    break;
                case 2:
                    checkinHere();
                    break;
                default:
                    break;
                }
            }
        });

        mMapActionTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the map search screen with this single place. The title is the place name,
                // or the short address when the name is null or empty.
                if (mPlaceTO != null) {
                    mMapAreaContainer.setBackgroundResource(R.drawable.shape_rectangle_green);
                    ArrayList<PlaceTO> placeTOList = new ArrayList<PlaceTO>();
                    placeTOList.add(mPlaceTO);
                    if (!StringUtils.isNullOrEmpty(mPlaceTO.getPlaceName())) {
                        MapSearchPlaceActivity.show(v.getContext(), placeTOList, mPlaceTO.getPlaceName());
                    } else {
                        MapSearchPlaceActivity.show(v.getContext(), placeTOList, mPlaceTO.getShortFormatedAddress());
                    }
                }

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGetLatestPlaceStreamTask != null && mGetLatestPlaceStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetOlderPlaceStreamTask != null && mGetOlderPlaceStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if (mGetPlaceTask != null && mGetPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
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
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        if (mPlaceStreamHeightListView != null) {
            mPlaceStreamHeightListView.clearSelectState();
        }

        if (mActionListView != null) {
            mActionListView.clearSelectState();
        }

        if (mPlaceActivityListView != null) {
            mPlaceActivityListView.clearSelectState();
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

    @Override
    protected void onDestroy() {
        if (mGetLatestPlaceStreamTask != null && mGetLatestPlaceStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestPlaceStreamTask.cancel(true);
        }

        if (mGetOlderPlaceStreamTask != null && mGetOlderPlaceStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderPlaceStreamTask.cancel(true);
        }

        if (mGetPlaceTask != null && mGetPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetPlaceTask.cancel(true);
        }

        super.onDestroy();
    }

    private void showStream(StreamCTO streamCTO) {
        ActivityUtils.showStream(this, streamCTO);
    }

    private void cancel() {
        finish();
    }

    /**
     * These five helpers pass the id, the place and a numeric type code to the nearby and check-in
     * screens. Each does nothing until mPlaceTO is known.
     */
    private void nearbyStream() {
        if (mPlaceTO != null) {
            PlaceNearbyStreamUserActivity.show(this, mPuid, mPlaceTO, 41);
        }
    }

    private void nearbyUser() {
        if (mPlaceTO != null) {
            PlaceNearbyStreamUserActivity.show(this, mPuid, mPlaceTO, 42);
        }
    }

    private void nearbyPlace() {
        if (mPlaceTO != null) {
            PlaceNearbyStreamUserActivity.show(this, mPuid, mPlaceTO, 48);
        }
    }

    private void placeFollower() {
        if (mPlaceTO != null) {
            PlaceCheckinUserFavoriterActivity.show(this, mPuid, mPlaceTO, 43);
        }
    }

    private void placeCheckinUser() {
        if (mPlaceTO != null) {
            PlaceCheckinUserFavoriterActivity.show(this, mPuid, mPlaceTO, 42);
        }
    }

    /**
     * Opens the status category screen for this place with a null first argument.
     */
    private void postComment() {
        if (mPlaceTO != null) {
            UserStatusCategoryActivity.show(PlaceShowActivity.this, null, mPlaceTO);
        }
    }

    /**
     * Following happens in two steps: this opens FavoritePlaceActivity, and the request is sent
     * only from onActivityResult once a name comes back.
     */
    private void followPlace() {
        if (mPlaceTO != null) {
            FavoritePlaceActivity.showForResult(this, REQUEST_CODE_CREATE_FAVORITE_PLACE_NAME, mPlaceTO);
        }
    }

    private void checkinHere() {
        if (mPlaceTO != null) {
            PlaceCheckinActivity.show(this, mPlaceTO);
        }
    }

    private void updateViewContent() {
        updatePlace();
        updateOpinionStatistics();
    }

    /**
     * Fills a missing puid from the place. The header fields change only when a place is present,
     * so before the fetch completes they keep whatever the layout or an intent PlaceTO put there.
     */
    private void updatePlace() {
        if (StringUtils.isNullOrEmpty(mPuid) && mPlaceTO != null) {
            mPuid = mPlaceTO.getPuid();
        }
        if (mPlaceTO != null) {
            byte placeCategoryId = mPlaceTO.getPlaceCategoryId();
            Drawable placeCategoryDrawable = ImageTOA.getPlaceCategoryIcon(placeCategoryId);
            mPlaceCategoryImageView.setImageDrawable(placeCategoryDrawable);
            mPlaceNameTextView.setText(mPlaceTO.getPlaceName());
            mPlaceAddressTextView.setText(mPlaceTO.getAddress());
        }
    }

    /**
     * Each call appends the item to the pin overlay and the overlay to the map's overlay list. It
     * then centers the map on the overlay's center at zoom level 15.
     */
    private void populateMap() {
        if (mPlaceTO != null) {
            double latitude = mPlaceTO.getLatitude();
            double longitude = mPlaceTO.getLongitude();

            GeoPoint geoPoint = MapUtils.getGeoPoint(latitude, longitude);
            OverlayItem overlayitem = new OverlayItem(geoPoint, mPlaceTO.getPlaceName(), mPlaceTO.getAddress());

            List<Overlay> mapOverlays = mMapView.getOverlays();

            mPinItemizedoverlay.addOverlay(overlayitem);
            mapOverlays.add(mPinItemizedoverlay);

            GeoPoint overlayCenter = mPinItemizedoverlay.getCenter();
            mMapView.getController().animateTo(overlayCenter);
            mMapView.getController().setCenter(overlayCenter);
            mMapView.getController().setZoom(15);

        }
    }

    /**
     * Pulls a reward from a task's result map through WidgetUtils and shows it over the root
     * layout. Nothing is shown when the map carries no reward.
     */
    public void onRewardReceived(HashMap<String, Object> infoDict) {
        RewardTO rewardTO = WidgetUtils.getReward(infoDict);
        if (rewardTO != null) {
            WidgetUtils.showReward(this, mRootLayout, rewardTO.getRewardCredit(), rewardTO.getRewardActivity());
        }
    }

    /**
     * The score view is added only when at least one value is nonzero. For example, credit 0 and
     * activity 0 adds nothing, while credit 5 and activity 0 adds a view sized 220 by 50, placed
     * using the root's current height.
     */
    public void showReward(int rewardCredit, int rewardActivity) {
        DebugUtils.logInfo(TAG, "showReward");
        RewardScoreView rewardRateScoreView = new RewardScoreView(this);

        if (rewardCredit != 0 || rewardActivity != 0) {
            rewardRateScoreView.updateScore(rewardCredit, rewardActivity);
            int height = mRootLayout.getHeight();
            rewardRateScoreView.showUp(height, 240);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(220, 50);
            mRootLayout.addView(rewardRateScoreView, layoutParams);
        }
    }

    private void updateProgress(String progressText) {

    }

    /**
     * Creates at most one indicator. The null check turns repeated calls into no-ops until
     * hideProgress drops the reference.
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

    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * Counts are passed in the order dislike, pass by, like, cool, awesome. All five are zero
     * while no place is loaded.
     */
    public void updateOpinionStatistics() {
        if (mPlaceTO != null) {
            mOpinionView.updateOpinionStatistics(mPlaceTO.getDislikeNo(), mPlaceTO.getPassbyNo(), mPlaceTO.getLikeNo(), mPlaceTO.getCoolNo(), mPlaceTO.getAwesomeNo());
        } else {
            mOpinionView.updateOpinionStatistics(0, 0, 0, 0, 0);
        }
    }

    private void goTop() {

    }

    /**
     * Adds the divider, hidden, ahead of the load-more view with 2-pixel top and bottom margins.
     * The flag stops the same child views from being added a second time.
     */
    private void addFooter() {
        if (!mIsListViewFooterAdded) {
            mLoadMoreLinearLayout.setVisibility(LinearLayout.VISIBLE);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 2, 0, 2);
            mLoadMoreLinearLayout.addView(mLoadMoreDividerTextView, lp);
            mLoadMoreDividerTextView.setVisibility(View.GONE);
            mLoadMoreLinearLayout.addView(mLoadMoreTextView);
            mIsListViewFooterAdded = true;

        }
    }

    /**
     * After this call the load-more view is detached, so no more older pages can be requested
     * until addFooter runs again.
     */
    private void removeFooter() {
        mLoadMoreLinearLayout.removeAllViews();
        mLoadMoreLinearLayout.setVisibility(LinearLayout.GONE);
        mIsListViewFooterAdded = false;
    }

    private void showDivider() {
        if (mLoadMoreDividerTextView != null) {
            mLoadMoreDividerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the container and the load-more view visible, which undoes hideFooter but not
     * removeFooter, because removeFooter detaches the view entirely.
     */
    private void showFooter() {
        mLoadMoreLinearLayout.setVisibility(LinearLayout.VISIBLE);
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
     * Shows the container and replaces the load-more text; it does not change the load-more view's
     * own visibility.
     */
    private void updateFooter(String loadMoreText) {
        mLoadMoreLinearLayout.setVisibility(LinearLayout.VISIBLE);
        if (mLoadMoreTextView != null) {
            WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, loadMoreText);

        }
    }

    /**
     * isEmpty and count treat a missing adapter as an empty stream, so callers need no null check.
     */
    private boolean isEmpty() {
        if (mPlaceStreamArrayAdatper == null) {
            return true;
        } else {
            return mPlaceStreamArrayAdatper.isEmpty();
        }
    }

    private int count() {
        if (mPlaceStreamArrayAdatper == null) {
            return 0;
        } else {
            return mPlaceStreamArrayAdatper.getCount();
        }
    }

    /**
     * Dispatches on the stored exception's code, then clears mException so a later null result
     * with no new exception is not handled again. Codes other than 4, 400 and 401 are cleared
     * without any message.
     */
    private void handleException() {
        if (mException != null) {
            int exceptionCode = mException.getExceptionCode();
            switch (exceptionCode) {
            // Marks the failure and counts it. If the screen is not paused, it stops the loading
            // state and shows the try-again dialog with the network-connection error strings.
            case 4:
                mIsInfoRetrieved = false;
                mRetryNo++;
                if (mRetryNo > 0) {
                    if (!mIsPaused) {
                        onStopLoading();
                        tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                    }
                } else {
                    long delay = 500L;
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
                    } catch (IllegalArgumentException e) {
                    } catch (IllegalStateException e) {
                    }
                }
                break;

            case 400:
                // The failing task sets mDataRequestTypeId just before this call; both stream
                // codes share one message.
                switch (mDataRequestTypeId) {

                case 40:
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.PlaceShowActivity_Place_Fail_To_Retrieve_Place_Info), Toast.LENGTH_LONG).show();
                    break;

                case 41:
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.PlaceShowActivity_Place_Fail_To_Retrieve_Place_Stream), Toast.LENGTH_LONG).show();
                    break;
                case 42:
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.PlaceShowActivity_Place_Fail_To_Retrieve_Place_Stream), Toast.LENGTH_LONG).show();
                    break;
                case 101:
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.PlaceShowActivity_Place_Fail_to_Rate_Place), Toast.LENGTH_LONG).show();
                    break;
                case 106:
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.PlaceShowActivity_Place_Fail_to_Favorite_Place), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
                }

                break;

            case 401:
                // Logs out, sends the user to the login screen with this activity's intent, and
                // closes this screen.
                LoginAuth.logoutAndCleanup();
                UserLoginActivity.show(PlaceShowActivity.this, getIntent());
                finish();
                break;

            default:
                break;
            }

            mException = null;
        }
    }

    /**
     * Re-runs every operation whose flag a failed task cleared, and sets each flag back to true at
     * once. A repeated failure clears the flag again in its onPostExecute. One tap can therefore
     * retry several failed operations together. The older-stream retry goes through loadMore, so
     * it uses the current last row as its cursor.
     */
    private void tryAgain() {
        if (mIsPlaceRetrieved == false) {
            doGetPlace();
            mIsPlaceRetrieved = true;
        }

        if (mIsLatestPlaceStreamRetrieved == false) {
            restartLoad();
            mIsLatestPlaceStreamRetrieved = true;
        }

        if (mIsOlderPlaceStreamRetrieved == false) {
            mIsOlderPlaceStreamRetrieved = true;
            loadMore();
        }
        if (mIsFollowPlaceSuccess == false) {
            mIsFollowPlaceSuccess = true;
            doFollowPlace();
        }

        if (mIsPostOpinionSuccess == false) {
            mIsPostOpinionSuccess = true;
            doPostOpinion();
        }

    }

    /**
     * The positive button re-runs the failed operations. The negative button only closes the
     * dialog, so their flags stay false and the next retry, from any later failure, includes them
     * too.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(PlaceShowActivity.this).setTitle(title).setMessage(message).setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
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
     * Resets both cursors and the page number, and empties the adapter if it has rows, then asks
     * for the newest page with an after-time of 0, meaning no lower bound.
     */
    private void restartLoad() {
        mAfterTime = 0;
        mBeforeTime = 0;
        mPageNo = 0;
        if (!isEmpty()) {
            mPlaceStreamArrayAdatper.cleanup();
        }
        doGetLatestPlaceStream();
    }

    /**
     * The cursor is the createdAt of the adapter's last row. For rows created at 500, 400 and 300,
     * mBeforeTime becomes 300 and mAfterTime becomes 0. Nothing is requested when the list is
     * empty or that timestamp is not positive.
     */
    private void loadMore() {
        if (!isEmpty() && mPlaceStreamArrayAdatper != null && mPlaceStreamArrayAdatper.getCount() > 0) {
            StreamCTO streamCTO = (StreamCTO) mPlaceStreamArrayAdatper.getItem(mPlaceStreamArrayAdatper.getCount() - 1);
            if (streamCTO != null) {
                long beforeTime = streamCTO.getCreatedAt();
                if (beforeTime > 0) {
                    mBeforeTime = beforeTime;
                    mAfterTime = 0;
                    mPageNo = 0;
                    doGetOlderPlaceStream();
                }
            }
        }
    }

    /**
     * Sets the loading state and shows the indicator. onStopLoading undoes both and also restores
     * the load-more background that a tap turned green.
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
     * Only one latest-page fetch runs at a time, and only with a puid. The task reads the
     * mAfterTime field directly, which is the same value passed to execute.
     */
    private void doGetLatestPlaceStream() {

        if (mGetLatestPlaceStreamTask != null && mGetLatestPlaceStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "Already retrieving latest public stream.");
        } else {
            if (!StringUtils.isNullOrEmpty(mPuid)) {
                mIsLoading = true;
                mRequestTypeId = 1;
                mGetLatestPlaceStreamTask = new GetLatestPlaceStreamTask().execute(mAfterTime);
            }
        }
    }

    private void doGetOlderPlaceStream() {
        if (mGetOlderPlaceStreamTask != null && mGetOlderPlaceStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "Already retrieving older user public stream.");
        } else {
            if (!StringUtils.isNullOrEmpty(mPuid)) {
                mIsLoading = true;
                mRequestTypeId = 2;
                mGetOlderPlaceStreamTask = new GetOlderPlaceStreamTask().execute(mBeforeTime);
            }
        }
    }

    /**
     * Fetches only when the current puid differs, ignoring case, from mPuidOld, the id of the last
     * place fetched with success, and when no place fetch is running. This task shows no progress
     * indicator.
     */
    public void doGetPlace() {

        if ((!StringUtils.isNullOrEmpty(mPuid) || mPlaceTO != null) && !(mPuid.equalsIgnoreCase(mPuidOld))) {
            if (mGetPlaceTask != null && mGetPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving older user public stream.");
            } else {
                mGetPlaceTask = new GetPlaceTask().execute(mPuid);
            }
        }
    }

    /**
     * Needs a puid and refuses to start while an earlier opinion post is running. The type sent is
     * whatever mSelectedOpinionIntentTypeId holds at that moment.
     */
    private void doPostOpinion() {
        DebugUtils.logInfo(PlaceShowActivity.TAG, "doPostOpinion for puid: " + mPuid);
        if (!StringUtils.isNullOrEmpty(mPuid)) {
            if (mPostOpinionTask != null && mPostOpinionTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving older user public stream.");
            } else {
                DebugUtils.logInfo(PlaceShowActivity.TAG, "doPostOpinion for puid: " + mPuid);
                mIsLoading = true;
                mPostOpinionTask = new PostOpinionTask().execute(mPuid);
            }
        }
    }

    /**
     * Needs a puid and refuses to start while an earlier follow request is running.
     * mPlaceNameByUser must already hold the name from onActivityResult, because the task reads
     * it.
     */
    private void doFollowPlace() {
        if (!StringUtils.isNullOrEmpty(mPuid)) {
            if (mFollowPlaceTask != null && mFollowPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.w(TAG, "Already retrieving older user public stream.");
            } else {
                mIsLoading = true;
                mFollowPlaceTask = new FollowPlaceTask().execute(mPuid);
            }
        }
    }

    /**
     * Fetches the newest page for the place with fixed filter values. A TOAException makes the
     * task return null and stores the exception for onPostExecute to handle.
     */
    private class GetLatestPlaceStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamCTOList = new ArrayList<StreamCTO>();
            try {
                byte radiusTypeId = 1;
                byte streamCategoryId = 0;
                byte statusTypeId = 0;
                long afterCursor = 0;
                streamCTOList = PlaceTOA.getLatestPlaceStreamTimeList(mPlaceTO, radiusTypeId, streamCategoryId, statusTypeId, mPageNo, mPageSize, mAfterTime, afterCursor);
                if (!isCancelled()) {
                    return streamCTOList;
                }
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                return null;
            }
            return streamCTOList;

        }

        /**
         * A non-empty page refreshes the adapter in mode 1 and moves mAfterTime to the first row's
         * createdAt. With mPageSize 5 the threshold is 3.3, so 4 or 5 rows show the divider and
         * the load-more text, while 1 to 3 rows remove the footer. An empty page without an
         * exception leaves the footer unchanged. A failure clears the flag and reports id 41.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamCTOList) {
            if (streamCTOList != null) {
                mRetryNo = 0;
            }
            mIsLatestPlaceStreamRetrieved = true;

            if (streamCTOList != null && !streamCTOList.isEmpty()) {
                mPlaceStreamArrayAdatper.refresh(streamCTOList, 1);
                mPlaceStreamHeightListView.refresh(1);
                mAfterTime = streamCTOList.get(0).getCreatedAt();

                if (streamCTOList.size() >= (0.66f * mPageSize)) {
                    showDivider();
                    updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                } else {
                    removeFooter();
                }
                mGetLatestPlaceStreamTask = null;
                onStopLoading();
            } else {
                mGetLatestPlaceStreamTask = null;

                if (mException != null) {
                    mIsLatestPlaceStreamRetrieved = false;
                    mDataRequestTypeId = 41;
                    handleException();
                }
            }

            onStopLoading();
            mGetLatestPlaceStreamTask = null;

        }
    };

    /**
     * Fetches the page before mBeforeTime, using the same filter values as the latest-page task.
     */
    private class GetOlderPlaceStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamCTOList = new ArrayList<StreamCTO>();
            try {
                byte radiusTypeId = 1;
                byte streamCategoryId = 0;
                byte statusTypeId = 0;
                long beforeCursor = 0;
                streamCTOList = PlaceTOA.getOlderPlaceStreamTimeList(mPlaceTO, radiusTypeId, streamCategoryId, statusTypeId, mPageNo, mPageSize, mBeforeTime, beforeCursor);
                if (!isCancelled()) {
                    return streamCTOList;
                }

            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
                return null;
            }

            return streamCTOList;
        }

        /**
         * Rows are added in adapter mode 2. The same 3.3-row threshold applies: 3 or fewer rows
         * remove the footer, and 4 or 5 keep the divider and footer visible. An empty page without
         * an exception also removes the footer, since no older page exists. A failure reports id
         * 42.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamCTOList) {
            if (streamCTOList != null) {
                mRetryNo = 0;
            }
            mIsOlderPlaceStreamRetrieved = true;
            if (streamCTOList != null && !streamCTOList.isEmpty()) {
                mPlaceStreamArrayAdatper.refresh(streamCTOList, 2);
                mPlaceStreamHeightListView.refresh(2);

                if (streamCTOList.size() < (0.66f * mPageSize)) {
                    removeFooter();
                } else {
                    showDivider();
                    showFooter();
                }

                mGetOlderPlaceStreamTask = null;
                onStopLoading();
            } else {
                mGetOlderPlaceStreamTask = null;
                if (mException != null) {
                    mIsOlderPlaceStreamRetrieved = false;
                    mDataRequestTypeId = 42;
                    handleException();
                } else {
                    removeFooter();
                }
            }

            onStopLoading();
            mGetOlderPlaceStreamTask = null;
        }
    };

    /**
     * Turns the load-more view green until onStopLoading resets it, then asks for the page before
     * the current last row.
     */
    private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
            loadMore();
        }
    };

    private class GetPlaceTask extends AsyncTask<String, Void, PlaceObjectsCTO> {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * A TOAException makes the task return null and stores the exception for onPostExecute.
         */
        @Override
        public PlaceObjectsCTO doInBackground(String... params) {
            PlaceObjectsCTO placeObjectsCTO = null;
            try {
                placeObjectsCTO = PlaceTOA.getPlace(mPuid);
                if (!isCancelled()) {
                    return placeObjectsCTO;
                }
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;

                return null;
            }
            return placeObjectsCTO;

        }

        /**
         * On success, the mayor section shows the whole result as its single row when a mayor is
         * present and is hidden otherwise. A returned place replaces mPlaceTO, and mPuidOld
         * records its id so doGetPlace skips this place next time. The header, the opinion counts
         * and the map are then redrawn. On failure with an exception, the flag is cleared and id
         * 40 is reported.
         */
        @Override
        public void onPostExecute(PlaceObjectsCTO placeObjectsCTO) {
            mIsPlaceRetrieved = true;
            if (placeObjectsCTO != null) {
                mRetryNo = 0;
                mPlaceObjectsCTO = placeObjectsCTO;
                PlaceMayorCTO placeMayorCTO = placeObjectsCTO.getPlaceMayorCTO();
                if (placeMayorCTO != null) {
                    ArrayList<PlaceObjectsCTO> mayorPlaceObjectsCTOList = new ArrayList<PlaceObjectsCTO>();
                    mayorPlaceObjectsCTOList.add(placeObjectsCTO);
                    mMayorArrayAdapter.refresh(mayorPlaceObjectsCTOList, 0);
                    mMayorLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    mMayorLinearLayout.setVisibility(View.GONE);
                }
                if (placeObjectsCTO.getPlaceTO() != null) {
                    mPlaceTO = placeObjectsCTO.getPlaceTO();
                    mPuid = mPlaceTO.getPuid();
                    mPuidOld = mPuid;
                }

                updateViewContent();
                populateMap();

                mGetPlaceTask = null;

            } else {
                mGetPlaceTask = null;
                if (mException != null) {
                    mIsPlaceRetrieved = false;
                    mDataRequestTypeId = 40;
                    handleException();
                }
            }

            mGetPlaceTask = null;
        }
    };

    private class PostOpinionTask extends AsyncTask<String, Void, HashMap<String, Object>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Only the place id is sent as the opinion target; all the other ids go out as zero.
         */
        @Override
        public HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> infoDic = null;
            try {
                long streamId = 0;
                byte streamTypeId = 0;
                int draveNoId = 0;
                byte draveNoTypeId = 0;
                String commentPuid = mPuid;
                infoDic = UserActivityTOA.createOpinionActivity(mSelectedOpinionIntentTypeId, streamId, streamTypeId, draveNoId, draveNoTypeId, commentPuid);
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "createOpinionActivity  get TOAException: " + e.getMessage(), e);
                mException = e;

                return null;
            }

            return infoDic;
        }

        /**
         * Success is judged by the StreamCTO stored under its key in the result map, not by the
         * map being non-null. A map without that entry and with no stored exception ends with no
         * message.
         */
        @Override
        public void onPostExecute(HashMap<String, Object> infoDic) {
            if (infoDic != null) {
                mRetryNo = 0;
            }
            DebugUtils.logInfo(TAG, "onPostExecute: ");
            mIsPostOpinionSuccess = true;
            StreamCTO streamCTO = null;
            if (infoDic != null && !infoDic.isEmpty()) {
                streamCTO = (StreamCTO) infoDic.get("InfoDic_Key_WAO_STREAM_CTO");
            }

            if (streamCTO != null) {
                DebugUtils.logInfo(TAG, "streamCTO is not null: ");
                if (mPlaceTO != null) {
                    // Opinion intent types: 252 dislike, 253 pass by, 254 like, 255 cool, 256 awesome
                    switch (mSelectedOpinionIntentTypeId) {
                    case 252: {
                        // The sum is computed as an int and narrowed to short, so a count of 32767
                        // would become -32768.
                        mPlaceTO.setDislikeNo(Integer.valueOf(mPlaceTO.getDislikeNo() + 1).shortValue());
                        break;
                    }
                    case 253: {
                        mPlaceTO.setPassbyNo(Integer.valueOf(mPlaceTO.getPassbyNo() + 1).shortValue());
                        break;
                    }
                    case 254: {
                        mPlaceTO.setLikeNo(Integer.valueOf(mPlaceTO.getLikeNo() + 1).shortValue());
                        break;
                    }
                    case 255: {
                        mPlaceTO.setCoolNo(Integer.valueOf(mPlaceTO.getCoolNo() + 1).shortValue());
                        break;
                    }
                    case 256: {
                        mPlaceTO.setAwesomeNo(Integer.valueOf(mPlaceTO.getAwesomeNo() + 1).shortValue());
                        break;
                    }
                    }
                } else {
                    DebugUtils.logInfo(TAG, "streamCTO is null for post opinion");
                }

                // The counts are redrawn from the locally incremented place instead of being
                // fetched again, and then any reward in the result is shown.
                updateOpinionStatistics();

                onRewardReceived(infoDic);
                mPostOpinionTask = null;
                onStopLoading();
            } else {
                mPostOpinionTask = null;
                if (mException != null) {
                    mIsPostOpinionSuccess = false;
                    mDataRequestTypeId = 101;
                    handleException();
                }
            }

            onStopLoading();
            mPostOpinionTask = null;
        }
    };

    private class FollowPlaceTask extends AsyncTask<String, Void, HashMap<String, Object>> {
        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> savedInfoDict = null;
            
            try {
                String addingSourceEN = "android";
                String followingPlaceNameEN = mPlaceNameByUser;
                byte notificationMethodId = 0;
                FollowingPlaceTO followingPlaceTO = new FollowingPlaceTO(mPuid, 0, notificationMethodId, 0, followingPlaceNameEN, notificationMethodId, 0, addingSourceEN);

                UserFollowPlaceNotificationMethodCTO userFollowPlaceNotificationMethodCTO = new UserFollowPlaceNotificationMethodCTO(followingPlaceTO, new NotificationMethodTO(), new NotificationMethodTO(), new NotificationMethodTO());

                savedInfoDict = PlaceTOA.createPlaceFollowship(userFollowPlaceNotificationMethodCTO);
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "followPlaceTask  get TOAException: " + e.getMessage(), e);
                mException = e;

                return null;
            }
            
            return savedInfoDict;
        }

        /**
         * Success is judged by the PlaceCTO stored under its key in the result map, and a success
         * only shows the reward. A failure with an exception clears the flag and reports id 106.
         */
        @Override
        public void onPostExecute(HashMap<String, Object> infoDict) {
            if (infoDict != null) {
                mRetryNo = 0;
            }

            mIsFollowPlaceSuccess = true;
            PlaceCTO placeCTO = null;
            if (infoDict != null && !infoDict.isEmpty()) {
                placeCTO = (PlaceCTO) infoDict.get("InfoDic_Key_WAO_PLACE_CTO");
            }

            if (placeCTO != null) {
                onRewardReceived(infoDict);
                mFollowPlaceTask = null;
                onStopLoading();
            } else {
                mFollowPlaceTask = null;
                if (mException != null) {
                    mIsFollowPlaceSuccess = false;
                    mDataRequestTypeId = 106;
                    handleException();
                }
            }

            onStopLoading();
            mFollowPlaceTask = null;
        }
    };
}

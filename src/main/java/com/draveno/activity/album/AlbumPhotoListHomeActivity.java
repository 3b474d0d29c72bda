/*
 * Shows the photos of one album as a grid or a list, loaded page by page in the background into
 * the single list mStreamCTOList that both adapters are given. onCreate sends the user to the
 * login screen when nobody is logged in. Otherwise it reads the album from the Intent, builds and
 * wires the views, and starts a first load through restartLoad. Each load runs as an AsyncTask
 * whose onPostExecute adjusts the footer, merges the page into the list, refreshes the visible
 * adapter and routes any failure to handleException. The segmented control switches between grid
 * and list or opens a map of the newest photos. The album owner can add a photo, which is put at
 * the front of the list.
 */
package com.draveno.activity.album;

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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.BaseActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapPhotoShowActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.datasource.AlbumPhotoGridArrayAdapter;
import com.draveno.datasource.AlbumPhotoListArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.AlbumTO;
import com.draveno.toa.AlbumTOA;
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
 * Lists photos in an album
 */
public class AlbumPhotoListHomeActivity extends BaseActivity implements SegmentedControlView.OnButtonSelectedListener,
        StreamListView.OnNeedLatestListener {

    /**
     * Log tag for the warnings and errors written by the loaders.
     */
    private static final String TAG = "com.foobar.activity.AlbumPhotoListHomeActivity";

    /**
     * Extra key for the serialized AlbumTO; show() writes it and parseIntent reads it, so the keys
     * must stay identical.
     */
    private static final String INTENT_EXTRA_ALBUM_TO = "AlbumTO";

    /**
     * Extra key for the album id; when it is missing or not positive, parseIntent falls back to
     * the AlbumTO's aid.
     */
    private static final String INTENT_EXTRA_ALBUM_ID = "AlbumId";

    /**
     * Extra key for the starting view type; only the four-argument show() sets it.
     */
    private static final String INTENT_EXTRA_DATA_SOURCE_TYPE_ID = "DataSourceTypeId";

    private static final String INTENT_ACTION = "com.foobar.action.stream.UserHomeStreamActivity";

    /**
     * Request code used when launching UserStatusUpdateActivity for a result; onActivityResult
     * matches on it to accept the new photo.
     */
    public static final int REQUEST_CODE_ADD_NEW_PHOTO = 1;

    /**
     * Bundle key that onSaveInstanceState sets to true when either loader task is running at save
     * time.
     */
    private static final String SIS_RUNNING_KEY = "running";

    /**
     * Non-null while a newer-page load is pending or running; doGetPreviousStream and
     * doGetNextStream check it to refuse a second concurrent load, onDestroy cancels it, and
     * onPostExecute resets it to null.
     */
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestAlbumPhotoListTask;

    /**
     * Handle for the older-page load, guarded, cancelled and cleared in the same way as
     * mGetLatestAlbumPhotoListTask.
     */
    private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderAlbumPhotoListTask;

    // 67: grid view, 66: list view, 68: map view
    private int mDataSourceTypeId = 67;

    /**
     * Backing list for both adapters; every load, restart and added photo changes this one
     * instance and then calls refresh().
     */
    private ArrayList<StreamCTO> mStreamCTOList = new ArrayList<StreamCTO>();

    private RelativeLayout mRootLayout;

    private ProgressIndicatorView mProgressIndicatorView;

    private SegmentedControlView mSegmentedControlView;

    private Button mBackButton;

    private ImageButton mAddPhotoImageButton;

    private GridView mPhotoGridView;

    private StreamListView mPhotoListView;

    private LinearLayout mPhotoGridViewLinearLayout;

    private LinearLayout mPhotoGridLoadMoreLinearLayout;

    private View mPhotoGridLoadMoreTextView;

    private View mPhotoListLoadMoreTextView;

    private AlbumPhotoGridArrayAdapter mPhotoGridArrayAdapter;

    private AlbumPhotoListArrayAdapter mPhotoListArrayAdapter;

    private boolean mShouldRetrieveStream = true;

    /**
     * Cursor for older-page requests; restartLoad zeroes it and loadMore sets it from the last
     * item's getSid() for rank type 2.
     */
    private long mBeforeCursor = 0;

    /**
     * Cursor for newer-page requests; loadMore sets it from the last item's getSid() for rank type
     * 1 and the default rank type.
     */
    private long mAfterCursor = 0;

    private int mPageNo;

    /**
     * Page size sent to the TOA calls; isLastStream also uses it for its 0.66 threshold.
     */
    private int mPageSize = 20;

    /**
     * Rank type passed to the TOA calls; it chooses which task and cursor loadMore,
     * doGetPreviousStream and doGetNextStream use, and its initial 0 takes their default branches.
     */
    private byte mRankTypeId = 0;

    private boolean mIsLatestPhotoListRetrieved;

    private boolean mIsOlderPhotoListRetrieved;

    // 1: get previous, 2: get next
    private int mRequestTypeId = 1;

    /**
     * True from the start of a load until onStopLoading.
     */
    private boolean mIsLoading = false;

    private boolean mIsLastStream = false;

    /**
     * Written by doInBackground on the worker thread when a TOA call throws, read in onPostExecute
     * on the UI thread, and reset to null by handleException.
     */
    private TOAException mException = null;

    /**
     * Count of consecutive IO failures; it is reset to 0 whenever a task returns a non-null list.
     */
    private int mRetryNo = 0;

    /**
     * Set in onPause and cleared in onResume, so handleException shows no retry dialog while the
     * activity is in the background.
     */
    private boolean mIsPaused = false;

    private AlbumTO mAlbumTO;

    private boolean misAlbumInfoRetrieved;

    /**
     * Must be positive: doGetPreviousStream, doGetNextStream and addPhoto do nothing otherwise.
     */
    private int mAlbumId;

    /**
     * Id of the logged-in user, compared with the album owner's uid in showButton.
     */
    private int mUid;

    /**
     * Passed with the album id to both TOA calls and to the map and slideshow screens.
     */
    private String mAlbumPassword;

    private boolean mIsInfoRetrieved;

    /** To record whether footer of ListView is added */
    private boolean mIsListViewFooterAdded = false;

    /**
     * Opens the album in the default grid view, because no view-type extra is written and
     * parseIntent keeps the initial 67.
     */
    public static void show(Context context, int albumId, AlbumTO albumTO) {
        Intent intent = new Intent(context, AlbumPhotoListHomeActivity.class);
        intent.putExtra(INTENT_EXTRA_ALBUM_TO, albumTO);
        intent.putExtra(INTENT_EXTRA_ALBUM_ID, albumId);
        context.startActivity(intent);
    }

    /**
     * Opens the album in the view given by dataSourceTypeId (67 grid, 66 list, 68 map, as in the
     * field comment).
     */
    public static void show(Context context, int albumId, AlbumTO albumTO, int dataSourceTypeId) {
        Intent intent = new Intent(context, AlbumPhotoListHomeActivity.class);
        intent.putExtra(INTENT_EXTRA_ALBUM_TO, albumTO);
        intent.putExtra(INTENT_EXTRA_ALBUM_ID, albumId);
        intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, dataSourceTypeId);

        context.startActivity(intent);
    }

    /**
     * Parse Intent passed to this Activity
     * 
     * @param intent
     */
    private void parseIntent(Intent intent) {
        // Bundle.getInt returns 0 for a missing key, which is why the album id is checked against
        // zero below.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mAlbumTO = (AlbumTO) bundle.getSerializable(INTENT_EXTRA_ALBUM_TO);
            mAlbumId = bundle.getInt(INTENT_EXTRA_ALBUM_ID);
            // Passing the current value as the default keeps 67 (grid) when the caller gave no
            // view type.
            mDataSourceTypeId = bundle.getInt(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, mDataSourceTypeId);
            // For example, show(context, 0, albumTO) with an AlbumTO whose aid is 42 ends with
            // mAlbumId set to 42.
            if (mAlbumTO != null && mAlbumId <= 0) {
                mAlbumId = mAlbumTO.getAid();
            }

        } else {
            finish();
        }
    }

    /**
     * Handle returned data from sub-Activity
     * <p>
     * Currently we may get StreamCTO from UserStatusUpdateActivity if user add a photo
     * 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful add-photo result is handled; other request codes and cancelled results
        // leave the list unchanged.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_ADD_NEW_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        PhotoStatusCTO photoStatusCTO = bundle.getParcelable("Photo_Status_CTO");
                        if (photoStatusCTO != null) {
                            // The new photo goes to index 0 so it shows first; refresh() then
                            // redraws only the adapter for the current view.
                            mStreamCTOList.add(0, photoStatusCTO);
                            refresh();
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

    }

    /**
     * Switch data source when user touches SegmentedControlView's segment buttons
     * 
     */
    @Override
    public void OnButtonSelected(SegmentedControlView segmentedControlView, int selectedIndex) {
        // selectedIndex is zero-based, so segments 0, 1 and 2 become cases 1, 2 and 3.
        switch (selectedIndex + 1) {
        // Switch to grid view
            case 1:
                // Skipping a reselect of the current view avoids a needless visibility toggle and
                // adapter refresh.
                if (mDataSourceTypeId != 67) {
                    mDataSourceTypeId = 67;
                    switchView();
                    refresh();
                }
                break;
            // Switch to list view
            case 2:
                if (mDataSourceTypeId != 66) {
                    mDataSourceTypeId = 66;
                    switchView();
                    refresh();
                }
                break;
            // Switch to map view
            case 3:
                // mDataSourceTypeId is never set to 68 here, so the activity keeps its grid or
                // list view and onResume reselects the matching segment on return from the map.
                if (mDataSourceTypeId != 68) {
                    ArrayList<StreamCTO> streamCTOList = new ArrayList<StreamCTO>();
                    if (mStreamCTOList != null && !mStreamCTOList.isEmpty()) {
                        int totalSize = mStreamCTOList.size();
                        // Takes the last up to 20 items, e.g. with 35 items size is 20 and indices
                        // 15 through 34 are copied in order; with an empty list the map is not
                        // opened.
                        int size = Math.min(20, totalSize);
                        for (int i = 0; i < size; i++) {
                            streamCTOList.add(mStreamCTOList.get(totalSize - size + i));
                        }

                        MapPhotoShowActivity.show(this, mAlbumId, mAlbumTO, streamCTOList, null, mAlbumPassword);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Click listener for the load-more footers of list and grid view
     */
    private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both footers turn green before loading, because both share this listener and only
            // one of them is visible.
            mPhotoListLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
            mPhotoGridLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
            loadMore();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * If user has NOT logged in, ask user to login or sign up
         */
        if (!LoginAuth.isLogin()) {
            // The original Intent is handed to the login screen, and this activity finishes before
            // any view is built.
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }

        Intent intent = getIntent();
        parseIntent(intent);

        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_album_photo_list_home);

        // The order matters: the views exist before the adapters are attached, the adapters exist
        // before populateView sets them, and listeners go on the footers created in prepareView
        // before the first load starts.
        prepareView();
        prepareData();
        populateView();
        prepareAction();
        // Starts the first page load once all views and listeners are in place.
        restartLoad();
    }

    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.List_Album_Photo_List_Home_Root_RelativeLayout);
        mSegmentedControlView = (SegmentedControlView) findViewById(R.id.List_Album_Photo_List_Home_SegmentedControlView);
        mBackButton = (Button) findViewById(R.id.List_Album_Photo_List_Home_Back_Button);
        mAddPhotoImageButton = (ImageButton) findViewById(R.id.List_Album_Photo_List_Home_Add_New_Photo_Button);
        mPhotoListView = (StreamListView) findViewById(R.id.List_Album_Photo_List_Photo_ListView);
        mPhotoGridViewLinearLayout = (LinearLayout) findViewById(R.id.List_Album_Photo_List_Photo_GridView_LinearLayout);
        mPhotoGridView = (GridView) findViewById(R.id.List_Album_Photo_List_Photo_GridView);
        mPhotoGridLoadMoreLinearLayout = (LinearLayout) findViewById(R.id.List_Album_Photo_List_Photo_GridView_Load_More_LinearLayout);

        // Two separate footer views are built because one View can have only one parent, and the
        // list and the grid each hold one.
        mPhotoListLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
        mPhotoGridLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
    }

    private void prepareData() {

        mUid = LoginAuth.getLoginUid();

        // Both adapters are given the same mStreamCTOList, so a change to it reaches whichever
        // view is shown after refresh().
        mPhotoListArrayAdapter = new AlbumPhotoListArrayAdapter(this, R.layout.adapter_album_photo_list);
        mPhotoListArrayAdapter.setStreamList(mStreamCTOList);

        mPhotoGridArrayAdapter = new AlbumPhotoGridArrayAdapter(this, R.layout.adapter_album_photo_grid);
        mPhotoGridArrayAdapter.setStreamList(mStreamCTOList);
    }

    private void populateView() {

        // Populate SegmentedControlView
        String[] buttonText = new String[] {
                StringUtils
                        .getLocalizedString(R.string.AlbumPhotoListHomeActivity_Photo_GridView_SegmentControl_Text),
                StringUtils
                        .getLocalizedString(R.string.AlbumPhotoListHomeActivity_Photo_ListView_SegmentControl_Text),
                StringUtils
                        .getLocalizedString(R.string.AlbumPhotoListHomeActivity_Photo_MapView_SegmentControl_Text) };

        // Three segments of 65 each give a width of 195 and a height of 42, both passed to
        // addViews.
        int numberOfButtons = 3;
        int width = numberOfButtons * 65;
        int height = 42;
        mSegmentedControlView.addViews(this, numberOfButtons, width, height, buttonText);
        mSegmentedControlView.setOnButtonSelectedListener(this);
        // Highlights the segment that matches the view type read from the Intent.
        setSelectedSegmentButton();

        // The list footer is added before setAdapter, which older ListView versions require for
        // footers to appear.
        addFooter();

        mPhotoListView.setAdapter(mPhotoListArrayAdapter);
        mPhotoGridView.setAdapter(mPhotoGridArrayAdapter);

        // Shows the grid container or the list view according to mDataSourceTypeId; map view (68)
        // leaves visibility as it is.
        switchView();

        showButton();
    }

    private void prepareAction() {
        mPhotoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mStreamCTOList == null || mStreamCTOList.isEmpty()) {
                    return;
                }

                // The bounds check leaves out taps on the footer row, whose position equals the
                // list size.
                if (position >= 0 && position < mStreamCTOList.size()) {
                    StreamCTO streamCTO = mStreamCTOList.get(position);
                    if (streamCTO != null) {
                        showStream(streamCTO);
                    }
                }
            }
        });

        // Opens the slideshow at the tapped grid position, passing the whole photo list.
        mPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mStreamCTOList == null || mStreamCTOList.isEmpty()) {
                    return;
                }
                StreamCTO streamCTO = mStreamCTOList.get(mStreamCTOList.size() - 1);
                if (streamCTO != null) {
                    viewPhoto(streamCTO, position);
                }
            }
        });

        // The same listener serves both footers; updateProgress removes it and reattaches it
        // depending on whether the list is empty.
        mPhotoListLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

        mPhotoGridLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

        // The back button just finishes the activity.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        mAddPhotoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoto();
            }
        });
    }

    /**
     * Invoked when the activity may be temporarily destroyed, save the instance state here
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks that a load was in flight so the saved state shows the activity was interrupted
        // mid-fetch.
        super.onSaveInstanceState(outState);

        if (mGetLatestAlbumPhotoListTask != null && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetOlderAlbumPhotoListTask != null && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    /**
     * Invoked when the activity had been previously destroyed and is re-initialized
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets handleException avoid showing a dialog while the activity is not in the foreground.
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        // Resynchronizes the segmented control, since tapping the map segment highlights it
        // without changing mDataSourceTypeId.
        setSelectedSegmentButton();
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
        // Running loaders are cancelled with interruption; AsyncTask then skips onPostExecute, so
        // no view of the destroyed activity is touched.
        if (mGetLatestAlbumPhotoListTask != null && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestAlbumPhotoListTask.cancel(true);
        }
        if (mGetOlderAlbumPhotoListTask != null && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderAlbumPhotoListTask.cancel(true);
        }
        super.onDestroy();
    }

    private void showStream(StreamCTO streamCTO) {
        ActivityUtils.showStream(this, streamCTO);
    }

    private void viewPhoto(StreamCTO streamCTO, int position) {
        // The photo count stays 0 when no AlbumTO was passed in.
        short photoNo = 0;
        if (mAlbumTO != null) {
            photoNo = mAlbumTO.getPhotoNo();
        }
        AlbumPhotoGallerySlideShowActivity.show(this, mAlbumId, mAlbumTO, mAlbumPassword, position, photoNo,
                mStreamCTOList, 1);
    }

    private void cancel() {
        finish();
    }

    /**
     * Launches the status editor for a result; the new photo comes back through onActivityResult
     * under REQUEST_CODE_ADD_NEW_PHOTO.
     */
    private void addPhoto() {
        if (mAlbumId > 0) {
            UserStatusUpdateActivity.showForResult(this, REQUEST_CODE_ADD_NEW_PHOTO, null, mAlbumTO, 157);
        }
    }

    /**
     * The add-photo button is visible only when the logged-in uid equals the album owner's uid; a
     * null album hides it.
     */
    private void showButton() {
        if (mAlbumTO != null) {
            if (mUid == mAlbumTO.getUid()) {
                mAddPhotoImageButton.setVisibility(View.VISIBLE);
            } else {
                mAddPhotoImageButton.setVisibility(View.GONE);
            }
        } else {
            mAddPhotoImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only 67 (grid) and 66 (list) change visibility; other values leave the views as they are.
     */
    private void switchView() {
        switch (mDataSourceTypeId) {
            // Grid view
            case 67:
                mPhotoGridViewLinearLayout.setVisibility(View.VISIBLE);
                mPhotoListView.setVisibility(View.GONE);
                break;
            // List view
            case 66:
                mPhotoGridViewLinearLayout.setVisibility(View.GONE);
                mPhotoListView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the view type to a zero-based segment index: 67 to 0, 66 to 1, 68 to 2, and any other
     * value to 0.
     */
    private void setSelectedSegmentButton() {
        switch (mDataSourceTypeId) {
            case 67:
                mSegmentedControlView.setSelectedButton(0);
                break;
            case 66:
                mSegmentedControlView.setSelectedButton(1);
                break;
            case 68:
                mSegmentedControlView.setSelectedButton(2);
                break;
            default:
                mSegmentedControlView.setSelectedButton(0);
                break;
        }
    }

    private void updateProgress(String text) {
    }

    /**
     * Show different message on footers of list and grid view according to situation
     */
    private void updateProgress() {
        // With no photos the footer shows the no-photo message and its click listener is removed
        // so tapping does nothing; otherwise it shows the load-more text and becomes clickable
        // again.
        if (isEmpty()) {
            showFooter();
            updateFooter(StringUtils.getLocalizedString(R.string.AlbumPhotoListHomeActivity_Error_No_Photo_Text));
            mPhotoListLoadMoreTextView.setOnClickListener(null);
            mPhotoGridLoadMoreTextView.setOnClickListener(null);
        } else {
            showFooter();
            updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
            mPhotoListLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
            mPhotoGridLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
        }
    }

    /**
     * The indicator is created lazily and only when absent, so repeated calls add a single
     * centered view to the root layout.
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
     * Nulling the field after removal lets the next showProgress build and add a fresh indicator.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * Only the adapter of the visible view is refreshed; the other one is refreshed when the user
     * switches to it through OnButtonSelected.
     */
    private void refresh() {

        switch (mDataSourceTypeId) {
        // List view
            case 66:
                mPhotoListArrayAdapter.refresh();
                break;
            // Grid view
            case 67:
                mPhotoGridArrayAdapter.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Both views are reset because the list is shared and either may be visible.
     */
    private void goTop() {
        mPhotoListView.setSelection(0);
        mPhotoGridView.setSelection(0);
    }

    /**
     * The flag prevents a second addFooterView or a second child in the grid's footer container.
     */
    private void addFooter() {
        if (!mIsListViewFooterAdded) {
            mPhotoListView.addFooterView(mPhotoListLoadMoreTextView);
            // The list footer stays hidden until updateProgress shows it at the end of the first
            // load.
            mPhotoListLoadMoreTextView.setVisibility(View.GONE);

            mPhotoGridLoadMoreLinearLayout.setVisibility(View.VISIBLE);
            mPhotoGridLoadMoreLinearLayout.addView(mPhotoGridLoadMoreTextView);

            mIsListViewFooterAdded = true;
        }
    }

    /**
     * Remove footers from list and grid view (e.g. no more data to load)
     */
    private void removeFooter() {
        // Clears the flag so the footers count as detached once no more pages are expected.
        mPhotoListView.removeFooterView(mPhotoListLoadMoreTextView);

        mPhotoGridLoadMoreLinearLayout.removeAllViews();
        mPhotoGridLoadMoreLinearLayout.setVisibility(View.GONE);

        mIsListViewFooterAdded = false;
    }

    private void showFooter() {
        mPhotoListLoadMoreTextView.setVisibility(View.VISIBLE);
        mPhotoGridLoadMoreTextView.setVisibility(View.VISIBLE);
    }

    private void hideFooter() {
        mPhotoListLoadMoreTextView.setVisibility(View.GONE);
        mPhotoGridLoadMoreTextView.setVisibility(View.GONE);
    }

    /**
     * The same message goes to both footers so whichever view is visible shows it.
     */
    private void updateFooter(String message) {
        WidgetUtils.updateLoadMoreFooterView(mPhotoListLoadMoreTextView, message);
        WidgetUtils.updateLoadMoreFooterView(mPhotoGridLoadMoreTextView, message);
    }

    private boolean isEmpty() {
        // A null list counts as empty so callers need no null check of their own.
        return mStreamCTOList == null ? true : mStreamCTOList.isEmpty();
    }

    private int count() {
        return mStreamCTOList == null ? 0 : mStreamCTOList.size();
    }

    private void cleanup() {
        if (mStreamCTOList != null) {
            mStreamCTOList.clear();
        }
    }

    /**
     * Request type 2 appends and 1 prepends; e.g. with [a, b] and page [c, d], type 2 gives [a, b,
     * c, d] and type 1 gives [c, d, a, b]. Null or empty pages are ignored.
     */
    private void updateDataModel(ArrayList<StreamCTO> streamList) {
        if (streamList != null && !streamList.isEmpty()) {
            switch (mRequestTypeId) {
                case 2:
                    mStreamCTOList.addAll(streamList);
                    break;
                case 1:
                    mStreamCTOList.addAll(0, streamList);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run before updateDataModel, since case 1 uses isEmpty() to detect the first page before
     * it is merged.
     */
    private void isLastStream(ArrayList<StreamCTO> streamList) {
        switch (mRequestTypeId) {
            case 2:
                if (streamList != null && !streamList.isEmpty()) {
                    // With mPageSize 20 the threshold is 13.2, so a page of 13 or fewer items
                    // removes the footer as the last page, and 14 or more keeps it.
                    if (streamList.size() < mPageSize * 0.66F) {
                        removeFooter();
                    } else {
                        showFooter();
                    }
                } else {
                    // A null or empty next page means nothing is left to load, so the footer is
                    // removed.
                    removeFooter();
                }
                break;
            case 1:
                // For previous-page loads the footer decision is made only for the first page into
                // an empty list; later prepends leave it as it is.
                if (isEmpty() && streamList != null && !streamList.isEmpty()) {
                    if (streamList.size() < mPageSize * 0.66F) {
                        removeFooter();
                    } else {
                        showFooter();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the code carried by the TOAException: 401 logs out and sends the user to login, 400
     * shows a toast, and 4 (network IO) offers a retry. Other codes only clear the exception.
     */
    private void handleException() {
        if (mException != null) {
            int exceptionCode = mException.getExceptionCode();
            switch (exceptionCode) {
                case 401:
                    // Clears the stored login before the login screen opens, then finishes this
                    // activity.
                    LoginAuth.logoutAndCleanup();
                    UserLoginActivity.show(this, getIntent());
                    finish();
                    break;
                case 400:
                    // Chooses the toast text by the kind of request that failed; next-page (2) and
                    // previous-page (1) failures show the same message.
                    switch (mRequestTypeId) {
                        case 152:
                            Toast.makeText(
                                    this,
                                    StringUtils
                                            .getLocalizedString(R.string.AlbumPhotoListHomeActivity_Error_Fail_To_Retrieve_Album_Info_Text),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(
                                    this,
                                    StringUtils
                                            .getLocalizedString(R.string.AlbumPhotoListHomeActivity_Error_Fail_To_Retrieve_Photo_List_Text),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            Toast.makeText(
                                    this,
                                    StringUtils
                                            .getLocalizedString(R.string.AlbumPhotoListHomeActivity_Error_Fail_To_Retrieve_Photo_List_Text),
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                    break;

                // Network connection IO error
                case 4:
                    mIsInfoRetrieved = false;
                    mRetryNo++;

                    if (mRetryNo > 0) {
                        // The retry dialog needs a visible window, so it is shown only while not
                        // paused and after the progress indicator and footer are restored.
                        if (!mIsPaused) {
                            onStopLoading();
                            tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
                                    StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                        }
                        break;
                    }

                    // Try again after a short delay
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
                    } catch (IllegalArgumentException iae) {
                    } catch (IllegalStateException ise) {
                    }
                    break;
                default:
                    break;
            }

            // After handling exception, reset it
            mException = null;
        }
    }

    /**
     * Repeats the failed request by type: 1 reloads from scratch through restartLoad, and 2
     * fetches the next page after the last loaded item.
     */
    private void tryAgain() {
        switch (mRequestTypeId) {
            case 1:
                restartLoad();
                break;
            case 2:
                loadMore();
                break;
            default:
                break;
        }

        if (!misAlbumInfoRetrieved) {
            misAlbumInfoRetrieved = true;
        }
    }

    /**
     * The positive button retries through tryAgain(); the negative one only dismisses the dialog.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tryAgain();
                            }
                        })
                .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
    }

    /**
     * Zeroes both cursors and sets request type 1 before fetching, so the first page is asked for
     * with no cursor and is prepended into the cleared list.
     */
    private void restartLoad() {
        mBeforeCursor = 0;
        mAfterCursor = 0;

        mPageNo = 0;
        mRequestTypeId = 1;

        /*
         * Empty the data list.
         */
        if (!isEmpty()) {
            // The list is cleared in place so both adapters keep holding the same instance.
            cleanup();
        }

        doGetPreviousStream();
    }

    /**
     * Uses the last item's getSid() as the cursor for the next page; with an empty list no request
     * is made.
     */
    private void loadMore() {
        if (!isEmpty() && mStreamCTOList != null && mStreamCTOList.size() > 0) {
            switch (mRankTypeId) {
                case 1:
                    // Rank type 1 pages forward by the newer-page cursor and clears the other one,
                    // so only one cursor is non-zero.
                    mAfterCursor = mStreamCTOList.get(mStreamCTOList.size() - 1).getSid();
                    mBeforeCursor = 0;
                    doGetNextStream();
                    break;
                case 2:
                    mBeforeCursor = mStreamCTOList.get(mStreamCTOList.size() - 1).getSid();
                    mAfterCursor = 0;
                    doGetNextStream();
                    break;
                default:
                    mAfterCursor = mStreamCTOList.get(mStreamCTOList.size() - 1).getSid();
                    mBeforeCursor = 0;
                    doGetNextStream();
                    break;
            }

        }
    }

    /**
     * Called from each task's onPreExecute on the UI thread, before the background call starts.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;
        showProgress();
    }

    /**
     * Restores the list footer's background after the green click state and sets the footer text
     * through updateProgress.
     */
    private void onStopLoading() {
        mIsLoading = false;
        hideProgress();
        mPhotoListLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
        updateProgress();
    }

    /**
     * Fetches the first page with request type 1; the >= 0 checks accept the zero cursors set by
     * restartLoad.
     */
    private void doGetPreviousStream() {
        if (mAlbumId > 0) {
            mRequestTypeId = 1;

            switch (mRankTypeId) {
                case 1:
                    // A task of the same kind that is still running stops the request, so taps or
                    // retries cannot start two overlapping loads.
                    if (mBeforeCursor >= 0) {
                        if (mGetOlderAlbumPhotoListTask != null
                                && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.w(TAG, "Already retrieving latest public stream.");
                            return;
                        }
                        mIsLoading = true;
                        mGetOlderAlbumPhotoListTask = new GetOlderAlbumPhotoListTask().execute(mBeforeCursor);
                    }
                    break;
                case 2:
                    if (mAfterCursor >= 0) {
                        if (mGetLatestAlbumPhotoListTask != null
                                && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.w(TAG, "Already retrieving latest public stream.");
                            return;
                        }
                        mIsLoading = true;
                        mGetLatestAlbumPhotoListTask = new GetLatestAlbumPhotoListTask().execute(mAfterCursor);
                    }
                    break;
                default:
                    if (mBeforeCursor >= 0) {
                        if (mGetOlderAlbumPhotoListTask != null
                                && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.w(TAG, "Already retrieving latest public stream.");
                            return;
                        }
                        mIsLoading = true;
                        mGetOlderAlbumPhotoListTask = new GetOlderAlbumPhotoListTask().execute(mBeforeCursor);
                    }
                    break;
            }
        }
    }

    /**
     * Fetches the next page with request type 2; the > 0 checks mean a zero cursor, such as an
     * item whose getSid() is 0, starts no request.
     */
    private void doGetNextStream() {
        if (mAlbumId > 0) {
            mRequestTypeId = 2;

            switch (mRankTypeId) {
                case 1:
                    if (mAfterCursor > 0) {
                        if (mGetLatestAlbumPhotoListTask != null
                                && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.w(TAG, "Already retrieving latest public stream.");
                            return;
                        }
                        mIsLoading = true;
                        mGetLatestAlbumPhotoListTask = new GetLatestAlbumPhotoListTask().execute(mAfterCursor);
                    }
                    break;
                case 2:
                    if (mBeforeCursor > 0) {
                        if (mGetOlderAlbumPhotoListTask != null
                                && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.w(TAG, "Already retrieving latest public stream.");
                            return;
                        }
                        mIsLoading = true;
                        mGetOlderAlbumPhotoListTask = new GetOlderAlbumPhotoListTask().execute(mBeforeCursor);
                    }
                    break;
                default:
                    if (mAfterCursor > 0) {
                        if (mGetLatestAlbumPhotoListTask != null
                                && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.w(TAG, "Already retrieving latest public stream.");
                            return;
                        }
                        mIsLoading = true;
                        mGetLatestAlbumPhotoListTask = new GetLatestAlbumPhotoListTask().execute(mAfterCursor);
                    }
                    break;
            }
        }
    }

    /**
     * Fetches newer items after mAfterCursor; onPostExecute merges them according to
     * mRequestTypeId and scrolls to the top when they were prepended.
     */
    private class GetLatestAlbumPhotoListTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... unused) {
        }

        /**
         * The cursor, page and album values are read from the activity's fields rather than from
         * params, so they must not change between execute and this call.
         */
        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {
                streamList = AlbumTOA.getLatestUserAlbumPhotoList(mAlbumId, mAlbumPassword, mRankTypeId, mPageNo,
                        mPageSize, mAfterCursor);
                if (isCancelled()) {
                    return streamList;
                }
                return streamList;
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + e.getMessage(), e);
                // The failure is kept for onPostExecute, and the null return below tells it the
                // call failed rather than returned an empty page.
                mException = e;
            }
            return null;
        }

        /**
         * Runs on the UI thread; any non-null result, even an empty one, resets the IO retry
         * count.
         */
        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsLatestPhotoListRetrieved = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            // For a non-empty page the footer is decided first, while isEmpty() still reflects the
            // list before the merge, and then the page is merged and shown.
            if (streamList != null && !streamList.isEmpty()) {
                // Check if it is last Stream
                isLastStream(streamList);
                // update Data model.
                updateDataModel(streamList);
                // refresh list view.
                refresh();
                // Scroll back to the top when the page was placed at the front.
                if (mRequestTypeId == 1) {
                    // A first page is prepended, so the view is scrolled back to its first item.
                    goTop();
                }

                mGetLatestAlbumPhotoListTask = null;
                onStopLoading();
            } else {
                mGetLatestAlbumPhotoListTask = null;
                // A null result with a stored exception goes to handleException; an empty page
                // without one goes to isLastStream, which removes the footer for next-page
                // requests.
                if (mException != null) {
                    handleException();
                } else {
                    isLastStream(streamList);
                }
            }

            onStopLoading();
            mGetLatestAlbumPhotoListTask = null;
        }
    }

    /**
     * Fetches older items before mBeforeCursor; restartLoad's first page comes through this task
     * when the rank type takes the default branch.
     */
    private class GetOlderAlbumPhotoListTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... unused) {
        }

        @Override
        public ArrayList<StreamCTO> doInBackground(Long... params) {
            ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
            try {
                // The cursor, page and album values come from the activity's fields, as in
                // GetLatestAlbumPhotoListTask.
                streamList = AlbumTOA.getOlderUserAlbumPhotoList(mAlbumId, mAlbumPassword, mRankTypeId, mPageNo,
                        mPageSize, mBeforeCursor);
                if (isCancelled()) {
                    return streamList;
                }
                return streamList;
            } catch (TOAException e) {
                DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + e.getMessage(), e);
                mException = e;
            }
            return null;
        }

        @Override
        public void onPostExecute(ArrayList<StreamCTO> streamList) {
            mIsOlderPhotoListRetrieved = true;
            if (streamList != null) {
                mRetryNo = 0;
            }
            // Same merge order as GetLatestAlbumPhotoListTask, without scrolling to the top after
            // the refresh.
            if (streamList != null && !streamList.isEmpty()) {
                // Check if it is last Stream
                isLastStream(streamList);
                // Update Data model.
                updateDataModel(streamList);
                // refresh list view.
                refresh();

                mGetOlderAlbumPhotoListTask = null;
                onStopLoading();
            } else {
                mGetOlderAlbumPhotoListTask = null;
                if (mException != null) {
                    handleException();
                } else {
                    isLastStream(streamList);
                }
            }

            onStopLoading();
            mGetOlderAlbumPhotoListTask = null;
        }
    }

}

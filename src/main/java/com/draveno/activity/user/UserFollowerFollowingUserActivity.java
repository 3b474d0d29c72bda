/*
 * Shows two switchable lists of users tied to one user id: the users that user follows (data
 * source type 54) and the user's followers (type 51). Each list has its own adapter, page counter,
 * "last page" and "received" flags, and its own latest and older background tasks.
 * mDataSourceTypeId picks the active list, and nearly every helper branches on it. A fetch sets
 * mAfterTime or mBeforeTime and mRequestTypeId, then starts a task. The task's onPostExecute
 * updates the page-end flags and the adapter, and onStopLoading redraws the footer. Failures
 * travel through the shared mException field into handleException, which can retry, show a dialog
 * or force a new login.
 */
package com.draveno.activity.user;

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
import com.draveno.cto.UserCTO;
import com.draveno.datasource.UserArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserFollowerTOA;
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
 * The segmented control switches between the two lists, and a pull from the stream list asks for
 * newer entries through onNeedLatest.
 */
public class UserFollowerFollowingUserActivity extends BaseActivity implements SegmentedControlView.OnButtonSelectedListener, StreamListView.OnNeedLatestListener {

    private static final String INTENT_ACTION = "com.foobar.action.user.UserFollowerFollowingUserActivity";
    private static final String INTENT_EXTRA_USER_ID = "UserID";
    private static final String INTENT_EXTRA_DATA_SOURCE_TYPE_ID = "DataSourceTypeId";

    private static final String TAG = "com.foobar.activity.UserFollowerFollowingUserActivity";

    /**
     * Starts this screen for user uid. dataSourceTypeId should be 54 for the following list or 51
     * for followers; any other positive value is stored as given and matches no branch below.
     */
    public static void show(Context context, int uid, int dataSourceTypeId) {
        Intent intent = new Intent(context, UserFollowerFollowingUserActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_ID, uid);
        intent.putExtra(INTENT_EXTRA_DATA_SOURCE_TYPE_ID, dataSourceTypeId);
        context.startActivity(intent);
    }

    /**
     * Id of the user whose lists are shown. It is sent with every query, and parseIntent closes
     * the screen when it is not positive.
     */
    private int mUid;
    private String mUserName;
    private byte mUserTypeId;
    private byte mFollowerTypeId;
    /**
     * mUserName, mUserTypeId and mFollowerTypeId are never assigned here, so queries send their
     * defaults: null, 0 and 0. mFriendshipTypeId is set to 0 explicitly.
     */
    private byte mFriendshipTypeId = 0;
    // 54: following users, 51: followers.
    private int mDataSourceTypeId = 54;
    /**
     * A missing user id extra reads as 0 and closes the screen. A missing, zero or negative type
     * extra keeps the default 54, for example {UserID: 7} with no type opens the following list.
     */
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
            int extraDataType = bundle.getInt(INTENT_EXTRA_DATA_SOURCE_TYPE_ID);
            if(extraDataType > 0)
                mDataSourceTypeId = extraDataType;
        }
        // finish() only schedules the close, so onCreate keeps building the views after this
        // returns.
        if (mUid <= 0) {
            finish();
        }
    }

    @Override
    public void onNeedLatest() {
        refreshLatest();
    }

    @Override
    public void OnButtonSelected(SegmentedControlView view, int index) {
        // Index 0 selects the following list (54) and index 1 selects followers (51). Tapping the
        // segment that is already active changes nothing, so the current list is not reloaded.
        switch(index+1) {
            case 1:
                if(mDataSourceTypeId != 54) {
                    mDataSourceTypeId = 54;
                    updateDataSource();
                    updateProgress();
                    refreshLatest();
                }
                break;
            case 2:
                if(mDataSourceTypeId != 51) {
                    mDataSourceTypeId = 51;
                    updateDataSource();
                    updateProgress();
                    refreshLatest();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user who is not signed in is sent to login with this screen's intent, and the method
        // returns early so no views or tasks are set up.
        if (!LoginAuth.isLogin()) {
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }

        Intent intent = getIntent();
        parseIntent(intent);

        // requestWindowFeature must come before setContentView, because Android rejects window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_user_follower_following);

        // Widget
        prepareView();
        // Order matters here. prepareView finds the widgets, prepareData creates both adapters,
        // populateView attaches the active adapter and footer, and prepareAction wires the
        // listeners. Only then does restartLoad start the first fetch for the active list.
        prepareData();
        populateView();
        prepareAction();

        // Action
        restartLoad();
    }

    private RelativeLayout mRootLayout;
    private Button mBackButton;
    private Button mMapViewButton;
    private StreamListView mStreamListView;
    /**
     * Records whether mLoadMoreTextView is currently attached to the list, because addFooter and
     * removeFooter rely on this flag instead of asking the list.
     */
    private boolean mIsListViewFooterAdded = false;
    private View mLoadMoreTextView;
    private SegmentedControlView mSegmentedControlView;
    private void prepareView() {
        mRootLayout = (RelativeLayout)findViewById(R.id.List_User_Follower_Following_Root_RelativeLayout);
        mBackButton = (Button)findViewById(R.id.List_User_Follower_Following_Left_Button);
        mStreamListView = (StreamListView)findViewById(R.id.List_User_Follower_Following_ListView);
        mSegmentedControlView = (SegmentedControlView)findViewById(R.id.List_User_Follower_Following_SegmentedControlView);
        mMapViewButton = (Button)findViewById(R.id.List_User_Follower_Following_MapView_Button);

        // The footer view is created once and reused. Both lists share it, and updateDataSource
        // moves it between adapters.
        mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
    }

    /**
     * Both page numbers are reset to 0 before every request and are sent as-is. Paging actually
     * moves by the after and before timestamps.
     */
    private int mFollowerPageNo;
    private int mFollowingPageNo;
    /**
     * One adapter per list, so switching tabs keeps what was already loaded for the other list.
     */
    private UserArrayAdapter mFollowingUserArrayAdapter;
    private UserArrayAdapter mFollowerUserArrayAdapter;
    private void prepareData() {
        mFollowingUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
        mFollowerUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
    }

    private void populateView() {
        String[] text = {StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_Following_User_SegmentControlView_Text),
                StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_Follower_SegmentControlView_Text)};
        int buttonCount = text.length;
        // Each segment is 90 wide, so two labels give a 180 by 42 control.
        mSegmentedControlView.addViews(this, buttonCount, buttonCount * 90, 42, text);
        mSegmentedControlView.setOnButtonSelectedListener(this);
        // Selecting the segment before setting the listener is not required for correctness here,
        // since OnButtonSelected skips a reload when the type already matches.
        setSelectedSegmentButton();
        updateDataSource();
    }

    private void prepareAction() {
        mStreamListView.setOnNeedLatestListener(this);
        // Position i is used directly as the adapter index of the active list. Clicks are ignored
        // while that list is empty or has no item at that index.
        mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch(mDataSourceTypeId) {
                    case 54:
                        if(mFollowingUserArrayAdapter != null && mFollowingUserArrayAdapter.getCount() > 0) {
                            UserCTO userCTO = (UserCTO) mFollowingUserArrayAdapter.getItem(i);
                            if(userCTO != null) {
                                UserShowActivity.show(view.getContext(), userCTO.getUid(), userCTO);
                            }
                        }
                        break;
                    case 51:
                         if(mFollowerUserArrayAdapter != null && mFollowerUserArrayAdapter.getCount() > 0) {
                            UserCTO userCTO = (UserCTO) mFollowerUserArrayAdapter.getItem(i);
                            if(userCTO != null) {
                                UserShowActivity.show(view.getContext(), userCTO.getUid(), userCTO);
                            }
                        }
                         break;
                }
            }
        });
        // Set on load more click listener.
        mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
        mMapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends at most the last 20 users of the active list to the map. With 35 users,
                // count is 20 and items 15 through 34 are sent. With 8 users, all of items 0
                // through 7 are sent. An empty list opens nothing.
                int maxUserSize = 20;
                ArrayList<UserCTO> showList = new ArrayList<UserCTO>();
                ArrayList<UserCTO> userList;
                switch(mDataSourceTypeId) {
                    case 54:
                        userList = mFollowingUserArrayAdapter.getUserList();
                        if(userList != null && !userList.isEmpty()) {
                            int userSize = userList.size();
                            int count = Math.min(maxUserSize, userSize);
                            for(int i = 0; i < count; i ++) {
                                showList.add(userList.get(userSize - count + i));
                            }
                            MapUserShowActivity.show(view.getContext(), showList, null);
                        }
                        break;
                    case 51:
                        userList = mFollowerUserArrayAdapter.getUserList();
                        if(userList != null && !userList.isEmpty()) {
                            int userSize = userList.size();
                            int count = Math.min(maxUserSize, userSize);
                            for(int i = 0; i < count; i ++) {
                                showList.add(userList.get(userSize - count + i));
                            }
                            MapUserShowActivity.show(view.getContext(), showList, null);
                        }
                        break;
                }
            }
        });
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores one shared "running" flag when any of the four tasks is running.
        // onRestoreInstanceState does not read it back.
        if (mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetOlderFollowingUserTask != null && mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetLatestFollowerUserTask != null && mGetLatestFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (mGetOlderFollowerUserTask != null && mGetOlderFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set while the activity is paused. handleException checks it so that it does not raise the
     * network error dialog in that state.
     */
    private boolean mIsPaused = false;
    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();;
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
        // Each running task is cancelled with interrupt before the activity is torn down. A task
        // that has already finished or was never started is skipped.
        if (mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestFollowingUserTask.cancel(true);
        }
        if (mGetOlderFollowingUserTask != null && mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderFollowingUserTask.cancel(true);
        }
        if (mGetLatestFollowerUserTask != null && mGetLatestFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetLatestFollowerUserTask.cancel(true);
        }
        if (mGetOlderFollowerUserTask != null && mGetOlderFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetOlderFollowerUserTask.cancel(true);
        }
        super.onDestroy();
    }

    private void cancel() {
        finish();
    }

    /**
     * The footer is removed first so that addFooter's guard lets it be added again, hidden, before
     * the new adapter is attached. The refresh then redraws the newly active adapter.
     */
    private void updateDataSource() {
        switch(mDataSourceTypeId) {
            case 54:
                if(mIsListViewFooterAdded) {
                    removeFooter();
                }
                addFooter();
                mStreamListView.setAdapter(mFollowingUserArrayAdapter);
                refresh();
                break;
            case 51:
                if(mIsListViewFooterAdded) {
                    removeFooter();
                }
                addFooter();
                mStreamListView.setAdapter(mFollowerUserArrayAdapter);
                refresh();
                break;
        }
    }

    /**
     * Keeps the segmented control in step with mDataSourceTypeId, for example type 51 from the
     * intent selects the second segment.
     */
    private void setSelectedSegmentButton() {
        switch(mDataSourceTypeId) {
            case 54:
                mSegmentedControlView.setSelectedButton(0);
                break;
            case 51:
                mSegmentedControlView.setSelectedButton(1);
                break;
        }
    }

    private ProgressIndicatorView mProgressIndicatorView;
    /**
     * Relabels the progress indicator. It needs showProgress to have created one first, because
     * hideProgress sets the field back to null.
     */
    private void updateProgress(String text) {
        mProgressIndicatorView.updateProgressText(text);
    }

    private void showProgress() {
        // The indicator is created lazily, at most one at a time, and centred in the root layout.
        // A second call while one is showing does nothing.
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
            // Nulling the field after removing the view lets the next showProgress build a fresh
            // indicator.
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;;
        }
    }

    /**
     * Passes new users and the request type (1 latest, 2 older) to the adapter of the active list
     * only.
     */
    private void refresh(ArrayList<UserCTO> newUserList, int requestType) {
        switch(mDataSourceTypeId) {
            case 54:
                if(mFollowingUserArrayAdapter != null) {
                    mFollowingUserArrayAdapter.refresh(newUserList, requestType);
                }
                break;
            case 51:
                if(mFollowerUserArrayAdapter != null) {
                    mFollowerUserArrayAdapter.refresh(newUserList, requestType);
                }
                break;
        }
    }

    /**
     * Redraws the active adapter with the data it already holds, without fetching.
     */
    private void refresh() {
        switch(mDataSourceTypeId) {
            case 54:
                if(mFollowingUserArrayAdapter != null) {
                    mFollowingUserArrayAdapter.refresh();
                }
                break;
            case 51:
                if(mFollowerUserArrayAdapter != null) {
                    mFollowerUserArrayAdapter.refresh();
                }
                break;
        }
    }

    /**
     * Scrolls the list to its first row. The latest tasks call it after merging new results.
     */
    private void goTop() {
        mStreamListView.setSelection(0);
    }

    /**
     * The footer is always added hidden. updateProgress decides later whether it shows "load more"
     * or an empty message.
     */
    private void addFooter() {
        if(!mIsListViewFooterAdded) {
            mStreamListView.addFooterView(mLoadMoreTextView);
            mLoadMoreTextView.setVisibility(View.GONE);
            mIsListViewFooterAdded = true;
        }
    }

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

    // 1: get latest, 2: load more.
    private int mRequestTypeId = 1;
    /**
     * Page size sent to the server, and the base for the last-page test in isLastStream.
     */
    private int mPageSize = 20;
    /**
     * True once a short page has been seen for that list. While it is true, updateProgress hides
     * the load-more footer.
     */
    private boolean mIsFollowingLastStream;
    private boolean mIsFollowerLastStream;
    /**
     * True once a fetch for that list has returned without an exception. The "no users" message
     * only appears after this, so an empty list is not reported as empty while its first load is
     * still running.
     */
    private boolean mIsFollowingReceived;
    private boolean mIsFollowerReceived;
    /**
     * Decides whether the list has reached its end from the size of the page just received. This
     * call runs before the adapter is refreshed. A page is short when it has fewer than 0.66 ×
     * mPageSize items; with 20 that is under 13.2, so 13 or fewer items, and null counts as short.
     * For a latest request (1), the flag is only set, never cleared, and only while the active
     * adapter is still empty. For an older request (2), the flag is set or cleared on every call.
     */
    public void isLastStream(ArrayList<?> itemList, int dataSourceType) {
        switch(mRequestTypeId) {
            case 1:
                // isEmpty checks the list chosen by mDataSourceTypeId, not the dataSourceType
                // argument.
                if(isEmpty()) {
                    if(itemList == null || itemList.size() < (float)mPageSize * 0.66F) {
                        switch(dataSourceType) {
                            case 54:
                                mIsFollowingLastStream = true;
                                break;
                            case 51:
                                mIsFollowerLastStream = true;
                                break;
                        }
                    }
                }
                break;
            case 2:
                // When loading older users, a full page such as 20 items clears the flag so the
                // footer offers more. A page of 5 items sets it.
                if(itemList == null || itemList.size() < (float)mPageSize * 0.66F) {
                    switch(dataSourceType) {
                        case 54:
                            mIsFollowingLastStream = true;
                            break;
                        case 51:
                            mIsFollowerLastStream = true;
                            break;
                    }
                } else {
                    switch(dataSourceType) {
                        case 54:
                            mIsFollowingLastStream = false;
                            break;
                        case 51:
                            mIsFollowerLastStream = false;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Reports the active list as empty when its adapter is null or has no items. An unknown type
     * also reports empty.
     */
    private boolean isEmpty() {
        boolean isEmpty = true;
        switch(mDataSourceTypeId) {
            case 54:
                isEmpty =  mFollowingUserArrayAdapter == null ? true : mFollowingUserArrayAdapter.isEmpty();
                break;
            case 51:
                isEmpty =  mFollowerUserArrayAdapter == null ? true : mFollowerUserArrayAdapter.isEmpty();
                break;
        }
        return isEmpty;
    }

    /**
     * Number of rows in the active adapter, or 0 when it is missing or the type is unknown.
     */
    private int count() {
        int count = 0;
        switch(mDataSourceTypeId) {
            case 54:
                count =  mFollowingUserArrayAdapter == null ? 0 : mFollowingUserArrayAdapter.getCount();
                break;
            case 51:
                count =  mFollowerUserArrayAdapter == null ? 0 : mFollowerUserArrayAdapter.getCount();
                break;
        }
        return count;
    }

    /**
     * Clears only the active adapter. restartLoad calls it before fetching a fresh first page.
     */
    private void cleanup() {
        switch(mDataSourceTypeId) {
            case 54:
                if(mFollowingUserArrayAdapter != null) {
                    mFollowingUserArrayAdapter.cleanup();
                }
                break;
            case 51:
                if(mFollowerUserArrayAdapter != null) {
                    mFollowerUserArrayAdapter.cleanup();
                }
                break;
        }
    }

    /**
     * Time bounds for the next query. Latest tasks send mAfterTime and older tasks send
     * mBeforeTime, and each request sets the unused one to 0.
     */
    private long mBeforeTime = 0L;
    private long mAfterTime = 0L;
    /**
     * Rebuilds both bounds from the active adapter. mAfterTime takes the createdAt of item 0 and
     * mBeforeTime that of the last item. Both are 0 when the list is empty.
     */
    private void updateState() {
        switch(mDataSourceTypeId) {
            case 54:
                if (mFollowingUserArrayAdapter != null && !mFollowingUserArrayAdapter.isEmpty()) {
                    mFollowingPageNo = 0;
                    mAfterTime = ((UserCTO) mFollowingUserArrayAdapter.getItem(0)).getCreatedAt();
                    int lastItemVisiblePosition = mFollowingUserArrayAdapter.getCount() - 1;
                    mBeforeTime = ((UserCTO) mFollowingUserArrayAdapter.getItem(lastItemVisiblePosition)).getCreatedAt();
                } else {
                    mFollowingPageNo = 0;
                    mAfterTime = 0L;
                    mBeforeTime = 0L;
                }
                break;
            case 51:
                if (mFollowerUserArrayAdapter != null && !mFollowerUserArrayAdapter.isEmpty()) {
                    mFollowerPageNo = 0;
                    mAfterTime = ((UserCTO) mFollowerUserArrayAdapter.getItem(0)).getCreatedAt();
                    int lastItemVisiblePosition = mFollowerUserArrayAdapter.getCount() - 1;
                    mBeforeTime = ((UserCTO) mFollowerUserArrayAdapter.getItem(lastItemVisiblePosition)).getCreatedAt();
                } else {
                    mFollowerPageNo = 0;
                    mAfterTime = 0L;
                    mBeforeTime = 0L;
                }
                break;
        }
    }

    /**
     * Sets the footer from the active list's state. An empty list that has been received shows a
     * "no users" text that cannot be clicked. A non-empty list hides the footer at its end, or
     * otherwise shows "load more" and attaches the click listener again, since the empty case
     * removed it.
     */
    private void updateProgress() {
        if(isEmpty()) {
            switch(mDataSourceTypeId) {
                case 54:
                    if(mIsFollowingReceived) {
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_no_following_users));
                        // The empty message is not a button, so its click handler is removed.
                        mLoadMoreTextView.setOnClickListener(null);
                    }
                    break;
                case 51:
                    if(mIsFollowerReceived) {
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.UserHomePeopleAcitivty_no_followers));
                        mLoadMoreTextView.setOnClickListener(null);
                    }
                    break;
            }
        } else {
            switch(mDataSourceTypeId) {
                case 54:
                    if(mIsFollowingLastStream) {
                        hideFooter();
                    } else {
                        showFooter();
                        updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                        mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
                    }
                    break;
                case 51:
                    if(mIsFollowerLastStream) {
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
     * Written by a task's background thread when its query throws, and read and cleared by
     * handleException on the UI thread in onPostExecute. Only one error is held at a time, shared
     * by all four tasks.
     */
    private TOAException mException = null;
    // Load More Button.
    private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The green background marks the footer as pressed. onStopLoading restores the white
            // shape when the request ends.
            mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
            loadMore();
        }
    };
    private boolean mIsLoading = false;
    private boolean mIsInfoRetrieved;
    /**
     * Counts retries for error code 4. Every non-null result resets it to 0.
     */
    private int mRetryNo = 0;
    /**
     * Acts on the stored error and then clears it, so a later result does not handle the same
     * error again. For error code 4, the else branch stops loading and offers a retry dialog, but
     * only when the activity is not paused. Code 401 signs the user out, opens login with this
     * screen's intent, and closes this screen. Any other code is dropped without action.
     */
    private void handleException() {
        if (mException != null) {
            int errorCode = mException.getExceptionCode();
            switch (errorCode) {
                case 4:
                    mIsInfoRetrieved = false;
                    mRetryNo++;
                    if (mRetryNo <= 0) {
                        try {
                            Timer timer = new Timer();
                            // A TimerTask runs on the timer's own thread, so the retry is passed
                            // to the UI thread before tryAgain touches views or starts tasks. The
                            // retry runs after 500 ms.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            tryAgain();
                                        }
                                    });
                                }
                            }, 500L);
                            mIsInfoRetrieved = true;
                        } catch (IllegalArgumentException e) {
                            // The retry could not be scheduled; give up.
                        } catch (IllegalStateException e) {
                            // The timer was canceled; give up.
                        }
                    } else {
                        if (!mIsPaused) {
                            onStopLoading();
                            tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                        }
                    }
                    break;
                case 401:
                    LoginAuth.logoutAndCleanup();
                    UserLoginActivity.show(this, getIntent());
                    finish();
                    break;
            }
            mException = null;
        }
    }

    /**
     * Repeats the last kind of request from mRequestTypeId: 1 refreshes the latest users and 2
     * loads older ones.
     */
    private void tryAgain() {
        switch(mRequestTypeId) {
            case 1:
                refreshLatest();
                break;
            case 2:
                loadMore();
                break;
        }
    }

    /**
     * The positive button repeats the failed request through tryAgain(). Cancel only closes the
     * dialog.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    tryAgain();
                }
            })
            .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
    }

    /**
     * Starts the active list again from scratch. It clears both time bounds and that list's
     * page-end, received and page state, empties its adapter, and then requests the newest page
     * with mAfterTime 0.
     */
    private void restartLoad() {
        mAfterTime = 0L;
        mBeforeTime = 0L;
        switch(mDataSourceTypeId) {
            case 54:
                mIsFollowingLastStream = false;
                mIsFollowingReceived = false;
                mFollowingPageNo = 0;
                break;
            case 51:
                mIsFollowerLastStream = false;
                mIsFollowerReceived = false;
                mFollowerPageNo = 0;
                break;
        }
        mRequestTypeId = 1;
        // cleanup is only needed when the adapter holds items. An empty one is left as is.
        if (!isEmpty()) {
            cleanup();
        }
        doGetLatestUserList();
    }

    /**
     * On an empty list this becomes a full restartLoad. Otherwise it fetches only entries newer
     * than item 0, and only when ActivityUtils.shouldRefreshLastest allows it for this type. If
     * that returns false, the call does nothing.
     */
    public void refreshLatest() {
        if (isEmpty()) {
            restartLoad();
        } else {
            if(ActivityUtils.shouldRefreshLastest(mDataSourceTypeId)) {
                mRequestTypeId = 1;
                switch(mDataSourceTypeId) {
                    case 54:
                        // The list is known to be non-empty here, so item 0 exists. Its createdAt
                        // becomes the lower bound for the newer entries.
                        mAfterTime = ((UserCTO) mFollowingUserArrayAdapter.getItem(0)).getCreatedAt();
                        mBeforeTime = 0L;
                        mFollowingPageNo = 0;
                        break;
                    case 51:
                        mAfterTime = ((UserCTO) mFollowerUserArrayAdapter.getItem(0)).getCreatedAt();
                        mBeforeTime = 0L;
                        mFollowerPageNo = 0;
                        break;
                }
                DebugUtils.logInfo(TAG, "refreshLatest  doGetLatestUserList");
                doGetLatestUserList();
            }
        }
    }

    /**
     * Requests the page older than the last item of the active list by using that item's createdAt
     * as mBeforeTime. It does nothing when the list is empty, the item is null or its createdAt is
     * not positive.
     */
    private void loadMore() {
        if (!isEmpty()) {
            switch(mDataSourceTypeId) {
                case 54:
                    if(mFollowingUserArrayAdapter != null && mFollowingUserArrayAdapter.getCount() > 0) {
                        UserCTO item = (UserCTO)mFollowingUserArrayAdapter.getItem(mFollowingUserArrayAdapter.getCount() - 1);
                        if(item != null) {
                            long beforeTime = item.getCreatedAt();
                            if(beforeTime > 0) {
                                mBeforeTime = beforeTime;
                                mAfterTime = 0L;
                                mFollowingPageNo = 0;
                                doGetOlderUserList();
                            }
                        }
                    }
                    break;
                case 51:
                    if(mFollowerUserArrayAdapter != null && mFollowerUserArrayAdapter.getCount() > 0) {
                        UserCTO item = (UserCTO)mFollowerUserArrayAdapter.getItem(mFollowerUserArrayAdapter.getCount() - 1);
                        if(item != null) {
                            long beforeTime = item.getCreatedAt();
                            if(beforeTime > 0) {
                                mBeforeTime = beforeTime;
                                mAfterTime = 0L;
                                mFollowerPageNo = 0;
                                doGetOlderUserList();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs from each task's onPreExecute on the UI thread, before the background query starts.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;
        showProgress();
    }

    /**
     * Ends a request whichever way it went. It removes the spinner, restores the footer's normal
     * background, and recomputes the footer from the page-end and received flags.
     */
    private void onStopLoading() {
        mIsLoading = false;
        hideProgress();
        mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
        updateProgress();
    }

    /**
     * Key under which onSaveInstanceState records that a task was running.
     */
    private static final String SIS_RUNNING_KEY = "running";
    /**
     * Each list has one latest and one older task, and each field holds that task only while it
     * runs. The tasks set their field back to null in onPostExecute.
     */
    private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestFollowerUserTask;
    private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderFollowerUserTask;
    private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestFollowingUserTask;
    private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderFollowingUserTask;
    /**
     * Starts the latest task for the active list with the current mAfterTime. If that list's
     * latest task is already running, the request is logged and dropped, so repeated pulls never
     * run two at once.
     */
    private void doGetLatestUserList() {
        switch(mDataSourceTypeId) {
            case 54:
                if (mGetLatestFollowingUserTask != null && mGetLatestFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                } else {
                    mIsLoading = true;
                    // mRequestTypeId is set before execute because isLastStream and tryAgain read
                    // it when the result arrives.
                    mRequestTypeId = 1;
                    mGetLatestFollowingUserTask = new GetLatestFollowingUserTask().execute(mAfterTime);
                }
                break;
            case 51:
                if (mGetLatestFollowerUserTask != null && mGetLatestFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                } else {
                    mIsLoading = true;
                    mRequestTypeId = 1;
                    mGetLatestFollowerUserTask = new GetLatestFollowerUserTask().execute(mAfterTime);
                }
                break;
        }
    }

    /**
     * Starts the older task for the active list with mBeforeTime, using the same one-running-task
     * rule as doGetLatestUserList. It sets mRequestTypeId to 2 so the result is appended and
     * judged as an older page.
     */
    private void doGetOlderUserList() {
        DebugUtils.logInfo(TAG, "Attempting retrieve older stream.");
        switch(mDataSourceTypeId) {
            case 54:
                if (mGetOlderFollowingUserTask != null && mGetOlderFollowingUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                } else {
                    mIsLoading = true;
                    mRequestTypeId = 2;
                    mGetOlderFollowingUserTask = new GetOlderFollowingUserTask().execute(mBeforeTime);
                }
                break;
            case 51:
                if (mGetOlderFollowerUserTask != null && mGetOlderFollowerUserTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.w(TAG, "Already retrieving latest public stream.");
                } else {
                    mIsLoading = true;
                    mRequestTypeId = 2;
                    mGetOlderFollowerUserTask = new GetOlderFollowerUserTask().execute(mBeforeTime);
                }
                break;
        }
    }

    /**
     * Fetches followers newer than mAfterTime. onPreExecute and onPostExecute run on the UI thread
     * and doInBackground on a worker thread.
     */
    private class GetLatestFollowerUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {

        public void onPreExecute() {
            onRetrieveBegin();
        }

        public void onProgressUpdate(Void... values) {
            // Nothing to do.
        }

        /**
         * The query reads the activity fields mUid, mFollowerPageNo, mPageSize and mAfterTime when
         * the worker runs, so callers must set them before execute. On TOAException it stores the
         * error and returns null.
         */
        public ArrayList<UserCTO> doInBackground(Long... args) {
            ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
            try {
                userList = UserFollowerTOA.getLatestUserFollowerList(mUid, mUserName, mUserTypeId,
                        mFollowerTypeId,
                        mFriendshipTypeId,
                        mFollowerPageNo,
                        mPageSize,
                        mAfterTime);
                if (isCancelled()) { userList = userList;}
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                userList = null;
            }

            return userList;
        }

        /**
         * A null result means the query failed. A non-null result resets the retry count, even
         * when it is empty.
         */
        public void onPostExecute(ArrayList<UserCTO> userList) {
            if (userList != null) {
                mRetryNo = 0;
            }
            mIsFollowerReceived = true;
            // This must come before the adapter refresh, because for a latest request it only
            // marks the end while the adapter is still empty.
            isLastStream(userList, 51);
            // Non-empty results are merged as a latest request (1) and the list jumps to the top.
            // An empty or failed result leaves the adapter unchanged.
            if (userList != null && !userList.isEmpty()) {
                mFollowerUserArrayAdapter.refresh(userList, 1);
                goTop();
                mGetLatestFollowerUserTask = null;
                onStopLoading();
            } else {
                mGetLatestFollowerUserTask = null;
                if (mException != null) {
                    // A failed load is not treated as received, so updateProgress does not show
                    // "no followers" for a list that simply did not load.
                    mIsFollowerReceived = false;
                    handleException();
                }
            }
            // Records a refresh for type 51 even when the fetch failed or returned nothing.
            ActivityUtils.updateRefreshTime(51);
            onStopLoading();
            mGetLatestFollowerUserTask = null;
        }

    }

    /**
     * Fetches followed users newer than mAfterTime, using mFollowingPageNo and type 54. Otherwise
     * it follows the same steps as GetLatestFollowerUserTask.
     */
    private class GetLatestFollowingUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {

        public void onPreExecute() {
            onRetrieveBegin();
        }

        public void onProgressUpdate(Void... values) {
            // Nothing to do.
        }

        /**
         * Reads mUid, mFollowingPageNo, mPageSize and mAfterTime from the activity on the worker
         * thread, and returns null after storing any TOAException in mException.
         */
        public ArrayList<UserCTO> doInBackground(Long... args) {
            ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
            try {
                userList = UserFollowerTOA.getLatestFollowingUserList(mUid, mUserName, mUserTypeId,
                        mFriendshipTypeId,
                        mFollowingPageNo,
                        mPageSize,
                        mAfterTime);
                if (isCancelled()) { userList = userList;}
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetLatestPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                userList = null;
            }

            return userList;
        }

        /**
         * Same result handling as the follower version. It merges with request type 1, scrolls to
         * the top and records the refresh for type 54.
         */
        public void onPostExecute(ArrayList<UserCTO> userList) {
            if (userList != null) {
                mRetryNo = 0;
            }
            mIsFollowingReceived = true;
            isLastStream(userList, 54);
            if (userList != null && !userList.isEmpty()) {
                mFollowingUserArrayAdapter.refresh(userList, 1);
                goTop();
                mGetLatestFollowingUserTask = null;
                onStopLoading();
            } else {
                mGetLatestFollowingUserTask = null;
                if (mException != null) {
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
     * Fetches followers older than mBeforeTime. Results are appended through request type 2, and
     * the list does not scroll.
     */
    private class GetOlderFollowerUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {

        public void onPreExecute() {
            onRetrieveBegin();
        }

        public void onProgressUpdate(Void... values) {
            // Nothing to do.
        }

        /**
         * Uses mBeforeTime instead of mAfterTime, and stores any TOAException in mException with a
         * null result.
         */
        public ArrayList<UserCTO> doInBackground(Long... args) {
            ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
            try {
                userList = UserFollowerTOA.getOlderUserFollowerList(mUid, mUserName, mUserTypeId,
                        mFollowerTypeId,
                        mFriendshipTypeId,
                        mFollowerPageNo,
                        mPageSize,
                        mBeforeTime);
                if (isCancelled()) { userList = userList;}
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                userList = null;
            }

            return userList;
        }

        /**
         * A full page clears mIsFollowerLastStream, a short or failed one sets it. Then
         * onStopLoading shows or hides the load-more footer.
         */
        public void onPostExecute(ArrayList<UserCTO> userList) {
            if (userList != null) {
                mRetryNo = 0;
            }
            mIsFollowerReceived = true;
            isLastStream(userList, 51);
            if (userList != null && !userList.isEmpty()) {
                // Request type 2 tells the adapter that these users are older than the ones it
                // already shows.
                mFollowerUserArrayAdapter.refresh(userList, 2);
                mGetOlderFollowerUserTask = null;
                onStopLoading();
            } else {
                mGetOlderFollowerUserTask = null;
                if (mException != null) {
                    mIsFollowerReceived = false;
                    handleException();
                }
            }
            onStopLoading();
            mGetOlderFollowerUserTask = null;
        }

    }

    /**
     * Fetches followed users older than mBeforeTime for type 54. It mirrors
     * GetOlderFollowerUserTask but uses mFollowingPageNo and the following adapter.
     */
    private class GetOlderFollowingUserTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {

        public void onPreExecute() {
            onRetrieveBegin();
        }

        public void onProgressUpdate(Void... values) {
            // Nothing to do.
        }

        public ArrayList<UserCTO> doInBackground(Long... args) {
            ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
            try {
                userList = UserFollowerTOA.getOlderFollowingUserList(mUid, mUserName, mUserTypeId,
                        mFriendshipTypeId,
                        mFollowingPageNo,
                        mPageSize,
                        mBeforeTime);
                if (isCancelled()) { userList = userList;}
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "GetOlderPlaceTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                userList = null;
            }

            return userList;
        }

        /**
         * Sets the following list's page-end flag from the page size, appends any results as
         * request type 2, and passes a stored error to handleException.
         */
        public void onPostExecute(ArrayList<UserCTO> userList) {
            if (userList != null) {
                mRetryNo = 0;
            }
            mIsFollowingReceived = true;
            isLastStream(userList, 54);
            if (userList != null && !userList.isEmpty()) {
                mFollowingUserArrayAdapter.refresh(userList, 2);
                mGetOlderFollowingUserTask = null;
                onStopLoading();
            } else {
                mGetOlderFollowingUserTask = null;
                if (mException != null) {
                    mIsFollowingReceived = false;
                    handleException();
                }
            }
            onStopLoading();
            mGetOlderFollowingUserTask = null;
        }

    }

}

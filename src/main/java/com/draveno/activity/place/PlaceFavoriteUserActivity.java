/*
 * Shows a paged list of users tied to one place, fetched through PlaceTOA in two directions:
 * entries newer than a stored timestamp and entries older than the last row shown. onCreate checks
 * the login, turns the intent extras into mPlaceTO, builds the list with a hidden "load more"
 * footer, and then calls restartLoad to start GetLatestFollowingUserTask. Tapping the footer
 * starts GetOlderFollowingUserTask, using the creation time of the last row as the cursor. Both
 * tasks share the progress indicator, footer, cursor, error and retry fields of the activity, and
 * they merge their results into UserArrayAdapter on the UI thread. Connection errors (code 4)
 * rerun the last request after one second, and code 401 logs the user out and opens the login
 * screen.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapUserShowActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.UserCTO;
import com.draveno.datasource.UserArrayAdapter;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlaceFavoriteUserActivity extends Activity {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "com.foobar.activity.PlaceFollowerActivity";
    private static final String INTENT_ACTION = "com.foobar.action.place.PlaceFollowers";
    /**
     * Extra keys read by parseIntent and written by the show overloads.
     */
    public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
    public static final String INTENT_EXTRA_PLACE_ID = "puid";
    public static final String INTENT_EXTRA_PLACE_LONGITUDE = "longitude";
    public static final String INTENT_EXTRA_PLACE_LATITUDE = "latitude";
    /**
     * Written as true by onSaveInstanceState when either fetch task is running.
     */
    private static final String SIS_RUNNING_KEY = "running";

    private RelativeLayout mRootLayout;
    private Button mBackButton;
    private Button mMapViewButton;
    private StreamListView mStreamListView;
    private ProgressIndicatorView mProgressIndicatorView;
    private UserArrayAdapter mFollowingUserArrayAdatper;
    private TextView mLoadMoreTextView;

    /**
     * Each reference is set to null in its task's onPostExecute; doGet*UserList checks for RUNNING
     * status so that only one task of each kind runs at a time.
     */
    private AsyncTask <Long, Void, ArrayList <UserCTO>> mGetLatestFollowingUserTask;
    private AsyncTask <Long, Void, ArrayList <UserCTO>> mGetOlderFollowingUserTask;

    private String mPuid = null;
    /**
     * When this stays null, doGetLatestUserList and doGetOlderUserList return without loading
     * anything.
     */
    private PlaceTO mPlaceTO = null;

    /**
     * A value of 0 counts as "not given" when parseIntent decides whether coordinates alone can
     * build a PlaceTO.
     */
    private double mLongitude = 0;
    private double mLatitude = 0;

    private boolean mIsListViewFooterAdded = false;

    /**
     * Never assigned, so both requests send the int default 0.
     */
    private int mPageNo;
    /**
     * Half of this (10) is the threshold used in both onPostExecute methods to decide whether the
     * footer is shown or removed.
     */
    private int mPageSize = 20;
    private boolean mIsLoading = false;
    private boolean mIsLastStream = false;
    // 1 = latest list, 2 = older list
    private int mRequestTypeId = 1;
    private boolean mShouldRetrieveNearbyUser = true;
    /**
     * Passed unchanged to both PlaceTOA calls.
     */
    private byte mRankTypeId = 0;// Default value
    private byte mUserTypeId = 0;// Default value

    /**
     * Creation time of the newest loaded row; 0 marks a first load, which
     * GetLatestFollowingUserTask uses to decide on showing the footer.
     */
    private long mAfterTime;
    /**
     * Set from the last adapter row when the footer is clicked, then read by
     * GetOlderFollowingUserTask.
     */
    private long mBeforeTime;
    private boolean mIsInfoRetrieved;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute; handleException resets it to null after handling.
     */
    private TOAException mException = null;
    /**
     * Count of consecutive connection-error retries; any non-null result resets it to 0, and the
     * progress indicator only appears while it is 0.
     */
    private int mRetryNo = 0;
    /**
     * Stops the network error dialog from being shown while the activity is not in the foreground.
     */
    private boolean mIsPaused = false;

    /**
     * With no extras, parseIntent leaves mPlaceTO null, so the screen opens but never loads.
     */
    public static void show(final Context context) {
        Intent intent = new Intent(context, PlaceFavoriteUserActivity.class);
        context.startActivity(intent);
    }

    public static void show(final Context context, String puid) {
        Intent intent = new Intent(context, PlaceFavoriteUserActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
        context.startActivity(intent);
    }

    public static void show(final Context context, PlaceTO placeTO) {
        Intent intent = new Intent(context, PlaceFavoriteUserActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        context.startActivity(intent);
    }

    public static void show(final Context context, double longitude, double latitude) {
        Intent intent = new Intent(context, PlaceFavoriteUserActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
        intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);
        context.startActivity(intent);
    }

    /**
     * Precedence: a parcelled PlaceTO wins, and its puid and coordinates overwrite the separate
     * extras. Otherwise a non-empty puid builds a PlaceTO, and otherwise any non-zero coordinate
     * does. Missing doubles read as 0.0, so longitude 0 with latitude 51.5 still builds a place,
     * while 0/0 leaves mPlaceTO null.
     */
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mPuid = bundle.getString(INTENT_EXTRA_PLACE_ID);
            mPlaceTO = bundle.getParcelable(INTENT_EXTRA_PLACE_TO);
            mLongitude = bundle.getDouble(INTENT_EXTRA_PLACE_LONGITUDE);
            mLatitude = bundle.getDouble(INTENT_EXTRA_PLACE_LATITUDE);
            if (mPlaceTO == null) {
                if (mPuid != null && !StringUtils.isNullOrEmpty(mPuid)) {
                    mPlaceTO = new PlaceTO(mPuid, (byte) 0, mLongitude, mLatitude, null, null);
                } else {
                    if (mLongitude != 0 || mLatitude != 0) {
                        mPlaceTO = new PlaceTO(mPuid, (byte) 0, mLongitude, mLatitude, null, null);
                    } else {
                        return;
                    }
                }
            } else {
                mPuid = mPlaceTO.getPuid();
                mLongitude = mPlaceTO.getLongitude();
                mLatitude = mPlaceTO.getLatitude();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current intent goes to the login screen, and this instance finishes before any view
        // or task is created.
        if (!LoginAuth.isLogin()) {
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }

        Intent intent = getIntent();
        parseIntent(intent);

        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_place_favorite_user);

        // Order matters: views and the footer TextView must exist before the adapter is attached,
        // and the footer is added before setAdapter, which older ListView versions require. The
        // listeners are attached last because they reference all of these.
        prepareView();
        prepareData();
        populateView();
        prepareAction();

        // Runs only after the adapter exists, since restartLoad may clean it up.
        restartLoad();
    }

    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.List_Place_Follower_Root_RelativeLayout);
        mStreamListView = (StreamListView) findViewById(R.id.List_Place_Follower_ListView);
        mBackButton = (Button) findViewById(R.id.Button_Back_Button);
        mMapViewButton = (Button) findViewById(R.id.Button_MapView_Button);
        // The footer is built in code, not taken from the layout, and stays GONE until a load
        // shows it.
        mLoadMoreTextView = new TextView(this);
        mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mLoadMoreTextView.setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
    }

    private void prepareData() {
        mFollowingUserArrayAdatper = new UserArrayAdapter(this, R.layout.adapter_user);
    }

    private void populateView() {
        addFooter();
        mStreamListView.setAdapter(mFollowingUserArrayAdatper);
    }

    private void prepareAction() {
        mStreamListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                // Rows that are not a UserCTO give null and are ignored.
                UserCTO userCTO = (UserCTO) mFollowingUserArrayAdatper.getItem(position);
                if (userCTO != null) {
                    UserShowActivity.show(view.getContext(), userCTO.getUid(), userCTO);
                }
            }

        });

        mLoadMoreTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                UserCTO userCTO;
                // Uses the last row's creation time as the cursor: if that row was created at time
                // T, the next request asks for entries before T. An empty list or a time of 0 or
                // less does nothing.
                if (mFollowingUserArrayAdatper != null && mFollowingUserArrayAdatper.getCount() > 0) {
                    userCTO = (UserCTO) mFollowingUserArrayAdatper.getItem(mFollowingUserArrayAdatper.getCount() - 1);
                    if (userCTO != null) {
                        long beforeTime = userCTO.getCreatedAt();
                        if (beforeTime > 0) {
                            mBeforeTime = beforeTime;
                            doGetOlderUserList();
                        }
                    }
                }
            }
        });

        mBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                cancel();
            }
        });

        mMapViewButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Sends at most the last 20 users to the map. For example, 35 users gives len2 =
                // 20 and indices 15 through 34, while 5 users gives indices 0 through 4; an empty
                // list opens nothing.
                ArrayList <UserCTO> showList = new ArrayList <UserCTO>();
                ArrayList <UserCTO> userList = mFollowingUserArrayAdatper.getUserList();
                if (userList != null && !userList.isEmpty()) {
                    int len = userList.size();
                    int len2 = Math.min(20, len);
                    for (int i = 0; i < len2; i++) {
                        showList.add(userList.get(len - len2 + i));
                    }
                    MapUserShowActivity.show(v.getContext(), showList, null);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Either running task sets the same flag.
        if (null != mGetLatestFollowingUserTask && mGetLatestFollowingUserTask.getStatus() == Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
        if (null != mGetOlderFollowingUserTask && mGetOlderFollowingUserTask.getStatus() == Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a finished
        // request no longer touches this destroyed activity's views.
        if (null != mGetLatestFollowingUserTask && mGetLatestFollowingUserTask.getStatus() == Status.RUNNING) {
            mGetLatestFollowingUserTask.cancel(true);
        }
        if (null != mGetOlderFollowingUserTask && mGetOlderFollowingUserTask.getStatus() == Status.RUNNING) {
            mGetOlderFollowingUserTask.cancel(true);
        }

        super.onDestroy();
    }

    private void cancel() {
        finish();
    }

    private void updateProgress(String message) {

    }

    /**
     * The null check keeps only one indicator on screen; it is centred in the root layout.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, layoutParams);
        }
    }

    /**
     * Clearing the field lets the next showProgress create a fresh indicator.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * Loads entries newer than mAfterTime. Its callbacks run on the UI thread and its request runs
     * on a worker thread.
     */
    private class GetLatestFollowingUserTask extends AsyncTask <Long, Void, ArrayList <UserCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList <UserCTO> doInBackground(Long... param) {
            long afterTime = param[0];
            ArrayList <UserCTO> userList = new ArrayList <UserCTO>();

            try {
                // Reads the activity fields directly, including mAfterTime. A TOAException is
                // stored in mException, and null is returned to mark a failure, as opposed to an
                // empty list.
                userList = PlaceTOA.getLatestPlaceFollowerList(mPlaceTO, mRankTypeId, mUserTypeId, mPageNo, mPageSize, mAfterTime);
                if (isCancelled()) {

                }
            } catch (TOAException exception) {
                Log.e(TAG, "GetLatestUserTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                return null;
            }
            return userList;
        }

        @Override
        public void onPostExecute(ArrayList <UserCTO> result) {
            // Any successful response, even an empty one, ends the current retry run.
            if (null != result) {
                mRetryNo = 0;
            }
            // If the retrieved list is not empty
            if (true && null != result && !result.isEmpty()) {
                // Cache last retrieved time
                PreferenceFAO.putLong("Place_Nearby_Users_Last_refresh_Time", DateUtils.getCurrentTimeMills());

                // Request type 1 tells the adapter that these are the latest entries.
                refresh(result, 1);

                goTop();
                // Must run before mAfterTime is updated below, because it uses 0 to detect the
                // first load. For example, a first load with 15 rows (more than 10) shows the
                // footer, while 8 rows keeps it hidden.
                if (mAfterTime == 0 && result.size() > mPageSize / 2) {
                    showFooter();
                }
                // The first row's time becomes the cursor, so the next latest-request asks for
                // entries after it.
                mAfterTime = result.get(0).getCreatedAt();// update afterTime

                mGetLatestFollowingUserTask = null;
                onStopLoading();

            } else {
                // An empty result with no error leaves the list unchanged; an error goes to
                // handleException, which may schedule a retry.
                mGetLatestFollowingUserTask = null;
                if (mException != null) {
                    handleException();
                }
            }

            onStopLoading();
            mGetLatestFollowingUserTask = null;
        }
    };

    /**
     * Retries (mRetryNo > 0) run without the indicator, because onStopLoading has already removed
     * it.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;

        if (mRetryNo == 0) {
            showProgress();
        }
    }

    private void onStopLoading() {
        mIsLoading = false;

        hideProgress();
    }

    /**
     * requestType 1 means latest and 2 means older; the adapter decides how to merge.
     */
    private void refresh(ArrayList <UserCTO> userList, int requestType) {
        if (mFollowingUserArrayAdatper != null) {
            mFollowingUserArrayAdatper.refresh(userList, requestType);
        }
    }

    private void goTop() {
        mStreamListView.setSelection(0);
    }

    /**
     * The flag ensures the footer is added only once; it starts hidden.
     */
    private void addFooter() {
        if (!mIsListViewFooterAdded) {
            mStreamListView.addFooterView(mLoadMoreTextView);
            mLoadMoreTextView.setVisibility(View.GONE);
            mIsListViewFooterAdded = true;
        }
    }

    /**
     * addFooter is only called from populateView, so after removal the footer stays detached for
     * the life of this activity, and showFooter only changes a view that is not in the list.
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

    private void updateFooter(String message) {
        mLoadMoreTextView.setText(message);
    }

    /**
     * A missing adapter counts as empty.
     */
    private boolean isEmpty() {
        return null == mFollowingUserArrayAdatper ? true : mFollowingUserArrayAdatper.isEmpty();
    }

    private int count() {
        return null == mFollowingUserArrayAdatper ? 0 : mFollowingUserArrayAdatper.getCount();
    }

    /**
     * Resetting the cursor to 0 and clearing the adapter makes the next fetch a first load, which
     * decides the footer afresh.
     */
    private void restartLoad() {
        mAfterTime = 0;

        if (!isEmpty()) {
            mFollowingUserArrayAdatper.cleanup();
        }

        doGetLatestUserList();
    }

    /**
     * Records request type 1 so that handleException reruns this kind of load on retry.
     */
    private void doGetLatestUserList() {
        if (mPlaceTO == null) {
            return;
        }

        if (null != mGetLatestFollowingUserTask && mGetLatestFollowingUserTask.getStatus() == Status.RUNNING) {
            Log.w(TAG, "Already retrieving latest user list.");
        } else {
            mIsLoading = true;
            mRequestTypeId = 1;

            mGetLatestFollowingUserTask = new GetLatestFollowingUserTask();
            mGetLatestFollowingUserTask.execute(mAfterTime);
        }

    }

    /**
     * Loads entries older than mBeforeTime, which the footer click sets.
     */
    private class GetOlderFollowingUserTask extends AsyncTask <Long, Void, ArrayList <UserCTO>> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ArrayList <UserCTO> doInBackground(Long... param) {
            long beforeTime = param[0];
            ArrayList <UserCTO> userList = new ArrayList <UserCTO>();

            try {
                // Failures are stored in mException, as in the latest-task.
                userList = PlaceTOA.getOlderPlaceFollowerList(mPlaceTO, mRankTypeId, mUserTypeId, mPageNo, mPageSize, mBeforeTime);

                if (isCancelled()) {

                }
            } catch (TOAException exception) {
                Log.e(TAG, "GetOlderUserListTask get TOAException: " + exception.getMessage(), exception);
                mException = exception;
                return null;
            }
            return userList;
        }

        @Override
        public void onPostExecute(ArrayList <UserCTO> result) {
            if (null != result) {
                mRetryNo = 0;
            }
            // If the retrieved list is not empty
            if (true && null != result && !result.isEmpty()) {
                refresh(result, 2);

                // Fewer than half a page is taken to mean no older entries remain: 7 rows removes
                // the footer, while 10 or more keeps it visible.
                if (result.size() < mPageSize / 2) {
                    removeFooter();
                } else {
                    showFooter();
                }
                mGetOlderFollowingUserTask = null;

                onStopLoading();
            } else {
                mGetOlderFollowingUserTask = null;
                if (mException != null) {
                    handleException();
                } else {
                    // An empty result with no error also means the end of older entries.
                    removeFooter();
                }
            }

            onStopLoading();
            mGetOlderFollowingUserTask = null;

        }

    };

    /**
     * Acts on the error stored by the last failed task and then clears it, so a later result does
     * not handle it again.
     */
    private void handleException() {
        if (mException != null) {
            switch (mException.getExceptionCode()) {
                // Connection IO error: retry a limited number of times
                case 4:
                    mIsInfoRetrieved = false;
                    mRetryNo++;
                    // mRetryNo is incremented first, so the first and second consecutive failures
                    // each schedule a retry and the third shows the dialog instead.
                    if (mRetryNo <= 2) {
                        // Timer runs its task on its own thread, so the retry is posted back with
                        // runOnUiThread, because AsyncTask.execute and the view updates must
                        // happen on the UI thread.
                        Timer timer = new Timer();
                        try {
                            timer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // mRequestTypeId was set by the last doGet*UserList
                                            // call, so the request that failed is the one that
                                            // runs again.
                                            switch (mRequestTypeId) {
                                                case 1:
                                                    doGetLatestUserList();
                                                    break;
                                                case 2:
                                                    doGetOlderUserList();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }, 1000L);
                            mIsInfoRetrieved = true;
                        } catch (IllegalArgumentException e) {

                        } catch (IllegalStateException e) {

                        }
                    } else if (!mIsPaused) {
                        // While the activity is paused, the retries simply stop with no dialog.
                        onStopLoading();
                        WidgetUtils.showDialog(this, null, StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                    }
                    break;
                // Not authorized: log in again
                case 401:
                    // Clears the session before the login screen opens with the same intent, so
                    // the user can return here after logging in.
                    LoginAuth.logoutAndCleanup();
                    UserLoginActivity.show(PlaceFavoriteUserActivity.this, getIntent());
                    finish();
                    break;
                default:
                    break;
            }
            mException = null;
        }
    }

    /**
     * Mirrors doGetLatestUserList and records request type 2 for retries.
     */
    private void doGetOlderUserList() {
        if (mPlaceTO == null) {
            return;
        }

        if (null != mGetOlderFollowingUserTask && mGetOlderFollowingUserTask.getStatus() == Status.RUNNING) {
            Log.w(TAG, "Already retrieving older user list.");
        } else {
            mIsLoading = true;
            mRequestTypeId = 2;

            mGetOlderFollowingUserTask = new GetOlderFollowingUserTask();
            mGetOlderFollowingUserTask.execute(mBeforeTime);
        }

    }
}

/*
 * Shows a paged list of followers for a user picked by id or by name, fetched in the background
 * and shown in a StreamListView. onCreate checks the login, reads the intent, builds the views and
 * the adapter, and then restartLoad fetches the newest page. Tapping the footer fetches an older
 * page, using the creation time of the last shown user as the cursor. Two AsyncTasks share the
 * adapter, the time cursors, mRequestTypeId and mException. A failed fetch stores its
 * TOAException, and onPostExecute hands it to handleException, which retries connection errors on
 * a timer or sends the user to log in on code 401.
 */
package com.draveno.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.cto.UserCTO;
import com.draveno.datasource.UserArrayAdapter;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserFollowerTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UserFollowersActivity extends Activity {
  private static final String TAG = "com.foobar.activity.UserFollowersActivity";
  private static final String INTENT_ACTION = "com.foobar.action.user.UserFollowers";
  
  /**
   * Extra keys written by the show overloads and read back by parseIntent.
   */
  public static final String INTENT_EXTRA_USER_ID = "uid";
  public static final String INTENT_EXTRA_USER_NAME = "UserName";
  public static final String INTENT_EXTRA_USER_TYPE_ID = "UserTypeId";
  
  /**
   * Saved-state flag, set to true when either fetch task is running at the time the state is
   * saved.
   */
  private static final String SIS_RUNNING_KEY = "running";
  private static final long REFRESH_THRESHOLD_FOLLOWERS = 43200000l; // 12 hours
  
  /**
   * Identify whose followers are fetched; all three go unchanged into both UserFollowerTOA calls.
   */
  private int mUid = 0;
  private String mUserName = null;
  private byte mUserTypeId = 0;
  
  private boolean mIsInfoRetrieved;
  /**
   * Keeps addFooter from adding the footer view twice; removeFooter clears it.
   */
  private boolean mIsListViewFooterAdded = false;
  
  private RelativeLayout mRootLayout;
  private StreamListView mStreamListView;
  private TextView mLoadMoreTextView;
  private UserArrayAdapter mUserArrayAdatper;
  private ProgressIndicatorView mProgressIndicatorView;
  
  /**
   * Handles of the fetch tasks, null when none is pending; the do* methods use them to drop
   * duplicate requests, and onDestroy uses them to cancel.
   */
  private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestUserListTask;
  private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderUserListTask;
  
  /**
   * mBeforeTime is the creation time of the last shown user, set by the footer click; mAfterTime
   * is the creation time of the newest user, and 0 means no page has loaded since restartLoad.
   */
  private long mBeforeTime = 0;
  private long mAfterTime = 0;
  private int mPageNo;
  /**
   * Users per request; the footer checks use half of it, 10.
   */
  private int mPageSize = 20;
  
  private boolean mIsLoading = false;
  private boolean mIsLastStream = false;
  
  /**
   * Tells the retry in handleException which fetch to repeat.
   */
  private int mRequestTypeId = 1;
  private byte mFollowerTypeId = 0;
  private byte mFriendshipTypeId = 0;
  
  /**
   * Written by doInBackground on a worker thread, then read in onPostExecute on the UI thread.
   */
  private TOAException mException = null;
  /**
   * Counts connection failures in a row; a success resets it, and while it is nonzero
   * onRetrieveBegin shows no progress indicator.
   */
  private int mRetryNo = 0;
  /**
   * True between onPause and onResume; handleException shows no error dialog while it is set.
   */
  private boolean mIsPaused = false;
  
  /**
   * With no extras, parseIntent finds no bundle, so mUid stays 0, mUserName stays null and the
   * activity is not finished.
   */
  public static void show(Context context) {
    Intent intent = new Intent(context, UserFollowersActivity.class);
    context.startActivity(intent);
  }
  
  public static void show(Context context, int uid) {
    Intent intent = new Intent(context, UserFollowersActivity.class);
    intent.putExtra(INTENT_EXTRA_USER_ID, uid);
    context.startActivity(intent);
  }
  
  public static void show(Context context, String userName, int userTypeId) {
    Intent intent = new Intent(context, UserFollowersActivity.class);
    intent.putExtra(INTENT_EXTRA_USER_NAME, userName);
    // stored as a byte so that parseIntent can read it back with getByte
    intent.putExtra(INTENT_EXTRA_USER_TYPE_ID, (byte) userTypeId);
    context.startActivity(intent);
  }
  
  /**
   * A missing int or byte extra reads as 0. For example, show(ctx, "x", 3) gives mUid 0, mUserName
   * "x" and mUserTypeId 3. finish() only schedules the close, so onCreate still goes on to build
   * the views and start a load.
   */
  private void parseIntent(Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
      mUserName = bundle.getString(INTENT_EXTRA_USER_NAME);
      byte userTypeId = bundle.getByte(INTENT_EXTRA_USER_TYPE_ID);
      if (userTypeId > 0) mUserTypeId = userTypeId;
      
      if (mUid <= 0 && StringUtils.isNullOrEmpty(mUserName)) {
        finish();
      }
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Not logged in: the login screen gets this activity's intent, and nothing else is set up.
    if (!LoginAuth.isLogin()) {
      UserLoginActivity.show(this, getIntent());
      finish();
      return;
    }
    
    Intent intent = getIntent();
    parseIntent(intent);
    
    // Android requires requestWindowFeature to run before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.list_user_followers);
    
    // prepareView and prepareData must run before populateView, which uses both the list and the
    // adapter; the footer is added before setAdapter, as older Android versions require.
    prepareView();
    prepareData();
    populateView();
    prepareAction();
    
    restartLoad();
  }

  private void prepareView() {
    mRootLayout = (RelativeLayout) findViewById(R.id.List_User_Follower_Root_RelativeLayout);
    mStreamListView = (StreamListView) findViewById(R.id.List_User_Follower_ListView);
    // Footer built in code; addFooter attaches it hidden until a loaded page is large enough.
    mLoadMoreTextView = new TextView(this);
    mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    mLoadMoreTextView.setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
  }
  
  private void prepareData() {
    mUserArrayAdatper = new UserArrayAdapter(this, R.layout.adapter_user);
  }
  
  private void populateView() {
    addFooter();
    mStreamListView.setAdapter(mUserArrayAdatper);
  }
  
  private void prepareAction() {
    mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserCTO user = (UserCTO) mUserArrayAdatper.getItem(position);
        if (user != null) {
          V1_UserShowActivity.show(UserFollowersActivity.this, user);
        }
      }
    });
    
    // Loads the page before the last shown user. For example, if that user's createdAt is 5000,
    // the older task asks for users created before 5000. Nothing happens if the list is empty or
    // createdAt is not positive.
    mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mUserArrayAdatper != null && mUserArrayAdatper.getCount() > 0) {
          UserCTO user = (UserCTO) mUserArrayAdatper.getItem(mUserArrayAdatper.getCount() - 1);
          if (user != null) {
            long beforeTime = user.getCreatedAt();
            if (beforeTime > 0) {
              mBeforeTime = beforeTime;
              doGetOlderUserList();
            }
          }
        }
      }
    });
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    if (mGetLatestUserListTask != null && mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      outState.putBoolean(SIS_RUNNING_KEY, true);
    }
    
    if (mGetOlderUserListTask != null && mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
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
    // cancel(true) interrupts a running fetch, and a cancelled AsyncTask does not call
    // onPostExecute.
    if (mGetLatestUserListTask != null && mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      mGetLatestUserListTask.cancel(true);
    }
    
    if (mGetOlderUserListTask != null && mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      mGetOlderUserListTask.cancel(true);
    }
    
    super.onDestroy();
  }
  
  private void updateProgress(String progress) {
  }
  
  /**
   * Creates at most one indicator at a time, centred in the root layout; hideProgress nulls the
   * field so the next call builds a new one.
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
  
  private void hideProgress() {
    if (mProgressIndicatorView != null) {
      mProgressIndicatorView.fadeOut();
      mRootLayout.removeView(mProgressIndicatorView);
      mProgressIndicatorView = null;
    }
  }
  
  /**
   * refreshMode is 1 from the latest task and 2 from the older task; a null adapter makes this a
   * no-op.
   */
  private void refresh(ArrayList<UserCTO> userList, int refreshMode) {
    if (mUserArrayAdatper != null) {
      mUserArrayAdatper.refresh(userList, refreshMode);
    }
  }
  
  private void goTop() {
    mStreamListView.setSelection(0);
  }
  
  private void addFooter() {
    if (!mIsListViewFooterAdded) {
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
    mLoadMoreTextView.setText(text);
  }

  /**
   * A null adapter counts as empty, with a count of 0.
   */
  private boolean isEmpty() {
    return mUserArrayAdatper == null ? true : mUserArrayAdatper.isEmpty();
  }

  private int count() {
    return mUserArrayAdatper == null ? 0 : mUserArrayAdatper.getCount();
  }
  
  /**
   * Code 4 raises mRetryNo and, for the first two failures, repeats the last request after 1000
   * ms. A Timer thread posts the retry back to the UI thread. The break inside the try and the
   * breaks in both catches leave the switch, so the dialog is reached only on the third failure in
   * a row.
   */
  private void handleException() {
    if (mException != null) {
      int exceptionCode = mException.getExceptionCode();
      switch(exceptionCode) {
        case 4:
          // connection error: retry the last request up to twice, then report it
          mIsInfoRetrieved = false;
          mRetryNo ++;
          if (mRetryNo <= 2) {
            long delay = 1000;
            Timer timer = new Timer();
            try {
              timer.schedule(new TimerTask(){
                @Override
                public void run() {
                  runOnUiThread(new Runnable() {
                    public void run() {
                      // Runs on the UI thread. mRequestTypeId picks the request to repeat: 1 is the
                      // latest list and 2 is the older list. Each do* method sets it before it
                      // starts its task.
                      switch (mRequestTypeId) {
                        case 1:
                          doGetLatestUserList();
                          break;
                        case 2:
                          doGetOlderUserList();
                          break;
                      }
                    }
                  });
                }
              }, delay);
              mIsInfoRetrieved = true;
              break;
            }
            catch(IllegalArgumentException ex) {
              break;
            }
            catch(IllegalStateException ex) {
              break;
            }
          }
          // Shows the dialog only while the activity is in the foreground; the progress indicator
          // is hidden either way.
          if (!mIsPaused) {
            onStopLoading();
            WidgetUtils.showDialog(this, null, StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
          }
          break;
        // Code 401: logs out and opens the login screen with this activity's intent, then closes.
        case 401:
          LoginAuth.logoutAndCleanup();
          UserLoginActivity.show(this, getIntent());
          finish();
          break;
      }
      // Cleared so that a later call does not act on the same error twice.
      mException = null;
    }
  }
  
  /**
   * Resets the cursor to 0 so that the latest task fetches the newest page, and empties the
   * adapter first.
   */
  private void restartLoad() {
    mAfterTime = 0;
    if (!isEmpty()) {
      mUserArrayAdatper.cleanup();
    }
    doGetLatestUserList();
  }
  
  private void onRetrieveBegin() {
    mIsLoading = true;
    // Retries run without the indicator, since the failed attempt already hid it.
    if (mRetryNo == 0) showProgress();
  }

  private void onStopLoading() {
    mIsLoading = false;
    hideProgress();
  }
  
  private void doGetLatestUserList() {
    // A second call while a fetch is running is dropped with a warning. mRequestTypeId is set
    // before execute so that a retry repeats this request.
    if (mGetLatestUserListTask != null && mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      Log.w(TAG, "Already retrieving latest home stream.");
    }
    else {
      mIsLoading = true;
      mRequestTypeId = 1;
      mGetLatestUserListTask = new GetLatestUserListTask().execute(mAfterTime);
    }
  }
  
  private void doGetOlderUserList() {
    Log.i(TAG, "Attempting retrieve.");
    if (mGetOlderUserListTask != null && mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      Log.w(TAG, "Already retrieving older user list.");
    }
    else {
      mIsLoading = true;
      mRequestTypeId = 2;
      mGetOlderUserListTask = new GetOlderUserListTask().execute(mBeforeTime);
    }
  }
  
  private class GetLatestUserListTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {
    public void onPreExecute() {
      onRetrieveBegin();
    }
    
    public void onProgressUpdate(Void... progress) {
    }
    
    /**
     * Runs off the UI thread. It returns null to mark a failure, and mException holds the cause.
     */
    public ArrayList<UserCTO> doInBackground(Long... afterTimes) {
      long afterTime = afterTimes[0];
      ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
      
      try {
        userList = UserFollowerTOA.getLatestUserFollowerList(mUid, mUserName, mUserTypeId, mFollowerTypeId, mFriendshipTypeId, mPageNo, mPageSize, afterTime);
      }
      catch(TOAException ex) {
        Log.e(TAG, "GetLatestUserTask get TOAException: " + ex.getMessage(), ex);
        mException = ex;
        userList = null;
      }
      
      return userList;
    }
    
    /**
     * On success it resets the retry count, stores the refresh time in preferences, refreshes the
     * adapter with mode 1 and scrolls to the top. The footer check must run before mAfterTime is
     * updated, because it tests for the first load. With 20 as the page size, 11 users show the
     * footer and 10 do not. The cursor then becomes the first user's creation time.
     */
    public void onPostExecute(ArrayList<UserCTO> userList) {
      if (userList != null) {
        mRetryNo = 0;
        PreferenceFAO.putLong("User_Follower_Last_refresh_Time", DateUtils.getCurrentTimeMills());
        refresh(userList, 1);
        goTop();
        if (mAfterTime == 0 && userList.size() > mPageSize / 2) {
          showFooter();
        }
        if (!userList.isEmpty()) {
          mAfterTime = userList.get(0).getCreatedAt();
        }
        mGetLatestUserListTask = null;
        onStopLoading();
      }
      else {
        mGetLatestUserListTask = null;
        if (mException != null) {
          handleException();
        }
      }
      // Runs on both paths; a second hideProgress does nothing because the indicator field is
      // already null.
      onStopLoading();
      
      mGetLatestUserListTask = null;
    }
  }
  
  private class GetOlderUserListTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {
    public void onPreExecute() {
      onRetrieveBegin();
    }
    
    public void onProgressUpdate(Void... progress) {
    }
    
    /**
     * Same as the latest fetch, but asks for users created before beforeTime.
     */
    public ArrayList<UserCTO> doInBackground(Long... beforeTimes) {
      long beforeTime = beforeTimes[0];
      ArrayList<UserCTO> userList = new ArrayList<UserCTO>();
      
      try {
        userList = UserFollowerTOA.getOlderUserFollowerList(mUid, mUserName, mUserTypeId, mFollowerTypeId, mFriendshipTypeId, mPageNo, mPageSize, beforeTime);
      }
      catch(TOAException ex) {
        Log.e(TAG, "GetOlderUserListTask get TOAException: " + ex.getMessage(), ex);
        mException = ex;
        userList = null;
      }
      
      return userList;
    }
    
    /**
     * A page of fewer than 10 users (for example 9) removes the footer, since no older page
     * follows; 10 or more keep it shown. A null result with no stored exception also removes the
     * footer.
     */
    public void onPostExecute(ArrayList<UserCTO> userList) {
      if (userList != null) {
        mRetryNo = 0;
        refresh(userList, 2);
        
        if (userList.size() < (mPageSize / 2)) {
          removeFooter();
        }
        else {
          showFooter();
        }
        mGetOlderUserListTask = null;
        onStopLoading();
      }
      else {
        mGetOlderUserListTask = null;
        if (mException != null) {
          handleException();
        }
        else {
          removeFooter();
        }
      }
      onStopLoading();
      
      mGetOlderUserListTask = null;
    }
  }
}

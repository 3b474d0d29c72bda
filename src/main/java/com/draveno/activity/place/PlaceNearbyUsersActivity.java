/*
 * Shows a paged list of users checked in around one place, with a six-button segmented control
 * that picks the search radius. The place comes from intent extras (a PlaceTO, a place id, or
 * coordinates); if none is given, the background task falls back to the preference place. A
 * "latest" AsyncTask replaces the list with the first page, and an "older" AsyncTask appends the
 * page before the last shown user when the footer text is tapped. Both tasks share the place,
 * cursor, request-type, exception and retry fields, and their results and failures are handled on
 * the UI thread in onPostExecute.
 */
package com.draveno.activity.place;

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
import android.widget.Button;
import android.widget.RelativeLayout;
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
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the segmented control listener so radius taps come back to OnButtonSelected on this
 * activity.
 */
public class PlaceNearbyUsersActivity extends Activity implements
  SegmentedControlView.OnButtonSelectedListener {

  // Constants
  private static final String TAG =
    "com.foobar.activity.PlaceNearbyUsersActivity";
  /**
   * Written as true by onSaveInstanceState when either load task is running; both tasks use this
   * same key.
   */
  private static final String SIS_RUNNING_KEY = "running";
  private static final String INTENT_ACTION =
    "com.foobar.action.place.PlaceNearbyUsers";
  /**
   * Extra keys written by the show overloads and read back by parseIntent.
   */
  public static final String INTENT_EXTRA_PLACE_ID = "puid";
  public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
  public static final String INTENT_EXTRA_PLACE_LONGITUDE = "longitude";
  public static final String INTENT_EXTRA_PLACE_LATITUDE = "latitude";

  // Views
  private RelativeLayout mRootLayout;
  private SegmentedControlView mSegmentedControlView;
  private StreamListView mStreamListView;
  private Button mBackButton;
  private Button mMapViewButton;
  private ProgressIndicatorView mProgressIndicatorView;
  private TextView mLoadMoreTextView;

  // Variables
  private String mPuid = null;
  private PlaceTO mPlaceTO = null;
  private double mLongitude = 0;
  private double mLatitude = 0;
  /**
   * Guards addFooter so the load-more view is added to the list at most once; removeFooter clears
   * it again.
   */
  private boolean mIsListViewFooterAdded = false;

  private int mPageNo;
  /**
   * Page size also sets the footer thresholds: a fresh latest load with more than 10 users shows
   * the footer, and an older page with fewer than 10 removes it.
   */
  private int mPageSize = 20;
  /**
   * Radius ids used here are 1 and 3 to 7, matched to segment indexes 0 to 5 by OnButtonSelected
   * and setSelectedSegmentButton.
   */
  private byte mRadiusTypeId = 1; // by default, display exact place.
  private byte mRankTypeId = 0; // by default, not ranked.
  private byte mCheckinUserTypeId = 0; // by default, display all checkin users.
  private byte mFriendshipTypeId = 0; // by default, display all users.

  // Data
  private UserArrayAdapter mUserArrayAdatper;
  /**
   * Cursor for latest loads: restartLoad sets it to 0, and a non-empty latest result sets it to
   * the first entry's created time.
   */
  private long mAfterTime;
  /**
   * Cursor for older loads: the load-more click sets it to the last listed user's created time,
   * and each non-empty older result sets it to its last entry's created time.
   */
  private long mBeforeTime;
  private boolean mIsLoading = false;
  private boolean mIsLastStream = false;
  /**
   * 1 for a latest request and 2 for an older one; it is set when a task starts, so a scheduled
   * retry reruns whichever kind was started last.
   */
  private int mRequestTypeId = 1;
  private boolean mShouldRetrieveNearbyUser = true;
  private boolean mIsInfoRetrieved;
  /**
   * Set on the background thread by doInBackground when a request fails, then read and cleared by
   * handleException on the UI thread.
   */
  private TOAException mException = null;
  /**
   * Counts consecutive failures with code 4 and is reset by any non-null result; while it is
   * nonzero, onRetrieveBegin does not show the progress indicator.
   */
  private int mRetryNo = 0;
  /**
   * While paused, handleException does not stop loading or show the final network error dialog.
   */
  private boolean mIsPaused = false;

  // Tasks
  private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestUserListTask;
  private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderUserListTask;

  /**
   * Start activity action. Open a new activity of PlaceNearbyUsers.
   * 
   * @param context A Context of the application package implementing this class.
   */
  public static void show(Context context) {
    Intent intent =
      new Intent(context, PlaceNearbyUsersActivity.class);
    context.startActivity(intent);
  }

  /**
   * Start activity action. Open a new activity of PlaceNearbyUsers.
   * 
   * @param context A Context of the application package implementing this class.
   * @param puid The place identifier.
   */
  public static void show(Context context, String puid) {
    Intent intent =
      new Intent(context, PlaceNearbyUsersActivity.class);
    intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
    context.startActivity(intent);
  }

  /**
   * 
   * Start activity action. Open a new activity of PlaceNearbyUsers.
   * 
   * @param context A Context of the application package implementing this class.
   * @param placeTO An place transfer object.
   */
  public static void show(Context context, PlaceTO placeTO) {
    Intent intent =
      new Intent(context, PlaceNearbyUsersActivity.class);
    intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
    context.startActivity(intent);
  }

  /**
   * 
   * Start activity action. Open a new activity of PlaceNearbyUsers.
   * 
   * @param context A Context of the application package implementing this class.
   * @param longitude The longitude of the place.
   * @param latitude The latitude of the place.
   */
  public static void show(Context context, double longitude, double latitude) {
    Intent intent =
      new Intent(context, PlaceNearbyUsersActivity.class);
    intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
    intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);
    context.startActivity(intent);
  }

  /**
   * Resolves the place in order of precedence: a PlaceTO extra wins and supplies the id and
   * coordinates; otherwise a non-empty id, or nonzero coordinates, build a new PlaceTO. Missing
   * doubles read as 0, so with no usable extra mPlaceTO stays null and the background task
   * resolves it later.
   */
  private void parseIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // Restore.
      mPuid = extras.getString(INTENT_EXTRA_PLACE_ID);
      mPlaceTO = extras.getParcelable(INTENT_EXTRA_PLACE_TO);
      mLongitude = extras.getDouble(INTENT_EXTRA_PLACE_LONGITUDE);
      mLatitude = extras.getDouble(INTENT_EXTRA_PLACE_LATITUDE);
      if (mPlaceTO == null) {
        if (mPuid != null
          && !StringUtils.isNullOrEmpty(mPuid)) {
          mPlaceTO = new PlaceTO(mPuid, (byte) 0,
            mLongitude, mLatitude, null, null);
        } else {
          // Coordinates of exactly (0, 0) count as "no location", so that point falls through to
          // the preference place.
          if (mLongitude != 0 || mLatitude != 0) {
            // Generate placeTO from input.
            mPlaceTO = new PlaceTO(mPuid, (byte) 0,
              mLongitude, mLatitude, null, null);
          }
        }
      } else {
        mPuid = mPlaceTO.getPuid();
        mLongitude = mPlaceTO.getLongitude();
        mLatitude = mPlaceTO.getLatitude();
      }
    }
  }

  /**
   * Maps the zero-based index to a radius id, e.g. buttonIndex 2 becomes case 3 and id 4. The list
   * reloads only when the id changes, so tapping the current segment does nothing, and an index
   * outside 0 to 5 is ignored.
   */
  @Override
  public void OnButtonSelected(SegmentedControlView segmentedControlView, int buttonIndex) {
    // Map the segment index to a radius type id.
    switch (buttonIndex+1) {
      case 1:
        if (mRadiusTypeId != 1) {
          mRadiusTypeId = 1;
          restartLoad();
        }
        break;
      case 2:
        if (mRadiusTypeId != 3) {
          mRadiusTypeId = 3;
          restartLoad();
        }
        break;
      case 3:
        if (mRadiusTypeId != 4) {
          mRadiusTypeId = 4;
          restartLoad();
        }
        break;
      case 4:
        if (mRadiusTypeId != 5) {
          mRadiusTypeId = 5;
          restartLoad();
        }
        break;
      case 5:
        if (mRadiusTypeId != 6) {
          mRadiusTypeId = 6;
          restartLoad();
        }
        break;
      case 6:
        if (mRadiusTypeId != 7) {
          mRadiusTypeId = 7;
          restartLoad();
        }
        break;
    }
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without a login, passes the current intent to the login screen and finishes before any view
    // is built or any load is started.
    if (!LoginAuth.isLogin()) {
      UserLoginActivity.show(this, getIntent());
      finish();
      return;
    }

    Intent intent = getIntent();
    // Must run before restartLoad, because both tasks read mPlaceTO, mPuid and the coordinates
    // that it fills in.
    parseIntent(intent);

    // Remove title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Set view.
    setContentView(R.layout.list_place_nearby_user);
    // Prepare view, data, and events.
    prepareView();
    // prepareData must come before populateView, which sets the adapter on the list; prepareAction
    // needs the views found by prepareView.
    prepareData();
    populateView();
    prepareAction();

    // Start load.
    restartLoad();
  }

  private void prepareView() {
    mRootLayout =
      (RelativeLayout) findViewById(R.id.List_Place_Nearby_User_Root_RelativeLayout);
    mStreamListView =
      (StreamListView) findViewById(R.id.List_Place_Nearby_User_ListView);
    mBackButton =
      (Button) findViewById(R.id.Button_Back_Button);
    mMapViewButton = 
      (Button) findViewById(R.id.Button_MapView_Button);
    mSegmentedControlView =
      (SegmentedControlView) findViewById(R.id.Nearby_Radius_SegmentedControlView);
    // The load-more footer is built in code rather than from the layout, and addFooter attaches it
    // to the list hidden.
    mLoadMoreTextView = new TextView(this);
    mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    mLoadMoreTextView.setText(
      StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
  }

  private void prepareData() {
    mUserArrayAdatper = new UserArrayAdapter(this, R.layout.adapter_user);
  }

  private void populateView() {
    String[] radius = new String[] {
      StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Exact),
      StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Block),
      StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Neighbor),
      StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_District),
      StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_City),
      StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Metro)};
    
    int numButtons = 6;
    // Six buttons at 50 each give a width of 300 and a height of 30 for the control.
    int width = numButtons*50;
    int height = 30;
    mSegmentedControlView.addViews(this, numButtons, width, height, radius);
    mSegmentedControlView.setOnButtonSelectedListener(this);
    // Syncs the highlighted segment with the default radius id of 1, i.e. index 0.
    setSelectedSegmentButton();
    addFooter();
    mStreamListView.setAdapter(mUserArrayAdatper);
  }

  private void prepareAction() {
    // Set List view event
    mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserCTO userCTO = (UserCTO) mUserArrayAdatper.getItem(position);
        if (userCTO != null) {
          UserShowActivity.show(view.getContext(), userCTO.getUid(), userCTO);
        }
      }
    });

    // Set click load more event
    mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Uses the created time of the last listed user as the older-page cursor; nothing is
        // requested when the list is empty or that time is not positive.
        if (mUserArrayAdatper != null) {
          if (mUserArrayAdatper.getCount() > 0) {
            UserCTO userCTO = (UserCTO) mUserArrayAdatper.getItem(mUserArrayAdatper.getCount() - 1);
            if (userCTO != null) {
              long beforeTime = userCTO.getCreatedAt();
              if (beforeTime > 0l) {
                mBeforeTime = beforeTime;
                doGetOlderUserList();
              }
            }
          }
        }
      }
    });

    // Set click back button event
    mBackButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        cancel();
      }
    });
    
    // Set click map view button event
    mMapViewButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Get last 20 users in the list.
        ArrayList<UserCTO> userCTOs = new ArrayList<UserCTO>();
        ArrayList<UserCTO> usersList = mUserArrayAdatper.getUserList();
        if (usersList == null || usersList.isEmpty()) {
          // Do nothing.
          return;
        }
        int userCntInList = usersList.size();
        // Takes the last min(20, n) users in list order; e.g. with 35 users the loop copies
        // indexes 15 to 34.
        int userCntInMap = Math.min(20, userCntInList);
        for (int i=0; i<userCntInMap; i++) {
          UserCTO userCTO = usersList.get(userCntInList-userCntInMap+i);
          userCTOs.add(userCTO);
        }
        MapUserShowActivity.show(v.getContext(), userCTOs, null);
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Either running task stores the same flag under the same key.
    if (mGetLatestUserListTask != null && mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      outState.putBoolean(SIS_RUNNING_KEY, true);
    }
    if (mGetOlderUserListTask != null && mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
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
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Log.i(TAG, "onDestroy.");
    // Cancel task.
    if (mGetLatestUserListTask != null
      && mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      mGetLatestUserListTask.cancel(true);
    }
    if (mGetOlderUserListTask != null
      && mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      mGetOlderUserListTask.cancel(true);
    }
    super.onDestroy();
  }

  private void cancel() {
    // Finish and go back.
    finish();
  }
  
  /**
   * Inverse of the mapping in OnButtonSelected; an id outside that set leaves the selection as it
   * is.
   */
  private void setSelectedSegmentButton() {
    switch (mRadiusTypeId) {
      case 1:
        mSegmentedControlView.setSelectedButton(0); break;
      case 3:
        mSegmentedControlView.setSelectedButton(1); break;
      case 4:
        mSegmentedControlView.setSelectedButton(2); break;
      case 5:
        mSegmentedControlView.setSelectedButton(3); break;
      case 6:
        mSegmentedControlView.setSelectedButton(4); break;
      case 7:
        mSegmentedControlView.setSelectedButton(5); break;
    }
  }

  private void updateProgress(String message) {
  }

  private void showProgress() {
    // Creates at most one indicator, centred in the root layout; hideProgress removes it and nulls
    // the field so that the next call builds a new one.
    if (mProgressIndicatorView == null) {
      mProgressIndicatorView = new ProgressIndicatorView(this);
      mProgressIndicatorView.fadeIn();
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      mRootLayout.addView(mProgressIndicatorView, params);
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
   * requestTypeId is passed to the adapter unchanged: 1 for a latest result and 2 for an older
   * page.
   */
  private void refresh(ArrayList<UserCTO> userCTOs, int requestTypeId) {
    if (mUserArrayAdatper != null) {
      mUserArrayAdatper.refresh(userCTOs, requestTypeId);
    }
  }

  private void goTop() {
    mStreamListView.setSelection(0);
  }

  /**
   * The footer is added hidden and only becomes visible through showFooter after a result.
   */
  private void addFooter() {
    if (!mIsListViewFooterAdded) {
      mStreamListView.addFooterView(mLoadMoreTextView);
      mLoadMoreTextView.setVisibility(View.GONE);
      mIsListViewFooterAdded = true;
    }
  }

  /**
   * After removal, load-more is unavailable until restartLoad calls addFooter again.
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

  private boolean isEmpty() {
    return mUserArrayAdatper == null ? true : mUserArrayAdatper.isEmpty();
  }

  private int count() {
    return mUserArrayAdatper == null ? 0 : mUserArrayAdatper.getCount();
  }

  private void restartLoad() {
    // Resetting the cursor to 0 marks the next latest result as a fresh load, which both decides
    // whether the footer is shown and fixes a new after cursor.
    mAfterTime = 0;
    // The task is cancelled and nulled so that the running check in doGetLatestUserList passes and
    // a new request starts at once.
    if (mGetLatestUserListTask != null
      && mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      mGetLatestUserListTask.cancel(true);
      mGetLatestUserListTask = null;
    }
    // Clears the adapter so that the new radius starts from an empty list.
    if (!isEmpty()) {
      mUserArrayAdatper.cleanup();
    }
    addFooter();
    doGetLatestUserList();
  }

  private void onRetrieveBegin() {
    mIsLoading = true;
    // Progress shows only on a first attempt; a failed attempt hides it in onPostExecute, so
    // scheduled retries run without the indicator.
    if (mRetryNo == 0) {
      showProgress();
    }
  }

  private void onStopLoading() {
    mIsLoading = false;
    hideProgress();
  }

  /**
   * Get latest user list.
   */
  private void doGetLatestUserList() {
    // A request arriving while a latest task is running is only logged and dropped.
    if (mGetLatestUserListTask != null
      && mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      Log.w(TAG, "Already retrieving latest user list.");
    } else {
      mIsLoading = true;
      mRequestTypeId = 1;
      mGetLatestUserListTask = new GetLatestUserListTask();
      // The background method reads the mAfterTime field itself rather than this argument.
      mGetLatestUserListTask.execute(mAfterTime);
    }
  }
  
  /**
   * Get older user list. Request to get older logs.
   */
  private void doGetOlderUserList() {
    if (mGetOlderUserListTask != null
      && mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING) {
      Log.w(TAG, "Already retrieving older user list.");
    } else {
      mIsLoading = true;
      mRequestTypeId = 2;
      mGetOlderUserListTask = new GetOlderUserListTask();
      mGetOlderUserListTask.execute(mBeforeTime);
    }
  }

  private void handleException() {
    if (mException != null) {
      // Code 4 retries after one second: the first failure sets mRetryNo to 1 and the second to 2,
      // and both schedule a retry; the third makes it 3, which ends loading and shows the network
      // error dialog.
      int code = mException.getExceptionCode();
      switch (code) {
        case 4:
          mIsInfoRetrieved = false;
          mRetryNo++;
          if (mRetryNo <= 2) {
            // Wait for a period and retry to reconnect.
            final long delay = 1000L;
            Timer timer = new Timer();
            try {
              // The TimerTask runs on the Timer's own thread, so the restart is posted with
              // runOnUiThread, since AsyncTask.execute must be called from the UI thread.
              timer.schedule(new TimerTask() {

                @Override
                public void run() {
                  runOnUiThread(new Runnable() {
                    public void run() {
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
            } catch (IllegalArgumentException e) {
              // Retry could not be scheduled.
            } catch (IllegalStateException e) {
              // Timer has been cancelled.
            }
          } else {
            if (!mIsPaused) {
              onStopLoading();
              WidgetUtils.showDialog(this, null,
                StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
            }
          }
          break;
        case 401:
          // Code 401 logs out, reopens login with the current intent and closes this screen.
          LoginAuth.logoutAndCleanup();
          UserLoginActivity.show(this, getIntent());
          finish();
          break;
      }
      // Cleared so that a later empty or null result is not handled with a stale error.
      mException = null;
    }
  }

  private class GetLatestUserListTask extends
    AsyncTask<Long, Void, ArrayList<UserCTO>> {
    @Override
    public void onPreExecute() {
      onRetrieveBegin();
    }

    @Override
    public void onProgressUpdate(Void... progress) {
    }

    @Override
    public ArrayList<UserCTO> doInBackground(Long... after) {
      ArrayList<UserCTO> ret = new ArrayList<UserCTO>();
      try {
        // Same place resolution as parseIntent, with the preference place as the final fallback;
        // it runs on the background thread and stores the place in the shared field, so later
        // requests reuse it.
        if (mPlaceTO == null) {
          if (mPuid != null
            && !StringUtils.isNullOrEmpty(mPuid)) {
            mPlaceTO = new PlaceTO(mPuid, (byte) 0,
              mLongitude, mLatitude, null, null);
          } else {
            if (mLongitude != 0 || mLatitude != 0) {
              // Generate placeTO from input.
              mPlaceTO = new PlaceTO(mPuid, (byte) 0,
                mLongitude, mLatitude, null, null);
            } else {
              // Get preference place, if null, default will be returned.
              mPlaceTO = PlaceTO.getPlaceFromPreference();
            }
          }
        }

        // Include Well recognized name.
				boolean isWellRecognizedNameForCheckin = true;
        // Both user id bounds are 0, so only the time cursor and the page arguments narrow the
        // request.
        int beforeUid = 0;
        int afterUid = 0;
        ret = PlaceTOA.getLatestPlaceCheckinUserList(
          mPlaceTO, mRadiusTypeId, mCheckinUserTypeId, mRankTypeId,
          isWellRecognizedNameForCheckin, mFriendshipTypeId,
          mPageNo, mPageSize, mAfterTime, beforeUid, afterUid);

        // After cancellation the fetched list is returned unused, since a cancelled task does not
        // reach onPostExecute.
        if (isCancelled()) {
          return ret;
        }
      } catch (TOAException exception) {
        Log.e(TAG, "GetLatestUserTask get TOAException: "
          + exception.getMessage(), exception);
        mException = exception;
        // A null result marks failure, so onPostExecute can tell an error from an empty success.
        return null;
      }
      return ret;
    }

    @Override
    public void onPostExecute(ArrayList<UserCTO> result) {
      if (result != null) {
        // On success: resets the retry count, stores the refresh time in preferences, replaces the
        // list and scrolls to the top.
        mRetryNo = 0;
        // Save the last refresh time.
        long currentTimeMills = DateUtils.getCurrentTimeMills();
        PreferenceFAO.putLong("Place_Nearby_Users_Last_refresh_Time",
          currentTimeMills);
        
        refresh(result, 1);
        // Go top.
        goTop();
        // The footer is shown only on a fresh load with more than half a page, e.g. 20 users show
        // it while 8 leave it hidden.
        if (mAfterTime == 0) {
          if (result.size() > mPageSize / 2) {
            showFooter();
          }
        }

        // Retrieve after time
        if (!result.isEmpty()) {
          mAfterTime = result.get(0).getCreatedAt();
        }
        mGetLatestUserListTask = null;
        onStopLoading();
      } else {
        mGetLatestUserListTask = null;
        if (mException != null) {
          handleException();
        }
      }
      // Runs on both branches, so progress is hidden after a failure as well, even when a retry is
      // scheduled.
      onStopLoading();
      mGetLatestUserListTask = null;
    }
  }

  private class GetOlderUserListTask extends
    AsyncTask<Long, Void, ArrayList<UserCTO>> {

    @Override
    public void onPreExecute() {
      onRetrieveBegin();
    }

    @Override
    public void onProgressUpdate(Void... progress) {
    }

    @Override
    public ArrayList<UserCTO> doInBackground(Long... before) {
      ArrayList<UserCTO> ret = new ArrayList<UserCTO>();
      try {
        if (mPlaceTO == null) {
          if (mPuid != null
            && !StringUtils.isNullOrEmpty(mPuid)) {
            mPlaceTO = new PlaceTO(mPuid, (byte) 0,
              mLongitude, mLatitude, null, null);
          } else {
            if (mLongitude != 0 || mLatitude != 0) {
              // Generate placeTO from input.
              mPlaceTO = new PlaceTO(mPuid, (byte) 0,
                mLongitude, mLatitude, null, null);
            } else {
              // Get preference place, if null, default will be returned.
              mPlaceTO = PlaceTO.getPlaceFromPreference();
            }
          }
        }
        
        // Include Well recognized name.
				boolean isWellRecognizedNameForCheckin = true;
        ret = PlaceTOA.getOlderPlaceCheckinUserList(
          mPlaceTO, mRadiusTypeId, mCheckinUserTypeId, mRankTypeId,
          isWellRecognizedNameForCheckin, mFriendshipTypeId,
          mPageNo, mPageSize, mBeforeTime, 0, 0);

        if (isCancelled()) {
          return ret;
        }
      } catch (TOAException exception) {
        Log.e(TAG, "GetOlderUserListTask get TOAException: "
          + exception.getMessage(), exception);
        mException = exception;
        return null;
      }
      return ret;
    }

    @Override
    public void onPostExecute(ArrayList<UserCTO> result) {
      if (result != null) {
        mRetryNo = 0;
      }
      // An older page is appended; one below half a page (e.g. 7 users) removes the footer as the
      // end of the list, while 10 or more keep it visible.
      if (result != null && !result.isEmpty()) {
        refresh(result, 2);
        if (result.size() < mPageSize / 2) {
          removeFooter();
        } else {
          showFooter();
        }
        // Retrieve before time.
        mBeforeTime = result.get(result.size() - 1).getCreatedAt();
        mGetOlderUserListTask = null;
        onStopLoading();
      } else {
        mGetOlderUserListTask = null;
        if (mException != null) {
          handleException();
        } else {
          // A non-null empty page with no error means there is nothing older, so load-more is
          // removed.
          removeFooter();
        }
      }
      onStopLoading();
      mGetOlderUserListTask = null;
    }
  }
}

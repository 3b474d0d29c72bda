/*
 * Runs a place search screen: the user types an address, a background task geocodes it through
 * GeoCodingTOA, and the matches fill a list that opens the check-in screen when tapped. The click
 * handler stores the query, resets the retry count and starts SearchPlaceTask through
 * doSearchPlace. The task's UI-thread callbacks show and hide a centred progress indicator,
 * refresh the adapter, or pass a stored TOAException to handleException. handleException may retry
 * after a delay or send the user to log in again.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.datasource.PlaceSearchArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.GeoCodingTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchPlaceActivity extends Activity {

  private static final String TAG = "com.foobar.activity.PlaceSearchActivity";
  private static final String INTENT_ACTION = "com.foobar.action.place.SearchPlace";
  /**
   * Bundle key that records whether a search task was running when the activity state was saved.
   */
  private static final String SIS_RUNNING_KEY = "running";

  private EditText mSearchBoxEditText;
  private Button mSearchButton;
  private ListView mPlaceListView;

  private RelativeLayout mRootLayout;
  private ProgressIndicatorView mProgressIndicatorView;

  private PlaceSearchArrayAdapter mPlaceArrayAdapter;

  /**
   * Holds the current search task, so a second search can be refused while one runs and the task
   * can be cancelled on destroy; it is reset to null after each result.
   */
  private AsyncTask<String, Void, List<PlaceTO>> mSearchPlaceTask;

  private boolean mIsLoading = false;
  /**
   * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
   * handleException clears it after handling.
   */
  private TOAException mException = null;
  /**
   * Last submitted query, reused for retries and copied into the chosen place's name.
   */
  private String mQueryAddress;

  /**
   * Counts I/O-failure retries for the current query; reset to 0 on each button press.
   */
  private int mRetryNo = 0;
  private boolean mIsInfoRetrieved;
  /**
   * Tracks whether the activity is paused, so the final network error dialog is not shown while it
   * is in the background.
   */
  private boolean mIsPaused = false;

  public static void show(Context context) {
    Intent intent = new Intent(context, SearchPlaceActivity.class);
    context.startActivity(intent);
  }

  private void parseIntent(Intent intent) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = this.getIntent();
    parseIntent(intent);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.list_search_place);

    // Order matters: the views must be found before the adapter is attached, and both must exist
    // before the listeners use them.
    prepareView();
    prepareData();
    populateView();
    prepareAction();
  }

  private void prepareView() {
    mRootLayout = (RelativeLayout) findViewById(R.id.List_Search_Place_Root_RelativeLayout);
    mPlaceListView = (ListView) findViewById(R.id.Search_Place_List_Place_ListView);

    mSearchBoxEditText = (EditText) findViewById(R.id.Search_Place_Input_EditText);
    mSearchBoxEditText.setText(StringUtils.getLocalizedString(R.string.Search_Place_Input_EditText_Text));
    mSearchBoxEditText.setInputType(InputType.TYPE_CLASS_TEXT);

    mSearchButton = (Button) findViewById(R.id.Search_Place_Search_Button);
    mSearchButton.setText(StringUtils.getLocalizedString(R.string.Search_Place_Search_Button_Text));
  }

  private void prepareData() {
    mPlaceArrayAdapter = new PlaceSearchArrayAdapter(this, R.layout.adapter_place_search_place);
  }

  private void populateView() {
    mPlaceListView.setAdapter(mPlaceArrayAdapter);
  }

  private void prepareAction() {
    mSearchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String queryText = mSearchBoxEditText.getText().toString();
        // Empty input is ignored, so no keyboard dismissal and no search happen.
        if (!StringUtils.isNullOrEmpty(queryText)) {
          dismissKeyboard();
          mQueryAddress = queryText;
          mRetryNo = 0;
          doSearchPlace(queryText);
        }
      }
    });

    mPlaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tapped row's place is taken from the adapter by its position.
        PlaceTO place = (PlaceTO) mPlaceArrayAdapter.getItem(position);
        if (place != null) {
          // The name returned by geocoding is replaced by the text the user typed, when there is
          // one.
          if (!StringUtils.isNullOrEmpty(mQueryAddress)) {
            place.setPlaceName(mQueryAddress);
          }
          // 3: opened from the place search
          PlaceCheckinCreateActivity.show(view.getContext(), place, 3);
        }
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only a task in RUNNING state is recorded; a finished or absent task leaves the key out of
    // the bundle.
    if (mSearchPlaceTask != null && mSearchPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
      outState.putBoolean(SIS_RUNNING_KEY, true);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onStart() {
    super.onStart();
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
    DebugUtils.logInfo(TAG, "onDestroy.");

    // A running task is cancelled with interruption; AsyncTask then calls onCancelled instead of
    // onPostExecute, so no UI update reaches a destroyed activity.
    if (mSearchPlaceTask != null && mSearchPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
      mSearchPlaceTask.cancel(true);
    }

    super.onDestroy();
  }

  private void dismissKeyboard() {
    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  private void updateProgress(String text) {

  }

  private void showProgress() {
    // The indicator is created only when none is shown, so repeated calls add a single view.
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
      mRootLayout.removeView(mProgressIndicatorView);
      // Setting the field to null lets the next showProgress build a fresh indicator.
      mProgressIndicatorView = null;
    }
  }

  /**
   * Replaces the adapter's content; callers in this class always pass 0 as the starting page.
   */
  private void refresh(List<PlaceTO> places, int startPageNo) {
    mPlaceArrayAdapter.refresh(places, startPageNo);
  }

  private void goTop() {
    mPlaceListView.setSelection(0);
  }

  private void showDialog(String title, String message) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
  }

  private void handleException() {
    if (mException != null) {
      int errorCode = mException.getExceptionCode();
      switch (errorCode) {
        // I/O error: retry up to two times
        case 4: {
          mIsInfoRetrieved = false;
          mRetryNo++;
          // Example: the first failure raises mRetryNo to 1 and the second to 2, and both schedule
          // a retry; the third raises it to 3 and ends with the error dialog, so a query is tried
          // at most three times.
          if (mRetryNo <= 2) {
            long delayTime = 1000L;
            Timer timer = new Timer();
            try {
              timer.schedule(new TimerTask() {
                @Override
                public void run() {
                  // The timer fires on its own thread, so the search is posted back to the UI
                  // thread, where AsyncTask must be executed.
                  runOnUiThread(new Runnable() {
                    public void run() {
                      doSearchPlace(mQueryAddress);
                    }
                  });
                }
              }, delayTime);
              mIsInfoRetrieved = true;
            } catch (IllegalArgumentException ex) {

            } catch (IllegalStateException ex) {

            }
          } else {
            // When paused, loading is left as it is and no dialog is shown.
            if (!(this.mIsPaused)) {
              onStopLoading();
              WidgetUtils.showDialog(this, null,
                  StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
            }
          }
        }
        break;
        // not authorized: log in again
        case 401: {
          // The session is cleared, the login screen is opened with this activity's intent, and
          // this screen is closed.
          LoginAuth.logoutAndCleanup();
          UserLoginActivity.show(this, this.getIntent());
          finish();
        }
        break;
      }
      mException = null;
    }
  }

  private void onRetrieveBegin() {
    mIsLoading = true;
    // Progress is shown only for the first attempt; retries (mRetryNo 1 or 2) reuse the indicator
    // that is already shown.
    if (mRetryNo == 0) {
      showProgress();
    }
  }

  private void onStopLoading() {
    mIsLoading = false;
    hideProgress();
  }

  private void doSearchPlace(String keywords) {
    if (!StringUtils.isNullOrEmpty(keywords)) {
      // A search already in progress is not queued or replaced; the new request is only logged.
      if (mSearchPlaceTask != null && mSearchPlaceTask.getStatus() == AsyncTask.Status.RUNNING) {
        Log.w(TAG, "search is running.");
      } else {
        mIsLoading = true;
        mSearchPlaceTask = new SearchPlaceTask().execute(keywords);
      }
    }
  }

  private class SearchPlaceTask extends AsyncTask<String, Void, List<PlaceTO>> {

    @Override
    public void onPreExecute() {
      onRetrieveBegin();
    }

    @Override
    public void onProgressUpdate(Void... progresses) {

    }

    @Override
    public List<PlaceTO> doInBackground(String... params) {
      String placeName = params[0];
      List<PlaceTO> places = new ArrayList<PlaceTO>();

      try {
        DebugUtils.logInfo(TAG, "PlaceTOA.getPlaceList for place." + placeName);
        // The two null arguments are passed as they stand; only the place name narrows the lookup.
        places = GeoCodingTOA.geoCodingAddress(placeName, null, null);

        // After cancellation the result is returned at once, without further processing.
        if (isCancelled()) {
          return (places);
        }

      } catch (TOAException ex) {
        DebugUtils.logError(TAG, "SearchPlaceTask get TOAException: " + ex.getMessage(), ex);
        // A failure sets the result to null, which onPostExecute reads as "no results, check
        // mException".
        mException = ex;
        places = null;
      }

      return (places);
    }

    @Override
    public void onPostExecute(List<PlaceTO> places) {
      // Null or empty results leave the list unchanged; only a stored exception leads to retry or
      // error handling, so an empty result with no error just stops loading.
      if (places == null || places.isEmpty()) {
        mSearchPlaceTask = null;
        if (mException != null) {
          handleException();
        }
      } else {
        refresh(places, 0);
        goTop();
        mSearchPlaceTask = null;
        onStopLoading();
      }

      // Runs on every path, so the loading flag is cleared and the indicator is removed whatever
      // the outcome.
      onStopLoading();
      mSearchPlaceTask = null;
    }
  }
}

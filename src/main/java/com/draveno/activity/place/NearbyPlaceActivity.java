/*
 * Shows a list of places near a centre place, filtered by a radius picked on a six-button
 * segmented control and loaded page by page through two AsyncTasks. onCreate checks login and
 * resolves the centre from intent extras in parseIntent, then builds the views. restartLoad clears
 * the adapter and starts the latest-list task, and the "load more" footer starts the older-list
 * task with a cursor taken from the last list item. Each task's doInBackground reads and may set
 * the shared fields mPlaceTO and mException, which the UI thread then reads in onPostExecute and
 * handleException. A failure with exception code 4 is retried twice after a one-second delay, and
 * code 401 logs the user out.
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
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.cto.PlaceCTO;
import com.draveno.datasource.PlaceArrayAdapter;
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

public class NearbyPlaceActivity extends Activity implements SegmentedControlView.OnButtonSelectedListener
{
    /**
     * Extra key for a place id string, written by show(Context, String) and read by parseIntent.
     */
    public static final String INTENT_EXTRA_PLACE_ID = "puid";

    /**
     * Extra key for a parcelable PlaceTO; when present, its id and coordinates override the other
     * extras.
     */
    public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";

    /**
     * Extra keys for coordinates; an absent key reads back as 0.0, the same as a real zero.
     */
    public static final String INTENT_EXTRA_PLACE_LONGITUDE = "longitude";

    public static final String INTENT_EXTRA_PLACE_LATITUDE = "latitude";

    private static final String TAG = "com.foobar.activity.NearbyPlaceActivity";

    /** The intent action name. */
    private static final String INTENT_ACTION = "com.foobar.action.place.NearbyPlaces";

    /**
     * Bundle flag written while either task is running; onRestoreInstanceState does not read it
     * back.
     */
    private static final String SIS_RUNNING_KEY = "running";

    private String mPuid = null;

    private PlaceTO mPlaceTO = null;

    /**
     * A zero longitude and a zero latitude together mean "no coordinates", which makes the
     * background tasks fall back to the place stored in preferences.
     */
    private double mLongitude = 0;

    private double mLatitude = 0;

    private SegmentedControlView mSegmentedControlView;

    private StreamListView mStreamListView;

    private Button mBackButton;

    private Button mMapViewButton;

    private TextView mLoadMoreTextView;

    /**
     * Guards addFooter so the footer view is attached to the list only once until removeFooter
     * clears it.
     */
    private boolean mIsListViewFooterAdded = false;

    private PlaceArrayAdapter mPlaceArrayAdatper;

    /**
     * Null when idle: onPostExecute and restartLoad set it back to null, so a non-null running
     * task means a latest request is in flight.
     */
    private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetLatestPlaceListTask;

    private AsyncTask<Long, Void, ArrayList<PlaceCTO>> mGetOlderPlaceListTask;

    /**
     * The footer rules compare result sizes with half of this value, which is 10.
     */
    private int mPageSize = 20;

    /**
     * Only rank type 5 pages by page number; every other value pages by the creation time of the
     * last item.
     */
    private byte mRankTypeId = 0;

    /**
     * The default 6 matches the fifth segment button (index 4), which setSelectedSegmentButton
     * highlights on start.
     */
    private byte mRadiusTypeId = 6;

    private byte mPlaceCategoryId = 0;

    private ProgressIndicatorView mProgressIndicatorView;

    private boolean mIsLoading = false;

    private boolean mIsLastStream = false;

    /**
     * Records the most recent request kind, so a timed retry in handleException repeats the right
     * fetch.
     */
    private int mRequestTypeId = 1; // 1 - Get Latest ; 2 - Get Older

    /**
     * Reset by restartLoad and incremented by "load more" only when mRankTypeId is 5.
     */
    private int mPageNo;

    /**
     * Only ever assigned 0, so latest requests always start from the newest items, and the footer
     * check in GetLatestPlaceListTask always sees 0.
     */
    private long mAfterTime;

    /**
     * Cursor for older requests, taken from getCreatedAt of the last adapter item.
     */
    private long mBeforeTime;

    private boolean mShouldRetrieveNearbyPlace = true;

    private boolean mIsInfoRetrieved;

    /**
     * Set on the worker thread when a request throws, then read and cleared to null by
     * handleException on the UI thread.
     */
    private TOAException mException = null;

    /**
     * Counts consecutive code-4 failures; it goes back to 0 when a task returns a non-null list,
     * and progress is shown only when it is 0.
     */
    private int mRetryNo = 0;

    /**
     * While paused, handleException shows no error dialog after the retries run out.
     */
    private boolean mIsPaused = false;

    /**
     * Parent the progress indicator is added to and removed from.
     */
    private RelativeLayout mRootLayout;

    /**
     * With no extras, mPlaceTO stays null and the background task later loads the place from
     * preferences.
     */
    public static void show(Context context)
    {
        Intent intent = new Intent(context, NearbyPlaceActivity.class);
        context.startActivity(intent);
    }

    public static void show(Context context, String puid)
    {
        Intent intent = new Intent(context, NearbyPlaceActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_ID, puid);
        context.startActivity(intent);
    }

    public static void show(Context context, PlaceTO placeTO)
    {
        Intent intent = new Intent(context, NearbyPlaceActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        context.startActivity(intent);
    }

    /**
     * A (0, 0) pair is handled exactly as if no coordinates had been passed.
     */
    public static void show(Context context, double longitude, double latitude)
    {
        Intent intent = new Intent(context, NearbyPlaceActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_LONGITUDE, longitude);
        intent.putExtra(INTENT_EXTRA_PLACE_LATITUDE, latitude);
        context.startActivity(intent);
    }

    /**
     * Fills mPuid, mPlaceTO, mLongitude and mLatitude; with no extras at all, every one keeps its
     * default.
     */
    private void parseIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            mPuid = extras.getString(INTENT_EXTRA_PLACE_ID);
            mPlaceTO = extras.getParcelable(INTENT_EXTRA_PLACE_TO);
            byte placeTypeId = 0;
            mLongitude = extras.getDouble(INTENT_EXTRA_PLACE_LONGITUDE);
            mLatitude = extras.getDouble(INTENT_EXTRA_PLACE_LATITUDE);

            // With no parcelable place, a PlaceTO is built from the id or from the coordinates;
            // otherwise mPlaceTO stays null until a background task resolves it.
            if (mPlaceTO == null)
            {
                if ((mPuid != null) && !StringUtils.isNullOrEmpty(mPuid))
                {
                    mPlaceTO = new PlaceTO(mPuid, placeTypeId, mLongitude, mLatitude, null,
                            null);
                } else if ((mLongitude != 0) || (mLatitude != 0))
                {
                    // Reached only when the id is null or empty and at least one coordinate is
                    // nonzero, so the PlaceTO carries coordinates without an id.
                    mPlaceTO = new PlaceTO(mPuid, placeTypeId, mLongitude, mLatitude, null,
                            null);
                }
            } else
            {
                mPuid = mPlaceTO.getPuid();
                mLongitude = mPlaceTO.getLongitude();
                mLatitude = mPlaceTO.getLatitude();
            }
        }
    }

    /**
     * Maps the zero-based button index to radius types 1, 3, 4, 5, 6 and 7, with no button for
     * type 2; for example index 2 becomes case 3 and radius 4. Picking the current radius again
     * does nothing, and a change resets the category and reloads from scratch.
     * setSelectedSegmentButton holds the inverse mapping, so the two must change together.
     */
    @Override
    public void OnButtonSelected(SegmentedControlView segmentedControlView, int whichButton)
    {
        switch (whichButton + 1)
        {
        case 1:
            if (mRadiusTypeId != 1)
            {
                mRadiusTypeId = 1;
                mPlaceCategoryId = 0;
                restartLoad();
            }
            break;
        case 2:
            if (mRadiusTypeId != 3)
            {
                mRadiusTypeId = 3;
                mPlaceCategoryId = 0;
                restartLoad();
            }
            break;
        case 3:
            if (mRadiusTypeId != 4)
            {
                mRadiusTypeId = 4;
                mPlaceCategoryId = 0;
                restartLoad();
            }
            break;
        case 4:
            if (mRadiusTypeId != 5)
            {
                mRadiusTypeId = 5;
                mPlaceCategoryId = 0;
                restartLoad();
            }
            break;
        case 5:
            if (mRadiusTypeId != 6)
            {
                mRadiusTypeId = 6;
                mPlaceCategoryId = 0;
                restartLoad();
            }
            break;
        case 6:
            if (mRadiusTypeId != 7)
            {
                mRadiusTypeId = 7;
                mPlaceCategoryId = 0;
                restartLoad();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The login check runs before any view is built; the current intent is handed to the login
        // screen and this activity closes.
        if (!LoginAuth.isLogin())
        {
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }

        Intent intent = getIntent();
        parseIntent(intent);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_place_nearby_place);
        // The order matters: the views are found first, then the adapter is created, then
        // populateView wires both, and only then does the first fetch start.
        prepareView();
        prepareData();
        populateView();
        prepareAction();
        restartLoad();
    }

    private void prepareView()
    {
        mRootLayout = (RelativeLayout) findViewById(R.id.List_Place_Nearby_Place_Root_RelativeLayout);
        mStreamListView = (StreamListView) findViewById(R.id.List_Place_Nearby_Place_ListView);
        mBackButton = (Button) findViewById(R.id.Button_Back_Button);
        mMapViewButton = (Button) findViewById(R.id.Button_MapView_Button);
        mSegmentedControlView = (SegmentedControlView) findViewById(R.id.Nearby_Radius_SegmentedControlView);
        // The "load more" footer is built in code rather than from the layout, and clicks on it
        // are handled in prepareAction.
        mLoadMoreTextView = new TextView(this);
        mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mLoadMoreTextView
                .setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
    }

    private void prepareData()
    {
        mPlaceArrayAdatper = new PlaceArrayAdapter(this, R.layout.adapter_place);
    }

    private void populateView()
    {
        // The labels follow the button indices handled in OnButtonSelected, from the smallest
        // radius to the largest.
        String[] segmentedControlViewButtonText = new String[] {
                StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Exact),
                StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Block),
                StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Neighbor),
                StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_District),
                StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_City),
                StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Metro) };
        int buttonNo = 6;
        int halfButtonWidth = 50;

        // The total width is 6 × 50 = 300 and the height is 30, in whatever units addViews uses.
        mSegmentedControlView.addViews(this, buttonNo, halfButtonWidth * buttonNo, 30,
                segmentedControlViewButtonText);
        mSegmentedControlView.setOnButtonSelectedListener(this);
        setSelectedSegmentButton();
        // The footer is attached hidden here; it shows once a first page holds more than 10 items.
        addFooter();
        mStreamListView.setAdapter(mPlaceArrayAdatper);
    }

    private void prepareAction()
    {
        mStreamListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                PlaceCTO placeCTO = mPlaceArrayAdatper.getItem(position);
                if ((placeCTO != null) && (placeCTO.getPlaceTO() != null))
                {
                    PlaceShowActivity.show(view.getContext(), placeCTO.getPlaceTO().getPuid(), placeCTO
                            .getPlaceTO());
                }
            }
        });

        mLoadMoreTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing loads while the list is empty, since there is no last item to page from.
                if ((mPlaceArrayAdatper != null) && (mPlaceArrayAdatper.getCount() > 0))
                {
                    PlaceCTO lastPlaceCTO = mPlaceArrayAdatper.getItem(mPlaceArrayAdatper.getCount() - 1);
                    // Rank type 5 asks for the next page number; any other rank uses the last
                    // item's creation time, for example createdAt 1000 sets mBeforeTime to 1000.
                    switch (mRankTypeId)
                    {
                    case 5:
                        mPageNo++;
                        doGetOlderPlaceList();
                        break;
                    case 2:
                    default:
                        if (lastPlaceCTO != null)
                        {
                            long beforeTime = lastPlaceCTO.getCreatedAt();
                            // A creation time of zero or less cannot serve as a cursor, so the
                            // click does nothing.
                            if (beforeTime > 0)
                            {
                                mBeforeTime = beforeTime;
                                doGetOlderPlaceList();
                            }
                        }
                        break;
                    }

                }

            }
        });

        mBackButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }

        });

        mMapViewButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sends at most the last 20 items to the map in list order; with 35 items,
                // addCount is 20 and indices 15 to 34 are copied.
                ArrayList<PlaceCTO> placeCTOLIst = new ArrayList<PlaceCTO>();
                ArrayList<PlaceCTO> puCTOList = mPlaceArrayAdatper.getPlaceList();
                if (puCTOList == null || puCTOList.isEmpty())
                {
                    return;
                }
                int placeCTOCount = puCTOList.size();
                int addCount = Math.min(20, placeCTOCount);
                for (int index = 0; index < addCount; index++)
                {
                    placeCTOLIst.add(puCTOList.get(placeCTOCount - addCount + index));
                }
                MapPlaceShowActivity.show(v.getContext(), placeCTOLIst, null);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Both checks write the same key, so the flag is true if either task is running.
        if ((mGetLatestPlaceListTask != null) && (mGetLatestPlaceListTask.getStatus() == Status.RUNNING))
        {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }

        if ((mGetOlderPlaceListTask != null) && (mGetOlderPlaceListTask.getStatus() == Status.RUNNING))
        {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Cancelling with cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so
     * neither task touches views after destruction.
     */
    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy.");

        if ((mGetLatestPlaceListTask != null) && (mGetLatestPlaceListTask.getStatus() == Status.RUNNING))
        {
            mGetLatestPlaceListTask.cancel(true);
        }

        if ((mGetOlderPlaceListTask != null) && (mGetOlderPlaceListTask.getStatus() == Status.RUNNING))
        {
            mGetOlderPlaceListTask.cancel(true);
        }

        super.onDestroy();
    }

    private void cancel()
    {
        finish();
    }

    /**
     * Inverse of OnButtonSelected: radius type to button index; an unknown type leaves the
     * selection unchanged.
     */
    private void setSelectedSegmentButton()
    {
        switch (mRadiusTypeId)
        {
        case 1: // Exact
            mSegmentedControlView.setSelectedButton(0);
            break;
        case 3: // Block
            mSegmentedControlView.setSelectedButton(1);
            break;
        case 4: // Neighbor
            mSegmentedControlView.setSelectedButton(2);
            break;
        case 5: // District
            mSegmentedControlView.setSelectedButton(3);
            break;
        case 6: // City
            mSegmentedControlView.setSelectedButton(4);
            break;
        case 7: // Metro
            mSegmentedControlView.setSelectedButton(5);
            break;
        default:
            break;
        }
    }

    private void updateProgress(String text)
    {

    }

    /**
     * Creates at most one indicator, centred in the root layout; later calls leave the existing
     * one alone.
     */
    private void showProgress()
    {
        if (mProgressIndicatorView == null)
        {
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, layoutParams);
        }
    }

    private void hideProgress()
    {
        // The field goes back to null after removal, so a repeat call does nothing and the next
        // showProgress builds a fresh indicator.
        if (mProgressIndicatorView != null)
        {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * refreshTypeId is 1 for a latest page and 2 for an older page; the adapter decides how each
     * is merged.
     */
    private void refresh(ArrayList<PlaceCTO> fromPlaceCTOList, int refreshTypeId)
    {
        if (mPlaceArrayAdatper != null)
        {
            mPlaceArrayAdatper.refresh(fromPlaceCTOList, refreshTypeId);
        }
    }

    private void goTop()
    {
        mStreamListView.setSelection(0);
    }

    private void addFooter()
    {
        if (!mIsListViewFooterAdded)
        {
            mStreamListView.addFooterView(mLoadMoreTextView);
            mLoadMoreTextView.setVisibility(View.GONE);
            mIsListViewFooterAdded = true;
        }
    }

    private void removeFooter()
    {
        // Called when an older page comes back short or empty, which ends paging until restartLoad
        // adds the footer back.
        mStreamListView.removeFooterView(mLoadMoreTextView);
        mIsListViewFooterAdded = false;
    }

    private void showFooter()
    {
        mLoadMoreTextView.setVisibility(View.VISIBLE);
    }

    private void hideFooter()
    {

        mLoadMoreTextView.setVisibility(View.GONE);
    }

    private void updateFooter(String text)
    {
        mLoadMoreTextView.setText(text);

    }

    private boolean isEmpty()
    {
        return (mPlaceArrayAdatper == null) ? true : mPlaceArrayAdatper.isEmpty();
    }

    private int count()
    {
        return (mPlaceArrayAdatper == null) ? 0 : mPlaceArrayAdatper.getCount();
    }

    /**
     * Resets the cursors and cancels both tasks so results from the old radius never reach the
     * adapter, then clears the list and re-adds the hidden footer before fetching. mRetryNo is not
     * reset here.
     */
    private void restartLoad()
    {
        mAfterTime = 0;
        mPageNo = 0;
        mPlaceCategoryId = 0;

        if (mGetLatestPlaceListTask != null)
        {
            mGetLatestPlaceListTask.cancel(true);
            mGetLatestPlaceListTask = null;
        }

        if (mGetOlderPlaceListTask != null)
        {
            mGetOlderPlaceListTask.cancel(true);
            mGetOlderPlaceListTask = null;
        }

        if (!isEmpty())
        {
            mPlaceArrayAdatper.cleanup();
        }

        addFooter();
        doGetLatestPlaceList();
    }

    private void onRetrieveBegin()
    {
        mIsLoading = true;
        // Retries run with mRetryNo above zero, so they start without an indicator; the failed
        // attempt's onPostExecute has already hidden it.
        if (mRetryNo == 0)
        {
            showProgress();
        }
    }

    private void onStopLoading()
    {
        mIsLoading = false;
        hideProgress();
    }

    /**
     * A second request while one is running is ignored. The executed argument is not read, because
     * doInBackground uses the fields directly.
     */
    private void doGetLatestPlaceList()
    {
        if ((mGetLatestPlaceListTask != null) && (mGetLatestPlaceListTask.getStatus() == Status.RUNNING))
        {
            Log.w(TAG, "Already retrieving latest user list.");
        } else
        {
            mIsLoading = true;
            mRequestTypeId = 1;
            mGetLatestPlaceListTask = new GetLatestPlaceListTask().execute(mAfterTime);
        }
    }

    private void doGetOlderPlaceList()
    {
        if ((mGetOlderPlaceListTask != null) && (mGetOlderPlaceListTask.getStatus() == Status.RUNNING))
        {
            Log.w(TAG, "Already retrieving older user list.");
        } else
        {
            mIsLoading = true;
            mRequestTypeId = 2;
            mGetOlderPlaceListTask = new GetOlderPlaceListTask().execute(mBeforeTime);
        }
    }

    private void handleException()
    {
        if (mException != null)
        {
            int exceptionCode = mException.getExceptionCode();
            switch (exceptionCode)
            {
            // An exception code of 401 clears the login, sends the user to the login screen with
            // the current intent, and closes this activity.
            case 401:

                LoginAuth.logoutAndCleanup();
                UserLoginActivity.show(this, getIntent());
                finish();
                break;

            // For code 4, retries are scheduled while the count is at most 2: the first failure
            // sets 1 and retries, the second sets 2 and retries, and the third sets 3 and shows
            // the error dialog.
            case 4:
                mIsInfoRetrieved = false;
                mRetryNo++;

                if (mRetryNo <= 2)
                {
                    long delayTime = 1 * 1000; // Retry Up to 2 Times.
                    // Set Timer to trigger Retry

                    Timer timer = new Timer();

                    try
                    {
                        timer.schedule(new TimerTask()
                        {
                            public void run()
                            {
                                // TimerTask runs on the timer's own thread, and AsyncTask must be
                                // started from the UI thread, so the retry is posted there.
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        switch (mRequestTypeId)
                                        {
                                        case 1:
                                            doGetLatestPlaceList();
                                            break;
                                        case 2:
                                            doGetOlderPlaceList();
                                            break;
                                        }
                                    }
                                });
                            }
                        }, delayTime);
                        mIsInfoRetrieved = true;
                    } catch (IllegalArgumentException e)
                    {

                    } catch (IllegalStateException e)
                    {

                    }
                } else
                {
                    if (!mIsPaused)
                    {
                        onStopLoading();

                        WidgetUtils.showDialog(this, null,
                                StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                    }
                }
                break;
            default:
                break;
            }
            // Cleared after handling so a later empty result is not mistaken for a new failure.
            mException = null;
        }
    }

    private class GetLatestPlaceListTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>>
    {
        @Override
        public void onPreExecute()
        {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values)
        {

        }

        @Override
        public ArrayList<PlaceCTO> doInBackground(Long... params)
        {
            ArrayList<PlaceCTO> placeCTOList = new ArrayList<PlaceCTO>();

            try
            {
                String beforePuid = null;
                String afterPuid = null;

                // mPlaceTO is resolved on the worker thread if parseIntent left it null: from the
                // id, from the preference place when both coordinates are zero, or else from the
                // coordinates.
                if (mPlaceTO == null)
                {
                    byte placeTypeId = 0;

                    if ((mPuid != null) && !StringUtils.isNullOrEmpty(mPuid))
                    {
                        mPlaceTO = new PlaceTO(mPuid, placeTypeId, mLongitude, mLatitude, null,
                                null);
                    } else if (mLongitude == 0 && mLatitude == 0)
                    {
                        mPlaceTO = PlaceTO.getPlaceFromPreference();
                    } else
                    {
                        mPlaceTO = new PlaceTO(mPuid, placeTypeId, mLongitude, mLatitude, null,
                                null);
                    }
                }

                // beforePuid and afterPuid stay null, so paging depends only on the page number
                // and the time cursors.
                placeCTOList = PlaceTOA.getLatestNearbyPlaceList(mPlaceTO, mPlaceCategoryId, mRadiusTypeId,
                        mRankTypeId, mPageNo, mPageSize, mAfterTime, beforePuid, afterPuid);
            } catch (TOAException ex)
            {
                Log.e(TAG, "GetLatestUserTask get TOAException: " + ex.getMessage(), ex);
                // Returning null tells onPostExecute the request failed and that mException holds
                // the cause.
                mException = ex;
                return null;
            }

            if (this.isCancelled())
            {
                return placeCTOList;
            }

            return placeCTOList;
        }

        @Override
        public void onPostExecute(ArrayList<PlaceCTO> placeCTOList)
        {
            // Any non-null result, even an empty one, ends a retry sequence.
            if (placeCTOList != null)
            {
                mRetryNo = 0;
            }
            if ((placeCTOList != null) && !placeCTOList.isEmpty())
            {
                // Saves the time of the last non-empty latest load in preferences.
                PreferenceFAO.putLong("Place_Nearby_Place_Last_refresh_Time", DateUtils.getCurrentTimeMills());

                refresh(placeCTOList, 1);

                goTop();

                // The footer shows only when the first page holds more than half a page; with 20
                // per page, 11 items show it and 10 do not.
                if ((mAfterTime == 0) && (placeCTOList.size() > mPageSize / 2))
                {
                    showFooter();
                }
                mGetLatestPlaceListTask = null;
                onStopLoading();
            } else
            {
                // An empty result with no exception changes nothing on screen.
                mGetLatestPlaceListTask = null;
                if (mException != null)
                {
                    handleException();
                }
            }
            // Runs on every outcome, including after handleException has scheduled a retry or
            // shown the dialog; hideProgress ignores a second call.
            onStopLoading();
            mGetLatestPlaceListTask = null;
        }
    }

    private class GetOlderPlaceListTask extends AsyncTask<Long, Void, ArrayList<PlaceCTO>>
    {

        @Override
        public void onPreExecute()
        {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values)
        {

        }

        @Override
        public ArrayList<PlaceCTO> doInBackground(Long... params)
        {
            ArrayList<PlaceCTO> placeCTOList = new ArrayList<PlaceCTO>();
            try
            {
                String beforePuid = null;
                String afterPuid = null;
                // mPlaceTO is resolved the same way as in GetLatestPlaceListTask.
                if (mPlaceTO == null)
                {
                    byte placeTypeId = 0;

                    if ((mPuid != null) && !StringUtils.isNullOrEmpty(mPuid))
                    {
                        mPlaceTO = new PlaceTO(mPuid, placeTypeId, mLongitude, mLatitude, null,
                                null);
                    } else if (mLongitude == 0 && mLatitude == 0)
                    {
                        mPlaceTO = PlaceTO.getPlaceFromPreference();
                    } else
                    {
                        mPlaceTO = new PlaceTO(mPuid, placeTypeId, mLongitude, mLatitude, null,
                                null);
                    }
                }

                // mBeforeTime is the time cursor here, and mPageNo is used when the rank type is
                // 5.
                placeCTOList = PlaceTOA.getOlderNearbyPlaceList(mPlaceTO, mPlaceCategoryId, mRadiusTypeId,
                        mRankTypeId, mPageNo, mPageSize, mBeforeTime, beforePuid, afterPuid);
            } catch (TOAException ex)
            {
                Log.e(TAG, "GetOlderPlaceListTask get TOAException: " + ex.getMessage(), ex);
                mException = ex;
                return null;
            }

            if (this.isCancelled())
            {
                return placeCTOList;
            }

            return placeCTOList;
        }

        @Override
        public void onPostExecute(ArrayList<PlaceCTO> placeCTOList)
        {
            if (placeCTOList != null)
            {
                mRetryNo = 0;
            }
            if ((placeCTOList != null) && !placeCTOList.isEmpty())
            {
                // Type 2 tells the adapter these are older items.
                refresh(placeCTOList, 2);

                // A short page, fewer than 10 items when the page size is 20, is taken as the end
                // of the list and the footer is removed; 10 or more keeps it visible.
                if (placeCTOList.size() < mPageSize / 2)
                {
                    removeFooter();
                } else
                {
                    showFooter();
                }
                mGetOlderPlaceListTask = null;
                onStopLoading();
            } else
            {
                // An empty result with no exception also ends paging; a failure goes to
                // handleException, which may retry the older request.
                mGetOlderPlaceListTask = null;
                if (mException != null)
                {
                    handleException();
                } else
                {
                    removeFooter();
                }
            }
            onStopLoading();
            mGetOlderPlaceListTask = null;
        }
    }

}

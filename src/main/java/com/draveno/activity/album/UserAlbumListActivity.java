/*
 * Shows a paged list of one user's albums, either for browsing or for picking an album to hand
 * back to the calling screen. The static launchers put the owner id and a request type into the
 * intent. onCreate parses them, builds the views and starts the first fetch through restartLoad.
 * Two AsyncTasks fetch newer or older pages using album-id cursors taken from the first or last
 * row. Their onPostExecute methods update the adapter and the retrieved and last-stream flags, and
 * updateProgress reads those flags to set the footer. Fetch errors are stored in mException on the
 * worker thread and handled on the UI thread once the task finishes.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.BaseActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.datasource.UserAlbumArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.AlbumTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnNeedLatestListener so the stream list view can ask for newer rows through
 * onNeedLatest.
 */
public class UserAlbumListActivity extends BaseActivity implements
		StreamListView.OnNeedLatestListener {

	private static final String TAG = "com.foobar.activity.UserAlbumListActivity";
	private static final String SIS_RUNNING_KEY = "running";
	private static final String INTENT_ACTION = "com.foobar.action.album.UserAlbumList";

	public static final String INTENT_EXTRA_ALBUM_TO = "AlbumTO";
	public static final String INTENT_EXTRA_ALBUM_ID = "AlbumId";
	private static final String INTENT_EXTRA_ALBUM_OWNER_ID = "OwnerId";
	private static final String INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID = "ActivityRequestTypeId";

	/**
	 * onActivityResult matches this value, and the create-album launches in this class pass the
	 * literal 1, which equals it.
	 */
	public static final int REQUEST_CODE_CREATE_USER_ALBUM = 1;

	/**
	 * Request type 1 is picker mode, where a tapped album is returned to the caller; 11 is browse
	 * mode, where a tapped album opens its photo list.
	 */
	public static final int RequestType_USER_PHOTO_STATUS_CREATE = 1;
	public static final int RequestType_USER_ALBUM_LIST_VIEW = 11;

	// Root of the Layout
	RelativeLayout mRootLayout;

	private ImageButton mCreateAlbumImageButton;
	private ProgressIndicatorView mProgressIndicatorView;
	private StreamListView mAlbumListView;

	private View mLoadMoreTextView;
	private Button mCancelButton;

	private AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> mGetLatestAlbumTask;
	private AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> mGetOlderAlbumTask;

	private UserAlbumArrayAdapter mUserAlbumArrayAdatper;
	private boolean mIsListViewFooterAdded = false;

	/**
	 * Paging cursors are album ids: mAfterCursor holds the first row's id for a newer fetch,
	 * mBeforeCursor holds the last row's id for an older fetch, and 0 means no cursor.
	 */
	private int mBeforeCursor = 0;
	private int mAfterCursor = 0;
	/**
	 * With 20 rows per page, isLastStream compares against 20 * 0.66 = 13.2, so a page of 13 or
	 * fewer rows counts as the end.
	 */
	private int mPageSize = 20;
	private int mPageNo;
	private byte mRankTypeId;
	private boolean mIsLoading = false;
	/**
	 * Owner whose albums are listed; stays 0 when show was given an ownerUid of 0 or less, or when
	 * showForResult started the screen.
	 */
	private int mUid;

	/**
	 * Set to 1 by doGetLatestAlbumList and to 2 by doGetOlderAlbumList. isLastStream reads it, so
	 * it reflects whichever fetch was started last.
	 */
	private int mRequestTypeId = 1;
	/**
	 * Written by doInBackground on the worker thread, read in onPostExecute on the UI thread, and
	 * cleared by handleException.
	 */
	private TOAException mException = null;
	/**
	 * Counts consecutive network failures; reset to 0 whenever a fetch returns a non-null list.
	 */
	private int mRetryNo = 0;
	/**
	 * Keeps the retry dialog from opening while the activity is paused.
	 */
	private boolean mIsPaused = false;
	private int mActivityRequestTypeId;

	/**
	 * The selection handed back by returnResult; 0 and null are what the cancel button sends.
	 */
	private int mSelectedAlbumId = 0;
	private AlbumTO mSelectedAlbumTO = null;

	/**
	 * Starts the screen only for RequestType_USER_ALBUM_LIST_VIEW; for any other type the intent
	 * is built and dropped. An ownerUid of 0 or less leaves the extra out, so parseIntent reads 0.
	 */
	public static void show(Context context, int ownerUid,
			int activityRequestTypeId) {

		Intent intent = new Intent(context, UserAlbumListActivity.class);
		if (ownerUid > 0) {
			intent.putExtra(INTENT_EXTRA_ALBUM_OWNER_ID, ownerUid);
		}
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID,
				activityRequestTypeId);

		switch (activityRequestTypeId) {
		case RequestType_USER_ALBUM_LIST_VIEW:
			context.startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Launches only for RequestType_USER_PHOTO_STATUS_CREATE and passes no owner id, so picker
	 * mode runs with mUid 0.
	 */
	public static void showForResult(Activity activity,
			int activityRequestTypeId, int requestCode) {

		Intent intent = new Intent(activity, UserAlbumListActivity.class);
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID,
				activityRequestTypeId);

		switch (activityRequestTypeId) {
		case RequestType_USER_PHOTO_STATUS_CREATE:
			activity.startActivityForResult(intent, requestCode);
			break;
		default:
			break;
		}
	}

	/**
	 * Always reports RESULT_OK, even for cancel, so callers tell a cancel apart by an album id of
	 * 0.
	 */
	private void returnResult() {
		Intent returnIntent = new Intent();

		returnIntent.putExtra(INTENT_EXTRA_ALBUM_ID, mSelectedAlbumId);
		returnIntent.putExtra(INTENT_EXTRA_ALBUM_TO, mSelectedAlbumTO);

		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Prepends a newly created album using refresh mode 1, the same mode the latest fetch
		// uses. On an empty list the footer is showing the "no album" text, so it is removed
		// first.
		if (requestCode == REQUEST_CODE_CREATE_USER_ALBUM) {
			if (resultCode == RESULT_OK) {
				// Handle the result
				Bundle b = data.getExtras();
				if (b != null) {

					UserAlbumCTO userAlbumCTO = (UserAlbumCTO) b
							.getParcelable("UserAlbumCTO");
					if (userAlbumCTO != null) {
						if (isEmpty()) {
							removeFooter();
						}
						ArrayList<UserAlbumCTO> albumCTOList = new ArrayList<UserAlbumCTO>();
						albumCTOList.add(userAlbumCTO);
						mUserAlbumArrayAdatper.refresh(albumCTOList, 1);
					}
				}
			}
		}
	}

	/**
	 * A missing bundle or missing extra leaves mUid and mActivityRequestTypeId at 0, which matches
	 * neither request type.
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mUid = bundle.getInt(INTENT_EXTRA_ALBUM_OWNER_ID);
			mActivityRequestTypeId = bundle
					.getInt(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID);
		}
	}

	@Override
	public void onNeedLatest() {
		refreshLatest();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hands the original intent to the login screen so it can be reopened after login. The
		// return skips all view setup for this instance.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		// Get Intent data passed in
		Intent intent = getIntent();
		parseIntent(intent);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The order matters: prepareView finds the views, prepareData builds the adapter, and
		// populateView needs both. prepareAction then attaches listeners, including one to the
		// footer created in prepareView.
		setContentView(R.layout.list_album_user);
		prepareView();
		prepareData();
		populateView();
		prepareAction();

		// start loading data
		restartLoad();
	}

	private void prepareView() {
		// Root
		mRootLayout = (RelativeLayout) findViewById(R.id.List_User_Album_Root_RelativeLayout);

		mAlbumListView = (StreamListView) findViewById(R.id.User_Album_List_Album_ListView);
		// Navigation Area
		mCancelButton = (Button) findViewById(R.id.User_Album_List_Cancel_Button);
		mCreateAlbumImageButton = (ImageButton) findViewById(R.id.User_Album_List_Create_New_Button);

		// Footer
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);

	}

	private void prepareData() {
		mUserAlbumArrayAdatper = new UserAlbumArrayAdapter(this, R.layout.adapter_album);

	}

	private void populateView() {
		// The footer is added before setAdapter because older ListView versions only accept
		// footers added before the adapter is set.
		addFooter();
		mAlbumListView.setAdapter(mUserAlbumArrayAdatper);
		showCreateNewAlbumButton();
		updateCancelButton();
	}

	private void prepareAction() {

		// The created album comes back through onActivityResult under request code 1.
		mCreateAlbumImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				UserAlbumCreateActivity.showForResult(
						UserAlbumListActivity.this,
						1,
						null);
			}

		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mSelectedAlbumId = 0;
				mSelectedAlbumTO = null;
				returnResult();
			}

		});

		mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AlbumTO album;
				// Only rows that carry an AlbumTO react; in any mode other than the two request
				// types a tap does nothing.
				if (mUserAlbumArrayAdatper != null
						&& mUserAlbumArrayAdatper.getCount() > 0) {
					UserAlbumCTO cto = (UserAlbumCTO) mUserAlbumArrayAdatper
							.getItem(position);

					if (cto != null && cto.getAlbumTO() != null) {

						switch (mActivityRequestTypeId) {
						case RequestType_USER_PHOTO_STATUS_CREATE:
							mSelectedAlbumId = cto.getAlbumTO().getAid();
							mSelectedAlbumTO = cto.getAlbumTO();
							returnResult();
							break;

						case RequestType_USER_ALBUM_LIST_VIEW: {
							album = cto.getAlbumTO();

							int albumRequestType = 67;
							AlbumPhotoListHomeActivity.show(
									UserAlbumListActivity.this,
									album.getAid(), album, albumRequestType);
							break;
						}
						default:
							break;
						}
					}
				}

			}

		});

		mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores true when either fetch task is still running; nothing is stored when both are
		// idle.
		if (mGetLatestAlbumTask != null
				&& mGetLatestAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}

		if (mGetOlderAlbumTask != null
				&& mGetOlderAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker. doInBackground then returns its empty list, and
		// AsyncTask skips onPostExecute for cancelled tasks.
		if (mGetLatestAlbumTask != null
				&& mGetLatestAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestAlbumTask.cancel(true);
		}
		if (mGetOlderAlbumTask != null
				&& mGetOlderAlbumTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderAlbumTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Picker mode always shows the create button. Browse mode shows it only when the logged-in uid
	 * equals mUid, and INVISIBLE keeps its layout space.
	 */
	private void showCreateNewAlbumButton() {

		switch (mActivityRequestTypeId) {
		case RequestType_USER_PHOTO_STATUS_CREATE:
			mCreateAlbumImageButton.setVisibility(View.VISIBLE);
			break;
		case RequestType_USER_ALBUM_LIST_VIEW:
			int loginUid = LoginAuth.getLoginUid();
			if (loginUid == mUid) {
				mCreateAlbumImageButton.setVisibility(View.VISIBLE);
			} else {
				mCreateAlbumImageButton.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}

	}

	private void updateCancelButton() {
		switch (mActivityRequestTypeId) {
		case RequestType_USER_PHOTO_STATUS_CREATE:
			mCancelButton
					.setText(StringUtils
							.getLocalizedString(R.string.User_Album_List_Cancel_Add_Photo_Button_Text));
			break;
		case RequestType_USER_ALBUM_LIST_VIEW:
			mCancelButton
					.setText(StringUtils
							.getLocalizedString(R.string.User_Album_List_Cancel_Button_Text));
			break;
		default:
			break;
		}

	}

	/**
	 * Only usable between showProgress and hideProgress, while the indicator exists.
	 */
	private void updateProgress(String messageText) {
		mProgressIndicatorView.updateProgressText(messageText);
	}

	/**
	 * Chooses the footer state from the flags. An empty list shows the "no album" text and becomes
	 * unclickable, but only after the latest fetch has come back. A list at its end hides the
	 * footer. Otherwise the footer shows "load more" and is clickable again. If the list is empty
	 * and no fetch has returned yet, the footer keeps its current state.
	 */
	private void updateProgress() {
		if (isEmpty()) {
			if (mIsLatestAlbumRetrieved) {
				showFooter();
				updateFooter(StringUtils
						.getLocalizedString(R.string.User_Album_List_Error_No_Album_Text));
				mLoadMoreTextView.setOnClickListener(null);
			}
		} else if (mIsAlbumLastStream) {
			hideFooter();
		} else {
			showFooter();
			updateFooter(StringUtils
					.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
			mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
		}
	}

	/**
	 * The null check makes repeated calls add only one centered indicator.
	 */
	private void showProgress() {
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, params);
		}
	}

	/**
	 * Nulls the field so the next showProgress builds and adds a new indicator.
	 */
	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}

	/**
	 * Mode 1 is used for newer rows and created albums, mode 2 for older rows.
	 */
	private void refresh(ArrayList<UserAlbumCTO> list, int refreshMode) {
		mUserAlbumArrayAdatper.refresh(list, refreshMode);
	}

	private void goTop() {
		mAlbumListView.setSelection(0);
	}

	private boolean mIsAlbumLastStream = false;
	private boolean mIsLatestAlbumRetrieved = false;
	private boolean mIsOlderAlbumRetrieved = false;
	private boolean mIsInfoRetrieved = false;

	/**
	 * Called before refresh, so isEmpty sees the list as it was before the new rows arrive. For
	 * example, in mode 2 a page of 13 rows sets the flag because 13 < 13.2, while 14 rows clear
	 * it. Mode 1 can only set the flag, never clear it; restartLoad is what clears it.
	 */
	public void isLastStream(ArrayList<?> list, int dataSourceTypeId) {
		switch (mRequestTypeId) {
		case 1:
			// A latest fetch only ends the stream while the list is still empty.
			if ((isEmpty()) && (list == null || list.size() < mPageSize * 0.66f)) {
				mIsAlbumLastStream = true;
			}
			break;
		case 2:
			if (list == null || list.size() < mPageSize * 0.66f) {
				mIsAlbumLastStream = true;
			} else {
				mIsAlbumLastStream = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A missing adapter counts as empty.
	 */
	private boolean isEmpty() {
		return (mUserAlbumArrayAdatper == null) ? true
				: mUserAlbumArrayAdatper.isEmpty();
	}

	private int count() {
		return (mUserAlbumArrayAdatper == null) ? 0
				: mUserAlbumArrayAdatper.getCount();
	}

	/**
	 * The flag keeps the footer from being added twice. A newly added footer starts out GONE until
	 * updateProgress shows it.
	 */
	private void addFooter() {
		if (mIsListViewFooterAdded == false) {

			mAlbumListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);

			mIsListViewFooterAdded = true;
		}
	}

	private void removeFooter() {
		mAlbumListView.removeFooterView(mLoadMoreTextView);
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

	/**
	 * Acts on the stored fetch error by its code, then clears mException so the next failure is
	 * handled on its own.
	 */
	private void handleException() {
		if (mException != null) {
			int exceptionCode = mException.getExceptionCode();
			switch (exceptionCode) {
			case 4:
				mIsInfoRetrieved = false;
				mRetryNo++;
				if (mRetryNo <= 0) {
					long duration = 500L;
					final Timer timer = new Timer();
					try {
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
							}
						}, duration);
						mIsInfoRetrieved = true;
					} catch (IllegalArgumentException ex) {
					} catch (IllegalStateException ex) {
					}
				} else if (!mIsPaused) {
					// Only while in the foreground: loading stops and a dialog offers a retry.
					// While paused, nothing is shown and the cleared retrieved flag stays set for
					// a later retry.
					onStopLoading();
					tryAgain(
							StringUtils
									.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
							StringUtils
									.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
				}
				break;
			case 400:
				Toast.makeText(
						UserAlbumListActivity.this,
						StringUtils
								.getLocalizedString(R.string.User_Album_List_Error_Fail_To_Retrieve_Text),
						Toast.LENGTH_LONG).show();
				break;

			// A 401 logs the user out, then reopens login with this screen's own intent and closes
			// this screen.
			case 401:
				// Force logout if login auth failure.
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;
			default:
				break;
			}
			mException = null;
		}
	}

	/**
	 * Reruns only the fetches whose onPostExecute cleared their retrieved flag after an error.
	 * Each flag is set first so a second call does not start the same fetch again. On an empty
	 * list, refreshLatest goes through restartLoad, which clears both flags. loadMore then runs,
	 * but it returns at once because it needs at least one row.
	 */
	private void tryAgain() {
		if (!mIsLatestAlbumRetrieved) {
			mIsLatestAlbumRetrieved = true;
			refreshLatest();
		}

		if (!mIsOlderAlbumRetrieved) {
			mIsOlderAlbumRetrieved = true;
			loadMore();
		}
	}

	/**
	 * The positive button reruns the failed fetches; the negative button only closes the dialog,
	 * leaving the footer as onStopLoading set it.
	 */
	private void tryAgain(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						StringUtils
								.getLocalizedString(R.string.Button_Text_Try_Again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								tryAgain();
							}
						})
				.setNegativeButton(
						StringUtils
								.getLocalizedString(R.string.Button_Cancel_Button_Text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
		builder.show();
	}

	/**
	 * Resets the flags and cursors and clears the adapter, so the first page is fetched with
	 * mAfterCursor 0.
	 */
	private void restartLoad() {
		mIsAlbumLastStream = false;
		mIsLatestAlbumRetrieved = false;
		mIsOlderAlbumRetrieved = false;
		mAfterCursor = 0;
		mBeforeCursor = 0;
		if (!isEmpty()) {
			mUserAlbumArrayAdatper.cleanup();
		}
		doGetLatestAlbumList();
	}

	/**
	 * An empty list triggers a full restart. Otherwise a fetch runs only when
	 * ActivityUtils.shouldRefreshLastest(61) allows it, using the first row's id as the after
	 * cursor. For example, if the top row has id 120, the fetch is sent with mAfterCursor 120.
	 */
	public void refreshLatest() {
		if (isEmpty()) {
			restartLoad();
		} else if (ActivityUtils.shouldRefreshLastest(61)) {
			mRequestTypeId = 1;
			UserAlbumCTO cto = (UserAlbumCTO) mUserAlbumArrayAdatper.getItem(0);
			mAfterCursor = cto.getAid();
			mPageNo = 0;
			mBeforeCursor = 0;
			doGetLatestAlbumList();
		}
	}

	/**
	 * Uses the last row's album id as the before cursor. It does nothing when the list is empty,
	 * the row has no AlbumTO, or the id is 0 or less.
	 */
	private void loadMore() {
		if (!isEmpty()) {
			if (mUserAlbumArrayAdatper != null
					&& mUserAlbumArrayAdatper.getCount() > 0) {
				UserAlbumCTO cto = (UserAlbumCTO) mUserAlbumArrayAdatper
						.getItem((mUserAlbumArrayAdatper.getCount() - 1));
				if (cto.getAlbumTO() != null) {
					int aid = cto.getAlbumTO().getAid();
					if (aid > 0) {
						mBeforeCursor = aid;
						mAfterCursor = 0;
						mPageNo = 0;
						doGetOlderAlbumList();
					}
				}
			}
		}
	}

	/**
	 * The green background marks a pressed footer; onStopLoading puts the white one back.
	 */
	private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mLoadMoreTextView
					.setBackgroundResource(R.drawable.shape_rectangle_green);
			loadMore();
		}
	};

	private void onRetrieveBegin() {
		mIsLoading = true;
		showProgress();
	}

	private void onStopLoading() {
		mIsLoading = false;
		mLoadMoreTextView
				.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
		hideProgress();
		updateProgress();
	}

	/**
	 * Skips the request while a latest task is still running. doInBackground reads mAfterCursor
	 * from the field rather than from its parameter, so cursors must be set before this call.
	 */
	private void doGetLatestAlbumList() {
		if (mGetLatestAlbumTask == null
				|| mGetLatestAlbumTask.getStatus() != AsyncTask.Status.RUNNING) {
			mIsLoading = true;
			mRequestTypeId = 1;
			mGetLatestAlbumTask = new GetLatestAlbumTask()
					.execute(mAfterCursor);
		} else {
			Log.w(TAG, "Already retrieving latest public stream.");
		}
	}

	private void doGetOlderAlbumList() {
		if (mGetOlderAlbumTask == null
				|| mGetOlderAlbumTask.getStatus() != AsyncTask.Status.RUNNING) {
			mIsLoading = true;
			mRequestTypeId = 2;
			mGetOlderAlbumTask = new GetOlderAlbumTask()
					.execute(mBeforeCursor);
		} else {
			Log.w(TAG, "Already retrieving older user public stream.");
		}
	}

	private class GetLatestAlbumTask extends
			AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> {

		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... unused) {
		}

		@Override
		public ArrayList<UserAlbumCTO> doInBackground(Integer... params) {
			// A cancelled task returns this empty list, and a failed one returns null with
			// mException set.
			ArrayList<UserAlbumCTO> list = new ArrayList<UserAlbumCTO>();
			try {

				ArrayList<UserAlbumCTO> userAlbumList = AlbumTOA
						.getLatestUserAlbumTimeList(mUid, mRankTypeId, mPageNo,
								mPageSize, mAfterCursor);

				if (!isCancelled()) {
					list = userAlbumList;
				}

			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestAlbumTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				list = null;
			}
			return list;
		}

		@Override
		public void onPostExecute(ArrayList<UserAlbumCTO> result) {
			// Sets mIsLatestAlbumRetrieved and runs isLastStream before any rows are added. A null
			// or empty result with an error clears the flag so tryAgain refetches, then handles
			// the error. With no error, picker mode opens the create-album screen.
			mIsLatestAlbumRetrieved = true;
			isLastStream(result, 61);
			if (result != null) {
				mRetryNo = 0;
			}

			if (result == null || result.isEmpty()) {
				mGetLatestAlbumTask = null;
				if (mException != null) {
					mIsLatestAlbumRetrieved = false;
					handleException();
				}
				else {
					switch (mActivityRequestTypeId) {
					case RequestType_USER_PHOTO_STATUS_CREATE: {
						UserAlbumCreateActivity
								.showForResult(
										UserAlbumListActivity.this,
										1,
										null);
						break;
					}
					default:
						break;
					}
				}
			} else {
				// On success the new rows go in with mode 1 and the list scrolls to the top. The
				// return skips the trailing onStopLoading so it runs only once.
				refresh(result, 1);
				goTop();
				mGetLatestAlbumTask = null;
				onStopLoading();
				return;
			}

			onStopLoading();
			mGetLatestAlbumTask = null;
		}

	}

	private class GetOlderAlbumTask extends
			AsyncTask<Integer, Void, ArrayList<UserAlbumCTO>> {
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... unused) {
		}

		@Override
		public ArrayList<UserAlbumCTO> doInBackground(Integer... params) {
			ArrayList<UserAlbumCTO> list = new ArrayList<UserAlbumCTO>();
			try {
				ArrayList<UserAlbumCTO> userAlbumList = AlbumTOA
						.getOlderUserAlbumTimeList(mUid, mRankTypeId,
								mPageNo, mPageSize, mBeforeCursor);

				if (!isCancelled()) {
					list = userAlbumList;
				}

			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetOlderAlbumTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				list = null;
			}
			return list;
		}

		@Override
		public void onPostExecute(ArrayList<UserAlbumCTO> result) {
			// Same flow as the latest task, but an empty result never opens the create screen.
			// Rows are added with mode 2 and the scroll position is kept.
			mIsOlderAlbumRetrieved = true;
			isLastStream(result, 61);
			if (result != null) {
				mRetryNo = 0;
			}

			if (result == null || result.isEmpty()) {
				mGetOlderAlbumTask = null;
				if (mException != null) {
					mIsOlderAlbumRetrieved = false;
					handleException();
				}
			} else {
				refresh(result, 2);
				mGetOlderAlbumTask = null;
				onStopLoading();
				return;
			}

			onStopLoading();
			mGetOlderAlbumTask = null;
		}

	}
}

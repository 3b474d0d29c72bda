/*
 * Shows one stream entry (a status, photo status or check-in) with its author, text, meta line,
 * optional photo and place map, and lists the responses to it underneath. Launchers pass either a
 * parcelled StreamCTO or a stream id; parseIntent settles mSid and mStreamTypeId, then onCreate
 * wires the views and prepareData starts background AsyncTasks that fetch the entry and its newest
 * responses. Each task is kept in a field so a second start is skipped while one runs, and its
 * onPostExecute fills the header or the adapter on the UI thread. Row indices that need avatars
 * gather in a synchronized list shared by the lazy-load callback, the fetch tasks and the list
 * avatar task.
 */
package com.draveno.activity.status;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.place.V1_PlaceShowActivity;
import com.draveno.activity.tab.UserStatusUpdateTabActivity;
import com.draveno.activity.user.V1_UserShowActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.fao.PreferenceFAO;
import com.draveno.map.MapUtils;
import com.draveno.security.LoginAuth;
import com.draveno.task.GetStreamListViewAvatarPhotoTask;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserAvatarPhotoTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStatusTOA;
import com.draveno.toa.UserStreamTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
import com.draveno.wao.WAOUtils;
import com.draveno.widget.StreamListView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends MapActivity so the embedded MapView can run, and implements OnLazyLoadListener so the
 * list reports which rows are on screen.
 */
public class UserStatusResponseStreamActivity extends MapActivity implements StreamListView.OnLazyLoadListener {

	private final static String TAG = "com.foobar.activity.UserStatusResponseStreamActivity";

	private static final String INTENT_ACTION = "com.foobar.action.status.StatusResposneStream";
	/**
	 * Extra keys written by the show overloads and read back by parseIntent.
	 */
	private static final String INTENT_EXTRA_STREAM_ID = "sid";
	private static final String INTENT_EXTRA_STREAM_TYPE_ID = "StreamTypeId";
	private static final String INTENT_EXTRA_STREAM_CTO = "StreamCTO";
	private static final String SIS_RUNNING_KEY = "running";

	/**
	 * A value of 0 or less means no stream id; prepareData and the buttons treat it as missing.
	 */
	private long mSid = 0;
	/**
	 * Stays 2 unless the intent supplies a positive type or a StreamCTO.
	 */
	private byte mStreamTypeId = 2;

	private StreamCTO mStreamCTO = null;

	/**
	 * Passing the full entry lets the header render at once without GetStreamTask; the entry's own
	 * id and type win over any numeric extras.
	 */
	public static void show(Context context, StreamCTO item) {
		Intent intent = new Intent(context, UserStatusResponseStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_STREAM_CTO, item);
		context.startActivity(intent);
	}

	/**
	 * With no type extra, parseIntent keeps the default type 2.
	 */
	public static void show(Context context, long sid) {
		Intent intent = new Intent(context, UserStatusResponseStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_STREAM_ID, sid);
		context.startActivity(intent);
	}

	/**
	 * The int type is narrowed to a byte in parseIntent, so only 1 to 127 take effect: 300 becomes
	 * 44, while 200 becomes -56 and is ignored.
	 */
	public static void show(Context context, long sid, int streamTypeId) {
		Intent intent = new Intent(context, UserStatusResponseStreamActivity.class);
		intent.putExtra(INTENT_EXTRA_STREAM_ID, sid);
		intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, streamTypeId);
		context.startActivity(intent);
	}

	/**
	 * Missing extras read as 0 from the Bundle getters. The StreamCTO block runs last, so its id
	 * and type replace whatever the numeric extras said.
	 */
	private void parseIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mStreamCTO = extras.getParcelable(INTENT_EXTRA_STREAM_CTO);
			mSid = extras.getLong(INTENT_EXTRA_STREAM_ID);
			byte streamTypeId = (byte) extras.getInt(INTENT_EXTRA_STREAM_TYPE_ID);
			if (streamTypeId > 0) {
				mStreamTypeId = streamTypeId;
			}
			if (mStreamCTO != null) {
				mSid = mStreamCTO.getSid();
				mStreamTypeId = mStreamCTO.getStreamTypeId();
			}
		}
	}

	private final int VISIBLE_ITEMS_PER_SCREEN = 6;

	private LinearLayout mStreamListLinearLayout;

	private ImageView mUserAvatarImageView;
	private TextView mUserNameTextView;
	private TextView mStreamMetaTextTextView;
	private ImageView mStreamPhotoImageView;
	private TextView mStreamTextTextView;
	private MapView mMapView;

	private Button mReplyButton;
	private Button mForwardButton;
	private Button mViewUserButton;
	private Button mViewPlaceButton;

	private StreamListView mStreamListView;
	private TextView mProgressTextView;
	private Button mLoadMoreButton;

	/**
	 * StreamListView calls this with the first visible row and the visible count; those rows are
	 * queued for avatar fetching.
	 */
	@Override
	public void onLazyLoad(int firstItemID, int numberOfVisibleItem) {
		addToAvatarFetchList(firstItemID, numberOfVisibleItem);
	}

	/**
	 * Queues indices from firstItemID up to, but not including, firstItemID + numberOfVisibleItem,
	 * dropping one when the load-more footer is attached because the footer is counted as visible.
	 * For example first 3, six visible and a footer give 3 to 7. Duplicates are not filtered, and
	 * it is called both on the UI thread and from doInBackground.
	 */
	private void addToAvatarFetchList(int firstItemID, int numberOfVisibleItem) {
		int itemID = firstItemID + numberOfVisibleItem;
		if (mIsListViewFooterAdded)
			itemID--;

		for (int i = firstItemID; i < itemID; i++) {
			mAvatarPhotoTobeFetchList.add(i);
		}
	}

	private StreamArrayAdatper mStreamArrayAdatper;
	/**
	 * Created in prepareData as a synchronized list and handed to
	 * GetStreamListViewAvatarPhotoTask; this class only appends to it.
	 */
	private List<Integer> mAvatarPhotoTobeFetchList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check whether user logged in or not
		if (!LoginAuth.isLogin()) {
			// The launching intent goes to the login screen and this instance finishes before any
			// view or task is set up.
			UserLoginActivity.show(this, this.getIntent());
			this.finish();
			return;
		}

		Intent intent = getIntent();
		// Must run before prepareData, which reads mSid and mStreamCTO to decide what to fetch.
		parseIntent(intent);

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_status_response_stream_list);

		mStreamListView = (StreamListView) findViewById(R.string.user_status_resposne_stream_list_Stream_ListView);
		mStreamListLinearLayout = (LinearLayout) findViewById(R.string.user_status_resposne_stream_list_Stream_List_LinearyLayout);
		mProgressTextView = (TextView) findViewById(R.string.user_status_resposne_stream_list_Progress_TextView);

		mUserAvatarImageView = (ImageView) findViewById(R.string.user_status_resposne_stream_list_User_Avatar_ImageView);
		mUserNameTextView = (TextView) findViewById(R.string.user_status_resposne_stream_list_User_Name_TextView);

		mStreamMetaTextTextView = (TextView) findViewById(R.string.user_status_resposne_stream_list_Status_MetaText_TextView);
		mStreamPhotoImageView = (ImageView) findViewById(R.string.user_status_resposne_stream_list_Status_Photo_ImageView);
		mStreamTextTextView = (TextView) findViewById(R.string.user_status_resposne_stream_list_Status_Text_TextView);

		mReplyButton = (Button) findViewById(R.string.user_status_resposne_stream_list_Status_Reply_Button);
		mForwardButton = (Button) findViewById(R.string.user_status_resposne_stream_list_Status_Forward_Button);
		mViewUserButton = (Button) findViewById(R.string.user_status_resposne_stream_list_View_User_Button);
		mViewPlaceButton = (Button) findViewById(R.string.user_status_resposne_stream_list_View_Place_Button);

		mMapView = (MapView) findViewById(R.string.user_status_resposne_stream_list_Map_View_MapVIew);

		// add button to list view get latest or get older
		mLoadMoreButton = new Button(this);
		mLoadMoreButton.setText(StringUtils.getLocalizedString(R.string.user_status_resposne_stream_list_Load_More_Button_Text));

		// The adapter is created in prepareData before populateView attaches it; tasks started
		// there report back after onCreate returns, by which time all views and listeners are set.
		prepareData();
		populateView();
		prepareAction();

	}

	/**
	 * GetStreamTask starts only when the intent carried an id but no entry; the response fetch
	 * starts with afterTime 0 whenever the id is positive, so both may run at once.
	 */
	private void prepareData() {
		mAvatarPhotoTobeFetchList = Collections.synchronizedList(new ArrayList<Integer>());
		mStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_user_stream, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);

		if (mStreamCTO == null && mSid > 0) {
			doGetStream(mSid);
		}

		if (mShouldRetrieveResponseStream && (mSid > 0)) {
			doGetLatestStreamResponseStream(0L);
		}
	}

	/**
	 * When the entry came with the intent, the header is drawn here; otherwise GetStreamTask draws
	 * it in onPostExecute. Images not cached locally are then fetched by GetStreamAvatarPhotoTask.
	 */
	private void populateView() {
		mStreamListView.setAdapter(mStreamArrayAdatper);

		if (mStreamCTO != null) {
			boolean shouldRetrieveAvatarPhoto = populateStream(mStreamCTO);
			if (shouldRetrieveAvatarPhoto)
				doGetStreamAvatarPhoto(mStreamCTO);
		}
	}

	private void prepareAction() {
		mStreamListView.setOnLazyLoadListener(this);
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Tapping a response reopens this screen for that response and finishes the current
			// one, so the back stack does not grow with each hop.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				StreamCTO item = (StreamCTO) mStreamArrayAdatper.getItem(position);
				if (item != null) {
					UserStatusResponseStreamActivity.show(
							UserStatusResponseStreamActivity.this, item);
					UserStatusResponseStreamActivity.this.finish();
				}
			}

		});

		mLoadMoreButton.setOnClickListener(new View.OnClickListener() {

			// The button is attached only once the adapter holds more than mPageSize rows, so a
			// last row exists; its createdAt becomes the time bound of the older page, and a
			// non-positive time starts no fetch.
			public void onClick(View v) {
				if (mStreamArrayAdatper != null) {
					StreamCTO item = (StreamCTO) mStreamArrayAdatper.getItem(mStreamArrayAdatper.getCount() - 1);
					long beforeTime = item.getCreatedAt();
					if (beforeTime > 0) {
						doGetOlderStreamResponseStream(beforeTime);
					}
				}
			}

		});

		mReplyButton.setOnClickListener(new View.OnClickListener() {
			// Only status-type entries can be replied to. With the entry loaded, the reply form
			// gets the author's uid and name; without it, uid 0 and a null name are passed. A
			// missing id shows a dialog instead.
			public void onClick(View v) {
				if (WAOUtils.isStatus(mStreamTypeId)) {
					if (mSid > 0) {
						if (mStreamCTO != null) {
							UserTO fromUserTO = mStreamCTO.getUserTO();
							if (fromUserTO != null) {
								UserStatusUpdateTabActivity.show(
										UserStatusResponseStreamActivity.this,
										mSid, fromUserTO.getUid(),
										fromUserTO.getUserName(), (String) null, 0);
							}
						} else {
							UserStatusUpdateTabActivity.show(
									UserStatusResponseStreamActivity.this, mSid, 0, null,
									(String) null, 0);
						}
					} else {
						WidgetUtils.showDialog(
								UserStatusResponseStreamActivity.this,
								StringUtils.getLocalizedString(R.string.Dialog_Title_Stream_ID_Not_Exist),
								StringUtils.getLocalizedString(R.string.Dialog_Message_Stream_ID_Not_Exist));
					}
				}
			}
		});

		mForwardButton.setOnClickListener(new View.OnClickListener() {
			// For status types a missing id shows the dialog; a valid id leads to no action here.
			public void onClick(View v) {
				if (WAOUtils.isStatus(mStreamTypeId)) {
					if (mSid <= 0) {
						WidgetUtils.showDialog(UserStatusResponseStreamActivity.this,
								StringUtils.getLocalizedString(R.string.Dialog_Title_Stream_ID_Not_Exist),
								StringUtils.getLocalizedString(R.string.Dialog_Message_Stream_ID_Not_Exist));
					}
				}
			}
		});

		mViewUserButton.setOnClickListener(new View.OnClickListener() {
			// Opens the author's page when the loaded entry has a user; a loaded entry without a
			// user does nothing, and an entry not yet loaded shows the missing-user dialog.
			public void onClick(View v) {
				if (mStreamCTO != null) {
					UserTO userTO = mStreamCTO.getUserTO();
					if (userTO != null) {
						V1_UserShowActivity.show(UserStatusResponseStreamActivity.this,
								userTO.getUid());
					}
				} else {
					WidgetUtils.showDialog(
							UserStatusResponseStreamActivity.this,
							StringUtils.getLocalizedString(R.string.Dialog_Title_User_ID_Not_Exist),
							StringUtils.getLocalizedString(R.string.Dialog_Message_User_ID_Not_Exist));
				}
			}
		});

		mViewPlaceButton.setOnClickListener(new View.OnClickListener() {
			// An empty place id and an entry not yet loaded both show the missing-place dialog; a
			// loaded entry with no place does nothing.
			public void onClick(View v) {
				if (mStreamCTO != null) {
					PlaceTO placeTO = mStreamCTO.getPlaceTO();
					if (placeTO != null) {
						String puid = placeTO.getPuid();
						if (!StringUtils.isNullOrEmpty(puid)) {
							V1_PlaceShowActivity.show(
									UserStatusResponseStreamActivity.this,
									puid);
						} else {
							WidgetUtils.showDialog(
									UserStatusResponseStreamActivity.this,
									StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist),
									StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
						}
					}
				} else {
					WidgetUtils.showDialog(
							UserStatusResponseStreamActivity.this,
							StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist),
							StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
				}
			}
		});

	}

	/**
	 * A null place leaves the map's visibility unchanged. Otherwise the map is shown, animated to
	 * and centred on the place at zoom level 17, and touch handling is replaced by the tap-to-open
	 * listener below.
	 */
	private void populateMap(final PlaceTO placeTO) {
		if (placeTO != null) {

			final double latitude = placeTO.getLatitude();
			final double longitude = placeTO.getLongitude();

			mMapView.setVisibility(View.VISIBLE);

			GeoPoint point = MapUtils.getGeoPoint(latitude, longitude);
			MapController mapController = mMapView.getController();
			mapController.animateTo(point);
			mMapView.displayZoomControls(true);
			mapController.setZoom(17);
			mapController.setCenter(point);
			// A tap opens the full map for the place, once, when the finger lifts. Returning true
			// consumes every event, so the embedded map itself never pans or zooms.
			mMapView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					Log.i(TAG, "MapView touched with mapUri " + MapUtils.getMapUri(latitude, longitude));
					if (event.getAction() == MotionEvent.ACTION_UP)
						MapUtils.showMap(UserStatusResponseStreamActivity.this, latitude, longitude);
					return true;
				}
			});
			Log.i(TAG, "geoPoint " + point);

		}
	}

	/**
	 * Set by populateStream from the entry's type-specific class and read there for the meta line
	 * and the map; types other than 1, 2 and 21 leave it as it was.
	 */
	private PlaceTO mPlaceTO = null;

	// return if need retrieve avatar photo from server
	private boolean populateStream(StreamCTO streamCTO) {
		// Returns true when the author's avatar or, for type 2, the photo is not in local storage;
		// cached images are decoded and shown right away. A null entry also returns true without
		// drawing anything.
		boolean shouldRetrieveAvatarPhoto = false;

		if (streamCTO == null) {
			shouldRetrieveAvatarPhoto = true;
			return shouldRetrieveAvatarPhoto;
		}

		UserTO userTO = streamCTO.getUserTO();
		if (userTO != null) {
			mUserNameTextView.setText(userTO.getUserName());

			String avatarURL = userTO.getAvatarURL("t");
			if (!StringUtils.isNullOrEmpty(avatarURL)) {
				if (ImageTOA.exists(avatarURL)) {
					try {
						// A failed local read is only logged; the view keeps its image and no
						// download is requested.
						Bitmap avatarBitmap = ImageTOA.getLocal(avatarURL);
						mUserAvatarImageView.setImageBitmap(avatarBitmap);
					} catch (TOAException ex) {
						Log.e(TAG,
								"get avatar from local get TOAException for URL: "
										+ avatarURL, ex);
					}
				} else {
					// The default image holds the place until GetStreamAvatarPhotoTask publishes
					// the downloaded bitmap.
					mUserAvatarImageView.setImageResource(R.drawable.default_avatar);
					shouldRetrieveAvatarPhoto = true;
				}
			}
		}

		int streamType = streamCTO.getStreamTypeId();

		// The type id picks the subclass the entry is cast to; the cast assumes id and runtime
		// class agree, otherwise it throws ClassCastException.
		switch (streamType) {
		case 1:
			UserStatusCTO userStatusCTO = (UserStatusCTO) streamCTO;
			mPlaceTO = userStatusCTO.getPlaceTO();
			break;
		case 2:
			PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO) streamCTO;
			mPlaceTO = photoStatusCTO.getPlaceTO();
			String photoURL = photoStatusCTO.getPhotoURL("s");

			if (!StringUtils.isNullOrEmpty(photoURL)) {
				// The photo view is shown only for type 2 entries with a non-empty photo URL.
				mStreamPhotoImageView.setVisibility(View.VISIBLE);
				if (ImageTOA.exists(photoURL)) {
					try {
						Bitmap avatarBitmap = ImageTOA.getLocal(photoURL);
						mStreamPhotoImageView.setImageBitmap(avatarBitmap);
					} catch (TOAException ex) {
						Log.e(TAG,
								"get avatar from local get TOAException for URL: "
										+ photoURL, ex);
					}
				} else {
					mStreamPhotoImageView.setImageResource(R.drawable.default_avatar);
					shouldRetrieveAvatarPhoto = true;
				}
			}
			break;
		case 21:
			CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO) streamCTO;
			mPlaceTO = checkinActivityCTO.getPlaceTO();
			break;
		}

		TextUtils.linkifyText(mStreamTextTextView, streamCTO.getText());
		// The place address enters the meta line only when a place was found.
		if (mPlaceTO != null) {
			mStreamMetaTextTextView.setText(TextUtils.buildStreamMetaText(
					new StringBuilder(), mPlaceTO.getAddress(),
					streamCTO.getCreatedAtDate(), streamCTO.getSourceName()));
		} else {
			mStreamMetaTextTextView.setText(TextUtils.buildStreamMetaText(
					new StringBuilder(), streamCTO.getCreatedAtDate(),
					streamCTO.getSourceName()));
		}

		populateMap(mPlaceTO);

		return shouldRetrieveAvatarPhoto;
	}

	private void updateProgress(String text) {
		mProgressTextView.setText(text);
	}

	/**
	 * Latest results pass mode 1 and older results mode 2; StreamArrayAdatper decides how each
	 * mode merges rows.
	 */
	private void refresh(ArrayList<StreamCTO> items, int refreshMode) {
		mStreamArrayAdatper.refresh(items, refreshMode);
	}

	private void goTop() {
		mStreamListView.setSelection(0);
	}

	/**
	 * Once true, addToAvatarFetchList drops one visible index.
	 */
	private boolean mIsListViewFooterAdded = false;
	/**
	 * Page size sent with every request, and the row count the adapter must exceed before the
	 * load-more footer appears.
	 */
	private int mPageSize = 20;

	private void addFooter() {
		// With 20 rows nothing happens; at 21 the button is attached, and the flag keeps later
		// calls from adding it again.
		if (mStreamArrayAdatper.getCount() > mPageSize) {
			if (!mIsListViewFooterAdded) {
				mStreamListView.addFooterView(mLoadMoreButton);
				mIsListViewFooterAdded = true;
			}
		}
	}

	/**
	 * Called from each fetch task's onPreExecute, which runs on the UI thread.
	 */
	private void onRetrieveBegin() {
		updateProgress("Refreshing...");
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Records only whether the latest-responses task is running; no other task is recorded.
		if (mGetLatestStreamResponseStreamTask != null
				&& mGetLatestStreamResponseStreamTask.getStatus() == AsyncTask.Status.RUNNING)
			bundle.putBoolean(SIS_RUNNING_KEY, true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy.");

		// Running latest, older, list avatar and header image tasks are cancelled here. A
		// cancelled AsyncTask never gets onPostExecute, so their view updates do not run after
		// destruction.
		if (mGetLatestStreamResponseStreamTask != null
				&& mGetLatestStreamResponseStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestStreamResponseStreamTask.cancel(true);
		}

		if (mGetOlderStreamResponseStreamTask != null
				&& mGetOlderStreamResponseStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderStreamResponseStreamTask.cancel(true);
		}

		if (mGetListViewAvatarPhotoTask != null
				&& mGetListViewAvatarPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetListViewAvatarPhotoTask.cancel(true);
		}

		if (mGetStreamAvatarPhotoTask != null
				&& mGetStreamAvatarPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetStreamAvatarPhotoTask.cancel(true);
		}

		super.onDestroy();
	}

	private long mBeforeTime;
	private long mAfterTime;
	/**
	 * Left at 0 in this class and sent with both response requests alongside the time bound.
	 */
	private int mPageNo;
	private ImageTOA mImageTOA;
	private AsyncTask<Long, Void, StreamCTO> mGetStreamTask;
	private AsyncTask<StreamCTO, UserAvatarPhotoTO, Integer> mGetStreamAvatarPhotoTask;
	private static final long REFRESH_THRESHOLD_FOLLOWERS = 12 * 60 * 60 * 1000; // 12
																					// hrs
	private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000; // 5
																		// mins
																		// in
																		// milliseconds

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is drawn on the map.
		return false;
	}

	private void doGetStream(long sid) {
		Log.i(TAG, "Attempting retrieve older stream.");
		// Starts at most one GetStreamTask at a time; a second call while one runs is only logged.
		// onPostExecute clears the field so a later call can start again.
		if (mGetStreamTask != null
				&& mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving older user self stream.");
		} else {
			mGetStreamTask = new GetStreamTask().execute(sid);
		}
	}

	private void doGetStreamAvatarPhoto(StreamCTO streamCTO) {
		Log.i(TAG, "Attempting to retrieve Avatar for Stream .");
		// Same single-task guard as doGetStream, for the header image task.
		if (mGetStreamAvatarPhotoTask != null
				&& mGetStreamAvatarPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving Avatar for Stream ListView.");
		} else {
			mGetStreamAvatarPhotoTask = new GetStreamAvatarPhotoTask().execute(streamCTO);
		}
	}

	private void addAvatarPhotoToStream(UserAvatarPhotoTO avatarPhotoTO) {
		// Runs on the UI thread from onProgressUpdate: getAvatarOrPhoto 1 goes to the author
		// avatar, 2 to the entry photo, and other values or null are ignored.
		if (avatarPhotoTO != null) {
			switch (avatarPhotoTO.getAvatarOrPhoto()) {
			case 1:
				mUserAvatarImageView.setImageBitmap(avatarPhotoTO.getBitmap());
				break;
			case 2:
				mStreamPhotoImageView.setImageBitmap(avatarPhotoTO.getBitmap());
				break;
			}
		}
	}

	/**
	 * Read by prepareData; it starts true and nothing in this class changes it.
	 */
	private boolean mShouldRetrieveResponseStream = true;
	private boolean mShouldRetrieveStream = true;

	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestStreamResponseStreamTask;

	private void doGetLatestStreamResponseStream(long afterTime) {
		Log.i(TAG, "Attempting retrieve latest stream resposne stream ");
		// Single-task guard; prepareData starts it with afterTime 0.
		if (mGetLatestStreamResponseStreamTask != null
				&& mGetLatestStreamResponseStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest stream resposne stream.");
		} else {
			mGetLatestStreamResponseStreamTask = new GetLatestStreamResponseStreamTask().execute(afterTime);
		}
	}

	private GetStreamListViewAvatarPhotoTask mGetListViewAvatarPhotoTask;

	private void doGetListViewAvatarPhoto() {
		Log.i(TAG, "Attempting retrieve Avatar.");
		// At most one list avatar task runs; its listener clears the field when it ends so the
		// next page load can start a fresh one.
		if (mGetListViewAvatarPhotoTask != null
				&& mGetListViewAvatarPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest home stream.");
		} else {
			mGetListViewAvatarPhotoTask = new GetStreamListViewAvatarPhotoTask(
					mAvatarPhotoTobeFetchList, mStreamArrayAdatper,
					mStreamListView);
			mGetListViewAvatarPhotoTask
					.setOnPostExecuteListener(new GetStreamListViewAvatarPhotoTask.OnPostExecuteListener() {

						public void onPostExecute(Integer result) {
							// Result 2 is reported as an exception and any other result as a
							// cancel.
							if (2 == result.intValue()) {
								Log.i(TAG,
										"Exception occur with fetch avatar: "
												+ result);
								updateProgress("Exception occur with fetch avatar: "
										+ result);
							} else {
								Log.i(TAG,
										"user cancel fetching avatar task: "
												+ result);
								updateProgress("user cancel fetching avatar task: "
										+ result);
							}

							mGetListViewAvatarPhotoTask = null;
						}

					});
			// The task polls until it is cancelled, so it runs on the pool, not on the serial
			// executor that every other task of the app waits on.
			mGetListViewAvatarPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Fetches the newest responses in the background, then on the UI thread refreshes the adapter,
	 * scrolls to the top, adds the footer if needed and starts avatar fetching.
	 */
	private class GetLatestStreamResponseStreamTask extends
			AsyncTask<Long, Void, ArrayList<StreamCTO>> {

		public void onPreExecute() {
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... values) {

		}

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {

			long afterTime = params[0];
			// Starts empty, so an error before the request returns still yields an empty, non-null
			// result.
			ArrayList<StreamCTO> streamCTOList = new ArrayList<StreamCTO>();
			try {
				Log.i(TAG,
						"it is status stream"
								+ mStreamTypeId);
				// Non-status types skip the request and return the empty list.
				if (WAOUtils.isStatus(mStreamTypeId)) {
					streamCTOList = UserStatusTOA.getLatestStatusResponseStreamTimeList(
							mSid, mPageNo,
							mPageSize,
							afterTime);
				}

				if (!isCancelled()) {
					// Queues rows 0 to size-1 for avatars unless cancelled; with the footer
					// attached one fewer is queued, so 20 rows give 0 to 18.
					if (streamCTOList != null) // getLatest, fetch all data
					{
						if (!streamCTOList.isEmpty()) {
							addToAvatarFetchList(0, streamCTOList.size());
						}
					}
				}
			} catch (TOAException ex) {
				Log.e(TAG,
						"GetLatestStreamResponseStreamTask get TOAException: "
								+ ex.getMessage(), ex);
				// views may only be touched on the UI thread
				final String message = ex.getMessage();
				runOnUiThread(new Runnable() {
					public void run() {
						updateProgress(message);
					}
				});
			}

			return streamCTOList;
		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> result) {

			// Null comes only from the TOA call returning null and hides the list area; an empty
			// list after an error still takes this branch.
			if (result != null) {
				// Stores the refresh time under a preference key.
				PreferenceFAO.putLong("User_Response_Stream_Last_refresh_Time",
						DateUtils.getCurrentTimeMills());
				mStreamListLinearLayout.setVisibility(LinearLayout.VISIBLE);
				// Reserves 48 pixels per row for existing rows, new rows and one extra: 5 existing
				// and 20 new give 26 × 48 = 1248.
				mStreamListLinearLayout
						.setMinimumHeight((mStreamArrayAdatper.getCount()
								+ result.size() + 1) * 48);
				refresh(result, 1);
				Log.i(TAG, "stream listView height: "
						+ mStreamListView.getHeight() + "  : "
						+ mStreamListView.getMeasuredHeight() + " :"
						+ mStreamListView.getLayoutParams().height + " :"
						+ result.size());
				goTop();

				updateProgress("done with streamList size: " + result.size());

				// Must follow refresh, since it compares the adapter count after the new rows are
				// in.
				addFooter();
				// Started last, once the adapter holds the new rows.
				doGetListViewAvatarPhoto();
			} else {
				mStreamListLinearLayout.setVisibility(LinearLayout.GONE);
			}
			// Cleared so doGetLatestStreamResponseStream can start another.
			mGetLatestStreamResponseStreamTask = null;
		}
	}

	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderStreamResponseStreamTask;

	private void doGetOlderStreamResponseStream(long beforeTime) {
		Log.i(TAG, "Attempting retrieve older stream.");
		if (mGetOlderStreamResponseStreamTask != null
				&& mGetOlderStreamResponseStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving older user self stream.");
		} else {
			mGetOlderStreamResponseStreamTask = new GetOlderStreamResponseStreamTask()
					.execute(beforeTime);
		}
	}

	/**
	 * Fetches the page before the last loaded row's time and appends it through refresh mode 2;
	 * errors are shown in the progress text.
	 */
	private class GetOlderStreamResponseStreamTask extends
			AsyncTask<Long, Void, ArrayList<StreamCTO>> {
		public void onPreExecute() {
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... values) {

		}

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {

			long beforeTime = params[0];
			ArrayList<StreamCTO> streamCTOList = new ArrayList<StreamCTO>();
			try {
				if (WAOUtils.isStatus(mStreamTypeId)) {
					streamCTOList = UserStatusTOA.getOlderStatusResponseStreamTimeList(
							mSid,
							mPageNo, mPageSize,
							beforeTime);

				}
				if (!isCancelled()) {
					if (streamCTOList != null) {
						if (!streamCTOList.isEmpty()) {
							// Indices 0 to size-1 are queued here as well, reduced by one when the
							// footer is attached.
							addToAvatarFetchList(0, streamCTOList.size());
						}
					}
				}
			} catch (TOAException ex) {
				Log.e(TAG,
						"GetOlderStreamTask get TOAException: " + ex.getMessage(),
						ex);
				// views may only be touched on the UI thread
				final String message = ex.getMessage();
				runOnUiThread(new Runnable() {
					public void run() {
						updateProgress(message);
					}
				});
			}

			return streamCTOList;
		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> result) {

			// Unlike the latest task, a null result leaves the list area as it is.
			if (result != null) {
				refresh(result, 2);
				Log.i(TAG, "stream listView height: "
						+ mStreamListView.getHeight() + "  : "
						+ mStreamListView.getMeasuredHeight() + " :"
						+ mStreamListView.getLayoutParams().height + " :"
						+ result.size());
				goTop();

				addFooter();

				updateProgress("done with streamList size: " + result.size());

				doGetListViewAvatarPhoto();
			}

			mGetOlderStreamResponseStreamTask = null;
		}
	}

	/**
	 * Loads the single entry for the header when only an id was given.
	 */
	private class GetStreamTask extends AsyncTask<Long, Void, StreamCTO> {
		public void onPreExecute() {
			onRetrieveBegin();
		}

		public void onProgressUpdate(Void... values) {

		}

		@Override
		public StreamCTO doInBackground(Long... params) {

			long sid = params[0];
			StreamCTO streamCTO = null;

			try {
				// The request reads mSid and mStreamTypeId; prepareData passes mSid as the
				// argument, so the two agree.
				streamCTO = UserStreamTOA.getStream(
						mSid, mStreamTypeId);
				if (!isCancelled()) {
				}
			} catch (TOAException ex) {
				Log.e(TAG,
						"GetOlderStreamTask get TOAException: " + ex.getMessage(),
						ex);
				// views may only be touched on the UI thread
				final String message = ex.getMessage();
				runOnUiThread(new Runnable() {
					public void run() {
						updateProgress(message);
					}
				});
			}

			return streamCTO;
		}

		@Override
		public void onPostExecute(StreamCTO result) {

			// A null result leaves the header unfilled and mStreamCTO null, so the user and place
			// buttons keep showing their missing-id dialogs.
			if (result != null) {
				mStreamCTO = result;

				boolean shouldRetrieveAvatarPhoto = populateStream(mStreamCTO);
				if (shouldRetrieveAvatarPhoto)
					doGetStreamAvatarPhoto(mStreamCTO);

				updateProgress("done with fetch streamCTO: " + result.getSid());
			}

			mGetStreamTask = null;
		}
	}

	/**
	 * Downloads the header avatar and, for type 2, the entry photo when they are not cached
	 * locally, handing each bitmap to the UI thread through publishProgress.
	 */
	private class GetStreamAvatarPhotoTask extends
			AsyncTask<StreamCTO, UserAvatarPhotoTO, Integer> {

		/**
		 * doInBackground returns 1 both on cancel and on normal completion, so onPostExecute
		 * reports the two the same way.
		 */
		private final int ASYNCTASK_CANCELED = 1;
		private final int ASYNCTASK_EXCEPTION_INTERRUPTED = 2;

		public void onPreExecute() {
		}

		/**
		 * Runs on the UI thread for each published bitmap, so it may update views.
		 */
		public void onProgressUpdate(UserAvatarPhotoTO... values) {
			updateProgress("set avatar image: " + values[0].getPosition());
			addAvatarPhotoToStream(values[0]);
		}

		@Override
		public Integer doInBackground(StreamCTO... params) {

			StreamCTO streamCTO = params[0];
			// Callers only start this task with a non-null entry.
			if (streamCTO == null)
				return null;

			try {
				UserTO userTO = streamCTO.getUserTO();
				String avatarURL = null;
				if (userTO != null)
					avatarURL = userTO.getAvatarURL("t");

				Log.i(TAG, "Fetch Avatar for:  " + avatarURL);

				if (!StringUtils.isNullOrEmpty(avatarURL)) {
					// Checked right before the download so a destroyed screen does not start one.
					if (isCancelled())
						return ASYNCTASK_CANCELED;

					// A cached avatar was already drawn by populateStream, so only missing ones
					// are downloaded.
					if (!ImageTOA.exists(avatarURL)) {

						Bitmap bitmap = ImageTOA.get(avatarURL);
						if (bitmap != null) {
							UserAvatarPhotoTO avatarPhotoTO = new UserAvatarPhotoTO(
									bitmap, 0, 1);
							publishProgress(avatarPhotoTO);
						}
					}
				}
			} catch (TOAException ex) {
				Log.e(TAG,
						"GetStreamAvatarPhotoTask get TOAException: "
								+ ex.getMessage(), ex);
			} catch (RuntimeException ex) {
				Log.e(TAG,
						"GetStreamAvatarPhotoTask get RuntimeException: "
								+ ex.getMessage(), ex);
			} catch (Exception ex) {
				Log.e(TAG,
						"GetStreamAvatarPhotoTask get Exception: " + ex.getMessage(),
						ex);
			}

			// The photo step has its own try block, so a failed avatar download still lets the
			// photo be tried.
			int streamTypeId = streamCTO.getStreamTypeId();
			if (2 == streamTypeId) {
				try {
					String photoURL = ((PhotoStatusCTO) streamCTO)
							.getPhotoURL("s");

					if (!StringUtils.isNullOrEmpty(photoURL)) {
						if (isCancelled()) {
							return ASYNCTASK_CANCELED;
						}

						if (!ImageTOA.exists(photoURL)) {
							Bitmap photoBitmap = ImageTOA.get(photoURL);
							Log.i(TAG, "Fetch Avatar for:  " + photoURL);
							if (photoBitmap != null) {
								UserAvatarPhotoTO avatarPhotoTO = new UserAvatarPhotoTO(
										photoBitmap, 1, 2);
								publishProgress(avatarPhotoTO);
							}
						}
					}
				} catch (TOAException ex) {
					Log.e(TAG,
							"GetStreamAvatarPhotoTask get TOAException: "
									+ ex.getMessage(), ex);
				} catch (RuntimeException ex) {
					Log.e(TAG,
							"GetStreamAvatarPhotoTask get RuntimeException: "
									+ ex.getMessage(), ex);
				} catch (Exception ex) {
					Log.e(TAG,
							"GetStreamAvatarPhotoTask get Exception: "
									+ ex.getMessage(), ex);
				}
			}

			// Reached when the work finishes and also when nothing needed downloading.
			return 1;
		}

		public void onPostExecute(Integer result) {

			if (ASYNCTASK_EXCEPTION_INTERRUPTED == result) {
				updateProgress("Exception with fetching image: "
						+ result);
			} else {
				updateProgress("user cancel or done fetching avatar task: " + result);
			}

			Log.i(TAG, "GetStreamAvatarPhotoTask finished ");
			// Cleared so doGetStreamAvatarPhoto can start another.
			mGetStreamAvatarPhotoTask = null;
		}
	}
}

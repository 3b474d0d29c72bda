/*
 * Shows one photo status: its author, text, photo, place map and opinion counts, the status it
 * answers or the conversation it belongs to (or else the user it is addressed to), and a paged
 * list of reply comments. onCreate checks login, reads the status from the intent, builds views,
 * adapters and listeners in that order, then starts doGetStream for the status and its parents and
 * restartLoad for the newest comments. Each AsyncTask stores a failure in the shared mException
 * and clears its own retrieved flag, and handleException then shows a toast, logs out, or offers a
 * dialog whose tryAgain re-runs only the flagged requests. Comment paging keeps two cursors, the
 * creation times of the newest and the oldest comment shown.
 */
package com.draveno.activity.status;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.draveno.activity.album.PhotoViewerActivity;
import com.draveno.activity.map.MapSearchPlaceActivity;
import com.draveno.activity.place.PlaceCheckinActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.datasource.IntentArrayAdapter;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.datasource.UserArrayAdapter;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.security.LoginAuth;
import com.draveno.to.IntentTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserStatusTOA;
import com.draveno.toa.UserStreamTOA;
import com.draveno.toa.UserTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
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

/**
 * Registers itself as the OpinionsView listener, so a tapped opinion arrives in OnReceiveOpinion
 * and is posted from there.
 */
public class PhotoStatusShowActivity extends BaseMapActivity implements 
	OpinionsView.OnReceiveOpinionListener{
	private static final String TAG = "com.foobar.activity.PhotoStatusShowActivity";
	
	private static final String INTENT_ACTION = "com.foobar.action.status.PhotoStatusShow";
	/**
	 * Bundle key set to true in onSaveInstanceState when any of the six fetch tasks is still
	 * running.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	
	/**
	 * Extra keys for the launching intent; show() fills only the stream id and the parcelable
	 * status.
	 */
	private static final String INTENT_EXTRA_STREAM_ID = "sid";
	private static final String INTENT_EXTRA_STREAM_TO_ID = "toSid";
    private static final String INTENT_EXTRA_STREAM_TO_ROOT_ID = "toRootSid";
    private static final String INTENT_EXTRA_STREAM_TO_UID = "toUid";
    private static final String INTENT_EXTRA_PHOTO_STATUS_CTO = "PhotoStatusCTO";	
	
	/**
	 * Id of the displayed status. Zero means unknown, and every fetch and post is guarded by mSid
	 * > 0, so nothing loads until the intent or the status object supplies it.
	 */
	private long mSid = 0;
	/**
	 * Id of the status this one replies to; when positive, the "in response to" section is made
	 * visible and filled by GetRespondToStreamTask.
	 */
	private long mToSid;
	/**
	 * Root of the conversation; doGetStream shows it only when it differs from mToSid, so a direct
	 * reply to the root lists that status once.
	 */
	private long mToRootSid;
	/**
	 * User this status is addressed to; doGetStream uses it only when neither parent id is set.
	 */
	private int mToUid = 0;
	
	/**
	 * Keeps addFooter from adding the divider and footer views twice to mLoadMoreLinearLayout;
	 * removeFooter resets it.
	 */
	private boolean mIsListViewFooterAdded = false;
	
	private PlaceTO mPlaceTO = null;
	private MapView mMapView;
	private PinItemizedOverlay mPinItemizedoverlay;
	
	private ImageButton mCommentImageButton;
	private TextView mTitleTextView;
	private Button mBackButton;
	
	private ImageView mUserAvatarImageView;
	private TextView mUserNameTextView;
	private TextView mMetaTextTextView;
	private TextView mStatusTextView;
	private OpinionsView mOpinionView;
	private LinearLayout mResponseToStreamLinearLayout;
	private StreamListView mRespondToStreamListView;
	private LinearLayout mResponseToRootStreamLinearLayout;
	private StreamListView mRespondToRootStreamListView;
	private LinearLayout mResponseToUserLinearLayout;
	private StreamListView mRespondToUserListView;
	private LinearLayout mMapAreaContainer;
	private FullHeightListView mCommentStreamListView;
	private LinearLayout mLoadMoreLinearLayout;
	private TextView mLoadMoreDividerTextView;
	private TextView mMapActionTextView;
	private ImageView mPhotoImageView;
	private FullHeightListView mActionListView;

	private IntentArrayAdapter mActionIntentArrayAdapter;
	private StreamArrayAdatper mRespondToStreamArrayAdatper;
	private StreamArrayAdatper mRespondToRootStreamArrayAdatper;
	private UserArrayAdapter mRespondToUserArrayAdapter;
	private StreamArrayAdatper mCommentStreamArrayAdatper;
	
	/**
	 * Opinion chosen in OpinionsView. PostOpinionTask sends it from the background thread, and its
	 * onPostExecute uses it to pick which local counter to bump.
	 */
	private short mSelectedOpinionIntentTypeId;
	
	private View mLoadMoreTextView;
	private boolean mShouldRetrieveStream = true;
	/**
	 * Paging cursors: mAfterTime holds the creation time of the newest loaded comment for the
	 * latest query, and mBeforeTime that of the oldest for the older query; restartLoad sets both
	 * to 0.
	 */
	private long mBeforeTime = 0;
	private long mAfterTime = 0;
	private int mPageNo;
	/**
	 * Also sets the threshold for offering more comments: with 20, a page counts as full at 14
	 * rows or more, since 20 × 0.66 = 13.2.
	 */
	private int mPageSize = 20;
	/**
	 * Set by a failing task just before handleException, so the code-400 branch can pick the
	 * matching toast.
	 */
	private int mDataRequestTypeId;
	private boolean mIsLoading = false;
	private boolean mIsLastStream = false;
	private int mRequestTypeId = 1;
	
	/**
	 * Status on screen. It comes from the intent, is replaced by GetStreamTask's result, and has
	 * its opinion counters raised locally after a successful post.
	 */
	private PhotoStatusCTO mPhotoStatusCTO;
	
	/**
	 * Written by any task's doInBackground on failure and read by that task's onPostExecute on the
	 * UI thread; handleException sets it back to null after dispatching it.
	 */
	private TOAException mException = null;
	private boolean mIsInfoRetrieved;
	/**
	 * Each flag stays true unless its request failed. tryAgain re-issues only the requests whose
	 * flag is false, setting the flag back to true first so the new attempt can clear it again.
	 */
	private boolean mIsStatusRetrieved = true;
	private boolean mIsToStatusRetrieved = true;
	private boolean mIsToRootStatusRetrieved = true;
	private boolean mIsToUserRetrieved = true;
	private boolean mIsLatestCommentsRetrieved = true;
	private boolean mIsOlderCommentsRetrieved = true;
	private boolean mIsPostOpinionSuccess = true;
	private boolean mIsFavoriteStatusSuccess = true;
	/**
	 * Reset to 0 by any successful task and incremented by handleException on exception code 4.
	 */
	private int mRetryNo = 0;
	/**
	 * Kept by onPause and onResume; handleException shows the retry dialog only while this is
	 * false.
	 */
	private boolean mIsPaused = false;
	/**
	 * Progress overlay added by showProgress; null whenever none is on screen.
	 */
	private ProgressIndicatorView mProgressIndicatorView;	
	
	/**
	 * Task handles. Each doXxx method checks its handle's status so a second copy is not started
	 * while one runs, and onDestroy cancels the fetch tasks that are still running.
	 */
	private AsyncTask<Long, Void, HashMap<String,Object>> mPostOpinionTask;
	private AsyncTask<Long, Void, HashMap<String,Object>> mFavoriteStatusTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestCommentStreamTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderCommentStreamTask;
	private AsyncTask<Long, Void, StreamCTO> mGetRespondToStreamTask;
	private AsyncTask<Long, Void, StreamCTO> mGetRespondToRootStreamTask;
	private AsyncTask<Integer, Void, UserCTO> mGetToUserTask;
	private AsyncTask<Long, Void, StreamCTO> mGetStreamTask;
    /**
     * Parent layout that receives the progress indicator and the reward popups.
     */
    private RelativeLayout mRootLayout;
	
	/**
	 * Launches this screen. parseIntent later replaces the given sid with the status object's own
	 * id whenever that object is present.
	 */
	public static void show(Context context, long sid, PhotoStatusCTO photoStatusCTO) {
		Intent intent = new Intent(context, PhotoStatusShowActivity.class);
		intent.putExtra(INTENT_EXTRA_STREAM_ID, sid);	
		intent.putExtra(INTENT_EXTRA_PHOTO_STATUS_CTO, photoStatusCTO);
		
		context.startActivity(intent); 
	}
	
	/**
	 * Copies the ids and the place out of the parcelable status. It calls finish() when the extras
	 * or the status are missing, but finish() only schedules closing, so onCreate's remaining
	 * setup still runs after this returns.
	 */
	private void parseIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			mPhotoStatusCTO = bundle.getParcelable(INTENT_EXTRA_PHOTO_STATUS_CTO);
			// Read after the parcelable so that, when the status is present, the next branch
			// overwrites it with the status's own sid.
			mSid = bundle.getLong(INTENT_EXTRA_STREAM_ID);			
			
			if(mPhotoStatusCTO != null) {
				mSid = mPhotoStatusCTO.getSid();
				mToSid = mPhotoStatusCTO.getToStatusId();
				mToRootSid = mPhotoStatusCTO.getToRootSid();
				mToUid = mPhotoStatusCTO.getToUid();
				mPlaceTO = mPhotoStatusCTO.getPlaceTO();
			} else {
				DebugUtils.logInfo(TAG, "mPhotoStatusCTO is null");
				finish();
			}			
		} else {
			finish();
		}
	}

	@Override
	public void OnReceiveOpinion(OpinionsView opinionsView, short selectedOpinionTypeId) {
		mSelectedOpinionIntentTypeId = selectedOpinionTypeId;
		
		doPostOpinion();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();	
			return;
		}
		Intent intent = getIntent();
		parseIntent(intent);
		
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.status_photo_status_show_activity);

		// populateView binds adapters to views, so it needs both prepareView and prepareData done
		// first. prepareAction comes after them because it attaches listeners to those views and
		// to mLoadMoreTextView.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
		
		doGetStream();
		
		restartLoad();
	}
	
	/**
	 * Looks up every view from the layout. It also creates the map pin overlay, which populateMap
	 * later adds to the map, and builds the divider and the load-more footer in code.
	 */
	private void prepareView() {
        mRootLayout =  (RelativeLayout) findViewById(R.id.Photo_Status_Show_Root_RelativeLayout);
		
		mBackButton = (Button) findViewById(R.id.Photo_Status_Show_Left_Button);
		mTitleTextView = (TextView) findViewById(R.id.Photo_Status_Show_Title_TextView);
		mCommentImageButton = (ImageButton) findViewById(R.id.Photo_Status_Show_Post_Comment_Button);
		
		mUserAvatarImageView = (ImageView) findViewById(R.id.Photo_Status_Show_User_Avatar_ImageView);
		mUserNameTextView = (TextView) findViewById(R.id.Photo_Status_Show_User_Name_TextView);
		mMetaTextTextView = (TextView) findViewById(R.id.Photo_Status_Show_Meta_Text_TextView);
		mStatusTextView = (TextView) findViewById(R.id.Photo_Status_Show_Status_TextView);
		mPhotoImageView = (ImageView) findViewById(R.id.Photo_Status_Show_Photo_ImageView);
		mOpinionView = (OpinionsView) findViewById(R.id.Photo_Status_Show_Rating_OpinionsView);
		
		mResponseToStreamLinearLayout = (LinearLayout) findViewById(R.id.Photo_Status_Show_In_Response_To_Stream_LinearLayout);
		mRespondToStreamListView = (StreamListView) findViewById(R.id.Photo_Status_Show_In_Response_To_Stream_ListView);
		mResponseToRootStreamLinearLayout = (LinearLayout) findViewById(R.id.Photo_Status_Show_In_Conversation_Of_Stream_LinearLayout);
		mRespondToRootStreamListView = (StreamListView) findViewById(R.id.Photo_Status_Show_In_Conversation_Of_Stream_ListView);
		mResponseToUserLinearLayout = (LinearLayout) findViewById(R.id.Photo_Status_Show_Status_To_User_LinearLayout);
		mRespondToUserListView = (StreamListView) findViewById(R.id.Photo_Status_Show_Status_To_User_ListView);
		mCommentStreamListView = (FullHeightListView) findViewById(R.id.Photo_Status_Show_Comments_Stream_ListView);
		
		mLoadMoreLinearLayout = (LinearLayout) findViewById(R.id.Photo_Status_Show_Comments_Stream_Load_More_LinearLayout);
		mMapAreaContainer = (LinearLayout) findViewById(R.id.Photo_Status_Map_LinearLayout);
		mMapView = (MapView) findViewById(R.id.Photo_Status_Show_Map_MapView);
		mMapActionTextView = (TextView) findViewById(R.id.Photo_Status_Show_Map_Action_TextView);
		Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
		 mPinItemizedoverlay  = new PinItemizedOverlay(drawable, this);
		 
		 mActionListView = (FullHeightListView) findViewById(R.id.Photo_Status_Show_Interaction_ListView);
		
		 mLoadMoreDividerTextView = WidgetUtils.getDivider(this);
			
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
		// Until a page of comments arrives, the footer shows the no-comment text.
		WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Status_Comment_No_Comment_Text));
	}
	
	private void prepareData() {
		// The three stream adapters share the same three row layouts.
		mRespondToStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mRespondToRootStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mRespondToUserArrayAdapter = new UserArrayAdapter(this, R.layout.adapter_user);
		mCommentStreamArrayAdatper= new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mActionIntentArrayAdapter = new IntentArrayAdapter(this,  R.layout.adapter_group_table_intent);
	}
	
	/**
	 * Adds the footer, binds all five adapters, fills the action table and then draws the status
	 * from the intent data.
	 */
	private void populateView() {
		addFooter();
		mCommentStreamListView.setAdapter(mCommentStreamArrayAdatper);
		
		mRespondToStreamListView.setAdapter(mRespondToStreamArrayAdatper);
		mRespondToRootStreamListView.setAdapter(mRespondToRootStreamArrayAdatper);
		mRespondToUserListView.setAdapter(mRespondToUserArrayAdapter);
		
		mActionListView.setAdapter(mActionIntentArrayAdapter);
		
		ArrayList<IntentTO> intentList = new ArrayList<IntentTO>();				
		
		// All five actions share intent type 1. Their order in the list is what the action
		// listener's switch uses, so positions 0 to 4 must keep matching reply, favorite, view
		// user, view place and check in.
		short intentType = 1;
		intentList.add(new IntentTO(intentType, StringUtils.getLocalizedString(R.string.Intent_Reply_to_Status_Action), null, 0, null));
		intentList.add(new IntentTO(intentType, StringUtils.getLocalizedString(R.string.Intent_Favorite_Status_Action), null, 0, null));
		intentList.add(new IntentTO(intentType, StringUtils.getLocalizedString(R.string.Intent_View_User_Action), null, 0, null));
		intentList.add(new IntentTO(intentType, StringUtils.getLocalizedString(R.string.Intent_View_Place_Action), null, 0, null));
		intentList.add(new IntentTO(intentType, StringUtils.getLocalizedString(R.string.Intent_Checkin_Here_Action), null, 0, null));
		
		mActionIntentArrayAdapter.refresh(intentList, 2);
		mActionListView.refresh(2);
		
		
		// The map is drawn now only if the intent carried a place; GetStreamTask redraws it once
		// it fetches the status.
		if(mPlaceTO != null) {
			populateMap();			
		}
		
		updateViewContent();
	}
	
	/**
	 * Wires every tap on the screen to its action. The list rows and the map link mark themselves
	 * as selected, and onResume clears those marks.
	 */
	private void prepareAction() {
		mOpinionView.setOnReceiveOpinionListener(this);
		
		mUserAvatarImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				viewUser();
			}
		});
		
        mPhotoImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mPhotoStatusCTO != null) {   
                    PhotoViewerActivity.show(v.getContext(), mPhotoStatusCTO.getPhotoURL(), mPhotoStatusCTO);
                }
            }
        });
        

		
		mCommentImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				postComment();
			}
		});		
		
		mBackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		
		mRespondToStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// An empty adapter may still deliver a click, so returning here avoids reading a
				// row that does not exist.
				if(mRespondToStreamArrayAdatper == null || mRespondToStreamArrayAdatper.isEmpty()) {
					return;
				}

				StreamCTO streamCTO;
				streamCTO = (StreamCTO)mRespondToStreamArrayAdatper.getItem(position);
				
				if(streamCTO != null) {
					showStream(streamCTO);
				}
			}
		});	
		
		mRespondToRootStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					if(mRespondToRootStreamArrayAdatper == null || mRespondToRootStreamArrayAdatper.isEmpty()) {
						return;
					}

					StreamCTO streamCTO;
					streamCTO = (StreamCTO)mRespondToRootStreamArrayAdatper.getItem(position);
				
					if(streamCTO != null) {
						showStream(streamCTO);
					}
			}
		});	
		
		mRespondToUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// UserArrayAdapter is checked with getCount rather than isEmpty, but with the
					// same effect of ignoring taps when no user is loaded.
					if(mRespondToUserArrayAdapter == null || mRespondToUserArrayAdapter.getCount() <= 0) {
						return;
					}

					UserCTO userCTO;
					userCTO = (UserCTO)mRespondToUserArrayAdapter.getItem(position);
				if(userCTO != null) {
					UserShowActivity.show(view.getContext(), userCTO.getUid(), userCTO);
				}
			}
		});
		
		
		mCommentStreamListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener(){
			@Override
			public void onItemClick(View parent, View view, int position, long id) {
				if(mCommentStreamArrayAdatper == null || mCommentStreamArrayAdatper.isEmpty()) {
					return;
				}
				StreamCTO streamCTO;
				streamCTO = (StreamCTO)mCommentStreamArrayAdatper.getItem(position);
				
				if(streamCTO != null) {
					// Marks the tapped comment before leaving the screen; onResume's
					// clearSelectState removes the mark on return.
					view.setBackgroundResource(R.drawable.list_selector_selected);
					
					showStream(streamCTO);
				}
			}
		});
		
		mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);	
		
		mActionListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener(){
			@Override
			public void onItemClick(View parent, View view, int position, long id) {
				// Clears the previous highlight so only the tapped action row shows as selected.
				mActionListView.clearSelectState();
				
				view.setBackgroundResource(R.drawable.shape_rectangle_green);
				
				switch(position) {
					case 0: {
						postComment();
						break;
					}
					case 1: {
						favoriteStatus();
						break;
					}
					case 2: {
						viewUser();
						break;
					}
					case 3: {
						viewPlace();
						break;
					}
					case 4: {
						checkinHere();
						break;
					}
				}
			}});
		
		mMapActionTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mPlaceTO != null) {
					// Highlights the map area before opening the place search; onResume restores
					// the white background.
					mMapAreaContainer.setBackgroundResource(R.drawable.shape_rectangle_green);

					ArrayList<PlaceTO> placeList = new ArrayList<PlaceTO>();
					placeList.add(mPlaceTO);
					// Titles the search with the place name, or with the short address when the
					// name is null or empty.
					if(!StringUtils.isNullOrEmpty(mPlaceTO.getPlaceName())) {
						MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getPlaceName());
					} else {
						MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getShortFormatedAddress());
					}
				}
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(mGetLatestCommentStreamTask != null && mGetLatestCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if(mGetOlderCommentStreamTask != null && mGetOlderCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}

		if(mGetRespondToStreamTask != null && mGetRespondToStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if(mGetStreamTask != null && mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if(mGetRespondToRootStreamTask != null && mGetRespondToRootStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		
		if(mGetToUserTask != null && mGetToUserTask.getStatus() == AsyncTask.Status.RUNNING) {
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
		
		if(mCommentStreamListView != null) {
			mCommentStreamListView.clearSelectState();
		}
		
		if(mActionListView != null) {
			mActionListView.clearSelectState();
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
		if(mGetLatestCommentStreamTask != null && mGetLatestCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestCommentStreamTask.cancel(true);
		}
		
		if(mGetOlderCommentStreamTask != null && mGetOlderCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderCommentStreamTask.cancel(true);
		}
		
		if(mGetRespondToStreamTask != null && mGetRespondToStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetRespondToStreamTask.cancel(true);
		}
		
		if(mGetStreamTask != null && mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetStreamTask.cancel(true);
		}
		
		if(mGetRespondToRootStreamTask != null && mGetRespondToRootStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetRespondToRootStreamTask.cancel(true);
		}
		
		if(mGetToUserTask != null && mGetToUserTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetToUserTask.cancel(true);
		}
		
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void showStream(StreamCTO streamCTO) {
		ActivityUtils.showStream(this, streamCTO);
	}
	
	private void cancel() {
		finish();
	}
	
	/**
	 * Builds a reply draft for the editor. The reply target is mSid, falling back to the status's
	 * own sid. The root is the status's root, then mToRootSid, then the status itself. For
	 * example, status 42 with both root values 0 gets root 42. The reply is addressed to the
	 * status's author.
	 */
	private void postComment() {
		UserStatusCTO userStatusCTO = new UserStatusCTO();			

		if(mSid > 0) {
			userStatusCTO.setToStatusId(mSid);
		} else if(mPhotoStatusCTO.getSid() > 0) {
			userStatusCTO.setToStatusId(mPhotoStatusCTO.getSid());
		}

		
		if(mPhotoStatusCTO.getToRootSid() >0) {
			userStatusCTO.setToRootSid(mPhotoStatusCTO.getToRootSid());
		} else if(mToRootSid >0) {
			userStatusCTO.setToRootSid(mToRootSid);
		} else {
			// no conversation root yet: this status becomes the root
			userStatusCTO.setToRootSid(mPhotoStatusCTO.getSid());
		}
		
		
		userStatusCTO.setToUid(mPhotoStatusCTO.getUserTO().getUid());
		userStatusCTO.setToUserName(mPhotoStatusCTO.getUserTO().getUserName());

		if(mPhotoStatusCTO.getStreamTypeId() == 2) {
			// a reply to a photo is posted as a plain user status
			userStatusCTO.setStreamTypeId((byte) 6);
		} else {
			userStatusCTO.setStreamTypeId(mPhotoStatusCTO.getStreamTypeId());
		}
	
		short intentTypeId = 22;
		userStatusCTO.setIntentTypeId(intentTypeId);
		
		UserStatusUpdateActivity.show(this, userStatusCTO, null);
	}
	
	private void favoriteStatus() {
		doFavoriteStatus();
	}
	
	/**
	 * Builds a UserCTO from the status's author, place and the status itself, and passes uid 0, so
	 * the user screen works from that object.
	 */
	private void viewUser() {
		if(mPhotoStatusCTO != null) {
			UserCTO userCTO = new UserCTO();
			userCTO.setUserTO(mPhotoStatusCTO.getUserTO());
			userCTO.setPlaceTO(mPhotoStatusCTO.getPlaceTO());
			userCTO.setUserStatusCTO(mPhotoStatusCTO);
			
			UserShowActivity.show(this, 0, userCTO);
		}
	}
	
	/**
	 * Place actions do nothing when the status has no place.
	 */
	private void viewPlace() {
		if(mPlaceTO != null) {
			PlaceShowActivity.show(this, mPlaceTO.getPuid(), mPlaceTO);
		}
	}	
	
	private void checkinHere() {
		if(mPlaceTO != null) {
			PlaceCheckinActivity.show(this, mPlaceTO);
		}
	}	
	
	
	/**
	 * Redraws the text content and the opinion counts; both read mPhotoStatusCTO, so it is called
	 * again after GetStreamTask replaces it.
	 */
	private void updateViewContent() {
		updateStatus();
		updateOpinionStatistics();
	}
	
	/**
	 * Fills mSid from the status if it is still unset, then draws author, place line, linked text
	 * and photo. Images use the locally cached "n" avatar or "m" photo directly. When that is not
	 * cached, the cached "s" version or a default image goes in as a placeholder while
	 * ImageLoaderBD fetches the full URL into the same view.
	 */
	private void updateStatus() {
		if(mSid <= 0) {
			if(mPhotoStatusCTO != null) {
				mSid = mPhotoStatusCTO.getSid();
			}
		}
		
		if(mPhotoStatusCTO != null) {
			UserTO userTO = mPhotoStatusCTO.getUserTO();
			PlaceTO placeTO = mPhotoStatusCTO.getPlaceTO();
		
			
			if(userTO != null) {
				String avatarURL = userTO.getAvatarURL("n");
				if(!StringUtils.isNullOrEmpty(avatarURL)) {
					if(ImageTOA.exists(avatarURL)) {
						// A TOAException while reading the cached image leaves the view unchanged.
						try {
							mUserAvatarImageView.setImageBitmap(ImageTOA.getLocal(avatarURL));
						} catch (TOAException ex) {
						}
					} else {
						String smallAvatar = userTO.getAvatarURL("s");
						if(ImageTOA.exists(smallAvatar)) {
							try {
								mUserAvatarImageView.setImageBitmap(ImageTOA.getLocal(smallAvatar));
							} catch (TOAException ex) {
							}
						} else {
							// Default avatar used when even the small size is not cached locally.
							mUserAvatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
						}
						ImageLoaderBD.getInstance().setImageWithURL(avatarURL, mUserAvatarImageView);
					}
				}else {
					// No avatar URL at all gets the default image and no remote load.
					mUserAvatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
				}
				
				mUserNameTextView.setText(userTO.getUserName());
			}
			
			// Renders as "@ place and address - relative date". Without a place the meta line is
			// left unchanged.
			if(placeTO != null) {
				mMetaTextTextView.setText(String.format("@ %s - %s",
						placeTO.getPlaceNameAndAddress(),
						DateUtils.getRelativeDate(mPhotoStatusCTO.getCreatedAt())));	
			}
			
			TextUtils.linkifyText(mStatusTextView, mPhotoStatusCTO.getText());	
			
			String photoUrl = mPhotoStatusCTO.getPhotoURL("m");
			// A null or empty photo URL leaves the image view untouched.
			if(!StringUtils.isNullOrEmpty(photoUrl)) {
				if(ImageTOA.exists(photoUrl)) {
					try {
						mPhotoImageView.setImageBitmap(ImageTOA.getLocal(photoUrl));
					} catch (TOAException ex) {
					}
				} else {
					String smallPhotoURL = mPhotoStatusCTO.getPhotoURL("s");
					
					if(ImageTOA.exists(smallPhotoURL)) {
						try {
							mPhotoImageView.setImageBitmap(ImageTOA.getLocal(smallPhotoURL));
						} catch (TOAException ex) {
						}
					} else {
						mPhotoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
					}
					ImageLoaderBD.getInstance().setImageWithURL(photoUrl, mPhotoImageView);
				}		
			}	
		}
	}
	
	private void adjustLayout() {
	}
	
	/**
	 * Pins the place on the map and centres it at zoom 15. The centre is taken from the overlay,
	 * which holds the pin just added.
	 */
	private void populateMap() {
		if(mPlaceTO != null) {
			double latitude = mPlaceTO.getLatitude();
			double longitude = mPlaceTO.getLongitude();
			
			GeoPoint pin = MapUtils.getGeoPoint(latitude, longitude);
			
			OverlayItem overlayitem = new OverlayItem(pin, 
					mPlaceTO.getPlaceName(), mPlaceTO.getAddress());
				
			List<Overlay> mapOverlays = mMapView.getOverlays();
		
			mPinItemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(mPinItemizedoverlay);
			GeoPoint center = mPinItemizedoverlay.getCenter();
			mMapView.getController().animateTo(center);
			mMapView.getController().setCenter(center);
			mMapView.getController().setZoom(15);
			
		}
	}
	
	/**
	 * Pulls the reward from a post's result map and shows it only when WidgetUtils returns one.
	 */
	public void onRewardReceived(HashMap<String,Object> resultValueMap) {
		RewardTO totalRewardTO = WidgetUtils.getReward(resultValueMap);
		if(totalRewardTO != null) {
			WidgetUtils.showReward(this, mRootLayout, totalRewardTO.getRewardCredit(),totalRewardTO.getRewardActivity());
		}
	}
	
	/**
	 * Adds a 220 by 50 score popup to the root layout, using the layout's current height, but only
	 * when credit or activity is non-zero.
	 */
	public void showReward(int credit, int activity) {
        RewardScoreView rewardScoreView = new RewardScoreView(this);

        if(credit != 0 || activity != 0) {
             rewardScoreView.updateScore(credit,activity);

             int height = mRootLayout.getHeight();
             rewardScoreView.showUp(height, 240.0f);

             RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(220,50);
             mRootLayout.addView(rewardScoreView, layoutParams);
        }
	}	
	
	private void updateProgress(String loadingText) {
	}	
	
	/**
	 * Creates and fades in a single centred indicator; a second call while one is shown does
	 * nothing.
	 */
	private void showProgress() {
		if(mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			
			RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}
	
	/**
	 * Fades out and removes the indicator, then nulls the field so the next showProgress builds a
	 * new one.
	 */
	private void hideProgress() {
		if(mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
		
	}	
	
	
	
	/**
	 * Passes the counts in the order dislike, pass-by, like, cool, awesome. It shows all zeros
	 * when no status is loaded.
	 */
	public void updateOpinionStatistics() {
		if(mPhotoStatusCTO != null) {
			DebugUtils.logInfo(TAG, "updateOpinionStatistics with likeNo " + mPhotoStatusCTO.getLikeNo());
			
			mOpinionView.updateOpinionStatistics(mPhotoStatusCTO.getDislikeNo(), mPhotoStatusCTO.getPassbyNo(), mPhotoStatusCTO.getLikeNo(), mPhotoStatusCTO.getCoolNo(), mPhotoStatusCTO.getAwesomeNo());
		}
		else {
			mOpinionView.updateOpinionStatistics(0, 0, 0, 0, 0);
		}
	}

	
	private void goTop() {
	}
	
	/**
	 * Adds the divider and the footer once, with the divider hidden; showDivider reveals it only
	 * when a full page of comments arrives.
	 */
	private void addFooter() {
		if(!mIsListViewFooterAdded) {		
			mLoadMoreLinearLayout.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParamsDivier = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams) layoutParamsDivier).setMargins(0, 2, 0, 2);
			mLoadMoreLinearLayout.addView(mLoadMoreDividerTextView, layoutParamsDivier);
			mLoadMoreDividerTextView.setVisibility(View.GONE);
			mLoadMoreLinearLayout.addView(mLoadMoreTextView);
			mIsListViewFooterAdded = true;
		}
	}
	
	/**
	 * Removes both views and resets the flag, so a later addFooter could rebuild the footer.
	 */
	private void removeFooter() {
		mLoadMoreLinearLayout.removeAllViews();
		mLoadMoreLinearLayout.setVisibility(View.GONE);
		mIsListViewFooterAdded = false;
	}
	
	private void showDivider() {
		if(mLoadMoreDividerTextView != null) {
			mLoadMoreDividerTextView.setVisibility(View.VISIBLE);			
		}
	}

	private void hideLoadMoreDivider() {
		if(mLoadMoreDividerTextView != null) {
			mLoadMoreDividerTextView.setVisibility(View.GONE);			
		}		
	}
	
	private void showFooter() {
		mLoadMoreLinearLayout.setVisibility(View.VISIBLE);
		
		if(mLoadMoreTextView != null) {
			mLoadMoreTextView.setVisibility(View.VISIBLE);	
		}
	}
	
	private void hideFooter() {
		if(mLoadMoreTextView != null) {
			mLoadMoreTextView.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * Changes the footer text and makes its container visible again in case removeFooter hid it.
	 */
	private void updateFooter(String footerText) {
		mLoadMoreLinearLayout.setVisibility(View.VISIBLE);
		
		if(mLoadMoreTextView != null) {
			WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, footerText);
		}
	}
	
	/**
	 * A null adapter counts as empty, so isEmpty and count are safe to call before prepareData.
	 */
	private boolean isEmpty() {
		if(mCommentStreamArrayAdatper == null) {
			return true;
		} else {
			return mCommentStreamArrayAdatper.isEmpty();
		}
	}
	
	private int count() {
		if(mCommentStreamArrayAdatper == null) {
			return 0;
		} else {
			return mCommentStreamArrayAdatper.getCount();
		}
	
	}
	

	/**
	 * Acts on the stored exception by its code. Code 4 shows a retry dialog or schedules a delayed
	 * retry. Code 401 logs out and opens login. Code 400 toasts a message chosen by
	 * mDataRequestTypeId. Any other code is only cleared. In every case mException is reset at the
	 * end, so a later success does not see a stale error.
	 */
	private void handleException() {
		if(mException != null) {
			int exceptionCode = mException.getExceptionCode();
			switch(exceptionCode) {
			case 4: {
				mIsInfoRetrieved = false;
				
				mRetryNo++;
				if(mRetryNo > 0) {
					// While paused, no dialog is shown; the failed flags stay false until a later
					// tryAgain.
					if(!mIsPaused) {					
						onStopLoading();
						
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), 
								StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				} else {
					// Retries after 500 ms. TimerTask runs on the timer's own thread, so tryAgain
					// is posted back to the UI thread because it touches views and starts
					// AsyncTasks.
					long delay = 500;
					Timer timer = new Timer();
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
						}, delay);
						
						mIsInfoRetrieved = true;
					} catch(IllegalArgumentException ex) {
					} catch(IllegalStateException ex) {
					}
				}
				break;
			}
			case 401: {
				LoginAuth.logoutAndCleanup();

				UserLoginActivity.show(this, getIntent());
				finish();
				
				break;
			}
			case 400: {
				// Code 20 covers the status, the reply-to status and the root status fetches
				// alike, so all three give the same toast.
				switch(mDataRequestTypeId) {
					case 23: {
						Toast.makeText(this, 
								StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Failt_To_Retrieve_Comments), 
								Toast.LENGTH_LONG).show();
						break;
					}
					case 24: {
						Toast.makeText(this, 
								StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Failt_To_Retrieve_Comments), 
								Toast.LENGTH_LONG).show();
						break;
					}
					
					
					case 20: {
						Toast.makeText(this, 
								StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Retrieve_Status), 
								Toast.LENGTH_LONG).show();
						break;
					}
					
					case 50: {
						Toast.makeText(this, 
								StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Retrieve_Reply_To_User), 
								Toast.LENGTH_LONG).show();
						break;
					}
					
					
					case 101: {
						Toast.makeText(this, 
								StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Rate_Status), 
								Toast.LENGTH_LONG).show();
						break;
					}	
					
					case 102: {
						Toast.makeText(this, 
								StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Favorite_Status), 
								Toast.LENGTH_LONG).show();
						break;
					}
					
				}
				break;
			}
			default: {	
				
			}
			}
			
			mException = null;
		}
	}
	
	/**
	 * Re-issues each failed request. A failure of the status or of either parent re-runs
	 * doGetStream as a whole, which skips sections already loaded or still running.
	 */
	private void tryAgain() {
		if(!mIsStatusRetrieved || !mIsToStatusRetrieved || !mIsToRootStatusRetrieved) {
			
			mIsStatusRetrieved = true;
			mIsToStatusRetrieved = true;
			mIsToRootStatusRetrieved = true;
			mIsToUserRetrieved = true;
			doGetStream();
		}
		
		if(!mIsLatestCommentsRetrieved) {
			mIsLatestCommentsRetrieved = true;
			restartLoad();
		}
		
		if(!mIsOlderCommentsRetrieved) {
			mIsOlderCommentsRetrieved = true;
			loadMore();	
		}
		
		if(!mIsFavoriteStatusSuccess) {
			mIsFavoriteStatusSuccess = true;
			doFavoriteStatus();
		}
		
		if(!mIsPostOpinionSuccess) {
			mIsPostOpinionSuccess = true;
			doPostOpinion();
		}

	}
	
	/**
	 * Cancel only closes the dialog; the failed flags stay false, so the next tryAgain still
	 * re-issues those requests.
	 */
	private void tryAgain(String title, String message) {
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					tryAgain();
				}
			})
			.setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.cancel();
				}
			})
			.show();
	}
	
	/**
	 * Zeroes both cursors so the next query returns the newest page, and empties the comment
	 * adapter before fetching.
	 */
	private void restartLoad() {
		mAfterTime = 0;
		mBeforeTime = 0;
		mPageNo = 0;
		
		if(!isEmpty()) {
			mCommentStreamArrayAdatper.cleanup();
		}
		
		doGetLatestCommentStream();
	}

	/**
	 * Uses the creation time of the last comment row as the before cursor and asks for older
	 * comments. When the list is empty, the row is null or its time is 0, nothing is requested.
	 */
	private void loadMore() {
		if(!isEmpty()) {
			if(mCommentStreamArrayAdatper != null && count()>0) {
				long beforeTime;
				
				StreamCTO streamCTO = (StreamCTO)mCommentStreamArrayAdatper.getItem(count()-1);
	 
				if(streamCTO != null) {	
					beforeTime = streamCTO.getCreatedAt();
				} else {
					beforeTime = 0;
				}

				if(beforeTime > 0) {
					mBeforeTime = beforeTime;
					mAfterTime = 0;	
					mPageNo=0;
				
					doGetOlderCommentStream();
				}
			}
		}
	}
	
	/**
	 * Shared start and end hooks for the tasks that show progress; onStopLoading also removes the
	 * green highlight that a footer tap applied.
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
	 * Turns the footer green to acknowledge the tap; onStopLoading restores it when the request
	 * ends.
	 */
	private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
			
			loadMore();
		}};		
			
	
			
	/**
	 * Starts the latest-comments fetch unless one is already running or mSid is unknown. The task
	 * reads mAfterTime and the page fields directly rather than from its argument.
	 */
	private void doGetLatestCommentStream() {
		if(mGetLatestCommentStreamTask != null && mGetLatestCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving latest public stream.");
		} else {
			if(mSid > 0) {
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestCommentStreamTask = new GetLatestCommentStreamTask().execute(new Long[]{mAfterTime});
			}
		}
	}
	
	private void doGetOlderCommentStream() {
		if(mGetOlderCommentStreamTask != null && mGetOlderCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "Already retrieving older user public stream.");
		} else {
			if(mSid > 0) {
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderCommentStreamTask = new GetOlderCommentStreamTask().execute(new Long[]{mBeforeTime});
			}
		}
	}

	/**
	 * Status: fetched only when none was passed or its text is null. Reply-to and root sections:
	 * made visible first, then fetched unless already running or loaded. The root is skipped when
	 * it equals the reply-to id. The addressed user is shown only when the status has neither
	 * parent id.
	 */
	public void doGetStream() {
	
		if(mSid > 0) {
			if(mPhotoStatusCTO == null || mPhotoStatusCTO.getText() == null) {
				if(mGetStreamTask != null && mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.w(TAG, "Already retrieving older user public stream.");
				} else {
					mGetStreamTask = new GetStreamTask().execute(new Long[]{mSid});
				}						
			}
		} 
		
		if(mToSid >0) {
			mResponseToStreamLinearLayout.setVisibility(View.VISIBLE);
			if(mGetRespondToStreamTask != null && mGetRespondToStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving older user public stream.");				
			} else if(mRespondToStreamArrayAdatper.isEmpty()) {
				mGetRespondToStreamTask = new GetRespondToStreamTask().execute(new Long[]{mToSid});	
			}
		}
		
		if(mToRootSid > 0 && mToRootSid != mToSid) {
			mResponseToRootStreamLinearLayout.setVisibility(View.VISIBLE);
			if(mGetRespondToRootStreamTask != null && mGetRespondToRootStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving older user public stream.");
			} else if(mRespondToRootStreamArrayAdatper.isEmpty()) {
				mGetRespondToRootStreamTask = new GetRespondToRootStreamTask().execute(new Long[]{mToRootSid});
			}
		}
		
		if(mToUid > 0 && mToSid <= 0 && mToRootSid <= 0) {
			mResponseToUserLinearLayout.setVisibility(View.VISIBLE);
			if(mGetToUserTask != null && mGetToUserTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving older user public stream.");		
			} else if (mRespondToUserArrayAdapter.isEmpty()) {
				mGetToUserTask = new GetToUserTask().execute(new Integer[]{mToUid});
			}
		}
	}
		
	/**
	 * Posts the chosen opinion unless a post is already running or mSid is unknown.
	 */
	private void doPostOpinion() {		
		if(mSid > 0) {
			if(mPostOpinionTask != null && mPostOpinionTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving older user public stream.");
			} else {
				mIsLoading = true;
				mPostOpinionTask = new PostOpinionTask().execute(new Long[]{mSid});
			}
		}
	}	
	
	private void doFavoriteStatus() {		
		if(mSid > 0) {
			if(mFavoriteStatusTask != null && mFavoriteStatusTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG, "Already retrieving older user public stream.");
			} else {
				mIsLoading = true;
				mFavoriteStatusTask = new FavoriteStatusTask().execute(new Long[]{mSid});
			}
		}
	}	
	
	/**
	 * Fetches the newest page of replies for mSid, newer than mAfterTime, with the progress
	 * overlay shown.
	 */
	private class GetLatestCommentStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
		protected void onPreExecute() {
			onRetrieveBegin();
		}
		
		protected void onProgressUpdate(Void... values) {
		}
		
		protected ArrayList<StreamCTO> doInBackground(Long... params) {
			
			try {		
				ArrayList<StreamCTO> list = new ArrayList<StreamCTO>();
				
				list = UserStatusTOA.getLatestStatusResponseStreamTimeList(mSid, mPageNo, mPageSize, mAfterTime);
				
				return list;
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				return null;
			}
		}
	
		/**
		 * A non-null list, even an empty one, resets mRetryNo. A non-empty page fills the adapter
		 * and moves mAfterTime to the first row's creation time. An empty page without an
		 * exception changes nothing. A failure marks the request for retry under type 23.
		 */
		protected void onPostExecute(ArrayList<StreamCTO> list) {
			if(list != null) {
				mRetryNo = 0;
			}
			mIsLatestCommentsRetrieved = true;
			
			if(list != null && !list.isEmpty()) {				
				mCommentStreamArrayAdatper.refresh(list, 1);
				mCommentStreamListView.refresh(1);
				
				mAfterTime = list.get(0).getCreatedAt();
				
				// a mostly full page suggests that older comments remain
				if(list.size() >= mPageSize*0.66f) {
					showDivider();
					updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
				} else {
					removeFooter();
				}
				
				mGetLatestCommentStreamTask = null;					
				onStopLoading();
			} else {
				mGetLatestCommentStreamTask = null;
				 
				if(mException != null) {
					mIsLatestCommentsRetrieved = false;

					mDataRequestTypeId = 23;
					 
					handleException();
				}
			}

			// Runs on every path. Calling it after the success branch already did is harmless
			// because hideProgress checks for null.
			onStopLoading();
			mGetLatestCommentStreamTask = null;
		}
	}

	/**
	 * Fetches the page of replies older than mBeforeTime, with the progress overlay shown.
	 */
	private class GetOlderCommentStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
		protected void onPreExecute() {
			onRetrieveBegin();
		}
		
		protected void onProgressUpdate(Void... values) {
		}
		
		protected ArrayList<StreamCTO> doInBackground(Long... params) {
			try {		
				ArrayList<StreamCTO> list = new ArrayList<StreamCTO>();
				
				list = UserStatusTOA.getOlderStatusResponseStreamTimeList(mSid, mPageNo, mPageSize, mBeforeTime);
				
				return list;
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				
				return null;
			}
		}
	
		/**
		 * Adds older comments to the list. A short page removes the footer, and an empty page
		 * without an exception removes it as well, since no older comments remain. A failure marks
		 * the request for retry under type 24.
		 */
		protected void onPostExecute(ArrayList<StreamCTO> list) {
			if(list != null) {
				mRetryNo = 0;
			}
			mIsOlderCommentsRetrieved = true;
			
			if(list != null && !list.isEmpty()) {				
				mCommentStreamArrayAdatper.refresh(list, 2);
				mCommentStreamListView.refresh(2);
				
				if(list.size() >= mPageSize*0.66f) {
					showDivider();
					showFooter();
				} else {
					removeFooter();
				}
				
				mGetOlderCommentStreamTask = null;				
				onStopLoading();
			} else {
				mGetOlderCommentStreamTask = null;
				 				
				if(mException != null) {
					mIsOlderCommentsRetrieved = false;

					mDataRequestTypeId = 24;
					handleException();
				} else {
					removeFooter();
				}
			}
			
			onStopLoading();
			mGetOlderCommentStreamTask = null;
		}
	}	
	
	/**
	 * Loads the status this one replies to, without a progress overlay, and shows it as a one-row
	 * list. A failure marks it for retry under type 20.
	 */
	private class GetRespondToStreamTask extends AsyncTask<Long, Void, StreamCTO> {
		protected void onPreExecute() {
		}
		
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected StreamCTO doInBackground(Long... params) {
			try {		
				long toSid= params[0];

				StreamCTO streamCTO;

				streamCTO = UserStreamTOA.getStream(toSid, (byte)1);
				
				return streamCTO;
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				return null;
			}
		}
		
	
		protected void onPostExecute(StreamCTO streamCTO) {
			mIsToStatusRetrieved = true;
			
			if(streamCTO != null) {			
				mRetryNo = 0;
				ArrayList<StreamCTO> list = new ArrayList<StreamCTO>();
				
				list.add(streamCTO);
				
				mRespondToStreamArrayAdatper.refresh(list, 2);
				mGetRespondToStreamTask = null;					
				
			} else {
				mGetRespondToStreamTask = null;
				 
				if(mException != null) {
					mIsToStatusRetrieved = false;

					mDataRequestTypeId = 20;
					
					handleException();
				}
			}

			mGetRespondToStreamTask = null;
		}
	}
	
	/**
	 * Same as the reply-to fetch, but for the conversation root and its own section and flag.
	 */
	private class GetRespondToRootStreamTask extends AsyncTask<Long, Void, StreamCTO> {
		protected void onPreExecute() {
		}
		
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected StreamCTO doInBackground(Long... params) {
			try {		
				long toRootSid= params[0];

				StreamCTO streamCTO;

				streamCTO = UserStreamTOA.getStream(toRootSid, (byte)1);
				
				return streamCTO;
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				return null;
			}
		}
		
	
		protected void onPostExecute(StreamCTO streamCTO) {
			mIsToRootStatusRetrieved = true;
			
			if(streamCTO != null) {			
				mRetryNo = 0;
				ArrayList<StreamCTO> list = new ArrayList<StreamCTO>();
				
				list.add(streamCTO);
				
				mRespondToRootStreamArrayAdatper.refresh(list, 2);
				mGetRespondToRootStreamTask = null;					
				
			} else {
				mGetRespondToRootStreamTask = null;
				 
				if(mException != null) {
					mIsToRootStatusRetrieved = false;

					mDataRequestTypeId = 20;
					
					handleException();
				}
			}

			mGetRespondToRootStreamTask = null;
		}
	}
	
	/**
	 * Fetches the displayed status itself, casts it to PhotoStatusCTO, and replaces the current
	 * one. Then it redraws the map and the content so the author, photo and counts come from the
	 * server copy.
	 */
	private class GetStreamTask extends AsyncTask<Long, Void, StreamCTO> {
		protected void onPreExecute() {
		}
		
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected StreamCTO doInBackground(Long... params) {
			try {		
				StreamCTO streamCTO;

				streamCTO = UserStreamTOA.getStream(mSid, (byte)1);
				
				return streamCTO;
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				return null;
			}
		}
		
	
		protected void onPostExecute(StreamCTO streamCTO) {
			mIsStatusRetrieved = true;
			
			if(streamCTO != null) {
				mRetryNo = 0;
				mPhotoStatusCTO = (PhotoStatusCTO) streamCTO;

				populateMap();
				updateViewContent();
				
				mGetStreamTask = null;
			} else {
				mGetStreamTask = null;
				 
				if(mException != null) {
					mIsStatusRetrieved = false;

					mDataRequestTypeId = 20;
					
					handleException();
				}
			}

			mGetStreamTask = null;
		}
	}
		
	
	/**
	 * Loads the addressed user into a one-row list. It reads mToUid directly rather than its
	 * argument. A failure is retried under type 50.
	 */
	private class GetToUserTask extends AsyncTask<Integer, Void, UserCTO> {
		protected void onPreExecute() {
		}
		
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected UserCTO doInBackground(Integer... params) {
			try {				
				int uid = mToUid;
				byte intentTypeId = 1;				
				UserCTO userCTO;
				userCTO = UserTOA.getUser(uid, null, intentTypeId);
				
				return userCTO;
				
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				return null;
			}
		}

		protected void onPostExecute(UserCTO userCTO) {
			mIsToUserRetrieved = true;
			
			if(userCTO != null) {
				mRetryNo = 0;
				ArrayList<UserCTO> list = new ArrayList<UserCTO>();
				list.add(userCTO);
				
				mRespondToUserArrayAdapter.refresh(list, 0);
				
				mGetToUserTask = null;					
				
			} else {
				mGetToUserTask = null;
				 
				if(mException != null) {
					mIsToUserRetrieved = false;

					mDataRequestTypeId = 50;
					
					handleException();
				}
			}

			mGetToUserTask = null;
		}
	}
	
	/**
	 * Posts the selected opinion on mSid with stream type 21 and zero reply and opinion ids.
	 * Success is judged by a stream object under the result key, not by the map alone.
	 */
	private class PostOpinionTask extends AsyncTask<Long, Void, HashMap<String,Object>> {
		@Override
		protected void onPreExecute() {
			onRetrieveBegin();
		}
		
		protected void onProgressUpdate(Void... values) {
		
		}
		
		protected HashMap<String,Object> doInBackground(Long... params) {
			try {				
				long sid = params[0];				
				short intentTypeId = mSelectedOpinionIntentTypeId;
				byte streamTypeId = 21;
				int toStatusId = 0;	
				byte opinionTypeId = 0;
							
				HashMap<String,Object> resultValueMap = UserActivityTOA.createOpinionActivity(intentTypeId, mSid, streamTypeId,  toStatusId, opinionTypeId, null);
				
				return resultValueMap;	
				
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "createOpinionActivity  get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				return null;
			}
		}
		
	
		protected void onPostExecute(HashMap<String,Object> resultValueMap) {
			mIsPostOpinionSuccess = true; 
			
			StreamCTO streamCTO = null;
			// An empty or null map, or one without the stream object, counts as failure; only when
			// mException is set is it also marked for retry.
			if(resultValueMap != null && !resultValueMap.isEmpty()) {
				streamCTO = (StreamCTO) resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");
			}
			
			if(streamCTO != null) {
				mRetryNo = 0;
				if(mPhotoStatusCTO != null) {
					// Counters are shorts, and each bump adds 1 in int and then narrows. So a
					// count of 32767 becomes -32768, because the value wraps when narrowed to a
					// short.
					switch(mSelectedOpinionIntentTypeId) {
						case 252: {
							mPhotoStatusCTO.setDislikeNo(Integer.valueOf(mPhotoStatusCTO.getDislikeNo()+1).shortValue());
							break;
						}
						case 253: {
							mPhotoStatusCTO.setPassbyNo(Integer.valueOf(mPhotoStatusCTO.getPassbyNo()+1).shortValue());
							break;
						}
						case 254: {
							mPhotoStatusCTO.setLikeNo(Integer.valueOf(mPhotoStatusCTO.getLikeNo()+1).shortValue());
							break;
						}
						case 255: {
							mPhotoStatusCTO.setCoolNo(Integer.valueOf(mPhotoStatusCTO.getCoolNo()+1).shortValue());							
							break;
						}
						case 256: {							
							mPhotoStatusCTO.setAwesomeNo(Integer.valueOf(mPhotoStatusCTO.getAwesomeNo()+1).shortValue());							
							break;
						}
					}
				} else {
					DebugUtils.logInfo(TAG, "streamCTO is null for post opinion");
				}
				
				updateOpinionStatistics();
				onRewardReceived(resultValueMap);
				
				mPostOpinionTask = null;	
				
				onStopLoading();
			} else {
				mPostOpinionTask = null;
				
				if(mException != null) {
					mIsPostOpinionSuccess = false; 
					
					mDataRequestTypeId = 101;
						
					handleException();
				}
				
			}
			
			onStopLoading();
			mPostOpinionTask = null;
		}
	}	
	
	/**
	 * Marks mSid as a favorite. Success is judged by a stream object in the result and leads only
	 * to the reward popup, with no local state change. A failure is retried under type 102.
	 */
	private class FavoriteStatusTask extends AsyncTask<Long, Void, HashMap<String,Object>> {
		@Override
		protected void onPreExecute() {
			onRetrieveBegin();
		}
		
		protected void onProgressUpdate(Void... values) {
		
		}
		
		protected HashMap<String,Object> doInBackground(Long... params) {
			try {				
				long sid = params[0];				
							
				HashMap<String,Object> resultValueMap = UserActivityTOA.createFavoriteStatusActivity(mSid, null, 0, null);
				
				return resultValueMap;	
				
			} catch(TOAException ex) {
				DebugUtils.logError(TAG, "createOpinionActivity  get TOAException: " + ex.getMessage(), ex);
				
				mException = ex;
				
				return null;
			}
		}
		
	
		protected void onPostExecute(HashMap<String,Object> resultValueMap) {
			mIsFavoriteStatusSuccess = true; 
			
			StreamCTO streamCTO = null;
			if(resultValueMap != null && !resultValueMap.isEmpty()) {
				streamCTO = (StreamCTO) resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");
			}
			
			if(streamCTO != null) {
				mRetryNo = 0;
				onRewardReceived(resultValueMap);
				
				mFavoriteStatusTask = null;	
				
				onStopLoading();
			} else {
				mFavoriteStatusTask = null;
				
				if(mException != null) {
					mIsFavoriteStatusSuccess = false; 
					
					mDataRequestTypeId = 102;
						
					handleException();
				}
				
			}
			
			onStopLoading();
			mFavoriteStatusTask = null;
		}
	}	
}

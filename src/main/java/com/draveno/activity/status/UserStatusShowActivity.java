/*
 * Shows one user status on a map-enabled screen: its author, place, text, source link, opinion
 * counts, the posts it answers, the user it was addressed to, and a paged list of comments.
 * onCreate requires a login, reads the status and its related ids from the intent, builds the
 * views and adapters, wires the click actions, then starts background fetches for anything not yet
 * loaded plus the newest comments. Each AsyncTask works on shared fields (ids, paging cursors,
 * mException) and pushes its result into an adapter on the UI thread. A failed task clears its
 * retrieved flag and routes through handleException, and tryAgain later re-runs only the work
 * whose flag is still false.
 */
package com.draveno.activity.status;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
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
import com.draveno.activity.map.MapSearchPlaceActivity;
import com.draveno.activity.place.PlaceCheckinActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.bd.ImageLoaderBD;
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
import com.draveno.util.HtmlUtils;
import com.draveno.util.StringUtils;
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
 * Implements the opinion listener so that picking an opinion in the OpinionsView immediately posts
 * it for the status shown here.
 */
public class UserStatusShowActivity extends BaseMapActivity implements OpinionsView.OnReceiveOpinionListener{
	private static final String TAG = "com.foobar.activity.UserStatusShowActivity";

	private static final String INTENT_ACTION = "com.foobar.action.status.UserStatusShow";

	/**
	 * Extra key for the parcelled status; show() writes it together with the stream id extra.
	 */
	private static final String INTENT_EXTRA_USER_STATUS_CTO = "UserStatusCTO";
	private static final String INTENT_EXTRA_STREAM_ID = "sid";  //stream id
	private static final String INTENT_EXTRA_STREAM_TO_ID = "toSid"; //stream reply to id
	private static final String INTENT_EXTRA_STREAM_TO_ROOT_ID = "toRootSid";  //stream conversation root id
	private static final String INTENT_EXTRA_STREAM_TO_UID = "toUid";  //stream reply to User Id

    /**
     * Written as true in onSaveInstanceState when any of the six fetch tasks is still running.
     */
    private static final String SIS_RUNNING_KEY = "running";

    /**
     * Font size passed to HtmlUtils.makeHtmlFromText when the status text is rendered into its
     * WebView.
     */
    private final int Status_Text_Font_Size = 15;
    
    /**
     * A value of 0 means the id is absent; every request method checks for a positive id before
     * starting a task.
     */
    private long mSid = 0;
    private long mToSid = 0;
    private long mToRootSid = 0;
    private int mToUid=0;
	private RelativeLayout mRootLayout;
	private Button mBackButton;
	private TextView mTitleTextView;
	private ImageButton mCommentImageButton;
	private ImageView mUserAvatarImageView;
	private TextView mUserNameTextView;
	private TextView mMetaTextTextView;
	private WebView mStatusTextWebView;
	private WebView mStatusSourceWebView;
	private OpinionsView mOpinionView;

	private StreamListView mRespondToStreamListView;
	private LinearLayout mResponseToStreamLinearLayout;
	
	private StreamListView mRespondToRootStreamListView;
	private LinearLayout mResponseToRootStreamLinearLayout;
	
	private StreamListView mRespondToUserListView;
    private LinearLayout mResponseToUserLinearLayout;
    

	private FullHeightListView mCommentStreamListView; 
    private LinearLayout mLoadMoreLinearLayout;
   
    private LinearLayout mMapAreaContainer;
    private MapView mMapView;
    private PinItemizedOverlay mPinItemizedoverlay;
    private TextView mMapActionTextView;
    
    private FullHeightListView mActionListView;
    
    private TextView mLoadMoreDividerTextView;
    private View mLoadMoreTextView;
    
	private StreamArrayAdatper mRespondToStreamArrayAdatper;
	private StreamArrayAdatper mRespondToRootStreamArrayAdatper;
	private UserArrayAdapter mRespondToUserArrayAdapter;
	
	private StreamArrayAdatper mCommentStreamArrayAdatper;
	
	private IntentArrayAdapter mActionIntentArrayAdapter;
	
    private short mSelectedOpinionIntentTypeId;
	/**
	 * Assigned in each task's failure path right before handleException, which reads it only for
	 * the bad-request branch to pick the toast.
	 */
	private int mDataRequestTypeId;  //20 stream, 23 latest comments, 24 older comments, 50 to user, 101 post opinion, 102 favorite status
	/**
	 * Guards addFooter so the divider and load-more views are added to their container only once.
	 */
	private boolean mIsListViewFooterAdded = false;
	/**
	 * Cleared when a network IO failure arrives and set again once a delayed retry has been
	 * scheduled.
	 */
	private boolean mIsInfoRetrieved;
	private boolean mShouldRetrieveStream = true;
	
    /**
     * Paging cursors: mAfterTime stays 0 for the newest page, while mBeforeTime holds the
     * createdAt of the last loaded comment when fetching older ones.
     */
    private long mBeforeTime = 0;
    private long mAfterTime = 0;
    private int mPageNo;
    /**
     * Page size sent with every comment request; the post-execute code also uses it to decide
     * whether more pages can exist.
     */
    private int mPageSize = 20;
    private boolean mIsLoading=false;
    private boolean mIsLastStream=false;
    private PlaceTO mPlaceTO = null;
    
    private UserStatusCTO mUserStatusCTO;
    
    
    /**
     * Set to 1 when the latest-comments task starts and to 2 when the older-comments task starts.
     */
    private int mRequestTypeId = 1;

	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestCommentStreamTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderCommentStreamTask;
	private AsyncTask<Long, Void, StreamCTO> mGetStreamTask;
	private AsyncTask<Long, Void, StreamCTO> mGetRespondToStreamTask;
	private AsyncTask<Long, Void, StreamCTO> mGetRespondToRootStreamTask;
	private AsyncTask<Integer, Void, UserCTO> mGetToUserTask;
	
    private AsyncTask<Long, Void, HashMap<String, Object>> mPostOpinionTask;
    private AsyncTask<Long, Void, HashMap<String, Object>> mFavoriteStatusTask;
    private AsyncTask<Void, Void, Integer> mUpdateStatusTask;
    
    /**
     * Written by doInBackground on a worker thread and read in onPostExecute on the UI thread;
     * handleException sets it back to null after acting on it.
     */
    private TOAException mException = null;
    
    private ProgressIndicatorView mProgressIndicatorView;
    
	/**
	 * Each flag starts true and is set false only when its task fails with an exception; tryAgain
	 * re-runs the matching work and sets the flag back to true.
	 */
	private boolean mIsStatusRetrieved = true;
	private boolean mIsToStatusRetrieved = true;
	private boolean mIsToRootStatusRetrieved = true;
	private boolean mIsLatestCommentsRetrieved = true;
	private boolean mIsOlderCommentsRetrieved = true;
	private boolean mIsToUserRetrieved = true;
	private boolean mIsPostOpinionSuccess = true;
	private boolean mIsFavoriteStatusSuccess = true;
    /**
     * Incremented on each network IO failure and reset to 0 by any task that returns a non-null
     * result.
     */
    private int mRetryNo = 0;
    /**
     * While paused, handleException does not open the try-again dialog for network failures.
     */
    private boolean mIsPaused = false;
    
	
	/**
	 * Starts this screen with the stream id and the status object; when the status is non-null,
	 * parseIntent prefers the status's own ids over the sid extra.
	 */
	public static void show(Context mCallerContext, long sid, UserStatusCTO statusCTO){
		Intent mIntent = new Intent(mCallerContext, UserStatusShowActivity.class);
        mIntent.putExtra(INTENT_EXTRA_STREAM_ID, sid);
        mIntent.putExtra(INTENT_EXTRA_USER_STATUS_CTO, statusCTO);
        mCallerContext.startActivity(mIntent);
    }
	
	/**
	 * Fills the id fields and place from the intent. For example, a status with sid 42, toStatusId
	 * 7, toRootSid 3 and toUid 0 sets mSid=42, mToSid=7, mToRootSid=3, mToUid=0, whatever number
	 * the sid extra held.
	 */
	private void parseIntent(Intent intent){
    	Bundle bundle = intent.getExtras();
    	if(bundle!=null){     		
    		mUserStatusCTO = bundle.getParcelable(INTENT_EXTRA_USER_STATUS_CTO);
    		mSid = bundle.getLong(INTENT_EXTRA_STREAM_ID);
    		
    		// The related ids and place come only from the parcelled status; with a null status
    		// only mSid from the extra is set, and the other ids stay 0.
    		if(mUserStatusCTO!=null){
    			mSid = mUserStatusCTO.getSid();
    			mToSid= mUserStatusCTO.getToStatusId();
    			mToRootSid=mUserStatusCTO.getToRootSid();
    			mToUid=mUserStatusCTO.getToUid();
    			mPlaceTO = mUserStatusCTO.getPlaceTO();
    		}else{
    			DebugUtils.logInfo(TAG, "mUserStatusCTO is null");
			}    	
    	}else{
    		// With no extras all ids stay 0, so each request method that checks for a positive id
    		// skips its fetch.
    		finish();
    	}    	
    }
	
	/**
	 * Stores the chosen opinion type first, because PostOpinionTask reads that field both when
	 * sending the request and when choosing which local counter to increment.
	 */
	@Override
	public void OnReceiveOpinion(OpinionsView opinionView, short opinionIntentTypeId) {
		mSelectedOpinionIntentTypeId=opinionIntentTypeId;
		doPostOpinion();
	}

		
	/**
	 * Steps run in order: login check, intent parsing (prepareData and populateView read the
	 * parsed status and place), view lookup, adapter creation, filling views, listener wiring, and
	 * finally the network fetches.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        
        // Without a login the current intent is handed to the login screen and this activity ends
        // before any view is built.
        if(!LoginAuth.isLogin()){
        	UserLoginActivity.show(this, getIntent());
        	finish();
        	return;
        }
        
        Intent intent = getIntent();
        parseIntent(intent);
               
        // Android requires window features to be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.status_user_status_show_activity);        

        prepareView();
        prepareData();
		populateView();
		prepareAction();
		
		doGetStream();
		restartLoad();
		
	}

	/**
	 * Looks up every view from the layout and creates the pin overlay for the map. The divider and
	 * load-more footer views are only built here; addFooter attaches them to their container
	 * later.
	 */
	private void prepareView(){		
		mRootLayout = (RelativeLayout)findViewById(R.id.User_Status_Show_Root_RelativeLayout);
		mBackButton = (Button)findViewById(R.id.User_Status_Show_Left_Button);
		mTitleTextView = (TextView)findViewById(R.id.User_Status_Show_Title_TextView);
		mCommentImageButton = (ImageButton)findViewById(R.id.User_Status_Show_Post_Comment_Button);
		mUserAvatarImageView = (ImageView)findViewById(R.id.User_Status_Show_User_Avatar_ImageView);
		mUserNameTextView = (TextView)findViewById(R.id.User_Status_Show_User_Name_TextView);		
		mMetaTextTextView  = (TextView) findViewById(R.id.User_Status_Show_Meta_Text_TextView);
		mStatusTextWebView = (WebView) findViewById(R.id.User_Status_Show_Status_Text_WebView);
		mStatusSourceWebView = (WebView) findViewById(R.id.User_Status_Show_Status_Source_Link_WebView);
		mOpinionView = (OpinionsView) findViewById(R.id.User_Status_Show_Rating_OpinionsView);
		
		mResponseToStreamLinearLayout = (LinearLayout)findViewById(R.id.User_Status_Show_In_Response_To_Stream_LinearLayout);
		mRespondToStreamListView = (StreamListView)findViewById(R.id.User_Status_Show_In_Response_To_Stream_ListView);
		
		mResponseToRootStreamLinearLayout  = (LinearLayout)findViewById(R.id.User_Status_Show_In_Conversation_Of_Stream_LinearLayout);
		mRespondToRootStreamListView = (StreamListView)findViewById(R.id.User_Status_Show_In_Conversation_Of_Stream_ListView);
		
		mResponseToUserLinearLayout = (LinearLayout)findViewById(R.id.User_Status_Show_Status_To_User_LinearLayout);
		mRespondToUserListView = (StreamListView)findViewById(R.id.User_Status_Show_Status_To_User_ListView);
		
		mCommentStreamListView = (FullHeightListView)findViewById(R.id.User_Status_Show_Comments_Stream_ListView);
		mLoadMoreLinearLayout = (LinearLayout) findViewById(R.id.User_Status_Show_Comments_Stream_Load_More_LinearLayout);
		
		mMapAreaContainer = (LinearLayout) findViewById(R.id.User_Status_Map_LinearLayout);
        mMapView = (MapView) findViewById(R.id.User_Status_Show_Map_MapView);
        mMapActionTextView = (TextView) findViewById(R.id.User_Status_Show_Map_Action_TextView);
        
        Drawable mapPin = this.getResources().getDrawable(R.drawable.map_pin);
        mPinItemizedoverlay = new PinItemizedOverlay(mapPin, this);
        
        mActionListView = (FullHeightListView)findViewById(R.id.User_Status_Show_Interaction_ListView);
		
		mLoadMoreDividerTextView = WidgetUtils.getDivider(this);
		mLoadMoreTextView = WidgetUtils.getLoadMoreFooter(this);
		// The footer starts with the no-comment text; a full page of comments replaces it with the
		// load-more text.
		WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Status_Comment_No_Comment_Text));
	}
	
	/**
	 * When the status carries no place, the place stored in preferences is used, so the map and
	 * the place actions can still have a target.
	 */
	private void prepareData(){
		if(mPlaceTO==null){
			mPlaceTO = PlaceTO.getPlaceFromPreference();		
		}	
		
		// The reply-to, conversation-root and comment lists each get their own adapter built with
		// the same three row layouts.
		mRespondToStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mRespondToRootStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mRespondToUserArrayAdapter= new UserArrayAdapter(this, R.layout.adapter_user);
				
		mCommentStreamArrayAdatper = new StreamArrayAdatper(this, R.layout.adapter_stream_user_status, R.layout.adapter_stream_photo_status, R.layout.adapter_stream_checkin_activity);
		mActionIntentArrayAdapter = new IntentArrayAdapter(this, R.layout.adapter_group_table_intent);

	}
	
	/**
	 * Attaches each adapter to its list, fills the fixed action list, draws the map when a place
	 * is known, and renders whatever status data the intent supplied.
	 */
	private void populateView(){
		addFooter();		
		mCommentStreamListView.setAdapter(mCommentStreamArrayAdatper);
		mRespondToStreamListView.setAdapter(mRespondToStreamArrayAdatper);
		mRespondToRootStreamListView.setAdapter(mRespondToRootStreamArrayAdatper);
        mRespondToUserListView.setAdapter(mRespondToUserArrayAdapter);
		
        mActionListView.setAdapter(mActionIntentArrayAdapter);
        ArrayList<IntentTO> mIntentList= new ArrayList<IntentTO>();   
        // All five action entries share the same type id; only their position tells them apart.
        short ActionIntentTypeId=(short) 1;
        mIntentList.add(new IntentTO(ActionIntentTypeId, StringUtils.getLocalizedString(R.string.Intent_Reply_to_Status_Action), null, 0, null));
    	mIntentList.add(new IntentTO(ActionIntentTypeId, StringUtils.getLocalizedString(R.string.Intent_Favorite_Status_Action), null, 0, null));
		mIntentList.add(new IntentTO(ActionIntentTypeId, StringUtils.getLocalizedString(R.string.Intent_View_User_Action), null, 0, null));
		mIntentList.add(new IntentTO(ActionIntentTypeId, StringUtils.getLocalizedString(R.string.Intent_View_Place_Action), null, 0, null));
	    mIntentList.add(new IntentTO(ActionIntentTypeId, StringUtils.getLocalizedString(R.string.Intent_Checkin_Here_Action), null, 0, null));
	    // The order of these entries must match the position switch in prepareAction: 0 reply, 1
	    // favorite, 2 view user, 3 view place, 4 check in.
	    mActionIntentArrayAdapter.refresh(mIntentList, 2);
	    mActionListView.refresh(2);
        
		if(mPlaceTO!=null)
		{
			populateMap();
		}
		// At this point mUserStatusCTO may still be null or incomplete; GetStreamTask calls
		// updateViewContent again once the full status arrives.
		updateViewContent();		
	}
	
	private void prepareAction(){
		mOpinionView.setOnReceiveOpinionListener(this);
		
		mUserAvatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewUser();
			}
		});
		
		mCommentImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});
		
		/** Go Back   */
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	cancel();
            }
        });
		
		mRespondToStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Guards against taps arriving while the adapter is still empty, before any fetch
				// has filled it.
				if(mRespondToStreamArrayAdatper != null && !mRespondToStreamArrayAdatper.isEmpty()){
					StreamCTO streamCTO = (StreamCTO)mRespondToStreamArrayAdatper.getItem(position);
					if(streamCTO != null){
						showStream(streamCTO);
					}
				}
			}
		});
		
		mRespondToRootStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if(mRespondToRootStreamArrayAdatper != null && !mRespondToRootStreamArrayAdatper.isEmpty()){
					StreamCTO streamCTO = (StreamCTO)mRespondToRootStreamArrayAdatper.getItem(position);
					if(streamCTO != null){
						showStream(streamCTO);
					}
				}
			}
		});
		
		mRespondToUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The to-user list holds at most the single user fetched by GetToUserTask.
				if(mRespondToUserArrayAdapter != null && mRespondToUserArrayAdapter.getCount()>0){
					UserCTO userCTO = (UserCTO)mRespondToUserArrayAdapter.getItem(position);
					if(userCTO != null){						
						UserShowActivity.show(view.getContext(), userCTO.getUid(), userCTO);
					}
				}

			}
		});

		mCommentStreamListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
			@Override
			public void onItemClick(View parent, View view, int position, long id) {		
				if(mCommentStreamArrayAdatper != null && !mCommentStreamArrayAdatper.isEmpty()){
					StreamCTO streamCTO = (StreamCTO)mCommentStreamArrayAdatper.getItem(position);
					if(streamCTO != null){
						// Highlights the tapped row; onResume clears it with clearSelectState when
						// the user comes back.
						view.setBackgroundResource(R.drawable.list_selector_selected);
						showStream(streamCTO);
					}
				}			
			}
		});


	    mLoadMoreTextView.setOnClickListener(mLoadMoreButtonOnClickListener);
	    
	    mActionListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
			@Override
			public void onItemClick(View parent, View view, int position, long id) {
				// Clears any earlier highlight before highlighting the row tapped now.
				mActionListView.clearSelectState();
				view.setBackgroundResource(R.drawable.shape_rectangle_green);
				// Positions follow the order in which populateView added the entries.
				switch((int)position){
				case 0:
					postComment();
					break;
				case 1:
					favoriteStatus();
					break;
				case 2:
					viewUser();
					break;
				case 3:
					viewPlace();
					break;
				case 4:
					checkinHere();	
					break;
				default:
					break;
				}				
				
			}
		});
	    // Opens the map search screen with a one-element list holding the current place, titled by
	    // the place name or, when that is null or empty, by its short address.
	    mMapActionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPlaceTO != null){
					// The green background marks the tap; onResume restores the white shape.
					mMapAreaContainer.setBackgroundResource(R.drawable.shape_rectangle_green);
					ArrayList<PlaceTO> placeList = new ArrayList<PlaceTO>();
					placeList.add(mPlaceTO);			
					if(!StringUtils.isNullOrEmpty(mPlaceTO.getPlaceName())){
						MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getPlaceName());
					}else{
						MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getShortFormatedAddress());
					}
				}
			}
		});
	}
		
	/**
	 * Puts a single running flag into the saved state when any of the six fetch tasks is running;
	 * the opinion, favorite and update tasks are not checked.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	    if((mGetLatestCommentStreamTask != null) && (mGetLatestCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
	        outState.putBoolean(SIS_RUNNING_KEY, true);
	    }
	    
	    if((mGetOlderCommentStreamTask != null) && (mGetOlderCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
	        outState.putBoolean(SIS_RUNNING_KEY, true);
	    } 
	    
	    if((mGetRespondToStreamTask != null) && (mGetRespondToStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
	        outState.putBoolean(SIS_RUNNING_KEY, true);
	    }
	    
	    if((mGetStreamTask != null) && (mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
	        outState.putBoolean(SIS_RUNNING_KEY, true);
	    }
	    
	    if((mGetRespondToRootStreamTask != null) && (mGetRespondToRootStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
	        outState.putBoolean(SIS_RUNNING_KEY, true);
	    }
	    
	    if((mGetToUserTask != null) && (mGetToUserTask.getStatus() == AsyncTask.Status.RUNNING)) {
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
		// handleException reads this to avoid opening a dialog while the activity is not in the
		// foreground.
		mIsPaused=true;
	}
	
	/**
	 * Resets the highlights that row and map taps set before navigating away, so the screen looks
	 * unselected on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mIsPaused=false;
		
		if(mCommentStreamListView!=null){
			mCommentStreamListView.clearSelectState();
		}
		
		if(mActionListView!=null){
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
	
	/**
	 * Cancels each of the six fetch tasks still running, before the superclass teardown; a
	 * cancelled AsyncTask does not get onPostExecute, so no result touches the destroyed views.
	 */
	@Override
    protected void onDestroy() {
		if((mGetLatestCommentStreamTask != null) && (mGetLatestCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mGetLatestCommentStreamTask.cancel(true);            
        }  
		
		if((mGetOlderCommentStreamTask != null) && (mGetOlderCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mGetOlderCommentStreamTask.cancel(true);            
        }
		
		if((mGetRespondToStreamTask != null) && (mGetRespondToStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mGetRespondToStreamTask.cancel(true);            
        }
		
		if((mGetStreamTask != null) && (mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mGetStreamTask.cancel(true);            
        }
		
		if((mGetRespondToRootStreamTask != null) && (mGetRespondToRootStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mGetRespondToRootStreamTask.cancel(true);            
        }
		
		if((mGetToUserTask != null) && (mGetToUserTask.getStatus() == AsyncTask.Status.RUNNING)) {
        	mGetToUserTask.cancel(true);            
        }
        
        super.onDestroy();
    }
	
	
	/**
	 * Tells the map framework that this screen shows no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void showStream(StreamCTO streamCTO){		
		ActivityUtils.showStream(this, streamCTO);
    }
	
	private void cancel(){	
		this.finish();
    }
	
	/**
	 * Builds a reply draft and opens the status editor. The target is mSid, or the status's own
	 * sid if mSid is not positive; with neither positive nothing opens. The conversation root is
	 * the status's root, then mToRootSid, else the status itself: replying to sid 42 with root 10
	 * gives toStatusId 42 and toRootSid 10, while a status with no root gives toRootSid 42.
	 */
	private void postComment(){
		if (mUserStatusCTO != null){
			UserStatusCTO mStatus=new UserStatusCTO();
			if(mSid>0){
				mStatus.setToStatusId(mSid);
			}else if(mUserStatusCTO.getSid()>0){
				mStatus.setToStatusId(mUserStatusCTO.getSid());
			}else{
				return;
			}
			
			if (mUserStatusCTO.getToRootSid()>0){
				mStatus.setToRootSid(mUserStatusCTO.getToRootSid());
			}else if(mToRootSid>0){
				mStatus.setToRootSid(mToRootSid);
			}else{
				//no parents, the conversation root is this one;
				mStatus.setToRootSid(mUserStatusCTO.getSid());
			}
			
			// The reply is addressed to the author of the status being viewed and keeps its stream
			// type.
			mStatus.setToUid(mUserStatusCTO.getUid());
			mStatus.setToUserName(mUserStatusCTO.getUserName());
			mStatus.setStreamTypeId(mUserStatusCTO.getStreamTypeId());
			mStatus.setIntentTypeId((short) 22);
			UserStatusUpdateActivity.show(this, mStatus, null);
		}
    }
	private void favoriteStatus(){
        doFavoriteStatus();
    }
	/**
	 * Builds a user object from the status's author, place and the status itself, and opens the
	 * user screen with 0 as the id argument.
	 */
	private void viewUser(){
		if(mUserStatusCTO != null){
			UserCTO userCTO=new UserCTO();			
			userCTO.setUserTO(mUserStatusCTO.getUserTO());
			userCTO.setPlaceTO(mUserStatusCTO.getPlaceTO());
			userCTO.setUserStatusCTO(mUserStatusCTO);
			UserShowActivity.show(this, 0, userCTO); 			
		}
    }
	/**
	 * Both place actions do nothing when no place is known, neither from the status nor from
	 * preferences.
	 */
	private void viewPlace(){
		if(mPlaceTO != null){
			PlaceShowActivity.show(this,mPlaceTO.getPuid(), mPlaceTO);
		}
    }
	private void checkinHere(){
		if(mPlaceTO != null){
			PlaceCheckinActivity.show(this, mPlaceTO);    		
		}
    }
	
	
	/**
	 * Re-renders every status-derived part of the header; called once at creation and again after
	 * GetStreamTask succeeds.
	 */
	private void updateViewContent(){
		updateUserInfo();
		updateOpinionStatistics();
		updateStatus();
		updateSourceLink();
	}
	
	/**
	 * Fills in the avatar, the user name and the place/time line. It also backfills mSid from the
	 * status when it is still not positive.
	 */
	private void updateUserInfo(){
		if(mSid<=0){
			if(mUserStatusCTO!=null){
				mSid = mUserStatusCTO.getSid();
			}
		}
		if(mUserStatusCTO!=null){
			UserTO userTO = mUserStatusCTO.getUserTO();
			PlaceTO placeTO = mUserStatusCTO.getPlaceTO();
			if(userTO!=null){				
				// Tries the cached full-size avatar first; when it is not cached, shows the cached
				// small variant or the default avatar meanwhile and asks the image loader to fetch
				// the full-size URL into the view.
				String avatarURL = userTO.getAvatarURL("n");
				if(!StringUtils.isNullOrEmpty(avatarURL)){
					if(ImageTOA.exists(avatarURL)){
						Bitmap mBitmap=null;
						try {
							mBitmap=ImageTOA.getLocal(avatarURL);
							mUserAvatarImageView.setImageBitmap(mBitmap);
						} catch (TOAException e) {
							
						}
					}else{
						String smallAvatarURL=userTO.getAvatarURL("s");
						if(ImageTOA.exists(smallAvatarURL)){
							Bitmap mBitmap=null;
							try {
								mBitmap=ImageTOA.getLocal(smallAvatarURL);
								mUserAvatarImageView.setImageBitmap(mBitmap);
							} catch (TOAException e) {
								
							}
						}else{
							Drawable defaultDrawable = ImageTOA.getDefaultUserAvatar((byte) 2);
					    	mUserAvatarImageView.setImageDrawable(defaultDrawable);
						}
						ImageLoaderBD.getInstance().setImageWithURL(avatarURL, mUserAvatarImageView);
					}
				}else{
					// No avatar URL at all: only the default avatar is shown and nothing is
					// fetched.
					Drawable defaultDrawable = ImageTOA.getDefaultUserAvatar((byte) 2);
			    	mUserAvatarImageView.setImageDrawable(defaultDrawable);
				}
				
				mUserNameTextView.setText(userTO.getUserName());		
			}
			if(placeTO!=null){
				
				// Produces text of the form "@ <place name and address> - <relative date>"; the
				// line is left unchanged when the status has no place.
				mMetaTextTextView.setText(String.format("@ %s - %s", placeTO.getPlaceNameAndAddress(), DateUtils.getRelativeDate(mUserStatusCTO.getCreatedAt())));	
			}
		}
	}
	
	/**
	 * Looks up the two WebViews again if either reference is null, so UpdateStatusTask can render
	 * into them.
	 */
	private void prepareWebViews(){
		if(mStatusTextWebView==null){
			mStatusTextWebView=(WebView) findViewById(R.id.User_Status_Show_Status_Text_WebView);
		}
		
		if(mStatusSourceWebView==null){
			mStatusSourceWebView=(WebView) findViewById(R.id.User_Status_Show_Status_Source_Link_WebView);
		}
	}
	
	/**
	 * Renders the status text as HTML at the configured font size into its WebView; nothing is
	 * loaded while no status object is held.
	 */
	private void updateStatus(){
		if(mSid<=0){
			if(mUserStatusCTO!=null){
				mSid = mUserStatusCTO.getSid();
			}
		}
		
		if(mUserStatusCTO!=null){
			String mStatusText = HtmlUtils.makeHtmlFromText(mUserStatusCTO.getText(), Status_Text_Font_Size);
			mStatusTextWebView.loadData(mStatusText, "text/html", "utf-8");
		}	
	}
	
	/**
	 * Shows a localized link to the status source when the status has a link and hides the WebView
	 * when it doesn't; with no status object the visibility is left unchanged.
	 */
	private void updateSourceLink(){
		if(mUserStatusCTO!=null){
			if(!StringUtils.isNullOrEmpty(mUserStatusCTO.getLink())){
				mStatusSourceWebView.setVisibility(View.VISIBLE);
				
				String mStatusLink = HtmlUtils.makeHTMLLink(StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Status_Source_Link_Text), mUserStatusCTO.getLink());
				mStatusSourceWebView.loadData(mStatusLink, "text/html", "utf-8");
			}else{
				mStatusSourceWebView.setVisibility(View.GONE);
			}
		}
	}
	
	private void adjustLayout(){
	}
	
	/**
	 * Adds a pin for mPlaceTO to the overlay, adds the overlay to the map, centers on the
	 * overlay's center and sets zoom level 15. It runs from populateView and again after each
	 * successful GetStreamTask.
	 */
	private void populateMap(){
		if (mPlaceTO != null){
			double latitude = mPlaceTO.getLatitude();
		    double longitude = mPlaceTO.getLongitude();
		    GeoPoint geoPoint = MapUtils.getGeoPoint(latitude, longitude);
		    OverlayItem overlayitem = new OverlayItem(geoPoint, mPlaceTO.getPlaceName(), mPlaceTO.getAddress());
		    List<Overlay> mapOverlays = mMapView.getOverlays();

		    mPinItemizedoverlay.addOverlay(overlayitem);
		    mapOverlays.add(mPinItemizedoverlay);
		    
		    GeoPoint mapCenter = mPinItemizedoverlay.getCenter();
		    mMapView.getController().animateTo(mapCenter);		
			mMapView.getController().setCenter(mapCenter);
			mMapView.getController().setZoom(15);	
		}
	    
	}

	/**
	 * Pulls a reward out of a server result map and shows it over the root layout; a null reward
	 * shows nothing.
	 */
	public void onRewardReceived(HashMap<String, Object> resultValueMap) {
		RewardTO rewardTO = WidgetUtils.getReward(resultValueMap);		
		if(rewardTO!=null){
			WidgetUtils.showReward(this, mRootLayout, rewardTO.getRewardCredit(), rewardTO.getRewardActivity());
		}     
	}
	
	/**
	 * Shows a 220 by 50 score view in the root layout, starting from the layout's current height,
	 * only when at least one of the two amounts is non-zero.
	 */
	public void showReward(int credit, int activity){
		RewardScoreView rewardScoreView = new  RewardScoreView(this);
		if(credit!=0 || activity!=0){
			
			
			int relativeY = mRootLayout.getHeight();
	
			rewardScoreView.updateScore(credit, activity);
			
			rewardScoreView.showUp(relativeY, 240);
			
			RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(220, 50);
			mRootLayout.addView(rewardScoreView, layoutParams);
		}
	}
	
	private void updateProgress(String tip){
	}
	
	/**
	 * Creates at most one centered progress indicator; the null check stops repeated calls from
	 * stacking several indicators.
	 */
	private void showProgress(){
		if(mProgressIndicatorView == null){
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);			
	    }
	}
	
	/**
	 * Removing and nulling the indicator lets the next showProgress create a fresh one, and makes
	 * repeated calls harmless, which matters because task callbacks call onStopLoading more than
	 * once.
	 */
	private void hideProgress(){
		if(mProgressIndicatorView != null){
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;			
	    }
		
	}
	
	/**
	 * Passes the five counts in the order dislike, pass by, like, cool, awesome; without a status
	 * all five are shown as 0.
	 */
	public void updateOpinionStatistics(){
		if(mUserStatusCTO!=null){
			mOpinionView.updateOpinionStatistics(mUserStatusCTO.getDislikeNo(), mUserStatusCTO.getPassbyNo(), mUserStatusCTO.getLikeNo(), mUserStatusCTO.getCoolNo(), mUserStatusCTO.getAwesomeNo());
		}else{
			mOpinionView.updateOpinionStatistics(0, 0, 0, 0, 0);
		}
		
	}
	
	private void goTop(){
		
	}
	
	/**
	 * Adds the divider (hidden at first) and the load-more view to the footer container; the flag
	 * stops a second addView of the same child views, which Android rejects with an
	 * IllegalStateException.
	 */
	private void addFooter(){
		
		if(!mIsListViewFooterAdded){			
			mLoadMoreLinearLayout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams dividerLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			dividerLinearLayoutParams.setMargins(0, 2, 0, 2);
			mLoadMoreLinearLayout.addView(mLoadMoreDividerTextView, dividerLinearLayoutParams);	
			mLoadMoreDividerTextView.setVisibility(View.GONE);
			mLoadMoreLinearLayout.addView(mLoadMoreTextView);
			mIsListViewFooterAdded=true;			
		}
		
	}
	
	/**
	 * Detaches both footer views and hides the container when no further page is expected;
	 * resetting the flag would let addFooter attach them again.
	 */
	private void removeFooter(){		
		mLoadMoreLinearLayout.removeAllViews();
		mLoadMoreLinearLayout.setVisibility(View.GONE);
		mIsListViewFooterAdded=false;		
	}
	
	private void showDivider(){
		if(mLoadMoreDividerTextView!=null){
			mLoadMoreDividerTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showFooter(){
		mLoadMoreLinearLayout.setVisibility(View.VISIBLE);
		if(mLoadMoreTextView!=null){
			mLoadMoreTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideFooter(){
		if(mLoadMoreTextView!=null){
			mLoadMoreTextView.setVisibility(View.GONE);
		}
	}
	
	private void hideLoadMoreDivider(){
		if(mLoadMoreDividerTextView!=null){
			mLoadMoreDividerTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes the container visible and changes only the footer's text; the divider visibility is
	 * left as it is.
	 */
	private void updateFooter(String newFooterText){
		mLoadMoreLinearLayout.setVisibility(View.VISIBLE);
		if(mLoadMoreTextView!=null){
			WidgetUtils.updateLoadMoreFooterView(mLoadMoreTextView, newFooterText);
		}
	}
	
	/**
	 * Treats a missing adapter the same as an empty one.
	 */
	private boolean isEmpty(){
		return  (!(mCommentStreamArrayAdatper != null) || mCommentStreamArrayAdatper.isEmpty());
    }
	
	private int count(){
		return (!(mCommentStreamArrayAdatper != null))?0:mCommentStreamArrayAdatper.getCount();
    }
	
	/**
	 * Acts on the stored exception by code: 4 (network IO) goes to either a delayed retry or a
	 * try-again dialog, 400 shows a toast chosen by mDataRequestTypeId, and 401 logs out and
	 * reopens the login screen with this intent. Other codes are ignored. The exception is always
	 * cleared at the end so a later failure is not mixed up with this one.
	 */
	private void handleException(){
		if(mException!=null){
			int exceptionCode = mException.getExceptionCode();
			switch(exceptionCode){
			case 4: // network connection IO exception
				mIsInfoRetrieved = false;
				// mRetryNo is reset to 0 by every successful task, so this count grows only across
				// consecutive failures.
				mRetryNo ++;
				if(mRetryNo<=0){
					long delay = 500;
					Timer timer = new Timer();
					try{
						timer.schedule(new TimerTask(){
							public void run(){
								// The timer fires on a background thread; tryAgain touches views
								// and starts AsyncTasks, so it is posted back to the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
								}
								}, delay); 
						mIsInfoRetrieved =true;
					}catch(java.lang.IllegalArgumentException e){
						
					}catch(java.lang.IllegalStateException e){
						
					}
				}else{
					// Progress is stopped before the dialog so the indicator does not stay over
					// it; while paused, neither the dialog nor the progress stop happens here.
					if(!mIsPaused){
						onStopLoading();
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
					
				}
				break;
			case 400: // bad request
				// Requests 23 and 24 share the comments message; unknown request types show
				// nothing so the user is not interrupted.
				switch(mDataRequestTypeId){
				case 20:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Retrieve_Status), Toast.LENGTH_LONG).show();
					break;
				case 23:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Failt_To_Retrieve_Comments), Toast.LENGTH_LONG).show();
					break;
				case 24:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Failt_To_Retrieve_Comments), Toast.LENGTH_LONG).show();
					break;
				case 50:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Retrieve_Reply_To_User), Toast.LENGTH_LONG).show();
					break;
				case 101:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Rate_Status), Toast.LENGTH_LONG).show();
					break;
				case 102:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Favorite_Status), Toast.LENGTH_LONG).show();
					break;
				default:
					//do nothing, do not interrupt user;
				}
				break;
			case 401: // not authorized
				// The stored login is dropped first, so the login screen starts from a logged-out
				// state and can return to this screen through the passed intent.
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, this.getIntent());
				finish();
				break;
			default:
				
			}
		mException=null;
		}
	}
	
	/**
	 * Re-runs only what failed. Any failed status-related fetch resets all four flags and calls
	 * doGetStream, which skips parts already loaded. For example, an IO failure on older comments
	 * leaves mIsOlderCommentsRetrieved false; this resets it and calls loadMore, which recomputes
	 * mBeforeTime from the last loaded comment.
	 */
	private void tryAgain(){
		if(!mIsStatusRetrieved || !mIsToStatusRetrieved || !mIsToRootStatusRetrieved || !mIsToUserRetrieved){
			mIsStatusRetrieved = true;
			mIsToStatusRetrieved = true;
			mIsToRootStatusRetrieved = true;
			mIsToUserRetrieved = true;		
			doGetStream();
		}
		
		if(!mIsLatestCommentsRetrieved){
			mIsLatestCommentsRetrieved = true;
			restartLoad();
		}
		
		if(!mIsOlderCommentsRetrieved){
			mIsOlderCommentsRetrieved = true;
			loadMore();
		}
		
		if(!mIsFavoriteStatusSuccess){
			mIsFavoriteStatusSuccess = true;
			doFavoriteStatus();
		}
		
		if(!mIsPostOpinionSuccess){
			mIsPostOpinionSuccess = true;
			doPostOpinion();
		}
		
	}

    /**
     * Shows a dialog whose positive button calls tryAgain; the negative button only closes it,
     * leaving the failed flags false until another retry.
     */
    private void tryAgain(String title, String value){
	    new AlertDialog.Builder(this)
	    	.setTitle(title)
	        .setMessage(value)
	        .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int i) {
	            	tryAgain();
	            }            
	        })
	        .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int i) {
	            	dialog.cancel(); 
				}
	        }).show();
	}
    
	 /**
	  * Highlights the footer while loading; onStopLoading restores its white background.
	  */
	 private View.OnClickListener mLoadMoreButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rectangle_green);
				loadMore();			
			}
		};
		
		/**
		 * Resets all three paging values and empties the comment adapter before asking for the
		 * newest page, so the list is rebuilt from scratch.
		 */
		private void restartLoad(){		
			mAfterTime = 0;
			mBeforeTime = 0;			
			mPageNo = 0;
			
			if(!isEmpty()){
				mCommentStreamArrayAdatper.cleanup();				
			}			
			doGetLatestCommentStream();
		}

		/**
		 * Pages backwards from the oldest loaded comment: if the last item was created at 5000,
		 * mBeforeTime becomes 5000 and the next request asks for comments before that time.
		 * Nothing is requested when the list is empty or that time is not positive.
		 */
		private void loadMore(){
			if(!isEmpty() && mCommentStreamArrayAdatper != null && mCommentStreamArrayAdatper.getCount()>0){
				StreamCTO streamVO = (StreamCTO)mCommentStreamArrayAdatper.getItem(mCommentStreamArrayAdatper.getCount()-1);
				if(streamVO != null){
					long mLastRecordTime = streamVO.getCreatedAt();
					if(mLastRecordTime>0){
						mBeforeTime=mLastRecordTime;
						mAfterTime=0;
						mPageNo=0;
						doGetOlderCommentStream();	
					}
				}
			}
	    }
		
		/**
		 * Paired with onStopLoading; called from the onPreExecute of the tasks that show progress.
		 */
		private void onRetrieveBegin(){
			mIsLoading=true;
			showProgress();
		}
		
    	/**
    	 * Also resets the load-more footer background set green by its click listener.
    	 */
    	private void onStopLoading(){
    		mIsLoading=false;
    		hideProgress();
    		mLoadMoreTextView.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
    	}
    	
    	/**
    	 * Starts at most one latest-comments task at a time, and only when the status id is known;
    	 * a second call while one is running only logs a warning.
    	 */
    	private void doGetLatestCommentStream(){
    		if((mGetLatestCommentStreamTask != null) && (mGetLatestCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING))
            {                
                Log.w(TAG,"Already retrieving latest public stream.");

            }
            else
            {
            	if(mSid>0){

            		mIsLoading = true;
					mRequestTypeId = 1;
					mGetLatestCommentStreamTask = new GetLatestCommentStreamTask().execute(mAfterTime);
            	}
            }
    		
    	}
    	/**
    	 * Starts at most one older-comments task at a time; the cursor is the mBeforeTime that
    	 * loadMore has just set.
    	 */
    	private void doGetOlderCommentStream(){
    		if((mGetOlderCommentStreamTask != null) && (mGetOlderCommentStreamTask.getStatus() == AsyncTask.Status.RUNNING))
            {                
                Log.w(TAG,"Already retrieving older user public stream.");

            }
            else
            {
            	if(mSid>0){

            		mIsLoading=true;
            		mRequestTypeId = 2;
					mGetOlderCommentStreamTask = new GetOlderCommentStreamTask().execute(mBeforeTime);
            	}
            }
    		
    	}

    	/**
    	 * Starts up to four independent fetches. The status itself is fetched only when no status
    	 * or no text is held. The reply-to and root sections are fetched only while their adapters
    	 * are empty, so a retry reloads only what is missing.
    	 */
    	public void doGetStream(){    		
    		if(mSid>0 && (mUserStatusCTO==null || mUserStatusCTO.getText()==null)){
    			if((mGetStreamTask != null) && (mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {                
	                Log.w(TAG,"Already retrieving older user public stream.");
	            }else {
					mGetStreamTask = new GetStreamTask().execute(mSid);
	            }
    		}
    		
    		// The section is made visible before the fetch so its place in the layout is reserved
    		// while the post loads.
    		if(mToSid>0){
				mResponseToStreamLinearLayout.setVisibility(View.VISIBLE);
    			if((mGetRespondToStreamTask != null) && (mGetRespondToStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {                
	                Log.w(TAG,"Already retrieving older user public stream.");
	            }else if(mRespondToStreamArrayAdatper.isEmpty()) {
	            	mGetRespondToStreamTask = new GetRespondToStreamTask().execute(mToSid);
	            }					
			}
    		
			// The root is shown separately only when it differs from the direct parent: with toSid
			// 7 and toRootSid 7 only the reply-to section appears, while toSid 7 and toRootSid 3
			// shows both.
			if(mToRootSid>0 && mToRootSid!=mToSid){
				mResponseToRootStreamLinearLayout.setVisibility(View.VISIBLE);
				if((mGetRespondToRootStreamTask != null) && (mGetRespondToRootStreamTask.getStatus() == AsyncTask.Status.RUNNING)) {                
	                Log.w(TAG,"Already retrieving older user public stream.");
	            }else if(mRespondToRootStreamArrayAdatper.isEmpty()) {
	            	mGetRespondToRootStreamTask = new GetRespondToRootStreamTask().execute(mToRootSid);
	            }

			}
			
			// The addressed user is shown only for statuses that are not replies, i.e. when
			// neither parent id is positive.
			if(mToUid>0 && mToSid<=0 && mToRootSid<=0){
				mResponseToUserLinearLayout.setVisibility(View.VISIBLE);
				if((mGetToUserTask != null) && (mGetToUserTask.getStatus() == AsyncTask.Status.RUNNING)) {                
	                Log.w(TAG,"Already retrieving older user public stream.");
	            }else if(mRespondToUserArrayAdapter.isEmpty()){
	            	mGetToUserTask = new GetToUserTask().execute(mToUid);
	            }
				
			}
			
	    }	
    	/**
    	 * Posts the opinion already stored in mSelectedOpinionIntentTypeId; a tap while a post is
    	 * running is dropped with a warning.
    	 */
    	private void doPostOpinion(){
    		if(mSid>0){
    			if((mPostOpinionTask != null) && (mPostOpinionTask.getStatus() == AsyncTask.Status.RUNNING)) {                
	                Log.w(TAG,"Already retrieving older user public stream.");
	            }else {
	            	mIsLoading=true;
					mPostOpinionTask = new PostOpinionTask().execute(mSid);
	            }
    		}
    	}
    	
    	/**
    	 * Requires a known status id; at most one favorite request runs at a time.
    	 */
    	private void doFavoriteStatus(){
    		if(mSid>0){    		
	    		if((mFavoriteStatusTask != null) && (mFavoriteStatusTask.getStatus() == AsyncTask.Status.RUNNING)) {                
	                Log.w(TAG,"Already retrieving older user public stream.");
	            }else {
	            	mIsLoading=true;
	            	mFavoriteStatusTask = new FavoriteStatusTask().execute(mSid);
	            }
    		}		
    	}
    	
    	/**
    	 * Runs no request; its task only re-renders the status text and source link on the UI
    	 * thread.
    	 */
    	private void doUpdateStatus(){
			if((mUpdateStatusTask != null) && (mUpdateStatusTask.getStatus() == AsyncTask.Status.RUNNING)) {                
                Log.w(TAG,"Already retrieving older user public stream.");
            }else {
				mUpdateStatusTask = new UpdateStatusTask().execute();
            }
			
		}
        
        /**
         * Loads the newest page of comments for mSid. doInBackground reads the id and paging
         * fields directly rather than its parameter. A null return means the request threw, while
         * an empty list means there are no comments.
         */
        private class GetLatestCommentStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

            @Override
            public void onPreExecute() {
            	onRetrieveBegin();
            }

            @Override
            public void onProgressUpdate(Void... progress) {

            }

            @Override
            public ArrayList<StreamCTO> doInBackground(Long... params) {           
        		ArrayList<StreamCTO> retValList = new ArrayList<StreamCTO>();
                try
                {
                	retValList = UserStatusTOA.getLatestStatusResponseStreamTimeList(mSid, mPageNo, mPageSize, mAfterTime);      
                    if(isCancelled()) retValList = retValList;                                   	                   
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                	mException=ex;
                	// Null, not an empty list, tells onPostExecute that the request failed and
                	// mException holds the cause.
                	retValList = null;
                } 
                return retValList;
            }
    
            @Override
            public void onPostExecute(ArrayList<StreamCTO> result) {
            	if (result != null) {
            		mRetryNo = 0;
            	}
            	mIsLatestCommentsRetrieved = true;
                if (result != null && !result.isEmpty()) {                                	
                	mCommentStreamArrayAdatper.refresh(result,1);
                	mCommentStreamListView.refresh(1);

                	// With mPageSize 20 the threshold is 13.2: a page of 13 or fewer comments
                	// removes the footer as the last page, while 14 or more shows the divider and
                	// the load-more text.
                	if(result.size()<mPageSize*0.66f){
                		removeFooter();
                	}else{
                		showDivider();
                		updateFooter(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
                		 
                	}
                	
                    mGetLatestCommentStreamTask = null;
                	onStopLoading();
                } else {
                	mGetLatestCommentStreamTask = null;
                	if(mException!=null){
                		mIsLatestCommentsRetrieved = false;
	                	mDataRequestTypeId = 23;
	                	handleException();
                	}
                }
                // onStopLoading may run twice on success; hideProgress tolerates this because it
                // checks for null.
                onStopLoading();
                mGetLatestCommentStreamTask = null;              
            }
        }
        
        /**
         * Loads comments older than mBeforeTime and adds them to the same adapter with refresh
         * mode 2, in contrast to mode 1 used for the newest page.
         */
        private class GetOlderCommentStreamTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {

            @Override
            public void onPreExecute() {
                 onRetrieveBegin();
            }

            @Override
            public void onProgressUpdate(Void... progress) {

            }

            @Override
            public ArrayList<StreamCTO> doInBackground(Long... params) {            		
        		ArrayList<StreamCTO> retValList = new ArrayList<StreamCTO> ();
                try
                {                	
                	retValList = UserStatusTOA.getOlderStatusResponseStreamTimeList(mSid, mPageNo, mPageSize, mBeforeTime);
                    if(isCancelled()) retValList = retValList;   
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + ex.getMessage(), ex);
                	  
                	mException = ex;
                	retValList = null;
                } 
                return retValList;
            }
    
            @Override
            public void onPostExecute(ArrayList<StreamCTO> result) {      
            	if (result != null) {
            		mRetryNo = 0;
            	}
            	mIsOlderCommentsRetrieved = true;
                if (result != null && !result.isEmpty()) {                	
                	mCommentStreamArrayAdatper.refresh(result,2);
                	mCommentStreamListView.refresh(2);

                	// Same 13.2 threshold as the latest page: a short page means no older comments
                	// remain, so the footer goes away.
                	if(result.size()<mPageSize*0.66f){
                		removeFooter();
                	}else{
                		showDivider();
                		showFooter();
                	}
                	
                    mGetOlderCommentStreamTask = null;
                	onStopLoading();

                } else {
                	mGetOlderCommentStreamTask = null;
                	if(mException!=null){
                		mIsOlderCommentsRetrieved = false;
	                	mDataRequestTypeId = 24;
	                	handleException();	                	
                	}else{
                		// An empty page without an error means there is nothing older, so the
                		// footer is removed.
                		removeFooter();
                	}
                }
                mGetOlderCommentStreamTask = null;
                onStopLoading();
            }
        }
        
        /**
         * Fetches the full status for mSid when the intent did not carry its text. On success the
         * stream is cast to UserStatusCTO, which replaces the held status before the map and
         * header are redrawn; a stream of another type would throw ClassCastException.
         */
        private class GetStreamTask extends AsyncTask<Long, Void, StreamCTO> {

            @Override
            public void onPreExecute() {

            }
    
            @Override
            public void onProgressUpdate(Void... progress) {

            }
    
            @Override
            public StreamCTO doInBackground(Long... params) {            		
        		StreamCTO refStreamCTO = null;
                try
                {
                	refStreamCTO = UserStreamTOA.getStream(mSid, (byte) 1);                                	                   
                	if(isCancelled()) refStreamCTO = refStreamCTO;  
                	
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                	mException = ex;
                } 
                return refStreamCTO;
    
            }
    
            @Override
            public void onPostExecute(StreamCTO result) {   
            	mIsStatusRetrieved = true;
                if (result != null) {                	                	
                	mRetryNo = 0;
                	mUserStatusCTO = (UserStatusCTO)result;
                	populateMap();
                	updateViewContent();
                	mGetStreamTask = null;
                } else {
                	mGetStreamTask = null;
                	if(mException!=null){
                		mIsStatusRetrieved = false;
	                	mDataRequestTypeId = 20;
	                	handleException();	                	
                	}
                }
                mGetStreamTask = null;
            }
        }
        
        /**
         * Fetches the single post this status answers, using the id passed to execute, and shows
         * it as a one-item list.
         */
        private class GetRespondToStreamTask extends AsyncTask<Long, Void, StreamCTO> {

            @Override
            public void onPreExecute() {

            }
    
            @Override
            public void onProgressUpdate(Void... progress) {

            }
    
            @Override
            public StreamCTO doInBackground(Long... params) {            		
               long streamId = params[0].longValue();
               StreamCTO refStreamCTO = null;
                try
                {
                	refStreamCTO = UserStreamTOA.getStream(streamId, (byte) 1);                                	                   
                	if(isCancelled()) refStreamCTO = refStreamCTO;  
                	
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                	mException = ex;
                } 
                return refStreamCTO;
    
            }
    
            @Override
            public void onPostExecute(StreamCTO result) {
            	mIsToStatusRetrieved = true;
                if (result != null) {    
                	mRetryNo = 0;
                	ArrayList<StreamCTO> retValList = new ArrayList<StreamCTO>();
                	retValList.add(result);
                	mRespondToStreamArrayAdatper.refresh(retValList,0);
                	mGetRespondToStreamTask = null;

                } else {
                	mGetRespondToStreamTask = null;
                	if(mException!=null){
                		mIsToStatusRetrieved = false;
	                	// Uses the same request code as the main status fetch, so a bad request
	                	// shows the status-failure toast.
	                	mDataRequestTypeId = 20;
	                	handleException();	                	
                	}
                }
                mGetRespondToStreamTask = null;
            }
        }
        
        /**
         * Fetches the conversation root post by the id passed to execute and shows it as a
         * one-item list; doGetStream starts it only when the root differs from the direct parent.
         */
        private class GetRespondToRootStreamTask extends AsyncTask<Long, Void, StreamCTO> {

            @Override
            public void onPreExecute() {

            }
    
            @Override
            public void onProgressUpdate(Void... progress) {

            }
    
            @Override
            public StreamCTO doInBackground(Long... params) {            		
              long streamId = params[0].longValue();
              StreamCTO refStreamCTO = null;
                try
                {
                	refStreamCTO = UserStreamTOA.getStream(streamId, (byte) 1);                                	                   
                	if(isCancelled()) refStreamCTO = refStreamCTO;  
                	
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                	mException = ex;
                } 
                return refStreamCTO;
    
            }
    
            @Override
            public void onPostExecute(StreamCTO result) {
            	mIsToRootStatusRetrieved = true;
                if (result != null) {    
                	mRetryNo = 0;
                	ArrayList<StreamCTO> retValList = new ArrayList<StreamCTO>();
                	retValList.add(result);
                	mRespondToRootStreamArrayAdatper.refresh(retValList,0);
                	mGetRespondToRootStreamTask = null;

                } else {
                	mGetRespondToRootStreamTask = null;
                	if(mException!=null){
                		mIsToRootStatusRetrieved = false;
	                	mDataRequestTypeId = 20;
	                	handleException();	                	
                	}
                }
                mGetRespondToRootStreamTask = null;
            }
        }
        
        /**
         * Fetches the user this status was addressed to, reading mToUid directly instead of the
         * Integer parameter, and shows it as a one-item list.
         */
        private class GetToUserTask extends AsyncTask<Integer, Void, UserCTO> {

            @Override
            public void onPreExecute() {

            }
    
            @Override
            public void onProgressUpdate(Void... progress) {

            }
    
            @Override
            public UserCTO doInBackground(Integer... params) {            		
              UserCTO refUserCTO = null;
                try
                {
                	refUserCTO = UserTOA.getUser(mToUid, null, (byte) 1);                                	                   
                	if(isCancelled()) refUserCTO = refUserCTO;  
                	
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
                	mException = ex;
                	
                } 
                return refUserCTO;
    
            }
    
            @Override
            public void onPostExecute(UserCTO result) {      
            	mIsToUserRetrieved = true;
                if (result != null) {    
                	mRetryNo = 0;
                	ArrayList<UserCTO> retValList = new ArrayList<UserCTO>();
                	retValList.add(result);
                	mRespondToUserArrayAdapter.refresh(retValList,0);
                	
                	mGetToUserTask = null;

                } else {
                	mGetToUserTask = null;
                	if(mException!=null){
                		mIsToUserRetrieved = false;
	                	mDataRequestTypeId = 50;
	                	handleException();	                	
                	}
                }
                mGetToUserTask = null;
            }
        }
        
        /**
         * Sends the selected opinion for mSid. Success is judged by a stream object under the
         * expected key in the result map, not by the map alone; the counters are then bumped
         * locally without reloading the status.
         */
        private class PostOpinionTask extends AsyncTask<Long, Void, HashMap<String, Object>> {

            @Override
            public void onPreExecute() {
            	onRetrieveBegin();
            }

            @Override
            public void onProgressUpdate(Void... progress) {

            }

            @Override
            public HashMap<String, Object> doInBackground(Long... params) {           
        		byte toObjectTypeId = 0;
                try
                {               	
                	HashMap<String, Object> resultValueMap = UserActivityTOA.createOpinionActivity(mSelectedOpinionIntentTypeId, mSid, (byte) 21, 0, toObjectTypeId, null);
                	return resultValueMap;
            
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "createOpinionActivity  get TOAException: " + ex.getMessage(), ex);
                	mException = ex;
                	return null;
                    
                } 
                
            }
    
            @Override
            public void onPostExecute(HashMap<String, Object> resultValueMap) {
            	mIsPostOpinionSuccess = true;
            	StreamCTO streamCTO = null;
            	if(resultValueMap != null && !resultValueMap.isEmpty()) {      
            		streamCTO = (StreamCTO)resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");                               
                }
                if (streamCTO != null) {    
                	mRetryNo = 0;
                	                	
                	if(mUserStatusCTO!=null ){
                		// opinion type ids: 252 dislike, 253 pass by, 254 like, 255 cool, 256 awesome
                		switch(mSelectedOpinionIntentTypeId){               		
    					case 252:
    						// The count is incremented as an int and narrowed back to short: 41
    						// becomes 42, but 32767 would wrap to -32768. Opinion types outside
    						// the listed five leave every count unchanged.
    						mUserStatusCTO.setDislikeNo(Integer.valueOf(mUserStatusCTO.getDislikeNo()+1).shortValue());
    						break;
    					case 253:
    						mUserStatusCTO.setPassbyNo(Integer.valueOf(mUserStatusCTO.getPassbyNo()+1).shortValue());
    						break;
    					case 254:
    						mUserStatusCTO.setLikeNo(Integer.valueOf(mUserStatusCTO.getLikeNo()+1).shortValue());
    						break;
    					case 255:
    						mUserStatusCTO.setCoolNo(Integer.valueOf(mUserStatusCTO.getCoolNo()+1).shortValue());
    						break;
    					case 256:
    						mUserStatusCTO.setAwesomeNo(Integer.valueOf(mUserStatusCTO.getAwesomeNo()+1).shortValue());
    						break;
                		}
                	}else{
                		DebugUtils.logInfo(TAG, "streamCTO is null for post opinion");
                	}
                	updateOpinionStatistics();
                	// The same result map may carry a reward, which is shown over the layout when
                	// present.
                	onRewardReceived(resultValueMap);
                	mPostOpinionTask = null;
                	onStopLoading();
                } else {
                	mPostOpinionTask = null;
                	if(mException!=null){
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
         * Marks mSid as a favorite; success again requires a stream object in the result map,
         * after which any reward in that map is shown.
         */
        private class FavoriteStatusTask extends AsyncTask<Long, Void, HashMap<String, Object>> {
   
            @Override
            public void onPreExecute() {
            	onRetrieveBegin();
            }

            @Override
            public void onProgressUpdate(Void... progress) {

            }

            @Override
            public HashMap<String, Object> doInBackground(Long... params) {           
                try
                {
                	HashMap<String, Object> resultValueMap = UserActivityTOA.createFavoriteStatusActivity(mSid, null, 0, null);
                	return resultValueMap;
            
                }
                catch (TOAException ex)
                {
                	DebugUtils.logError(TAG, "createOpinionActivity  get TOAException: " + ex.getMessage(), ex);
                	mException = ex;
                	return null;
                } 
            }
    
            @Override
            public void onPostExecute(HashMap<String, Object> resultValueMap) {
            	mIsFavoriteStatusSuccess = true;
            	StreamCTO streamCTO = null;
            	if(resultValueMap != null && !resultValueMap.isEmpty()) {      
            		streamCTO = (StreamCTO)resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");  
                }
                if (streamCTO != null) {    
                	mRetryNo = 0;
                	onRewardReceived(resultValueMap);
                	mFavoriteStatusTask = null;
                	onStopLoading();
                } else {
                	mFavoriteStatusTask = null;
                	if(mException!=null){
                		mIsFavoriteStatusSuccess = false;
	                	mDataRequestTypeId = 102;
	                	handleException();	                	
                	}        	
                }
                onStopLoading();
                mFavoriteStatusTask = null;
            	
            }
        }
        
        /**
         * Performs no network work: doInBackground returns 0 at once, and onPostExecute looks up
         * the WebViews again if needed and re-renders the status text and source link from the
         * held status.
         */
        private class UpdateStatusTask extends AsyncTask<Void, Void, Integer> {

            @Override
            public void onPreExecute() {
            	onRetrieveBegin();
            }
    
            @Override
            public void onProgressUpdate(Void... progress) {

            }
    
            @Override
            public Integer doInBackground(Void... params) {            		
        		
              return 0;
    
            }
    
            @Override
            public void onPostExecute(Integer result) {      
            	prepareWebViews();
            	updateStatus();
        		updateSourceLink();
       
            }
        }
        
        
	
}

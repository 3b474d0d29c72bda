/*
 * Shows one user's profile on a map screen: name, avatar, bio, follow counts, current status and
 * last check-in place, with buttons that open related screens or check the viewer in at that same
 * place. A launch carries either a ready UserCTO, a uid, or a user name with a type id;
 * parseIntent reads these, and onCreate then binds the views, starts a fetch when one is needed,
 * draws what it already has and wires the buttons. Three AsyncTask subclasses do the network work
 * off the UI thread and report back by writing the shared fields mUserCTO and mUid and the views.
 * Each task is held in a field that blocks a second run while one is running, is cleared in its
 * onPostExecute, and is cancelled in onDestroy.
 */
package com.draveno.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.place.V1_PlaceShowActivity;
import com.draveno.activity.stream.UserSelfStreamActivity;
import com.draveno.activity.tab.PlaceNearbyStreamUserTabActivity;
import com.draveno.activity.tab.UserStatusUpdateTabActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.fao.PreferenceFAO;
import com.draveno.map.MapUtils;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserAvatarPhotoTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserTOA;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
import com.draveno.widget.WidgetUtils;

import java.util.HashMap;

/**
 * Extends MapActivity because the layout holds a MapView, which the Maps library only allows
 * inside a MapActivity.
 */
public class V1_UserShowActivity extends MapActivity {
	private static final String TAG = "com.foobar.activity.UserShowActivity";
    
    /**
     * Saved-state key that is set to true only when the user fetch is running at the moment the
     * state is saved.
     */
    private static final String SIS_RUNNING_KEY = "running";

    private static final long REFRESH_THRESHOLD_FOLLOWERS = 12 * 3600 * 1000; //12 hours
    private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000; // 5 minutes

    private TextView mProgressTextView;
    private ImageView mUserAvatarImageView;
    private TextView mUserNameTextView;
    private TextView mUserMetaTextTextView;
    private ImageView mStreamPhotoImageView;
    private TextView mStreamTextTextView;
    private Button mViewUserStreamButton;
    private Button mViewUserAlbumButton;
    private Button mViewUserFollowersButton;
    private Button mViewUserFollowingUsersButton;
    private Button mViewUserFollowingPlacesButton;
    private TextView mUserFullNameTextView;
    private TextView mUserBioTextView;
    private TextView mUserSexTextView;
    private TextView mUserHomepageTextView;
    private Button mReplyButton;
    private Button mDMButton;
    private Button mJoinPlaceButton;
    private Button mFriendshipButton;
    
    private MapView mMapView;
	private Button mViewPlaceButton;

    /**
     * Handles of the background tasks. Each is non-null from execute until its onPostExecute
     * clears it, and doGetUser, doGetUserAvatarPhoto and doCheckinActivity refuse to start a
     * second run while the held one is RUNNING.
     */
    private AsyncTask<Integer, Void, UserCTO> mGetUserTask;
    private AsyncTask<UserCTO, UserAvatarPhotoTO, Integer> mGetUserAvatarPhotoTask;
    private AsyncTask<PlaceTO, Void, PlaceTO> mCheckinActivityTask;
    private AsyncTask<Long, Void, StreamCTO> mGetStreamTask;

    private static final String INTENT_ACTION = "com.foobar.action.user.UserShow";
    
	private ImageTOA mImageTOA;

    private static final String INTENT_EXTRA_USER_ID = "uid";
    /**
     * Id of the shown user, where 0 means no id is known yet. It is set from the intent, replaced
     * by the uid of any UserCTO's UserTO, and read at click time by the buttons that open per-user
     * screens.
     */
    private int mUid = 0;
    private static final String INTENT_EXTRA_USER_NAME = "UserName";
    /**
     * Name and type id are passed by GetUserTask along with the uid to look the user up, which
     * lets a launch by name work while mUid is still 0.
     */
    private String mUserName = null;
    private static final String INTENT_EXTRA_USER_TYPE_ID = "UserTypeId";
    private byte mUserTypeId = 0;

    private static final String INTENT_EXTRA_USER_CTO = "UserCTO";
    /**
     * Profile being shown, either passed in the intent or filled in by GetUserTask; null until one
     * of these supplies it, and the place buttons check for that null.
     */
    private UserCTO mUserCTO = null;
    boolean mShouldRetrieveUser = false;

    boolean mShouldRetrieveCurrentStatus = false;

    /**
     * Launches by uid only, so the screen fetches the whole profile itself before anything is
     * drawn.
     */
    public static void show(Context context, int uid) {
        final Intent intent = new Intent(context, V1_UserShowActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_ID, uid);
        context.startActivity(intent);
    }
    
    /**
     * Launches with a profile already in hand, so the screen draws it at once and only downloads
     * images missing from the local cache; putExtra needs UserCTO to be Parcelable.
     */
    public static void show(Context context, UserCTO userCTO) {
        final Intent intent = new Intent(context, V1_UserShowActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_CTO, userCTO);
        context.startActivity(intent);
    }
    
    /**
     * Launches by name; the lookup then runs with uid 0. The type id is sent as an int and cut to
     * a byte when read back.
     */
    public static void show(Context context, String userName, int userTypeId) {
        final Intent intent = new Intent(context, V1_UserShowActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_NAME, userName);
        intent.putExtra(INTENT_EXTRA_USER_TYPE_ID, userTypeId);
        context.startActivity(intent);
    }

    /**
     * Reads every extra, with Bundle defaults of null for a missing object or string and 0 for a
     * missing int. A UserCTO that has a UserTO overrides any uid extra, so a launch carrying both
     * takes the profile's uid.
     */
    private void parseIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mUserCTO = (UserCTO)extras.getParcelable(INTENT_EXTRA_USER_CTO);

            mUid = extras.getInt(INTENT_EXTRA_USER_ID);
            mUserName = extras.getString(INTENT_EXTRA_USER_NAME);
            // The cast keeps the low 8 bits of the int: 5 stays 5, while 300 becomes 44.
            mUserTypeId = (byte) extras.getInt(INTENT_EXTRA_USER_TYPE_ID);
            
            if ( mUserCTO != null ) {
            	UserTO userTO = mUserCTO.getUserTO();
            	if ( userTO != null ) {
                	mUid = userTO.getUid();
            	}
            }

        }
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	    	
        super.onCreate(savedInstanceState);
        
        // Checked before any view is bound. When not logged in, the login screen is given this
        // intent and the activity finishes; the return is needed because finish does not end
        // onCreate by itself.
        if ( !LoginAuth.isLogin() ) {
        	UserLoginActivity.show(this, getIntent());
        	finish();
        	return;
        }

        final Intent intent = getIntent();
        // parseIntent must run before prepareData and populateView, since both branch on the
        // fields it sets.
        parseIntent(intent);
        setContentView(R.layout.user_show_activity);
        
        mProgressTextView = (TextView)findViewById(R.string.user_show_Progress_TextView);

        mUserAvatarImageView = (ImageView)findViewById(R.string.user_show_User_Avatar_ImageView);
        mUserNameTextView = (TextView)findViewById(R.string.user_show_User_Name_TextView);
        mUserMetaTextTextView = (TextView)findViewById(R.string.user_show_User_MetaText_TextView);
        mStreamPhotoImageView = (ImageView)findViewById(R.string.user_show_Current_Status_Photo_ImageView);
        mStreamTextTextView = (TextView)findViewById(R.string.user_show_Current_Status_Text_TextView);
        mViewUserStreamButton = (Button)findViewById(R.string.user_show_View_User_Stream_Button);
        mViewUserAlbumButton = (Button)findViewById(R.string.user_show_View_User_Photo_Album_Button);
        mViewUserFollowersButton = (Button)findViewById(R.string.user_show_View_Followers_Button);
        mViewUserFollowingUsersButton = (Button)findViewById(R.string.user_show_View_Following_Users_Button);
        mViewUserFollowingPlacesButton = (Button)findViewById(R.string.user_show_View_Following_Places_Button);

        mUserFullNameTextView = (TextView)findViewById(R.string.user_show_Full_Name_TextView);
        mUserBioTextView = (TextView)findViewById(R.string.user_show_About_Me_TextView);
        mUserSexTextView = (TextView)findViewById(R.string.user_show_Sex_TextView);
        mUserHomepageTextView = (TextView)findViewById(R.string.user_show_Homepage_TextView);

        mReplyButton = (Button)findViewById(R.string.user_show_Reply_to_User_Button);
        mDMButton = (Button)findViewById(R.string.user_show_DM_User_Button);
        mJoinPlaceButton = (Button)findViewById(R.string.user_show_Join_to_Same_Place_Button);
        mFriendshipButton = (Button)findViewById(R.string.user_show_Friendship_Button);
        
        mMapView = (MapView)findViewById(R.string.user_show_Map_View_MapVIew);
        mViewPlaceButton = (Button)findViewById(R.string.user_show_View_Place_Button);

        // Views are bound before these calls because populateView and the fetch result both write
        // to them; a fetch started here delivers its result on the UI thread only after onCreate
        // returns, and the listeners are attached last.
        prepareData();
        populateView();
        prepareAction();

    }

    private void prepareData() {
        // A fetch starts only when no UserCTO came with the intent and a positive uid or a user
        // name is known. A launch carrying only a name fetches by that name with mUid at 0.
        if ( mUserCTO == null && (mUid > 0 || !StringUtils.isNullOrEmpty(mUserName))) {
        	mShouldRetrieveUser = true;
        }
        if ( mShouldRetrieveUser ) {
        	// Only the uid is passed; the name and type id reach the task through the activity's
        	// fields.
        	doGetUser(mUid);
        }
    }

    /**
     * Draws a profile that arrived with the intent; a fetched profile is drawn by GetUserTask
     * instead. The image task starts only when populateUserAndStream found a picture missing from
     * the cache.
     */
    private void populateView() {
    	if ( mUserCTO != null ) {
    		boolean shouldRetrieveAvatarPhoto = populateUserAndStream(mUserCTO);
    		if ( shouldRetrieveAvatarPhoto ) {
    			doGetUserAvatarPhoto(mUserCTO);
    		}
    	}
    }
    
    /**
     * Every listener reads mUid and mUserCTO when tapped, not when attached, so a profile fetched
     * by name enables these buttons as soon as GetUserTask has set the fields.
     */
    private void prepareAction() {
        mViewUserStreamButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A uid of 0 means no profile has supplied an id yet, so a dialog explains instead
                // of opening the stream; the followers and following buttons below follow the same
                // rule.
                if ( mUid > 0 ) {
                	UserSelfStreamActivity.show(V1_UserShowActivity.this, mUid);
                } else {
                    WidgetUtils.showDialog(V1_UserShowActivity.this,
                    		StringUtils.getLocalizedString(R.string.Dialog_Title_User_ID_Not_Exist),
                    		StringUtils.getLocalizedString(R.string.Dialog_Message_User_ID_Not_Exist));
                }
            }
        });
        
        mViewUserAlbumButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        mViewUserFollowersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ( mUid > 0 ) {
                	UserFollowersActivity.show(V1_UserShowActivity.this, mUid);
                } else {
                    WidgetUtils.showDialog(V1_UserShowActivity.this,
                    		StringUtils.getLocalizedString(R.string.Dialog_Title_User_ID_Not_Exist),
                    		StringUtils.getLocalizedString(R.string.Dialog_Message_User_ID_Not_Exist));
                }
            }
        });
        
        mViewUserFollowingUsersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ( mUid > 0 ) {
                	FollowingUsersActivity.show(V1_UserShowActivity.this, mUid);
                } else {
                    WidgetUtils.showDialog(V1_UserShowActivity.this,
                    		StringUtils.getLocalizedString(R.string.Dialog_Title_User_ID_Not_Exist),
                    		StringUtils.getLocalizedString(R.string.Dialog_Message_User_ID_Not_Exist));
                }
            }
        });
        
        mViewUserFollowingPlacesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        
        mViewPlaceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// A dialog appears when there is no profile or when its place has an empty puid; a
            	// profile that has no place at all makes the tap do nothing.
            	if ( mUserCTO != null ) {
                	PlaceTO placeTO = mUserCTO.getPlaceTO();
                	if ( placeTO != null ) {
                		String puid = placeTO.getPuid();
                		if ( StringUtils.isNullOrEmpty(puid) ) {
                            WidgetUtils.showDialog(V1_UserShowActivity.this,
                            		StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist),
                            		StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
                		} else {
                    		V1_PlaceShowActivity.show(V1_UserShowActivity.this, puid);
                		}
                	}
            	} else {
                    WidgetUtils.showDialog(V1_UserShowActivity.this,
                    		StringUtils.getLocalizedString(R.string.Dialog_Title_Place_ID_Not_Exist),
                    		StringUtils.getLocalizedString(R.string.Dialog_Message_Place_ID_Not_Exist));
            	}
            }

        });

        mFriendshipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other uid buttons, a missing uid here gives no dialog and the tap is
                // simply ignored.
                if ( mUid > 0 ) {
                	FollowUserCreateActivity.show(V1_UserShowActivity.this, mUid);
                }
            }
        });

        mReplyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ( mUid > 0 ) {
                	// The (String) cast gives the null argument a type for overload resolution of
                	// show.
                	UserStatusUpdateTabActivity.show(V1_UserShowActivity.this,
                			0L, mUid, null, (String) null, 0);
                }
            }
        });

        mDMButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        mJoinPlaceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Checks the viewer in at the shown user's current place; with no profile or no
            	// place the tap does nothing.
            	if ( mUserCTO != null ) {
                	PlaceTO placeTO = mUserCTO.getPlaceTO();
                	if ( placeTO != null ) {
                    	doCheckinActivity(placeTO);
                	}
            	}
            }
        });

    }

    /**
     * A null place leaves the map as the layout set it. Otherwise the map is made visible, zoomed
     * to level 16 and centred on the place, and the coordinates are captured as finals for the
     * touch handler.
     */
    private void populateMap( PlaceTO placemarkTO ) {
        if ( placemarkTO != null ) {
			final double latitude = placemarkTO.getLatitude();
			final double longitude = placemarkTO.getLongitude();
            mMapView.setVisibility(View.VISIBLE);
	        Log.i(TAG, "latitude" + latitude + " longitude: " + longitude  );
	        GeoPoint geoPoint = MapUtils.getGeoPoint(latitude, longitude);
	        Log.i(TAG, "geoPoint latitude" + geoPoint.getLatitudeE6() + "longitude: " + geoPoint.getLongitudeE6() );
	    	MapController mapController = mMapView.getController();
	        mapController.animateTo(geoPoint);
	        mMapView.displayZoomControls(true);  
	        mapController.setZoom(16);
	        // setCenter after setZoom puts the point at the centre at the final zoom level.
	        mapController.setCenter(geoPoint);
	        
       	 	// setOnTouchListener replaces any earlier listener, so when the profile is drawn again
       	 	// a tap opens the newest coordinates.
       	 	mMapView.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i(TAG, "MapView touched with mapUri " + MapUtils.getMapUri(latitude, longitude)  );
					if (event.getAction() == MotionEvent.ACTION_UP)
						MapUtils.showMap(V1_UserShowActivity.this, latitude, longitude);
					// Returning true means the embedded map never handles touches itself. A tap
					// opens the external map at this place once, when the finger lifts.
					return true;
				}
       	 	});

	        
	        Log.i(TAG, "geoPoint " + geoPoint );
        }
    }

    // return whether the avatar or status photo should be retrieved
    private boolean populateUserAndStream(UserCTO userCTO) {
    	boolean shouldRetrieveAvatarPhoto = false;
    	if ( userCTO == null ) {
    		shouldRetrieveAvatarPhoto = true;
    	} else {
    		// got UserCTO, display with it
    		shouldRetrieveAvatarPhoto = false;
    		UserCTO localUserCTO = userCTO;
        	UserTO localUserTO = localUserCTO.getUserTO();
        	PlaceTO localPlaceTO = localUserCTO.getPlaceTO();
        	UserStatusCTO localStatusCTO = localUserCTO.getUserStatusCTO();

            if ( localUserTO != null ) {
                mUserNameTextView.setText(localUserTO.getUserName());
                String avatarURL = localUserTO.getAvatarURL("t");
                if ( StringUtils.isNullOrEmpty(avatarURL) ) {
                  	// user only have a default avatar, do nothing
                }
                else {
    	            // A cached avatar is decoded from local storage now; a read failure is logged
    	            // and leaves the image view as it was.
    	            if ( ImageTOA.exists(avatarURL) ) {
    	                try {
    	                    mUserAvatarImageView.setImageBitmap(ImageTOA.getLocal(avatarURL));
    	                } catch ( TOAException ex ) {
    	                    Log.e(TAG, "get avatar from local get TOAException for URL: " + avatarURL, ex);
    	                }
    	            } else {
    	            	// set default avatar
    	   				mUserAvatarImageView.setImageResource(R.drawable.default_avatar);
    	   				
    	   				// then retrieve the real avatar
    	   				shouldRetrieveAvatarPhoto = true;
    	            }
                }
                
                // These four fields are copied as they come, so a missing value just shows as
                // empty text.
                mUserFullNameTextView.setText(localUserTO.getFullname());
                mUserBioTextView.setText(localUserTO.getBio());
                mUserSexTextView.setText(localUserTO.getSex());
                mUserHomepageTextView.setText(localUserTO.getHomepage());
                
                // Counts go straight into the button labels; for example 12 followers gives the
                // label View Followers (12).
                mViewUserFollowersButton.setText("View Followers (" + localUserTO.getFollowerNo() + ")");
                mViewUserFollowingUsersButton.setText("View Following Users (" + localUserTO.getFollowingUserNo() + ")");
                mViewUserFollowingPlacesButton.setText("View Placemarks (" + localUserTO.getFollowingPlaceNo() + ")");
                
                // Values 1, 3 and 4 share the Edit Friendship label, 10 marks the viewer's own
                // profile, and any value outside the listed cases falls back to the label for 0.
                int frienshipTypeId = localUserTO.getFriendshipTypeId();
                switch ( frienshipTypeId )
                {
                	case 0:
                		mFriendshipButton.setText("Follow this User"); //not followed
                		break;
                	case 1:
                		mFriendshipButton.setText("Edit Friendship"); //following
                		break;
                	case 2:
                		mFriendshipButton.setText("Followed by this User"); //followed by
                		break;
                	case 3:
                		mFriendshipButton.setText("Edit Friendship"); //two way
                		break;
                	case 4:
                		mFriendshipButton.setText("Edit Friendship"); //block
                		break;
                	case 10:
                		mFriendshipButton.setText("Yourself");
                		break;
                	default:
                		mFriendshipButton.setText("Follow this User");
                		break;
                }

            }

            
            // Without a place, null is passed in place of the address, so only the check-in time
            // is supplied to the meta text.
            if ( localPlaceTO != null ) {
                mUserMetaTextTextView.setText(TextUtils.buildUserMetaText(new StringBuilder(), 
                		localPlaceTO.getAddress(),
                		localUserCTO.getCheckinTime()));
            } else {
                mUserMetaTextTextView.setText(TextUtils.buildUserMetaText(new StringBuilder(), 
                		null,
                		localUserCTO.getCheckinTime()));
            }

            if ( localStatusCTO != null ) {
                // Only stream type 2 carries a picture. Its status object is cast to
                // PhotoStatusCTO, so a type 2 status of any other class would throw
                // ClassCastException here.
                switch ( localStatusCTO.getStreamTypeId() )
                {
                	case 2: // photo status
	                	PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO)localStatusCTO;
	                	String photoURL = photoStatusCTO.getPhotoURL("s");
	                	if ( StringUtils.isNullOrEmpty(photoURL) ) {
	                		// the stream have no photo, do nothing
	                	} else {
		                	// The photo view is made visible only when a URL exists, so a status
		                	// without a picture leaves it as the layout set it.
		                	mStreamPhotoImageView.setVisibility(View.VISIBLE);
		        	        if ( ImageTOA.exists(photoURL) ) {
		        	            try {
		        	                mStreamPhotoImageView.setImageBitmap(ImageTOA.getLocal(photoURL));
		        	            } catch ( TOAException ex ) {
		        	                Log.e(TAG, "get avatar from local get TOAException for URL: " + photoURL, ex);
		        	            }
		        	        } else {
		        	        	// set default photo
		        	        	mStreamPhotoImageView.setImageResource(R.drawable.default_avatar);
		        	        	
		        	        	// the stream should truly have a photo, go retrieve it
		        	        	shouldRetrieveAvatarPhoto = true;
		        	        }
	                	}
	                	break;
	                default:
	                	break;
                }

                // Runs for every stream type, so a text-only status still shows its text with
                // links.
                TextUtils.linkifyText(mStreamTextTextView, localStatusCTO.getText());
                
            }
            
            // Called even when the place is null, in which case it changes nothing.
            populateMap(localPlaceTO);
    	}
    	
    	return shouldRetrieveAvatarPhoto;
    }

    /**
     * Writes to a view, so every caller must be on the UI thread; the background fetch reaches it
     * through runOnUiThread.
     */
    private void updateProgress(String progress) {
        mProgressTextView.setText(progress);
    }

    private void refresh() {
    }

    /**
     * Shared by GetUserTask and CheckinActivityTask, whose onPreExecute calls it before the
     * background work starts.
     */
    private void onRetrieveBegin() {
        updateProgress("Refreshing...");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when the fetch is not running, so a missing key reads as false.
        if (mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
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
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        
        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
        // onPostExecute, so none of these tasks writes to views or opens a screen after the
        // activity is gone.
        if ( mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING ) {
            mGetUserTask.cancel(true);
        }
        
        if ( mGetUserAvatarPhotoTask != null && mGetUserAvatarPhotoTask.getStatus() == AsyncTask.Status.RUNNING ) {
        	mGetUserAvatarPhotoTask.cancel(true);
        }

        if ( mGetStreamTask != null && mGetStreamTask.getStatus() == AsyncTask.Status.RUNNING ) {
        	mGetStreamTask.cancel(true);
        }

        if ( mCheckinActivityTask != null && mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING ) {
        	mCheckinActivityTask.cancel(true);
        }
        
        super.onDestroy();
    }

    /**
     * Only a RUNNING task blocks the call; once onPostExecute clears the field a later call starts
     * a fresh fetch. A new task object is made each time because an AsyncTask instance can run
     * only once.
     */
    private void doGetUser(int uid) {
        Log.i(TAG, "Attempting to get UserCTO for uid " );
        if ( mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING ) {
            Log.w(TAG, "Already get UserCTO for uid." );
            return;
        } else {
        	mGetUserTask = new GetUserTask().execute(uid);
        }
    }

    /**
     * Called from populateView and after every successful fetch; the running check keeps the two
     * from downloading the same images at once.
     */
    private void doGetUserAvatarPhoto(UserCTO userCTO) {
        Log.i(TAG, "Attempting to retrieve Avatar for User ." );
        if ( mGetUserAvatarPhotoTask != null && mGetUserAvatarPhotoTask.getStatus() == AsyncTask.Status.RUNNING ) {
            Log.w(TAG, "Already retrieving Avatar for User." );
            return;
        }
        mGetUserAvatarPhotoTask = new GetUserAvatarPhotoTask().execute(userCTO);
    }

    /**
     * Routes a downloaded bitmap by its kind: 1 goes to the avatar view, 2 to the status photo
     * view, and any other kind is dropped. It runs on the UI thread through onProgressUpdate.
     */
    private void addAvatarPhotoToUser(UserAvatarPhotoTO userAvatarPhotoTO) {
        if ( userAvatarPhotoTO != null ) {
            switch ( userAvatarPhotoTO.getAvatarOrPhoto() )
            {
            	case 1: // avatar
	            	mUserAvatarImageView.setImageBitmap(userAvatarPhotoTO.getBitmap());
	            	break;
            	case 2: // status photo
	            	mStreamPhotoImageView.setImageBitmap(userAvatarPhotoTO.getBitmap());
	            	break;
            	default:
            		break;
            }
        }
    }
    
    /**
     * placeTO must be non-null, because its address is read for the log before the running check.
     */
    private void doCheckinActivity(PlaceTO placeTO) {
        Log.i(TAG, "Attempting checkin place for place." + placeTO.getAddress());
        if ( mCheckinActivityTask != null && mCheckinActivityTask.getStatus() == AsyncTask.Status.RUNNING ) {
            Log.w(TAG, "CheckinActivityTask is running." );
            return;
        } else {
        	mCheckinActivityTask = new CheckinActivityTask().execute(placeTO);
        }
    }
    
    /**
     * Downloads the avatar and then the photo-status picture of one profile, skipping any URL
     * already cached, since populateUserAndStream drew those from the cache. Each bitmap is handed
     * to the UI thread through publishProgress as soon as it is ready, so the avatar can appear
     * before the photo download even starts.
     */
    private class GetUserAvatarPhotoTask extends AsyncTask<UserCTO, UserAvatarPhotoTO, Integer> {

        private final int ASYNCTASK_CANCELED = 1;
        private final int ASYNCTASK_EXCEPTION_INTERRUPTED = 2;

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(UserAvatarPhotoTO... progress) {
            // Runs on the UI thread; the position is only shown in the progress text.
            updateProgress("set avatar image: " + progress[0].getPosition());
            addAvatarPhotoToUser(progress[0]);
        }

        @Override
        public Integer doInBackground(UserCTO... params) {
        	// params[0] must be non-null, because getUserTO is called on it outside any try block.
        	UserCTO userCTO = params[0];
        	UserTO userTO = userCTO.getUserTO();
        	UserStatusCTO userStatusCTO = userCTO.getUserStatusCTO();
            String curAvatarURL = null;
            // The avatar and photo phases have separate try blocks, so a failed avatar download is
            // logged and the photo is still tried.
            try {
            	if ( userTO != null ) {
            		curAvatarURL = userTO.getAvatarURL("t");
                }
                Log.i(TAG, "Fetch Avatar for:  " + curAvatarURL );
                if ( StringUtils.isNullOrEmpty(curAvatarURL) ) {
                	// do nothing
                } else {
	                // Checked before each download so a cancel from onDestroy stops the task
	                // before the slow network call.
	                if ( isCancelled() ) {
	                    return ASYNCTASK_CANCELED ;
	                }
	                if ( ImageTOA.exists(curAvatarURL) ) {
	                } else {
	                    Bitmap bitmap = ImageTOA.get(curAvatarURL);
	                    if ( bitmap != null ) {
	                    	UserAvatarPhotoTO userAvatarPhotoTO = new UserAvatarPhotoTO(bitmap, 0, 1);
	                        publishProgress(userAvatarPhotoTO);
	                    }
	                }
                }
            } catch ( TOAException ex ) {
                Log.e(TAG, "GetStreamAvatarPhotoTask get TOAException: " + ex.getMessage(), ex );
            } catch ( RuntimeException ex ) {
                Log.e(TAG, "GetStreamAvatarPhotoTask get RuntimeException: " + ex.getMessage(), ex );
            } catch ( Exception ex ) {
                Log.e(TAG, "GetStreamAvatarPhotoTask get Exception: " + ex.getMessage(), ex );
            }

            // The second phase reuses curAvatarURL to hold the status photo URL.
            if ( userStatusCTO != null ) {
            	switch ( userStatusCTO.getStreamTypeId() ) {
                	case 2: // photo status
	            		try {
	            	    	PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO)userStatusCTO;
	        	            curAvatarURL = photoStatusCTO.getPhotoURL("s");
	        	            if ( StringUtils.isNullOrEmpty(curAvatarURL) ) {
	        	            	// the stream have no photo, do nothing
	        	            } else {
		        	            if ( isCancelled() ) {
		        	                return ASYNCTASK_CANCELED ;
		        	            }
		        	            if ( ImageTOA.exists(curAvatarURL) ) {
		        	            } else {
		        	                Bitmap bitmap = ImageTOA.get(curAvatarURL);
		        	                Log.i(TAG, "Fetch Avatar for:  " + curAvatarURL );
		        	                if ( bitmap != null ) {
		        	                	UserAvatarPhotoTO userAvatarPhotoTO = new UserAvatarPhotoTO(bitmap, 1, 2);
		        	                    publishProgress(userAvatarPhotoTO);
		        	                }
		        	            }

	        	            }
	            		} catch ( TOAException ex ) {
	                		Log.e(TAG, "GetUserAvatarPhotoTask get TOAException: " + ex.getMessage(), ex );
	            		} catch ( RuntimeException ex ) {
	                		Log.e(TAG, "GetUserAvatarPhotoTask get RuntimeException: " + ex.getMessage(), ex );
	            		} catch ( Exception ex ) {
	                		Log.e(TAG, "GetUserAvatarPhotoTask get Exception: " + ex.getMessage(), ex );
	            		}
	            		break;
            		default:
            			break;
            	}
            }

            return ASYNCTASK_CANCELED;
        }

        @Override
        public void onPostExecute(Integer result) {
            if ( ASYNCTASK_EXCEPTION_INTERRUPTED == result ) {
                updateProgress("Exception with fetching image: " + result );
            } else {
                updateProgress("user cancel or done fetching avatar task: " + result );
            }
            Log.i(TAG, "GetUserAvatarPhotoTask finished " );
            // Clearing the field lets doGetUserAvatarPhoto start a new run later.
            mGetUserAvatarPhotoTask = null;
        }

    }

    /**
     * Fetches one profile by uid, name and type id, then draws it, updates mUid and starts the
     * image download.
     */
    private class GetUserTask extends AsyncTask<Integer, Void, UserCTO> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public UserCTO doInBackground(Integer... params) {
        	// uid is 0 for a name-only launch; mUserName and mUserTypeId are read straight from
        	// the activity's fields on the worker thread.
        	int uid = params[0];
            UserCTO userCTO = null;
            try {
            	userCTO = UserTOA.getUser(uid, mUserName, mUserTypeId);
                // On cancel the result returns at once; AsyncTask then calls onCancelled instead
                // of onPostExecute, so it is never drawn.
                if (isCancelled()) return userCTO;
            } catch (TOAException ex) {
                Log.e(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex );
                // views may only be touched on the UI thread
                final String message = ex.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(message);
                    }
                });
            }
            
            // Stays null after a TOAException, which onPostExecute treats as nothing to show.
            return userCTO;
        }

        @Override
        public void onPostExecute(UserCTO userCTO) {
            // A failed fetch changes no view here; its error text was already posted from
            // doInBackground.
            if ( userCTO != null ) {
            	mUserCTO = userCTO;
            	// The returned flag is ignored: the image task below starts in every case and
            	// skips cached URLs by itself.
            	populateUserAndStream(userCTO);
            	UserTO userTO = userCTO.getUserTO();
            	if ( userTO != null ) {
                	// mUid is updated after drawing so the uid buttons start working for a profile
                	// opened by name.
                	mUid = userTO.getUid();
            	}
                updateProgress("done with UserCTO checkin at: " + userCTO.getCheckinTime() );
                doGetUserAvatarPhoto(userCTO);
            }
            // Cleared on both success and failure so doGetUser can run again.
            mGetUserTask = null;
        }
    }

    /**
     * Checks the current user in at the given place and, on success, moves to that place's nearby
     * screen and closes this one.
     */
    private class CheckinActivityTask extends AsyncTask<PlaceTO, Void, PlaceTO> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public  PlaceTO doInBackground(PlaceTO... params) {
            PlaceTO placeTO = params[0];
            PlaceTO checkinPlaceTO = null;
            try {
                Log.i(TAG, "UserActivityTOA.checkinActivity for ." + placeTO.getAddress());
                // A null map, a missing entry or a TOAException all leave the result null, which
                // onPostExecute reports as a failed check-in.
                HashMap<String,Object> valueMap = UserActivityTOA.checkinActivity(placeTO);
                if (valueMap != null) {
                	// The cast requires the value stored under this key to be a
                	// CheckinActivityCTO.
                	CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO)valueMap.get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO");
                	if ( checkinActivityCTO != null ) {
                		// The place returned comes from the server response, not from the argument
                		// passed in.
                		checkinPlaceTO = checkinActivityCTO.getPlaceTO();
                	}
                }
            } catch (TOAException ex) {
                Log.e(TAG, "CheckinActivityTask get TOAException: " + ex.getMessage(), ex );
            }
            
            return checkinPlaceTO;
        }

        @Override
        public void onPostExecute (PlaceTO placeTO) {
            if ( placeTO != null ) {
                updateProgress("you just checkin at: " + placeTO.getAddress() );
                WidgetUtils.showDialog(V1_UserShowActivity.this, "you just checkin at place: ", placeTO.getAddress() );
                Log.i(TAG, " CheckinActivityTask finished with checkin place ." + placeTO.getAddress());
            	
            	// An empty puid skips both the saved preference and the navigation, though the
            	// dialog is already shown and the activity still finishes.
            	String puid = placeTO.getPuid();
                if ( !StringUtils.isNullOrEmpty(puid) ) {
                    PreferenceFAO.putString("Activity_Checkin_Place_ID", puid);
                }

                if ( !StringUtils.isNullOrEmpty(puid) ) {
                	PlaceNearbyStreamUserTabActivity.show(V1_UserShowActivity.this, puid);
                }
            	
            	
                mCheckinActivityTask = null;
                
                // finish runs right after the dialog and the new screen are requested; on failure
                // the activity stays open so the user can try again.
                finish();

            } else {
                updateProgress("checkin failed: " );
                mCheckinActivityTask = null;
            }
        }
    }

}

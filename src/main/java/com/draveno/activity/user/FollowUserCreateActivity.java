/*
 * Lets a logged-in user follow another user, choosing a trusted-friend flag and, for each of three
 * kinds of update (status, photo, check-in), which of four channels (web, email, IM, SMS) should
 * notify them. The show overloads start the screen, optionally with a followed uid or username in
 * the intent. onCreate sends a user who is not logged in to the login screen; otherwise it binds
 * the views, and prepareData reads the intent and wires click listeners that flip byte fields
 * between 0 and 1 and mirror them onto the toggles. Pressing follow derives the friendship type
 * and, for a positive uid, starts a background task that packs the byte fields into transfer
 * objects and calls UserFollowerTOA.createUserFollowship. On success it opens
 * FollowingUsersActivity and finishes, otherwise it shows a retry message; the running task lives
 * in one field that is cleared on completion and cancelled in onDestroy.
 */
package com.draveno.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowUserNotificationMethodCTO;
import com.draveno.security.LoginAuth;
import com.draveno.to.FollowingUserTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.UserTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserFollowerTOA;
import com.draveno.util.DateUtils;

import java.util.HashMap;

public class FollowUserCreateActivity extends Activity{
	/**
	 * Tag passed to every Log call in this class.
	 */
	private final static String TAG = "com.foobar.activity.FollowUserCreateActivity";
	/**
	 * Saved-state key, written as true only when the follow task is running at the moment state is
	 * saved.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	private static final String INTENT_ACTION = "com.foobar.action.follow.FollowUserCreate";
	/**
	 * Extra read with getInt by parseIntent; only the int overload of show writes it.
	 */
	private static final String INTENT_EXTRA_FOLLOWED_UID = "followed_uid";
	private static final String INTENT_EXTRA_FOLLOWED_USER_NAME = "followed_username";

	// UI Elementes
	private TextView mMessageTextView;
	/**
	 * Submit button whose click listener, set in prepareData, decides whether a follow request is
	 * sent.
	 */
	private Button mFollowButton;
	private ToggleButton mTrustedFriendToggleButton;
	/**
	 * Each notification toggle is paired with the byte field of the same kind below; its listener
	 * flips that field and then sets the toggle's checked state from it.
	 */
	private ToggleButton mStatusWebNotificationToggleButton;
	private ToggleButton mStatusEmailNotificationToggleButton;
	private ToggleButton mStatusImNotificationToggleButton;
	private ToggleButton mStatusSmsNotificationToggleButton;
	private ToggleButton mPhotoWebNotificationToggleButton;
	private ToggleButton mPhotoEmailNotificationToggleButton;
	private ToggleButton mPhotoImNotificationToggleButton;
	private ToggleButton mPhotoSmsNotificationToggleButton;
	private ToggleButton mCheckinWebNotificationToggleButton;
	private ToggleButton mCheckinEmailNotificationToggleButton;
	private ToggleButton mCheckinImNotificationToggleButton;
	private ToggleButton mCheckinSmsNotificationToggleButton;
	
	// Tasks
	private AsyncTask<Void, Void, UserTO> mFollowUserCreateTask;
	
	// input Data
	private int mFollowedUid = 0;
	/**
	 * Stays null unless the username extra is present; it is passed to createUserFollowship next
	 * to the packed request.
	 */
	private String mFollowedUserName = null;
	/**
	 * Holds 0 or 1; it is read only when the follow button is clicked, to choose
	 * mFriendshipTypeId.
	 */
	private byte mTruestedFriend = 0;
	/**
	 * Notification choices use 1 for on and 0 for off; by default web and email start on and IM
	 * and SMS start off, for status, photo and check-in alike.
	 */
	private byte mStatusWebNotification = 1;
	private byte mStatusEmailNotification = 1;
	private byte mStatusImNotification = 0;
	private byte mStatusSmsNotification = 0;
	private byte mPhotoWebNotification = 1;
	private byte mPhotoEmailNotification = 1;
	private byte mPhotoImNotification = 0;
	private byte mPhotoSmsNotification = 0;
	private byte mCheckinWebNotification = 1;
	private byte mCheckinEmailNotification = 1;
	private byte mCheckinImNotification = 0;
	private byte mCheckinSmsNotification = 0;
	
	/**
	 * Recomputed on every follow click before the task starts: 4 when the trusted flag is set,
	 * otherwise 1.
	 */
	private byte mFriendshipTypeId = 1;
	/**
	 * No code here changes this or mListId, so both reach FollowingUserTO as 0.
	 */
	private byte mNotificationMethod = 0;
	private int mListId =  0;

	/**
	 * Launching without extras leaves mFollowedUid at 0, so a later follow click only shows
	 * "FollowedUid not exist" and sends nothing.
	 */
	public static void show(Context contents){
		Intent intent = new Intent(contents,FollowUserCreateActivity.class);
		contents.startActivity(intent);
	}
	public static void show(Context contents,int followedUid){
		Intent intent = new Intent(contents,FollowUserCreateActivity.class);
		intent.putExtra(INTENT_EXTRA_FOLLOWED_UID, followedUid);
		contents.startActivity(intent);
	}
	/**
	 * Only the username is stored; because getInt returns 0 for a missing key, mFollowedUid stays
	 * 0 and the follow click's uid check blocks the request.
	 */
	public static void show(Context contents,String followedUserName){
		Intent intent = new Intent(contents,FollowUserCreateActivity.class);
		intent.putExtra(INTENT_EXTRA_FOLLOWED_USER_NAME, followedUserName);
		contents.startActivity(intent);
	}
	/**
	 * A null extras bundle keeps the defaults; a missing uid key yields 0 and a missing username
	 * yields null.
	 */
	private void parseIntent(Intent intent){
		Bundle bundleExtras = intent.getExtras();
		if(bundleExtras != null){
			mFollowedUid = bundleExtras.getInt(INTENT_EXTRA_FOLLOWED_UID);
			mFollowedUserName = bundleExtras.getString(INTENT_EXTRA_FOLLOWED_USER_NAME);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The launching intent is handed to the login screen, and the return skips setContentView
		// and all view lookups for a user who is not logged in.
		if(!LoginAuth.isLogin()){
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.followship_user_follow_user_create_activity);

		mMessageTextView = (TextView)findViewById(R.string.followship_user_follow_user_create_Information_TextView);
		mTrustedFriendToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Friendship_ToggleButton);
		mStatusWebNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Status_Web_ToggleButton);
		mStatusEmailNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Status_Email_ToggleButton);
		mStatusImNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Status_IM_ToggleButton);
		mStatusSmsNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Status_SMS_ToggleButton);
		mPhotoWebNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Photo_Web_ToggleButton);
		mPhotoEmailNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Photo_Email_ToggleButton);
		mPhotoImNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Photo_IM_ToggleButton);
		mPhotoSmsNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Photo_SMS_ToggleButton);
		mCheckinWebNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Checkin_Web_ToggleButton);
		mCheckinEmailNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Checkin_Email_ToggleButton);
		mCheckinImNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Checkin_IM_ToggleButton);
		mCheckinSmsNotificationToggleButton = 
				(ToggleButton)findViewById(R.string.followship_user_follow_user_create_Checkin_SMS_ToggleButton);
		mFollowButton = (Button)findViewById(R.string.followship_user_follow_user_create_Submit_Button);
		
		// prepareData must come first: it runs parseIntent, which sets the uid that populateView
		// displays; in the reverse order the message would show 0.
		prepareData();
		
		populateView();
	}
	private void prepareData(){
		Intent intent = getIntent();
		
		parseIntent(intent);
		
		mFollowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG,"Follow Button clicked.");
				
				// Example: toggling trusted once gives mTruestedFriend 1 and type 4, and toggling
				// it again gives 0 and type 1.
				if(mTruestedFriend > 0){
					mFriendshipTypeId = 4;
				}else{
					mFriendshipTypeId = 1;
				}
				// Only a positive uid starts the task; the log line after the branch is written
				// even when no task was started.
				if(mFollowedUid > 0){
					doFollowUserCreateTask();
				}else{
					mMessageTextView.setText("FollowedUid not exist");
				}
				Log.i(TAG,"Follow User task has been started.");
			}
		});
		mTrustedFriendToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG,"Toggle Button clicked.");
				Log.i(TAG,"toggleState before: " + mTruestedFriend);
				// Any value other than 1 becomes 1, so the field stays within 0 and 1.
				if(mTruestedFriend == 1){
					mTruestedFriend = 0;
				}else{
					mTruestedFriend = 1;
				}
				Log.i(TAG,"toggleState after: " + mTruestedFriend);
				// The toggle's checked state is set from the field, so the field decides what is
				// shown and what is sent.
				toggleView((ToggleButton)v,mTruestedFriend);
			}
		});
		mStatusWebNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG,"Toggle Button clicked.");
				Log.i(TAG,"toggleState before: " + mStatusWebNotification);
				if(mStatusWebNotification == 1){
					mStatusWebNotification = 0;
				}else{
					mStatusWebNotification = 1;
				}
				Log.i(TAG,"toggleState after: " + mStatusWebNotification);
				toggleView((ToggleButton)v,mStatusWebNotification);
			}
		});
		// The remaining toggles follow the same flip-then-mirror pattern, each on its own field.
		mStatusEmailNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mStatusEmailNotification == 1){
					mStatusEmailNotification = 0;
				}else{
					mStatusEmailNotification = 1;
				}
				toggleView((ToggleButton)v,mStatusEmailNotification);
			}
		});
		mStatusImNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mStatusImNotification == 1){
					mStatusImNotification = 0;
				}else{
					mStatusImNotification = 1;
				}
				toggleView((ToggleButton)v,mStatusImNotification);
			}
		});
		mStatusSmsNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mStatusSmsNotification == 1){
					mStatusSmsNotification = 0;
				}else{
					mStatusSmsNotification = 1;
				}
				toggleView((ToggleButton)v,mStatusSmsNotification);
			}
		});
		mPhotoWebNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mPhotoWebNotification == 1){
					mPhotoWebNotification = 0;
				}else{
					mPhotoWebNotification = 1;
				}
				toggleView((ToggleButton)v,mPhotoWebNotification);
			}
		});
		mPhotoEmailNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mPhotoEmailNotification == 1){
					mPhotoEmailNotification = 0;
				}else{
					mPhotoEmailNotification = 1;
				}
				toggleView((ToggleButton)v,mPhotoEmailNotification);
			}
		});
		mPhotoImNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mPhotoImNotification == 1){
					mPhotoImNotification = 0;
				}else{
					mPhotoImNotification = 1;
				}
				toggleView((ToggleButton)v,mPhotoImNotification);
			}
		});
		mPhotoSmsNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mPhotoSmsNotification == 1){
					mPhotoSmsNotification = 0;
				}else{
					mPhotoSmsNotification = 1;
				}
				toggleView((ToggleButton)v,mPhotoSmsNotification);
			}
		});
		mCheckinWebNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mCheckinWebNotification == 1){
					mCheckinWebNotification = 0;
				}else{
					mCheckinWebNotification = 1;
				}
				toggleView((ToggleButton)v,mCheckinWebNotification);
			}
		});
		mCheckinEmailNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mCheckinEmailNotification == 1){
					mCheckinEmailNotification = 0;
				}else{
					mCheckinEmailNotification = 1;
				}
				toggleView((ToggleButton)v,mCheckinEmailNotification);
			}
		});
		mCheckinImNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mCheckinImNotification == 1){
					mCheckinImNotification = 0;
				}else{
					mCheckinImNotification = 1;
				}
				toggleView((ToggleButton)v,mCheckinImNotification);
			}
		});
		mCheckinSmsNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mCheckinSmsNotification == 1){
					mCheckinSmsNotification = 0;
				}else{
					mCheckinSmsNotification = 1;
				}
				toggleView((ToggleButton)v,mCheckinSmsNotification);
			}
		});
	}
	private void populateView(){
		// Shows the parsed uid, for example "Following user: 0" when no uid extra was given.
		updateProgress("Following user: " + mFollowedUid);
	}

	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Nothing is written when no task exists or it has finished, so the key is then absent.
		if (mFollowUserCreateTask != null
				&& mFollowUserCreateTask.getStatus() == AsyncTask.Status.RUNNING)
			outState.putBoolean(SIS_RUNNING_KEY, true);
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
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
		
		// A running task is cancelled with interruption allowed, and the field is cleared so no
		// reference to it remains; AsyncTask does not call onPostExecute for a cancelled task.
		if (mFollowUserCreateTask != null
				&& mFollowUserCreateTask.getStatus() == AsyncTask.Status.RUNNING) {
			mFollowUserCreateTask.cancel(true);
			mFollowUserCreateTask = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Any positive state counts as checked; 0 leaves the toggle unchecked.
	 */
	private void toggleView(ToggleButton toggleButton,byte toggleButtonState){
		toggleButton.setChecked((toggleButtonState > 0));
	}
	private void updateProgress(String progress) {
		mMessageTextView.setText(progress);
	}

	private void enableEntry() {
		mFollowButton.setEnabled(true);
	}

	private void disableEntry() {
		mFollowButton.setEnabled(false);
	}

	private void onRetrieveBegin() {
		updateProgress("Following User ......");
	}

	/**
	 * A task that is still running blocks a new one, so repeated clicks only log a warning; a
	 * finished or absent task lets a new one start.
	 */
	private void doFollowUserCreateTask() {
		Log.i(TAG, "Attempting Following User.");
		
		if (mFollowUserCreateTask != null
				&& mFollowUserCreateTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "LoginTask is running.");
		} else {
			mFollowUserCreateTask = new FollowUserCreateTask()
					.execute();
		}
	}

	/**
	 * Produces the followed user's UserTO, or null on any failure, and hands it to onPostExecute
	 * on the UI thread.
	 */
	private class FollowUserCreateTask extends AsyncTask<Void, Void, UserTO> {
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress text can be changed
			// directly here.
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
			
		}
		@Override
		public UserTO doInBackground(Void... params) {
			// Stays null on every failure path, and onPostExecute treats null as failure.
			UserTO newUser = null;
			UserCTO newUserCTO = null;
			// The fixed source name and the current time in milliseconds are both stored in
			// FollowingUserTO.
			String mSourceName = "android";
			long timestamp = DateUtils.getCurrentTimeMills();
			FollowingUserTO followingUserTO;
			NotificationMethodTO statusNotificationMethodTO;
			NotificationMethodTO photoNotificationMethodTO;
			NotificationMethodTO checkinNotificationMethodTO;
			
			try {
				Log.i(TAG, "UserFollowerWAO.createUserFollowship for " + mFollowedUid);
				// The request carries the fixed leading values 0 and 1, then the uid, list id,
				// friendship type, notification method, source and timestamp.
				followingUserTO = new FollowingUserTO(0,(byte) 1,mFollowedUid,mListId, 
						mFriendshipTypeId, mNotificationMethod,mSourceName,timestamp);
				// Each NotificationMethodTO takes its channel bytes in the order web, email, IM,
				// SMS.
				statusNotificationMethodTO = new NotificationMethodTO(mStatusWebNotification,
						mStatusEmailNotification,
						mStatusImNotification,
						mStatusSmsNotification);
				photoNotificationMethodTO = new NotificationMethodTO(mPhotoWebNotification,
						mPhotoEmailNotification,
						mPhotoImNotification,
						mPhotoSmsNotification);
				checkinNotificationMethodTO = new NotificationMethodTO(mCheckinWebNotification,
						mCheckinEmailNotification,
						mCheckinImNotification,
						mCheckinSmsNotification);
				UserFollowUserNotificationMethodCTO userFollowUserNotificationMethodCTO = 
						new UserFollowUserNotificationMethodCTO(followingUserTO,
								statusNotificationMethodTO,
								photoNotificationMethodTO,
								checkinNotificationMethodTO);
				// A null map or a missing user entry leaves newUser null, which is then reported
				// as failure.
				HashMap<String, Object> resulHashMap = 
						UserFollowerTOA.createUserFollowship(userFollowUserNotificationMethodCTO,mFollowedUserName);
				
				if(resulHashMap != null){
					newUserCTO = (UserCTO)resulHashMap.get("InfoDic_Key_WAO_USER_CTO");
				}
				if (newUserCTO != null) {
					newUser = newUserCTO.getUserTO();
				}
			}catch (TOAException e) {
				Log.e(TAG, "FollowUserCreateTask get TOAException: " + e.getMessage(), e);
				
				// views may only be touched on the UI thread
				final String message = e.getMessage();
				runOnUiThread(new Runnable() {
					public void run() {
						updateProgress(message);
					}
				});
				
				newUser = null;
			} catch (Exception e) {
				Log.e(TAG, "FollowUserCreateTask get Exception: " + e.getMessage(), e);
			}

			return newUser;
		}

		@Override
		public void onPostExecute(UserTO newUserTO) {
			
			// On success the message shows the returned uid, then the following list opens and
			// this screen finishes.
			if (newUserTO != null) {
				newUserTO.getUid();
				updateProgress("User created Successfully with uid: " + newUserTO.getUid());
				Log.i(TAG, " FollowUserCreateTask finished with uid ." + newUserTO.getUid());
				FollowingUsersActivity.show(FollowUserCreateActivity.this);
				mFollowUserCreateTask = null;
				finish();
			} else {
				// Clearing the task field lets the next follow click start a new task.
				updateProgress("sorry, can not create user, please try again");

				mFollowUserCreateTask = null;
			}
		}
	}// end of FollowUserCreateTask
}

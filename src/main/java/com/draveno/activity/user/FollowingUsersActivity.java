/*
 * Shows a paged list of the users that one user follows; that user is named by a uid or a user
 * name passed as extras. onCreate checks login, reads the extras and builds the list with a hidden
 * "load more" footer, then restartLoad starts GetLatestUserListTask from mAfterTime. A latest
 * result goes to the adapter with refresh mode 1 and moves mAfterTime forward. Tapping the footer
 * takes the last shown item's creation time as mBeforeTime and runs GetOlderUserListTask, whose
 * result goes in with mode 2. A failed fetch stores mException for handleException, which retries
 * the request kind in mRequestTypeId or sends the user to login.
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

public class FollowingUsersActivity  extends Activity{

	private static final String TAG = "com.foobar.activity.FollowingUsersActivity";
	
	private static final String INTENT_ACTION = "com.foobar.action.user.FollowingUsers";
	/**
	 * Extra keys read by parseIntent. A caller supplies a positive uid or a non-empty user name;
	 * the type id is optional.
	 */
	public static final String INTENT_EXTRA_USER_ID = "uid";
	public static final String INTENT_EXTRA_USER_NAME = "UserName";
	public static final String INTENT_EXTRA_USER_TYPE_ID = "UserTypeId";
	
	/**
	 * Put as true in the saved state when either fetch task is running at save time.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	// 12 hours.
	private static final long REFRESH_THRESHOLD_FOLLOWING_USERS = 43200000L;
	
	
	private RelativeLayout mRootLayout;

	private StreamListView mStreamListView;
	private ProgressIndicatorView mProgressIndicatorView;
	private TextView mLoadMoreTextView;
	
	/**
	 * Single list source; both fetch tasks feed it through refresh, and the footer reads its last
	 * item for paging.
	 */
	private UserArrayAdapter mUserArrayAdatper;
	
	/**
	 * Cleared when a failure needs a retry and set again once the retry timer is scheduled.
	 */
	private boolean mIsInfoRetrieved;

	/**
	 * Identity of the user whose followings are listed. mUserTypeId keeps 0 unless the extra is
	 * positive.
	 */
	private int mUid = 0;
	private String mUserName = null;
	private byte mUserTypeId = 0;

	private boolean mIsListViewFooterAdded = false;

	/**
	 * Paging cursors. mAfterTime 0 means no latest page has loaded yet; otherwise it holds the
	 * first item's creation time from the last latest page. mBeforeTime is the creation time of
	 * the last shown item.
	 */
	private long mBeforeTime = 0;
	private long mAfterTime = 0;

	private int mPageNo;
	/**
	 * Half of this (10) is the threshold for showing or removing the load-more footer.
	 */
	private int mPageSize = 20;

	private boolean mIsLoading = false;
	private boolean mIsLastStream = false;

	/**
	 * 1 means the latest fetch and 2 means the older fetch; handleException reads it to repeat the
	 * right request.
	 */
	private int mRequestTypeId = 1;
	private byte mFriendshipTypeId = 0;
	
	/**
	 * Written by doInBackground on the worker thread, read and cleared by handleException on the
	 * UI thread after onPostExecute.
	 */
	private TOAException mException = null;
	/**
	 * Counts retries for failures with code 4. While it is nonzero, onRetrieveBegin skips the
	 * progress view.
	 */
	private int mRetryNo = 0;
	
	/**
	 * Lets handleException avoid showing a dialog while the activity is not in the foreground.
	 */
	private boolean mIsPaused = false;
	
	

	
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetLatestUserListTask;
	private AsyncTask<Long, Void, ArrayList<UserCTO>> mGetOlderUserListTask;
	
	
	/**
	 * Starts with no extras. parseIntent then sees a null bundle, so mUid stays 0 and the activity
	 * does not finish itself.
	 */
	public static void show(Context context){
		Intent intent = new Intent(context, FollowingUsersActivity.class);
		context.startActivity(intent);
	}
	
	public static void show(Context context, int uid){
		Intent intent = new Intent(context, FollowingUsersActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_ID, uid);
		context.startActivity(intent);
	}
	
	/**
	 * The type id is narrowed to a byte, so 200 arrives as -56, and parseIntent ignores it because
	 * it is not positive.
	 */
	public static void show(Context context, String userName, int userTypeId){
		Intent intent = new Intent(context, FollowingUsersActivity.class);
		intent.putExtra(INTENT_EXTRA_USER_NAME, userName);
		// Stored as a byte since parseIntent reads it with getByte.
		intent.putExtra(INTENT_EXTRA_USER_TYPE_ID, (byte) userTypeId);
		context.startActivity(intent);
	}
	
	/**
	 * Missing extras read as 0 or null. The activity finishes only when it has neither a positive
	 * uid nor a non-empty name.
	 */
	private void parseIntent(Intent intent){
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
			mUserName = bundle.getString(INTENT_EXTRA_USER_NAME);
			byte userTypeId = bundle.getByte(INTENT_EXTRA_USER_TYPE_ID);
			if(userTypeId > 0){
				mUserTypeId = userTypeId;
			}
			if(mUid <= 0 && StringUtils.isNullOrEmpty(mUserName)){
				finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(!LoginAuth.isLogin()){
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}
		
		Intent intent = getIntent();
		parseIntent(intent);

		
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_user_followers);

		//Prepare view.
		prepareView();

		//Prepare data.
		prepareData();

		//Populate view with data.
		populateView();

		//Prepare action.
		prepareAction();
		
		// Runs last, so the adapter and footer exist when the first fetch posts results.
		restartLoad();
	}

	/**
	 * The load-more TextView is only created here; populateView attaches it to the list.
	 */
	private void prepareView(){
		
		mRootLayout = (RelativeLayout) findViewById(R.id.List_User_Follower_Root_RelativeLayout);
		mStreamListView = (StreamListView) findViewById(R.id.List_User_Follower_ListView);
		mLoadMoreTextView = new TextView(this);
		mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoadMoreTextView.setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
		
	}
	
	
	private void prepareData(){
		mUserArrayAdatper = new UserArrayAdapter(this, R.layout.adapter_user);
	}
	
	
	private void populateView(){
		// The footer goes on before setAdapter, because older ListView versions refuse
		// addFooterView once an adapter is set.
		addFooter();
		
		mStreamListView.setAdapter(mUserArrayAdatper);
	}

	private void prepareAction(){
		mStreamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				UserCTO userCTO = (UserCTO) mUserArrayAdatper.getItem(position);

				if(userCTO != null){
					UserShowActivity.show(view.getContext(), userCTO.getUid(), userCTO);
				}
				

			}
		});

		mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Older pages are keyed by the creation time of the last item shown. An empty list
				// or a non-positive time starts no request.
				if(mUserArrayAdatper != null && mUserArrayAdatper.getCount() > 0){
					UserCTO user = (UserCTO) mUserArrayAdatper.getItem(mUserArrayAdatper.getCount() - 1);
					if(user != null){
						long beforeTime = user.getCreatedAt();
						if(beforeTime > 0){
							mBeforeTime = beforeTime;
							
							doGetOlderUserList();
						}
					}
				}
			}
		});
	}


	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		if(mGetLatestUserListTask != null)
		{
			if(mGetLatestUserListTask.getStatus()  == AsyncTask.Status.RUNNING){
				outState.putBoolean(SIS_RUNNING_KEY, true);
			}
		}
		if(mGetOlderUserListTask != null)
		{
			if(mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING){
				outState.putBoolean(SIS_RUNNING_KEY, true);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle){
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onPause(){
		super.onPause();
		
		mIsPaused = true;
	}

	@Override
	protected void onResume(){
		super.onResume();
		mIsPaused = false;
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		Log.i(TAG, "onDestroy.");

		if(mGetLatestUserListTask != null)
		{
			if(mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING){
				mGetLatestUserListTask.cancel(true);
			}
		}
		if(mGetOlderUserListTask != null)
		{
			if(mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING){
				mGetOlderUserListTask.cancel(true);
			}
		}
		
		super.onDestroy();
	}



	private void updateProgress(String progress) {

	}

	/**
	 * Does nothing if an indicator is already shown, so repeated calls add only one view, centered
	 * in the root layout.
	 */
	private void showProgress() {
		if(null == mProgressIndicatorView){
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}

	/**
	 * The reference is dropped so the next showProgress builds a new indicator.
	 */
	private void hideProgress() {
		if(mProgressIndicatorView != null){
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
		
	}



	/**
	 * Mode 1 comes from the latest fetch and mode 2 from the older fetch; the adapter decides how
	 * each is merged.
	 */
	private void refresh(ArrayList<UserCTO> users, int refreshMode){

		if(mUserArrayAdatper != null){
			mUserArrayAdatper.refresh(users, refreshMode);
		}
	}



	private void goTop(){
		mStreamListView.setSelection(0);
	}


	/**
	 * The flag stops a second add. The footer starts hidden until a fetch decides more pages may
	 * exist.
	 */
	private void addFooter(){
		if(!mIsListViewFooterAdded){

			mStreamListView.addFooterView(mLoadMoreTextView);
			mLoadMoreTextView.setVisibility(View.GONE);
			mIsListViewFooterAdded = true;
		}	
	}

	/**
	 * Detaches the footer from the list, unlike hideFooter, which only hides it.
	 */
	private void removeFooter(){
		mStreamListView.removeFooterView(mLoadMoreTextView);
		mIsListViewFooterAdded = false;
	}
	
	private void showFooter(){
		mLoadMoreTextView.setVisibility(View.VISIBLE);
	}
	
	private void hideFooter(){
		mLoadMoreTextView.setVisibility(View.GONE);
	}
	
	private void updateFooter(String text){
		mLoadMoreTextView.setText(text);
	}

	private boolean isEmpty(){

		return mUserArrayAdatper == null?true:mUserArrayAdatper.isEmpty();
	}

	private int count(){
		return mUserArrayAdatper == null ? 0:mUserArrayAdatper.getCount();
	}

	/**
	 * For code 4: the first and second failures retry after 1000 ms (mRetryNo 1, then 2); the
	 * third makes mRetryNo 3, which stops loading and, if not paused, shows a network error
	 * dialog. Code 401 logs out, reopens login with this intent and finishes. Other codes are only
	 * cleared.
	 */
	private void handleException(){
		if(mException != null){
			int expCode = mException.getExceptionCode();
			switch(expCode){
			case 4:

				//Set status.
				mIsInfoRetrieved = false;
				++mRetryNo;
				if(mRetryNo <= 2){
					final long delay = 1000L;
					try{
						// Timer fires on its own thread, so the retry is posted to the UI thread,
						// where AsyncTask.execute and the view updates must run.
						Timer timer = new Timer();
						timer.schedule(new TimerTask(){
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										switch(mRequestTypeId){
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
					}catch(IllegalArgumentException ex){

					}catch(IllegalStateException ise){

					}
				}else{
					//No pending tasks.
					if(!mIsPaused){
						onStopLoading();
						
						//Show dialog only when activity is not paused.
						WidgetUtils.showDialog(this, null, StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}


				break;
			case 401:
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;
			}

			// Cleared so a later successful or empty result is not handled as this failure again.
			mException = null;
		}
	}

	/**
	 * Resetting mAfterTime to 0 makes the next latest fetch start with no lower bound and lets its
	 * result decide the footer as a first page.
	 */
	private void restartLoad(){
		mAfterTime = 0;
		if(!isEmpty()){
			mUserArrayAdatper.cleanup();
		}
		doGetLatestUserList();
	}
	
	/**
	 * The progress view shows only on the first attempt, so retries do not bring it back.
	 */
	private void onRetrieveBegin(){
		mIsLoading = true;
		if(mRetryNo == 0){
			showProgress();
		}
		
	}
	
	private void onStopLoading(){
		mIsLoading = false;
		hideProgress();
	}

	/**
	 * Ignores the call while a latest fetch runs. Otherwise it records request type 1 for retries
	 * and starts a task with the current mAfterTime.
	 */
	private void doGetLatestUserList(){
		if(mGetLatestUserListTask != null){
			if(mGetLatestUserListTask.getStatus() == AsyncTask.Status.RUNNING){
				Log.w(TAG, "Already retrieving latest home stream.");
			}else{
				mIsLoading = true;
				mRequestTypeId = 1;
				mGetLatestUserListTask = new GetLatestUserListTask().execute(mAfterTime);
			}
		}else{
			mIsLoading = true;
			mRequestTypeId = 1;
			mGetLatestUserListTask = new GetLatestUserListTask().execute(mAfterTime);
		}

	}


	/**
	 * Fetches followed users newer than the passed time and puts them at the top of the list.
	 */
	private class GetLatestUserListTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {

		@Override
		protected void onPreExecute() {

			onRetrieveBegin();
		}

		@Override  
		protected void onProgressUpdate(Void... prg){

		}

		@Override  
		protected ArrayList<UserCTO> doInBackground(Long... params) {

			long afterTime = params[0].longValue();

			ArrayList<UserCTO> users = new ArrayList<UserCTO>();
			try{
				
				// Runs on the worker thread and reads the activity's fields directly.
				users = UserFollowerTOA.getLatestFollowingUserList(mUid, mUserName, mUserTypeId, mFriendshipTypeId, mPageNo, mPageSize, afterTime);
				
				if(isCancelled()){
					return users;
				}else{
					return users;
				}
			}catch(TOAException ex){
				Log.e(TAG, "GetLatestUserTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				return null;
			}

		}  

		@Override  
		protected void onPostExecute(ArrayList<UserCTO> userList) {  

			// An empty list is handled like null: nothing is merged, and only a stored exception
			// leads to further action.
			if(userList != null &&!userList.isEmpty()){

				// Records when the following list last loaded successfully.
				PreferenceFAO.putLong("User_Following_User_Last_refresh_Time", DateUtils.getCurrentTimeMills());
				
				refresh(userList, 1);
				goTop();
				// The footer shows only for the first page and only when it is more than half
				// full, e.g. 15 users shows it and 10 does not.
				if(mAfterTime == 0L && userList.size() > mPageSize / 2){
					showFooter();
				}

				// The first element's creation time becomes the lower bound for the next latest
				// fetch.
				mAfterTime = userList.get(0).getCreatedAt();

				//post cleanup.
				mGetLatestUserListTask = null;
				onStopLoading();
			}else{
				mGetLatestUserListTask = null;
				if(mException != null){
					handleException();
				}
			}

			//Stop load indicator.
			onStopLoading();

			//post cleanup.
			mGetLatestUserListTask = null;

		}  

	}

	
	/**
	 * Same guard as doGetLatestUserList, with request type 2 and mBeforeTime as the cursor.
	 */
	private void doGetOlderUserList(){
		if(mGetOlderUserListTask != null){
			if(mGetOlderUserListTask.getStatus() == AsyncTask.Status.RUNNING){
				Log.w(TAG, "Already retrieving older user list.");
			}else{
				mIsLoading = true;
				mRequestTypeId = 2;
				mGetOlderUserListTask = new GetOlderUserListTask().execute(mBeforeTime);
			}
		}else{
			mIsLoading = true;
			mRequestTypeId = 2;
			mGetOlderUserListTask = new GetOlderUserListTask().execute(mBeforeTime);
		}

	}


	/**
	 * Fetches followed users before mBeforeTime and merges them with refresh mode 2.
	 */
	private class GetOlderUserListTask extends AsyncTask<Long, Void, ArrayList<UserCTO>> {

		@Override
		protected void onPreExecute() {

			onRetrieveBegin();
		}

		@Override  
		protected void onProgressUpdate(Void... prg){

		}

		@Override  
		protected ArrayList<UserCTO> doInBackground(Long... params) {

			long beforeTime = params[0].longValue();

			ArrayList<UserCTO> users = new ArrayList<UserCTO>();
			try{
				
				users = UserFollowerTOA.getOlderFollowingUserList(mUid, mUserName, mUserTypeId, mFriendshipTypeId, mPageNo, mPageSize, mBeforeTime);
				
				if(isCancelled()){
					return users;
				}else{
					return users;
				}
			}catch(TOAException ex){
				Log.e(TAG, "GetOlderUserListTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				return null;
			}

		}  

		@Override  
		protected void onPostExecute(ArrayList<UserCTO> userList) {  

			// An empty list still reaches refresh, and its size 0 then removes the footer.
			if(userList != null){

				refresh(userList, 2);
				
				// A short page means no more data: 9 users removes the footer, while 20 keeps it
				// visible.
				if(userList.size() < mPageSize / 2){
					removeFooter();
				}else{
					showFooter();
				}
					

				//post cleanup.
				mGetOlderUserListTask = null;
				onStopLoading();
			}else{
				mGetOlderUserListTask = null;
				if(mException != null){
					handleException();
				}else{
					// A null result with no exception also ends paging.
					removeFooter();
				}
			}

			//Stop load indicator.
			onStopLoading();

			//post cleanup.
			mGetOlderUserListTask = null;

		}  

	}
	
}

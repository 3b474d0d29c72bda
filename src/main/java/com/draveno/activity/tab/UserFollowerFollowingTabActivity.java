/*
 * Hosts two tabs listing a user's followers and the users that user follows, for a user given
 * either by numeric id or by name plus type id. Each show overload stores one of these forms and
 * an optional starting tab in the intent. onCreate checks login, parseIntent reads the extras,
 * prepareIntent copies the chosen identity onto both child intents, and then the tabs are added
 * and the starting tab selected. Both lists therefore describe the same user.
 */
package com.draveno.activity.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.user.FollowingUsersActivity;
import com.draveno.activity.user.UserFollowersActivity;
import com.draveno.security.LoginAuth;
import com.draveno.util.StringUtils;

public class UserFollowerFollowingTabActivity extends TabActivity {
    private static final String TAG = "com.foobar.activity.tab.UserFollowerFollowingTabActivity";
    
    // Intent specific data
    private static final String INTENT_ACTION = "com.foobar.action.tab.user.UserFollowerFollowing";
    private static final String INTENT_EXTRA_CURRENT_TAB_INDEX = "CurrentTabIndex";    
    
    /**
     * Extra keys shared with the child intents, so the followers and following screens read the
     * same names.
     */
    private static final String INTENT_EXTRA_USER_ID = "uid";
    private static final String INTENT_EXTRA_USER_NAME = "UserName";
    private static final String INTENT_EXTRA_USER_TYPE_ID = "UserTypeId";    
    
    /**
     * Positions match the order in which onCreate adds the tabs.
     */
    public static final int TAB_INDEX_USER_FOLLOWERS = 0;
    public static final int TAB_INDEX_FOLLOWING_USERS = 1;

    // Intent & data    
    private int mCurrentTabIndex = 0; // Indicate which tab is shown first
        
    private TabHost mTabHost;
    private static final int mTabHeight = 45;
    
    // Data    
    private int mUid = 0;
    private String mUserName = null;
    /**
     * 0 means no type was given; parseIntent replaces it only with a positive value.
     */
    private int mUserTypeId = 0;
    
    /**
     * Created by prepareIntent and captured by addTab, so prepareIntent must run first.
     */
    private Intent mUserFollowersIntent;
    private Intent mFollowingUsersIntent;
    
    private final String mUserFollowersTag = StringUtils.getLocalizedString(R.string.UserFollowerFollowingTabActivity_Tab_UserFollowers_Tag);
    private final String mFollowingUsersTag = StringUtils.getLocalizedString(R.string.UserFollowerFollowingTabActivity_Tab_FollowingUsers_Tag);
    
    private final String mUserFollowersTabIndicator = StringUtils.getLocalizedString(R.string.UserFollowerFollowingTabActivity_Tab_UserFollowers_Indicator);
    private final String mFollowingUsersTabIndicator = StringUtils.getLocalizedString(R.string.UserFollowerFollowingTabActivity_Tab_FollowingUsers_Indicator);
    
    /**
     * Static helper function to start UserFollowerFollowingTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context) {
        
        Intent intent = new Intent(context, UserFollowerFollowingTabActivity.class);
        context.startActivity(intent);
    }  
    
    /**
     * Static helper function to start UserFollowerFollowingTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context, int uid) {

        Intent intent = new Intent(context, UserFollowerFollowingTabActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_ID, uid);        
        context.startActivity(intent);
    }
    
    /**
     * Static helper function to start UserFollowerFollowingTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context, int uid, int currentTabIndex) {

        Intent intent = new Intent(context, UserFollowerFollowingTabActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_ID, uid);
        intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);           
        context.startActivity(intent);
    }     
    
    /**
     * Static helper function to start UserFollowerFollowingTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context, String userName, int userTypeId) {

        Intent intent = new Intent(context, UserFollowerFollowingTabActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_NAME, userName);
        intent.putExtra(INTENT_EXTRA_USER_TYPE_ID, userTypeId);    
        context.startActivity(intent);
    }    
    
    /**
     * Static helper function to start UserFollowerFollowingTabActivity on top of current activity stack
     * @param context
     */
    public static void show(Context context, String userName, int userTypeId, int currentTabIndex) {

        Intent intent = new Intent(context, UserFollowerFollowingTabActivity.class);
        intent.putExtra(INTENT_EXTRA_USER_NAME, userName);
        intent.putExtra(INTENT_EXTRA_USER_TYPE_ID, userTypeId);
        intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);               
        context.startActivity(intent);
    }    
    
    /**
     * Figure out incoming extra data from the bundle
     * @param intent
     */
    private void parseIntent(Intent intent) {
        
        Bundle bundle = intent.getExtras();
        
        if (bundle != null) {

            // getInt gives 0 and getString gives null when a key is absent, so a launch without
            // extras leaves every field at its default.
            mUid = bundle.getInt(INTENT_EXTRA_USER_ID);
            mUserName = bundle.getString(INTENT_EXTRA_USER_NAME);

            // Only a positive type id is kept; 0 or a negative value leaves the field at 0.
            int userTypeId = bundle.getInt(INTENT_EXTRA_USER_TYPE_ID);
            if (userTypeId > 0)
                mUserTypeId = userTypeId;
                
            // Only a positive tab index replaces the default 0 (the followers tab). For example,
            // TAB_INDEX_FOLLOWING_USERS stores 1.
            int currentTabIndex = bundle.getInt(INTENT_EXTRA_CURRENT_TAB_INDEX);
            if (currentTabIndex > 0)
                mCurrentTabIndex = currentTabIndex;
        }          
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Check if user has login or not
        if (LoginAuth.isLogin() == false) {
            
            // Hands the launching intent to the login screen and finishes; the return prevents
            // building tabs for a closing activity.
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }
        
        Intent intent = this.getIntent();
        parseIntent(intent);
        prepareIntent();
        
        mTabHost = getTabHost(); // # The activity TabHost        
        
        mTabHost.addTab(mTabHost
                .newTabSpec(mUserFollowersTag)
                .setIndicator(mUserFollowersTabIndicator)
                .setContent(mUserFollowersIntent));

        mTabHost.addTab(mTabHost
                .newTabSpec(mFollowingUsersTag)
                .setIndicator(mFollowingUsersTabIndicator)
                .setContent(mFollowingUsersIntent));
        
        prepareData();
        populateView();
        prepareAction();
    }
    
    private void prepareIntent() {
        
        mUserFollowersIntent = new Intent(this, UserFollowersActivity.class);
        mFollowingUsersIntent = new Intent(this, FollowingUsersActivity.class);
        
        // A positive uid takes priority, and then the name is not passed on even if one was
        // supplied. Otherwise a non-empty name is sent together with the type id, which may still
        // be 0. With neither, the children get no user extras. Example: show(context, name, 3)
        // leaves mUid at 0, so both children receive the name and type 3.
        if (mUid > 0) {
            mUserFollowersIntent.putExtra(INTENT_EXTRA_USER_ID, mUid);
            mFollowingUsersIntent.putExtra(INTENT_EXTRA_USER_ID, mUid);
        }
        else if(!StringUtils.isNullOrEmpty(mUserName)) {
            mUserFollowersIntent.putExtra(INTENT_EXTRA_USER_NAME, mUserName);
            mUserFollowersIntent.putExtra(INTENT_EXTRA_USER_TYPE_ID, mUserTypeId);
            
            mFollowingUsersIntent.putExtra(INTENT_EXTRA_USER_NAME, mUserName);
            mFollowingUsersIntent.putExtra(INTENT_EXTRA_USER_TYPE_ID, mUserTypeId);
        }
    }
    
    @SuppressWarnings("unused")
    private void prepareData() {
    }
    
    private void populateView() {
        
        // The index goes straight to the TabHost, after both tabs exist.
        setCurrentTab(mCurrentTabIndex);
        setTabHeight(mTabHeight);
    }
    
    @SuppressWarnings("unused")
    private void prepareAction() {
     
    }

    private void setCurrentTab(int currentTabIndex) {
        mTabHost.setCurrentTab(currentTabIndex);
    }

    /**
     * Sets each indicator to 45 pixels high through its layout params, with no density scaling.
     */
    private void setTabHeight(int tabHeight) {
        
        int tabCount = mTabHost.getTabWidget().getChildCount() ;
        
        for(int i = 0; i < tabCount; i++) {
            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight;
        }
    }    
}

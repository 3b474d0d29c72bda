/*
 * Hosts three stream tabs, follow, self and public, each running its own stream activity, and is
 * shown only to a logged-in user. The show overloads pass an optional starting tab, which
 * parseIntent reads. prepareIntent then builds the child intents without extras, onCreate adds the
 * tabs in index order, and populateView selects the starting tab and sets every tab's height.
 */
package com.draveno.activity.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.stream.UserFollowStreamActivity;
import com.draveno.activity.stream.UserPublicStreamActivity;
import com.draveno.activity.stream.UserSelfStreamActivity;
import com.draveno.security.LoginAuth;
import com.draveno.util.StringUtils;

public class UserStreamsTabActivity extends TabActivity
{
	private static final String TAG = "com.foobar.activity.tab.UserStreamsTabActivity";

	private static final String INTENT_ACTION = "com.foobar.action.tab.stream.UserStreams";

	private static final String INTENT_EXTRA_CURRENT_TAB_INDEX = "CurrentTabIndex";

	/**
	 * Values match the order in which onCreate adds the tabs.
	 */
	public static final int TAB_INDEX_STREAM_USER_FOLLOW_STREAM = 0;
	public static final int TAB_INDEX_STREAM_USER_SELF_STREAM = 1;
	public static final int TAB_INDEX_STREAM_USER_PUBLIC_STREAM = 2;

	private final String mUserFollowStreamTag = StringUtils
			.getLocalizedString(R.string.UserStreamsTabActivity_Tab_UserFollowStream_Tag);
	private final String mUserSelfStreamTag = StringUtils
			.getLocalizedString(R.string.UserStreamsTabActivity_Tab_UserSelfStream_Tag);
	private final String mUserPublicStreamTag = StringUtils
			.getLocalizedString(R.string.UserStreamsTabActivity_Tab_UserPublicStream_Tag);
	private final String mUserFollowStreamTabIndicator = StringUtils
			.getLocalizedString(R.string.UserStreamsTabActivity_Tab_UserFollowStream_Indicator);
	private final String mUserSelfStreamTabIndicator = StringUtils
			.getLocalizedString(R.string.UserStreamsTabActivity_Tab_UserSelfStream_Indicator);
	private final String mUserPublicStreamTabIndicator = StringUtils
			.getLocalizedString(R.string.UserStreamsTabActivity_Tab_UserPublicStream_Indicator);

	/**
	 * Pixel height written into every tab indicator's layout params.
	 */
	private static final int mTabHeight = 45;

	private int mCurrentTabIndex = 0;

	private TabHost mTabHost;

	private Intent mUserFollowStreamIntent;
	private Intent mUserSelfStreamIntent;
	private Intent mUserPublicStreamIntent;

	public static void show(Context context)
	{
		final Intent intent = new Intent(context, UserStreamsTabActivity.class);
		context.startActivity(intent);
	}

	public static void show(Context context, int currentTabIndex)
	{
		final Intent intent = new Intent(context, UserStreamsTabActivity.class);
		intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);
		context.startActivity(intent);
	}

	private void parseIntent(Intent intent)
	{
		final Bundle bundle = intent.getExtras();
		if (null != bundle)
		{
			final int currentTabIndex = bundle.getInt(INTENT_EXTRA_CURRENT_TAB_INDEX);
			// Only positive values replace the default 0, so a missing or negative extra opens the
			// follow tab.
			if (currentTabIndex > 0)
				mCurrentTabIndex = currentTabIndex;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A logged-out user is sent to the login screen with this intent, and the activity
		// finishes before getTabHost is touched.
		if (!LoginAuth.isLogin())
		{
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		// get argument from intent
		final Intent intent = this.getIntent();
		// Read before the tabs are built so populateView can select the requested tab.
		parseIntent(intent);
		prepareIntent();

		mTabHost = getTabHost();

		// Tab for User Follow Stream
		mTabHost.addTab(mTabHost.newTabSpec(mUserFollowStreamTag)
				.setIndicator(mUserFollowStreamTabIndicator).setContent(mUserFollowStreamIntent));

		// Tab for User Self Stream
		mTabHost.addTab(mTabHost.newTabSpec(mUserSelfStreamTag)
				.setIndicator(mUserSelfStreamTabIndicator).setContent(mUserSelfStreamIntent));

		// Tab for User Public Stream
		mTabHost.addTab(mTabHost.newTabSpec(mUserPublicStreamTag)
				.setIndicator(mUserPublicStreamTabIndicator).setContent(mUserPublicStreamIntent));

		prepareData();
		// populateView must follow the addTab calls: it selects a tab and walks the tab widget's
		// children, which exist only after adding.
		populateView();
		prepareAction();
	}

	private void prepareIntent()
	{
		mUserFollowStreamIntent = new Intent(UserStreamsTabActivity.this,
				UserFollowStreamActivity.class);
		mUserSelfStreamIntent = new Intent(UserStreamsTabActivity.this, UserSelfStreamActivity.class);
		mUserPublicStreamIntent = new Intent(UserStreamsTabActivity.this,
				UserPublicStreamActivity.class);
	}

	private void prepareData()
	{

	}

	private void populateView()
	{
		setCurrentTab(mCurrentTabIndex);
		// set tab default height
		setTabHeight(mTabHeight);
	}

	private void prepareAction()
	{

	}

	private void setCurrentTab(int currentTabIndex)
	{
		// An index past the third tab, such as 5, is ignored by TabHost, leaving the first tab
		// shown.
		mTabHost.setCurrentTab(currentTabIndex);
	}

	private void setTabHeight(final int tabHeight)
	{
		final int tabCount = mTabHost.getTabWidget().getChildCount();
		for (int i = 0; i < tabCount; i++)
		{
			// Covers all three indicators because it runs after every addTab call.
			mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight;
		}
	}
}

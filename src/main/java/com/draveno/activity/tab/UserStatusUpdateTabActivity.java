/*
 * Hosts two tabs for writing a status update, one running UserStatusUpdateActivity and one running
 * PhotoStatusUpdateActivity, and is shown only to a logged-in user. Callers start it through the
 * static show overloads, which pack the reply target, the place and the starting tab into extras.
 * onCreate reads them back in parseIntent and copies them into one child intent per tab in
 * prepareIntent. It then adds the tabs and selects the starting tab. The reply and place values
 * are only forwarded to the tabs; nothing else in this class uses them.
 */
package com.draveno.activity.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.status.PhotoStatusUpdateActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.util.StringUtils;

public class UserStatusUpdateTabActivity extends TabActivity
{
	private static final String TAG = "com.foobar.activity.tab.UserStatusUpdateTabActivity";

	private static final String INTENT_ACTION = "com.foobar.action.tab.status.StatusUpdate";

	private static final String INTENT_EXTRA_CURRENT_TAB_INDEX = "CurrentTabIndex";

	private static final String INTENT_EXTRA_RESPONSE_TO_SID = "reply_to_sid";
	private static final String INTENT_EXTRA_RESPONSE_TO_UID = "reply_to_uid";
	private static final String INTENT_EXTRA_RESPONSE_TO_USERNAME = "reply_to_username";

	private static final String INTENT_EXTRA_CHECKIN_PLACE_ID = "Checkin_Place_ID";
	private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";

	/**
	 * Tab positions follow the order in which onCreate adds the tabs; pass one of these as
	 * currentTabIndex to show.
	 */
	public static final int TAB_INDEX_STATUS_UPDATE_USER_STATUS = 0;
	public static final int TAB_INDEX_STATUS_UPDATE_PHOTO_STATUS = 1;

	/**
	 * Assigned directly to each tab indicator's layout height, which Android measures in pixels.
	 */
	private static final int mTabHeight = 45;

	private TabHost mTabHost;

	private Intent mUserStatusUpdateIntent;
	private Intent mPhotoStatusUpdateIntent;

	/**
	 * Zero and null mean no value; they stay so when the matching extra is absent, since Bundle
	 * getters return 0 or null for a missing key.
	 */
	private long mResponseToSid = 0;
	private int mResponseToUid = 0;
	private String mResponseToUserName = null;
	private String mPuid = null;
	private PlaceTO mPlaceTO = null;

	private final String mUserStatusUpdateTag = StringUtils
			.getLocalizedString(R.string.UserStatusUpdateTabActivity_Tab_UserStatusUpdate_Tag);
	private final String mPhotoStatusUpdateTag = StringUtils
			.getLocalizedString(R.string.UserStatusUpdateTabActivity_Tab_PhotoStatusUpdate_Tag);
	private final String mUserStatusUpdateTabIndicator = StringUtils
			.getLocalizedString(R.string.UserStatusUpdateTabActivity_Tab_UserStatusUpdate_Indicator);
	private final String mPhotoStatusUpdateTabIndicator = StringUtils
			.getLocalizedString(R.string.UserStatusUpdateTabActivity_Tab_PhotoStatusUpdate_Indicator);

	private int mCurrentTabIndex = 0;

	public static void show(Context context)
	{
		final Intent intent = new Intent(context, UserStatusUpdateTabActivity.class);
		context.startActivity(intent);
	}

	public static void show(Context context, int currentTabIndex)
	{
		final Intent intent = new Intent(context, UserStatusUpdateTabActivity.class);
		intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);
		context.startActivity(intent);
	}

	/**
	 * Extras are added only for a positive id or non-empty text, so a caller can pass 0 or null
	 * for no reply or no place, and the receiver reads the same defaults back. The place travels
	 * as a plain id here, and parseIntent wraps it in a PlaceTO.
	 */
	public static void show(Context context, long responseToSid, int responseToUid,
			String responseToUserName, String checkinPuid, int currentTabIndex)
	{
		final Intent intent = new Intent(context, UserStatusUpdateTabActivity.class);
		if (responseToSid > 0)
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
		if (!StringUtils.isNullOrEmpty(responseToUserName))
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
		if (responseToUid > 0)
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
		if (!StringUtils.isNullOrEmpty(checkinPuid))
			intent.putExtra(INTENT_EXTRA_CHECKIN_PLACE_ID, checkinPuid);
		intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);
		context.startActivity(intent);
	}

	/**
	 * Works like the id-based overload but sends the whole parcelable PlaceTO; parseIntent takes
	 * the place id from it.
	 */
	public static void show(Context context, long responseToSid, int responseToUid,
			String responseToUserName, PlaceTO placeTO, int currentTabIndex)
	{
		final Intent intent = new Intent(context, UserStatusUpdateTabActivity.class);
		if (responseToSid > 0)
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
		if (!StringUtils.isNullOrEmpty(responseToUserName))
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
		if (responseToUid > 0)
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
		if (null != placeTO)
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		intent.putExtra(INTENT_EXTRA_CURRENT_TAB_INDEX, currentTabIndex);
		context.startActivity(intent);
	}

	private void parseIntent(final Intent intent)
	{
		final Bundle bundle = intent.getExtras();
		if (null != bundle)
		{
			mPuid = bundle.getString(INTENT_EXTRA_CHECKIN_PLACE_ID);
			mPlaceTO = (PlaceTO) bundle.getParcelable(INTENT_EXTRA_PLACE_TO);
			mResponseToSid = bundle.getLong(INTENT_EXTRA_RESPONSE_TO_SID);
			mResponseToUid = bundle.getInt(INTENT_EXTRA_RESPONSE_TO_UID);
			mResponseToUserName = bundle.getString(INTENT_EXTRA_RESPONSE_TO_USERNAME);
			final int currentTabIndex = bundle.getInt(INTENT_EXTRA_CURRENT_TAB_INDEX);
			// Only a positive index replaces the default of 0, so a missing or negative value
			// leaves the first tab selected.
			if (currentTabIndex > 0)
				mCurrentTabIndex = currentTabIndex;

			// Keeps the place id and the place object in step: a passed PlaceTO wins and supplies
			// mPuid; otherwise a non-empty id such as "p1" alone builds new PlaceTO("p1"), so the
			// child intents can receive both forms.
			if (null == mPlaceTO)
			{
				if (!StringUtils.isNullOrEmpty(mPuid))
				{
					mPlaceTO = new PlaceTO(mPuid);
				}
			}
			else
			{
				mPuid = mPlaceTO.getPuid();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a login, the original intent is handed to the login screen and this activity
		// closes before any tab is built.
		if (!LoginAuth.isLogin())
		{
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}

		// get argument from intent
		final Intent intent = this.getIntent();
		// parseIntent must run first because prepareIntent copies the fields it fills, and the
		// intents must exist before setContent uses them.
		parseIntent(intent);
		prepareIntent();

		mTabHost = getTabHost();

		// Tab for User Status Update
		mTabHost.addTab(mTabHost.newTabSpec(mUserStatusUpdateTag)
				.setIndicator(mUserStatusUpdateTabIndicator).setContent(mUserStatusUpdateIntent));

		// Tab for Photo Status Update
		mTabHost.addTab(mTabHost.newTabSpec(mPhotoStatusUpdateTag)
				.setIndicator(mPhotoStatusUpdateTabIndicator).setContent(mPhotoStatusUpdateIntent));

		// The tabs must exist before populateView, which selects one and resizes the tab widget's
		// children.
		prepareData();
		populateView();
		prepareAction();
	}

	private void prepareIntent()
	{
		mUserStatusUpdateIntent = new Intent(UserStatusUpdateTabActivity.this,
				UserStatusUpdateActivity.class);
		mPhotoStatusUpdateIntent = new Intent(UserStatusUpdateTabActivity.this,
				PhotoStatusUpdateActivity.class);

		if (mResponseToSid > 0)
		{
			// The user-status child receives reply data under the Response_to_sid, Response_to_uid
			// and Response_to_username keys, while the photo child gets the same keys this
			// activity itself reads.
			mUserStatusUpdateIntent.putExtra("Response_to_sid",
					mResponseToSid);
			mPhotoStatusUpdateIntent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID,
					mResponseToSid);
		}

		if (mResponseToUid > 0)
		{
			mUserStatusUpdateIntent.putExtra("Response_to_uid",
					mResponseToUid);
			mPhotoStatusUpdateIntent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID,
					mResponseToUid);
		}

		if (!StringUtils.isNullOrEmpty(mResponseToUserName))
		{
			mUserStatusUpdateIntent.putExtra(
					"Response_to_username", mResponseToUserName);
			mPhotoStatusUpdateIntent.putExtra(
					INTENT_EXTRA_RESPONSE_TO_USERNAME,
					mResponseToUserName);
		}

		// Both place forms are forwarded when present, each under the key the show overloads use.
		if (!StringUtils.isNullOrEmpty(mPuid))
		{
			mUserStatusUpdateIntent.putExtra(INTENT_EXTRA_CHECKIN_PLACE_ID,
					mPuid);
			mPhotoStatusUpdateIntent.putExtra(
					INTENT_EXTRA_CHECKIN_PLACE_ID, mPuid);
		}

		if (null != mPlaceTO)
		{
			mUserStatusUpdateIntent.putExtra(INTENT_EXTRA_PLACE_TO,
					mPlaceTO);
			mPhotoStatusUpdateIntent.putExtra(INTENT_EXTRA_PLACE_TO,
					mPlaceTO);
		}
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
		// TabHost ignores an index outside the added tabs, so a value such as 5 keeps the first
		// tab shown.
		mTabHost.setCurrentTab(currentTabIndex);
	}

	private void setTabHeight(final int tabHeight)
	{
		final int tabCount = mTabHost.getTabWidget().getChildCount();
		for (int i = 0; i < tabCount; i++)
		{
			// This changes the existing layout params of each indicator, so it only affects tabs
			// that were added before it ran.
			mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight;
		}
	}
}

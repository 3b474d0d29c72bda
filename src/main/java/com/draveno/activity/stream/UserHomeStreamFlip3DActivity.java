/*
 * Activity holding two parallel sets of view references, one prefixed Public and one prefixed
 * Self, each with a root layout, progress indicator, stream list, load-more text, segmented
 * control and two buttons, plus a footer-added flag for each list. show starts it with an intent
 * that has no extras.
 */
package com.draveno.activity.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.SegmentedControlView;
import com.draveno.widget.StreamListView;

public class UserHomeStreamFlip3DActivity extends Activity 
{
	private static final String TAG = "com.foobar.activity.UserHomeStreamFlip3DActivity";
	private static final String INTENT_ACTION = "com.foobar.action.stream.UserHomeStreamFlip3DActivity";
	/**
	 * 5 * 60 * 1000 = 300,000 ms.
	 */
	private static final long REFRESH_THRESHOLD_STREAM = 5 * 60 * 1000;//5 minutes
	
	RelativeLayout mPublicRootLayout;	
	private ProgressIndicatorView mPublicProgressIndicatorView;	
	private StreamListView mPublicStreamListView;	
	private TextView mPublicLoadMoreTextView;	
	private SegmentedControlView mPublicSegmentedControlView;
	private Button mPublicFilterButton;
	private Button mPublicMapViewButton;
	
	RelativeLayout mSelfRootLayout;	
	private ProgressIndicatorView mSelfProgressIndicatorView;		
	private StreamListView mSelfStreamListView;	
	private TextView mSelfLoadMoreTextView;	
	private SegmentedControlView mSelfSegmentedControlView;
	private Button mSelfBackButton;
	private Button mSelfMapViewButton;
	
	/**
	 * Each list has its own flag, so the two footers are tracked separately.
	 */
	private boolean mIsPublicListViewFooterAdded = false;
	private boolean mIsSelfListViewFooterAdded = false;
	
	public static void show(Context context)
	{
		Intent userMapIntent = new Intent(context, UserHomeStreamFlip3DActivity.class);
		context.startActivity(userMapIntent);		        
	}
	
	private void parseIntent(Intent intent)
	{
		// The extras are fetched but not stored, so the intent changes nothing.
		intent.getExtras();
	}
}

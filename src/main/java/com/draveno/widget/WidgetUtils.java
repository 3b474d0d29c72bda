/*
 * Builds small Android views for lists, dialogs and rewards, sums reward scores, and reads the
 * screen size. The load-more footer and its updater share one view id, so the updater only changes
 * text on a view built by getLoadMoreFooter. The refresh-header updater likewise expects the bare
 * TextView its factory returns. Screen-size lookups fall back to a shared context and then to a
 * fixed value.
 */
package com.draveno.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.servicelocator.ContextSL;
import com.draveno.to.RewardTO;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetUtils {
	
	private static final String TAG = "com.foobar.util.WidgetUtils";
	
	/**
	 * Set as the footer TextView's id so that updateLoadMoreFooterView can find it with
	 * findViewById; both methods must use this same value.
	 */
	private static final int TAG_LoadMore_TextView = 1;
    
    /**
     * Does nothing when context is null. The OK button cancels the dialog, which also dismisses
     * it.
     */
    public static void showDialog(Context context, String title, String message) {
    	if (context != null) {
	    	new AlertDialog.Builder(context)
	    		.setTitle(title)
	    		.setMessage(message)
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    			@Override
	    			public void onClick(DialogInterface dialog, int arg1) {
	    				dialog.cancel();
				}}).show();
    	}
    }
    
    /**
     * Returns a TextView that is one pixel high and filled with the divider colour, so it can sit
     * as a thin line between list rows.
     */
    public static TextView getDivider(Context context) {
    	TextView dividerTextView = new TextView(context);
    	int color = context.getResources().getColor(R.color.ListView_Divider_Background_Color);
    	dividerTextView.setBackgroundColor(color);
    	dividerTextView.setHeight(1);
    	return dividerTextView;
    }
    
    /**
     * Get the "is refreshing" header view, which is a simple TextView object.
     */
    public static View getRefreshLatestHeader(Context context) {
    	TextView mRefreshLatestTextView = new TextView(context);
        mRefreshLatestTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mRefreshLatestTextView.setText(StringUtils.getLocalizedString(R.string.Is_Refreshing));
        int refreshColor = context.getResources().getColor(R.color.Header_RefreshLatest_Background_Color);
        mRefreshLatestTextView.setBackgroundColor(refreshColor);
        return mRefreshLatestTextView;
    }
    
    /**
     * Update the "is refreshing" header view, which is a simple TextView object.
     */
    public static void updateRefreshLatestHeaderView(View view, String text) {
    	// The instanceof test is false for null and for any other view type, so such calls change
    	// nothing.
    	if (view instanceof TextView) {
    		TextView mRefreshLatestTextView = (TextView) view;
    		mRefreshLatestTextView.setText(text);
    	}
    }
    
    /**
     * Get the "load more" footer view, which is a RelativeLayout holding a TextView.
     */
    public static View getLoadMoreFooter(Context context) {
    	
    	RelativeLayout relativeLayout = new RelativeLayout(context);
    	
    	// These params belong to the TextView inside the RelativeLayout: full width, 35 pixels
    	// high, centred, with a 2-pixel margin on each side. The height matches the setHeight(35)
    	// call below.
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 35);
    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    	
    	layoutParams.setMargins(2, 2, 2, 2);
    	
    	TextView mLoadMoreTextView = new TextView(context);
		mLoadMoreTextView.setHeight(35);
    	mLoadMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    	mLoadMoreTextView.setText(StringUtils.getLocalizedString(R.string.List_Load_More_TextView_Text_Load_More));
    	// With one argument, setTextSize takes scaled pixels.
    	mLoadMoreTextView.setTextSize(16);
    	mLoadMoreTextView.setId(TAG_LoadMore_TextView);
    	int textColor = context.getResources().getColor(R.color.ListView_Footer_LoadMore_Text_Color);
    	mLoadMoreTextView.setTextColor(textColor);
    	
    	relativeLayout.addView(mLoadMoreTextView, layoutParams);
    	
        return relativeLayout;
    }
    
    /**
     * Update the text of the "load more" footer view created by getLoadMoreFooter.
     */
    public static void updateLoadMoreFooterView(View view, String text) {
    	if (view != null) {
	    	// findViewById checks the view itself as well as its descendants, so either the footer
	    	// layout or its TextView can be passed.
	    	View textView = view.findViewById(TAG_LoadMore_TextView);
	    	if (textView instanceof TextView) {
	    		TextView mLoadMoreTextView = (TextView) textView;
	    		mLoadMoreTextView.setText(text);
	    	}
    	}
    }
    
    /**
     * Show reward score in the given root layout, unless both credit and activity are zero.
     */
    public static void showReward(Context context, RelativeLayout rootLayout, int credit, int activity) {
    	// The view is created before the zero check. When both values are zero it is dropped, and
    	// rootLayout is left unchanged.
    	RewardScoreView rewardScoreView = new RewardScoreView(context);
    	if (credit == 0 && activity == 0) {
    		return;
    	}
    	rewardScoreView.updateScore(credit, activity);
    	rewardScoreView.showUp(480, 240);
    	
    	// The fixed size is 220 by 50 pixels. With no placement rules, RelativeLayout puts the
    	// view at its top-left corner.
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(220, 50);
    	
    	rootLayout.addView(rewardScoreView, layoutParams);
    }
    
    /**
     * Parse the result map, and return a RewardTO object with the summed credit, activity and popularity.
     */
    public static RewardTO getReward(HashMap<String, Object> resultValueMap) {
    	// A null map returns null. A map without a score list returns a RewardTO with every total
    	// at zero.
    	RewardTO totalRewardTO = null;
    	int credit = 0, activity = 0, popularity = 0;
    	if (resultValueMap != null) {
    		ArrayList<?> scoreList = (ArrayList<?>) resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
    		if (scoreList != null && !scoreList.isEmpty()) {
    			int count = scoreList.size();
    			if (count > 0) {
    				// Each element must be a RewardTO, or the cast throws ClassCastException. For
    				// example, two scores with credits 5 and 7 and activities 1 and 2 give a
    				// credit of 12 and an activity of 3.
    				for (int i=0; i<count; i++) {
    					RewardTO rewardTO = (RewardTO) scoreList.get(i);
    					credit += rewardTO.getRewardCredit();
    					activity += rewardTO.getRewardActivity();
    					popularity += rewardTO.getRewardPopularity();
    				}
    			}
    		}
    		ArrayList<?> treasureList = (ArrayList<?>) resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Treasures");
    		if (treasureList != null && !treasureList.isEmpty()) {
    			RewardTO rewardTO = (RewardTO) treasureList.get(0);
    			rewardTO.getVirtualItemName();
    		}
    		ArrayList<?> badgeList = (ArrayList<?>) resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Badges");
    		if (badgeList != null && !badgeList.isEmpty()) {
    			RewardTO rewardTO = (RewardTO) badgeList.get(0);
    			rewardTO.getVirtualItemName();
    		}
    		ArrayList<?> titleList = (ArrayList<?>) resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Titles");
    		if (titleList != null && !titleList.isEmpty()) {
    			RewardTO rewardTO = (RewardTO) titleList.get(0);
    			rewardTO.getVirtualItemName();
    		}
    		totalRewardTO = new RewardTO();
    		// shortValue keeps only the low 16 bits, so totals above 32767 wrap around; for
    		// example, 40000 becomes -25536.
    		totalRewardTO.setRewardActivity(Integer.valueOf(activity).shortValue());
    		totalRewardTO.setRewardCredit(Integer.valueOf(credit).shortValue());
    		totalRewardTO.setRewardPopularity(Integer.valueOf(popularity).shortValue());
    	}
    	return totalRewardTO;
    }
    
    public static int getScreenWidth(Context context) {
    	Context myContext = context;
    	// A null argument falls back to the context held by the ContextSL singleton.
    	if (myContext == null) {
    		myContext = ContextSL.getInstance().getContext();
    	}
    	// 320 is returned when neither a context nor a display can be obtained.
    	int screenWidth = 320; // default value
    	if (myContext != null) {
			Display display = ((WindowManager)myContext.getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				// Gives the width of the default display in pixels.
				screenWidth = display.getWidth();
			}
    	}
		return screenWidth;
    }
    
    public static int getScreenHeight(Context context) {
    	Context myContext = context;
    	if (myContext == null) {
    		myContext = ContextSL.getInstance().getContext();
    	}
    	// The fallback matches the width default, so with no context both methods report 320.
    	int screenHeight = 320; // default value
    	if (myContext != null) {
			Display display = ((WindowManager)myContext.getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				screenHeight = display.getHeight();
			}
    	}
		return screenHeight;
    }
}

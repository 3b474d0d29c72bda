/*
 * Builds a horizontal loading indicator from an indeterminate progress bar followed by a text
 * label, and animates how it appears and disappears. Both constructors build the children, so the
 * label exists before any text call. The fade-in methods make the view visible and run an alpha
 * animation, and one of them also slides the view vertically. The fade-out method registers the
 * view as its own animation listener, so the view is set to GONE only when the fade-out ends. The
 * label can be replaced at any time and restored to the localized loading text.
 */
package com.draveno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.util.StringUtils;

/**
 * This is the loading progress indicator
 *
 */
public class ProgressIndicatorView extends LinearLayout implements Animation.AnimationListener {
	private ProgressBar mProgressBar;
	private TextView mProgressTextView;
	private Context mContext;
	
	private static final int ProgressIndicator_Progress_Font_Size = 18;
	
	private static final String TAG = "com.foobar.widget.ProgressIndicatorView";

	
	public ProgressIndicatorView(Context context) {
        super(context);
        mContext = context;
        addViews(context);
    }
	
	public ProgressIndicatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        addViews(context);
    }

	/**
	 * The spinner is added before the text container, so in the horizontal row the text sits to
	 * the right of the spinner. The container fills the row height, so centring the label in it
	 * lines the label up vertically with the spinner.
	 */
	private void addViews(Context context) {
        setOrientation(HORIZONTAL);
        setBackgroundColor(android.R.color.transparent);
        
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        addView(mProgressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
        RelativeLayout textContainer = new RelativeLayout(context);
        
        mProgressTextView = new TextView(context);
        mProgressTextView.setText(StringUtils.getLocalizedString(R.string.ProgressIndicatorView_Progress_Text_Loading));
        // setTextSize(float) takes scaled pixels, so 18 follows the user's font scale.
        mProgressTextView.setTextSize(ProgressIndicator_Progress_Font_Size);
        int textColor = context.getResources().getColor(R.color.ProgressIndicatorView_Progress_Text_Color);
        mProgressTextView.setTextColor(textColor);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textContainer.addView(mProgressTextView, textLayoutParams);
        addView(textContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * The new text stays until resetProgressText is called; fading in or out does not restore the
	 * loading text.
	 */
	public void updateProgressText(String text) {
		mProgressTextView.setText(text);
	}
	
	public void resetProgressText() {
		mProgressTextView.setText(StringUtils.getLocalizedString(R.string.ProgressIndicatorView_Progress_Text_Loading));
	}
	
	/**
	 * Visibility is set before the animation starts because a GONE view is not drawn. No listener
	 * is attached here, so the view stays visible after the fade-in.
	 */
	public void fadeIn() {
		setVisibility(View.VISIBLE);
		AnimationSet set = getFadeInAnimationSet();
		this.startAnimation(set);
	}
	
	public void fadeIn(float start, float end) {
		setVisibility(View.VISIBLE);
		AnimationSet set = getFadeInAnimationSet(start, end);
	    this.startAnimation(set);
	}
	
	/**
	 * The view itself is the listener, so onAnimationEnd sets it to GONE after the 1600 ms fade
	 * and callers need not hide it.
	 */
	public void fadeOut() {
		AnimationSet set = getFadeOutAnimationSet();
		set.setAnimationListener(this);
		this.startAnimation(set);
	}

	public AnimationSet getFadeInAnimationSet() {
    	AnimationSet rootSet = new AnimationSet(true);
        // With a shared interpolator, every child animation eases in, starting slowly and then
        // speeding up.
        rootSet.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation animFadein = new AlphaAnimation(0, 1);
        animFadein.setDuration(1600);
        animFadein.setFillAfter(true);
        rootSet.addAnimation(animFadein);
        return rootSet;
    }
    
	public AnimationSet getFadeInAnimationSet(float start, float end) {
    	AnimationSet rootSet = new AnimationSet(true);
        rootSet.setInterpolator(new AccelerateInterpolator());
    	// The horizontal offset is the same at both ends, (320 - width) / 2, so a view 200 wide is
    	// held 60 to the right. Meanwhile it moves vertically from start to end in 100 ms, long
    	// before the 1600 ms fade finishes.
    	TranslateAnimation moveUpin = new TranslateAnimation(
		    		(320 - this.getWidth()) / 2, (320 - this.getWidth()) / 2,  start, end);
	        moveUpin.setStartOffset(0);
	        moveUpin.setDuration(100);
	        moveUpin.setFillAfter(true);
        rootSet.addAnimation(moveUpin);
        AlphaAnimation animFadein = new AlphaAnimation(0, 1);
        animFadein.setDuration(1600);
        animFadein.setFillAfter(true);
        rootSet.addAnimation(animFadein);
        return rootSet;
    }
    
    public AnimationSet getFadeOutAnimationSet() {
    	AnimationSet rootSet = new AnimationSet(true);
        rootSet.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation animFadeout = new AlphaAnimation(1, 0);
        animFadeout.setDuration(1600);
        animFadeout.setFillAfter(true);
        rootSet.addAnimation(animFadeout);
        return rootSet;
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
}

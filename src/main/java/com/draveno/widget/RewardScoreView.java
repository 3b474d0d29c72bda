/*
 * Shows a credit score and an activity score side by side on a yellow strip, then animates the
 * strip upward and hides it. The constructors build four text views in a horizontal row: a title
 * and a value for each score. updateScore rewrites both values with an explicit sign. showUp runs
 * a two-stage translate animation with the view as its own listener, so the strip becomes GONE
 * when the whole sequence ends.
 */
package com.draveno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draveno.R;

public class RewardScoreView extends LinearLayout implements Animation.AnimationListener {
    private TextView mActivityTextView, mCreditTextView;
    private TextView mActivityTitleTextView, mCreditTitileTextView;
    private Context mContext;

    public RewardScoreView(Context context) {
        super(context);
        mContext = context;
        addViews(context);
    }

    public RewardScoreView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        addViews(context);
    }

    private static final int kUVRewardScore_Title_Font_Size = 15;
    private static final int kUVRewardScore_Activity_Title_Height = 36;
    private static final int kUVRewardScore_Activity_Title_Width = 45;
    private static final int kUVRewardScore_Credit_Title_Height = 36;
    private static final int kUVRewardScore_Credit_Title_Width = 45;
    private static final int kUVRewardScore_Score_Font_Size = 25;
    private static final int kUVRewardScore_Activity_Height = 36;
    private static final int kUVRewardScore_Activity_Width = 61;
    private static final int kUVRewardScore_Credit_Height = 36;
    private static final int kUVRewardScore_Credit_Width = 61;
    private static final int kUVRewardScore_Border_Width = 2;
    private static final int kUVRewardScore_View_Width = 220;
    private static final int kUVRewardScore_View_Height = 40;
    private static final int kUVRewardScore_Activity_Offset_X = 159;
    private static final int kUVRewardScore_Activity_Offset_Y = 2;
    private static final int kUVRewardScore_Credit_Offset_X = 49;
    private static final int kUVRewardScore_Credit_Offset_Y = 2;
    private static final int kUVRewardScore_View_Offset_X = 50;
    private static final int kUVRewardScore_View_Offset_Y = 480;
    private static final int kUVRewardScore_Credit_Title_Offset_X = 2;
    private static final int kUVRewardScore_Credit_Title_Offset_Y = 2;
    private static final int kUVRewardScore_Activity_Title_Offset_X = 112;
    private static final int kUVRewardScore_Activity_Title_Offset_Y = 2;

    /**
     * Children are added left to right as credit title, credit value, activity title and activity
     * value. The activity title is the only one with wrap-content width; the others have fixed
     * widths of 45 or 61.
     */
    private void addViews(Context context) {
        setOrientation(HORIZONTAL);

        int color = getResources().getColor(R.color.RewardScoreView_Background_Color_Yellow);
        setBackgroundColor(color);
        // Sets the bounds directly from the offset and size constants to left 50, top 480, right
        // 270 and bottom 520.
        layout(kUVRewardScore_View_Offset_X, kUVRewardScore_View_Offset_Y, kUVRewardScore_View_Offset_X
                + kUVRewardScore_View_Width, kUVRewardScore_View_Offset_Y
                + kUVRewardScore_View_Height);

        mCreditTitileTextView = new TextView(context);
        mCreditTitileTextView.setText(R.string.RewardScoreView_Credit_Title);
        mCreditTitileTextView.setTextSize(kUVRewardScore_Title_Font_Size);
        this.addView(mCreditTitileTextView, new LinearLayout.LayoutParams(kUVRewardScore_Credit_Title_Width,
                kUVRewardScore_Credit_Title_Height));

        mCreditTextView = new TextView(context);
        // Both values start as a bare sign until updateScore supplies numbers.
        mCreditTextView.setText(" + ");
        mCreditTextView.setTextSize(kUVRewardScore_Score_Font_Size);
        this.addView(mCreditTextView, new LinearLayout.LayoutParams(kUVRewardScore_Credit_Width,
                kUVRewardScore_Credit_Height));

        mActivityTitleTextView = new TextView(context);
        mActivityTitleTextView.setText(R.string.RewardScoreView_Activity_Title);
        mActivityTitleTextView.setTextSize(kUVRewardScore_Title_Font_Size);
        this.addView(mActivityTitleTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                kUVRewardScore_Activity_Title_Height));

        mActivityTextView = new TextView(context);
        mActivityTextView.setText(" + ");
        mActivityTextView.setTextSize(kUVRewardScore_Score_Font_Size);
        this.addView(mActivityTextView, new LinearLayout.LayoutParams(kUVRewardScore_Activity_Width,
                kUVRewardScore_Activity_Height));
    }

    /**
     * For example, credit 12 gives " + 12" and credit -7 gives " - 7". The negation is done on a
     * long so that Integer.MIN_VALUE prints as 2147483648 instead of overflowing back to a
     * negative int.
     */
    public void updateScore(int credit, int activity) {
        // the sign is shown separately, so a negative value is printed as its magnitude
        if (credit >= 0)
            mCreditTextView.setText(" + " + credit);
        else
            mCreditTextView.setText(" - " + (-(long) credit));
        if (activity >= 0)
            mActivityTextView.setText(" + " + activity);
        else
            mActivityTextView.setText(" - " + (-(long) activity));
    }

    /**
     * Because the view listens to its own set, it is set to GONE when the last child animation
     * ends, about 5600 ms after the call.
     */
    public void showUp(float start, float end) {
        AnimationSet set = getMoveUpAnimationSet(start, end);
        set.setAnimationListener(this);
        this.startAnimation(set);
    }

    public AnimationSet getMoveUpAnimationSet(float start, float end) {
        AnimationSet rootSet = new AnimationSet(true);
        rootSet.setInterpolator(new AccelerateInterpolator());

        // First stage: holds x at 50 and moves y from start to end over 1600 ms, eased by the
        // shared accelerate interpolator.
        TranslateAnimation moveUpin = new TranslateAnimation(50, 50,
                start, end);
        moveUpin.setStartOffset(0);
        moveUpin.setDuration(1600);
        moveUpin.setFillAfter(true);
        rootSet.addAnimation(moveUpin);

        // Second stage: waits until 3600 ms, which leaves the view still for 2000 ms after the
        // first stage, then moves it a further 400 up over 2000 ms. Translations in one set add
        // together, so the view ends at end minus 400.
        TranslateAnimation moveUpOut = new TranslateAnimation(0, 0,
                0, -400);
        moveUpOut.setFillAfter(true);
        moveUpOut.setStartOffset(3600);
        moveUpOut.setDuration(2000);
        rootSet.addAnimation(moveUpOut);

        return rootSet;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // showUp never resets the visibility, so after this the caller must make the view visible
        // again before showing it a second time.
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    private static final String TAG = "com.foobar.widget.RewardScoreView";

}

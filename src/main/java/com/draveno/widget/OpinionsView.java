/*
 * Shows five opinion columns side by side, each an OpinionView that stacks, from the bottom up, a
 * label, an icon, a coloured bar and a count. Tapping an icon, when a listener is set, stores that
 * column's type id, reports a fixed short code to OnReceiveOpinionListener, enlarges the icon with
 * a scale animation and turns off clicks on all five icons, so one opinion is taken until
 * setUserInteractionEnable(true) is called. updateOpinionStatistics takes the five counts in
 * column order and sizes each bar against the largest count. Layout sizes are in pixels.
 */
package com.draveno.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.toa.ImageTOA;

public class OpinionsView extends LinearLayout {
    
    private static final String TAG = "com.foobar.activity.OpinionsView";
    /*
     * variables for the opinion view
     */
    public static final int kUVOpinion_View_Height = 90;
    /**
     * The total width of 200 is split among the five columns in addViews, giving 40 each, and the
     * height of 90 applies to every column.
     */
    public static final int kUVOpinion_View_Width = 200;
    public static final int kUVOpinion_Border_Height = 2;
    public static final int kUVOpinion_Statistics_Offset_Y = kUVOpinion_Border_Height;
    public static final int kUVOpinion_Statistics_Height = 12;
    public static final int kUVOpinion_Statistics_Width = 30;
    /**
     * Height of a bar at 100 percent; adjustBar scales from it, and each column's bar is built at
     * this height before addViews sets it to 0.
     */
    public static final int kUVOpinion_Bar_Maximum_Height = 22;
    public static final int kUVOpinion_Bar_Maximum_Offset_Y = kUVOpinion_Bar_Maximum_Height + kUVOpinion_Statistics_Offset_Y + kUVOpinion_Border_Height + kUVOpinion_Statistics_Height; //  22 + 2 + 2 + 12
    public static final int kUVOpinion_Bar_Width = 15;
    /**
     * The icon is a 30 by 30 pixel square.
     */
    public static final int kUVOpinion_ImageView_Height = 30;
    public static final int kUVOpinion_ImageView_Width = kUVOpinion_ImageView_Height;
    public static final int kUVOpinion_ImageView_Offset_Y = 40;
    public static final int kUVOpinion_Name_Height = 16;
    public static final int kUVOpinion_Name_Width = kUVOpinion_ImageView_Width;
    public static final int kUVOpinion_Name_Font_Size = 12;
    public static final int kUVOpinion_Name_Offset_Y = 72;
    public static final int kUVOpinion_Statistics_Font_Size = 10;
    
    /**
     * Type id of the last tapped column, one of 3, 4, 6, 8 or 10, and 0 until a tap happens; it is
     * set before the listener runs, so the listener can read it through getSelectedOpinionTypeId.
     */
    private byte mSelectedOpinionTypeId;
    public void setOnReceiveOpinionListener(OnReceiveOpinionListener l) {
        mOnReceiveOpinionListener = l;
    }


    /**
     * Without a listener, icon taps do nothing at all: no id is stored, no animation runs and
     * clicks stay enabled.
     */
    private OnReceiveOpinionListener mOnReceiveOpinionListener;
    
    private OpinionView mAwesomeOpinionView;
    private OpinionView mCoolOpinionView;
    private OpinionView mLikeOpinionView;
    private OpinionView mPassbyOpinionView;
    private OpinionView mDislikeOpinionView;
    
    /**
     * The tapped icon grows to twice its size.
     */
    private static final float kUVOpinion_EndTouch_Animation_Scale_Factor = 2.0f;
    public interface OnReceiveOpinionListener {
        /**
         * element is this view; code is the fixed value of the tapped column.
         */
        public void OnReceiveOpinion(OpinionsView element, short code);
    }
    
    /**
     * One column: a RelativeLayout whose four children are chained bottom to top with ABOVE rules,
     * the label at the parent's bottom, then the icon, bar and count, each centred horizontally.
     */
    public static class OpinionView extends RelativeLayout {
        byte mOpinionTypeId;
        /**
         * These ids only need to be unique inside one column, since a RelativeLayout resolves its
         * rules among its own children; all five columns reuse them.
         */
        private static final int TAG_Opinion_Type_TextView = 1;
        private static final int TAG_ImageView = 2;
        private static final int TAG_Bar_TextView = 3;
        private static final int TAG_StatisticsNo_TextView = 4;
        ImageView mImageView;
        TextView mBarTextView;        
        TextView mOpinionTypeTextView;
        TextView mStatisticsNoTextView;
        public OpinionView(Context context, byte opinionTypeId) {
            super(context);
            mOpinionTypeId = opinionTypeId;
            mOpinionTypeTextView = new TextView(context);
            // Sizes passed to setTextSize are in scaled pixels, while the LayoutParams sizes are
            // plain pixels.
            mOpinionTypeTextView.setTextSize(10);
            mOpinionTypeTextView.setId(TAG_Opinion_Type_TextView);
            RelativeLayout.LayoutParams opinionTypeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, kUVOpinion_Name_Height);
            // Stack height check: label 16 plus a 2 margin, icon 30 plus 2, full bar 22 plus 2 and
            // count 12 plus 2 give 88 pixels, which fits the 90-pixel column.
            opinionTypeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            opinionTypeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            opinionTypeLayoutParams.setMargins(2, 2, 2, 0);
            addView(mOpinionTypeTextView, opinionTypeLayoutParams);
            
            mImageView = new ImageView(context);
            mImageView.setId(TAG_ImageView);
            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(kUVOpinion_ImageView_Width, kUVOpinion_ImageView_Height);
            imageViewLayoutParams.addRule(RelativeLayout.ABOVE, TAG_Opinion_Type_TextView);
            imageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageViewLayoutParams.setMargins(2, 2, 2, 0);
            addView(mImageView, imageViewLayoutParams);
            
            mBarTextView = new TextView(context);
            mBarTextView.setId(TAG_Bar_TextView);
            // The bar is an empty TextView whose height is the bar length and whose background
            // colour, set by OpinionsView, makes it visible; WRAP_CONTENT in its params lets
            // setHeight decide the size.
            mBarTextView.setHeight(kUVOpinion_Bar_Maximum_Height);
            RelativeLayout.LayoutParams barViewLayoutParams = new RelativeLayout.LayoutParams(kUVOpinion_Bar_Width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            barViewLayoutParams.addRule(RelativeLayout.ABOVE, TAG_ImageView);
            barViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            barViewLayoutParams.setMargins(2, 2, 2, 0);
            addView(mBarTextView, barViewLayoutParams);
            
            mStatisticsNoTextView = new TextView(context);
            mStatisticsNoTextView.setId(TAG_StatisticsNo_TextView);
            mStatisticsNoTextView.setTextSize(kUVOpinion_Statistics_Font_Size);            
            RelativeLayout.LayoutParams statisticsViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, kUVOpinion_Statistics_Height);
            statisticsViewLayoutParams.addRule(RelativeLayout.ABOVE, TAG_Bar_TextView);
            statisticsViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            statisticsViewLayoutParams.setMargins(2, 2, 2, 0);
            addView(mStatisticsNoTextView, statisticsViewLayoutParams);
            
        }
        
        /**
         * Sets the bar to factor percent of the 22-pixel maximum, rounded: 25 gives round(5.5) = 6
         * pixels and 10 gives round(2.2) = 2; zero or negative gives 0.
         */
        public void adjustBar(float factor) { // factor = percentage 0~100
            if (factor > 0) {
                int adjustHeight = Math.round(kUVOpinion_Bar_Maximum_Height * factor/100);
                mBarTextView.setHeight(adjustHeight);
            } else {
                mBarTextView.setHeight(0);
            }
        }
        
        public byte getOpinionTypeId() {
            return mOpinionTypeId;
        }
        
        public TextView getStatisticsNoTextView() {
            return mStatisticsNoTextView;
        }
        
        public TextView getBarTextView() {
            return mBarTextView;
        }
        
        public ImageView getImageView() {
            return mImageView;
        }
        
        public TextView getOpinionTypeTextView() {
            return mOpinionTypeTextView;
        }
    }
    
    /**
     * Both constructors build the five columns at once, so the getters and updateOpinionStatistics
     * can be used right after construction.
     */
    public OpinionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addViews(context);
    }
    
    public OpinionsView(Context context) {
        super(context);
        addViews(context);        
    }

    private void addViews(Context context) {
        // Each column is 40 by 90 pixels, and this one params object is passed to all five addView
        // calls.
        LinearLayout.LayoutParams opinionViewLayoutParams = new LinearLayout.LayoutParams(OpinionsView.kUVOpinion_View_Width/5, OpinionsView.kUVOpinion_View_Height);
        
        // Columns are added left to right with type ids 3, 4, 6, 8 and 10; each block sets the
        // label, icon, bar colour and a zero-height bar, then a click handler.
        mDislikeOpinionView = new OpinionView(context, (byte) 3);
        mDislikeOpinionView.getOpinionTypeTextView().setText(R.string.OpinionsView_Opinion_Type_Egg);
        int backgroundColor = this.getResources().getColor(R.color.OpinionView_Egg_Background_Color_BLue);
        // The bar starts at height 0, hidden until updateOpinionStatistics runs.
        mDislikeOpinionView.getBarTextView().setHeight(0);
        mDislikeOpinionView.getBarTextView().setBackgroundColor(backgroundColor);
        Drawable dislikeDrawable = ImageTOA.getOpinionIcon((byte) 3);
        mDislikeOpinionView.getImageView().setImageDrawable(dislikeDrawable);
        // Order matters: the id is stored before the listener is called, the animation starts on
        // this column's icon, and then all icons stop taking clicks, so further taps report
        // nothing until clicks are enabled again.
        mDislikeOpinionView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReceiveOpinionListener != null) {
                    mSelectedOpinionTypeId = 3;
                    // Each column reports its own fixed code, 252 to 256 in column order; 256
                    // still fits in a short.
                    mOnReceiveOpinionListener.OnReceiveOpinion(OpinionsView.this, (short) 252);
                    Animation scaleUpAnimation = getScaleUpAnimation();
                    mDislikeOpinionView.getImageView().startAnimation(scaleUpAnimation);
                    setUserInteractionEnable(false);
                }
            }       
        });
        addView(mDislikeOpinionView, opinionViewLayoutParams);
        
        mPassbyOpinionView = new OpinionView(context, (byte) 4);
        mPassbyOpinionView.getOpinionTypeTextView().setText(R.string.OpinionsView_Opinion_Type_Passby);
        Drawable passbyDrawable = ImageTOA.getOpinionIcon((byte) 4);
        mPassbyOpinionView.getImageView().setImageDrawable(passbyDrawable);
        backgroundColor = this.getResources().getColor(R.color.OpinionView_Passby_Background_Color_Green);
        mPassbyOpinionView.getBarTextView().setHeight(0);
        mPassbyOpinionView.getBarTextView().setBackgroundColor(backgroundColor);
        mPassbyOpinionView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReceiveOpinionListener != null) {
                    mSelectedOpinionTypeId = 4;
                    mOnReceiveOpinionListener.OnReceiveOpinion(OpinionsView.this, (short) 253);
                    Animation scaleUpAnimation = getScaleUpAnimation();
                    mPassbyOpinionView.getImageView().startAnimation(scaleUpAnimation);
                    setUserInteractionEnable(false);
                }
            }       
        });
        addView(mPassbyOpinionView, opinionViewLayoutParams);
        
        
        mLikeOpinionView = new OpinionView(context, (byte) 6);
        mLikeOpinionView.getOpinionTypeTextView().setText(R.string.OpinionsView_Opinion_Type_Flower);
        Drawable likeDrawable = ImageTOA.getOpinionIcon((byte) 6);
        mLikeOpinionView.getImageView().setImageDrawable(likeDrawable);
        backgroundColor = this.getResources().getColor(R.color.OpinionView_Flower_Background_Color_Purple);
        mLikeOpinionView.getBarTextView().setHeight(0);
        mLikeOpinionView.getBarTextView().setBackgroundColor(backgroundColor);
        mLikeOpinionView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReceiveOpinionListener != null) {
                    mSelectedOpinionTypeId = 6;
                    mOnReceiveOpinionListener.OnReceiveOpinion(OpinionsView.this, (short) 254);
                    Animation scaleUpAnimation = getScaleUpAnimation();
                    mLikeOpinionView.getImageView().startAnimation(scaleUpAnimation);
                    setUserInteractionEnable(false);
                }
            }       
        });
        addView(mLikeOpinionView, opinionViewLayoutParams);
        
        mCoolOpinionView = new OpinionView(context, (byte) 8);
        mCoolOpinionView.getOpinionTypeTextView().setText(R.string.OpinionsView_Opinion_Type_Cool);
        Drawable coolDrawable = ImageTOA.getOpinionIcon((byte) 8);
        mCoolOpinionView.getImageView().setImageDrawable(coolDrawable);
        backgroundColor = this.getResources().getColor(R.color.OpinionView_Cool_Background_Color_Yellow);
        mCoolOpinionView.getBarTextView().setHeight(0);
        mCoolOpinionView.getBarTextView().setBackgroundColor(backgroundColor);
        mCoolOpinionView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReceiveOpinionListener != null) {
                    mSelectedOpinionTypeId = 8;
                    mOnReceiveOpinionListener.OnReceiveOpinion(OpinionsView.this, (short) 255);
                    Animation scaleUpAnimation = getScaleUpAnimation();
                    mCoolOpinionView.getImageView().startAnimation(scaleUpAnimation);
                    setUserInteractionEnable(false);
                }
            }       
        });
        addView(mCoolOpinionView, opinionViewLayoutParams);

        mAwesomeOpinionView = new OpinionView(context, (byte) 10);
        mAwesomeOpinionView.getOpinionTypeTextView().setText(R.string.OpinionsView_Opinion_Type_Awesome);
        Drawable awesomeDrawable = ImageTOA.getOpinionIcon((byte) 10);
        mAwesomeOpinionView.getImageView().setImageDrawable(awesomeDrawable);
        backgroundColor = this.getResources().getColor(R.color.OpinionView_Awesome_Background_Color_Red);
        mAwesomeOpinionView.getBarTextView().setHeight(0);
        mAwesomeOpinionView.getBarTextView().setBackgroundColor(backgroundColor);
        mAwesomeOpinionView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReceiveOpinionListener != null) {
                    mSelectedOpinionTypeId = 10;
                    mOnReceiveOpinionListener.OnReceiveOpinion(OpinionsView.this, (short) 256);
                    Animation scaleUpAnimation = getScaleUpAnimation();
                    mAwesomeOpinionView.getImageView().startAnimation(scaleUpAnimation);
                    setUserInteractionEnable(false);
                }
            }       
        });
        addView(mAwesomeOpinionView, opinionViewLayoutParams);
    }
    
    /**
     * Arguments follow the column order from left to right.
     */
    public void updateOpinionStatistics(
            int dislikeNo, 
            int passbyNo, 
            int likeNo,
            int coolNo,
            int awesomeNo){
        
        int numberArray[] = {
                dislikeNo, 
                passbyNo, 
                likeNo,
                coolNo,
                awesomeNo};
        // Starting from the first count, the loop keeps the largest of the five; e.g. counts 5,
        // 10, 0, 20, 2 give 20.
        int maximumNumber = dislikeNo;
        
        for (int i=0; i<numberArray.length; i++) {
            if (maximumNumber < numberArray[i]) {
                maximumNumber = numberArray[i];
            }
        }
        
        // bars are scaled relative to the largest count
        if (maximumNumber > 0) {
            // Integer division truncates each percent before adjustBar sees it: with maximum 20,
            // counts 5, 10, 0, 20, 2 become 25, 50, 0, 100, 10 and bar heights 6, 11, 0, 22, 2
            // pixels. count * 100 is int arithmetic and stays exact only for counts up to
            // 21474836.
            mDislikeOpinionView.adjustBar(dislikeNo * 100 / maximumNumber);
            mPassbyOpinionView.adjustBar(passbyNo * 100 / maximumNumber);
            mLikeOpinionView.adjustBar(likeNo * 100 / maximumNumber);
            mCoolOpinionView.adjustBar(coolNo * 100 / maximumNumber);
            mAwesomeOpinionView.adjustBar(awesomeNo * 100 / maximumNumber);
        } else {
            // When no count is positive, for example all zero, every bar is flattened, which also
            // avoids dividing by zero.
            mDislikeOpinionView.adjustBar(0);
            mPassbyOpinionView.adjustBar(0);
            mLikeOpinionView.adjustBar(0);
            mCoolOpinionView.adjustBar(0);
            mAwesomeOpinionView.adjustBar(0);
        }

        // Counts of zero or less show an empty label instead of a number.
        if (dislikeNo > 0) {
            mDislikeOpinionView.getStatisticsNoTextView().setText(String.valueOf(dislikeNo));
        } else {
            mDislikeOpinionView.getStatisticsNoTextView().setText("");            
        }

        if (passbyNo > 0) {
            mPassbyOpinionView.getStatisticsNoTextView().setText(String.valueOf(passbyNo));
        } else {
            mPassbyOpinionView.getStatisticsNoTextView().setText("");            
        }
        
        if (likeNo > 0) {
            mLikeOpinionView.getStatisticsNoTextView().setText(String.valueOf(likeNo));
        } else {
            mLikeOpinionView.getStatisticsNoTextView().setText("");            
        }
        
        if (coolNo > 0) {
            mCoolOpinionView.getStatisticsNoTextView().setText(String.valueOf(coolNo));
        } else {
            mCoolOpinionView.getStatisticsNoTextView().setText("");            
        }
        
        if (awesomeNo > 0) {
            mAwesomeOpinionView.getStatisticsNoTextView().setText(String.valueOf(awesomeNo));
        } else {
            mAwesomeOpinionView.getStatisticsNoTextView().setText("");            
        }
    }
    
    /**
     * setClickable(false), applied after setOnClickListener, stops the icons' click handlers from
     * firing, and true lets the user choose again; an icon that was animated keeps its enlarged
     * look either way.
     */
    public void setUserInteractionEnable(boolean isEnable){
        mDislikeOpinionView.getImageView().setClickable(isEnable);
        mPassbyOpinionView.getImageView().setClickable(isEnable);
        mLikeOpinionView.getImageView().setClickable(isEnable);
        mCoolOpinionView.getImageView().setClickable(isEnable);
        mAwesomeOpinionView.getImageView().setClickable(isEnable);
    }
    
    /**
     * Builds a new set for each tap: a 1600 ms scale from 1 to 2 times around the view's centre,
     * with the accelerating interpolator shared through AnimationSet(true) and fill-after on both
     * the scale and the set, so the icon stays enlarged when the animation ends.
     */
    public AnimationSet getScaleUpAnimation(){
        AnimationSet rootAnimationSet = new AnimationSet(true);  
        
        rootAnimationSet.setInterpolator(new AccelerateInterpolator());
        ScaleAnimation scaleAnimation =  
                new ScaleAnimation(
                        1, 
                        kUVOpinion_EndTouch_Animation_Scale_Factor, 
                        1, 
                        kUVOpinion_EndTouch_Animation_Scale_Factor, 
                        Animation.RELATIVE_TO_SELF, 
                        0.5f, 
                        Animation.RELATIVE_TO_SELF, 
                        0.5f);  
        scaleAnimation.setDuration(1600);  
        scaleAnimation.setFillEnabled(true);  
        scaleAnimation.setFillAfter(true);  
        rootAnimationSet.setFillAfter(true);

        rootAnimationSet.addAnimation(scaleAnimation);  
        return rootAnimationSet;  
    }  
    
    
    /**
     * Returns 0 until an icon has been tapped while a listener was set.
     */
    public byte getSelectedOpinionTypeId() {
        return mSelectedOpinionTypeId;
    }
}

/*
 * Builds a row of two to six buttons that behaves as a segmented control: one segment at a time is
 * marked as selected, and a listener hears each new selection. addViews creates the buttons, gives
 * each its index as view id, picks left, middle or right backgrounds and sizes them. The
 * attribute-set constructor skips this step, so such instances need addViews before any other
 * call. A tap runs the button's performClick, which flips its flag; then onButtonSelected decides
 * whether the tap picked a new segment, and setSelectedButton redraws every button. The stored
 * button count must match the children, because every loop here relies on it.
 */
package com.draveno.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.draveno.R;

public class SegmentedControlView extends LinearLayout {
    public interface OnButtonSelectedListener {
        public void OnButtonSelected(SegmentedControlView controlView, int selectedIndex);
    }

    private int mNumberOfButton;
    private int mTotalWidth;
    private int mButtonHeight;
    private int BUTTON_TEXT_COLOR;

    private OnButtonSelectedListener mOnButtonSelectedListener;
    private int mSelectedIndex;

    private static final int MAX_NUMBER_OF_BUTTONS = 6;
    private static final int MAX_BUTTON_TEXT_LENGTH = 9;
    private static final int MAX_BUTTON_LINES = 1;
    private static final int MAX_BUTTON_TEXT_HEIGHT = 14;
    private static final float BUTTON_TEXT_SIZE = 13;
    private static final int CHECKBUTTON_RIGHT_MARGIN = -5;

    public static final int MIN_BUTTON_WIDHT = 55;
    public static final int MAX_BUTTON_HEIGHT = 35;
    public static final int MIN_BUTTON_HEIGHT = 30;

    public void setOnButtonSelectedListener(OnButtonSelectedListener onButtonSelectedListener) {
        this.mOnButtonSelectedListener = onButtonSelectedListener;
    }

    public SegmentedControlView(Context context, int numberOfButton, int totalWidth, int buttonHeight, String[] text) {
        super(context);
        this.addViews(context, numberOfButton, totalWidth, buttonHeight, text);
    }

    public SegmentedControlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void addViews(Context context, int numberOfButton, int totalWidth, int buttonHeight, String[] text) {
        this.setOrientation(HORIZONTAL);

        // A count outside 2 to 6 leaves the view empty and the count at 0, so the later methods
        // loop over nothing.
        if (numberOfButton < 2 || numberOfButton > 6)
            return;

        mNumberOfButton = numberOfButton;
        mTotalWidth = totalWidth;
        mButtonHeight = buttonHeight;

        // TextView applies input filters in setText, so labels are cut to 9 characters; a
        // 12-character label shows only its first 9.
        InputFilter.LengthFilter textLengthFilter = new InputFilter.LengthFilter(MAX_BUTTON_TEXT_LENGTH);
        InputFilter[] textInputFilters = new InputFilter[] { textLengthFilter };

        // This is integer division: 300 across 4 buttons gives 75 each. A total smaller than the
        // count gives 0, which falls back to wrap-content width below.
        int buttonWidth = mTotalWidth / mNumberOfButton;
        BUTTON_TEXT_COLOR = getResources().getColor(R.color.Button_Navigation_Button_Text_Color);
        Resources res = getResources();
        for (int i = 0; i < mNumberOfButton; i++) {
            SegmentedButton button = new SegmentedButton(context);
            // text must hold at least numberOfButton entries.
            button.setText(text[i]);
            button.setMaxHeight(MAX_BUTTON_HEIGHT);
            button.setTextSize(BUTTON_TEXT_SIZE);
            button.setTextColor(BUTTON_TEXT_COLOR);
            button.setMaxLines(MAX_BUTTON_LINES);
            button.setFilters(textInputFilters);
            // The id doubles as the button's index, which the click handler reads back to find
            // which segment was tapped.
            button.setId(i);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, a click only flips the tapped button's own flag, and no
                    // other button is updated.
                    if (mOnButtonSelectedListener != null) {
                        int selectedIndex = v.getId();
                        onButtonSelected(selectedIndex);
                    }
                }
            });

            if (i == 0) {
                button.setBackgroundDrawable(res.getDrawable(R.drawable.button_selector_round_corner_left_dark_blue));
            } else if (i == mNumberOfButton - 1) {
                button.setBackgroundDrawable(res.getDrawable(R.drawable.button_selector_round_corner_right_dark_blue));
            } else {
                button.setBackgroundDrawable(res.getDrawable(R.drawable.button_selector_rectangle_dark_blue));
            }

            LinearLayout.LayoutParams layoutParam;
            if (buttonWidth > 0) {
                if (mButtonHeight > 0)
                    layoutParam = new LinearLayout.LayoutParams(buttonWidth, mButtonHeight);
                else
                    layoutParam = new LinearLayout.LayoutParams(buttonWidth, MAX_BUTTON_HEIGHT);
            } else {
                if (mButtonHeight > 0)
                    layoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mButtonHeight);
                else
                    layoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MAX_BUTTON_HEIGHT);
            }
            // Every button but the last gets a right margin of -5, so neighbours overlap by 5
            // pixels.
            if (i < mNumberOfButton - 1)
                layoutParam.setMargins(0, 0, CHECKBUTTON_RIGHT_MARGIN, 0);
            this.addView(button, layoutParam);
        }
    }

    /**
     * Relabels the existing children in order without adding or removing buttons, so text needs
     * one entry per current button.
     */
    public void updateText(String[] text) {

        for (int i = 0; i < mNumberOfButton; i++) {
            SegmentedButton segbut = ((SegmentedButton) this.getChildAt(i));
            segbut.setText(text[i]);

        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * The chosen segment is marked unchecked and all others checked, which gives only the chosen
     * one the empty drawable state. A negative index marks every button checked without changing
     * the stored index; an index past the end is ignored.
     */
    public void setSelectedButton(int selectedIndex) {
        if (selectedIndex >= mNumberOfButton)
            return;

        if (selectedIndex < 0) {
            for (int i = 0; i < mNumberOfButton; i++) {
                ((SegmentedButton) this.getChildAt(i)).setChecked(true);
            }
        } else {
            mSelectedIndex = selectedIndex;
            for (int i = 0; i < mNumberOfButton; i++) {
                if (i == selectedIndex)
                    ((SegmentedButton) this.getChildAt(i)).setChecked(false);
                else
                    ((SegmentedButton) this.getChildAt(i)).setChecked(true);
            }
        }
    }

    /**
     * Goes through the same path as a tap, so the listener is told of the selection if one is set.
     */
    public void selectButton(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < mNumberOfButton) {
            ((SegmentedButton) this.getChildAt(selectedIndex)).performClick();
        }
    }

    /**
     * isKeyDown is true only when the click flipped the button from checked to unchecked, meaning
     * it was not the selected one, so the tap is recorded and reported. Tapping the already
     * selected button flips it back to checked, so it is reset to unchecked and not reported.
     * Example with three buttons and button 1 selected, flags true, false, true: tapping 0 turns
     * its flag false, 0 is reported, and the redraw gives false, true, true.
     */
    private void onButtonSelected(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < mNumberOfButton) {
            boolean isSelected = ((SegmentedButton) this.getChildAt(selectedIndex)).isKeyDown();
            if (isSelected) {
                mSelectedIndex = selectedIndex;
                mOnButtonSelectedListener.OnButtonSelected(this, selectedIndex);
            } else {
                ((SegmentedButton) this.getChildAt(selectedIndex)).setChecked(false);
            }
            this.setSelectedButton(selectedIndex);
        }
    }

    public int getNumberOfButton() {
        return mNumberOfButton;
    }

    /**
     * Changes only the stored count without rebuilding children, so it must still match the number
     * of buttons added.
     */
    public void setNumberOfButton(int numberOfButton) {
        this.mNumberOfButton = numberOfButton;
    }

    public int getTotalWidth() {
        return mTotalWidth;
    }

    public void setTotalWidth(int totalWidth) {
        this.mTotalWidth = totalWidth;
    }

    public int getButtonHeight() {
        return mButtonHeight;
    }

    public void setButtonHeight(int buttonHeight) {
        this.mButtonHeight = buttonHeight;
    }

    /**
     * mIsChecked starts true, so before any setSelectedButton call no segment has the empty
     * drawable state, even though getSelectedIndex reports 0.
     */
    public static class SegmentedButton extends Button {
        protected boolean mIsChecked = true;
        private boolean mIsKeyDown = false;

        public SegmentedButton(Context context) {
            super(context);
        }

        public SegmentedButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public boolean isChecked() {
            return mIsChecked;
        }

        /**
         * The key-down flag is the inverse of the new checked flag. onButtonSelected reads it
         * during super.performClick, which runs the click listener.
         */
        @Override
        public boolean performClick() {
            mIsChecked = !mIsChecked;
            if (isChecked())
                mIsKeyDown = false;
            else
                mIsKeyDown = true;

            return super.performClick();
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // Checked maps to the pressed-enabled-selected state set and unchecked maps to the
            // empty set.
            final int[] drawableState = isChecked() ? PRESSED_ENABLED_SELECTED_STATE_SET : EMPTY_STATE_SET;
            return drawableState;
        }

        /**
         * Flips the flag without calling refreshDrawableState, so the drawing changes only at the
         * next state refresh.
         */
        public void toggle() {
            mIsChecked = !mIsChecked;
        }

        public void setChecked(boolean checked) {
            mIsChecked = checked;
            refreshDrawableState();
        }

        public boolean isKeyDown() {
            return mIsKeyDown;
        }
    }
}

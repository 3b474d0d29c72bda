/*
 * A Button that keeps its own checked flag, starting out checked, and shows it through the
 * drawable state: performClick, toggle and setChecked each change the flag and then call
 * refreshDrawableState, which makes the framework ask onCreateDrawableState again.
 */
package com.draveno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CheckButton extends Button {
    
    protected boolean mIsChecked = true;
    public CheckButton(Context context) {super(context);}
    public CheckButton(Context context, AttributeSet attrs) {super(context, attrs);}
    
    public boolean isChecked() {
        return mIsChecked;
    }
    
    @Override
    public boolean performClick() {
        // The flag flips before super.performClick runs, so a click listener that calls isChecked
        // already sees the new state.
        mIsChecked = !mIsChecked;
        refreshDrawableState();
        return super.performClick();
    }

    @Override 
    protected int[] onCreateDrawableState(int extraSpace) { 
     final int[] drawableState; 
     // a checked button is drawn as pressed/selected regardless of focus
     if (isChecked()) 
     drawableState = Button.PRESSED_ENABLED_SELECTED_STATE_SET; 
     else if (super.hasFocus()) 
     drawableState = super.onCreateDrawableState(extraSpace); 
     else 
     drawableState = Button.EMPTY_STATE_SET; 
     return drawableState; 
    } 
    
    public void toggle() {
        mIsChecked = !mIsChecked;
        refreshDrawableState();
    }
    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
        refreshDrawableState();
    }
}

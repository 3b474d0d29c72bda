/*
 * A ScrollView that can pass touch events on to one descendant chosen by setChildId, looked up
 * with findViewById on each event; an id of zero or below, the default, turns the forwarding off.
 */
package com.draveno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	private int mChildViewID;
	public MyScrollView(Context context) {
		super(context);
	}
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		
		// When the scroll view takes over a gesture, the same event is also delivered straight to
		// the child, which would otherwise stop receiving the rest of that gesture.
		boolean rc = super.onInterceptTouchEvent(event);
		if (rc && mChildViewID > 0) {
			// forward the intercepted event to the configured child view
			View childView = this.findViewById(mChildViewID);
			if (childView != null) {
				childView.onTouchEvent(event);
				rc = true;
			}
		}
		return rc;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rc = super.onTouchEvent(event);
		if (!rc && mChildViewID > 0) {
			// let the configured child view handle events the scroll view ignored
			View childView = this.findViewById(mChildViewID);
			if (childView != null) {
				childView.onTouchEvent(event);
				rc = true;
			}
		}
		return rc;
	}
	
	public int getChildId() {
		return mChildViewID;
	}
	
	public void setChildId(int id) {
		mChildViewID = id;
	}

}
